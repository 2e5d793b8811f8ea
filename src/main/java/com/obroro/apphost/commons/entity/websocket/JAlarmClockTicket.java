/*
 * Holds an alarm-clock event's room and time, and Jackson fills the private fields through the
 * getters' properties, the time needing JsonUtil's Joda module.
 */
package com.obroro.apphost.commons.entity.websocket;

import org.joda.time.DateTime;

public class JAlarmClockTicket {

    private String roomNumber;
    private DateTime alarmTime;

    public String getRoomNumber() {
        return roomNumber;
    }

    public DateTime getAlarmTime() {
        return alarmTime;
    }
}
