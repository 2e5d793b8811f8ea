/*
 * Holds a PBX checkout event's room number, which Jackson reads from JSON.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JPBXCheckoutTicket {

    private String roomNumber;

    public String getRoomNumber() {
        return roomNumber;
    }
}
