/*
 * Holds a PBX mailbox event's room number, which Jackson reads from JSON.
 */
package com.obroro.apphost.commons.entity.websocket;

public class JPBXMailboxTicket {

    private String roomNumber;

    public String getRoomNumber() {
        return roomNumber;
    }
}
