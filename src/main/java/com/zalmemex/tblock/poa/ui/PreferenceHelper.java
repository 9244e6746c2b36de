package com.zalmemex.tblock.poa.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalmemex.tblock.android.util.Logger;

/**
 * Helper methods to read and write values in {@link SharedPreferences}.
 */
public class PreferenceHelper {
    static final String TAG = PreferenceHelper.class.getSimpleName();

    /**
     * Reads an int from {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param defValue
     *            Default int value
     * @return stored value or defValue
     */
    public static int getIntPref(Context context, String sharedPreferenceName, int mode,
            String key, int defValue) {
        // Returns defValue only when the key is absent; a non-int value under the key throws
        // ClassCastException.
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        return sp.getInt(key, defValue);
    }

    /**
     * Reads a long from {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param defValue
     *            Default long value
     * @return stored value or defValue
     */
    public static long getLongPref(Context context, String sharedPreferenceName, int mode,
            String key, long defValue) {
        // Same rule: a value of another type under the key throws ClassCastException.
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        return sp.getLong(key, defValue);
    }

    /**
     * Puts a long to {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param value
     *            long value
     */
    public static void putLongPref(Context context, String sharedPreferenceName, int mode,
            String key, long value) {
        // commit() blocks the calling thread until the write finishes, and its success flag is not
        // passed back.
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Puts an int to {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param value
     *            int value
     */
    public static void putIntPref(Context context, String sharedPreferenceName, int mode,
            String key, int value) {
        // Unlike the other methods here, this logs with no isDebugEnabled guard, so the message
        // string is built on every call.
        Logger.debug(TAG, "saveIntToSharedPreference sharedPreferenceName : "
                + sharedPreferenceName + " key : " + key + " value : " + value);
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Reads a boolean from {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param defValue
     *            Default boolean value
     * @return stored value or defValue
     */
    public static boolean getBooleanPref(Context context, String sharedPreferenceName, int mode,
            String key, boolean defValue) {
        // A non-boolean value under the key throws ClassCastException.
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        return sp.getBoolean(key, defValue);
    }

    /**
     * Puts a boolean to {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param value
     *            boolean value
     */
    public static void putBooleanPref(Context context, String sharedPreferenceName, int mode,
            String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Reads a String from {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param defValue
     *            Default String value
     * @return stored value or defValue
     */
    public static String getStringPref(Context context, String sharedPreferenceName, int mode,
            String key, String defValue) {
        // With a null defValue, an absent key returns null.
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        return sp.getString(key, defValue);
    }

    /**
     * Puts a String to {@link SharedPreferences}
     * 
     * @param context
     *            Context that owns the preferences
     * @param sharedPreferenceName
     *            {@link SharedPreferences} name
     * @param mode
     *            Preferences mode
     * @param key
     *            Preference key
     * @param value
     *            String value
     */
    public static void putStringPref(Context context, String sharedPreferenceName, int mode,
            String key, String value) {
        // As with the other put methods, this commits synchronously and drops the result.
        SharedPreferences sp = context.getSharedPreferences(sharedPreferenceName, mode);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
