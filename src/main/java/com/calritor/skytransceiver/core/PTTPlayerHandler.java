/*
 * Records received push-to-talk audio to a WAV file, stores a row for it in the PTT database, and
 * routes player messages either to the walkie-talkie screen or to its own player handler.
 * processRawData opens the muxer file on the first frame after needInitialize is set and adds each
 * frame's size to lockInfo.dataLength. finishRecording then frees disk space if the new file would
 * pass the storage cap, writes the header, copies the frames, and inserts a row when saveToDb is
 * set. Both of its end paths reset needInitialize, recording and saveToDb, so the next session
 * opens a new file.
 */
package com.calritor.skytransceiver.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.MediaMuxer;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PTTPlayerHandler {
  /**
   * Sends a copy of msg to the WalkieTalkie screen's handler, and does nothing while that screen
   * instance is null. With needStartCheck false, the message goes out only when this handler's
   * pttContext is the current one in PTTContextManager.
   */
  public void sendMessageWalkieTalkieHander(Message msg, boolean needStartCheck) {
    if (WalkieTalkie.instance == null) {
      return;
    }
    boolean valid = false;
    if (needStartCheck == true) {
      valid = true;
    } else if (PTTContextManager.getInstance().isCurrentPTTContext(pttContext) == true) {
      valid = true;
    }
    if (valid == true) {
      // While a group channel is connected, lock/unlock and tick messages are not forwarded
      if (pttContext.getGroupChannel().isGroupChannelConnected() == true) {
        // 1122 and 1123 are the codes the lock and unlock listeners post.
        if (msg.what == 1122 
          || msg.what == 1123 
          || msg.what == 16) {
          return;
        }
      }

      // Message.obtain(msg) makes a new Message with the same fields, so the caller's instance is
      // never put on another queue.
      Message message = Message.obtain(msg);
      WalkieTalkie.instance.handler.sendMessage(message);
    }
  }
  
  /**
   * Posts a copy of msg to playerHandler; delay is in milliseconds, and zero or a negative value
   * sends it at once.
   */
  public void sendMessagePlayerHandler(Message msg, int delay) {
    Logger.debug(this.getClass().getSimpleName(), "sendMessagePlayerHandler msg=" + msg);
    
    Message message = Message.obtain(msg);
    if (delay > 0) {
      playerHandler.sendMessageDelayed(message, delay);
    } else {
      playerHandler.sendMessage(message);
    }
  }
  
  /**
   * With null info nothing happens, and the recording flags are left as they were.
   */
  final void finishRecording(int mode, RecordingSession info) {
    Logger.debug(this.getClass().getSimpleName(), "RawDataProcessEnd lockInfo=" + info);

    if (info != null) {
      pttDatabase = pttDbHelper.getWritableDatabase();
      
      long driveCapacity = CommonUtil.folderMemoryCheck(PlayerService.storage_path);
      // maxStorageVal is in megabytes, so a value of 100 gives 104857600 bytes.
      long maxCapacity = PlayerService.maxStorageVal * 1024L * 1024L;
      
      // recorded data plus the 44-byte WAV header
      int deleteSize = info.dataLength + 44;
      
      if (driveCapacity + deleteSize >= maxCapacity) {
        // A single recording larger than the whole cap cannot fit even after deletions, so it is
        // dropped: the muxer is released, the database closed and the flags reset, with no row
        // inserted.
        if (deleteSize >= maxCapacity) {
          pttContext.showToast(R.string.error_max_capacity);
          muxer.uninitialize();
          pttDatabase.close();
          needInitialize = true;
          recording = false;
          saveToDb = false;
          return;
        } else {
          
          // The argument is the excess over the cap with its sign flipped: 104000000 used plus
          // 900044 new against a cap of 104857600 is 42444 over, so deleteList receives -42444.
          List<String> deleteFileList = (List<String>) pttDbHelper.deleteList(pttDatabase, (driveCapacity + deleteSize - maxCapacity) * -1);
          
          for (int i=0; i<deleteFileList.size(); i++) {
            File file = new File(deleteFileList.get(i));
            // Paths that no longer exist or are not regular files are skipped.
            if (file.exists() == true && file.isFile() == true) {
              file.delete();
            }
          }
        }
      }

      HashMap param = new HashMap();
      // The byte rate is fixed at 16000 bytes per second, the same divisor used for the duration
      // below.
      param.put("HEADER_KEY_BIT_PER_SAMPLE", PlayerService.BIT_PER_SAMPLE);
      param.put("HEADER_KEY_SAMPLERATE", PlayerService.SAMPLERATE);
      param.put("HEADER_KEY_CHANNELS", PlayerService.CHANNEL);
      param.put("HEADER_KEY_BYTE_RATE", 16000);
      
      muxer.writeHeader(0, param);
      // The result of copyFrames gates the database insert, so a failed copy leaves no row; the
      // muxer is uninitialized either way.
      boolean copied = muxer.copyFrames();
      muxer.uninitialize();
      
      // Duration in whole seconds: a dataLength of 480044 gives (480044 - 44) / 16000 = 30.
      int lockTime = (int)(info.dataLength - 44);
      lockTime /= 16000;
      
      String timeVal = "00:00:00";
      if (info.dataLength != 0) {
        // 3725 seconds prints as 01:02:05; a nonzero length under one second, where lockTime is 0,
        // prints 00:00:01 because the seconds field then shows 1.
        timeVal = (String.format("%02d:%02d:%02d", lockTime / 3600, lockTime % 3600 / 60, lockTime == 0 ? 1 : lockTime % 60));
      }
      
      // The zone is set to GMT on the shared formatter, so the stored dateTime does not depend on
      // the device's time zone.
      fullTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
      String dateTime = fullTimeFormat.format(new Date());
      // Channel and server names are stored as returned by WalkieTalkie for the current language.
      String ptt_group = WalkieTalkie.changeChannelNameByCurLang(info.channelInfo, info.channelInfo.chName);
      String server_name = WalkieTalkie.changeServerNameByCurLang(info.serverInfo, info.serverInfo.serverName);

      if (saveToDb == true && copied) {
        pttDbHelper.insert(
          pttDatabase, 
          mode,
          info.lockedTime, 
          ptt_group, 
          info.lockerName, 
          timeVal, 
          info.folderPath, 
          info.filePath, 
          server_name,
          info.channelInfo.chId,
          info.location,
          info.dataLength, 
          dateTime,
          WalkieTalkie.getCurrentServerAddress(info.serverInfo, ""), 
          info.serverInfo.serverId,
          0);
      }
      
      pttDatabase.close();
      
      // Setting needInitialize makes the next processRawData call open a fresh file.
      needInitialize = true;
      recording = false;
      saveToDb = false;
    }
  }
  
  // Writes a raw audio frame, opening the recording file on the first frame
  final void processRawData(byte[] data) {
    // lockInfo.folderPath and fileName are read only here, on the first frame after a reset.
    if (needInitialize) {
      needInitialize = false;
      muxer.initialize(lockInfo.folderPath, lockInfo.fileName, true);
    }
    muxer.writeFrame(data, data.length);
    // dataLength counts audio bytes only; finishRecording adds the 44-byte header when sizing the
    // file.
    lockInfo.dataLength += data.length;
  }
  
  private static PTTPlayerHandler instance = null;
  PTTDBHelper pttDbHelper;
  ChatDBHelper chatDbHelper;
  
  Context context;
  PTTContext pttContext;

  SimpleDateFormat fullTimeFormat;
  SimpleDateFormat timeFormat;
  SimpleDateFormat compactDateFormat;
  
  long lastUpdateTime = 0;
  
  MediaMuxer muxer = null;
  
  /**
   * Checked and cleared by finishRecording; a row is inserted only while it is true.
   */
  boolean saveToDb = false;
  boolean recording = false;
  boolean needInitialize = true;

  SQLiteDatabase chatDatabase;
  private SQLiteDatabase pttDatabase;
  
  /**
   * The session being recorded, shared by processRawData and the handlers built from this
   * instance.
   */
  RecordingSession lockInfo = new RecordingSession(this);
  
  /**
   * Each handler receives this instance, so they all share its flags, muxer and session.
   */
  Handler playerHandler = new PlayerMessageHandler(this);
  Handler recordHandler = new PlayerEventHandler(this);
  public Handler serviceHandler = new PlayerServiceHandler(this); 
  
  /**
   * Opens writable PTT and chat databases; finishRecording reopens pttDatabase and closes it on
   * both of its end paths.
   */
  public PTTPlayerHandler(Context context, PTTContext pttContext) {
    this.context = context;
    this.pttContext = pttContext;
    
    // The full format keeps milliseconds and a zone suffix and is the one finishRecording uses for
    // dateTime.
    fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.getDefault());
    timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
    compactDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    pttDbHelper = PTTDBHelper.getInstance(this.context, PlayerService.PTT_DB_VERSION);
    chatDbHelper = ChatDBHelper.getInstance(this.context, PlayerService.CHAT_DB_VERSION);
    
    pttDatabase = pttDbHelper.getWritableDatabase();
    chatDatabase = chatDbHelper.getWritableDatabase();

    muxer = new MediaMuxer();
  }
}
