/*
 * Receives player and channel events on an Android Handler and routes each one by message code
 * into PlayerService, into the shared pttContext of the owning PTTPlayerHandler, and into delayed
 * messages on that handler's serviceHandler. A successful lock schedules follow-up messages (101,
 * 132, 16) and requests audio focus. Unlock, stop and start cancel those messages, reset the
 * locker fields and release focus. The current RecordingSession is handed to a delayed end message
 * and then replaced, so queued work keeps the finished session. Once the switch finishes, the
 * message and a flag are passed on through sendMessageWalkieTalkieHander.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.calritor.skytransceiver.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

/**
 * The implicit super() calls Handler(), which binds to the Looper of the thread that constructs
 * this object, so that thread must already have a Looper.
 */
class PlayerEventHandler extends Handler {

	/**
	 * Shared owner whose pttContext, serviceHandler, lockInfo, recording, saveToDb and
	 * lastUpdateTime are read and written directly by the cases below.
	 */
	final PTTPlayerHandler playerHandler;
	
	PlayerEventHandler(PTTPlayerHandler playerHandler){
		this.playerHandler = playerHandler;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Set to true only after playerMessage returns without throwing; every other case leaves
		// it false for the final forward.
		boolean bSend = false;
		switch (msg.what) {

		case PoaConst.MESSAGE_ON_MODEL2_MESSAGE: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_MESSAGE");
			try {
				// If playerMessage throws, the catch logs it and bSend stays false.
				PlayerService.instance.playerMessage(msg.getData(), playerHandler.pttContext);
				bSend = true;
				
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_MESSAGE Exception", e);
			}
			
			break;
		}
		
		case PoaConst.MESSAGE_ON_MODEL2_CUSTOM_MESSAGE: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CUSTOM_MESSAGE");
			try {
				// Custom messages are not flagged, so they are forwarded with bSend false even on
				// success.
				PlayerService.instance.playerCustomMessage(msg.getData(), playerHandler.pttContext);
				
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CUSTOM_MESSAGE Exception", e);
			}
			
			break;
		}
		

		case PoaConst.MESSAGE_ON_MODEL2_CHANNEL_JOINED: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_JOINED");
			try {
				// The begin/end pair brackets the call, so a throw leaves a "begin" with no "end"
				// in the file log.
				FileLogger.write("CHANNEL_JOINED", "begin");
				PlayerService.instance.playerJoined(msg.getData(), playerHandler.pttContext);
				FileLogger.write("CHANNEL_JOINED", "end");
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_JOINED Exception", e);
			}
			break;
		}
		
		case PoaConst.MESSAGE_ON_MODEL2_CHANNEL_LEAVED: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LEAVED");
			try {
				FileLogger.write("CHANNEL_LEAVED", "begin");
				PlayerService.instance.playerLeaved(msg.getData(), playerHandler.pttContext);
				FileLogger.write("CHANNEL_LEAVED", "end");
				
				// Message.obtain(msg) makes a new message with the same data, so changing its what
				// to 100 leaves the original msg intact for the final forward.
				if(playerHandler.pttContext.getGroupChannel().isGroupChannelConnected()){
					Message m = Message.obtain(msg);
					m.what = 100;
					playerHandler.pttContext.getGroupChannel().getInnerHandler().sendMessage(m);
				}
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LEAVED Exception", e);
			}
			break;
		}

		case PoaConst.MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED: {

			// The success flag is read as a CharSequence; a missing key gives null, which fails
			// the "true" test below.
			Bundle b = msg.getData();
			String successStr = null;
			if(b.getCharSequence("success") != null){
				successStr = b.getCharSequence("success").toString();
			}

			// Pending 130 and 132 are cancelled whatever the outcome, before the success check.
			playerHandler.serviceHandler.removeMessages(130);
			playerHandler.serviceHandler.removeMessages(132);

			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED success="+successStr+", groupConnect : "+playerHandler.pttContext.getGroupChannel().isGroupChannelConnected());
			// The copy goes to the group lock handler only when success is "true" and the group
			// channel is connected; otherwise the event ends here.
			if("true".equals(successStr) && playerHandler.pttContext.getGroupChannel().isGroupChannelConnected()){
				Message m = Message.obtain(msg);
				playerHandler.pttContext.getGroupChannel().getLockHandler().sendMessage(m);
			}
			break;
		}

		case PoaConst.MESSAGE_ON_MODEL2_CHANNEL_LOCKED: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED");
			try {
				FileLogger.write("CHANNEL_LOCKED", "begin");
				// Each field stays null when its key is absent from the bundle.
				String success = null;
				String lockerId = null;
				String lockerName = null;
				String lockedTime = null;
				String location = null;
				Bundle b = msg.getData();
				if(b.getCharSequence("success") != null){
					success = b.getCharSequence("success").toString();
				}
				if(b.getCharSequence("lockerId") != null){
					lockerId = b.getCharSequence("lockerId").toString();
				}
				if(b.getCharSequence("userName") != null){
					lockerName = b.getCharSequence("userName").toString();
				}
				if(b.getCharSequence("lockedTime") != null){
					lockedTime = b.getCharSequence("lockedTime").toString();
				}
				if(b.getCharSequence("location") != null){
					location = b.getCharSequence("location").toString();
				}
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED success="+success+", lockerId="+lockerId+", lockerName="+lockerName+", location="+location);
				if("true".equals(success)){

					// The locker fields are stored on the shared context; unlock overwrites them
					// with the unlocking user and an empty location, and START and STOP clear them
					// to "".
					playerHandler.pttContext.lockerId = lockerId;
					playerHandler.pttContext.lockerName = lockerName;
					playerHandler.pttContext.lockerLocation = location;

					// False only when the group channel is connected and isALLPlay is false.
					// Connected with isALLPlay true gives true, and disconnected gives true.
					boolean bCheckUI = playerHandler.pttContext.getGroupChannel().isGroupChannelConnected() && !PlayerService.isALLPlay ? false : true;
					PlayerService.instance.playerLock(b, playerHandler.pttContext, bCheckUI, lockerId, lockerName);
					// Clears any pending 130 or 132, including any posted while playerLock ran,
					// before a fresh 132 may be queued below.
					playerHandler.serviceHandler.removeMessages(130);
					playerHandler.serviceHandler.removeMessages(132);

					// 수신일 때
					if(!lockerId.equals(playerHandler.pttContext.getServerInfo().userId)) {
						// On a recordable channel, message 101 with the locker details in a new
						// Bundle is posted 500 ms later; STOP removes a pending 101 before it
						// fires.
						if (playerHandler.pttContext.getChannelInfo().isRecordable) {
							Bundle bb = new Bundle();
							bb.putString("lockerId", lockerId);
							bb.putString("lockerName", lockerName);
							bb.putString("lockedTime", lockedTime);
							bb.putString("location", location);
							Message msgCapture = Message.obtain();
							msgCapture.what = 101;
							msgCapture.setData(bb);

							playerHandler.serviceHandler.sendMessageDelayed(msgCapture, 500);
						}

						// Message 132 fires after 1000 ms unless an unlock, stop, start or another
						// lock removes it first.
						playerHandler.serviceHandler.sendEmptyMessageDelayed(132, 1000);

						// WTAUDIOCAPTURE_RAW_DATA also refreshes this timestamp with every chunk
						// it receives.
						playerHandler.lastUpdateTime = System.currentTimeMillis();
					}

					// Focus is requested for every successful lock, whoever the speaker is; both
					// unlock and STOP abandon it.
					PTTAudioManager.getInstance().requestAudioFocus();
					// With a positive tot, message 16 carrying lockerId fires after 1000 ms; a tot
					// of 0 or less schedules nothing. Unlock and STOP remove 16 and reset
					// playerTotCounting.
					if(playerHandler.pttContext.getChannelInfo().tot > 0){
						Message sm = Message.obtain();
						sm.what = 16;
						sm.obj = lockerId;
						playerHandler.serviceHandler.sendMessageDelayed(sm, 1000);
					}
					// The activity UI is updated here only when no group channel is connected and
					// the activity instance exists.
					if(!playerHandler.pttContext.getGroupChannel().isGroupChannelConnected() && WalkieTalkie.instance != null){
						WalkieTalkie.instance.setUILockChannel(playerHandler.pttContext, msg.what, lockerId, lockerName ,location);
					}
				}
				FileLogger.write("CHANNEL_LOCKED", "end");
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED Exception", e);
			}
			break;
		}
		

		case PoaConst.MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED: {

			// Same extraction as the MODEL2 unlock below, but the shared locker fields are left
			// unchanged here.
			String lockerId = null;
			String lockerName = null;
			if(msg.getData().getCharSequence("lockerId") != null){
				lockerId = msg.getData().getCharSequence("lockerId").toString();
			}
			if(msg.getData().getCharSequence("userName") != null){
				lockerName = msg.getData().getCharSequence("userName").toString();
			}

			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED lockerId="+lockerId+", lockerName="+lockerName);
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED userID="+(playerHandler.pttContext.getServerInfo() != null ? playerHandler.pttContext.getServerInfo().userId : null));

			{
				// With no server info, or a null lockerId, nothing is removed; a match removes 130
				// and 131 but leaves 132.
				if(playerHandler.pttContext.getServerInfo() != null){
					if(lockerId != null && lockerId.equals(playerHandler.pttContext.getServerInfo().userId)) {// 송신일 때
						playerHandler.serviceHandler.removeMessages(130);
						playerHandler.serviceHandler.removeMessages(131);
					}
				}

				// Unlike the MODEL4_1 lock, the copy is forwarded to the lock handler without any
				// success or connection check.
				Message m = Message.obtain(msg);
				playerHandler.pttContext.getGroupChannel().getLockHandler().sendMessage(m);
			}
			break;
		}

		case PoaConst.MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED");
			try {
				FileLogger.write("CHANNEL_UNLOCKED", "begin");
				String userId = null;
				String userName = null;
				if(msg.getData().getCharSequence("lockerId") != null){
					userId = msg.getData().getCharSequence("lockerId").toString();
				}
				if(msg.getData().getCharSequence("userName") != null){
					userName = msg.getData().getCharSequence("userName").toString();
				}
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED lockerId="+ userId+", lockerName="+userName);
				
				// The context now holds the user who released the lock, with an empty location.
				playerHandler.pttContext.lockerId =  userId;
				playerHandler.pttContext.lockerName =  userName;
				playerHandler.pttContext.lockerLocation = "";
				
				// Same rule as bCheckUI in the lock case: false only when the group channel is
				// connected and isALLPlay is false.
				boolean bUpdateUI = playerHandler.pttContext.getGroupChannel().isGroupChannelConnected() && !PlayerService.isALLPlay ? false : true;
				PlayerService.instance.playerUnlock(msg.getData(), playerHandler.pttContext, bUpdateUI, userId);
				

				// 132 is cancelled for every unlock; 131 is cancelled only when the unlocking id
				// matches our own.
				playerHandler.serviceHandler.removeMessages(132);
				if(playerHandler.pttContext.getServerInfo() != null){
					if(userId.equals(playerHandler.pttContext.getServerInfo().userId)) {// 송신일 때
						playerHandler.serviceHandler.removeMessages(131);
					}
				}
				if(playerHandler.pttContext.getChannelInfo() != null){
					// 수신이고 녹취 가능한 채널이면 녹취 종료를 예약한다.
					if(playerHandler.pttContext.getChannelInfo().isRecordable && !userId.equals(playerHandler.pttContext.getServerInfo().userId)) {
						Message sm = Message.obtain(); 
						sm.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
						// The end message holds the current session object, and the field is then
						// replaced, so the end fired 500 ms later closes the finished session
						// while new audio goes into a fresh one.
						sm.obj = playerHandler.lockInfo;
						playerHandler.serviceHandler.sendMessageDelayed(sm, 500);
						playerHandler.lockInfo = new RecordingSession(playerHandler);
					}					
				}


				PTTAudioManager.getInstance().abandonAudioFocus();
				
				// Drops any pending 16 from the lock and restarts the count at 0.
				playerHandler.serviceHandler.removeMessages(16);
				playerHandler.pttContext.playerTotCounting = 0;
				if(!playerHandler.pttContext.getGroupChannel().isGroupChannelConnected() && WalkieTalkie.instance != null){
					WalkieTalkie.instance.setUILockChannel(playerHandler.pttContext, msg.what, userId, userName ,"");
				}
				FileLogger.write("CHANNEL_UNLOCKED", "end");
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED Exception", e);
			}
			break;
		}
		
		case 60000: {// MESSAGE_PLAYER_KEEPALIVE_RECEIVED
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_KEEPALIVE_RECEIVED");
			try {
				// If the bundle lacks these keys, getString returns null, so the file log may
				// record null rather than "".
				String userId = "";
				String userName = "";
				
				Bundle b = msg.getData();
				String locationStr = "";
				if(b != null){
					userId = b.getString("userId");
					userName = b.getString("userName");
				}
                FileLogger.write("KEEPALIVE_RECEIVED", userId, userName);
				// No ack is sent without a player; without a PlayerService instance, the ack
				// carries an empty location string.
				if(playerHandler.pttContext.player != null){
					if(PlayerService.instance != null){
						locationStr = PlayerService.instance.getCurrentSendLocationInfo(playerHandler.pttContext);
					}
					playerHandler.pttContext.player.sendKeepAliveAck(playerHandler.pttContext, locationStr);
				}
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_KEEPALIVE_RECEIVED Exception", e);
			}
			
			break;
		}
		
		case 60001: {// MESSAGE_PLAYER_LEAVED_DUPLICATED_LOGIN
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_LEAVED_DUPLICATED_LOGIN");
			try {
				String userId = "";
				String userName = "";
				
				Bundle b = msg.getData();
				if(b != null){
					userId = b.getString("userId");
					userName = b.getString("userName");
				}
				// Only logs the sender and then hands control to
				// PlayerService.duplicatedChannelLogin.
				FileLogger.write("DUPLICATED_LOGIN", userId, userName);
				PlayerService.instance.duplicatedChannelLogin();
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_LEAVED_DUPLICATED_LOGIN Exception", e);
			}
			
			break;
		}
			
		case PoaConst.MESSAGE_ERROR: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ERROR");
			try {
				// The progress indicator is hidden before any branch, so every error code
				// dismisses it.
				playerHandler.pttContext.hideProgress();
				String errCode = msg.getData().getString("errorCode");
                FileLogger.write("MESSAGE_ERROR", "begin", errCode);
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ERROR - errCode = " +  errCode);
				// E0040 shows the audio capture error toast, stops the player if there is one,
				// then retries.
				if(errCode.equals("E0040")){
					playerHandler.pttContext.showToast(R.string.audio_capture_error);

					if (playerHandler.pttContext.player != null)
						playerHandler.pttContext.player.stop(true);
					playerHandler.pttContext.retryHandlerStart();
				}else if(errCode.equals("E0029")){
					// The stored password is cleared for E0029 before deciding whether to retry.
					playerHandler.pttContext.setChannelPassword("");
					// 비밀번호가 없는 비공개 채널이면 재접속하지 않는다.
					boolean bRetryConnect = true;
					// Example: isPrivate true with passwd null or "" gives no retry; isPrivate
					// false, or a non-empty passwd, retries.
					if(playerHandler.pttContext.getChannelInfo() != null){
						if(playerHandler.pttContext.getChannelInfo().isPrivate){
							if(playerHandler.pttContext.getChannelInfo().passwd == null || playerHandler.pttContext.getChannelInfo().passwd.length() <= 0){
								bRetryConnect = false;
							}
						}
					}
					
					if(bRetryConnect){					
						playerHandler.pttContext.retryHandlerStart();
					}
				}else if(errCode.equals("E0032")){
					// E0032 sets the retry time to 3600000 before starting the retry handler;
					// every other code retries directly.
					playerHandler.pttContext.setCurRetryTime(3600000);
					playerHandler.pttContext.retryHandlerStart();
				}else{
					playerHandler.pttContext.retryHandlerStart();
				}
				FileLogger.write("MESSAGE_ERROR", "end", errCode);
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ERROR Exception", e);
			}
			
			break;
		}
		
		case PoaConst.MESSAGE_START: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_START");

			try {
				FileLogger.write("MESSAGE_START", "begin");
				// A session is created only if none exists, so an existing one carries over.
				if(playerHandler.lockInfo == null){
					playerHandler.lockInfo = new RecordingSession(playerHandler);
				}
				playerHandler.pttContext.disconnectedSoundPlayed = false;
				playerHandler.pttContext.lockerId = "";
				playerHandler.pttContext.lockerName = "";
				playerHandler.pttContext.lockerLocation = "";

				// START clears the group locker fields as well, which STOP does not.
				playerHandler.pttContext.groupLockerId = "";
				playerHandler.pttContext.groupLockerName = "";
				playerHandler.pttContext.groupLockerLocation = "";

				playerHandler.pttContext.hideProgress();
				playerHandler.pttContext.retryHandlerStop();
				// The started flag is set before saveLastConnectedStatus runs.
				playerHandler.pttContext.playerIsStarted = true;
				playerHandler.pttContext.saveLastConnectedStatus();

				// All of 130, 131 and 132 are cancelled before playerStarted, so no timer from an
				// earlier session survives.
				playerHandler.serviceHandler.removeMessages(130);
				playerHandler.serviceHandler.removeMessages(131);
				playerHandler.serviceHandler.removeMessages(132);
				
				PlayerService.instance.playerStarted(msg.getData(), playerHandler.pttContext);
				
				if(WalkieTalkie.instance != null){
					// The UI is reset with empty locker values whether or not a group channel is
					// connected.
					WalkieTalkie.instance.setUILockChannel(playerHandler.pttContext, msg.what, "", "" ,"");
				}
				FileLogger.write("MESSAGE_START", "end");
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_START Exception", e);
			}
			
			break;
		}
		
		case PoaConst.MESSAGE_STOP: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_STOP");
			try {
				FileLogger.write("MESSAGE_STOP", "begin");
				playerHandler.pttContext.lockerId = "";
				playerHandler.pttContext.lockerName = "";
				playerHandler.pttContext.lockerLocation = "";
				
				// The flag is cleared before saveLastConnectedStatus runs, mirroring START.
				playerHandler.pttContext.playerIsStarted = false;
				
				playerHandler.pttContext.saveLastConnectedStatus();

				playerHandler.serviceHandler.removeMessages(130);	
				playerHandler.serviceHandler.removeMessages(131);
				playerHandler.serviceHandler.removeMessages(132);

				PlayerService.instance.playerStopted(msg.getData(), playerHandler.pttContext);

				// Pending capture requests (101) on serviceHandler are dropped before the recording
				// end is scheduled.
				playerHandler.serviceHandler.removeMessages(101);
				// The end message is queued only while the recording flag is set, and it carries
				// the current session.
				if(playerHandler.recording){
					Message sm = Message.obtain();
					sm.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
					sm.obj = playerHandler.lockInfo;
					playerHandler.serviceHandler.sendMessageDelayed(sm, 500);
				}					

				PTTAudioManager.getInstance().abandonAudioFocus();
				
				playerHandler.serviceHandler.removeMessages(16);	
				playerHandler.pttContext.playerTotCounting = 0;
				// The queued end keeps its own reference, so replacing the field here does not
				// affect it; a null lockInfo stays null.
				if(playerHandler.lockInfo != null){
					playerHandler.lockInfo = null;							
					playerHandler.lockInfo = new RecordingSession(playerHandler);
				}
				if(WalkieTalkie.instance != null){
					WalkieTalkie.instance.setUILockChannel(playerHandler.pttContext, msg.what, "", "","");
				}
				FileLogger.write("MESSAGE_STOP", "end");
				// Only after the UI reset and the final log does the group channel's inner handler
				// get 1104, and only when the group channel has a handler.
				if(playerHandler.pttContext.getGroupChannel().getHandler() != null){
					playerHandler.pttContext.getGroupChannel().getInnerHandler().sendEmptyMessage(1104);
				}
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_STOP Exception", e);
			}
			break;
		}
		
		case PoaConst.MESSAGE_TRACK_RECEIVED: {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_TRACK_RECEIVED");
			try {
				FileLogger.write("MESSAGE_TRACK_RECEIVED");

				if(PlayerService.instance != null){
					String messageBody = PlayerService.instance.getCurrentSendLocationInfo(playerHandler.pttContext);
					// The update is sent only when the location text is non-empty; null or ""
					// sends nothing.
					if(messageBody != null && messageBody.length() > 0){
						playerHandler.pttContext.player.sendUpdateChannelMessage(playerHandler.pttContext, messageBody);
					}
				}
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA Exception", e);
			}
			break;
		}
		case PlayerService.WTAUDIOCAPTURE_RAW_DATA: {
			try {
				// Refreshed for every chunk, even when the chunk is not stored.
				playerHandler.lastUpdateTime = System.currentTimeMillis();
				if (playerHandler.saveToDb
						&& playerHandler.pttContext.getChannelInfo().isRecordable) {
					// Copies bytes offset to offset+dataLength into a new array; for example
					// offset 320 and dataLength 640 pass bytes 320 to 959.
					playerHandler.processRawData(java.util.Arrays.copyOfRange((byte[]) msg.obj, msg.getData().getInt("offset"), msg.getData().getInt("offset") + msg.getData().getInt("dataLength")));
				}
			} catch (Exception e) {
				Logger.error(PTTPlayerHandler.class.getSimpleName(),
						"WTAUDIOCAPTURE_RAW_DATA Exception", e);
			}
			break;
		}
		// Other codes are not handled here and only reach the forward below.
		default: {
			break;
		}
		}

		// Reached once the switch finishes, whether or not a case handled the message; bSend is
		// true only for a successful MODEL2 message.
		playerHandler.sendMessageWalkieTalkieHander(msg, bSend);
	}
}
