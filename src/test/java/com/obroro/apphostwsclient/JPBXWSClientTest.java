/*
 * Checks the PBX client: four PBX events on /events-pbx reach their own listeners, and the alive
 * check restores the connection only while the last connect or disconnect call marked it as
 * wanted, with one heartbeat thread through every reconnect.
 */
package com.obroro.apphostwsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.apphost.commons.entity.enums.EPBXType;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JPBXWSClientTest extends WithStandIn {

    @Test
    void pbxEventsReachTheirOwnListeners() {
        // The type given here is not what is sent, because the CONNECT shows the one passed to
        // connect.
        JPBXWSClient client = new JPBXWSClient(url, EPBXType.NONE, "PBX");
        client.setOnPbxCheckinListener(t -> got.add("PBX_CHECKIN " + t.getRoomNumber()));
        client.setOnPbxCheckoutListener(t -> got.add("PBX_CHECKOUT " + t.getRoomNumber()));
        client.setOnPbxMailboxListener(t -> got.add("PBX_MAILBOX " + t.getRoomNumber()));
        client.setOnPbxExcludedRoomListener(t -> got.add("EXCLUDED_ROOM " + t.getRoomNumber()));

        client.connect(EPBXType.NONE, true);
        awaitSeen("CONNECT pms=null pbx=NONE type-user=PBX");
        awaitSeen("SUBSCRIBE /events-pbx");
        send("/events-pbx PBX_CHECKIN {\"roomNumber\":\"1\"}");
        send("/events-pbx PBX_CHECKOUT {\"roomNumber\":\"2\"}");
        send("/events-pbx PBX_MAILBOX {\"roomNumber\":\"Suíte 3\"}");
        send("/events-pbx EXCLUDED_ROOM {\"roomNumber\":\"4\"}");
        await(() -> got.size() == 4, "4 eventos");
        assertEquals(List.of("PBX_CHECKIN 1", "PBX_CHECKOUT 2", "PBX_MAILBOX Suíte 3", "EXCLUDED_ROOM 4"), got);
        // false leaves the connection unwanted, so the client is not reopened once this test ends.
        client.disconnect(false);
    }

    @Test
    void theConnectionIsKeptWhileItIsWanted() {
        AtomicInteger connections = new AtomicInteger();
        AtomicInteger disconnections = new AtomicInteger();
        long threads = heartbeatThreads();
        // Built with a null PBX type, and the callbacks count sessions opened and closed.
        JPBXWSClient client = new JPBXWSClient(url, null, c -> connections.incrementAndGet(),
                d -> disconnections.incrementAndGet(), "PBX");

        // With false no session is opened at all, since only three CONNECTs are counted below:
        // connect(true), restart and the alive check.
        client.connect(EPBXType.NONE, false);
        client.checkIfConnectionIsAlive();
        // An unwanted connection stays closed through the alive check, and no disconnect callback
        // fires.
        assertFalse(client.isConnected());

        client.connect(EPBXType.NONE, true);
        client.restart();
        assertTrue(client.isConnected());
        // The restart closed the session once, so the disconnect callback ran once.
        assertEquals(1, disconnections.get());

        // true closes the session but keeps the connection wanted, which brings the count to 2.
        client.disconnect(true);
        assertEquals(2, disconnections.get());
        // The alive check reopens the wanted connection, and the disconnect callback runs once
        // more on the way, bringing the count to 3.
        client.checkIfConnectionIsAlive();
        assertTrue(client.isConnected());
        assertEquals(3, disconnections.get());
        awaitSeen("CONNECT pms=null pbx=NONE type-user=PBX", 3);
        await(() -> connections.get() == 3, "3 conexões");
        // Three sessions still share the one heartbeat thread this client started.
        assertEquals(threads + 1, heartbeatThreads(), "uma thread de heartbeat por cliente");

        // false closes the session and marks the connection unwanted.
        client.disconnect(false);
        // Nothing is wanted now, so the alive check leaves the client closed.
        client.checkIfConnectionIsAlive();
        assertFalse(client.isConnected());
        // Disconnecting a client that is already closed throws, whatever the flag.
        assertThrows(IllegalStateException.class, () -> client.disconnect(true));
    }
}
