/*
 * Holds attribute resource ids as int constants whose names end in the same hex digits as their
 * values. They are not listed in numeric order.
 */
package com.zalmemex.tblock.poa.ui;

/**
 * Attr resource ids.
 */
public final class AttrResources {
    /**
     * As static final ints these are inlined by javac, so code that uses them keeps the old number
     * until it is recompiled.
     */
    public static final int attr7f040001 = 0x7f040001;
    public static final int attr7f040002 = 0x7f040002;
    public static final int attr7f040004 = 0x7f040004;
    public static final int attr7f040000 = 0x7f040000;
    public static final int attr7f040005 = 0x7f040005;
    public static final int attr7f040003 = 0x7f040003;
}
