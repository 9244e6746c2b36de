/*
 * Holds the state of one context's group call: session ID, the invited user's ID and name, and a
 * connecting flag. It also turns received audio frames into stored recordings. Group requests go
 * through pttPlayer only when a player and server info exist; creating a group arms a five-second
 * message 133 on serviceHandler, which cancelTimeoutMessage withdraws. Frames go through
 * writeAudioFrame, which opens the muxer on the first frame, and finishRecording, which enforces
 * the storage quota, writes the header, copies the frames and inserts a database row, then resets
 * the flags for the next recording. Four handlers are built with this object.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.R;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.MediaMuxer;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.CommonUtil;
import com.calritor.skytransceiver.util.FileLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PTTGroupChannel {
	/**
	 * RES Definition (그룹채널)
	 */
	public static final int RES_OK							= 200;
	
	/**
	 * ACK Command Definition
	 */
	public static final String	ACK_COMMAND_INVITE				= "Invite";
	public static final String	ACK_COMMAND_INVITED				= "Invited";
	public static final String	ACK_COMMAND_BYE					= "Bye";
	public static final String  ACK_COMMAND_BYED				= "Byed";
	public static final String  ACK_COMMAND_CANCEL				= "Cancel";
	public static final String  ACK_COMMAND_CANCELD             = "Canceled";

	/**
	 * Invited 콜백 에러 code 정의
	 */
	public static final int INVITED_OK						= 200;
	public static final int INVITED_AMBIGUOUS				= 485;
	public static final int INVITED_BUSY					= 486;
	public static final int INVITED_CANCEL					= 487;
	public static final int INVITED_REJECT					= 489;
	
	/**
	 * Invite 관련 에러 code
	 */
	public static final int INVITE_TRYING					= 100;
	
	/**
	 * Used for every group request; each request method checks it for null first.
	 */
	PTTPlayer pttPlayer;
	PTTContext pttContext;
	Context context;
	SimpleDateFormat timestampFormat, displayDateFormat;
	private SimpleDateFormat timeFormat;
	PTTDBHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Zero means no group session; isGroupChannelConnected depends on this.
	 */
	private int groupSessionID = 0;
	String groupChannelUserID = "";
	private String groupChannelUserName = "";
	private boolean groupChannelConnecting = false;
	long timestamp = 0;
	MediaMuxer mediaMuxer = null;
	boolean recording = false;
	boolean writing = false;
	/**
	 * True until the first frame of a recording opens the muxer; finishRecording sets it back.
	 */
	boolean needInit = true;
	RecordingInfo lockInfo = new RecordingInfo(this);
	public boolean bIsNotiShow = false;
	
	Handler handler = new GroupChannelMessageHandler(this);	
	Handler lockHandler = new GroupLockHandler(this);
	public Handler innerHandler = new GroupSessionHandler(this);
	public Handler serviceHandler = new GroupServiceHandler(this);
	
	public PTTGroupChannel(PTTPlayer pttPlayer, PTTContext pttContext, Context context) {
		this.pttContext = pttContext;
		this.pttPlayer = pttPlayer;
		this.context = context;
		timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.getDefault());
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
		displayDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
		dbHelper = PTTDBHelper.getInstance(this.context, PlayerService.PTT_DB_VERSION);
		// Opened here and reopened in finishRecording, which closes it on both of its exit paths
		// after the null check.
		database = dbHelper.getWritableDatabase();
		mediaMuxer = new MediaMuxer();
	}
	
	private void postTimeoutMessage() {
		// Removing first leaves at most one pending timeout, so a repeat request restarts the full
		// five seconds.
		serviceHandler.removeMessages(133);
		serviceHandler.sendEmptyMessageDelayed(133, 5000); // 5초
	}
	
	final void finishRecording(int idx, RecordingInfo lockInfo) {
		Logger.debug(getClass().getSimpleName(), "RawDataProcessEnd lockInfo=" + lockInfo);
		if (null != lockInfo) {
			database = dbHelper.getWritableDatabase();
			long folderSize = CommonUtil.folderMemoryCheck(PlayerService.storage_path);
			// maxStorageVal is in megabytes; 100 gives 104857600 bytes.
			long folderMaxSize = PlayerService.maxStorageVal * 1024L * 1024L;
			int totalSize = lockInfo.dataLength + 44;
			if (folderSize + totalSize >= folderMaxSize) {
				// A recording larger than the whole quota is not stored. The method returns after
				// the toast without writing the header, once the muxer and connection are closed
				// and the flags are reset.
				if (totalSize >= folderMaxSize) {
					pttContext.showToast(R.string.recording_storage_full);
					mediaMuxer.uninitialize();
					database.close();
					this.needInit = true;
					this.writing = false;
					this.recording = false;
					return;
				} else {
					// Passes the number of bytes over quota. With a limit of 104857600, folder
					// 104800000 and total 100044, it gets (104857600 - 104900044) * -1 = 42444;
					// the files at the returned paths are then deleted.
					List<String> fileList = (List<String>) dbHelper.deleteList(database, (folderMaxSize - (folderSize + totalSize) ) * -1);
					for (String nativePath : fileList) {
						File file = new File(nativePath);
						if (file.exists() && file.isFile()) {
							file.delete();
						}
					}
				}
			}
			
			Map requestHeaderInfo = new HashMap();
			requestHeaderInfo.put("HEADER_KEY_BIT_PER_SAMPLE", PlayerService.BIT_PER_SAMPLE);
			requestHeaderInfo.put("HEADER_KEY_SAMPLERATE", PlayerService.SAMPLERATE);
			requestHeaderInfo.put("HEADER_KEY_CHANNELS", PlayerService.CHANNEL);
			requestHeaderInfo.put("HEADER_KEY_BYTE_RATE", 16000);
			mediaMuxer.writeHeader(0, requestHeaderInfo);
			boolean copied = mediaMuxer.copyFrames();
			mediaMuxer.uninitialize();
			
			// Uses the byte rate of 16000 from the header: dataLength 160044 gives 10 seconds,
			// shown as "00:00:10".
			int playTime = (lockInfo.dataLength - 44) / 16000;
			String audioLength = "00:00:00";
			if (lockInfo.dataLength != 0) {
				// When playTime is 0, for a nonzero length under 16044 bytes, the seconds field
				// shows 1, so such a clip reads "00:00:01".
				audioLength = String.format("%02d:%02d:%02d", playTime / 3600, playTime % 3600 / 60, playTime == 0 ? 1 : playTime % 60);
			}
			
			// Changes the shared formatter, so this and later timestamps from it are in GMT.
			timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Date date = new Date();
			String timestamp = timestampFormat.format(date);
			
			// A row is inserted only while recording is still set and the frame copy succeeded;
			// otherwise the recording leaves no database entry.
			if (recording && copied) {
				dbHelper.insert(database, idx, lockInfo.lockedTime, lockInfo.channelName, lockInfo.lockerName, audioLength, lockInfo.folderPath, lockInfo.filePath, lockInfo.serverName,
						lockInfo.channelId, lockInfo.location, lockInfo.dataLength, timestamp, lockInfo.serverAddress, lockInfo.serverId, 1);
			}
			database.close();
			this.needInit = true;
			this.writing = false;
			this.recording = false;
		}
	}
	
	/**
	 * The muxer is opened on the first frame after needInit, using lockInfo's folderPath and
	 * fileName at that moment. dataLength counts only frame bytes.
	 */
	final void writeAudioFrame(byte[] data) {
		// The muxer reads folderPath and fileName here, so lockInfo must name the file before the
		// first frame arrives.
		if (needInit) {
			needInit = false;
			mediaMuxer.initialize(lockInfo.folderPath, lockInfo.fileName, true);
		}
		mediaMuxer.writeFrame(data, data.length);
		// Adds the raw frame bytes that finishRecording uses for the quota check and the play
		// time.
		lockInfo.dataLength += data.length;
	}
	
	final void cancelTimeoutMessage() {
		serviceHandler.removeMessages(133);
	}
	
	public void bye() {
		if(pttPlayer != null && pttContext.getServerInfo() != null)
			pttPlayer.bye(pttContext.getServerInfo().userId, pttContext.getUserName());
	}
	
	/**
	 * The user name is kept; only the connecting flag, session ID and user ID are reset.
	 */
	public void cancel() {
		endGroupChannelConnecting();
		clearGroupSessionID();
		clearGroupChannelUserID();
	}
	
	public void clearGroupChannelUserID() {
		groupChannelUserID = "";
	}
	
	public void clearGroupChannelUserName() {
		groupChannelUserName = "";
	}
	
	public void clearGroupSessionID() {
		groupSessionID = 0;
	}
	
	/**
	 * Name, ID and connecting flag are set before the request is sent, so they are in place
	 * however soon a reply arrives; the timeout is armed last.
	 */
	public void createGroup(String inviteID, String inviteName) {
		if(pttPlayer != null && pttContext.getServerInfo() != null) {
			FileLogger.write("CREATE_GROUP_CHANNEL", "inviteID : "+inviteID+", inviteName : "+inviteName);
			setGroupChannelUserName(inviteName);
			setGroupChannelUserID(inviteID);
			startGroupChannelConnecting();
			FileLogger.write("CREATE_GROUP_CHANNEL", "create group");
			pttPlayer.createGroup(pttContext.getServerInfo().userId, pttContext.getUserName());
			postTimeoutMessage();
		}
	}
	
	public void endGroupChannelConnecting() {
		groupChannelConnecting = false;
	}
	
	public boolean getGroupChannelConnecting() {
		return groupChannelConnecting;
	}
	
	public String getGroupChannelName() {
		return context.getString(R.string.group_channel_name, getGroupChannelUserName());
	}
	
	public String getGroupChannelUserID() {
		return groupChannelUserID;
	}
	
	public String getGroupChannelUserName() {
		return groupChannelUserName;
	}
	
	public int getGroupSessionID() {
		return groupSessionID;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public Handler getInnerHandler() {
		return innerHandler;
	}
	
	public Handler getLockHandler() {
		return lockHandler;
	}
	
	public boolean isGroupChannelConnected() {
		return groupSessionID != 0;
	}
	
	/**
	 * answerType and reason_code are passed through unchanged; reason_code is expected to be one
	 * of the INVITED_ codes above.
	 */
	public void responseInvite(String groupId, int answerType, int reason_code) {
		if(pttPlayer != null && pttContext.getServerInfo() != null) {
			FileLogger.write("INVITED", "ResponseCode : "+reason_code);
			pttPlayer.responseToInvited(groupId, pttContext.getServerInfo().userId, pttContext.getUserName(), answerType, reason_code, "");
		}
	}
	
	/**
	 * Nothing is sent when the WalkieTalkie screen has no instance, or when this context is not
	 * the current one and isForce is false. Message.obtain makes a copy, so the caller keeps its
	 * own message.
	 */
	public void sendMessageWalkieTalkieHander(Message message, boolean isForce) {
		if (WalkieTalkie.instance != null && (isForce || PTTContextManager.getInstance().isCurrentPTTContext(pttContext))) {
			Message msg = Message.obtain(message);
			WalkieTalkie.instance.handler.sendMessage(msg);
		}
	}
	
	public void setGroupChannelUserID(String groupChannelUserID) {
		this.groupChannelUserID = groupChannelUserID;
	}
	
	public void setGroupChannelUserName(String groupChannelUserName) {
		this.groupChannelUserName = groupChannelUserName;
	}
	
	public void setGroupSessionID(int groupSessionID) {
		this.groupSessionID = groupSessionID;
	}
	
	public void startGroupChannelConnecting() {
		groupChannelConnecting = true;
	}
}
