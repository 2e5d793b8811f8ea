/*
 * Holds a room-status event's room number, which Jackson fills from the payload.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JRoomStatusTicket {

    private String roomNumber;

    public String getRoomNumber() {
        return roomNumber;
    }
}
