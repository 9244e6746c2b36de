/*
 * Runs as the long-lived foreground Android service of a push-to-talk client. It loads saved
 * settings, opens the chat and PTT databases, registers headset, call-state, media-button and
 * Bluetooth listeners, and keeps an ongoing notification that reflects channel state. Channel
 * events arrive through the player callbacks (started, joined, lock, unlock, message, custom
 * message, leave and stop), which update the given PTTContext's member lists, play beeps, write
 * system and chat rows to the chat database and refresh the notification. Many settings live in
 * public static fields that other classes read and write directly, and the static save and load
 * helpers keep them in the WalkieTalkie_DATA preferences. Until onCreate assigns the static
 * instance field, setCurrentPTTContext has no effect.
 */
package com.calritor.skytransceiver.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.ActivityUtil;
import com.calritor.skytransceiver.activity.RootActivityManager;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.audio.PTTBeepManager.BEEP_TYPE;
import com.calritor.skytransceiver.bluetooth.OnPTTBluetoothListener;
import com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.br.MediaButtonReceiver;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTKeyEvent;
import com.calritor.skytransceiver.core.PTTWakeLockManager;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.location.PTTLocationManager;
import com.calritor.skytransceiver.member.MemberInfo;
import com.calritor.skytransceiver.packet.ProvisionInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.popup.BluetoothSetting;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.util.CommonUtil;
import com.calritor.skytransceiver.util.DateUtil;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.PTTUncaughtExceptionHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements OnPTTBluetoothListener because onCreate registers this service with
 * PTTBluetoothManager; button and connection events then reach the callbacks at the end of this
 * class.
 */
public class PlayerService extends Service implements OnPTTBluetoothListener {

	/**
	 * Assigned to the running service in onCreate and null before that. setCurrentPTTContext and
	 * the lock-screen check in playerLock reach the service through it.
	 */
	static public PlayerService instance = null;

	/**
	 * App modes read in onStartCommand. MODE_GENERAL always requests OTPs after a boot or restart;
	 * MODE_SERVER does so only when auto-login is on.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_GENERAL = 1;
	public static final int MODE_SERVER = 2;

	/**
	 * Values for pttButtonType. Only TOGGLE changes behaviour here: a Bluetooth button release
	 * then flips the lock state instead of press-to-lock and release-to-unlock.
	 */
	public static final int PTT_BUTTON_LOCK_TYPE_AUTO = 0;
	public static final int PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD = 1;
	public static final int PTT_BUTTON_LOCK_TYPE_TOGGLE = 2;

	/**
	 * Schema versions passed to the DB helper singletons, both in onCreate and in the static
	 * delete methods, so every caller opens the same version.
	 */
	public static final int PTT_DB_VERSION = 7;
	public static final int CHAT_DB_VERSION = 6;

	/**
	 * The same id is used for startForeground and for every later notify, so each update replaces
	 * the foreground notification instead of adding a second one.
	 */
	public static final int NOTI_PTT = 100;
	public static final String NOTI_CHANNEL_ID = "PTT";

	/**
	 * Extra key under which the notification's launch intent, built in onCreate, carries MSG_NOTI.
	 */
	public static final String INTENT_NOTI = "INTENT_NOTI";

	public static final int SAMPLERATE = 8000;
	public static final int BIT_PER_SAMPLE = 16;
	public static final int CHANNEL = 1;

	/**
	 * Unread counters. chatBadge is capped at 99 in playerMessage and persisted with
	 * saveChatBadge. pttBadge is read from the PTT database in onCreate and shown as the
	 * notification number.
	 */
	public static int chatBadge = 0;
	public static int pttBadge = 0;

	static public final int MSG_PLAYER_START = 9000;
	static public final int MSG_PLAYER_STOP = 9001;
	static public final int MSG_PLAYER_INIT = 9002;
	static public final int MSG_REQUEST_CHANNLE_LOCK = 9003;
	static public final int MSG_REQUEST_CHANNLE_UNLOCK = 9004;
	static public final int MSG_PLAYER_SENDMESSAGE = 9005;
	static public final int MSG_PLAYER_CALL_FUNCTION = 9006;

	static public final int MSG_SET_UIMESSAGE_HANDLER = 9010;

	static public final int MSG_NOTI = 9030;
	static public final int MSG_NOTI_CANCEL = 9031;
	static public final int MSG_NOTI_NOTICKER = 9032;

	static public final int MSG_CALL_STATE_IDLE = 9040;
	static public final int MSG_CALL_STATE_OFFHOOK = 9041;

	static public final int MSG_UNLOCKED_DELAYED = 9050;

	static public final int MSG_RESPONSE_INIT = 9100;
	static public final int MSG_RESPONSE_NOTI_CANCEL = 9101;
	static public final int MSG_RESPONSE_SEND_MESSAGE = 9102;
	static public final int MSG_RESPONSE_RECV_MESSAGE = 9103;

	static public final int MSG_UPDATE_MEMBERLIST = 9110;

	static public final int MSG_CALL_STATE_RINGING = 9402;

	public static boolean isShowTutorailLockInfo = true;
	public static boolean isShowTutorailServerInfo = true;

	/**
	 * Position from the last report made by getCurrentSendLocationInfo; playerStarted and
	 * playerStopted reset it to 0.
	 */
	public double dStartLati = 0;
	public double dStartLongi = 0;
	public boolean bLocationSwitch = false;
	public int nGPSRange = 500;
	public int nNetworkRange = 500;
	/**
	 * Minimum gap in milliseconds between two location reports, 55 s by default.
	 */
	public int nTimerInterval = 55 * 1000;
	/**
	 * Time in milliseconds of the last location report. A value of 0 means no report yet, so the
	 * next getCurrentSendLocationInfo call reports at once.
	 */
	public long locationSentTime = 0;

	public static final int WTAUDIOCAPTURE_RAW_DATA_START = 900;
	public static final int WTAUDIOCAPTURE_RAW_DATA = 901;
	public static final int WTAUDIOCAPTURE_RAW_DATA_END = 902;

	private Bitmap largeIcon;
	PendingIntent contentIntent;

	HeadsetStateReceiver headsetPlugReceiver;

	public static final int NOT_READ_CHAT = 0x0;
	public static final int READ_CHAT = 0x1;

	/**
	 * Login request values, written to preferences by saveRequestLoginInfo and restored by
	 * loadRequestLoginInfo; requestUserDomain is not handled by either helper.
	 */
	public static boolean isRequestLogin = false;
	public static String requestUserId = "";
	public static String requestUserPwdHashed = "";
	public static String requestUserIp = "";
	public static String requestUserDomain = "";
	public static String requestUserPort = "";
	public static boolean requestUserIdSaved = true;
	public static boolean requestIsAutoLogin = false;
	public static boolean requestUserPwSaved = false;

	public static boolean isForceExit = false;

	/**
	 * Defaults to MODE_SERVER; onStartCommand reads it to decide whether OTPs are requested
	 * automatically.
	 */
	public static int nMode = MODE_SERVER;
	public static boolean isGpsOn = false;
	public static boolean bLocationHighAccuracy = false;

	public static String lang = "";

	public static int viewMode = 0;
	public static boolean isAutoForeground = false;
	public static int pttButtonType = PTT_BUTTON_LOCK_TYPE_AUTO;

	public static long maxStorageVal = 0;
	public static String storage_path = "";

	public static boolean isNotSilentReconnect = false;
	
	public static boolean isUseDefinedPTTbtn = false;

	public static boolean appIsDebugMode = false;

	public static boolean isGroupAutoEnable = true;
	public static boolean isALLPlay = true;
	public static boolean isEarPhonePressHold = false;

	/**
	 * isCalling is checked by playerStarted and setAudioManagerSpeakerChange, so neither restores
	 * volume nor forces the speaker on during a phone call.
	 */
	public static boolean isMute = false;
	public static boolean isCalling = false;
	public static boolean isScoStoppedByCall = false;
	/**
	 * Saved speaker preference, restored in onCreate. It is consulted before the speaker is turned
	 * back on after a Bluetooth disconnect or a Bluetooth shutdown.
	 */
	public static boolean isSpeakerOn = true;

	/**
	 * Computed once when the class loads, from the external storage root, so it does not follow
	 * storage changes made later.
	 */
	public final static String DIR_UUID = Environment.getExternalStorageDirectory().toString() + "/"
			+ wtConst.ROOT_DIRECT_NAME + "_UUID";

	/**
	 * Created in onCreate. dateFormat's zone is set to GMT+0 before each chat timestamp is
	 * formatted, so stored message times are in UTC.
	 */
	SimpleDateFormat dateFormatMillis;
	SimpleDateFormat dateFormat;
	SimpleDateFormat dateFormatSlash;

	public static String strLauncherOTP = "";
	public static boolean currentChannelChatViewing = true;

	/** 서비스 약관 동의 여부 */
	public static boolean isServiceAgreement = false;

	SQLiteDatabase chatDatabase;
	ChatDBHelper chatDbHelper;
	PTTDBHelper pttDbHelper;

	Vibrator vibrator;

	/**
	 * Analog-lock beep window in milliseconds: a lock by analogLockerId beeps only once 60 s have
	 * passed since lockStartTime.
	 */
	final int lockTimeout = 60 * 1000;
	private final String analogLockerId = "*Analog";
	/**
	 * Start of the analog window. playerLock sets it on a lock only while it is still 0, and
	 * playerUnlock resets it to the current time on every unlock.
	 */
	private long lockStartTime = 0;

	/** 휴대폰 번호 */
	public static String phoneNumber = "";

	/** 네트워크 종류 - wifi, mobile, unknown */
	public static String networkType = "";

	/** 이동통신사명 */
	public static String carrierName = "";

	public static boolean isMediaButtonPress = false;

	/**
	 * Context that the service acts on for Bluetooth buttons, group notifications and key unlocks.
	 * It is refreshed by setCurrentPTTContext, onCreate and onStartCommand.
	 */
	PTTContext currentPttContext = null;

	private Set notiSet = new HashSet();

	/**
	 * Takes delayed work, such as the lock UI message and the rescheduled message 18 posted from
	 * playerLock.
	 */
	public Handler serviceHandler = new ServiceMessageHandler(this);

	static AudioManager audioManager;
	TelephonyManager telephonyManager;

	/**
	 * Registered for call-state changes in onCreate and unregistered in onDestroy.
	 */
	private PhoneStateListener phoneStateListener = new CallStateListener(this);

	/* Location 관련 시작 */

	// 라디안으로 바꾸는 함수
	private double toRadians(double deg) {
		// Degrees to radians; for example, 180 gives PI.
		return deg * Math.PI / 180.0;
	}

	// 디그리로 바꾸는 함수
	private double toDegrees(double rad) {
		return rad * 180.0 / Math.PI;
	}

	/**
	 * Great-circle distance in meters, using the spherical law of cosines. The central angle is
	 * converted to degrees, each degree is counted as 60 nautical miles, and the result is turned
	 * into statute miles and then meters. For example, two equator points one degree of longitude
	 * apart give 1 degree, then 60 × 1.1515 = 69.09 miles, about 111,190 m.
	 */
	public double Distance(double lat1, double lon1, double lat2, double lon2) {
		double r;
		r = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2))
				+ Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(lon1 - lon2));

		// acos turns the cosine of the central angle back into an angle in radians; identical
		// points give a cosine of 1 and a distance of 0.
		r = Math.acos(r);
		r = toDegrees(r); // (and convert to degrees)
		double distance_deg = r;

		double MILES_PER_NAUTICAL_MILE = 1.1515;

		// This value is the distance between the 2 sets coords in miles
		double distanceMI1 = distance_deg * 60 * MILES_PER_NAUTICAL_MILE;

		double distance = distanceMI1 * 1609.344; // 미터로

		return distance;
	}

	/* Location 관련 끝 */

	public static boolean isSupportedDuplicateCheckServer(ProvisionInfoPacket profileInfo) {
		// A null packet or a null server version gives false. Otherwise the result is true for
		// server versions of 1.4.0 or higher: "1.3.9" gives false and "1.4.0" gives true.
		boolean isSupport = false;

		if (profileInfo != null && profileInfo.serverVersion != null) {
			isSupport = isVersionHigherOrEqual("1.4.0", profileInfo.serverVersion);
		}

		return isSupport;
	}

	/**
	 * A forced upgrade needs both conditions: the app is older than minAppVersion, and the
	 * server's upgrade field is exactly "must". Any other value, or a missing packet, gives false.
	 */
	public boolean isMustAppUpgrade(IxnoNor stmContext) {
		boolean isMustUpgrade = false;

		if (stmContext != null && null != stmContext.provisionInfoPacket) {

			if (PlayerService.isNeedUpgrade(this, stmContext.provisionInfoPacket.minAppVersion)) {
				if (stmContext.provisionInfoPacket.upgrade.equals("must")) {
					isMustUpgrade = true;
				}
			}
		}

		return isMustUpgrade;
	}

	/**
	 * True only when minAppVersion is strictly newer than the version string in
	 * R.string.wt_apk_version. For example, app "2.1.0" with minimum "2.1.1" needs an upgrade;
	 * with minimum "2.1.0" it does not.
	 */
	public static boolean isNeedUpgrade(Context context, String minAppVersion) {
		boolean isNeedUpgrade = false;

		String currentVersion = context.getString(R.string.wt_apk_version);

		isNeedUpgrade = isVersionHigher(currentVersion, minAppVersion);

		return isNeedUpgrade;
	}

	/**
	 * Forwards a Bluetooth state code to the settings popup: the callbacks below use 0 for
	 * connecting, 1 for connected and 2 for disconnected. Nothing is sent while the popup has no
	 * instance.
	 */
	public void sendBluetoothSettingPopupMessage(int _msgWhat, Object _obj) {
		Logger.debug(getClass().getSimpleName(), "sendBluetoothSettingPopupMessage what=" + _msgWhat + ", object="
				+ _obj);

		if (BluetoothSetting.instance != null) {
			Message mainUIMessage;
			mainUIMessage = Message.obtain();
			mainUIMessage.what = _msgWhat;
			mainUIMessage.obj = _obj;
			BluetoothSetting.instance.mainUIHandler.sendMessage(mainUIMessage);
		}
	}

	public void sendMessageServiceHandler(int what) {
		serviceHandler.sendEmptyMessage(what);
	}

	/**
	 * Reads a zero-terminated UTF-8 string from the buffer's position and leaves the position just
	 * past the terminator. The mark lets it jump back after scanning: for "ab\0" at position 0 the
	 * scan ends at 3, the length is (3 − 2) − 0 + 1 = 2, and the position finishes at 3. On any
	 * exception, such as no terminator before the limit, the position returns to the start and
	 * null is returned.
	 */
	String readCString(ByteBuffer a_customMessage) {
		String a_result = null;

		try {
			a_customMessage.mark();

			// поиск завершающего '\0'
			while (a_customMessage.get() != 0) {
			}

			int a_strByteCurrPos = a_customMessage.position();
			// Subtracting 2 and later adding 1 leaves exactly the bytes before the terminator,
			// which excludes the terminator from the string.
			int a_nameOctetsCount = a_strByteCurrPos - 2;

			a_customMessage.reset();

			byte[] valueBuf = new byte[a_nameOctetsCount - a_customMessage.position() + 1];

			a_customMessage.get(valueBuf);
			a_result = new String(valueBuf, "UTF-8");

			// пропустить '\0'
			a_customMessage.position(a_customMessage.position() + 1);

		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
			if (null != a_customMessage) {
				a_customMessage.reset();
			}
		}

		return a_result;
	}

	/**
	 * Returns "lat,lon" for the current position when three things hold: GPS is on, the profile's
	 * LocationUpdate parses as true, and this is either the first report or at least
	 * nTimerInterval has passed. Otherwise it returns "". With the default 55 s, a call 30 s after
	 * a report returns "" and a call at 55 s reports again. Each report stores the position and
	 * restamps locationSentTime; exceptions, such as a missing provision packet, are logged and
	 * give "".
	 */
	public String getCurrentSendLocationInfo(PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo pttContext=" + pttContext);

		String sendLocationInfo = "";
		try {
			// Boolean.valueOf is true only for "true", ignoring case, so a null or any other
			// LocationUpdate value turns reporting off.
			if (PlayerService.isGpsOn && Boolean.valueOf(pttContext.getStmConfig().provisionInfoPacket.LocationUpdate)) {
				long currentTime = System.currentTimeMillis();

				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo currentTime="
							+ DateUtil.getCurrentDateToString(currentTime));
					Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo locationSentTime="
							+ DateUtil.getCurrentDateToString(locationSentTime));
					Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo nTimerInterval="
							+ nTimerInterval + ", (currentTime-locationSentTime) - "
							+ (currentTime - locationSentTime));
				}

				if (0 == locationSentTime || (currentTime - locationSentTime) >= nTimerInterval) {
					double[] locationArray = PTTLocationManager.getInstance().getCurrentLocationInArray();

					Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo locationArray - "
							+ locationArray);

					// With no position available, locationSentTime stays as it was, so the next
					// call tries again without waiting for the interval.
					if (null != locationArray) {
						double cLatitude = locationArray[0];
						double cLongitude = locationArray[1];

						String checkInfo = pttContext.getStmConfig().provisionInfoPacket.LocationUpdateOption;

						Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo option=" + checkInfo);

						dStartLati = cLatitude;
						dStartLongi = cLongitude;
						locationSentTime = System.currentTimeMillis();

						// 서버로 전송할 현재위치 Lati, Longi
						sendLocationInfo = dStartLati + "," + dStartLongi;

						Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo auto ELSE dStartLati="
								+ dStartLati + ", dStartLongi=" + dStartLongi);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getCurrentSendLocationInfo Exception", e);
		}

		Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo result location=" + sendLocationInfo);
		return sendLocationInfo;
	}

	public void playGroupEnd() {
		PTTBeepManager.getInstance().play(BEEP_TYPE.group_end_song, true);
	}

	public void playGroupStart() {
		PTTBeepManager.getInstance().play(BEEP_TYPE.group_start_song, true);
	}

	/**
	 * Chooses the lock beep. In a connected group channel, a lock by this user or by the group
	 * channel user gives group_locked_song, and any other locker gives lock_by_someone_song.
	 * Outside a group, this user gives lock_by_me_song and anyone else gives lock_by_someone_song.
	 */
	public BEEP_TYPE getLockSoundID(PTTContext pttContext, String lockerID) {

		if (pttContext.getGroupChannel().isGroupChannelConnected()) {
			if (!lockerID.equals(pttContext.getServerInfo().userId)
					&& !lockerID.equals(pttContext.getGroupChannel().getGroupChannelUserID())) {
				return BEEP_TYPE.lock_by_someone_song;
			} else {
				return BEEP_TYPE.group_locked_song;
			}
		} else {
			if (lockerID.equals(pttContext.getServerInfo().userId)) {
				return BEEP_TYPE.lock_by_me_song;
			} else {
				return BEEP_TYPE.lock_by_someone_song;
			}
		}
	}

	/**
	 * group_unlocked_song is used only when a group channel is connected and the unlocker is this
	 * user or the group channel user; every other case gives unlock_song.
	 */
	public BEEP_TYPE getUnLockSoundID(PTTContext pttContext, String lockerID) {

		if (pttContext.getGroupChannel().isGroupChannelConnected()) {
			if (lockerID.equals(pttContext.getServerInfo().userId)
					|| lockerID.equals(pttContext.getGroupChannel().getGroupChannelUserID())) {
				return BEEP_TYPE.group_unlocked_song;
			} else {
				return BEEP_TYPE.unlock_song;
			}
		} else {
			return BEEP_TYPE.unlock_song;
		}
	}

	/**
	 * Shows the message only while bIsNotiShow is set, then clears the flag, so repeated calls
	 * stay silent until the flag is set again.
	 */
	public void groupChannelNotify(String message) {
		if (currentPttContext.getGroupChannel().bIsNotiShow) {
			showNotification(message);
			currentPttContext.getGroupChannel().bIsNotiShow = false;
		}
	}

	/**
	 * Sends an unlock only when the lock type is 2 and the last lock key code still maps to a PTT
	 * key (getPTTKey returns 0 or more). The unlock carries the same type and key code.
	 */
	public void definedRequestUnLock() {
		if (currentPttContext.getLockType() == 2) {
			if (-1 < PTTKeyEvent.getInstance().getPTTKey(currentPttContext.getLastLockKeyCode())) {
				currentPttContext.sendChannelUnLock(2, currentPttContext.getLastLockKeyCode());
			}
		}
	}

	/**
	 * Handles this account logging in elsewhere. The saved duplicatedChannelLoginTime works as a
	 * one-shot guard: 0 means not yet handled, so the first call stores the current time, and
	 * later calls do nothing until playerStarted writes 0 again. The first call posts
	 * DuplicatedLoginTask after 1 s, plays the stop beep, stops the context's retry handler and
	 * logs out.
	 */
	public void duplicatedChannelLogin() {
		Logger.debug(getClass().getSimpleName(), "duplicatedChannelLogin");

		try {
			long duplicatedChannelLoginTime = loadDuplicatedChannelLoginTime(this, 0);

			Logger.debug(getClass().getSimpleName(), "duplicatedChannelLogin duplicatedChannelLoginTime="
					+ duplicatedChannelLoginTime);

			if (0 == duplicatedChannelLoginTime) {
				saveDuplicatedChannelLoginTime(this, System.currentTimeMillis());

				new Handler(Looper.getMainLooper()).postDelayed(new DuplicatedLoginTask(this), 1000);

				PTTBeepManager.getInstance().play(BEEP_TYPE.stopped_song, true);

				boolean isForegroundApp = ActivityUtil.isCurrentAppForegroundPackage(this);

				if (null != currentPttContext) {
					currentPttContext.retryHandlerStop();
				}

				// When the app is in front and the main activity exists, activities are finished
				// with false and the logout goes to the login screen. Otherwise activities are
				// finished with true and no login screen is requested.
				if (isForegroundApp && null != WalkieTalkie.instance) {
					RootActivityManager.activityAllFinish(false);
					serviceLogout(true);
				} else {
					RootActivityManager.activityAllFinish(true);
					serviceLogout(false);
				}
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "duplicatedChannelLogin Exception", e);
		}
	}

	/**
	 * Logs out of every channel. Bluetooth audio is released, all players are stopped and context
	 * info is cleared, and the UI and this service are both pointed at whatever current context
	 * the manager reports next. Login fields are saved with the auto-login flag stored as false;
	 * the static requestIsAutoLogin itself is not changed here.
	 */
	public void serviceLogout(boolean goLoginActivity) {
		Logger.debug(getClass().getSimpleName(), "serviceLogout goLoginActivity=" + goLoginActivity);

		requestBluetoothOff(true);

		PTTContextManager.getInstance().requestPlayerStopAll();
		PTTContextManager.getInstance().clearPTTContextInfoAll();

		PTTContext currPttContext = PTTContextManager.getInstance().getCurrentPTTContext();

		WalkieTalkie.setCurrentPTTContext(currPttContext);
		setCurrentPTTContext(currPttContext);

		saveRequestLoginInfo(this, requestUserId, requestUserPwdHashed, requestUserIp, requestUserPort,
				requestUserIdSaved, requestUserPwSaved, false);

		// 사용자 임의 종료시
		if (!strLauncherOTP.equals("")) {
			Intent logoutIntent = new Intent("com.zalmemex.airptt.AIRPTTLOGOUT");
			logoutIntent.putExtra("AIRPTTLOGOUT", strLauncherOTP);
			if (CommonUtil.higherVersion3dot1()) {
				logoutIntent.addFlags(0x00000020);
			}
			sendBroadcast(logoutIntent);
		}

		if (WalkieTalkie.instance != null) {
			WalkieTalkie.instance.goLogout(goLoginActivity);
		}
	}

	public void loadInitData() {
		Logger.debug(getClass().getSimpleName(), "loadInitData");
	}

	/**
	 * Writes two file-log lines, one with app settings and one with audio routing state, only
	 * while appIsDebugMode is on. A failure while gathering the values is written to the file log
	 * instead of being thrown.
	 */
	public void fileLogWriteAppSettingInfo() {
		try {
			if (PlayerService.appIsDebugMode) {
				FileLogger.write("AppSettingInfo", "setting",
						new StringBuffer().append("isCalling=" + isCalling).append(",nAppMode=" + nMode)
								.append(",viewMode=" + viewMode).append(",isGpsOn=" + isGpsOn)
								.append(",bLocationHighAccuracy=" + bLocationHighAccuracy)
								.append(",pttButtonType=" + pttButtonType)
								.append(",isPTTKeySettingOn=" + isUseDefinedPTTbtn)
								.append(",isSpeakerOn=" + isSpeakerOn)
								.append(",isGroupAutoEnable=" + isGroupAutoEnable)
								.append(",isALLPlay=" + isALLPlay)
								.append(",BluetoothAdapter=" + (null != BluetoothAdapter.getDefaultAdapter()
										? "" + BluetoothAdapter.getDefaultAdapter().getState() : "OFF"))
								.toString());

				FileLogger.write("AppSettingInfo", "audioManager",
						new StringBuffer().append("isBluetoothA2dpOn=" + audioManager.isBluetoothA2dpOn())
								.append(",isBluetoothScoOn=" + audioManager.isBluetoothScoOn())
								.append(",isMusicActive=" + audioManager.isMusicActive())
								.append(",isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn())
								.append(",isWiredHeadsetOn=" + audioManager.isWiredHeadsetOn())
								.append(",isMicrophoneMute=" + audioManager.isMicrophoneMute())
								.append(",RingerMode=" + audioManager.getRingerMode())
								.append(",getMode=" + audioManager.getMode())
								.append(",getStreamVolume=" + PTTAudioManager.getInstance().getStreamVolume())
								.toString());
			}
		} catch (Exception e) {
			FileLogger.write("AppSettingInfo", "file log write exception", e.getMessage());
		}
	}

	/**
	 * A debuggable build always logs at debug level. Otherwise debug level needs both the
	 * debugMode argument and appIsDebugMode, and every other combination turns logging off.
	 * onCreate calls this with true right after loading the debug mode.
	 */
	public static void setLogLevel(Context pContext, boolean debugMode) {
		// set log level
		int logLevel = Logger.LOG_LEVEL_NONE;

		boolean isDebugMode = CommonUtil.getApplicationDebuggable(pContext);

		System.out.println("setLogLevel isDebugMode=" + isDebugMode);
		if (isDebugMode) {
			logLevel = Logger.LOG_LEVEL_DEBUG;
		} else {
			if (debugMode) {
				if (appIsDebugMode) {
					logLevel = Logger.LOG_LEVEL_DEBUG;
				} else {
					logLevel = Logger.LOG_LEVEL_NONE;
				}
			} else {
				logLevel = Logger.LOG_LEVEL_NONE;
			}
		}

		Logger.LOG_LEVEL = logLevel;

		System.out.println("setLogLevel Logger.LOG_LEVEL=" + Logger.LOG_LEVEL);
	}

	/**
	 * Does nothing until onCreate has assigned instance.
	 */
	public static void setCurrentPTTContext(PTTContext _pttContext) {
		if (null != instance) {
			instance.currentPttContext = _pttContext;
		}
	}

	/**
	 * Notification label: the localized channel name while the player is started, the retrying
	 * text while the context retries, and the no-channel text otherwise or for a null context.
	 */
	public static String getChannelNameString(Context context, PTTContext pttContext) {
		String channelName = context.getString(R.string.wt_no_channel);

		if (null != pttContext) {
			if (pttContext.playerIsStarted) {
				channelName = WalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(),
						context.getString(R.string.wt_no_channel));
			} else if (pttContext.isRetry()) {
				channelName = context.getString(R.string.wt_retrying);
			} else {
				channelName = context.getString(R.string.wt_no_channel);
			}
		}

		return channelName;
	}

	/**
	 * Resets the app to a fresh state: it stops all players, clears contexts and the
	 * WalkieTalkie_DATA preferences, and puts the static settings back to their defaults. The
	 * in-memory language is saved again after the clear, and favorite channels are deleted. With
	 * isRemoveDB, the chat and PTT tables, both badges, the history and the storage folder are
	 * removed too. Exceptions are logged, and the end marker is always written in finally.
	 */
	public static void clearAllData(Context context, boolean isRemoveDB) {
		FileLogger.write("clearAllData", "begin", "" + isRemoveDB);

		Logger.debug(PlayerService.class.getSimpleName(), "clearAllData context=" + context + ", isRemoveDB="
				+ isRemoveDB);

		try {

			PTTContextManager.getInstance().requestPlayerStopAll();
			PTTContextManager.getInstance().clearPTTContextInfoAll();

			PTTContext currPttContext = PTTContextManager.getInstance().getCurrentPTTContext();

			WalkieTalkie.setCurrentPTTContext(currPttContext);
			setCurrentPTTContext(currPttContext);

			// 저장된 데이터들 삭제
			SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", 0);
			SharedPreferences.Editor editor = data.edit();
			editor.clear();
			editor.commit();

			// 언어 저장
			String language = PlayerService.lang;
			Logger.debug(context.getClass().getSimpleName(), "service languge : " + language);
			CommonPopup.saveLanguage(context, language);

			// 자주가는 채널 모두 삭제
			List favoriteList = CommonPopup.loadFavoriteChannel(context);
			if (favoriteList != null) {
				CommonPopup.deleteAllFavorit(context, favoriteList);
			}

			if (isRemoveDB) {
				deleteChatDB(context);
				chatBadge = 0;
				saveChatBadge(context, chatBadge);

				deletePttDB(context);
				pttBadge = 0;

				CommonUtil.deleteAllHistory(context);
				CommonUtil.deleteFolder(new File(PlayerService.storage_path));
			}

			// 설정 초기화
			isGpsOn = false;

			// 채널 채팅창, 탭화면 초기화
			currentChannelChatViewing = true;

			requestUserIdSaved = true;
			requestUserPwSaved = false;
			requestIsAutoLogin = false;

			isAutoForeground = false;
			isNotSilentReconnect = false;

			isServiceAgreement = false;
			
			isUseDefinedPTTbtn = false;

			/* Group option */
			isGroupAutoEnable = true;
			isALLPlay = true;

			// After the preferences are cleared, the data format version is written again, and
			// then the main activity and this service reload their initial data.
			WalkieTalkie.saveDataForamtVersion(context);

			if (WalkieTalkie.instance != null) {
				WalkieTalkie.instance.loadInitData();
			}

			if (instance != null) {
				instance.loadInitData();
			}

		} catch (Exception e) {
			Logger.error(wtConst.TAGS, "clearAllData Exception", e);
		} finally {
			FileLogger.write("clearAllData", "end", "" + isRemoveDB);
		}
	}

	/**
	 * Stored under "chatBadge" in the shared preferences that clearAllData empties.
	 */
	public static void saveChatBadge(Context context, int badge) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putInt("chatBadge", badge);
		editor.commit();
	}

	/**
	 * Also overwrites the static chatBadge, so the field and the stored value agree after loading;
	 * a missing key gives 0.
	 */
	public static int loadChatBadge(Context context) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		int nChatBadge = data.getInt("chatBadge", 0);
		chatBadge = nChatBadge;

		return chatBadge;
	}

	public static void saveConnectedServerUrl(Context context, String curServerUrl) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putString("CONNECTED_SERVER_URL", curServerUrl);
		editor.commit();
	}

	public static String loadConnectedServerUrl(Context context, String defValue) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		String curServerUrl = data.getString("CONNECTED_SERVER_URL", defValue);

		return curServerUrl;
	}

	/**
	 * playerStarted writes 0 to re-arm duplicatedChannelLogin, and duplicatedChannelLogin writes
	 * the current time to block repeats. Errors are logged and ignored.
	 */
	public static void saveDuplicatedChannelLoginTime(Context context, long currentTime) {

		try {
			SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
			SharedPreferences.Editor editor = data.edit();
			editor.putLong("duplicatedChannelLoginTime", currentTime);
			editor.commit();
		} catch (Exception e) {
			Logger.error(PlayerService.class.getSimpleName(), "saveDuplicatedChannelLoginTime Exception", e);
		}
	}

	/**
	 * Returns defaultTime when the key is missing or reading fails.
	 */
	public static long loadDuplicatedChannelLoginTime(Context context, long defaultTime) {
		long returnTime = defaultTime;

		try {
			SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
			returnTime = data.getLong("duplicatedChannelLoginTime", defaultTime);
		} catch (Exception e) {
			Logger.error(PlayerService.class.getSimpleName(), "loadDuplicatedChannelLoginTime Exception", e);
		}

		return returnTime;
	}

	// Popup에 마지막 저장된 정보를 가져오기 위한 변수를 저장
	public static void saveRequestLoginInfo(Context context, String userId, String userPwd, String userIP,
			String userPort, boolean isUserIdSaved, boolean isUserPwSaved, boolean isAutoLogin) {

		Logger.debug(PlayerService.class.getSimpleName(), "saveRequestLoginInfo userId=" + userId + ", userPwd="
				+ "****" + ", userIp=" + userIP + ", userPort=" + userPort + ", isUserIdSaved=" + isUserIdSaved
				+ ", isUserPwSaved=" + isUserPwSaved + ", isAutoLogin=" + isAutoLogin);

		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor dataEditor = data.edit();

		// isRequestLogin comes from the static field, not from the arguments.
		dataEditor.putBoolean("isRequestLogin", isRequestLogin);

		// The user id is kept only when the save-id flag is set, otherwise "" is written; the
		// password, host and port are stored either way.
		if (isUserIdSaved == true) {
			dataEditor.putString("tmp_userId", userId);
		} else { // 빈문자열로 채움
			dataEditor.putString("tmp_userId", "");
		}

		dataEditor.putString("tmp_userPasswd", userPwd);
		dataEditor.putString("tmp_userIP", userIP);
		dataEditor.putString("tmp_userPORT", userPort);

		dataEditor.putBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", isUserIdSaved);
		dataEditor.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", isAutoLogin);
		dataEditor.putBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", isUserPwSaved);

		dataEditor.commit();
	}

	/**
	 * Restores what saveRequestLoginInfo wrote. The defaults are an empty id, save-id on, and
	 * auto-login and save-password off, the same values clearAllData resets the fields to.
	 */
	public static void loadRequestLoginInfo(Context context) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);

		isRequestLogin = data.getBoolean("isRequestLogin", false);
		requestUserId = data.getString("tmp_userId", "");
		requestUserPwdHashed = data.getString("tmp_userPasswd", "");
		requestUserIp = data.getString("tmp_userIP", "");
		requestUserPort = data.getString("tmp_userPORT", "");
		requestUserIdSaved = data.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true);
		requestIsAutoLogin = data.getBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);
		requestUserPwSaved = data.getBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", false);

		Logger.debug(PlayerService.class.getSimpleName(), "loadRequestLoginInfo userId=" + requestUserId
				+ ", userPwd=" + "****" + ", userIp=" + requestUserIp + ", userPort=" + requestUserPort
				+ ", isUserIdSaved=" + requestUserIdSaved + ", isUserPwSaved=" + requestUserPwSaved + ", isAutoLogin="
				+ requestIsAutoLogin);
	}

	/**
	 * Stores the set as one string. Entries that split into exactly two comma-separated parts are
	 * joined with "|" and the trailing "|" is removed. For {"a,b", "c", "d,e"} the result is
	 * "a,b|d,e", in the set's iteration order. String.split drops trailing empty parts, so "a,"
	 * counts as one part and is skipped; a null or empty set stores "".
	 */
	public static void saveServerNotiReadMap(Context context, Set serverNotiReadMap) {

		Logger.debug(PlayerService.class.getSimpleName(), "saveServerNotiReadMap serverNotiReadMap="
				+ "[" + serverNotiReadMap + "]");

		StringBuffer serverNotiRead = new StringBuffer();

		if (null != serverNotiReadMap && 0 < serverNotiReadMap.size()) {

			String noti = "";
			String[] notArray = null;
			Iterator notiIterator = serverNotiReadMap.iterator();
			while (notiIterator.hasNext()) {

				noti = (String) notiIterator.next();
				notArray = noti.split(",");

				if (null != notArray && 2 == notArray.length) {

					serverNotiRead.append(noti);
					serverNotiRead.append("|");
				}
			}

			if (0 < serverNotiRead.length()) {
				serverNotiRead.delete(serverNotiRead.length() - 1, serverNotiRead.length());
			}
		}

		Logger.debug(PlayerService.class.getSimpleName(), "saveServerNotiReadMap serverNotiRead=" + "["
				+ serverNotiRead.toString() + "]");

		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor dataEditor = data.edit();

		dataEditor.putString("SERVER_NOTI_READ", serverNotiRead.toString());

		dataEditor.commit();
	}

	/**
	 * Reverses saveServerNotiReadMap: the text is split on "|" (escaped because split takes a
	 * regex) and only two-part entries are kept. An empty stored string gives one empty part,
	 * which fails the check, so the result is an empty set.
	 */
	public static Set loadServerNotiReadMap(Context context) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		String serverNotiRead = data.getString("SERVER_NOTI_READ", "");

		Logger.debug(PlayerService.class.getSimpleName(), "loadServerNotiReadMap serverNotiRead=" + "["
				+ serverNotiRead + "]");

		Set serverNotiReadMap = new HashSet();

		String[] notiArray = serverNotiRead.split("\\|");
		if (null != notiArray && 0 < notiArray.length) {
			for (String noti : notiArray) {
				String[] notiSplit = noti.split(",");

				if (null != notiSplit && 2 == notiSplit.length) {
					serverNotiReadMap.add(noti);
				}
			}
		}

		Logger.debug(PlayerService.class.getSimpleName(), "loadServerNotiReadMap serverNotiReadMap=" + "["
				+ serverNotiReadMap + "]");

		return serverNotiReadMap;
	}

	/**
	 * String and int accessors for the same WalkieTalkie_DATA preferences, so any key written
	 * through them is also wiped by clearAllData.
	 */
	public static void saveString(Context context, String name, String value) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor dataEditor = data.edit();

		dataEditor.putString(name, value);
		dataEditor.commit();
	}

	public static String loadString(Context context, String name, String defvalue) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		String str = data.getString(name, defvalue);

		return str;
	}

	public static void saveIntPreference(Context context, String name, int value) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor dataEditor = data.edit();

		dataEditor.putInt(name, value);
		dataEditor.commit();
	}

	public static int loadIntPreference(Context context, String name, int defvalue) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		int value = data.getInt(name, defvalue);

		return value;
	}

	/**
	 * Updates the static flag before storing it; mode 0 is the same value as MODE_PRIVATE.
	 */
	public static void saveServiceAgreement(Context context, boolean isService) {
		isServiceAgreement = isService;

		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", 0);
		SharedPreferences.Editor dataEditor = data.edit();
		dataEditor.putBoolean("SERVICE_AGREEMENT", isServiceAgreement);

		dataEditor.commit();
	}

	public static boolean loadServiceAgreement(Context context) {
		SharedPreferences data = context.getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		isServiceAgreement = data.getBoolean("SERVICE_AGREEMENT", false);

		return isServiceAgreement;
	}

	/**
	 * 휴대전화번호 셋
	 */
	public static void setPhoneNumber(Context pContext) {
		TelephonyManager phoneMgr = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);

		// When the SIM line number starts with one of the listed codes, every occurrence of that
		// code is replaced by "0", so "+821012345678" becomes "01012345678". A number with another
		// "+" prefix, or with none, is kept as it is, and a null number gives "".
		if (phoneMgr.getLine1Number() != null) {
			if (phoneMgr.getLine1Number().startsWith("+")) { // +82:한국,
																// +81:일본,
																// +86:중국, +1:미국
				String CountryCodes[] = { "+82", "+81", "+86", "+1" };

				String CountryCode = "";
				for (String code : CountryCodes) {
					if (phoneMgr.getLine1Number().startsWith(code)) {
						CountryCode = code;
						break;
					}
				}

				if (CountryCode != null && CountryCode.length() > 0) {
					phoneNumber = phoneMgr.getLine1Number().replace(CountryCode, "0");
				} else {
					// +가 붙긴했지만 위 국가코드 목록에 없을 경우
					phoneNumber = phoneMgr.getLine1Number();
				}
			} else {
				phoneNumber = phoneMgr.getLine1Number();
			}
		} else {
			phoneNumber = "";
		}
	}

	/**
	 * 네트워크 종류 (wifi / mobile) 로드
	 */
	public static String loadNetworkType(Context pContext) {
		// Starts as "unknown", so a null context or no active network reports that value;
		// otherwise the active network's type name, such as "WIFI" or "MOBILE", is used.
		networkType = "unknown";

		if (null != pContext) {

			ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

			if (null != activeNetInfo) {

				networkType = activeNetInfo.getTypeName();
			}
		}

		return networkType;
	}

	/**
	 * 이동 통신사명 로드
	 */
	public static String loadCarrierName(Context pContext) {
		// "unknown" only for a null context; otherwise it is whatever operator name the telephony
		// service returns, which may be empty.
		carrierName = "unknown";

		if (null != pContext) {

			carrierName = ((TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperatorName();
		}

		return carrierName;
	}

	/**
	 * Case-insensitive match against wtConst.SUPPORTED_LANGUAGES; a null language matches nothing.
	 */
	public static boolean isSupportedLanguage(String language) {
		boolean isSupported = false;

		for (String lang : wtConst.SUPPORTED_LANGUAGES) {
			if (lang.equalsIgnoreCase(language)) {
				isSupported = true;
				break;
			}
		}

		return isSupported;
	}

	/**
	 * destVersion 이 srcVersion 보다 상위 버전인지 판별(버전은 주버전.기능버전.패치버전 의 3단계임)
	 */
	public static boolean isVersionHigher(String srcVersion, String destVersion) {
		// Strict form: equal versions give false, so ("1.2.3", "1.2.3") is false and ("1.2.3",
		// "1.2.4") is true.
		boolean isHigher = false;

		isHigher = isVersionHigherOrEqual(srcVersion, destVersion, false);

		return isHigher;
	}

	/**
	 * destVersion 이 srcVersion 보다 상위 버전(혹은 동일 버전)인지 판별(버전은 주버전.기능버전.패치버전 의 3단계임)
	 */
	public static boolean isVersionHigherOrEqual(String srcVersion, String destVersion) {
		boolean isHigherOrEqual = false;

		isHigherOrEqual = isVersionHigherOrEqual(srcVersion, destVersion, true);

		return isHigherOrEqual;
	}

	/**
	 * destVersion 이 srcVersion 보다 상위 버전인지 판별(equals 이면 동일 버전 포함, 버전은 주버전.기능버전.패치버전 의 3단계임)
	 */
	public static boolean isVersionHigherOrEqual(String srcVersion, String destVersion, boolean equals) {
		// Compares major, minor and patch as integers, in that order, so "1.10.0" counts as newer
		// than "1.9.9". A version with fewer than three parts, or with a non-numeric part (a
		// NumberFormatException that is logged), gives false; parts after the third are ignored.
		// With equals set, ("1.4.0", "1.4.0") is true and ("1.4.1", "1.4.0") is false.
		boolean isHigherOrEqual = false;

		try {

			String[] srcVersionSplit = srcVersion.split("\\.");
			if (null != srcVersionSplit && 3 <= srcVersionSplit.length) {

				int srcMainVersion = Integer.parseInt(srcVersionSplit[0]);
				int srcNewVersion = Integer.parseInt(srcVersionSplit[1]);
				int srcModifyVersion = Integer.parseInt(srcVersionSplit[2]);

				String[] destVersionSplit = destVersion.split("\\.");
				if (null != destVersionSplit && 3 <= destVersionSplit.length) {
					int destMainVersion = Integer.parseInt(destVersionSplit[0]);
					int destNewVersion = Integer.parseInt(destVersionSplit[1]);
					int destModifyVersion = Integer.parseInt(destVersionSplit[2]);

					if (srcMainVersion == destMainVersion) {
						if (srcNewVersion == destNewVersion) {
							if (equals) {
								if (srcModifyVersion <= destModifyVersion) {
									isHigherOrEqual = true;
								}
							} else {
								if (srcModifyVersion < destModifyVersion) {
									isHigherOrEqual = true;
								}
							}
						} else if (srcNewVersion < destNewVersion) {
							isHigherOrEqual = true;
						}
					} else if (srcMainVersion < destMainVersion) {
						isHigherOrEqual = true;
					}
				}
			}
		} catch (Exception e) {
			Logger.error(PlayerService.class.getSimpleName(), "isVersionHigherOrEqual Exception", e);
		} finally {

			Logger.debug(PlayerService.class.getSimpleName(), "isVersionHigherOrEqual" + " srcVersion=" + srcVersion
					+ ", destVersion=" + destVersion + ", result=" + isHigherOrEqual);
		}

		return isHigherOrEqual;
	}

	/**
	 * Deletes every row of the "chat" table; the database file and its schema are kept.
	 */
	static public void deleteChatDB(Context context) {
		Logger.debug(wtConst.TAGS, "deleteChatDB");

		ChatDBHelper chatDbHelper = ChatDBHelper.getInstance(context, CHAT_DB_VERSION);
		SQLiteDatabase chatDatabase = chatDbHelper.getWritableDatabase();
		chatDatabase.delete("chat", null, null);
	}

	/**
	 * Deletes every row of the "ptt" table; the database file and its schema are kept.
	 */
	static public void deletePttDB(Context context) {
		Logger.debug(wtConst.TAGS, "deletePttDB");

		PTTDBHelper pttDbHelper = PTTDBHelper.getInstance(context, PTT_DB_VERSION);
		SQLiteDatabase pttDatabase = pttDbHelper.getWritableDatabase();
		pttDatabase.delete("ptt", null, null);
	}

	/* Notification */

	void showNotification(String tickerText) {
		// Reposts the ongoing notification under NOTI_PTT with the text as both content and
		// ticker, replacing the foreground one.
		Notification not;
		not = buildNotification(tickerText);

		if (null != not) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			notificationManager.notify(NOTI_PTT, not);
		}
	}

	/**
	 * Leaves the foreground state and removes its notification; the type argument is not
	 * consulted.
	 */
	public void cancelNotification(int type) {
		notificationCancelled = true;
		stopForeground(true);
	}

	boolean notificationCancelled = false;

	/**
	 * Startup order matters. Logging is configured first so later steps log at the chosen level,
	 * saved settings are loaded into the static fields, and contentIntent and largeIcon are built
	 * before startForegroundNotification because buildNotification reads both.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		{
			WalkieTalkie.loadAppDebugModeLevel(this);
			PlayerService.setLogLevel(this, true);
			if (Logger.isInfoEnabled()) {
				Logger.info(getClass().getSimpleName(), "onCreate");
			}
		}

		FileLogger.configure(this);
		FileLogger.write("PlayerService", "onCreate");

		PlayerService.setPhoneNumber(this);
		PlayerService.loadCarrierName(this);
		PlayerService.loadNetworkType(this);
		CommonPopup.loadLanguage(this);
		CommonPopup.loadPttButtonType(this);

		// Headset plug broadcasts go to HeadsetStateReceiver until onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");

		headsetPlugReceiver = new HeadsetStateReceiver(this);
		registerReceiver(headsetPlugReceiver, filter);

		// From here on, setCurrentPTTContext and the other static uses of instance reach this
		// service.
		instance = this;

		PTTAudioManager.getInstance().create(this);
		PTTBeepManager.getInstance().create(this);

		PTTLocationManager.getInstance().create(this);

		// 이전 상태를 로드 한다.
		WalkieTalkie.loadSharedPreference(this);

		// 에러 핸들러 등록
		Thread.setDefaultUncaughtExceptionHandler(new PTTUncaughtExceptionHandler(this.getBaseContext(),
				Thread.getDefaultUncaughtExceptionHandler()));

		// Login fields are loaded here only when the main activity has no instance yet.
		if (WalkieTalkie.instance == null) {
			PlayerService.loadRequestLoginInfo(this);
		}

		CommonPopup.loadStoragePath(this);
		CommonPopup.loadMaxStorageSize(this);

		PlayerService.isSpeakerOn = PTTAudioManager.getInstance().loadSpeakerState();

		PlayerService.isNotSilentReconnect = CommonPopup.loadSilentState(this);
		PlayerService.isAutoForeground = CommonPopup.loadBoolean(this, "autoForeground", false);

		PlayerService.isUseDefinedPTTbtn = CommonPopup.loadBoolean(this, "useDefinedPTTbtn", false);

		PlayerService.isGroupAutoEnable = CommonPopup.loadBoolean(this, "GROUP_ENABLE", true);
		PlayerService.isALLPlay = CommonPopup.loadBoolean(this, "FRONT_PLAY", true);
		PlayerService.isEarPhonePressHold = CommonPopup.loadBoolean(this, "EARPHONE_PRESS_HOLD", false);

		// Call State Listener 정의
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		MediaButtonReceiver.getInstance().registerMediaButtonEvent(this);

		// chatDatabase is opened once and reused for every chat insert in this class.
		pttDbHelper = PTTDBHelper.getInstance(this, PTT_DB_VERSION);
		chatDbHelper = ChatDBHelper.getInstance(this, CHAT_DB_VERSION);
		chatDatabase = chatDbHelper.getWritableDatabase();

		// The notification number starts from the unread count across all channels in the PTT
		// database.
		pttBadge = pttDbHelper.getBadgeCountOnAllChannel(pttDbHelper.getReadableDatabase());

		// CLEAR_TOP with SINGLE_TOP brings back an existing WalkieTalkie activity instead of
		// stacking a new one on top.
		Intent intentAll = new Intent(this, WalkieTalkie.class);
		intentAll.setAction(Intent.ACTION_MAIN);
		intentAll.addCategory(Intent.CATEGORY_LAUNCHER);
		intentAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentAll.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentAll.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentAll.putExtra(INTENT_NOTI, MSG_NOTI);

		// Decoded once and reused for every notification built later.
		largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.image_ptt_ic_launcher);

		CommonPopup.loadViewMode(this);

		CommonPopup.loadLocationSettings(this);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.getDefault());
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
		dateFormatSlash = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

		PTTContextManager.getInstance().create(this);
		currentPttContext = PTTContextManager.getInstance().getCurrentPTTContext();

		PTTWakeLockManager.getInstance().create(this);

		// Bluetooth setup failures are only logged, so the rest of startup, including the
		// foreground notification, still runs.
		try {
			PTTBluetoothManager.getInstance().setApplicationContext(getApplicationContext());
			PTTBluetoothManager.getInstance().setOnPTTBluetoothListener(this);

			PTTBluetoothManager.getInstance().autoConnectBluetoothDeviceAll();
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "PTTBluetoothManager Create Exception", e);
		}

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
		// 0, and the intent is marked immutable.
		contentIntent = PendingIntent.getActivity(this, 0, intentAll, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);

		// Must run after contentIntent is built, because the notification opens it when tapped.
		startForegroundNotification();
	}

	/**
	 * Puts the service in the foreground with the initializing text under NOTI_PTT; later
	 * showNotification calls replace that text.
	 */
	private void startForegroundNotification() {

		String title = getString(R.string.wt_initializing);

		Notification not = buildNotification(title);

		if (null != not) {
			startForeground(NOTI_PTT, not);
		}
	}

	/**
	 * The channel of the service's notification (API 26+). Creating it again keeps the user's
	 * settings and only updates its name.
	 */
	@TargetApi(26)
	private String createNotificationChannel() {
		NotificationChannel channel = new NotificationChannel(NOTI_CHANNEL_ID, getString(R.string.wt_app_name),
				NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		return NOTI_CHANNEL_ID;
	}

	/**
	 * Builds the notification by API level. API 26 and up use the channel from
	 * createNotificationChannel, API 16 to 25 use the plain builder's build, and API 11 to 15 use
	 * getNotification with tickerText set directly. The title is the app name, the text and ticker
	 * are the message, the number is pttBadge, and a tap opens contentIntent.
	 */
	@SuppressWarnings("deprecation")
	private Notification buildNotification(String message) {
		Notification not = null;

		if (Build.VERSION.SDK_INT >= 16) {

			not = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, createNotificationChannel())
					: new Notification.Builder(this)).setContentTitle(getString(R.string.wt_app_name)).setContentText(message)
					.setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_stat_line_push).setNumber(pttBadge).setLargeIcon(largeIcon)
					.setTicker(message).build();

		} else if (Build.VERSION.SDK_INT >= 11) {

			not = new Notification.Builder(this).setContentTitle(getString(R.string.wt_app_name)).setContentText(message)
					.setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_stat_line_push).setNumber(pttBadge).setLargeIcon(largeIcon)
					.setTicker(message).getNotification();

			not.tickerText = message;
		}

		// Assigning instead of OR-ing leaves FLAG_ONGOING_EVENT as the only flag, so the
		// notification cannot be swiped away.
		not.flags = Notification.FLAG_ONGOING_EVENT;

		return not;
	}

	/**
	 * True while the keyguard restricts input; playerLock uses it to decide whether to bring the
	 * app up.
	 */
	public static boolean isLockScreen(Context context) {
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return myKM.inKeyguardRestrictedInputMode();
	}

	/**
	 * Releases what onCreate set up: the headset receiver, the call-state listener, media button
	 * events, location, the context manager, the audio and beep managers and the wake lock. It
	 * then leaves the foreground state.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (Logger.isInfoEnabled()) {
			Logger.info(getClass().getSimpleName(), "onDestroy");
		}

		FileLogger.write("PlayerService", "onDestroy");

		unregisterReceiver(headsetPlugReceiver);

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		// 미디어 버튼 이벤트 해제
		MediaButtonReceiver.getInstance().unregisterMediaButtonEvent(this);

		PTTLocationManager.getInstance().disconnectLocation();

		PTTContextManager.getInstance().destroy();

		PTTAudioManager.getInstance().destroy();
		PTTBeepManager.getInstance().destroy();

		PTTWakeLockManager.getInstance().destory();

		stopForeground(true);
	}

	/**
	 * Vibrates for 200 ms and, when the main activity exists, lets it show its lock-ready state.
	 */
	public void requestLockReady() {
		vibrator.vibrate(200);
		if (null != WalkieTalkie.instance) {
			WalkieTalkie.instance.requestLockReadyUI();
		}
	}

	public void updateChangeRingerMode() {
	}

	/**
	 * Called when someone takes the channel. It shows "Locked by" with the locker's name and,
	 * unless a call is active, moves audio to a connected Bluetooth headset through SCO. It then
	 * picks the beep with getLockSoundID and records the locker in the player list. When the
	 * channel's tot is not -1, message 16 carrying the locker's name goes to serviceHandler after
	 * 1 s.
	 */
	public void playerLock(Bundle bundle, PTTContext pttContext, boolean useCallback, String lockerID, String lockerName) {
		Logger.debug(getClass().getSimpleName(), "playerLock bundle=" + bundle + ", pttContext=" + pttContext);

		Logger.debug(getClass().getSimpleName(), "playerLock android.os.Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		Logger.debug(getClass().getSimpleName(), "playerLock android.os.Build.VERSION.RELEASE=" + Build.VERSION.RELEASE);

		// Only on API 21 with release "5.0" and SCO on, the audio mode is forced to
		// MODE_IN_COMMUNICATION.
		if (android.os.Build.VERSION.SDK_INT == 21 && "5.0".equals(Build.VERSION.RELEASE)
				&& PTTAudioManager.getInstance().isBluetoothScoOn()) {
			Logger.debug(getClass().getSimpleName(), "playerLock audioManager.getMode=" + audioManager.getMode());
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			Logger.debug(getClass().getSimpleName(), "playerLock audioManager.getMode=" + audioManager.getMode());
		}

		BEEP_TYPE status_sound = getLockSoundID(pttContext, lockerID);

		String group_result = "";
		if (bundle.getCharSequence("success") != null) {
			group_result = bundle.getCharSequence("success").toString();
		}

		String notiMessage;

		notiMessage = "Locked by " + lockerName;

		showNotification(notiMessage);

		updateChangeRingerMode();

		/************************************************************
		 * 블루투스 헤드셋이 연결되어 있으면 Lock 시 블루투스로 바로 전환
		 ************************************************************/
		PTTBluetoothManager.getInstance().bluetoothSpeakerOn();
		if (!PTTAudioManager.getInstance().isCalling()) {
			if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(this)) {
				PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), this);
			}
		}
		/************************************************************/

		Logger.debug(getClass().getSimpleName(),
				"Locked PTTAudioManager.getInstance().isCalling() : " + PTTAudioManager.getInstance().isCalling()
						+ " PTTAudioManager.getInstance().isBluetoothScoOn() : "
						+ PTTAudioManager.getInstance().isBluetoothScoOn());

		// Own locks always beep, with false as the second argument; locks by others beep only when
		// useCallback is set.
		if (lockerID.equals(pttContext.getServerInfo().userId)) {
			PTTBeepManager.getInstance().play(status_sound, false);
		} else {
			// When auto-foreground is on and the screen is locked, the main activity is started if
			// this process has one of the listed importance values, where 125 counts only on API
			// 23 and up. Message 18 is then scheduled 60 s later, after any pending one is
			// removed, so only one is ever queued.
			if (PlayerService.isAutoForeground && PlayerService.isLockScreen(PlayerService.instance)) {

				// 락스크린 상태에서 Lock 수신 시 앱을 기동
				ActivityManager am = (ActivityManager) getSystemService(PlayerService.ACTIVITY_SERVICE);

				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

				for (ActivityManager.RunningAppProcessInfo app : list) {
					if (app.processName.equals(getPackageName())) {
						Logger.debug(getClass().getSimpleName(), "PlayerService.isAutoForeground app.importance : "
								+ app.importance);
						Logger.debug(getClass().getSimpleName(), "PlayerService.isAutoForeground app.processName : "
								+ app.processName);
						if (app.importance == 400
								|| app.importance == 300
								|| app.importance == 130
								|| app.importance == 200
								|| (23 <= android.os.Build.VERSION.SDK_INT && app.importance == 125)) {
							Intent intent = new Intent(this, WalkieTalkie.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							serviceHandler.removeMessages(18);
							serviceHandler.sendEmptyMessageDelayed(18, 60 * 1000);

							break;
						}
					}
				}

			}

			// An analog lock beeps only after lockTimeout has passed since lockStartTime. Since
			// playerUnlock sets lockStartTime to the unlock time, an analog lock 30 s after an
			// unlock is silent and one 70 s after it beeps.
			if (lockerID.equals(analogLockerId)) {

				if (lockStartTime == 0) {
					lockStartTime = System.currentTimeMillis();
				}

				if ((System.currentTimeMillis() - lockStartTime) >= lockTimeout) {

					if (useCallback) {
						PTTBeepManager.getInstance().play(status_sound, true);
					}
				}

			} else {
				if (useCallback) {
					PTTBeepManager.getInstance().play(status_sound, true);
				}
			}
		}

		pttContext.playerInfo.putPlayerInifo(lockerID, lockerName);

		// 누군가 말할 경우 타인의 UI
		if (pttContext.getChannelInfo().tot != -1) {
			Message lockUIMessage = Message.obtain();
			lockUIMessage.what = 16;
			lockUIMessage.obj = lockerName;

			serviceHandler.sendMessageDelayed(lockUIMessage, 1000);
		}
	}

	/**
	 * UnLock CallBack 함수
	 */
	public void playerUnlock(Bundle bundle, PTTContext pttContext, boolean useCallback, String lockerID) {
		Logger.debug(getClass().getSimpleName(), "playerUnlock bundle=" + bundle + ", pttContext=" + pttContext);

		Logger.debug(getClass().getSimpleName(), "playerUnlock android.os.Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		Logger.debug(getClass().getSimpleName(), "playerUnlock android.os.Build.VERSION.RELEASE=" + Build.VERSION.RELEASE);

		// Only on API 21 with release "5.0", PlayerUnlockTask runs on the main thread 300 ms
		// later.
		if (android.os.Build.VERSION.SDK_INT == 21 && "5.0".equals(Build.VERSION.RELEASE)) {

			new Handler(Looper.getMainLooper()).postDelayed(new PlayerUnlockTask(this), 300);
		}

		BEEP_TYPE status_sound = getUnLockSoundID(pttContext, lockerID);

		// No beep when the context has no locker or the locker is analogLockerId; otherwise
		// getUnLockSoundID's beep plays if useCallback is set.
		if (null != pttContext.getLockerID()) {
			if (!pttContext.getLockerID().equals(analogLockerId)) {
				if (useCallback) {
					PTTBeepManager.getInstance().play(status_sound, false);
				}
			}
		}

		showNotification(WalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), ""));

		// Starts a new analog window, which playerLock measures lockTimeout against.
		lockStartTime = System.currentTimeMillis();
	}

	/**
	 * Called when a context's player starts. Writing 0 re-arms duplicatedChannelLogin, and the
	 * start-channel message carries the app version. Volume is restored from storage unless a call
	 * is active, in which case the player is muted instead; the speaker follows the saved state,
	 * and a channel join is requested. Location state is cleared so the first
	 * getCurrentSendLocationInfo call reports at once, and the wake lock taken here is released in
	 * playerStopted.
	 */
	public void playerStarted(Bundle bundle, PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "playerStarted bundle=" + bundle + ", pttContext=" + pttContext);

		saveDuplicatedChannelLoginTime(this, 0);

		pttContext.player.sendStartChannelMessage(pttContext, getString(R.string.wt_apk_version));

		showNotification(WalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), ""));

		if (!isCalling) {
			int audioVolume = PTTAudioManager.getInstance().loadAudioVolume();
			PTTAudioManager.getInstance().setAudioVolume(audioVolume);
		} else {
			pttContext.setPlayerControllerMute(true);
		}

		boolean speakerState = PTTAudioManager.getInstance().loadSpeakerState();
		PTTAudioManager.getInstance().setSpeakerphoneOn(speakerState);

		if (null != pttContext.player) {
			pttContext.player.requestChannelJoin();
		}

		locationSentTime = 0;
		dStartLati = 0;
		dStartLongi = 0;
		bLocationSwitch = true;

		PTTWakeLockManager.getInstance().wakeLockStart();
	}

	/**
	 * Records the joining user and the new user count; when the count is 0, this user is added
	 * back. When the joiner is this user, a type-2 "joined" row is written as read with a UTC
	 * timestamp, and the channel and server names are kept on the context so playerStopted can
	 * write the matching "stopped" row.
	 */
	public void playerJoined(Bundle bundle, PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "playerJoined bundle=" + bundle + ", pttContext=" + pttContext);

		String userId = (String) bundle.getCharSequence("userId");
		String userName = (String) bundle.getCharSequence("userName");
		int count = bundle.getInt("userCount");

		Logger.debug(getClass().getSimpleName(), "playerJoined userId : " + userId + " userName : " + userName
				+ " userCount : " + count);

		if (pttContext.playerInfo != null) {
			pttContext.playerInfo.putPlayerInifo(userId, userName);
			pttContext.playerInfo.setTotalPlayerCount(count);
			if (0 == count && null != pttContext.getServerInfo() && null != pttContext.getPTTInfo()) {
				pttContext.playerInfo.putPlayerInifo(pttContext.getServerInfo().userId, pttContext.getUserName());
			}
		}

		// 내가 입장한 경우
		if (userId.equals(pttContext.getServerInfo().userId)) {

			String serverId = pttContext.getChannelInfo().chId;

			// 메시지에 보여지는 부분임
			String channelName = WalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), "");
			String serverName = WalkieTalkie.changeServerNameByCurLang(pttContext.getServerInfo(), "");
			String serverURL = WalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), "");

			Logger.debug(getClass().getSimpleName(), "playerJoined Event Channel JOINED channelName=" + channelName
					+ ", channelId=" + serverId);

			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Date msgDate = new Date();
			String msgTime = dateFormat.format(msgDate);
			String tmpMsg = channelName + " " + this.getString(R.string.wt_joined);
			chatDbHelper.insert(chatDatabase, pttContext.ctxId, 2, msgTime,
					pttContext.getUserName(), tmpMsg, serverName, serverId, channelName, serverURL,
					READ_CHAT);

			pttContext.joinedChannelId = serverId;
			pttContext.joinedChannelName = channelName;
			pttContext.joinedServerName = serverName;
			pttContext.joinedServerAddress = serverURL;
		}
	}

	/**
	 * Parses member lists from the bundle's customMessage bytes, limited to customMessageLength.
	 * Strings are zero-terminated UTF-8 read by readCString, and counts are 4-byte ints in
	 * ByteBuffer's default big-endian order. Any other command code is only written to the file
	 * log.
	 */
	public void playerCustomMessage(Bundle bundle, PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "playerCustomMessage bundle=" + bundle + ", pttContext=" + pttContext);

		ByteBuffer customMessageBuffer;

		byte commandCode = bundle.getByte("commandCode");
		// Code -32: the receiver id comes first, then the record, total and field counts. This
		// user is added first; then, for each record, field 0 is read as the user id and field 1
		// as the name.
		if (commandCode == -32) {

			customMessageBuffer = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0,
					bundle.getInt("customMessageLength"));

			String receiverId = readCString(customMessageBuffer);

			int recordCount = customMessageBuffer.getInt();
			int totalCount = customMessageBuffer.getInt();
			int fieldCount = customMessageBuffer.getInt();

			FileLogger.write("playersInfo", "run", "" + receiverId, "peopleCount=" + recordCount,
					"totalPeopleCount=" + totalCount, "recordFieldCount=" + fieldCount);

			pttContext.playerInfo.putPlayerInifo(pttContext.getServerInfo().userId, pttContext.getUserName());

			for (int i = 0; i < recordCount; ++i) {

				String userId = "";
				String userName = "";

				for (int x = 0; x < fieldCount; ++x) {
					switch (x) {
						case 0:
							userId = readCString(customMessageBuffer);
							break;
						case 1:
							userName = readCString(customMessageBuffer);
							break;
					}

				} // end for ( recordFieldCount )

				pttContext.playerInfo.putPlayerInifo(userId, userName);

			} // end for ( peopleCount )

			pttContext.playerInfo.setReceiverID(receiverId);
			pttContext.playerInfo.setTotalPlayerCount(totalCount);

		} else if (commandCode == -31) {
			customMessageBuffer = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0,
					bundle.getInt("customMessageLength"));

			String channelId = readCString(customMessageBuffer);

			int totalCount = customMessageBuffer.getInt();
			int recordCount = customMessageBuffer.getInt();
			int fieldCount = customMessageBuffer.getInt();

			for (int i = 0; i < recordCount; ++i) {

				String userId = "";
				String userName = "";
				int userStatus = 0;

				String tempID = readCString(customMessageBuffer);
				String tempName = readCString(customMessageBuffer);

				userId = tempID;
				userName = tempName;
				userStatus = customMessageBuffer.getInt();

				String serverID = pttContext.getServerInfo().userId;

				if (userId.equals(serverID)) {
					userStatus = 3;
				}
				pttContext.getMemberInfoList().addMemberInfo(userId, userName, userStatus);
			} // end for ( peopleCount )

			// The follow-up runs only when totalCount equals recordCount plus fieldCount, for
			// example 5 == 3 + 2; the popup handler is then sent 13000.
			if (totalCount == (recordCount + fieldCount)) {

				Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();

				if (null != popupHandler) {
					popupHandler.sendEmptyMessage(13000);
				}

				// A pending group channel user that is not yet connected is handled here. Status 1
				// starts connecting and creating the group; any other status clears the group
				// session, id and name; a user missing from the list clears the id and session.
				if (!pttContext.getGroupChannel().isGroupChannelConnected()
						&& !pttContext.getGroupChannel().getGroupChannelUserID().equals("")) {
					MemberInfo findMember = pttContext.getMemberInfoList()
							.getMemberInfo(pttContext.getGroupChannel().getGroupChannelUserID());

					if (null != findMember) {
						if (findMember.userStatus == 1) {
							FileLogger.write("CREATE_GROUP_CHANNEL", "auto create group");

							pttContext.getGroupChannel().startGroupChannelConnecting();
							pttContext
									.getGroupChannel()
									.createGroup(pttContext.getGroupChannel().getGroupChannelUserID(),
											pttContext.getGroupChannel().getGroupChannelUserName());
						} else {
							FileLogger.write("CMD_PLAYERS_INFO_2", "busy User");

							pttContext.getGroupChannel().clearGroupSessionID();
							pttContext.getGroupChannel().clearGroupChannelUserID();
							pttContext.getGroupChannel().clearGroupChannelUserName();
						}
					} else {
						FileLogger.write("CMD_PLAYERS_INFO_2", "not User");

						pttContext.getGroupChannel().clearGroupChannelUserID();
						pttContext.getGroupChannel().clearGroupSessionID();
					}
				}
			}
		} else {

			FileLogger.write("playerCustomMessage", "commandCode : " + commandCode);

		}

	}

	/**
	 * The Bluetooth manager is always asked to turn off, and SCO is stopped only for a logout.
	 * Afterwards, with no wired headset and the speaker preference on, the speaker is switched on
	 * and that state is saved.
	 */
	public void requestBluetoothOff(final boolean bLogout) {
		Logger.debug(getClass().getSimpleName(), "requestBluetoothOff bLogout=" + bLogout
				+ ", PlayerService.isSpeakerOn : " + PlayerService.isSpeakerOn);

		PTTBluetoothManager.getInstance().requestBluetoothOff(true);

		if (bLogout) {
			PTTBTHeadsetManager.getInstance().stopBluetoothSCO(audioManager);
		}

		if (!audioManager.isWiredHeadsetOn() && PlayerService.isSpeakerOn) {
			PTTAudioManager.getInstance().saveSpeakerState(true);
			audioManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Removes the leaving user, except when it is this user and the server info is known, and
	 * stores the new count. When the count is 0, this user is added back, as in playerJoined.
	 */
	public void playerLeaved(Bundle bundle, PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "playerLeaved bundle=" + bundle + ", pttContext=" + pttContext);

		String userId = (String) bundle.getCharSequence("userId");
		String userName = (String) bundle.getCharSequence("userName");
		int count = bundle.getInt("userCount");

		Logger.debug(wtConst.TAGS, "userId : " + userId + " userName : " + userName + " userCount : " + count);

		if (pttContext.playerInfo != null) {

			if (pttContext.getServerInfo() == null || pttContext.getServerInfo().userId == null
					|| !pttContext.getServerInfo().userId.equals(userId)) {
				pttContext.playerInfo.removePlayerInifo(userId);
			}

			pttContext.playerInfo.setTotalPlayerCount(count);

			if (0 == count && null != pttContext.getServerInfo() && null != pttContext.getPTTInfo()) {
				pttContext.playerInfo.putPlayerInifo(pttContext.getServerInfo().userId, pttContext.getUserName());
			}
		}
	}

	/**
	 * Stores an incoming chat message as a type-0 row with a UTC timestamp. While popup_type is 6,
	 * the row is saved as read with no sound, notification or badge change. Otherwise a beep
	 * plays, the sender and text are shown, and chatBadge rises by one but stops at 99 (98 becomes
	 * 99, 99 stays 99) before being saved.
	 */
	public void playerMessage(Bundle bundle, PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "playerMessage bundle=" + bundle + ", pttContext=" + pttContext);

		String senderId = bundle.getString("senderId");
		String senderName = bundle.getString("senderName");
		String message = bundle.getString("message");

		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Date msgDate = new Date();
		String msgTime = dateFormat.format(msgDate);

		if (CommonPopup.popup_type != 6) {

			PTTBeepManager.getInstance().play(BEEP_TYPE.message_song, true);
			showNotification(senderName + " : " + message);

			if (PlayerService.chatBadge < 99) {
				PlayerService.chatBadge++;
			}

			PlayerService.saveChatBadge(this, PlayerService.chatBadge);

			// 여기서 채팅 채널안의 채널 이름 이랑 ID 값이랑 고려할 수 있는 변수를 넣어
			// 여기서 넣는 값은 채팅 UI 화면 갈때 보여주어야함
			chatDbHelper.insert(this.chatDatabase, pttContext.ctxId, 0, msgTime, senderName,
					message, WalkieTalkie.changeServerNameByCurLang(pttContext.getServerInfo(), ""),
					pttContext.getChannelInfo().chId,
					WalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), ""),
					WalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), ""), NOT_READ_CHAT);

		} else {

			chatDbHelper.insert(this.chatDatabase, pttContext.ctxId, 0, msgTime, senderName,
					message, WalkieTalkie.changeServerNameByCurLang(pttContext.getServerInfo(), ""),
					pttContext.getChannelInfo().chId,
					WalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), ""),
					WalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), ""), READ_CHAT);
		}
	}

	/**
	 * Writes the "stopped" system row only when the joined channel id and name are both non-empty,
	 * so a stop with no earlier own join writes nothing; the joined fields are cleared afterwards.
	 * The notification then shows the state of the service's current context, not necessarily the
	 * stopped one. The player list, location state and wake lock are reset to undo what
	 * playerStarted set.
	 */
	public void playerStopted(Bundle msg, PTTContext pttContext) {
		Logger.debug(getClass().getSimpleName(), "playerStopted bundle=" + msg + ", pttContext=" + pttContext);

		String serverId = pttContext.joinedChannelId;
		String channelName = pttContext.joinedChannelName;
		String serverName = pttContext.joinedServerName;
		String serverURL = pttContext.joinedServerAddress;

		Logger.debug(getClass().getSimpleName(), "playerStopted Event Channel STOP channelName=" + channelName
				+ ", channelId=" + serverId);

		if (serverId.length() > 0 && channelName.length() > 0) {

			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Date msgDate = new Date();
			String msgTime = dateFormat.format(msgDate);
			String tmpMsg = channelName + " " + this.getString(R.string.wt_stopped);
			chatDbHelper.insert(this.chatDatabase, pttContext.ctxId, 2, msgTime,
					pttContext.getUserName(), tmpMsg, serverName, serverId, channelName, serverURL,
					READ_CHAT);

		}

		pttContext.joinedChannelId = "";
		pttContext.joinedChannelName = "";
		pttContext.joinedServerName = "";
		pttContext.joinedServerAddress = "";

		// Notification에 현재 채널 상태 표시
		showNotification(getChannelNameString(instance, this.currentPttContext));

		if (null != pttContext.playerInfo) {
			pttContext.playerInfo.clearPlayerInfo();
		}

		locationSentTime = 0;
		dStartLati = 0;
		dStartLongi = 0;
		bLocationSwitch = false;

		PTTWakeLockManager.getInstance().wakeLockStop();

		Logger.debug(getClass().getSimpleName(), "audioManager mode : " + audioManager.getMode());
	}

	/**
	 * Turning the speaker off does nothing while SCO is on, and then tells the UI 11101. Turning
	 * it on happens only with no call, no SCO and the speaker preference set, and then tells the
	 * UI 11102.
	 */
	public void setAudioManagerSpeakerChange(boolean is_speakerOn) {
		Logger.debug(getClass().getSimpleName(), "setAudioManagerSpeakerChange isSpeakerOn=" + is_speakerOn
				+ ", audioManager.isWiredHeadsetOn()=" + audioManager.isWiredHeadsetOn()
				+ ", audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn());

		if (!is_speakerOn) {

			if (!PTTAudioManager.getInstance().isBluetoothScoOn()) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
				}
			}

			PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11101);
		} else {
			if (!isCalling) {
				if (!PTTAudioManager.getInstance().isBluetoothScoOn()) {
					if (PlayerService.isSpeakerOn) {
						audioManager.setSpeakerphoneOn(true);
					}
				}
			}

			PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11102);
		}
	}

	public void playSoundByAudioTrack(byte[] tmpData, Handler pttHandler) {

	}

	/**
	 * A non-null intent with BOOT_COMPLETE marks a start after boot. In server mode without
	 * auto-login, every context is saved as disconnected; in general mode, or in server mode with
	 * auto-login, OTPs are requested for all contexts. A null intent means the system restarted
	 * the sticky service; the context and audio managers are created again and the same OTP rule
	 * applies.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (Logger.isInfoEnabled()) {
			Logger.info(getClass().getSimpleName(), "onStartCommand - intent = " + intent + " flags = " + flags
					+ " startId = " + startId + ", PlayerService.nMode=" + PlayerService.nMode);
		}

		FileLogger.write("PlayerService", "onStartCommand", "intent=" + intent);

		if (null != intent) {

			boolean isBootComplete = intent.getBooleanExtra("BOOT_COMPLETE", false);

			if (Logger.isInfoEnabled()) {
				Logger.info(wtConst.TAGS, "isBootComplete = " + isBootComplete);
			}

			if (isBootComplete) {
				FileLogger.write("onStartCommand", "boot", "autologin=" + PlayerService.requestIsAutoLogin);

				if (PlayerService.MODE_SERVER == PlayerService.nMode) {

					if (!PlayerService.requestIsAutoLogin) {

						PTTContextManager.getInstance().saveConnectedStatusAll(false);
					}
				}

				if (PlayerService.MODE_GENERAL == PlayerService.nMode
						|| (PlayerService.MODE_SERVER == PlayerService.nMode && PlayerService.requestIsAutoLogin)) {

					PTTContextManager.getInstance().firstRequestOTPAll();
				}
			}

		} else {

			PTTContextManager.getInstance().create(this);
			currentPttContext = PTTContextManager.getInstance().getCurrentPTTContext();

			PTTAudioManager.getInstance().create(this);

			FileLogger.write("onStartCommand", "restart", "autologin=" + PlayerService.requestIsAutoLogin);

			if (PlayerService.MODE_GENERAL == PlayerService.nMode
					|| (PlayerService.MODE_SERVER == PlayerService.nMode && PlayerService.requestIsAutoLogin)) {

				PTTContextManager.getInstance().firstRequestOTPAll();
			}
		}

		return Service.START_STICKY;
	}

	/**
	 * Returns null, so the service cannot be bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		if (Logger.isInfoEnabled()) {
			Logger.info(getClass().getSimpleName(), "onBind");
		}

		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		if (Logger.isInfoEnabled()) {
			Logger.info(getClass().getSimpleName(), "onConfigurationChanged");
		}
	}

	/**
	 * In auto and press-and-hold modes, a press locks the current context with type 1 and key 0.
	 * In toggle mode the press is ignored and onButtonRelease does the work.
	 */
	@Override
	public void onButtonPress(BluetoothDevice bluetoothDevice) {
		Logger.debug(getClass().getSimpleName(), "onButtonPress bluetoothDevice=" + bluetoothDevice);

		FileLogger.write("BTPress", "begin", ((null != bluetoothDevice) ? bluetoothDevice.getName() : "none"));

		if (PTT_BUTTON_LOCK_TYPE_TOGGLE != PlayerService.pttButtonType) {
			if (null != currentPttContext) {
				currentPttContext.sendChannelLock(1, 0);
			}
		}

		FileLogger.write("BTPress", "end");
	}

	/**
	 * The release needs the manager's current context to be non-null but sends through the
	 * service's currentPttContext. Toggle mode flips the lock state; the other modes unlock.
	 */
	@Override
	public void onButtonRelease(BluetoothDevice bluetoothDevice) {
		Logger.debug(getClass().getSimpleName(), "onButtonRelease bluetoothDevice=" + bluetoothDevice);

		FileLogger.write("BTRelease", "begin", ((null != bluetoothDevice) ? bluetoothDevice.getName() : "none"));

		PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
		if (null != pttContext) {
			if (PTT_BUTTON_LOCK_TYPE_TOGGLE == PlayerService.pttButtonType) {
				if (null != currentPttContext) {
					currentPttContext.sendChannelLockOrUnlock(1, 0);
				}

			} else {
				if (null != currentPttContext) {
					currentPttContext.sendChannelUnLock(1, 0);
				}
			}
		}

		FileLogger.write("BTRelease", "end");
	}

	/**
	 * Plays the Bluetooth-on beep, tells the settings popup code 1 and sends the UI message 110.
	 */
	@Override
	public void onConnected(BluetoothDevice bluetoothDevice) {
		Logger.debug(getClass().getSimpleName(), "onConnected bluetoothDevice=" + bluetoothDevice);

		FileLogger.write("BTConnected", "begin", ((null != bluetoothDevice) ? bluetoothDevice.getName() : "none"));

		PTTBeepManager.getInstance().play(BEEP_TYPE.bluetooth_on_song, true);

		sendBluetoothSettingPopupMessage(1, bluetoothDevice);

		PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(110);

		FileLogger.write("BTConnected", "end");
	}

	/**
	 * Only tells the settings popup code 0; there is no beep or UI message at this stage.
	 */
	@Override
	public void onConnecting(BluetoothDevice bluetoothDevice) {
		Logger.debug(getClass().getSimpleName(), "onConnecting bluetoothDevice=" + bluetoothDevice);

		sendBluetoothSettingPopupMessage(0, bluetoothDevice);
	}

	/**
	 * Plays the Bluetooth-off beep and tells the settings popup code 2. Audio goes back to the
	 * speaker when no wired headset or SCO is active and the preference is on, and the UI is then
	 * sent message 105.
	 */
	@Override
	public void onDisconnected(BluetoothDevice bluetoothDevice) {
		Logger.debug(getClass().getSimpleName(), "onDisconnected bluetoothDevice=" + bluetoothDevice);

		FileLogger.write("BTDisconnected", "begin", ((null != bluetoothDevice) ? bluetoothDevice.getName() : "none"));

		PTTBeepManager.getInstance().play(BEEP_TYPE.bluetooth_off_song, true);

		sendBluetoothSettingPopupMessage(2, bluetoothDevice);

		if (!audioManager.isWiredHeadsetOn() && PlayerService.isSpeakerOn
				&& !PTTAudioManager.getInstance().isBluetoothScoOn()) {
			audioManager.setSpeakerphoneOn(true);
		}

		// 연결 해제 시 헤드셋 Lock 이면 unlock 전송
		if (currentPttContext.getLockType() == 1) {
			currentPttContext.sendChannelUnLock(1, 0);
		}

		PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(105);

		FileLogger.write("BTDisconnected", "end");
	}
}
