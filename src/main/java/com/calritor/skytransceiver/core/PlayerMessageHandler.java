/*
 * Turns player-service messages into actions on the player context shared through the owning
 * PTTPlayerHandler: stopping or initializing the player, asking for or releasing the channel lock
 * (group or plain), and sending chat messages, which are also saved to the chat database. Stop,
 * init, lock and unlock each catch their own exceptions and log them. That way, whatever the
 * message code or outcome, control always reaches the final forward to
 * sendMessageWalkieTalkieHander(msg, false). A successful lock or unlock replaces any pending
 * message 130 or 131 on serviceHandler with a new one delayed by 3000 ms.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.location.PTTLocationManager;
import com.calritor.skytransceiver.service.PlayerService;

import java.util.Date;
import java.util.TimeZone;

/**
 * Uses the no-argument Handler constructor, so messages run on the Looper of the thread that
 * created it; every case reads and changes state reached through playerHandler on that thread.
 */
class PlayerMessageHandler extends Handler{
    /**
     * Owner that supplies pttContext, serviceHandler, recordHandler, context, timeFormat and the
     * chat database objects used below.
     */
    final PTTPlayerHandler playerHandler;

    PlayerMessageHandler(PTTPlayerHandler playerHandler){
        this.playerHandler = playerHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug(PTTPlayerHandler.class.getSimpleName(), "requestPlayerHandler handleMessage msg=" + msg);
        switch (msg.what){
            case PlayerService.MSG_PLAYER_START:
                Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_START");
                break;
            case PlayerService.MSG_PLAYER_STOP: {
                Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_STOP");
                try {
                    // Pending code-101 messages on serviceHandler are dropped before the player is
                    // stopped; the null check lets a stop arrive when no player exists.
                    playerHandler.serviceHandler.removeMessages(101);
                    if(null != playerHandler.pttContext.player){
                        playerHandler.pttContext.player.stop();
                    }
                } catch (Exception e) {
                    Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_STOP Exception", e);
                }
            }
            break;

            case PlayerService.MSG_PLAYER_INIT: {
                Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_INIT");
                try {
                    if(null != playerHandler.pttContext.player){
                        // The progress indicator is shown only on a first attempt, not when the
                        // context reports a retry.
                        if(!playerHandler.pttContext.isRetry()){
                            playerHandler.pttContext.showProgress();
                        }
                        // Server, channel, provisioning and auth data are copied from the context
                        // into one init object; recordHandler is passed along with it to
                        // initAndStart. An exception thrown while building it, such as from
                        // missing channel info, lands in the catch below and init is skipped.
                        WalkieTalkie.PlayerInitInfo initInfo = new WalkieTalkie.PlayerInitInfo();
                        initInfo.context     = playerHandler.context;
                        initInfo.curServer   = playerHandler.pttContext.getServerInfo();
                        initInfo.curChannel  = playerHandler.pttContext.getChannelInfo();
                        initInfo.provision   = playerHandler.pttContext.getStmConfig().provisionInfoPacket;
                        initInfo.authPacket  = playerHandler.pttContext.getStmConfig().authPacket;
                        initInfo.chPassword  = playerHandler.pttContext.getChannelInfo().passwd;
                        playerHandler.pttContext.player.initAndStart(initInfo, playerHandler.recordHandler);
                    }
                } catch (Exception e) {
                    Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_OTP Exception", e);
                }
            }
            break;

            case PlayerService.MSG_REQUEST_CHANNLE_LOCK: {
                Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_CHANNLE_LOCK calling=" + PlayerService.isCalling);
                try {
                    // The lock is requested only when PlayerService reports no call and the player
                    // has started; otherwise the message is just forwarded at the end.
                    if(!PlayerService.isCalling) {
                        if(playerHandler.pttContext.playerIsStarted) {
                            // Bluetooth SCO is started only if the audio manager sees no call and
                            // a headset is connected.
                            if (!PTTAudioManager.getInstance().isCalling() && PTTBTHeadsetManager.getInstance().isHeadsetConnected(playerHandler.context)) {
                                PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), playerHandler.context);
                            }
                            boolean isSuccess = false;
                            // The current location, joined with "|", travels with the lock
                            // request.
                            String currentLocation = PTTLocationManager.getInstance().getCurrentLocationString("|");
                            // The group lock is used while a group channel is connected; otherwise
                            // the plain channel lock is used.
                            if (playerHandler.pttContext.getGroupChannel().isGroupChannelConnected()) {
                                isSuccess = playerHandler.pttContext.requestGroupChannelLock(currentLocation);
                            } else {
                                isSuccess = playerHandler.pttContext.requestChannelLock(currentLocation);
                            }

                            if (isSuccess) {
                                // On success msg.arg1 is stored as the lock type and msg.arg2 as
                                // the last lock key code.
                                playerHandler.pttContext.setLockType(msg.arg1);
                                playerHandler.pttContext.setLastLockKeyCode(msg.arg2);

                                // Removing before resending keeps at most one code-130 message
                                // queued, so repeated requests restart the 3 s delay instead of
                                // stacking.
                                playerHandler.serviceHandler.removeMessages(130);
                                playerHandler.serviceHandler.sendEmptyMessageDelayed(130, 3000);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - MSG_REQUEST_CHANNLE_LOCK Exception", e);
                }
            }
            break;

            case PlayerService.MSG_REQUEST_CHANNLE_UNLOCK: {
                Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_CHANNLE_UNLOCK");
                try {

                    int lockStatus = playerHandler.pttContext.getCurrentLockStatus();
                    // Unlock applies only while this client holds the lock or is still acquiring
                    // it, for either plain or group channels; any other status does nothing.
                    if(lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME
                        || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING
                        || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME
                        || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING){
                        if(lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING
                            || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING ) {
                            // 대기 - 채널 잠금 상태가 바뀔 때까지 최대 1초 기다림
                            long startTime = System.currentTimeMillis();
                            long currentTime = System.currentTimeMillis();
                            // Polls with no sleep, so this handler's thread stays blocked until
                            // the player stops or is gone, the controller is null, the controller
                            // status leaves plain LOCKING, or more than 1000 ms have passed.
                            while (playerHandler.pttContext.playerIsStarted
                                && playerHandler.pttContext.player != null
                                && playerHandler.pttContext.player.getController() != null
                                && PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING == playerHandler.pttContext.player.getController().getChannelLockStatus()
                                && 1000L >= (currentTime - startTime)
                            ){
                                currentTime = System.currentTimeMillis();
                            }
                        }

                        boolean isSuccess = false;
                        if(playerHandler.pttContext.getGroupChannel().isGroupChannelConnected()) {
                            isSuccess = playerHandler.pttContext.requestGroupChannelUnlock();
                        }else{
                            isSuccess = playerHandler.pttContext.requestChannelUnlock();
                        }
                        if(isSuccess) {
                            // Same bookkeeping as the lock case: arg1 becomes the lock type and
                            // arg2 the last key code, only after a successful unlock.
                            playerHandler.pttContext.setLockType(msg.arg1);
                            playerHandler.pttContext.setLastLockKeyCode(msg.arg2);

                            // Same remove-then-send pattern as the lock case, using message 131.
                            playerHandler.serviceHandler.removeMessages(131);
                            playerHandler.serviceHandler.sendEmptyMessageDelayed(131, 3000);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - MSG_REQUEST_CHANNLE_UNLOCK Exception", e);
                }
            }
            break;

            case PlayerService.MSG_PLAYER_SENDMESSAGE: {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(wtConst.TAGS, "MSG_PLAYER_SENDMESSAGE");
                }
                // msg.obj is read as a Bundle holding the keys senderId, senderName and message.
                final Bundle data = (Bundle) msg.obj;
                String senderId = data.getString("senderId");
                String senderName = data.getString("senderName");
                String message = data.getString("message");
                String channleId = playerHandler.pttContext.getChannelInfo().chId;
                // Channel and server names pass through WalkieTalkie's current-language helpers
                // with "" as the second argument.
                String channleName = WalkieTalkie.changeChannelNameByCurLang(playerHandler.pttContext.getChannelInfo(), "");
                String serverName = WalkieTalkie.changeServerNameByCurLang(playerHandler.pttContext.getServerInfo(), "");
                String serverAddress = WalkieTalkie.getCurrentServerAddress(playerHandler.pttContext.getServerInfo(), "");
                Logger.debug(wtConst.TAGS, "senderId = " + senderId);
                Logger.debug(wtConst.TAGS, "senderName = " + senderName);
                Logger.debug(wtConst.TAGS, "message = " + message);
                PlayerController playerController = playerHandler.pttContext.player.getController();

                // A message is sent only while the controller is in the STARTED state; otherwise
                // the user gets a send-failed toast and nothing is stored.
                if (playerController != null && playerController.getState() == PoaConst.CONTROLLER_STATE_STARTED) {
                    // The shared formatter's time zone is set to GMT+0 on every send, so the
                    // stored timestamp is in UTC no matter what it was set to before.
                    playerHandler.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    Date gmtTime = new Date();
                    String gmtTimeCurrent = playerHandler.timeFormat.format(gmtTime);
                    // The row is written before the network send, using the context id, the
                    // localized names and the raw message.
                    playerHandler.chatDbHelper.insert(playerHandler.chatDatabase, playerHandler.pttContext.ctxId, 1,
                            gmtTimeCurrent, senderName, message, serverName, channleId, channleName, serverAddress, 1);

                    // Carriage returns and line feeds are removed from the sender id and name and
                    // then trimmed, so "bob\r\n " becomes "bob"; the message text is sent
                    // unchanged.
                    playerController.sendMessageToAll( senderId.replace("\r","").replace("\n","").trim(),
                                                       senderName.replace("\r","").replace("\n","").trim(),
                                                       message);
                } else {
                    playerHandler.pttContext.showToast(R.string.chat_send_failed);
                }
            }
            break;

            default:
                break;
        }

        // Runs for every message, including unhandled codes and cases that failed or did nothing
        // above.
        playerHandler.sendMessageWalkieTalkieHander(msg, false);
    }
}
