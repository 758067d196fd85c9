/*
 * Kinds of key entry, each with a fixed integer code from 0 to 5.
 */
package com.zebra.scantoconnect;

public enum KEY_TYPE {
    PAUSE(0),
    FUNCTION(1),
    ALT(2),
    EXTENDED(3),
    ASCII(4),
    NUMERIC(5);

    public int value;

    KEY_TYPE(int value)
    {
        this.value = value;
    }
}
