/*
 * Reports whether the PMS link is up, and a missing field reads as false.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JPMSConnectionStatus {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
