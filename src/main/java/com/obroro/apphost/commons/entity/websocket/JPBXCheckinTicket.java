/*
 * Holds a PBX check-in event's room number, which Jackson reads from JSON.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JPBXCheckinTicket {

    private String roomNumber;

    public String getRoomNumber() {
        return roomNumber;
    }
}
