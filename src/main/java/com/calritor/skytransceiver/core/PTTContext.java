/*
 * Holds the state of one push-to-talk session, keyed by ctxId, and drives its connect, lock and
 * reconnect flows. The saved settings (user info, server info, channel config and the chosen
 * channel) are loaded in create and written back through the context manager whenever a setter
 * changes them. create builds the HTTP client, the player handler, the player and the group
 * channel, and most methods assume it has run. startChannel chooses a channel and calls
 * requestPlayerUrl, which either sends an OTP request or queues player stop and init messages.
 * Lock toggles become player-handler messages, and retryHandlerStart and retryHandlerStop manage
 * the reconnect timing fields.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.calritor.skytransceiver.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.audio.PTTBeepManager.BEEP_TYPE;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.member.MemberInfoList;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.OTPInfo;
import com.calritor.skytransceiver.packet.PTTInfo;
import com.calritor.skytransceiver.packet.PlayersInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.CommonUtil;
import com.calritor.skytransceiver.util.FileLogger;

import java.util.Iterator;

public class PTTContext {
	
	/**
	 * One hour in milliseconds. getRetrySleepTime returns -1 once a retry has run longer than
	 * this. getSmartRetrySleepTime uses it as the top of its 30 s tier and as its sleep value past
	 * that tier.
	 */
	public static final int MAX_RETRY_TIME = 3600 * 1000;
	/**
	 * Starting value of curRetryTime (1000 ms), restored by retryHandlerStop.
	 */
	public static final int START_RETRY_TIME = 1000;
	/**
	 * Records where the current lock came from. sendChannelUnLockDelay only unlocks when the
	 * caller passes the same type that is stored.
	 */
	public static final int LOCK_TYPE_FROM_TOUCH = 0;
	public static final int LOCK_TYPE_FROM_BLUETOOTH = 1;
	public static final int LOCK_TYPE_FROM_KEY = 2;
	public static final int LOCK_TYPE_FROM_VOX = 3;
	
	/**
	 * ctxId is appended to this prefix, giving each context its own SharedPreferences file, which
	 * clearPTTContextInfo empties.
	 */
	public static final String PREF_NAME_PTT_CONTEXT = "PTT_CONTEXT_";
	
	private Context context;
	private PTTContextManager contextManager;
	
	public PlayersInfoPacket playerInfo;
	ChannelInfoPacket channelInfo;
	
	/**
	 * Read by startChannel to stop a running player first, by saveLastConnectedStatus and by
	 * getPlayerConnectedPeopleCount.
	 */
	public boolean playerIsStarted;
	public int playerTotCounting;
	public int groupTotCounting;
	
	/**
	 * curRetryTime is the delay getRetrySleepTime hands out. retryStartTime is 0 when no retry is
	 * in progress (see isRetry) and is stamped by the first retryHandlerStart.
	 */
	public long curRetryTime;
	public long retryStartTime;
	
	/**
	 * Locker fields for a plain channel. The group* set below is used instead while the group
	 * channel is connected. All of them start as "" so length checks never see null.
	 */
	public String lockerId;
	public String lockerName;
	public String lockerLocation;

	public String groupLockerId;
	public String groupLockerName;
	public String groupLockerLocation;
	private int lockType;
	/**
	 * -1 means no key has been recorded.
	 */
	private int lastLockKeyCode; //BLT, Media_key code
	
	public String joinedChannelId;
	public String joinedChannelName;
	public String joinedServerName;
	public String joinedServerAddress;
	private PTTInfo pttInfo;
	
	private ServerInfoPacket serverInfo;
	private IxnoNor stmConfig;

	/**
	 * Retry ticks are posted to this handler as message what 0, and both retryHandlerStart and
	 * retryHandlerStop remove that message first.
	 */
	public Handler retryHandler;
	public String ctxId;
	
	private PTTGroupChannel groupChannel;
	private MemberInfoList memberInfoList ;	

	/**
	 * Set by sendChannelLock so that sendChannelUnLock can hold back an unlock that follows a lock
	 * too closely.
	 */
	private long lastChannelLockTime;
	
	boolean retryTimerRunning = false;
	
	public PTTHttpHandler httpHandler;
	public PTTPlayerHandler playerHandler;
	private PTTHttpClient httpClient;
	public PTTPlayer player;	
	public OTPInfo otpInfo;
	
	/**
	 * Limits playDisconnectedSound to one beep. Nothing in this class sets it back to false after
	 * construction.
	 */
	public boolean disconnectedSoundPlayed = false;
	
	/**
	 * Sets only plain fields. Handlers, the HTTP client, the player and the saved data come later,
	 * in create.
	 */
	public PTTContext(String ctxId) {
		retryHandler = new RetryHandler(this);
		playerIsStarted = false;
		playerTotCounting = 0;
		groupTotCounting = 0;
		this.ctxId = ctxId;
		curRetryTime = START_RETRY_TIME;
		retryStartTime = 0;
		lockerId = "";
		lockerName = "";
		lockerLocation = "";
		groupLockerId = "";
		groupLockerName = "";
		groupLockerLocation = "";
		lockType = LOCK_TYPE_FROM_TOUCH;
		lastLockKeyCode = -1;
		playerInfo = new PlayersInfoPacket();
		
		joinedChannelId = "";
		joinedChannelName = "";
		joinedServerName = "";
		joinedServerAddress = "";
		disconnectedSoundPlayed = false;
                this.groupChannel = null;
                this.memberInfoList = new MemberInfoList();
	}

	/**
	 * Order matters here. httpHandler must exist before httpClient.init receives it, and player
	 * before PTTGroupChannel is built with it. The loaders can return null, so serverInfo,
	 * stmConfig and channelInfo may stay null after this.
	 */
	public void create(PTTContextManager ctxManager, Context context) {
		contextManager = ctxManager;
		this.context = context;
		
		httpHandler = new PTTHttpHandler(this.context, this);
		playerHandler = new PTTPlayerHandler(this.context, this);
		
		httpClient = new PTTHttpClient();
		httpClient.init(this.context, this, httpHandler);		
		player = new PTTPlayer(this.context, this);

		groupChannel =  new PTTGroupChannel(player, this, this.context);
		
		pttInfo = loadPTTInfo();
		
		//When start first, set default info.
		if(pttInfo == null) {
			pttInfo = new PTTInfo();
			pttInfo.userName = "";
			pttInfo.userIdRandom = CommonUtil.generateRandomUUID();
			pttInfo.userNameRandom = CommonUtil.generateRandomUserName();
			pttInfo.lastConnectedStatus = false;
			pttInfo.isVoxOn = false;
			// Saved at once so the next create finds the file and keeps the same random id and
			// name.
			savePTTInfo();
		}
		
		serverInfo = loadServerInfo();
		stmConfig = loadStmConfig();
		channelInfo = loadChannelInfo();
	}

	public void destroy() {
	}
	
	/**
	 * Scans stmConfig.channelInfoList in order and returns the first match, or null when there is
	 * no config or no match. For example, an entry with chNo "" and chId "7" is found by the call
	 * with "7".
	 */
	public ChannelInfoPacket findChannelFromChNo(String chNo) {
		Logger.debug(this.getClass().getSimpleName(), "findChannelFromChNo chNo=" +chNo);
		
		if(stmConfig != null) {
			Iterator<ChannelInfoPacket> iterator = stmConfig.channelInfoList.iterator();
			while(iterator.hasNext()) {
				ChannelInfoPacket itemPacket = iterator.next();
				Logger.debug(this.getClass().getSimpleName(), "findChannelFromChNo packet.chNo=" +itemPacket.chNo+", chNo="+chNo);
				if(itemPacket.chNo != null && itemPacket.chNo.isEmpty() != true) {
					if(itemPacket.chNo.equals(chNo)) { // packet has a chNo: match by chNo
						return itemPacket;
					}
				} else {
					if(itemPacket.chId.equals(chNo)) { // packet has no chNo: match by chId
						return itemPacket;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the zero-based position of the first entry whose chUrl equals the argument, or -1.
	 * setNextChannelInfoPacket builds its offset on this.
	 */
	public int findChannelIndexFromChUrl(String chUrl) {
		if(stmConfig != null) {
			Iterator<ChannelInfoPacket> iterator = stmConfig.channelInfoList.iterator();
			int index = 0;
			while(iterator.hasNext()) {
				ChannelInfoPacket itemPacket = iterator.next();
				if(itemPacket.chUrl.equals(chUrl)) {
					return index;
				}
				index++;
			}
		}
		
		return -1;
	}
	
	public ChannelInfoPacket findChannelFromChUrl(String chUrl) {
		if(stmConfig != null) {
			Iterator<ChannelInfoPacket> iterator = stmConfig.channelInfoList.iterator();
			while(iterator.hasNext()) {
				ChannelInfoPacket itemPacket = iterator.next();
				if(itemPacket.chUrl.equals(chUrl)) {
					return itemPacket;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Shows progress, then passes the saved domain and the caller's messageWhat to the HTTP
	 * client, which was given httpHandler in create.
	 */
	public void findServerUsingDomain(final int messageWhat) {
		showProgress();
		httpClient.findServerUsingDomain(pttInfo.domain, messageWhat);
	}
	
	public void findServerUsingIP(final int messageWhat) {
		showProgress();
		httpClient.findServerUsingIP(pttInfo.ipAddress, messageWhat);
	}
	
	public void findServerUsingName(final String searchConfig) {
		showProgress();
		httpClient.findServerUsingName(searchConfig);
	}
	
	/**
	 * picked is always null at the check, so only the auto-connect branch can return a channel. It
	 * expects stmConfig to be non-null, with at least one channel when isAutoConnect is on,
	 * because it reads index 0 directly.
	 */
	public ChannelInfoPacket getAutoConnectChannelInfoPacket() {
		Logger.debug(this.getClass().getSimpleName(), "getAutoConnectChannelInfoPacket");
		ChannelInfoPacket picked = null;
	
		if(picked == null) {
			//Select channel 0 (when auto connecting).
			if(stmConfig.isAutoConnect) {
				picked = stmConfig.channelInfoList.get(0);
				if(picked != null) {
					return picked;
				}
			}
		}	
		
		return null;
	}
	
	public ChannelInfoPacket getChannelInfo() {
		return channelInfo;
	}
	
	/**
	 * Returns the group lock status while the group channel is connected, otherwise the channel
	 * status. Both paths give -1 when there is no player or controller. Needs create to have run,
	 * since groupChannel is null before then.
	 */
	public int getCurrentLockStatus() {
		if(getGroupChannel().isGroupChannelConnected() == true) {
			return getPlayerGroupLockStatus();
		} else {
			return getPlayerLockStatus();
		}

	}
	
 	public PTTGroupChannel getGroupChannel() {
		return groupChannel;
	}
	
	public int getLastLockKeyCode() {
		return lastLockKeyCode;
	}
	
	public int getLockType() {
		return lockType;
	}
	
	public String getLockerID() {
		if(getGroupChannel().isGroupChannelConnected() == true) {
			return groupLockerId;
		} else {
			return lockerId;
		}
	}
	
	public String getLockerLocation() {
		if(getGroupChannel().isGroupChannelConnected() == true) {
			return groupLockerLocation;
		} else {
			return lockerLocation;
		}
	}
	
	public String getLockerName() {
		if(getGroupChannel().isGroupChannelConnected() == true) {
			return groupLockerName;
		} else {
			return lockerName;
		}
	}
 
 	public MemberInfoList getMemberInfoList() {
		return memberInfoList;
	}
	
	public PTTInfo getPTTInfo() {
		return pttInfo;
	}
	
	public boolean getPTTInfoVoxOn() {
		return pttInfo.isVoxOn;
	}
	
	/**
	 * Returns "" when the player is not started, is missing, or reports -1. Otherwise it returns
	 * the count as text.
	 */
	public String getPlayerConnectedPeopleCount() {
		if(playerIsStarted != true ||  null == player) {
			return "";
		}
		
		if(-1 != player.getPeopleCount()) {
			return String.valueOf(player.getPeopleCount());
		} else {
			return "";
		}
	}
	
	public int getPlayerGroupLockStatus() {
		if(null == player || null == player.getController()) {
			return -1;
		}
		
		return player.getController().getGroupLockStatus();
	}
	
	public int getPlayerLockStatus() {
		if(null == player || null == player.getController()) {
			return -1;
		}
		
		return player.getController().getChannelLockStatus();
	}
	
	/**
	 * The interval depends only on time since retryStartTime; threadSleepTime appears only in the
	 * log. The tiers are: up to 30 s gives 2 s, up to 3 min gives 5 s, up to 10 min gives 10 s, up
	 * to 1 h gives 30 s, and beyond that 1 h. For example, 240000 ms elapsed gives 10000. With
	 * retryStartTime at 0 the elapsed value is the full clock time, so it returns MAX_RETRY_TIME.
	 */
	long getSmartRetrySleepTime(final long threadSleepTime) {
		long sleepTime;		
		
		long tmpTime = threadSleepTime;
		tmpTime = tmpTime + tmpTime;
		
		long lResult = System.currentTimeMillis() - retryStartTime;
		
		if(30 * 1000 >= lResult) {
			sleepTime = 2 * 1000;
		}
		else if(30 * 1000 < lResult && 3 * 60 * 1000 >= lResult) {
			sleepTime = 5 * 1000;
		}				
		else if(3 * 60 * 1000 < lResult && 10 * 60 * 1000 >= lResult) {
			sleepTime = 10 * 1000;
		}				
		else if(10 * 60 * 1000 < lResult && MAX_RETRY_TIME >= lResult) {
			sleepTime = 30 * 1000;
		}				
		else {
			// 60 mins
			sleepTime = MAX_RETRY_TIME;
		}
		
		Logger.debug(this.getClass().getSimpleName(), "getSmartRetrySleepTime periodTime=" + lResult);
		Logger.debug(this.getClass().getSimpleName(), "getSmartRetrySleepTime result=" + sleepTime + ", curRetryTime="+threadSleepTime);		
		
		return sleepTime;
	}
	
	/**
	 * Returns curRetryTime while the retry window is within one hour and -1 after it.
	 * retryHandlerStart treats -1 as giving up. For example, a retry started 3,700,000 ms ago gets
	 * -1. retryHandlerStart stamps retryStartTime before calling this, so the window starts at
	 * that stamp.
	 */
	public long getRetrySleepTime() {
		
		long lResult = System.currentTimeMillis() - retryStartTime;	
		long sleepTime;
		if(MAX_RETRY_TIME >= lResult) {
			sleepTime = curRetryTime;
		}
		else {			
			sleepTime = -1;
		}
		
		Logger.debug(this.getClass().getSimpleName(), "getRetrySleepTime sleepTime="+sleepTime+", periodTime="+lResult);
		return sleepTime;
	}
	
	public ServerInfoPacket getServerInfo() {
		return serverInfo;
	}
	
	public IxnoNor getStmConfig() {
		return stmConfig;
	}
	
	/**
	 * Prefers the saved name. When that is empty, it takes the profile name from stmConfig and
	 * saves it into pttInfo, so later calls read it directly. The result is never null.
	 */
	public String getUserName() {
		String userName = "";
		
		if(pttInfo != null) {
			userName = pttInfo.userName;
		}
		
		if( (userName == null || userName.length() <= 0) 
				&& stmConfig != null && stmConfig.profileInfoPacket != null 
				&& stmConfig.profileInfoPacket.userName != null 
				&& stmConfig.profileInfoPacket.userName.length() > 0) {
			userName = stmConfig.profileInfoPacket.userName; 
			
			if(pttInfo != null) {
				pttInfo.userName = userName;
				savePTTInfo();
			}
		}
		if(userName == null) {
			userName = "";
		}
		
		return userName;
	}
	
	/**
	 * showProgress, hideProgress and showToast all act only when the activity exists and this is
	 * the current context, so contexts in the background stay silent.
	 */
	public void hideProgress() {
		if(WalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
			WalkieTalkie.instance.hideProgress();
		}
	}
	
    /**
     * Locked means the channel defines a non-empty chFunction and lockerName starts with '*' and
     * ends, after its last '*', with that function. For example, "*abc*fire" gives startPos 5 and
     * sub "fire", which matches chFunction "fire". It reads the plain lockerName field whatever
     * the group state.
     */
    public boolean isCallFunctionLocked() {
    	if((getChannelInfo() != null && getChannelInfo().chFunction != null) && getChannelInfo().chFunction.length() > 0) {
    		if(lockerName.length() > 1 && lockerName.charAt(0) == '*') {
        		int startPos = lockerName.lastIndexOf('*') + 1;
        		String sub = lockerName.substring(startPos);
        		if(sub.equals(getChannelInfo().chFunction) == true) {
        			return true;
        		} else {
        			return false;
        		}
        		
        	} else {
        		return false;
        	}
    	} else {
    		return false;
    	}
    	
    }
     
	public boolean isCallFunctionSupproted() {
		if(getChannelInfo() != null && getChannelInfo().chFunction != null && getChannelInfo().chFunction.length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * True only for a key-sourced lock whose last key was headset hook, media play or media pause,
	 * while the current status is locking or locked.
	 */
	public boolean isChannelLockedFromMediaButton() {
		boolean result = false;
		if(LOCK_TYPE_FROM_KEY == getLockType() 
				&& (KeyEvent.KEYCODE_HEADSETHOOK == getLastLockKeyCode() 
		          ||KeyEvent.KEYCODE_MEDIA_PLAY == getLastLockKeyCode() 
		          ||KeyEvent.KEYCODE_MEDIA_PAUSE == getLastLockKeyCode())
		   && isChannelLockingOrLocked() == true) {
			result = true;
		} else {
			result = false;
		}
		
		Logger.debug(this.getClass().getSimpleName(), "isChannelLockedFromMediaButton result="+result);
		return result;
	}
	
	public boolean isChannelLockedFromTouch() {
		boolean result = false;
		if(LOCK_TYPE_FROM_TOUCH == getLockType() && isChannelLockingOrLocked() == true) {
			result = true;
		} else {
			result = false;
		}
		
		Logger.debug(this.getClass().getSimpleName(), "isChannelLockedFromTouch result="+result);
		return result;
	}
	
	public boolean isChannelLockingOrLocked() {
		
		return isChannelLockingOrLocked(getCurrentLockStatus());
	}
	
	/**
	 * Accepts both the channel and the group variants, so callers need not know which one is
	 * active.
	 */
	public boolean isChannelLockingOrLocked(final int lockStatus) {
		if(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME == lockStatus
				|| PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING == lockStatus
				|| PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME == lockStatus
				|| PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING == lockStatus) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isChannelUnLockingOrUnLocked() {
		
		return isChannelUnLockingOrUnLocked(getCurrentLockStatus());
	}
	public boolean isChannelUnLockingOrUnLocked(final int lockStatus) {
		if(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED == lockStatus
				|| PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED == lockStatus) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Only the exact string "on" enables group calls.
	 */
	public boolean isEnableGroupCall() {
		if(stmConfig != null && stmConfig.provisionInfoPacket != null
				&& stmConfig.provisionInfoPacket.groupCall != null
				&& stmConfig.provisionInfoPacket.groupCall.equals("on") == true) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isEnableUserSearch() {
		return false;
	}
	
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case. Every other non-empty value
	 * gives false.
	 */
	public boolean isLocationUpdatedChannel() {
		if(stmConfig != null && stmConfig.provisionInfoPacket != null
				&& stmConfig.provisionInfoPacket.LocationUpdate != null) {
			if(stmConfig.provisionInfoPacket.LocationUpdate.length() > 0) {
				return Boolean.valueOf(stmConfig.provisionInfoPacket.LocationUpdate);
			}
			return false;
		} else {
			return false;
		}
	}
	
	public boolean isPlayerControllerMute() {
		if(null == player || null == player.getController()) {
			return false;
		}
		
		return player.getController().isMuted();
	}
	
	public boolean isPlayerVoxOn() {
		if(null == player || null == player.getController()) {
			return false;
		}
		
		return player.getController().isVoxEnabled();
	}
	
	public boolean isProfileUserName() {
		if(stmConfig != null && stmConfig.profileInfoPacket != null 
				&& stmConfig.profileInfoPacket.userName != null
				&& stmConfig.profileInfoPacket.userName.length() > 0) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * A retry is in progress exactly when retryStartTime is stamped, meaning greater than 0.
	 */
	public boolean isRetry() {
		if(0 < retryStartTime) {
			// retry now
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isRetryTimerRuning() {
		return retryTimerRunning;
	}
	
	public void playerCaptureAudioEnable(final boolean enable) {
		if(null == player || null == player.getController()) {
			return;
		}
		
		player.getController().enableAudio(enable);
	}
	
	/**
	 * Returns false without sending when server info or provisioning is missing. true only means
	 * the request was handed to the HTTP client, not that it succeeded. The user and group
	 * requests below follow the same pattern with UserSearchURL and the server credentials.
	 */
	public boolean requestAddUserIntoGroup(Context progressContext, final String userId, final String groupId) {
		if(serverInfo == null || stmConfig == null || stmConfig.provisionInfoPacket == null) {
			return false;
		}
		showProgress(progressContext);
		httpClient.requestAddUserIntoGroup(stmConfig.provisionInfoPacket.UserSearchURL, serverInfo.userId, serverInfo.userPwd, userId, groupId);
		return true;
	}
	
	public boolean requestBuddies(Context progressContext, final String groupId) {
		if(serverInfo == null || stmConfig == null || stmConfig.provisionInfoPacket == null) {
			return false;
		}
		
		showProgress(progressContext);
		
		httpClient.requestBuddies(stmConfig.provisionInfoPacket.UserSearchURL, serverInfo.userId, serverInfo.userPwd, groupId);
		return true;
	}
	
	/**
	 * Returns true whenever serverInfo exists, even when only the private-server popup was shown
	 * because credentials were missing. AUTH_TYPE_9 servers need both a user id and a password
	 * before the authenticated request is sent.
	 */
	public boolean requestChannelInfo() {
		Logger.debug(this.getClass().getSimpleName(), "requestChannelInfo");
		boolean result = false;
		
		if(serverInfo != null) {
			// Need auth? 
			if(serverInfo.authType.equals(wtConst.AUTH_TYPE_9) == true) {
				if(serverInfo.userId != null && serverInfo.userId.length() > 0 
						&& serverInfo.userPwd != null && serverInfo.userPwd.length() > 0) {
					showProgress();
					httpClient.requestChannelInfoNeedAuth(serverInfo.server_url, serverInfo.userId, serverInfo.userPwd);
				}
				else {
					if(PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
						WalkieTalkie.popupPrivateServer(serverInfo);	
					}
				}
			}
			else {
				showProgress();
				httpClient.requestChannelInfo(serverInfo.server_url);	
			}		
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Acts only from the channel UNLOCKED state and tells PlayerService to get ready before the
	 * player sends the lock. In any other state, or without player or server info, it returns
	 * false and nothing is sent.
	 */
	public boolean requestChannelLock(final String message) {
		boolean result = false;
		
		if(player != null && player.controller != null && serverInfo != null) {
			
			int lockStatus = player.controller.getChannelLockStatus();
			Logger.debug(this.getClass().getSimpleName(), 
					"requestChannelLock lockStatus=" + lockStatus + ", serverInfoPacket="+serverInfo);
			
			if(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED == lockStatus) {	
				if(PlayerService.instance != null) {
					PlayerService.instance.requestLockReady();
				}
				result = player.requestChannelLock(serverInfo.userId, getUserName(), message, "");
			}			
		}
		
		FileLogger.write("requestChannelLock", "result=" + result);
		return result;
	}
	
	/**
	 * Unlocks only when this client holds the lock or is still acquiring it.
	 */
	public boolean requestChannelUnlock() {
		boolean result = false;
		
		if(player != null && player.controller != null && serverInfo != null) {
			
			int lockStatus = player.controller.getChannelLockStatus();
			Logger.debug(this.getClass().getSimpleName(), "requestChannelUnlock lockStatus=" + lockStatus 
					+ ", serverInfoPacket="+serverInfo);
			
            if(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME == lockStatus || PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING == lockStatus) {
				result = player.requestChannelUnlock(serverInfo.userId, getUserName());
			}
		}
		
		FileLogger.write("requestChannelUnlock", "result=" + result);
		return result;
	}
	
	public boolean requestDeleteUserInGroup(Context progressContext, final String userId, final String groupId) {
		if(serverInfo == null || stmConfig == null || stmConfig.provisionInfoPacket == null) {
			return false;
		}
		showProgress(progressContext);
		httpClient.requestDeleteUserInGroup(stmConfig.provisionInfoPacket.UserSearchURL, serverInfo.userId, serverInfo.userPwd, userId, groupId);
		return true;
	}
	
	/**
	 * Checks only serverInfo, yet reads stmConfig.authPacket, so the caller must make sure the
	 * config and its auth packet are present.
	 */
	public boolean requestGroupCall(Context progressContext, final String groupId) {
		if(serverInfo == null) {
			return false;
		}
		showProgress(progressContext);
		
		httpClient.requestGroupCall(stmConfig.authPacket.otp_url, serverInfo.userId, serverInfo.userPwd, groupId
				, stmConfig.authPacket.token);
		return true;
	}
		
	/**
	 * Group version of requestChannelLock: it acts only from GROUP_UNLOCKED and uses the group
	 * lock calls.
	 */
	public boolean requestGroupChannelLock(final String message) {
		boolean result = false;
		if(player != null && player.controller != null && serverInfo != null) {
			
			int lockStatus = player.controller.getGroupLockStatus();
			Logger.debug(this.getClass().getSimpleName(), 
					"requestGroupChannelLock lockStatus=" + lockStatus + ", serverInfoPacket="+serverInfo);
			if(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED == lockStatus) {
				if(PlayerService.instance != null) {
					PlayerService.instance.requestLockReady();
				}
				result = player.lockGroup(serverInfo.userId, getUserName(), message, "", 0);
			}
		}
		
		FileLogger.write("requestGroupChannelLock", "result=" + result);
		return result;
	} 
	 
	public boolean requestGroupChannelUnlock() {
		boolean result = false;
		
		if(player != null && player.controller != null && serverInfo != null) {
			
			int lockStatus = player.controller.getGroupLockStatus();
			Logger.debug(this.getClass().getSimpleName(), "requestGroupChannelUnlock lockStatus=" + lockStatus 
					+ ", serverInfoPacket="+serverInfo);
			
            if(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME == lockStatus || PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING == lockStatus) {
				result = player.unlockGroup(serverInfo.userId, getUserName());
			}
		}
		
		FileLogger.write("requestGroupChannelUnlock", "result=" + result);
		return result;
	} 
	
	
	
	public boolean requestGroups(Context progressContext, final String groupId, int pageNumber) {
		if(serverInfo == null || stmConfig == null || stmConfig.provisionInfoPacket == null) {
			return false;
		}
		showProgress(progressContext);
		
		int mode = 0;
		httpClient.requestGroups(stmConfig.provisionInfoPacket.UserSearchURL, serverInfo.userId, serverInfo.userPwd, groupId, mode);
		return true;
	}
	
		
	/**
	 * Returns true once both messages are queued without an exception. It does not mean the player
	 * has started.
	 */
	public boolean requestPlayerStart() {
		Logger.debug(this.getClass().getSimpleName(), "requestPlayerStart");
		boolean result = false;
		
		try {
            // MSG_PLAYER_STOP is the same message requestPlayerStop sends. A start therefore
            // always repeats the stop step before MSG_PLAYER_INIT.
            sendMessagePlayerHandler(PlayerService.MSG_PLAYER_STOP, null);
            sendMessagePlayerHandler(PlayerService.MSG_PLAYER_INIT, null);
			result = true;
		} catch (Exception e) {
			Logger.error(this.getClass().getSimpleName(), "requestPlayerStart Exception", e);
		}
		return result;
	}
	
	public boolean requestPlayerStop() {
		Logger.debug(this.getClass().getSimpleName(), "requestPlayerStop");
		boolean result = false;
		
		try {
            sendMessagePlayerHandler(PlayerService.MSG_PLAYER_STOP, null);
			result = true;
		} catch (Exception e) {
			Logger.error(this.getClass().getSimpleName(), "requestPlayerStop Exception", e);
		}
		
		return result;
	}
	
	/**
	 * Dereferences PlayerService.instance and, in the upgrade case, WalkieTalkie.instance. A
	 * required upgrade shows the update popup and returns false. Channels with authType "1" go
	 * through OTP: the OTP URL request when a token is held, a fresh OTP otherwise. Other channels
	 * start the player directly. With no channel it returns false.
	 */
	public boolean requestPlayerUrl() {
		boolean result = false;
		
		if(PlayerService.instance.isMustAppUpgrade(stmConfig) != false) {
			WalkieTalkie.instance.updatePopupCreate();
		} else if(channelInfo != null) {
			if("1".equals(channelInfo.authType)) {
				if(stmConfig.authPacket.token.length() > 0) {
					// token url request
					result = requestOtpUrl(null);
				}else {
					result = requestAuthOtp(null);
				}
			} else {
				result = requestPlayerStart();
			}
		}
		
		return result;
	}
	
	public boolean requestSearchUsers(Context progressContext, final String searchStr) {
		if(serverInfo == null || stmConfig == null || stmConfig.provisionInfoPacket == null) {
			return false;
		}
		
		showProgress(progressContext);
		httpClient.requestSearchUsers(stmConfig.provisionInfoPacket.UserSearchURL, serverInfo.userId, serverInfo.userPwd, searchStr);
		return true;
	}
	
	/**
	 * Each call replaces any pending tick. The start time is stamped only on the first call of a
	 * retry run, so the one-hour window is measured from there.
	 */
	public void retryHandlerStart() {
		Logger.debug(this.getClass().getSimpleName(), "retryHandlerStart" 
				+ " curRetryTime=" + curRetryTime
				+ ", retryStartTime=" + retryStartTime
				+ ", pttInfo.lastConnectedStatus=" + pttInfo.lastConnectedStatus
				+ ", playerIsStarted=" + playerIsStarted
				);
		
		retryHandler.removeMessages(0);
		if(0L == retryStartTime) {
			retryStartTime = System.currentTimeMillis();
		}
		
		long sleepTime = getRetrySleepTime();
		
		FileLogger.write("retryStart", "begin", "sleepTime=" + sleepTime);
				
		// Schedules the next tick after sleepTime. In silent-reconnect mode the beep waits until
		// the retry has lasted over 4 s. For example, 2 s in there is no beep; 5 s in there is
		// one. Otherwise the beep plays at once.
		if(sleepTime != -1) {
			
			retryTimerRunning = false;
            sendConnectionRetryMessage();
            retryHandler.sendEmptyMessageDelayed(0, sleepTime);

			if(!PlayerService.isNotSilentReconnect){
				long callCalTime = 4 * 1000;
				long totalReconnectReTry = System.currentTimeMillis() - retryStartTime;
				if(callCalTime < totalReconnectReTry){
					playDisconnectedSound();
				}
			}
			else{
				playDisconnectedSound();
			}
		} 
		else {
			//stop
			if(player != null) {
				player.stop(true);
			}
			retryHandlerStop();
			
			playDisconnectedSound();
		}
		
		FileLogger.write("retryStart", "end", "sleepTime=" + sleepTime);
	}
	
	/**
	 * Resets the timing fields to their starting values, so the next retryHandlerStart begins a
	 * fresh window at START_RETRY_TIME.
	 */
	public void retryHandlerStop() {
		Logger.debug(this.getClass().getSimpleName(), "retryHandlerStop curRetryTime=" + curRetryTime
				+ ", retryStartTime="+retryStartTime);
	    retryHandler.removeMessages(0);
		curRetryTime = START_RETRY_TIME;
		retryStartTime = 0L;
		retryTimerRunning = false;
        sendConnectionRetryMessage();
	}
	
	/**
	 * A retry in progress counts as connected, so the saved status stays true while reconnecting.
	 */
	public void saveLastConnectedStatus() {
		Logger.debug(this.getClass().getSimpleName(), "saveLastConnectedStatus playerIsStarted="+playerIsStarted+", curRetryTime="+curRetryTime);		
			
		if(playerIsStarted == false && isRetry() == false) {
			pttInfo.lastConnectedStatus = false;
		}
		else {
			pttInfo.lastConnectedStatus = true;
		}
		
		savePTTInfo();
	}
	
	/**
	 * Unlike setLastConnectedStatus, this writes the change to storage straight away.
	 */
	public void saveLastConnectedStatus(final boolean lastConnectedStatus) {
		pttInfo.lastConnectedStatus = lastConnectedStatus;
		savePTTInfo();
	}
	
	/**
	 * The name must match the one loadPTTInfo reads. Prefixing ctxId keeps each context's files
	 * apart.
	 */
	public boolean savePTTInfo() {
		return contextManager.saveObject(ctxId+"_ptt_info.file", pttInfo);
	}
	
	/**
	 * Stamps the lock time for the unlock debounce, then queues the lock with lockType as arg1 and
	 * keyCode as arg2 and no delay.
	 */
	public void sendChannelLock(int lockType, int keyCode) {
		Logger.debug(this.getClass().getSimpleName(), "sendChannelLock currentLockType="+getLockType()
				+", lockType="+lockType+", lockKeyCode="+keyCode);
		
		lastChannelLockTime = System.currentTimeMillis();
		
		sendMessagePlayerHandler(PlayerService.MSG_REQUEST_CHANNLE_LOCK, lockType, keyCode, null, 0);
	}
	
	/**
	 * Toggles the lock. When the status is in neither set, for example -1 with no player, nothing
	 * is sent.
	 */
	public void sendChannelLockOrUnlock(int lockType, int keyCode) {
		int lockStatus = getCurrentLockStatus();
		Logger.debug(this.getClass().getSimpleName(), "sendChannelLockOrUnlock lockStatus="+lockStatus);
		
		if(isChannelUnLockingOrUnLocked() == true) {
			sendChannelLock(lockType, keyCode);
		} 
		else if(isChannelLockingOrLocked(lockStatus) == true) {
			sendChannelUnLock(lockType, keyCode);
		} 
	}
	
	/**
	 * An unlock within 500 ms of the last lock is handed to ContextCallTask on the main looper
	 * after 500 ms. A later one is queued with a 300 ms delay. For example, lock at t and unlock
	 * at t+200 goes to the task; unlock at t+800 goes to the delayed message.
	 */
	public void sendChannelUnLock(int lockType, int keyCode) {
		
		long sendUnLockFromLockTime = System.currentTimeMillis() - lastChannelLockTime;
		Logger.debug(this.getClass().getSimpleName(), "sendChannelUnLock sendUnLockFromLockTime="+sendUnLockFromLockTime);
		if(500 >= sendUnLockFromLockTime) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(new ContextCallTask(this, lockType, keyCode), 500);
		} else {
			sendChannelUnLockDelay(lockType, keyCode, 300);
		}
		
	}
	
	final void sendChannelUnLockDelay(final int lockType, final int keyCode, int sendDelayTime) {
		
		Logger.debug(this.getClass().getSimpleName(), "sendChannelUnLockDelay currentLockType="+getLockType()
				+", lockType="+lockType+", lockKeyCode="+keyCode
				+", sendDelayTime="+sendDelayTime);		
		// The source check keeps a release from one input, such as a key, from dropping a lock
		// taken by another, such as touch.
		if(getLockType() == lockType && isChannelLockingOrLocked() == true) {
			sendMessagePlayerHandler(PlayerService.MSG_REQUEST_CHANNLE_UNLOCK, lockType, keyCode, null, sendDelayTime);
		}
	}
	
	public void sendConnectionRetryMessage() {
		if(PlayerService.instance != null) {
			PlayerService.instance.sendMessageServiceHandler(11110);
		}
	}
	
	/**
	 * Messages come from the Message pool. Before create, playerHandler is null and the message is
	 * dropped without notice.
	 */
	public void sendMessagePlayerHandler( int what, int arg1, int arg2, Object obj, int waittime) {
		Logger.debug(this.getClass().getSimpleName(), "sendPlayerHandlerMessage playerHandler="+playerHandler);
		
		if(playerHandler != null) {
			Message message = Message.obtain();
			message.what = what;
			message.arg1 = arg1;
			message.arg2 = arg2;
			message.obj = obj;				

			playerHandler.sendMessagePlayerHandler(message, waittime);
		}
	}
	
	public void sendMessagePlayerHandler( int what, Object obj) {
		sendMessagePlayerHandler( what, 0, 0, obj, 0);
	}
	/**
	 * Same as the two-argument overload: both pass a wait of 0.
	 */
	public void sendMessagePlayerHandlerNoDelay(int what, Object obj) {
		sendMessagePlayerHandler( what, 0, 0, obj, 0);
	}
	
	/**
	 * Saved at once. clearPTTContextInfo passes null here to drop the channel.
	 */
	public void setChannelInfo(ChannelInfoPacket channelInfo) {
	    this.channelInfo = channelInfo;
		saveChannelInfo();
	}
	
	/**
	 * Accepts 0 to size-1. An index outside that range returns false and leaves the channel
	 * unchanged.
	 */
	public boolean setChannelInfoPacket(int index) {
		Logger.debug(this.getClass().getSimpleName(), "setChannelInfoPacket index="+index);
		boolean result = false;
		
		if(stmConfig != null && index >= 0) {
			if(stmConfig.channelInfoList.size() > index) {
				setChannelInfo(stmConfig.channelInfoList.get(index));
				result = true;
			}
		}
		
		return result;
	}
	
	public void setChannelPassword(String password) {
		if(channelInfo != null) {
			channelInfo.passwd = password;
			saveChannelInfo();
		}
	}
		
	public void setCurRetryTime(int retryTime) {
		curRetryTime = retryTime;
	}
	
	public void setLastConnectedStatus(final boolean lastConnectedStatus) {
		Logger.debug(this.getClass().getSimpleName(), "setLastConnectedStatus lastConnectedStatus="+lastConnectedStatus);
		pttInfo.lastConnectedStatus = lastConnectedStatus;
	}
	
	public void setLastLockKeyCode(final int value) {
		this.lastLockKeyCode = value;
	}
	
	public void setLockType(int lockType) {
		this.lockType = lockType;
	}
	
	/**
	 * Moves by headIndex from the current channel's position, without wrapping. For example, from
	 * index 2, headIndex 1 selects 3 and -1 selects 1. Moving past either end returns false.
	 */
	public boolean setNextChannelInfoPacket(int headIndex) {
		boolean result = false;
		Logger.debug(this.getClass().getSimpleName(), "setNextChannelInfoPacket index="+headIndex);

		if(channelInfo != null) {
			int indexOf = findChannelIndexFromChUrl(channelInfo.chUrl);
			if(indexOf >= 0) {
				result = setChannelInfoPacket(indexOf + headIndex);
			}
		}
		
		return result;
	}
	
	public void setPTTInfo(PTTInfo pttInfo) {
		this.pttInfo = pttInfo;
		savePTTInfo();
	}
	
	public void setPTTInfoVoxOn(boolean isVoxOn) {
		Logger.debug(this.getClass().getSimpleName(), "setPTTInfoVoxOn isVoxOn="+isVoxOn);
		pttInfo.isVoxOn = isVoxOn;
		savePTTInfo();
	}
	
	/**
	 * While the group channel is connected, the group audio path is muted as well.
	 */
	public void setPlayerControllerMute(final boolean mute) {
		if(null == player || null == player.getController()) {
			return;
		}
		player.getController().mute(mute);
		if(getGroupChannel().isGroupChannelConnected() == true) {
			player.getController().muteModel4_1(mute);
		}
	}
	
	public void setPlayerVoxOn(final boolean isVoxOn) {
		Logger.debug(this.getClass().getSimpleName(), "setPlayerVoxOn isVoxOn="+isVoxOn);
		if(null == player || null == player.getController()) {
			return;
		}
		player.getController().enableVox(isVoxOn);
	}
	
	public void setPlayerVoxSensitivity(final int sensitivity) {
		if(null == player || null == player.getController()) {
			return;
		}
		player.getController().setVoxSensitivityValue(sensitivity);
	}
	
	public void setServerInfo(ServerInfoPacket serverInfo) {
		this.serverInfo = serverInfo;
		saveServerInfo();
	}
	

	/**
	 * Requires serverInfo to be non-null.
	 */
	public void setServerUrlAndSave(String serverUrl) {
		serverInfo.server_url = serverUrl;
		saveServerInfo();
	}
	
	public void setStmConfig(IxnoNor stmConfig) {
		this.stmConfig = stmConfig;
		
		saveStmConfig();
	}
	
	public void setUserName(final String userName) {
		pttInfo.userName = userName;
		
		savePTTInfo();
	}
		
	public void showProgress() {
		if(WalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
			WalkieTalkie.instance.showProgress();
		}
	}
	public void showProgress(Context context) {
		if(WalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this) == true 
				&& context != null) {
			WalkieTalkie.instance.showProgress(context);
		}
	}
		
	public void showToast(int stringResId) {
		showToast(stringResId, 0);
	}
	
	public void showToast(int stringResId, int durationTime) {
		if(WalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
			WalkieTalkie.instance.showToast(stringResId, durationTime);
		}
	}
	
	public void showToast(String message) {
		showToast(message, 0);
	}
	
	public void showToast(String message, int durationTime) {
		if(WalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
			WalkieTalkie.instance.showToast(message, durationTime);
		}
	}
	
	/**
	 * Refreshes the UI and stops any running player before choosing what to do next. With no
	 * channel, it shows the channel list or, when the config has no channels, requests the list. A
	 * channel already connected by another context only produces a toast. Exceptions are logged
	 * and return false. The result is true only when requestPlayerUrl succeeded.
	 */
	public boolean startChannel() {
		boolean result = false;
		Logger.debug(this.getClass().getSimpleName(), "startChannel");
		
		try {
			Logger.debug(this.getClass().getSimpleName(), "startChannel serverInfoPacket=" + serverInfo);
			Logger.debug(this.getClass().getSimpleName(), "startChannel stmConfig=" + stmConfig);
			Logger.debug(this.getClass().getSimpleName(), "startChannel channelInfoPacket=" + channelInfo);
			
			if(PTTContextManager.getInstance().isCurrentPTTContext(this) == true && WalkieTalkie.instance != null) {
				WalkieTalkie.instance.setUIAllRefresh(serverInfo, stmConfig, channelInfo);
			}
			
			if(playerIsStarted == true) {
				requestPlayerStop();
			}
			
			if(channelInfo == null) {
				// No channel selected: let the user pick one, or fetch the channel list first
				if(stmConfig != null && stmConfig.channelInfoList.size() > 0) {
					if(PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
						WalkieTalkie.popupChannelList();
					}
				} else if(serverInfo != null) {
					requestChannelInfo();
				}
			} else if(PTTContextManager.getInstance().isConnectedChannel(channelInfo.chUrl, ctxId) == false) {
				// A private channel with no password waits for the popup only on the current
				// context. Elsewhere it goes ahead with the empty password.
				boolean waitForPassword;
				if(channelInfo.isPrivate) {
					if(channelInfo.passwd.length() == 0 && PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
						WalkieTalkie.popupPrivateChannel();
						waitForPassword = true;
					} else {
						waitForPassword = false;
					}
				} else {
					channelInfo.passwd = "";
					waitForPassword = false;
				}
				
				if(waitForPassword == false && serverInfo != null) {
					// Need auth?
					if(serverInfo.authType.equals(wtConst.AUTH_TYPE_9) == true) {
						if(serverInfo.userId != null && serverInfo.userId.length() > 0 
								&& serverInfo.userPwd != null && serverInfo.userPwd.length() > 0) {
							result = requestPlayerUrl();
							// Once a start request has gone out, the retry state is reset so the
							// timer does not reconnect again.
							if(result == true && isRetry() == true) {
								retryHandlerStop();
							}
						}
						else {
							if(PTTContextManager.getInstance().isCurrentPTTContext(this) == true) {
								WalkieTalkie.popupPrivateServer(serverInfo);
							}
						}
					}
					else {
						result = requestPlayerUrl();
						if(result == true && isRetry() == true) {
							retryHandlerStop();
						}
					}
				}
			} else {
				showToast(context.getString(R.string.channel_already_connected));
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getSimpleName(), "startChannel Exception", e);
		}
		
		return result;
	}
	
	public void startServerFind() {
		showProgress();
		httpClient.startServerFind();
	}
    
	/**
	 * Each save and load pair shares a ctxId-prefixed file name. Renaming one side loses the saved
	 * data.
	 */
	private boolean saveChannelInfo() {
		return contextManager.saveObject(ctxId+"_channel_info.file", channelInfo);
	}
	
	private boolean saveServerInfo() {
		return contextManager.saveObject(ctxId+"_server_info.file", serverInfo);
	}
	
	private boolean saveStmConfig() {
		return contextManager.saveObject(ctxId+"_stmconfig_info.file", stmConfig);
	}
	
	/**
	 * Returns null when nothing is stored. The cast assumes the stored object has this type.
	 */
	private ChannelInfoPacket loadChannelInfo() {
		Object data = contextManager.loadObject(ctxId+"_channel_info.file");
		
		if(data != null) {
			return (ChannelInfoPacket)data;
		}
		return null;
	}
	
	private ServerInfoPacket loadServerInfo() {
		Object data = contextManager.loadObject(ctxId+"_server_info.file");
		
		if(data != null) {
			return (ServerInfoPacket)data;
		}
		return null;
	}
	
	private IxnoNor loadStmConfig() {
		Object data = contextManager.loadObject(ctxId+"_stmconfig_info.file");
		
		if(data != null) {
			return (IxnoNor)data;
		}
		
		return null;
	}
	
	private PTTInfo loadPTTInfo() {
		Object data = contextManager.loadObject(ctxId+"_ptt_info.file");
	
		if(data != null) {
			return (PTTInfo)data;
		}
		
		return null;
	}
	
    /**
     * Both OTP helpers read channelInfo.chId, so a channel must be selected. requestPlayerUrl
     * passes a null progress context, so showProgress(Context) shows nothing.
     */
    private boolean requestAuthOtp(Context progressContext) {
    	if(serverInfo == null || stmConfig == null || stmConfig.authPacket == null) {
    		return false;
    	}
    	showProgress(progressContext);    	
    	httpClient.requestOTP(stmConfig.authPacket.otp_url, serverInfo.userId, serverInfo.userPwd, channelInfo.chId);
    	return true;
    }
    
    private boolean requestOtpUrl(Context progressContext) {
    	if(serverInfo == null ) {
    		return false;
    	}
    	
    	showProgress(progressContext);     	
    	
    	httpClient.requestOTPURL(stmConfig.authPacket.otp_url, serverInfo.userId, serverInfo.userPwd, channelInfo.chId, stmConfig.authPacket.token);
    	return true;
    }
    
    /**
     * Beeps once, then asks the service for MSG_UNLOCKED_DELAYED after 500 ms.
     */
    private void playDisconnectedSound(){
		
		if( !disconnectedSoundPlayed) {

			disconnectedSoundPlayed = true;
			PTTBeepManager.getInstance().play(BEEP_TYPE.stopped_song, true);

			if(PlayerService.instance != null && PlayerService.instance.serviceHandler != null) {
				PlayerService.instance.serviceHandler.sendEmptyMessageDelayed(PlayerService.MSG_UNLOCKED_DELAYED,500);
			}

		}
    }
    
    /**
     * Needs create to have run, since it uses context and, through the setters, contextManager. It
     * empties the preferences, stops any retry, resets counters and creates fresh random user ids,
     * so the identity changes. It then clears members and saves null server info, config and
     * channel.
     */
    public void clearPTTContextInfo() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_PTT_CONTEXT+ctxId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

    	retryHandlerStop();
		playerIsStarted = false;
		playerTotCounting = 0;
		groupTotCounting = 0;

		if( pttInfo != null ) {
			pttInfo = null;
		}
		
		pttInfo = new PTTInfo();
		pttInfo.userName = "";
		pttInfo.userIdRandom = CommonUtil.generateRandomUUID();
		pttInfo.userNameRandom = CommonUtil.generateRandomUserName();
		pttInfo.lastConnectedStatus = false;
		pttInfo.isVoxOn = false;
		savePTTInfo();

		memberInfoList.clearMemberInfo();
		setServerInfo(null);
		setStmConfig(null);
		setChannelInfo(null);
	}
}
