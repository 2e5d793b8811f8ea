/*
 * Holds a minibar event's room number, which Jackson fills from the payload.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JMinibarTicket {

    private String roomNumber;

    public String getRoomNumber() {
        return roomNumber;
    }
}
