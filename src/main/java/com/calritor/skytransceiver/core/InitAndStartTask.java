/*
 * Background job that configures the player's streaming controller and starts it. While holding a
 * lock on the controller object, it sets starting and registers each of the player's relay
 * listeners. It then applies fixed send settings, derives VAD and the socket read timeout from
 * provisioning, and picks the connection. That connection is nothing if the controller is already
 * started, otherwise the OTP URL, otherwise the channel URL with OTP query parameters appended.
 * StopTask locks the same object and returns early while starting is true, and a finally block
 * always clears starting.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.Statistics;
import com.calritor.skytransceiver.util.FileLogger;

class InitAndStartTask implements Runnable {
    final PTTPlayer player;

    InitAndStartTask(PTTPlayer player) {
        this.player = player;
    }

    public void run() {
        // Priority 10 is Android's background thread priority, below the default.
        android.os.Process.setThreadPriority(10);
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "initAndStart run begin" + this.player.describeState());
        }
        FileLogger.write("initAndStart", "run", "begin", this.player.describeState());
        // If no controller exists yet, nothing is configured and only the progress indicator is
        // hidden.
        if (this.player.controller != null) {
            // Locking the controller object serializes this job with StopTask, which synchronizes
            // on the same object.
            synchronized (this.player.controller) {
                // While starting is true, StopTask returns without stopping anything.
                this.player.starting = true;
                try {
                    // The field is checked again under the lock because StopTask with clearPlayer
                    // can set it to null after the outer check.
                    if (this.player.controller == null) {
                        this.player.controller = this.player.ensureController();
                    }
                    this.player.controller.setApplicationId("YOUR_APPLICATION_ID");
                    this.player.controller.setLicenseKey("YOUR_LICENSE_KEY");
                    // Every relay is registered before prepare and start below, so callbacks
                    // raised during start reach the player.
                    this.player.controller.setOnStartedListener(this.player.startedListener);
                    this.player.controller.setOnErrorListener(this.player.errorListener);
                    this.player.controller.setOnStoppedListener(this.player.stoppedListener);
                    this.player.controller.setOnChannelLockedListener(this.player.channelLockedListener);
                    this.player.controller.setOnChannelUnlockedListener(this.player.channelUnlockedListener);
                    this.player.controller.setOnChannelJoinedListener(this.player.channelJoinedListener);
                    this.player.controller.setOnChannelLeavedListener(this.player.channelLeavedListener);
                    this.player.controller.setOnTrackDataRenderedListener(this.player.trackRenderedListener);
                    this.player.controller.setOnMessageReceivedListener(this.player.messageListener);
                    this.player.controller.setOnCustomMessageReceivedListener(this.player.customMessageListener);
                    this.player.controller.setOnTrackDataReceivedListener(this.player.trackDataListener);
                    this.player.controller.setOnKeepAliveReceivedListener(this.player.keepAliveListener);
                    this.player.controller.setOnLeavedByDuplicatedChannelLoginListener(this.player.duplicateLoginListener);
                    this.player.controller.setOnGroupListener(this.player.groupListener);
                    this.player.controller.setOnGroupLockListener(this.player.groupLockListener);
                    // The send settings are fixed: 10 fps, codec "05", mono, 8000 Hz, and a
                    // receive buffering time of 0.
                    this.player.controller.setSosModel(400);
                    this.player.controller.setSendFps(10.0f);
                    this.player.controller.setSendMediaCodec("05");
                    this.player.controller.setSendAudioChannelCount(1);
                    this.player.controller.setSendAudioSampleRate(8000);
                    this.player.controller.setRecvBufferingTime(0);
                    // A tot of -1 skips the call, leaving the controller's lock time limit as it
                    // already is.
                    if (this.player.initInfo.curChannel.tot != -1) {
                        this.player.controller.setLockTOTSec(this.player.initInfo.curChannel.tot);
                    }
                    // VAD is off when provisioning is missing or its vad string is "0" or empty;
                    // any other value turns it on.
                    if (this.player.initInfo.provision == null || this.player.initInfo.provision.vad.equals("0") || this.player.initInfo.provision.vad.length() == 0 || this.player.initInfo.provision.vad.equals("")) {
                        this.player.controller.setVADEnabled(false);
                    } else {
                        this.player.controller.setVADEnabled(true);
                    }
                    this.player.controller.setAuthKey1("YOUR_AUTH_KEY");
                    this.player.controller.setAuthKey2(this.player.initInfo.chPassword);
                    // The read timeout is keepAliveTime seconds times 1000, so "30" gives 30000
                    // ms; with no provisioning or an empty value it is 60000 ms. A non-numeric
                    // value makes parseInt throw, and the catch below handles that.
                    if (this.player.initInfo.provision == null || this.player.initInfo.provision.keepAliveTime.length() == 0 || this.player.initInfo.provision.keepAliveTime.equals("")) {
                        this.player.controller.setRtspSocketSoTimeOut(60000);
                    } else {
                        this.player.controller.setRtspSocketSoTimeOut(Integer.parseInt(this.player.initInfo.provision.keepAliveTime) * 1000);
                    }
                    this.player.controller.setRtspSocketConnectTimeOut(3000);
                    Statistics.enabled = false;
                    // An already started controller is not restarted; only the progress indicator
                    // is hidden.
                    if (this.player.controller.getState() == PoaConst.CONTROLLER_STATE_STARTED) {
                        if (this.player.pttContext != null) {
                            this.player.pttContext.hideProgress();
                        }
                    } else if (this.player.initInfo.curChannel.otpURL != null && this.player.initInfo.curChannel.otpURL.length() > 0) {
                        String channelURL = this.player.initInfo.curChannel.otpURL;
                        if (this.player.initInfo.curChannel.isEncrypted) {
                            // For encrypted channels the certificate from authPacket is applied
                            // before the URI is set.
                            PTTPlayer.applyCertificate(this.player, this.player.initInfo.authPacket);
                        }
                        FileLogger.write("start", "run", channelURL, "" + this.player.controller.getState());
                        this.player.controller.setDataSourceUri(channelURL);
                        this.player.controller.prepare(null);
                        this.player.controller.start(0.0f);
                        this.player.locked = false;
                    } else if (this.player.initInfo.curChannel.chUrl != null && this.player.initInfo.curChannel.chUrl.length() > 0) {
                        String channelURL2 = this.player.initInfo.curChannel.chUrl;
                        if (this.player.initInfo.curChannel.isEncrypted) {
                            PTTPlayer.applyCertificate(this.player, this.player.initInfo.authPacket);
                        }
                        // For authType "1" the OTP goes into the query: "ch" becomes
                        // "ch?OTP=a&OTP2=b", "ch?" becomes "ch?OTP=a", and "ch?x=1" becomes
                        // "ch?x=1&OTP=a". OTP2 is added only when the URL had no '?'.
                        if (this.player.initInfo.curChannel.authType.equals("1") && channelURL2 != null && channelURL2.length() > 0) {
                            if (channelURL2.contains("?")) {
                                if (channelURL2.charAt(channelURL2.length() - 1) == '?') {
                                    channelURL2 = channelURL2 + "OTP=" + this.player.initInfo.curChannel.otp;
                                } else {
                                    channelURL2 = channelURL2 + "&OTP=" + this.player.initInfo.curChannel.otp;
                                }
                            } else {
                                channelURL2 = channelURL2 + "?OTP=" + this.player.initInfo.curChannel.otp + "&OTP2=" + this.player.initInfo.curChannel.otp2;
                            }
                        }


                        FileLogger.write("start", "run", channelURL2, "" + this.player.controller.getState());
                        this.player.controller.setDataSourceUri(channelURL2);
                        this.player.controller.prepare(null);
                        this.player.controller.start(0.0f);
                        this.player.locked = false;
                    }
                } catch (Exception e) {
                    // Any failure during configuration or start is logged and the progress
                    // indicator is hidden, so the user is not left waiting.
                    Logger.error(PTTPlayer.class.getSimpleName(), "initAndStart Exception", e);
                    if (this.player.pttContext != null) {
                        this.player.pttContext.hideProgress();
                    }
                } finally {
                    // starting must be cleared on every path, or every later StopTask would skip
                    // its work.
                    this.player.starting = false;
                }
            }
        } else if (this.player.pttContext != null) {
            this.player.pttContext.hideProgress();
        }
        FileLogger.write("initAndStart", "run", "end", this.player.describeState());
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "initAndStart run end" + this.player.describeState());
        }
    }
}
