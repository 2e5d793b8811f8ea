package com.obroro.apphostwsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class JTodoWSClientTest extends WithStandIn {

    @Test
    void todoEventsOnEventsTodoReachTheirListener() {
        long threads = heartbeatThreads();
        JTodoWSClient client = new JTodoWSClient(url);
        client.setOnCheckoutReceivedListener(t -> got.add("CHECKOUT " + t.getRoomNumber()));
        client.setOnRoomChangeListener(t -> got.add("ROOM_CHANGE " + t.getRoomNumber()));

        assertFalse(client.connect().isEmpty());
        awaitSeen("CONNECT pms=null pbx=null type-user=TODO");
        awaitSeen("SUBSCRIBE /events-todo");
        send("/events-todo CHECKOUT {\"roomNumber\":\"410\"}");
        send("/events-todo ROOM_CHANGE {\"roomNumber\":\"Suíte 411\"}");
        await(() -> got.size() == 2, "2 eventos");
        assertEquals(List.of("CHECKOUT 410", "ROOM_CHANGE Suíte 411"), got);

        // restart also returns a non-empty string, so it opened a new session.
        assertFalse(client.restart().isEmpty());
        assertEquals(threads + 1, heartbeatThreads(), "uma thread de heartbeat por cliente");
    }

    @Test
    void aHostThatAcceptsTheSocketButNeverAnswersFailsTheConnectInTime() throws Exception {
        // The operating system accepts connections into the backlog, but nothing reads them or
        // replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            JTodoWSClient client = new JTodoWSClient("http://localhost:" + silent.getLocalPort());
            // assertTimeoutPreemptively runs connect on another thread and fails after 45 seconds,
            // so connect must give up by itself and return an empty string.
            assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(45), client::connect));
        }
    }

    @Test
    void aProgramEndsWhenItsMainReturnsWithAClientConnected() throws Exception {
        assertMainEnds(ConnectsAndReturns.class, "CONNECT pms=null pbx=null type-user=TODO");
    }

    /** A program that connects a client and returns from main. */
    static class ConnectsAndReturns {
        public static void main(String[] args) {
            // args[0] is AppHostStandIn's url, and connect alone opens the session.
            new JTodoWSClient(args[0]).connect();
        }
    }
}
