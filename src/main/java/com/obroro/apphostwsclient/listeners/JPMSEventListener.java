/*
 * Defines a one-method callback generic in its payload, plus empty sub-interfaces that fix the
 * payload type for each event kind. Each sub-interface adds no method, so each keeps one abstract
 * method and can be given as a lambda or method reference.
 */
package com.obroro.apphostwsclient.listeners;

import com.obroro.apphost.commons.entity.websocket.JAlarmClockTicket;
import com.obroro.apphost.commons.entity.websocket.JChargingTicket;
import com.obroro.apphost.commons.entity.websocket.JCheckinTicket;
import com.obroro.apphost.commons.entity.websocket.JCheckoutTicket;
import com.obroro.apphost.commons.entity.websocket.JMinibarTicket;
import com.obroro.apphost.commons.entity.websocket.JPMSConnectionStatus;
import com.obroro.apphost.commons.entity.websocket.JRoomChangeTicket;
import com.obroro.apphost.commons.entity.websocket.JRoomNote;
import com.obroro.apphost.commons.entity.websocket.JRoomStatusTicket;
import com.obroro.apphost.commons.entity.websocket.JRoomUpdateTicket;

public interface JPMSEventListener<T> {
    void action(T simpleEvent);

    /**
     * With a Void payload the only value action can receive is null, so connection and
     * disconnection events carry no data.
     */
    interface ConnectionListener extends JPMSEventListener<Void> {}

    interface DisconnectionListener extends JPMSEventListener<Void> {}

    /**
     * Unlike ConnectionListener, this one receives a status object as its payload.
     */
    interface PMSConnectionListener extends JPMSEventListener<JPMSConnectionStatus> {}

    interface CheckinEventListener extends JPMSEventListener<JCheckinTicket> {}

    /**
     * Shares the check-in ticket type with CheckinEventListener; only the interface type tells the
     * two events apart.
     */
    interface DataChangeEventListener extends JPMSEventListener<JCheckinTicket> {}

    interface CheckoutEventListener extends JPMSEventListener<JCheckoutTicket> {}

    interface RoomChangeEventListener extends JPMSEventListener<JRoomChangeTicket> {}

    interface RoomUpdateEventListener extends JPMSEventListener<JRoomUpdateTicket> {}

    interface RoomNoteEventListener extends JPMSEventListener<JRoomNote> {}

    interface RoomStatusEventListener extends JPMSEventListener<JRoomStatusTicket> {}

    interface NewChargingReceivedListener extends JPMSEventListener<JChargingTicket>{}

    interface MinibarEventListener extends JPMSEventListener<JMinibarTicket>{}

    interface AlarmClockEventListener extends JPMSEventListener<JAlarmClockTicket> {}

}
