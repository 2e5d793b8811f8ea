/*
 * Lists the PBX kinds, and NONE is the only name that parses.
 */
package com.obroro.apphost.commons.entity.enums;

/**
 * The PBX a client speaks for, sent by name in the "pbx" header.
 */
public enum EPBXType {
    NONE
}
