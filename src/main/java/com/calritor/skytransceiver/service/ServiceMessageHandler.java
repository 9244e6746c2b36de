/*
 * Dispatches messages posted to the player service by their what code, on the handler's looper.
 * The cases read and write static PlayerService state (audioManager, isSpeakerOn,
 * isMediaButtonPress, isScoStoppedByCall), the service's currentPttContext, and the singleton
 * audio, Bluetooth, location and beep managers. Many cases forward a result to the WalkieTalkie UI
 * through PTTContextManager or the activity's static instance. Codes 102 and 106 carry data in the
 * message Bundle, 108 and 109 carry a BluetoothDevice in obj, MSG_PLAYER_CALL_FUNCTION carries a
 * Bundle in obj, and MSG_NOTI_NOTICKER carries a String in obj. Any code not listed is ignored.
 */
package com.calritor.skytransceiver.service;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.location.PTTLocationManager;

/**
 * Message handler in charge of handling the messages sent to the service instance
 */
class ServiceMessageHandler extends Handler {
    final PlayerService service;

    ServiceMessageHandler(PlayerService playerService) {
        this.service = playerService;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug(PlayerService.class.getSimpleName(), "handleMessage msg=" + msg);

        switch (msg.what) {
            case 18:
                Logger.debug(PlayerService.class.getSimpleName(), "LOCKED_IN_SCREEN_LOCK");
                // Moving the task to the back only happens when the activity instance exists.
                if (WalkieTalkie.instance != null) {
                    WalkieTalkie.instance.moveTaskToBack(true);
                }
                break;

            case 102:
                Logger.debug(PlayerService.class.getSimpleName(), "BT_DEVICE_SCO_STATE isSpeakerOn : " + PlayerService.isSpeakerOn
                        + " audioManager sco : " + PlayerService.audioManager.isBluetoothScoOn());

                Bundle bundle = msg.getData();
                // The Bundle holds the SCO audio state extra, and only a connected state is acted
                // on.
                if (bundle != null) {
                    int audio_state = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
                    Logger.debug(PlayerService.class.getSimpleName(), "BT_DEVICE_SCO_STATE audio_state=" + audio_state);
                    if (audio_state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        // When SCO audio connects while the speaker preference is on and SCO is
                        // reported active, the speaker state is saved and speakerphone is switched
                        // on for the audio manager and for every player.
                        if (PlayerService.isSpeakerOn && (PlayerService.audioManager.isBluetoothScoOn())) {
                            PTTAudioManager.getInstance().saveSpeakerState(true);
                            PTTAudioManager.getInstance().setSpeakerphoneOn(true);
                            PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(true);
                        }
                    }
                }

                // The UI is told about the SCO change whether or not a Bundle was present.
                PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(102);

                break;
            case 201:
                Logger.debug(PlayerService.class.getSimpleName(), "SETTINGS_GPS_ON");
                // Both GPS cases zero the last send time and start coordinates before connecting
                // or disconnecting location, so the next tracking run starts with no previous
                // point.
                service.locationSentTime = 0;
                service.dStartLati = 0d;
                service.dStartLongi = 0d;

                PTTLocationManager.getInstance().connectLocation();

                break;
            case 200:
                Logger.debug(PlayerService.class.getSimpleName(), "SETTINGS_GPS_OFF");
                service.locationSentTime = 0;
                service.dStartLati = 0d;
                service.dStartLongi = 0d;

                PTTLocationManager.getInstance().disconnectLocation();

                break;
            case 106:
                Logger.debug(PlayerService.class.getSimpleName(), "HEADSET_HOOK");

                // With isEarPhonePressHold set, each hook message flips the flag, so presses go
                // true, false, true; otherwise every message sets it true.
                if (true == PlayerService.isEarPhonePressHold) {
                    PlayerService.isMediaButtonPress = (false == PlayerService.isMediaButtonPress) ? true : false;
                } else {
                    PlayerService.isMediaButtonPress = true;
                }

                Bundle bundleData = msg.getData();
                // The Bundle must hold a KeyEvent under EXTRA_KEY_EVENT, because it is
                // dereferenced below without a check.
                KeyEvent event = bundleData.getParcelable(Intent.EXTRA_KEY_EVENT);

                int lockStatus = service.currentPttContext.getCurrentLockStatus();
                Logger.debug(wtConst.TAGS, "HEADSET_HOOK, event.getAction - " + event.getAction() + ", event.getKeyCode - "
                        + event.getKeyCode() + ", lockStatus=" + lockStatus + ", isMediaButtonPress="
                        + PlayerService.isMediaButtonPress);

                if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()
                        || KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()
                        || KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                    // Locks with type 2 when the channel is not already locked from a media button
                    // and the press flag is true, and unlocks otherwise. In hold mode a first
                    // press locks and a second press unlocks; key codes other than hook, play and
                    // pause only update the flag.
                    if ((service.currentPttContext.isChannelLockedFromMediaButton() == false)
                            && (PlayerService.isMediaButtonPress == true)) {
                        service.currentPttContext.sendChannelLock(2, KeyEvent.KEYCODE_HEADSETHOOK);
                    } else {
                        service.currentPttContext.sendChannelUnLock(2, KeyEvent.KEYCODE_HEADSETHOOK);
                    }
                }

                break;
            case 11110:
                Logger.debug(PlayerService.class.getSimpleName(), "CONNECTION_RETRY_CHANGED" + " pttContext.isRetry()=" + service.currentPttContext.isRetry() + ", pttContext.isRetryTimerRuning()=" + service.currentPttContext.isRetryTimerRuning());

                // The notification shows the current channel name, and the activity's buttons are
                // refreshed for the new retry state.
                String tickerText = PlayerService.getChannelNameString(PlayerService.instance, service.currentPttContext);
                service.showNotification(tickerText);
                if (WalkieTalkie.instance != null) {
                    WalkieTalkie.instance.setUIDisplayAndButton(service.currentPttContext);
                }

                break;

            case 108:
                Logger.debug(PlayerService.class.getSimpleName(), "ACL_CONNECTED" + " msg.obj=" + msg.obj);

                // obj must be the BluetoothDevice, since it is cast directly.
                PTTBluetoothManager.getInstance().onReceivedBluetoothACLConnected(PlayerService.instance, (BluetoothDevice) msg.obj);
                break;

            case 109:
                Logger.debug(PlayerService.class.getSimpleName(), "ACL_DISCONNECTED" + " msg.obj=" + msg.obj);

                PTTBluetoothManager.getInstance().onReceivedBluetoothACLDisconnected(PlayerService.instance, (BluetoothDevice) msg.obj);
                break;

            case 107:
                // ringer mode changed
                PTTAudioManager.getInstance().setRingerModeChanged();
                if (WalkieTalkie.instance != null) {
                    // After the ringer mode is re-read, the activity's seek bar is updated when
                    // the activity exists.
                    WalkieTalkie.instance.setUISeekkBarUpdate();
                }
                break;

            case 114:
                // speaker button configuration changed
                if (service.currentPttContext != null) {
                    // Beeps are reinitialised only when arg1 is 0 or 2, while the speaker button
                    // is refreshed for any arg1, provided a context exists.
                    if (2 == msg.arg1 || msg.arg1 == 0) {
                        PTTBeepManager.getInstance().initBeep();
                    }
                    if (WalkieTalkie.instance != null) {
                        WalkieTalkie.instance.setUISpeakerButtonUpdate();
                    }

                }
                break;

            case 11100:
                Logger.debug(PlayerService.class.getSimpleName(), "CALL_HANGUP" + " isScoStoppedByCall : " + PlayerService.isScoStoppedByCall
                        + ", PlayerService.isSpeakerOn=" + PlayerService.isSpeakerOn + ", audioManager.isWiredHeadsetOn()="
                        + PlayerService.audioManager.isWiredHeadsetOn());
                // CallStateListener posts this three seconds after a call ends. If SCO was on when
                // the call started, the flag is cleared. Speaker on with no wired headset then
                // enables speakerphone and stops SCO; otherwise, outside a call, SCO restarts for
                // a connected Bluetooth headset.
                if (PlayerService.isScoStoppedByCall) {
                    PlayerService.isScoStoppedByCall = false;

                    if (PlayerService.isSpeakerOn && !(PlayerService.audioManager.isWiredHeadsetOn())) {
                        PlayerService.audioManager.setSpeakerphoneOn(true);

                        if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(PlayerService.instance)) {
                            PTTBTHeadsetManager.getInstance().stopBluetoothSCO(PlayerService.audioManager);
                        }
                    } else if (!(PTTAudioManager.getInstance().isCalling())) {
                        if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(PlayerService.instance)) {
                            PTTBTHeadsetManager.getInstance().startBluetoothSCO(PlayerService.audioManager, PlayerService.instance);
                        }
                    }
                } else if (PlayerService.isSpeakerOn && !(PlayerService.audioManager.isWiredHeadsetOn())) {
                    PlayerService.audioManager.setSpeakerphoneOn(true);
                }
                PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11100);

                break;

            case PlayerService.MSG_PLAYER_CALL_FUNCTION:
                Logger.debug(PlayerService.class.getSimpleName(), "MSG_PLAYER_CALL_FUNCTION");
                // Any exception, such as a missing Bundle or a null player, is printed and
                // swallowed so that message handling continues.
                try {
                    Bundle bundleCall = (Bundle) msg.obj;

                    String functionName = bundleCall.getString("BUNDLE_FUNCTION_NAME"); //$NON-NLS-1$
                    String functionValue = bundleCall.getString("BUNDLE_FUNCTION_VALUE"); //$NON-NLS-1$

                    service.currentPttContext.player.sendCallFunction(service.currentPttContext, functionName, functionValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 104:
                // channel lock or unlock request
                if (service.currentPttContext != null) {

                    // Both arguments are passed as 1 and 104 to toggle the channel between locked
                    // and unlocked.
                    service.currentPttContext.sendChannelLockOrUnlock(1, 104);
                }
                break;

            case PlayerService.MSG_NOTI_NOTICKER:
                Logger.debug(PlayerService.class.getSimpleName(), "MSG_NOTI_NOTICKER");
                String tickerTxt2 = (String) msg.obj;
                // obj must be the notification text as a String.
                service.showNotification(tickerTxt2);

                break;

            case PlayerService.MSG_UNLOCKED_DELAYED:
                // turn the bluetooth speaker off unless a channel is locked
                if (!(PTTContextManager.getInstance().isPlayerChannelLockedStatus())) {
                    PTTBluetoothManager.getInstance().bluetoothSpeakerOff();
                }
                break;

            case 999:
                // logout requested by the launcher (LauncherEventListner)
                service.serviceLogout(false);
                break;

        }//switch
    }
}
