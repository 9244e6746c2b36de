/*
 * Holds shared constants: intent extra keys, popup type keys, the gateway protocol and port, the
 * root folder and default server names, an auth type value and language codes.
 */
package com.calritor.skytransceiver.client;

public class wtConst {
    final public static String TAGS = "WalkieTalkie";

    /** intent extra keys: argument bundle and result */
    final public static String BUNDLE = "BUNDLE";
    final public static String RESULT = "RESULT";

    /** popup screen type (int for CommonPopup, String for TwoButtonEditPopup) */
    final public static String POPUP_TYPE = "POPUP_TYPE";
    final public static String POPUP_TYPE_PASSWD = "POPUP_TYPE_PASSWD";
    final public static String POPUP_TYPE_CHANNEL_NUM = "POPUP_TYPE_CHANNEL_NUM";

    /** gateway */
    final public static String GW_HTTP_PROTOCOL = "http";
    final public static int GW_HTTP_PORT = 41022;

    final public static String ROOT_DIRECT_NAME = "SkyTransceiver";
    final public static String AUTH_TYPE_9 = "9";
    final public static String DEFAULT_SERVER_NAME = "SkyTransceiver";
    /**
     * Five two-letter ISO 639-1 codes; final fixes only the array reference, so the elements
     * themselves can still be reassigned.
     */
    final public static String[] SUPPORTED_LANGUAGES = {"ko", "en", "ja", "zh", "es"};
}
