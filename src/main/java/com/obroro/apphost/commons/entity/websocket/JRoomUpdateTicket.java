/*
 * Holds a room-update event's room number, which Jackson fills from the payload.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JRoomUpdateTicket {

    private String roomNumber;

    public String getRoomNumber() {
        return roomNumber;
    }
}
