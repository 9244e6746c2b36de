/*
 * Holds one compile-time boolean flag, DEBUG, fixed at true.
 */
package com.zalmemex.tblock.poa.ui;

/**
 * Build flags.
 */
public final class BuildFlags {
    /**
     * javac inlines this constant and may drop branches guarded by it, so a change takes effect
     * only in code recompiled against it.
     */
    public static final boolean DEBUG = true;
}
