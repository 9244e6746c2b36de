/*
 * Holds process-wide settings in static fields: version strings and feature switches fixed as
 * final constants, plus tunable timeouts, limits, buffer sizes and mode codes that the static
 * block sets and other classes may reassign while running.
 */
package com.zalmemex.tblock.poa.core;

public class Config
{
    public static final String poaVersion = "1.8.3";
    public static final String soaVersion = "1.5.37";
    public static final boolean supportCapturingPcmCapture = false;
    public static final boolean supportPlayingPcmCapture = false;
    public static final boolean supportPcmCaptureForAEC = false;
    public static final boolean supportStatCapture = false;
    public static final boolean supportVideoCaptureAfterEncoding = false;
    public static final boolean supportVideoCaptureAfterDecoding = false;
    public static final boolean supportVideoCaptureBeforeDecoding = false;
    public static int rtspSocketSoTimeOutForMinLatency;
    public static int channelLockTimeOut;
    public static int maxMemoryUsagePercent;
    public static int networkLatencyAuditDuration;
    public static float networkLatencyToleranceRate;
    public static int minDummyPlayedCountForDel;
    public static int jpegQuality;
    public static boolean supportJPEGPreview;
    public static int multiSendCntForAudio;
    public static final boolean rtspSocketTcpNoDelay = true;
    public static int playerMode;
    public static int announcerMode;
    /**
     * Starts at 1401. DeviceCharacteristicHandler.setProxyRecording sets it to 1400 when the proxy
     * recorder is turned on and back to 1401 when it is turned off, so its value after startup
     * follows the chosen device profile.
     */
    public static int audioCaptureMode;
    public static int maxAudioSendBufferSize;
    public static int maxVideoSendBufferSize;
    
    static {
        // Non-final fields get their defaults here rather than at declaration; they stay writable,
        // which is how the capture mode above changes at run time.
        Config.rtspSocketSoTimeOutForMinLatency = 10000;
        Config.channelLockTimeOut = 5000;
        Config.maxMemoryUsagePercent = 95;
        Config.networkLatencyAuditDuration = 5000;
        Config.networkLatencyToleranceRate = 100.0f;
        Config.minDummyPlayedCountForDel = 10;
        Config.jpegQuality = 40;
        Config.supportJPEGPreview = false;
        Config.multiSendCntForAudio = 3;
        Config.playerMode = 1401;
        Config.announcerMode = 1401;
        Config.audioCaptureMode = 1401;
        Config.maxAudioSendBufferSize = 40;
        Config.maxVideoSendBufferSize = 10;
    }
}
