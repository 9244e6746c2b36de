/*
 * Static level gate over android.util.Log: each logging call checks the shared LOG_LEVEL against
 * its own threshold before passing tag and message on, and the enabled checks let callers skip
 * building messages.
 */
package com.zalmemex.tblock.android.util;

import android.util.Log;

/**
 * Log-level gated wrapper over android.util.Log.
 */
public class Logger {
    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARN = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    /**
     * Mutable and shared by all callers; a level lets through its own and every lower-numbered
     * kind, so DEBUG (4) passes debug, info and error but not verbose, and NONE (0) silences every
     * call.
     */
    public static int LOG_LEVEL = LOG_LEVEL_DEBUG;

    public static boolean isVerboseEnabled() { return LOG_LEVEL >= LOG_LEVEL_VERBOSE; }
    public static boolean isDebugEnabled() { return LOG_LEVEL >= LOG_LEVEL_DEBUG; }
    public static boolean isInfoEnabled() { return LOG_LEVEL >= LOG_LEVEL_INFO; }
    public static boolean isWarnEnabled() { return LOG_LEVEL >= LOG_LEVEL_WARN; }
    public static boolean isErrorEnabled() { return LOG_LEVEL >= LOG_LEVEL_ERROR; }

    public static void verbose(String tag, String msg) {
        if (isVerboseEnabled()) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (isInfoEnabled()) Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (isErrorEnabled()) Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (isErrorEnabled()) Log.e(tag, msg, t);
    }
}
