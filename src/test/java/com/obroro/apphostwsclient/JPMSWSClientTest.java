/*
 * Checks the PMS client: all eleven events it handles are acknowledged and reach their own
 * listeners, events without a listener or outside its set are printed and dropped, connect and
 * restart return a session string, repeated connect or disconnect throws, the alive check
 * reconnects with the last PMS, a failed restart returns an empty string, and main ending ends the
 * program.
 */
package com.obroro.apphostwsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.apphost.commons.entity.enums.EPMS;
import com.obroro.apphostwsclient.listeners.JPMSEventListener;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JPMSWSClientTest extends WithStandIn {

    @Test
    void eachEventIsAcknowledgedAndReachesItsOwnListener() {
        JPMSWSClient client = new JPMSWSClient(url, EPMS.MICROS, "PMS");
        client.on(JPMSEventListener.RoomStatusEventListener.class, t -> got.add("ROOM_STATUS " + t.getRoomNumber()));
        client.on(JPMSEventListener.MinibarEventListener.class, t -> got.add("MINIBAR " + t.getRoomNumber()));
        client.on(JPMSEventListener.AlarmClockEventListener.class,
                t -> got.add("ALARM_CLOCK " + t.getRoomNumber() + " " + t.getAlarmTime().getMillis()));
        client.on(JPMSEventListener.NewChargingReceivedListener.class, t -> got.add("CHARGING " + t.getRoomNumber()));
        client.setOnCheckinReceivedListener(t -> got.add("CHECKIN " + t.getRoomNumber()));
        client.setOnCheckoutReceivedListener(t -> got.add("CHECKOUT " + t.getRoomNumber()));
        client.setOnRoomChangeListener(t -> got.add("ROOM_CHANGE " + t.getRoomNumber()));
        client.setOnRoomUpdateListener(t -> got.add("ROOM_UPDATE " + t.getRoomNumber()));
        client.on(JPMSEventListener.RoomNoteEventListener.class, t -> got.add("ROOM_NOTE " + t.getRoomNumber() + " " + t.getNote()));
        client.on(JPMSEventListener.PMSConnectionListener.class, t -> got.add("PMS_CONNECTION " + t.isConnected()));
        client.setOnDataChangeListener(t -> got.add("DATA_CHANGE " + t.getRoomNumber()));
        // The PMS given to connect is the one the CONNECT frame carries.
        client.connect(EPMS.MICROS);
        awaitSeen("SUBSCRIBE /events");

        // The loop index is the room number, so each expected line names its event's position, for
        // example index 2 gives "CHARGING 2".
        List<String> events = List.of("ROOM_STATUS", "MINIBAR", "CHARGING", "CHECKIN", "CHECKOUT", "ROOM_CHANGE",
                "ROOM_UPDATE", "DATA_CHANGE");
        for (int room = 0; room < events.size(); room++) {
            send("/events " + events.get(room) + " {\"roomNumber\":\"" + room + "\"}");
        }
        // The alarm time arrives as epoch milliseconds and reads back through getMillis unchanged.
        send("/events ALARM_CLOCK {\"roomNumber\":\"301\",\"alarmTime\":1797400000000}");
        send("/events ROOM_NOTE {\"roomNumber\":\"302\",\"note\":\"Trocar as toalhas às 9h\"}");
        send("/events PMS_CONNECTION {\"connected\":true}");

        // Eleven: the eight events from the loop plus the alarm, the note and the connection
        // status.
        await(() -> got.size() == 11, "11 eventos");
        // The order holds because each send waited for the ACK of its frame.
        assertEquals(List.of("ROOM_STATUS 0", "MINIBAR 1", "CHARGING 2", "CHECKIN 3", "CHECKOUT 4", "ROOM_CHANGE 5",
                "ROOM_UPDATE 6", "DATA_CHANGE 7", "ALARM_CLOCK 301 1797400000000",
                "ROOM_NOTE 302 Trocar as toalhas às 9h", "PMS_CONNECTION true"), got);
        client.disconnect();
    }

    @Test
    void eventsWithoutListenerOrNotHandledArePrintedAndDropped() {
        JPMSWSClient client = new JPMSWSClient(url, EPMS.MICROS, "PMS");
        client.setOnCheckinReceivedListener(t -> got.add("primeiro " + t.getRoomNumber()));
        // The second setter replaces the first, so only "segundo 101" is recorded.
        client.setOnCheckinReceivedListener(t -> got.add("segundo " + t.getRoomNumber()));
        client.connect(EPMS.MICROS);
        awaitSeen("SUBSCRIBE /events");

        send("/events CHECKIN {\"roomNumber\":\"101\"}");
        await(() -> got.size() == 1, "o check-in");
        // Removing by listener class leaves CHECKIN unhandled, yet the next frame is still
        // acknowledged, because send waits for its ACK.
        client.removeEvent(JPMSEventListener.CheckinEventListener.class);
        send("/events CHECKIN {\"roomNumber\":\"102\"}");
        awaitPrinted("Não há listener configurado para o evento " + JPMSEventListener.CheckinEventListener.class.getCanonicalName());
        // PBX_CHECKIN is a known EEvent that this client does not handle, so it prints the
        // not-handled message instead.
        send("/events PBX_CHECKIN {\"roomNumber\":\"103\"}");
        awaitPrinted("Evento PBX_CHECKIN não tratado. Nada será feito.");
        assertEquals(List.of("segundo 101"), got);
        client.disconnect();
    }

    @Test
    void connectRestartAndWatchdogOpenOneSessionEachWithTheLastPms() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        AtomicInteger disconnections = new AtomicInteger();
        // Built with NONE, but every CONNECT below carries MICROS, the PMS last given to connect.
        JPMSWSClient client = new JPMSWSClient(url, EPMS.NONE, c -> connections.incrementAndGet(),
                d -> disconnections.incrementAndGet(), "PMS-RESTART");
        String connect = "CONNECT pms=MICROS pbx=null type-user=PMS-RESTART";
        long threads = heartbeatThreads();

        // connect returns a non-empty string for the new session, and a second connect while
        // connected throws.
        String first = client.connect(EPMS.MICROS);
        assertFalse(first.isEmpty());
        assertThrows(IllegalStateException.class, () -> client.connect(EPMS.MICROS));

        // restart gives back a different string, one for a new session.
        String restarted = client.restart();
        assertFalse(restarted.isEmpty());
        assertNotEquals(first, restarted);
        // Two CONNECTs so far: connect and restart.
        awaitSeen(connect, 2);

        client.disconnect();
        // A second disconnect on a closed client throws.
        assertThrows(IllegalStateException.class, client::disconnect);
        client.checkIfConnectionIsAlive();
        // Only the explicit disconnect fired the callback, because neither the restart nor this
        // reconnect did, unlike in JPBXWSClientTest.
        assertEquals(1, disconnections.get());
        assertTrue(client.isConnected());
        // The alive check opened the third session with MICROS, although the client was built with
        // NONE.
        awaitSeen(connect, 3);
        await(() -> connections.get() == 3, "3 conexões");
        assertEquals(threads + 1, heartbeatThreads(), "uma thread de heartbeat por cliente");

        // The port is free once the socket closes, so nothing listens on that host.
        try (ServerSocket free = new ServerSocket(0)) {
            client.setAppHostHost("http://localhost:" + free.getLocalPort());
        }
        client.disconnect();
        // A restart that cannot reach the host returns an empty string rather than throwing.
        assertEquals("", client.restart());
    }

    @Test
    void aProgramEndsWhenItsMainReturnsWithAClientConnected() throws Exception {
        assertMainEnds(ConnectsAndReturns.class, "CONNECT pms=MICROS pbx=null type-user=PMS-MAIN");
    }

    /** A program that connects a client and returns from main. */
    static class ConnectsAndReturns {
        public static void main(String[] args) {
            // args[0] is AppHostStandIn's url, which this client takes with its scheme.
            new JPMSWSClient(args[0], EPMS.MICROS, "PMS-MAIN").connect(EPMS.MICROS);
        }
    }
}
