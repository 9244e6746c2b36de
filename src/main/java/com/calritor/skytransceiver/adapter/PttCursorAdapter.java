/*
 * Binds saved PTT voice records to list rows and plays the chosen record's audio. newView caches
 * row views in a PttViewHolder tag. bindView decodes the row, colours it by hour, shows the read
 * mark and location link, and highlights the row whose file path equals playUrl, which is set
 * through setPlayUri. Playback state lives in package fields (audioTrack, playUrl, isCalled,
 * currentHolder) that PttPlayClickListener and StopPlaybackHandler also read and change. When the
 * playing row was called and still carries code 2, bindView calls changePlayState, which rewrites
 * the database row and swaps in a newly queried cursor.
 */
package com.calritor.skytransceiver.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.db.FolderInfo;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.map.MapActivity;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PttCursorAdapter extends CursorAdapter {

	LayoutInflater inflater;
	Context context;
	SimpleDateFormat dateTimeFormat;
	SimpleDateFormat timeFormat;
	/**
	 * Holder of the row last created or bound. StopPlaybackHandler resets the play icon through
	 * it, so it refers to that last row rather than to any particular one.
	 */
	PttViewHolder currentHolder = null;
	PTTContext pttContext = null;

	int position = 0;
	int pausedHeadPosition = 0; // head position in frames at the last pause
	/**
	 * Whole contents of the last file read by startPlayer, including the 44 header bytes that are
	 * skipped on write.
	 */
	byte[] audioData = null;
	int bytesRead = 0;
	/**
	 * The single track in use. startPlayer releases any earlier track before creating a new one,
	 * and stopPlaying and StopPlaybackHandler release it and set it back to null.
	 */
	AudioTrack audioTrack = null;
	AudioTrack pendingAudioTrack = null;
	/**
	 * File path of the row being played, where empty means none. bindView compares each row's path
	 * with it to choose the highlighted style.
	 */
	String playUrl = "";
	ImageView playButton = null;
	Handler delayHandler = null;
	Handler playbackHandler = null;
	/**
	 * Set by setPlayUri. Together with playUrl, it decides the play icon and triggers marking the
	 * row as played.
	 */
	boolean isCalled = false;
	public static final int DELAY_TIME = 500;

	public PttCursorAdapter(Context context, Cursor c, int flags, Handler handler) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
		this.context = context;
		playbackHandler = handler;

		// Stored times carry milliseconds and zone text.
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
		timeFormat = new SimpleDateFormat("HH:mm:ss");
		// Captured once at construction; changePlayState reads its channel and server ids.
		pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Logger.debug(wtConst.TAGS, "PttCursorAdapter - bindView");

		Logger.debug(wtConst.TAGS, "view - " + view);

		// Column indexes: 1 sender code, 2 time, 3 and 4 Base64 text, 5 play time text, 7 file
		// path, 10 location. The unread mark shows for sender code 2 (not played).
		int isSender = cursor.getInt(1);
		String timeFromMysql = cursor.getString(2);
		String nickname = new String(Base64.decode(cursor.getString(3),Base64.DEFAULT));
		String otherUserId= new String(Base64.decode(cursor.getString(4),Base64.DEFAULT));
		String opponentId = cursor.getString(5);
		// Columns 6 and 12 are only logged.
		String folderDir = cursor.getString(6);
		String filePath = cursor.getString(7);
		String location = cursor.getString(10);
		String current_timestamp = cursor.getString(12);
		// Compares the sender code with PTTDBHelper.NOT_PLAYED, so readCheck is 1 exactly when
		// those two values match.
		int readCheck = cursor.getInt(1) == PTTDBHelper.NOT_PLAYED ? 1 : 0;
		// 안드로이드 디바이스의 타임존 기준으로 변경.
		Logger.info(wtConst.TAGS, "TimeZone.getDefault() = " + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));

		String timezone_string = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

		// getTimeZone falls back to GMT when the device's short zone name is not an ID it
		// recognises.
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone(timezone_string));

		// 자바 날짜 객체를 안드로이드 날짜 문자열로 바꾸기위해..
		Date date = null;
		try {
			// A time that does not fit the pattern, such as one without the milliseconds part,
			// falls back to the current time.
			date = dateTimeFormat.parse(timeFromMysql);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTime(date);

		// 안드로이드 문자열에 맞게.. 
		int am_pm = calendar.get(Calendar.AM_PM);
		// HOUR is the 12-hour value 0 to 11, so together with AM_PM it splits the day into the six
		// four-hour bands used for the colour strip below.
		int hour = calendar.get(Calendar.HOUR);
		int min = calendar.get(Calendar.MINUTE);

		if (Logger.isDebugEnabled()) {

			Logger.debug(wtConst.TAGS, "am_pm = " + am_pm + " hour = " + hour + " min = " + min); 
			Logger.debug(wtConst.TAGS, "############ dbStrng ############");
			Logger.debug(wtConst.TAGS, "isSender = " + isSender);
			Logger.debug(wtConst.TAGS, "lockedTime = " + timeFromMysql);
			Logger.debug(wtConst.TAGS, "lockedChannel = " + nickname);
			Logger.debug(wtConst.TAGS, "lockedName = " + otherUserId);
			Logger.debug(wtConst.TAGS, "playTime = " + opponentId);
			Logger.debug(wtConst.TAGS, "folderDir = " + folderDir);
			Logger.debug(wtConst.TAGS, "filePath = " + filePath);
			Logger.debug(wtConst.TAGS, "location = " + location);
			Logger.debug(wtConst.TAGS, "savedTime = " + current_timestamp);
			Logger.debug(wtConst.TAGS, "#################################");
		}

		currentHolder = (PttViewHolder) view.getTag();

		Logger.debug(wtConst.TAGS, "bindView - play_url - " + playUrl);
		Logger.debug(wtConst.TAGS, "bindView - filePath - " + filePath);
		Logger.debug(wtConst.TAGS, "bindView - isCalled - " + isCalled);

		// Only the row whose path equals playUrl gets the highlighted background. Its icon is
		// btn_p_off while a track plays or right after a call with no track, and btn_p_on when
		// paused or not called.
		if (playUrl.equals(filePath)) {
			// A called row still coded 2 is rewritten to 0 in the database. The reloaded cursor
			// then binds it with 0, so the badge drops once per file. Message 1200 goes to the
			// handler passed to the constructor.
			if(isCalled && isSender == 2) {
				changePlayState(0, filePath);
				if(PlayerService.pttBadge > 0) {
					PlayerService.pttBadge--;
					playbackHandler.sendEmptyMessage(1200);
				}
			} 
			if (audioTrack == null) {
				if (isCalled) {
					currentHolder.itemLayout.setBackgroundColor(Color.parseColor("#3b558b"));
					currentHolder.playImage.setImageResource(R.drawable.btn_p_off);
				} else {
					currentHolder.itemLayout.setBackgroundColor(Color.parseColor("#3b558b"));
					currentHolder.playImage.setImageResource(R.drawable.btn_p_on);
				}
			} else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
				currentHolder.itemLayout.setBackgroundColor(Color.parseColor("#3b558b"));
				currentHolder.playImage.setImageResource(R.drawable.btn_p_on);
			} else {
				currentHolder.itemLayout.setBackgroundColor(Color.parseColor("#3b558b"));
				currentHolder.playImage.setImageResource(R.drawable.btn_p_off);
			}
		} else {
			// Every row that is not playing gets the default background and the play icon; for
			// code 2 that icon is replaced with the pause icon just below.
			currentHolder.playImage.setImageResource(R.drawable.btn_p_on);
			currentHolder.itemLayout.setBackgroundColor(Color.parseColor("#1a2d4d"));
		}

		if( isSender == 1) {
			// Codes 1 and 0 pick the mute image. Code 2 leaves the mute image as the recycled view
			// had it.
			currentHolder.muteImage.setBackgroundResource(R.drawable.btn_mute_off);
		} else if( isSender == 0) {
			currentHolder.muteImage.setBackgroundResource(R.drawable.btn_mute_on);
		}else if(isSender==2) {
			if(!playUrl.equals(filePath)){
				currentHolder.playImage.setImageResource(R.drawable.btn_p_pause);
			}
		}

		String timeText  = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);

		// Example: 13:30 gives PM with HOUR 1, so the strip is #3366cc; 07:10 gives AM with HOUR
		// 7, so it is #330099.
		if( am_pm == Calendar.AM /* AM */) {
			if( (0 <= hour) && (hour < 4))   // 00h
				currentHolder.timeColorImage.setBackgroundColor(Color.parseColor("#000033")); 
			else if( (4 <= hour) && (hour < 8))  // 4h
				currentHolder.timeColorImage.setBackgroundColor(Color.parseColor("#330099")); 
			else if( (8 <= hour) && (hour < 12))  // 8h
				currentHolder.timeColorImage.setBackgroundColor(Color.parseColor("#66ccff")); 

		} else { // PM
			if( (0 <= hour) && (hour < 4)) // 12h
				currentHolder.timeColorImage.setBackgroundColor(Color.parseColor("#3366cc")); 
			else if( (4 <= hour) && (hour < 8)) // 16h
				currentHolder.timeColorImage.setBackgroundColor(Color.parseColor("#ff9933")); 
			else if( (8 <= hour) && (hour < 12))   // 20h
				currentHolder.timeColorImage.setBackgroundColor(Color.parseColor("#000099")); 

		}

		// Column 5 text goes to the play-time field, and decoded column 4 goes to the name field.
		currentHolder.playTimeText.setText(opponentId);
		currentHolder.nameText.setText(otherUserId);
		currentHolder.dateText.setText(timeText);
		currentHolder.channelText.setText(nickname);

		// PTT 이력 읽었는지 안읽었는지 표시
		if (readCheck == 1) {
			currentHolder.readCheckImage.setVisibility(View.VISIBLE);
		} else {
			currentHolder.readCheckImage.setVisibility(View.GONE);
		}

		/* MapActivity */
		if (location.equals("null") || location.length() == 0) {
			// An empty location or the literal text null clears the text and removes the listener,
			// so a recycled row cannot open a stale map.
			currentHolder.locationText.setText("");
			currentHolder.locationText.setOnClickListener(null);
		} else {
			// Only the displayed text is converted by getDMSString and underlined through HTML;
			// the listener keeps the raw location string.
			String locationReplace = MapActivity.getDMSString(location);
			currentHolder.locationText.setText(Html.fromHtml("<u>" + locationReplace + "</u>"));
			currentHolder.locationText.setOnClickListener(new MapClickListener(this, otherUserId, location));
		}

		// A new handler and listener are made on every bind, so each listener carries the current
		// row's code, path and play-time text.
		StopPlaybackHandler playtimeHandler = new StopPlaybackHandler(this);
		currentHolder.playImage.setOnClickListener(new PttPlayClickListener(this, isSender, filePath, playtimeHandler,opponentId));	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Logger.debug(wtConst.TAGS, "PttCursorAdapter - newView");

		View rootView = inflater.inflate(R.layout.ptt_list_item, parent, false);
		currentHolder = new PttViewHolder(this, rootView);

		// LinearLayout
		currentHolder.itemLayout = (LinearLayout) rootView.findViewById(R.id.ptt_image_background);
		currentHolder.muteImage = (ImageView) rootView.findViewById(R.id.ptt_mute_on);
		currentHolder.timeColorImage = (ImageView) rootView.findViewById(R.id.ptt_xml_imagebackground);
		currentHolder.playImage = (ImageView) rootView.findViewById(R.id.ptt_hh_on);

		// 날짜
		currentHolder.dateText = (TextView) rootView.findViewById(R.id.ptt_time);

		// PTT 플레이 시간
		currentHolder.playTimeText = (TextView) rootView.findViewById(R.id.ptt_package);
		currentHolder.nameText = (TextView) rootView.findViewById(R.id.ptt_call_status);
		currentHolder.channelText = (TextView) rootView.findViewById(R.id.status);

		currentHolder.locationText = (TextView) rootView.findViewById(R.id.textview_latlong);
		currentHolder.readCheckImage = (ImageView) rootView.findViewById(R.id.readcheck);

		rootView.setTag(currentHolder);	 

		return rootView;
	}

	/**
	 * Writes the new code into every row with that file path, then rebuilds the list. Folders are
	 * fetched for the current server, channel and server id, or with no filters when channel_type
	 * is 1. The folder at the pager's current page is chosen, and that folder's PTT cursor
	 * replaces the adapter's. changeCursor also closes the old cursor.
	 */
	void changePlayState(int isSender, String filePath) {
		Logger.debug(wtConst.TAGS, "changePlayState - state = " + isSender + " filePath = " + filePath);

		SQLiteDatabase curdb = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).getWritableDatabase();
		String query = "UPDATE ptt SET isSender = ? WHERE filePath = ?";

		// The code is bound as text, and the update runs synchronously on the calling thread.
		curdb.execSQL(query, new Object[] { String.valueOf(isSender), filePath });

		List<FolderInfo> arFolderList; 
		if(CommonPopup.channel_type!=1){
			// 해당 채널내의 폴더목록을 가져오기
			arFolderList = 
					PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttFolders(curdb, WalkieTalkie.getCurrentServerAddress(),pttContext.getChannelInfo().chId,pttContext.getServerInfo().serverId);
		}else{
			// 1:1 채널내의 폴더목록을 가져오기 (채널은 NULL 값으로 채널을 조건으로 하지않는다.)
			arFolderList = 
					PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttFolders(curdb, null, null, null);
		}

		Logger.debug(wtConst.TAGS, "arFolderList.size = " + arFolderList.size());
		Logger.debug(wtConst.TAGS, "position = " + CommonPopup.pager.getCurrentItem());

		// The pager index must lie within the folder list; otherwise get throws
		// IndexOutOfBoundsException.
		FolderInfo folderInfo = arFolderList.get(CommonPopup.pager.getCurrentItem());

		String folderSearch = folderInfo.getFolderNameDefaultGMT();
		String folderStartSearch = folderInfo.getStartTimeGMT0();
		String folderEndSearch = folderInfo.getEndTimeGMT0();

		Logger.debug(wtConst.TAGS, "folderStartSearch = " + folderStartSearch);
		Logger.debug(wtConst.TAGS, "folderEndSearch = " + folderEndSearch);
		Logger.debug(wtConst.TAGS, "channelType = " + CommonPopup.channel_type);

		Cursor newcursor;
		if(CommonPopup.channel_type!=1){
			// 해당 채널 폴더의 PTT 목록 커서 가져오기
			newcursor = 
					PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttCursor(curdb,pttContext,folderSearch);
		}else{
			// 1:1 채널 폴더의 PTT 목록 커서 가져오기 (채널은 NULL 값으로 채널을 조건으로 하지않는다.)
			newcursor = 
					PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttCursor(curdb, null, folderSearch);
		}

		Logger.debug(wtConst.TAGS, "cursor.getCount() = " + newcursor.getCount());
		// Swapping the cursor makes the list rebind every row from the updated data.
		changeCursor(newcursor);
		notifyDataSetChanged();
	}

	/**
	 * Does nothing when no track exists. Otherwise it releases an initialised track, clears
	 * playUrl and any pending delay messages, and rebinds the rows so the highlight disappears. A
	 * track in the uninitialised state stays assigned.
	 */
	public void stopPlaying() {
		if (audioTrack != null) {
			Logger.debug(wtConst.TAGS, "PttCursorAdapter - stopPlaying");
			if(audioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED){
				audioTrack.stop();
				audioTrack.flush();
				audioTrack.release();
				audioTrack = null;
			}
			playUrl = "";
			playButton = null;
			if (delayHandler != null)
				delayHandler.removeMessages(0);
			delayHandler = null;
			notifyDataSetChanged();
		}
	}

	public String getPlayUrl() {
		return playUrl;
	}

	/**
	 * Only stores the flag and path; rows show the change on their next bind.
	 */
	public void setPlayUri(boolean isCalling, String url) {

		this.isCalled = isCalling;

		playUrl = url;
	}

	/**
	 * Routes sound to the Bluetooth speaker, reads the whole file and plays it as raw PCM. A
	 * missing file returns 0 without touching the current track.
	 */
	final int startPlayer(String fileName) {
		Logger.debug(wtConst.TAGS, "startPlayer - fileName = " + fileName);
		PTTBluetoothManager.getInstance().bluetoothSpeakerOn();
		
		int result = 0;

		File dir = new File(fileName);

		if (dir.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(dir);
				// On a local file, available() gives the remaining length, which sizes the buffer.
				// bytesRead, not the array length, then sets the track size.
				int fileSize = fis.available(); 
				Logger.debug(wtConst.TAGS, "fileSize = " + fileSize);
				audioData = new byte[fileSize];
				bytesRead = fis.read(audioData, 0, fileSize);
				Logger.debug(wtConst.TAGS, "read size = " + bytesRead);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e3) {
						e3.printStackTrace();
						return result;
					}
				}
			}		
			try {
				// WAV 헤더(44 바이트)를 건너뛰고 PCM 데이터만 재생
				if (audioTrack != null) audioTrack.release();
				// 8000 Hz mono 16-bit static track sized to exactly the PCM bytes. Example: a
				// 16044-byte file gives 16000 bytes, which is 8000 samples, or one second.
				audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytesRead - 44, AudioTrack.MODE_STATIC);
				// A fresh track starts at the beginning, so the saved pause position is cleared.
				pausedHeadPosition = 0;
				int ret = audioTrack.write(audioData, 44, bytesRead - 44);
				Logger.debug(wtConst.TAGS, "startPlayer ret = " + ret);
				Logger.debug(wtConst.TAGS, "audioTrack.play() start");
				audioTrack.play();
				Logger.debug(wtConst.TAGS, "audioTrack.play() end");
			} catch (Exception ex2) {
				// Any failure while building or starting the track releases it and clears the
				// field, yet the method still reports 1 below.
				if (audioTrack != null) {
					if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
						audioTrack.flush();
						audioTrack.stop();
					}
					audioTrack.release();
					audioTrack = null;
				}
			}

			// 1 means the file existed and was read; 0 means the file was missing or reading or
			// closing it failed.
			result = 1;
		}

		return result;
	}

}
