/*
 * Carries out the timed steps that the lock and session handlers schedule for the group channel,
 * all on this handler's thread. Message 16 counts talk-time seconds; once the channel's tot is
 * reached, it plays the end beep and, if the local user holds the lock, unlocks on a background
 * thread. Message 101 starts a recording by filling channel.lockInfo with server, channel, locker
 * and file details. Message 132 watches a peer's lock and, after 4 seconds without frames, ends
 * the recording and leaves the session. WTAUDIOCAPTURE_RAW_DATA_END hands a finished RecordingInfo
 * to the channel, and 133 gives up a group connection attempt and tells the popup handler.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Handler for 그룹 음성 채널 관리 (녹음, TOT, 타임아웃)
 */
class GroupServiceHandler extends Handler{

    final PTTGroupChannel channel;

    GroupServiceHandler(PTTGroupChannel channel) {
        super();
        this.channel = channel;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug(PTTGroupChannel.class.getSimpleName(),"serviceHandler handleMessage msg=" + msg);
        switch(msg.what) {
            case 16: { // TOT_COUNTING
                try {
                    // The count rises once per delivered 16 message, about once a second. Each
                    // shown path that removes message 16 also resets this count to 0.
                    channel.pttContext.groupTotCounting++;
                    String lockerId = (String) msg.obj;
                    Logger.debug(PTTGroupChannel.class.getSimpleName(),"pttContext.getChannelInfo().tot : " + channel.pttContext.getChannelInfo().tot);
                    // The count stops after tot + 1 ticks. For example, with tot 30, counts 1 to
                    // 30 reschedule, and count 31 arrives about 31 seconds after the lock and ends
                    // the timer.
                    if (channel.pttContext.groupTotCounting >= channel.pttContext.getChannelInfo().tot + 1) {
                        removeMessages(16);
                        // Only the user holding the lock unlocks; for a peer's lock the count just
                        // stops.
                        if ( lockerId != null && lockerId.equals(channel.pttContext.getServerInfo().userId) ) {
                            PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.tot_end_song, true);
                            // The unlock request runs in GroupUnlockTask on its own thread, so
                            // this handler thread is not held up by it.
                            new Thread(new GroupUnlockTask(this)).start();
                        }
                    } else if( channel.pttContext.groupTotCounting < channel.pttContext.getChannelInfo().tot + 1){
                        // Message.obtain(msg) makes a copy because the message being handled is
                        // still in use and cannot be queued again.
                        sendMessageDelayed(Message.obtain(msg),1000);
                    }
                    // Every tick, the last one included, is forwarded to the WalkieTalkie handler.
                    channel.sendMessageWalkieTalkieHander(msg, false);
                }
                catch (Exception e)
                {
                    Logger.error(PTTPlayerHandler.class.getSimpleName(), "TOT_COUNTING Exception", e);
                }
                break;
            }
            case 101: // CAN_WRITE_TRACK
            {
                Logger.debug(PTTGroupChannel.class.getSimpleName(), "CAN_WRITE_TRACK");
                try {
                    Bundle lockData = msg.getData();
                    String lockerIdGroup = lockData.getString("lockerId");
                    String lockerNameGroup = lockData.getString("lockerName");
                    String lockTime2Group = lockData.getString("lockedTime");
                    String geolocationGroup = lockData.getString("location");

                    // Setting recording lets the lock handler start writing captured frames.
                    // Setting writing marks that an end-of-recording must be sent if the channel
                    // is left (message 1104 in the session handler).
                    channel.recording = true;
                    channel.writing = true;

                    // 시스템 저장 경로 생성
                    String currentTime = "";
                    // Folder and file names both use UTC time.
                    channel.timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

                    // 녹음 파일 경로 생성(GMT)
                    Date currentDate = new Date();

                    currentTime= channel.timestampFormat.format(currentDate);

                    // The formatted time is split at its first space. The first part becomes a
                    // dot-prefixed folder under storage_path, and the second part, with colons
                    // turned into underscores, becomes the file name. For example, "day hh:mm:ss"
                    // gives folder "/.day" and file "hh_mm_ss.wav".
                    String folderName = "/."+currentTime.split(" ")[0];
                    String fileName = currentTime.split(" ")[1].replaceAll(":","_");
                    String folderDir = PlayerService.storage_path+folderName;
                    String fileDir = folderDir+"/"+fileName+".wav";

                    // The byte count starts at zero for the new file before frames are written.
                    channel.lockInfo.dataLength = 0;
                    channel.lockInfo.serverName = channel.pttContext.getServerInfo().serverName;
                    channel.lockInfo.serverId = channel.pttContext.getServerInfo().serverId;
                    channel.lockInfo.serverAddress =  WalkieTalkie.getCurrentServerAddress(channel.pttContext.getServerInfo().server_url,"");

                    channel.lockInfo.channelName =  channel.pttContext.getChannelInfo().chName;
                    channel.lockInfo.channelId = channel.pttContext.getChannelInfo().chId;
                    channel.lockInfo.filePath = fileDir;
                    channel.lockInfo.fileName = fileName + ".wav";
                    channel.lockInfo.folderPath = folderDir;
                    channel.lockInfo.location = geolocationGroup;
                    channel.lockInfo.lockerName= lockerNameGroup;
                    channel.lockInfo.lockerId = lockerIdGroup;

                    // 잠금시작 시간
                    if( lockTime2Group != null && lockTime2Group.length() != 0) {
                        channel.displayDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        Date lockDate = null;
                        try {
                            lockDate = channel.displayDateFormat.parse(lockTime2Group);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            lockDate = new Date();
                        }
                        String timeStamp2 = channel.timestampFormat.format(lockDate);
                        channel.lockInfo.lockedTime = timeStamp2;
                    }else {
                        channel.lockInfo.lockedTime = currentTime;
                    }

                } catch (Exception e) {
                    Logger.error(PTTGroupChannel.class.getSimpleName(),"CAN_WRITE_TRACK Exception", e);
                }
                break;
            }
            case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END:
            {
                Logger.debug(PTTGroupChannel.class.getSimpleName(),"WTAUDIOCAPTURE_RAW_DATA_END");
                try {
                    RecordingInfo recInfo = (RecordingInfo) msg.obj;
                    int current = PTTAudioManager.getInstance().loadAudioVolume();
                    boolean isRingerModeNormal = PTTAudioManager.getInstance().isRingerModeNormal();
                    // vol is 2 when the speech could not have been heard (volume 0, ringer not
                    // normal, or group audio muted) and 0 otherwise. finishRecording receives this
                    // value.
                    int vol = (current == 0 || !isRingerModeNormal || channel.pttContext.player.getController().isMuteGroupChannelAudio() ) ? 2 : 0;
                    channel.finishRecording(vol,recInfo);
                    // 음성을 들을 수 없는 상태이면 배지 업데이트
                    if(vol == 2) {
                        // Only unheard recordings trigger a recount of the badge across all
                        // channels.
                        PlayerService.pttBadge = channel.dbHelper.getBadgeCountOnAllChannel(channel.dbHelper.getReadableDatabase());
                    }
                    // Forwarded with true, unlike the tick forwards, which pass false.
                    channel.sendMessageWalkieTalkieHander(msg, true);
                }
                catch (Exception e)
                {
                    Logger.error(PTTGroupChannel.class.getSimpleName(),"WTAUDIOCAPTURE_RAW_DATA_END Exception", e);
                }
                break;

            }
            case 132: { // MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT
                Logger.debug(PTTGroupChannel.class.getSimpleName(),"MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT pttContext.playerIsStarted=" + channel.pttContext.playerIsStarted + ", timeout=" + (System.currentTimeMillis() - channel.timestamp) );
                try {

                    FileLogger.write("receiveDataTimeout", "begin", "started=" + channel.pttContext.playerIsStarted, "timeout=" + (System.currentTimeMillis() - channel.timestamp));

                    // The check acts only while the player is started; otherwise no new 132 is
                    // queued, and the checks stop until a later lock schedules them again.
                    if (channel.pttContext.playerIsStarted) {
                        // Four seconds without a frame counts as the peer's talk having ended. For
                        // example, a last frame 4500 ms ago ends it, while 3900 ms ago re-arms the
                        // check for another second.
                        if (4000 <= (System.currentTimeMillis() - channel.timestamp)) {
                            channel.serviceHandler.removeMessages(132);
                            if (channel.pttContext.getChannelInfo() != null && channel.pttContext.getChannelInfo().isRecordable) { // 송신녹음 Check
                                Message sendmsg;
                                sendmsg = Message.obtain();
                                sendmsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                                sendmsg.obj = channel.lockInfo;
                                // As on unlock, the finished lockInfo goes to the delayed end
                                // message and a new RecordingInfo takes its place at once.
                                channel.serviceHandler.sendMessageDelayed(sendmsg, 500);
                                channel.lockInfo = new RecordingInfo(channel);
                            }

                            // AudioManager Abandon
                            PTTAudioManager.getInstance().abandonAudioFocus();

                            // Tot 타이머 처리
                            channel.serviceHandler.removeMessages(16);
                            channel.pttContext.groupTotCounting = 0;

                            // While connected, the group user is marked with status 1 and the
                            // session is ended with bye, the same steps the session handler takes
                            // for message 100.
                            if (channel.pttContext.getGroupChannel().isGroupChannelConnected()) {
                                channel.pttContext.getMemberInfoList().updateMemberStatus(channel.getGroupChannelUserID(), 1);
                                channel.pttPlayer.bye(channel.pttContext.getServerInfo().userId, channel.pttContext.getUserName());
                            }


                        } else {
                            channel.serviceHandler.sendEmptyMessageDelayed(132, 1000);
                        }
                    }

                    FileLogger.write("receiveDataTimeout", "end");
                } catch(Exception e) {
                    Logger.error(PTTGroupChannel.class.getSimpleName(),"MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT Exception", e);
                }
                break;
            }
            case 133:{ // MSG_GROUP_CONNECT_TIMEOUT

                FileLogger.write("MSG_GROUP_CONNECT_TIMEOUT", "invite timeOut");

                // Only an attempt still in progress is ended; the popup message (134 with the
                // group user's name) and bye follow either way.
                if (channel.getGroupChannelConnecting()) {
                    channel.endGroupChannelConnecting();
                }
                // No popup is sent when no popup handler is registered.
                Handler handler = PTTContextManager.getInstance().getPopupHandler();
                if (null != handler) {
                    Message newMsg = new Message();
                    Bundle bundle = new Bundle();
                    newMsg.what = 134;
                    bundle.putString("userName", channel.getGroupChannelUserName());
                    newMsg.setData(bundle);
                    handler.sendMessage(newMsg);
                }
                channel.bye();
                break;
            }
        }
    }
}
