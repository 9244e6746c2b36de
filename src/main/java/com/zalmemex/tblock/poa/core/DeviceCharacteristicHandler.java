/*
 * Picks per-device audio and camera workarounds once in init and exposes them through static
 * getters. init rebuilds a built-in table keyed by workaround name, model and OS release, then
 * settles four groups in order: mic-volume flags with amplifying rates, the echo-cancel skip
 * count, audio-track mixing, and the preview format. Each group comes from the provisioning map
 * when that map carries its key and otherwise from the table; the first three fall back to
 * hard-coded model checks when neither applies. All state is static and shared with
 * Config.audioCaptureMode, so init must run before the getters or EchoCanceller read it.
 */
package com.zalmemex.tblock.poa.core;

import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.util.HashMap;
import java.util.Map;

public class DeviceCharacteristicHandler {
    private static String deviceModel;
    /**
     * Rates for the streamer with the speaker off and on. They are set only when a profile turns
     * on amplification and otherwise keep 0.0f or whatever an earlier init left.
     */
    private static float amplifyingRateOnSpeakeroffForStreamer;
    private static float amplifyingRateOnSpeakeronForStreamer;
    private static boolean enableToneHack;
    private static boolean enableAudioRecorderRecreate;
    private static boolean enableAudioTrackPauseAndPlay;
    private static boolean enableAudioRecordAudioSourceWithVoiceCommunication;
    private static boolean enableProxyRecorder;
    private static boolean enableAmplify;
    /**
     * EchoCanceller.processFrame reads this through the getter as the number of leading frames to
     * pass through. It stays 0 unless init picks a value.
     */
    private static int skipCountForAEC;
    /**
     * Null until the first init. Every private lookup reads it, so none of them can run before
     * loadWorkaroundTable. Keys match only the exact model and OS release strings taken from
     * Build.
     */
    private static Map configData;
    /**
     * 17 is the value applyImageFormatData pairs with the IMAGE_FORMAT_NV21 name, and 842094169 is
     * the value paired with IMAGE_FORMAT_YUV420; the default is the former.
     */
    private static int previewFormat;
    private static String osVersion;
    private static boolean enableAudioTrackMixing;
    
    static {
        DeviceCharacteristicHandler.enableProxyRecorder = false;
        DeviceCharacteristicHandler.enableToneHack = false;
        DeviceCharacteristicHandler.enableAudioRecorderRecreate = false;
        DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = false;
        DeviceCharacteristicHandler.enableAmplify = false;
        DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication = false;
        DeviceCharacteristicHandler.amplifyingRateOnSpeakeroffForStreamer = 0.0f;
        DeviceCharacteristicHandler.amplifyingRateOnSpeakeronForStreamer = 0.0f;
        DeviceCharacteristicHandler.skipCountForAEC = 0;
        DeviceCharacteristicHandler.enableAudioTrackMixing = false;
        // Model and release are captured once at class load; every table key and the debug line in
        // init use these copies.
        DeviceCharacteristicHandler.osVersion = Build.VERSION.RELEASE;
        DeviceCharacteristicHandler.deviceModel = Build.MODEL;
        DeviceCharacteristicHandler.previewFormat = 17;
    }
    
    public static void init(final Map provisioningData, final Controller controller) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : " + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion);
        }
        // This must come first, because the later fallbacks all read configData. Rebuilding it
        // here means each init starts from the same built-in table.
        loadWorkaroundTable();
        // If loading from provisioning throws, it returns false, and the table entry, or else the
        // model defaults, then replace whatever was half-applied.
        boolean loaded = provisioningData != null && provisioningData.get("MIC_VOL_ERROR_WORKAROUND") != null && loadMicVolFromProvisioning(provisioningData);
        // With no usable provisioning entry and no table row for this exact model and release,
        // applyDeviceDefaults sets the flags from model checks instead.
        if (!loaded && !loadMicVolErrorWorkaround()) {
            applyDeviceDefaults();
        }
        // Unlike the mic flags, a provisioning value that fails to load does not try the table; it
        // goes straight to chooseSkipCount.
        loaded = ((provisioningData != null && provisioningData.get("skipCountForAEC") != null) ? loadSkipCountFromProvisioning(provisioningData) : loadSkipCountForAEC(controller));
        if (!loaded) {
            chooseSkipCount(controller);
        }
        // A provisioning value other than the String "7" counts as not loaded, and the model check
        // then decides, skipping the table.
        loaded = ((provisioningData != null && provisioningData.get("AUDIO_TRACK_ERROR_WORKAROUND") != null) ? applyAudioTrackProvisioning(provisioningData) : loadAudioTrackWorkaround());
        if (!loaded) {
            applyModelAudioTrackWorkaround();
        }
        // There is no model fallback here: if neither provisioning nor the table names a format,
        // previewFormat keeps its current value.
        if (provisioningData != null && provisioningData.get("IMAGE_FORMAT_WORKAROUND") != null) {
            applyImageFormatData(provisioningData);
        }
        else {
            applyImageFormatWorkaroundConfig();
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableProxyRecorder=" + DeviceCharacteristicHandler.enableProxyRecorder + " : " + Config.audioCaptureMode);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableToneHack=" + DeviceCharacteristicHandler.enableToneHack);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableAudioRecorderRecreate=" + DeviceCharacteristicHandler.enableAudioRecorderRecreate);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableAudioTrackPauseAndPlay=" + DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableAmplify=" + DeviceCharacteristicHandler.enableAmplify);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : amplifyingRateOnSpeakeroffForStreamer=" + DeviceCharacteristicHandler.amplifyingRateOnSpeakeroffForStreamer);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : amplifyingRateOnSpeakeronForStreamer=" + DeviceCharacteristicHandler.amplifyingRateOnSpeakeronForStreamer);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : skipCountForAEC=" + DeviceCharacteristicHandler.skipCountForAEC);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableAudioRecordAudioSourceWithVoiceCommunication=" + DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "init : enableAudioTrackMixing=" + DeviceCharacteristicHandler.enableAudioTrackMixing);
        }
    }
    
    /**
     * The getters return what the last init left, or the static-block defaults if init has not
     * run.
     */
    public static boolean isAudioTrackMixing() {
        return DeviceCharacteristicHandler.enableAudioTrackMixing;
    }
    
    public static boolean isProxyRecorder() {
        return DeviceCharacteristicHandler.enableProxyRecorder;
    }
    
    public static int getPreviewFormat() {
        return DeviceCharacteristicHandler.previewFormat;
    }
    
    public static boolean isAmplify() {
        return DeviceCharacteristicHandler.enableAmplify;
    }
    
    public static int getSkipCountForAEC() {
        return DeviceCharacteristicHandler.skipCountForAEC;
    }
    
    public static boolean isToneHack() {
        return DeviceCharacteristicHandler.enableToneHack;
    }
    
    public static boolean isAudioRecorderRecreate() {
        return DeviceCharacteristicHandler.enableAudioRecorderRecreate;
    }
    
    public static float getAmplifyingRateOnSpeakeronForStreamer() {
        return DeviceCharacteristicHandler.amplifyingRateOnSpeakeronForStreamer;
    }
    
    public static float getAmplifyingRateOnSpeakeroffForStreamer() {
        return DeviceCharacteristicHandler.amplifyingRateOnSpeakeroffForStreamer;
    }
    
    public static boolean isAudioRecordAudioSourceWithVoiceCommunication() {
        return DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication;
    }
    
    public static boolean isAudioTrackPauseAndPlay() {
        return DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay;
    }
    
    /**
     * Only the YUV420 name changes previewFormat. A missing row or any other value leaves it as it
     * is, so this path never assigns 17.
     */
    private static void applyImageFormatWorkaroundConfig() {
        if (DeviceCharacteristicHandler.configData.get("IMAGE_FORMAT_WORKAROUND|" + DeviceCharacteristicHandler.deviceModel + "|") != null && DeviceCharacteristicHandler.configData.get("IMAGE_FORMAT_WORKAROUND|" + DeviceCharacteristicHandler.deviceModel + "|").equals("IMAGE_FORMAT_YUV420")) {
            DeviceCharacteristicHandler.previewFormat = 842094169;
        }
        Logger.debug("DeviceCharacteristicHandler", "initImageFormatWorkAroundConfig previewFormat : " + DeviceCharacteristicHandler.previewFormat + " configData : " + DeviceCharacteristicHandler.configData);
    }
    
    // Rates may come in as Float, Double or Integer
    private static void setAmplifyingRates(final Object offSpeaker, final Object onSpeaker) {
        try {
            // Both casts share one try, so a failure on either argument redoes both in the next
            // form. Each form needs both arguments to have the same boxed type: a mixed pair or
            // another type ends in an uncaught ClassCastException, and a null ends in a
            // NullPointerException on unboxing. For example, the table's Integer 30 fails the
            // Float and Double casts and becomes 30.0f through the int form.
            DeviceCharacteristicHandler.amplifyingRateOnSpeakeroffForStreamer = (Float)offSpeaker;
            DeviceCharacteristicHandler.amplifyingRateOnSpeakeronForStreamer = (Float)onSpeaker;
        }
        catch (ClassCastException cce) {
            try {
                DeviceCharacteristicHandler.amplifyingRateOnSpeakeroffForStreamer = new Float((double)offSpeaker);
                DeviceCharacteristicHandler.amplifyingRateOnSpeakeronForStreamer = new Float((double)onSpeaker);
            }
            catch (ClassCastException cce2) {
                DeviceCharacteristicHandler.amplifyingRateOnSpeakeroffForStreamer = new Float((int)offSpeaker);
                DeviceCharacteristicHandler.amplifyingRateOnSpeakeronForStreamer = new Float((int)onSpeaker);
            }
        }
    }
    
    /**
     * Reads a '|'-separated code list in which codes 1 to 6 each turn on one flag; for example,
     * "1|5" enables the proxy recorder and amplification. Only proxy recording is switched off
     * first, which also resets Config.audioCaptureMode. The other flags are never cleared here, so
     * a profile only adds to them. Tokens are not trimmed, so "1 | 5" matches nothing, and a null
     * argument throws NullPointerException at trim.
     */
    private static void applyMicVolErrorProfile(final String provisioningData) {
        setProxyRecording(false);
        if (!"MIC_VOL_ERROR_WORKAROUND".trim().equals("")) {
            final String[] setFlag = provisioningData.trim().split("\\|");
            if (Logger.isDebugEnabled()) {
                Logger.debug("DeviceCharacteristicHandler", "setMicVolErrorWorkAroundProfile : " + provisioningData);
            }
            for (int i = 0; setFlag.length > i; ++i) {
                if (setFlag[i].equals("1")) {
                    setProxyRecording(true);
                    DeviceCharacteristicHandler.enableProxyRecorder = true;
                }
                else if (setFlag[i].equals("2")) {
                    DeviceCharacteristicHandler.enableToneHack = true;
                }
                else if (setFlag[i].equals("3")) {
                    DeviceCharacteristicHandler.enableAudioRecorderRecreate = true;
                }
                else if (setFlag[i].equals("4")) {
                    DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = true;
                }
                else if (setFlag[i].equals("5")) {
                    DeviceCharacteristicHandler.enableAmplify = true;
                }
                else if (setFlag[i].equals("6")) {
                    DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication = true;
                }
            }
        }
    }
    
    /**
     * A value naming neither format leaves previewFormat as it is; a non-String value fails at the
     * cast with ClassCastException.
     */
    private static void applyImageFormatData(final Map provisioningData) {
        final String imageFormatWorkaround = (String)provisioningData.get("IMAGE_FORMAT_WORKAROUND");
        if (imageFormatWorkaround.equals("IMAGE_FORMAT_NV21")) {
            DeviceCharacteristicHandler.previewFormat = 17;
        }
        else if (imageFormatWorkaround.equals("IMAGE_FORMAT_YUV420")) {
            DeviceCharacteristicHandler.previewFormat = 842094169;
        }
        Logger.debug("DeviceCharacteristicHandler", "initImageFormatWorkAroundData previewFormat : " + DeviceCharacteristicHandler.previewFormat + " format: " + imageFormatWorkaround);
    }
    
    /**
     * Keeps the flag and Config.audioCaptureMode in step: 1400 when on and 1401 when off. Code
     * that writes enableProxyRecorder directly, as the reset paths do, leaves the mode unchanged.
     */
    private static void setProxyRecording(final boolean set) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("DeviceCharacteristicHandler", "setForProxyRecording : " + set);
        }
        DeviceCharacteristicHandler.enableProxyRecorder = set;
        if (DeviceCharacteristicHandler.enableProxyRecorder) {
            Config.audioCaptureMode = 1400;
        }
        else {
            Config.audioCaptureMode = 1401;
        }
    }
    
    /**
     * Returns true only with a non-null controller that is not a PlayerController and a table row
     * for this model and release. A player is refused, and chooseSkipCount then gives it 8. The
     * built-in table has no skipCountForAEC row, so with that table alone this returns false. A
     * row whose value is not an Integer throws ClassCastException at the cast.
     */
    private static boolean loadSkipCountForAEC(final Controller controller) {
        boolean applied = false;
        if (controller != null && DeviceCharacteristicHandler.configData.get("skipCountForAEC|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion) != null) {
            if (controller instanceof PlayerController) {
                return applied;
            }
            DeviceCharacteristicHandler.skipCountForAEC = (int)DeviceCharacteristicHandler.configData.get("skipCountForAEC|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion);
            applied = true;
        }
        return applied;
    }
    
    /**
     * The model checks give 8 for the first match and 5 for the second, and 0 for everything else.
     * A PlayerController then overrides any of these with 8, so a device matching the second check
     * gets 8 in a player and 5 elsewhere.
     */
    private static void chooseSkipCount(final Controller controller) {
        DeviceCharacteristicHandler.skipCountForAEC = 0;
        if (Util.isSamsungGalaxySorK()) {
            DeviceCharacteristicHandler.skipCountForAEC = 8;
        }
        else if (Util.isSamsungGalaxyS2()) {
            DeviceCharacteristicHandler.skipCountForAEC = 5;
        }
        if (controller != null && controller instanceof PlayerController) {
            DeviceCharacteristicHandler.skipCountForAEC = 8;
        }
    }
    
    /**
     * Only an exact model-and-release row counts. For one of the listed models on 2.3.4, the
     * profile "5" turns on amplification, so both rate rows are read and become 30.0f; without
     * code 5 the rates are not touched.
     */
    private static boolean loadMicVolErrorWorkaround() {
        boolean applied = false;
        if (DeviceCharacteristicHandler.configData.get("MIC_VOL_ERROR_WORKAROUND|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion) != null) {
            applyMicVolErrorProfile((String)DeviceCharacteristicHandler.configData.get("MIC_VOL_ERROR_WORKAROUND|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion));
            if (DeviceCharacteristicHandler.enableAmplify) {
                setAmplifyingRates(DeviceCharacteristicHandler.configData.get("amplifyingRateOnSpeakeroffForStreamer|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion), DeviceCharacteristicHandler.configData.get("amplifyingRateOnSpeakeronForStreamer|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion));
            }
            applied = true;
        }
        return applied;
    }
    
    /**
     * Any exception in the profile or rate step lands in the catch. Examples are a non-String
     * profile value, rates of mixed or unexpected types, or a missing rate when code 5 is set.
     */
    private static boolean loadMicVolFromProvisioning(final Map provisioningData) {
        boolean applied = false;
        try {
            applyMicVolErrorProfile((String)provisioningData.get("MIC_VOL_ERROR_WORKAROUND"));
            if (DeviceCharacteristicHandler.enableAmplify) {
                setAmplifyingRates(provisioningData.get("amplifyingRateOnSpeakeroffForStreamer"), provisioningData.get("amplifyingRateOnSpeakeronForStreamer"));
            }
            applied = true;
        }
        catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.error("DeviceCharacteristicHandler", "initWithProvisioningData error : check provision data!!.  Local conf or default data will be used", e);
            }
            // The flags go back to off and false is returned, so the table entry or
            // applyDeviceDefaults then runs and also resets the capture mode.
            DeviceCharacteristicHandler.enableProxyRecorder = false;
            DeviceCharacteristicHandler.enableToneHack = false;
            DeviceCharacteristicHandler.enableAudioRecorderRecreate = false;
            DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = false;
            DeviceCharacteristicHandler.enableAmplify = false;
            DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication = false;
        }
        return applied;
    }
    
    /**
     * Only the presence of a row matters, not its value. With no row it returns false and leaves
     * the flag as it was.
     */
    private static boolean loadAudioTrackWorkaround() {
        boolean applied = true;
        if (DeviceCharacteristicHandler.configData.get("AUDIO_TRACK_ERROR_WORKAROUND|" + DeviceCharacteristicHandler.deviceModel + "|" + DeviceCharacteristicHandler.osVersion) != null) {
            DeviceCharacteristicHandler.enableAudioTrackMixing = true;
        }
        else {
            applied = false;
        }
        return applied;
    }
    
    /**
     * Matches only the String "7"; an Integer 7 or any other value returns false without touching
     * the flag.
     */
    private static boolean applyAudioTrackProvisioning(final Map provisioningData) {
        boolean applied = false;
        if (provisioningData.get("AUDIO_TRACK_ERROR_WORKAROUND").equals("7")) {
            DeviceCharacteristicHandler.enableAudioTrackMixing = true;
            applied = true;
        }
        return applied;
    }
    
    /**
     * Clears mixing first, so nothing from earlier survives, then turns it on for one listed
     * model. It tests Build.MODEL by substring, unlike the exact table keys.
     */
    private static void applyModelAudioTrackWorkaround() {
        DeviceCharacteristicHandler.enableAudioTrackMixing = false;
        if (Build.MODEL.contains("SOL22")) {
            DeviceCharacteristicHandler.enableAudioTrackMixing = true;
        }
    }
    
    /**
     * The value must unbox from Integer. A Long, a String or any other type throws at the cast, is
     * caught and logged, and the method returns false.
     */
    private static boolean loadSkipCountFromProvisioning(final Map provisioningData) {
        try {
            if (provisioningData.get("skipCountForAEC") != null) {
                DeviceCharacteristicHandler.skipCountForAEC = (int)provisioningData.get("skipCountForAEC");
                return true;
            }
        }
        catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.error("DeviceCharacteristicHandler", "initSkipCountForAECWithProvisioningData error : check provision data!!. Local conf or default data will be used", e);
            }
        }
        return false;
    }
    
    /**
     * Clears every mic flag and resets the capture mode, then applies at most one model rule. The
     * branches run from specific to broad and the first match wins, so the broad device check
     * further down only sees devices that no earlier check claimed.
     */
    private static void applyDeviceDefaults() {
        DeviceCharacteristicHandler.enableProxyRecorder = false;
        DeviceCharacteristicHandler.enableToneHack = false;
        DeviceCharacteristicHandler.enableAudioRecorderRecreate = false;
        DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = false;
        DeviceCharacteristicHandler.enableAmplify = false;
        DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication = false;
        setProxyRecording(false);
        if (Util.isSamsungGalaxyS2()) {
            DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = false;
        }
        else if (Util.isSamsungGalaxyNote()) {
            // Within this branch's family, one listed model or releases 2.3.4 and 2.3.5 get the
            // proxy recorder and pause-and-play; the rest of the family gets the tone hack.
            if (Build.MODEL.contains("GT-N7000")) {
                setProxyRecording(true);
                DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = true;
            }
            else if (Build.VERSION.RELEASE.equals("2.3.5") || Build.VERSION.RELEASE.equals("2.3.4")) {
                setProxyRecording(true);
                DeviceCharacteristicHandler.enableAudioTrackPauseAndPlay = true;
            }
            else {
                DeviceCharacteristicHandler.enableToneHack = true;
            }
        }
        else if (!Util.isSamsungGalaxyNote2()) {
            if (Util.isSamsungGalaxySorK()) {
                DeviceCharacteristicHandler.enableAudioRecorderRecreate = true;
            }
            else if (Util.isSamsungDeivce()) {
                DeviceCharacteristicHandler.enableAudioRecorderRecreate = true;
            }
            else if (!Build.MODEL.contains("LG-LU6200")) {
                if (Build.MODEL.contains("SOL22")) {
                    DeviceCharacteristicHandler.enableAudioRecordAudioSourceWithVoiceCommunication = true;
                }
            }
        }
    }
    
    // Built-in per model/OS workaround table, keyed "NAME|model|osVersion"
    private static void loadWorkaroundTable() {
        (DeviceCharacteristicHandler.configData = new HashMap()).put("MIC_VOL_ERROR_WORKAROUND|SHW-M250S|2.3.3", "5");
        DeviceCharacteristicHandler.configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250S|2.3.4", "5");
        DeviceCharacteristicHandler.configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250K|2.3.3", "5");
        DeviceCharacteristicHandler.configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250K|2.3.4", "5");
        DeviceCharacteristicHandler.configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250L|2.3.3", "5");
        DeviceCharacteristicHandler.configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250L|2.3.4", "5");
        // Rates are stored as Integer, so setAmplifyingRates converts them to 30.0f through its
        // int form.
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250S|2.3.3", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250S|2.3.4", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250S|2.3.3", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250S|2.3.4", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250K|2.3.3", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250K|2.3.4", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250K|2.3.3", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250K|2.3.4", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250L|2.3.3", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250L|2.3.4", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250L|2.3.3", 30);
        DeviceCharacteristicHandler.configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250L|2.3.4", 30);
        // Profile "6" selects the voice-communication source. The "7" row below counts only by its
        // presence in loadAudioTrackWorkaround.
        DeviceCharacteristicHandler.configData.put("MIC_VOL_ERROR_WORKAROUND|SOL22|4.1.2", "6");
        DeviceCharacteristicHandler.configData.put("AUDIO_TRACK_ERROR_WORKAROUND|SOL22|4.1.2", "7");
        // This key has an empty release part, and applyImageFormatWorkaroundConfig builds its
        // lookup the same way, so it matches any OS release of that model.
        DeviceCharacteristicHandler.configData.put("IMAGE_FORMAT_WORKAROUND|EK-KC120K|", "IMAGE_FORMAT_YUV420");
    }
}
