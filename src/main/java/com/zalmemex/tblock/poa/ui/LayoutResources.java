/*
 * Holds layout resource ids as compile-time int constants, each named after its own hex value and
 * listed in no numeric order. Because javac inlines them, code using them must be recompiled after
 * any change.
 */
package com.zalmemex.tblock.poa.ui;

/**
 * Layout resource ids.
 */
public final class LayoutResources {
    public static final int layout7f030000 = 0x7f030000;
    public static final int layout7f030003 = 0x7f030003;
    public static final int layout7f030002 = 0x7f030002;
    public static final int layout7f030005 = 0x7f030005;
    public static final int layout7f03000a = 0x7f03000a;
    public static final int layout7f030001 = 0x7f030001;
    public static final int layout7f03000b = 0x7f03000b;
    public static final int layout7f030009 = 0x7f030009;
    public static final int layout7f030006 = 0x7f030006;
    public static final int layout7f030008 = 0x7f030008;
    public static final int layout7f030004 = 0x7f030004;
    public static final int layout7f030007 = 0x7f030007;
}
