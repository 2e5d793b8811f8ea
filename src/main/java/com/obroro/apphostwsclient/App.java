/*
 * Demo entry point that builds a JPMSWSClient for a local host, registers listeners that print
 * room notes, PMS connection status and checkout room numbers, and then connects with EPMS.MICROS.
 */
package com.obroro.apphostwsclient;

import com.obroro.apphost.commons.entity.enums.EPMS;
import com.obroro.apphostwsclient.listeners.JPMSEventListener;

public class App {

    public static void main(String[] args) throws InterruptedException {
        new App().start();
    }

    private void start() {

        final JPMSWSClient jpms = new JPMSWSClient("http://localhost",
                EPMS.NONE, connectionEvent -> System.err.println("aooo"), "TODO");

        jpms.on(JPMSEventListener.RoomNoteEventListener.class, roomNote -> {
            System.out.println("------room note -----");
            System.out.println("quarto: " + roomNote.getRoomNumber());
            System.out.println("obs: " + roomNote.getNote());
        });

        jpms.on(JPMSEventListener.PMSConnectionListener.class, jpmsConnectionStatus -> {
            System.out.println("----pms connection");
            System.out.println("is connected: " + jpmsConnectionStatus.isConnected());
        });


        jpms.setOnCheckoutReceivedListener(checkoutTicket -> System.out.println("checkout no quarto: " + checkoutTicket.getRoomNumber()));

        jpms.connect(EPMS.MICROS);

        // The empty loop stops start, and so main, from ever returning. It keeps the thread busy
        // so the process stays up.
        while (true) {

        }
    }
}
