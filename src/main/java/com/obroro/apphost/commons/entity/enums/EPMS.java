/*
 * Lists the two PMS kinds, and valueOf rejects any other name.
 */
package com.obroro.apphost.commons.entity.enums;

/**
 * The PMS a client speaks for, sent by name in the "pms" header.
 */
public enum EPMS {
    NONE,
    MICROS
}
