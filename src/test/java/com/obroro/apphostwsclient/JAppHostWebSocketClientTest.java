/*
 * Tests the base client: the alive check opens the connection without any connect call, events on
 * /events reach listeners set by setter or by on(), restart reconnects without another heartbeat
 * thread, a 301 on the SockJS info request sends the retry over TLS, and a program ends when main
 * returns while connected.
 */
package com.obroro.apphostwsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.apphost.commons.entity.enums.EPMS;
import com.obroro.apphostwsclient.listeners.JEventListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JAppHostWebSocketClientTest extends WithStandIn {

    @Test
    void aliveCheckConnectsOverHttpByItselfAndEventsReachTheirListeners() {
        AtomicInteger connections = new AtomicInteger();
        // Counted before the client is built, so the later check sees exactly the thread this
        // client adds.
        long threads = heartbeatThreads();
        JAppHostWebSocketClient client = new JAppHostWebSocketClient(url.substring("http://".length()), EPMS.MICROS,
                c -> connections.incrementAndGet(), null, 1, false);
        client.setOnCheckinReceivedListener(t -> got.add("CHECKIN " + t.getRoomNumber()));
        client.setOnDataChangeListener(t -> got.add("DATA_CHANGE " + t.getRoomNumber()));
        client.on(JEventListener.RoomNoteEventListener.class, t -> got.add("ROOM_NOTE " + t.getNote()));

        // No connect call comes before this, so the CONNECT comes from the client on its own, and
        // type-user is null because none was given.
        awaitSeen("CONNECT pms=MICROS pbx=null type-user=null");
        awaitSeen("SUBSCRIBE /events");
        // Waiting on the callback too makes sure the count is 1 before the restart is checked
        // against 2.
        await(() -> connections.get() == 1, "a conexão");
        // Each send waits for its ACK, so the events arrive one by one and the order of got is
        // fixed.
        send("/events DATA_CHANGE {\"roomNumber\":\"101\"}");
        send("/events CHECKIN {\"roomNumber\":\"102\"}");
        send("/events ROOM_NOTE {\"roomNumber\":\"103\",\"note\":\"Hóspede VIP\"}");
        await(() -> got.size() == 3, "3 eventos");
        // The accented note shows that the payload survives the UTF-8 round trip.
        assertEquals(List.of("DATA_CHANGE 101", "CHECKIN 102", "ROOM_NOTE Hóspede VIP"), got);

        // restart closes and reopens the session, so the connect callback runs a second time.
        client.restart();
        await(() -> connections.get() == 2, "a reconexão");
        // The restart reuses the client's heartbeat thread rather than starting another.
        assertEquals(threads + 1, heartbeatThreads(), "uma thread de heartbeat por cliente");
    }

    @Test
    void movedPermanentlyOnConnectRetriesOverHttps() throws Exception {
        // A bare ServerSocket plays the peer by hand, so each request can be read as it comes.
        try (ServerSocket server = new ServerSocket(0)) {
            JAppHostWebSocketClient client = new JAppHostWebSocketClient("localhost:" + server.getLocalPort(), EPMS.MICROS, false);
            // connect runs on a daemon thread because the TLS handshake it starts is never
            // answered, so it would block the test.
            Thread connecting = new Thread(client::connect);
            connecting.setDaemon(true);
            connecting.start();
            try (Socket http = server.accept()) {
                // The first request is the SockJS info request on the /guestcenter/apphostWS
                // endpoint.
                String request = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                assertTrue(request.startsWith("GET /guestcenter/apphostWS/info"), request);
                // A 301 to https with an empty body and Connection: close lets the client finish
                // reading and retry.
                http.getOutputStream().write(("HTTP/1.1 301 Moved Permanently\r\nLocation: https://localhost/\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            try (Socket https = server.accept()) {
                // 0x16 is the TLS handshake record type, so the retried connection begins a TLS
                // handshake.
                assertEquals(0x16, https.getInputStream().read(), "um handshake TLS");
            }
        }
    }

    @Test
    void aProgramEndsWhenItsMainReturnsWithAClientConnected() throws Exception {
        // The child JVM must exit by itself once main returns, so nothing the client starts may
        // keep it alive.
        assertMainEnds(ConnectsAndReturns.class, "CONNECT pms=MICROS pbx=null type-user=null");
    }

    /** A program that connects a client and returns from main. */
    static class ConnectsAndReturns {
        public static void main(String[] args) {
            // The first argument is AppHostStandIn's url, so its scheme is cut off here as in the
            // first test.
            new JAppHostWebSocketClient(args[0].substring("http://".length()), EPMS.MICROS, false).connect();
        }
    }
}
