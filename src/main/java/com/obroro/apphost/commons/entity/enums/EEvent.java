/*
 * Names the events a frame can carry, and fromName turns a frame's name string back into its
 * constant.
 */
package com.obroro.apphost.commons.entity.enums;

/**
 * Events the app host sends; the "name" of each frame carries the constant's name.
 */
public enum EEvent {
    ROOM_STATUS,
    MINIBAR,
    ALARM_CLOCK,
    CHARGING,
    CHECKIN,
    CHECKOUT,
    ROOM_CHANGE,
    ROOM_UPDATE,
    ROOM_NOTE,
    PMS_CONNECTION,
    DATA_CHANGE,
    PBX_CHECKIN,
    PBX_CHECKOUT,
    PBX_MAILBOX,
    EXCLUDED_ROOM,
    CLEAN_VMAILBOX;

    /**
     * The name must match a constant exactly, case included, because valueOf throws
     * IllegalArgumentException on an unknown name and NullPointerException on null.
     */
    public static EEvent fromName(String name) {
        return valueOf(name);
    }
}
