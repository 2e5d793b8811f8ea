/*
 * Runs App's main on a daemon thread against AppHostStandIn and checks, through what the JVM
 * prints, that room notes, PMS status and checkouts are shown and that a minibar event without a
 * listener is reported.
 */
package com.obroro.apphostwsclient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppTest extends WithStandIn {

    /** App connects to http://localhost, port 80. */
    @BeforeAll
    static void startHost() {
        // This static method hides WithStandIn's, so JUnit runs only this one and the host binds a
        // fixed port instead of a free one.
        startHost(80);
    }

    @Test
    void appPrintsRoomNotesPmsStatusAndCheckouts() {
        Thread app = new Thread(() -> {
            try {
                App.main(new String[0]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread's interrupted state is not lost.
                Thread.currentThread().interrupt();
            }
        });
        // Daemon, so a main that is still running cannot keep the test JVM alive.
        app.setDaemon(true);
        app.start();
        awaitSeen("CONNECT pms=MICROS pbx=null type-user=TODO");
        awaitSeen("SUBSCRIBE /events");

        send("/events ROOM_NOTE {\"roomNumber\":\"204\",\"note\":\"Hóspede pediu berço\"}");
        awaitPrinted("quarto: 204");
        awaitPrinted("obs: Hóspede pediu berço");
        send("/events PMS_CONNECTION {\"connected\":false}");
        awaitPrinted("is connected: false");
        send("/events CHECKOUT {\"roomNumber\":\"305\"}");
        awaitPrinted("checkout no quarto: 305");
        send("/events MINIBAR {\"roomNumber\":\"305\"}");
        // The message names the listener class that App never set, and the event is otherwise
        // dropped.
        awaitPrinted("Não há listener configurado para o evento com.obroro.apphostwsclient.listeners.JPMSEventListener.MinibarEventListener");
    }
}
