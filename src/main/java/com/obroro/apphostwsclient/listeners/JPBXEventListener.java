/*
 * Declares a single-method callback generic in its event payload and narrows it into empty
 * sub-interfaces, one per event kind, each still usable as a lambda.
 */
package com.obroro.apphostwsclient.listeners;

import com.obroro.apphost.commons.entity.websocket.JPBXCheckinTicket;
import com.obroro.apphost.commons.entity.websocket.JPBXCheckoutTicket;
import com.obroro.apphost.commons.entity.websocket.JPBXMailboxTicket;

public interface JPBXEventListener <T> {
    void action(T simpleEvent);

    interface PbxCheckinListener extends JPBXEventListener<JPBXCheckinTicket> {}

    interface PbxMailboxListener extends JPBXEventListener<JPBXMailboxTicket> {}

    interface PbxCheckoutListener extends JPBXEventListener<JPBXCheckoutTicket> {}

    /**
     * Takes the same checkout ticket as PbxCheckoutListener, so the two differ only by interface
     * type, which lets callers register them apart.
     */
    interface PbxExcludedRoomListener extends JPBXEventListener<JPBXCheckoutTicket> {}

    interface ConnectionListener extends JPBXEventListener<Void> {}

    interface DisconnectionListener extends JPBXEventListener<Void> {}
}
