/*
 * Checks that the voicemail client subscribes to /events-pbx-vc with its PBX type and type-user,
 * passes mailbox and clean-mailbox events to their listeners, and is connected again right after
 * restart, with one heartbeat thread.
 */
package com.obroro.apphostwsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.apphost.commons.entity.enums.EPBXType;

import java.util.List;

import org.junit.jupiter.api.Test;

class JPBXVmailWSClientTest extends WithStandIn {

    @Test
    void voicemailEventsReachTheirListenersAndRestartEndsConnected() {
        long threads = heartbeatThreads();
        JPBXVmailWSClient client = new JPBXVmailWSClient(url, EPBXType.NONE, "VMAIL");
        client.setOnPbxMailboxListener(t -> got.add("PBX_MAILBOX " + t.getRoomNumber()));
        // In this client the excluded-room listener is the one that receives CLEAN_VMAILBOX
        // events.
        client.setOnPbxExcludedRoomListener(t -> got.add("CLEAN_VMAILBOX " + t.getRoomNumber()));

        // true marks the connection as wanted, and the constructor alone does not connect here.
        client.connect(EPBXType.NONE, true);
        awaitSeen("CONNECT pms=null pbx=NONE type-user=VMAIL");
        awaitSeen("SUBSCRIBE /events-pbx-vc");
        send("/events-pbx-vc PBX_MAILBOX {\"roomNumber\":\"Suíte 501\"}");
        send("/events-pbx-vc CLEAN_VMAILBOX {\"roomNumber\":\"502\"}");
        await(() -> got.size() == 2, "2 eventos");
        assertEquals(List.of("PBX_MAILBOX Suíte 501", "CLEAN_VMAILBOX 502"), got);

        client.restart();
        // The restart has already reconnected when it returns, without any wait.
        assertTrue(client.isConnected());
        // Two CONNECTs: one from connect and one from the restart.
        awaitSeen("CONNECT pms=null pbx=NONE type-user=VMAIL", 2);
        assertEquals(threads + 1, heartbeatThreads(), "uma thread de heartbeat por cliente");
    }
}
