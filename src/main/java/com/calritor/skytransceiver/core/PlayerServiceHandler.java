/*
 * Dispatches the player service's timer, watchdog and recording messages for a PTTPlayerHandler.
 * Case 16 is a one-second tick that counts toward the channel's tot limit and, for the local user,
 * plays an end tone and starts a ChannelUnlockTask, which in turn schedules case 131. Cases 130,
 * 131 and 132 restart the player through stop and retry calls while it is started. Case 101 fills
 * owner.lockInfo with file paths and snapshots, and the raw-data-end case passes a
 * RecordingSession to finishRecording. Each case catches its own exceptions and logs them.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

class PlayerServiceHandler extends Handler {

    final PTTPlayerHandler owner;

    PlayerServiceHandler(final PTTPlayerHandler handler) {
      super();
      owner = handler;
    }

    @Override
    public void handleMessage(final Message message) {
      Logger.debug(PTTPlayerHandler.class.getSimpleName(), "serviceHandler handleMessage msg="+message);
      switch(message.what) {
        default:
          break;
        case 16:
          try {
            owner.pttContext.playerTotCounting++;
            String userId = (String)message.obj;
            // The counter grows once per tick. With tot 30, ticks 1 to 30 re-post themselves and
            // tick 31 (which is at least tot + 1) ends the chain.
            if(owner.pttContext.playerTotCounting >= owner.pttContext.getChannelInfo().tot + 1) {
              this.removeMessages(16);
              // Only a tick carrying this user's own server id gets the end beep and the unlock
              // request. Ticks for other users just stop counting.
              if (userId != null && userId.equals(owner.pttContext.getServerInfo().userId)) {
                PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.tot_end_song, true);
                (new Thread(new ChannelUnlockTask(this))).start();
              }
            } else if (owner.pttContext.playerTotCounting < owner.pttContext.getChannelInfo().tot + 1) {
              // The copy keeps what and obj, so the next tick carries the same user id, while the
              // original is recycled after dispatch.
              Message next = Message.obtain(message);
              sendMessageDelayed(next, 1000L);
            }
            owner.sendMessageWalkieTalkieHander(message, false);
            break;
          } catch (Exception e) {
            Logger.error(PTTPlayerHandler.class.getSimpleName(), "TOT_COUNTING Exception", e);
          }
          break;
        case 101: {
          Logger.debug(PTTPlayerHandler.class.getSimpleName(), "CAN_WRITE_TRACK");
          try {
            final Bundle bundle = message.getData();
            String lockerId = bundle.getString("lockerId");
            String lockerName = bundle.getString("lockerName");
            String lockedTime = bundle.getString("lockedTime");
            String location = bundle.getString("location");
            owner.saveToDb = true;
            owner.recording = true;
            // fullTimeFormat is shared on the owner, so its time zone is set to GMT before each
            // use.
            owner.fullTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            Date now = new Date();
            String nowText = owner.fullTimeFormat.format(now);
            // The formatted time must contain a space. The part before it names a hidden folder
            // through the "/." prefix, and the part after it becomes the file name with colons
            // turned into underscores, so 03:04:05 becomes 03_04_05.wav. Without a space, index 1
            // throws and the outer catch logs it.
            String folderPath = "/." + nowText.split(" ")[0];
            String fileName = nowText.split(" ")[1].replaceAll(":", "_");
            String folder = PlayerService.storage_path + folderPath;
            String filePath = folder + "/" + fileName + ".wav";
            // The byte count restarts at zero for each new track.
            owner.lockInfo.dataLength = 0;

            try {
              // Clones are stored instead of the live objects. If cloning fails, the trace is
              // printed and the previous value stays.
              owner.lockInfo.serverInfo = owner.pttContext.getServerInfo().clone();
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }

            try {
              owner.lockInfo.channelInfo = owner.pttContext.getChannelInfo().clone();
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }

            owner.lockInfo.filePath = filePath;
            owner.lockInfo.fileName = fileName + ".wav";
            owner.lockInfo.folderPath = folder;
            owner.lockInfo.location = location;
            owner.lockInfo.lockerName = lockerName;
            owner.lockInfo.lockerId = lockerId;
            // With no locker time, the current GMT time is stored and this break leaves the
            // switch, skipping the parsing below.
            if (lockedTime == null || lockedTime.length() == 0) {
              owner.lockInfo.lockedTime = nowText;
              break;
            }

            owner.compactDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

            Date d;
            try {
              // The locker time arrives in compactDateFormat and is re-rendered in fullTimeFormat,
              // so both paths store the same layout. An unparsable value falls back to the current
              // time.
              d = owner.compactDateFormat.parse(lockedTime);
            } catch (ParseException e) {
              e.printStackTrace();
              d = new Date();
            }

            lockedTime = owner.fullTimeFormat.format(d);
            owner.lockInfo.lockedTime = lockedTime;
          } catch (Exception e) {
            Logger.error(PTTPlayerHandler.class.getSimpleName(), "CAN_WRITE_TRACK Exception", e);
          }
          break;
        }
        case 130:
          Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_LOCK_TIMEOUT pttContext.playerIsStarted="+owner.pttContext.playerIsStarted);
          try {
            FileLogger.write("requestLockTimeout", new String[]{"begin"});
            // The lock timeout only acts while the player is started. It stops the player, then
            // stops and restarts the retry handler so that reconnection begins anew.
            if(owner.pttContext.playerIsStarted) {
              owner.pttContext.showToast(R.string.lock_timeout_reconnect, 1);
              owner.pttContext.requestPlayerStop();
              owner.pttContext.retryHandlerStop();
              owner.pttContext.retryHandlerStart();
            }

            FileLogger.write("requestLockTimeout", new String[]{"end"});
          } catch (Exception e) {
            Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_LOCK_TIMEOUT Exception", e);
          }
          break;
        case 131: {
          Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_UNLOCK_TIMEOUT pttContext.playerIsStarted="+owner.pttContext.playerIsStarted);
          try {
            FileLogger.write("requestUnLockTimeout", new String[]{"begin"});
            // Same restart sequence as case 130; nothing happens if the player has already
            // stopped.
            if(owner.pttContext.playerIsStarted) {
              owner.pttContext.showToast(R.string.lock_timeout_reconnect, 1);
              owner.pttContext.requestPlayerStop();
              owner.pttContext.retryHandlerStop();
              owner.pttContext.retryHandlerStart();
            }

            FileLogger.write("requestUnLockTimeout", new String[]{"end"});
          }
          catch (Exception e) {
            Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_LOCK_TIMEOUT Exception", e);
          }
          break;
        }
        case 132:
          Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT pttContext.playerIsStarted="+owner.pttContext.playerIsStarted+", timeout="+(System.currentTimeMillis() - owner.lastUpdateTime));
          try {
            FileLogger.write("receiveDataTimeout", new String[]{"begin", "started=" + owner.pttContext.playerIsStarted, "timeout=" + (System.currentTimeMillis() - owner.lastUpdateTime)});
            if (owner.pttContext.playerIsStarted) {
              // stop the player when no data has arrived for 4 seconds, otherwise check again in a second
              if (4000L <= System.currentTimeMillis() - owner.lastUpdateTime) {
                owner.serviceHandler.removeMessages(132);
                owner.pttContext.showToast(R.string.lock_timeout_reconnect, 1);
                owner.pttContext.requestPlayerStop();
                owner.pttContext.retryHandlerStop();
                owner.pttContext.retryHandlerStart();
              } else {
                owner.serviceHandler.sendEmptyMessageDelayed(132, 1000L);
              }
            }

            FileLogger.write("receiveDataTimeout", new String[]{"end"});
          } catch (Exception e) {
            Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT Exception", e);
          }
          break;

        case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END:
          Logger.debug(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END");
          try {
            RecordingSession session = (RecordingSession)message.obj;
            int volume = PTTAudioManager.getInstance().loadAudioVolume();
            boolean ringerMode = PTTAudioManager.getInstance().isRingerModeNormal();
            int success = 0;
            // success becomes 2 when playback would be inaudible: volume 0, ringer not normal, or
            // the controller muted. For example, volume 5 with a normal ringer and no mute leaves
            // 0.
            if (volume == 0.0F || !ringerMode || owner.pttContext.player.getController().isMuted()) {
              success = 2;
            }

            owner.finishRecording(success, session);
            // Only the inaudible case recomputes the badge count across all channels from the
            // database.
            if (success == 2) {
              PlayerService.pttBadge = owner.pttDbHelper.getBadgeCountOnAllChannel(owner.pttDbHelper.getReadableDatabase());
            }

            owner.sendMessageWalkieTalkieHander(message, true);
          } catch (Exception e) {
            Logger.error(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END Exception", e);
          }
      }

    }
  }
