package com.zalmemex.tblock.poa.ui;

/**
 * String resource ids.
 */
public final class StringResources {
    /**
     * Inlined constant; dependents need recompiling after a change.
     */
    public static final int string7f060000 = 0x7f060000;
}
