/*
 * Holds a room number and its free-text note, both read from an event's JSON payload.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JRoomNote {

    private String roomNumber;
    private String note;

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getNote() {
        return note;
    }
}
