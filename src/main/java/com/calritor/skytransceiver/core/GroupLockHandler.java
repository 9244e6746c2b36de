/*
 * Runs on the group channel's message loop and handles three events: raw captured audio frames,
 * the group channel being locked for talking, and the channel being unlocked. Each frame refreshes
 * channel.timestamp, which the 132 check in the service handler compares against. Frames are
 * appended to the recording only after that handler's 101 step has set channel.recording. On lock,
 * the handler stores the locker in pttContext and informs PlayerService; for a peer's lock it also
 * schedules the recording start (101 after 500 ms), the idle check (132 after 1 s) and, when tot
 * is positive, the talk-time counter (16 after 1 s). Unlock reverses this, and every message is
 * then passed on to the WalkieTalkie handler.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

/**
 * Handler for 그룹 채널 발화 권한(Lock/Unlock) 및 수신 음성 데이터 처리
 */
class GroupLockHandler extends Handler{

    final PTTGroupChannel channel;

    GroupLockHandler(PTTGroupChannel channel) {
        super();
        this.channel = channel;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PlayerService.WTAUDIOCAPTURE_RAW_DATA: {
                try {
                    channel.timestamp = System.currentTimeMillis(); // 수신 Timeout Handler 용 시간 갱신
                    // Frames are kept only once the 101 step has set recording, and only on a
                    // recordable channel; otherwise they are dropped.
                    if( channel.recording == true && channel.pttContext.getChannelInfo().isRecordable ) {
                        // The offset and dataLength extras select the valid slice of the capture
                        // buffer into a new array. For example, offset 320 and dataLength 640 copy
                        // bytes 320 to 959. A missing extra reads as 0 from the Bundle.
                        channel.writeAudioFrame(java.util.Arrays.copyOfRange((byte[])msg.obj, msg.getData().getInt("offset"), msg.getData().getInt("offset") + msg.getData().getInt("dataLength")));
                    }
                } catch (Exception e) {
                    // A failure on one frame is logged and that frame is skipped; the message is
                    // still forwarded at the end.
                    Logger.error(PTTGroupChannel.class.getSimpleName(),"WTAUDIOCAPTURE_RAW_DATA Exception", e);
                }
                break;
            }
            case PoaConst.MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED: {
                Logger.debug(PTTGroupChannel.class.getSimpleName(),"MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED");
                try {

                    FileLogger.write("GROUP_LOCKED", "begin");


                    Bundle bundle = msg.getData();
                    // Each extra is read as a CharSequence and turned into a String, or left null
                    // when absent, so a missing field shows as null in the log below.
                    String success = ( bundle.getCharSequence("success")!=null )?bundle.getCharSequence("success").toString():null;
                    String lockerId = ( bundle.getCharSequence("lockerId")!=null )?bundle.getCharSequence("lockerId").toString():null;
                    String lockerName = ( bundle.getCharSequence("userName")!=null )?bundle.getCharSequence("userName").toString():null;
                    String lockedTime = ( bundle.getCharSequence("lockedTime")!=null )?bundle.getCharSequence("lockedTime").toString():null;
                    String location = ( bundle.getCharSequence("location")!=null )?bundle.getCharSequence("location").toString():null;


                    Logger.debug(PTTGroupChannel.class.getSimpleName(),"MESSAGE_ON_MODEL2_CHANNEL_LOCKED success=" + success + ", lockerId=" + lockerId + ", lockerName=" + lockerName + ", location=" + location);

                    // Only an explicit success of "true" applies the lock; null or any other value
                    // changes nothing beyond the begin and end log lines.
                    if ("true".equals(success)) {

                        // The stored locker is what the session handler later compares with the
                        // local user id to decide whether a recording must be ended.
                        channel.pttContext.groupLockerId = lockerId;
                        channel.pttContext.groupLockerName = lockerName;
                        channel.pttContext.groupLockerLocation = location;

                        PlayerService.instance.playerLock(bundle, channel.pttContext, true, lockerId, lockerName);

                        /** 좀비 패킷 체크 시스템 **/
                        channel.serviceHandler.removeMessages(132);
                        // 내가 발화권 Lock 상태이면 NO
                        if (!lockerId.equals(channel.pttContext.getServerInfo().userId)) {
                            // For another user's lock on a recordable channel, recording is set up
                            // by message 101 half a second later, with the lock details copied
                            // into a new Bundle. The local user's own lock is never recorded here.
                            if (channel.pttContext.getChannelInfo().isRecordable) { // 송신녹음 Check
                                Bundle b = new Bundle();
                                b.putString("lockerId",lockerId);
                                b.putString("lockerName",lockerName);
                                b.putString("lockedTime",lockedTime);
                                b.putString("location",location);
                                Message sendmsg;
                                sendmsg = Message.obtain();
                                sendmsg.what = 101; // CAN_WRITE_TRACK
                                sendmsg.setData(b);
                                channel.serviceHandler.sendMessageDelayed(sendmsg, 500);
                            }
                            // Starts the idle check. Message 132 re-arms itself every second until
                            // no frame has refreshed timestamp for 4 seconds. The removal just
                            // before keeps at most one check pending.
                            channel.serviceHandler.sendEmptyMessageDelayed(132, 1000);
                            // Seeds timestamp so the first check measures from this lock and not
                            // from a frame of an earlier one.
                            channel.timestamp = System.currentTimeMillis(); // 첫 수신 시간 저장
                        }

                        // AudioManager Request
                        PTTAudioManager.getInstance().requestAudioFocus();

                        // A tot of 0 or less means no talk-time limit. Otherwise message 16 counts
                        // once a second and carries the locker id, so the counter can tell whether
                        // the local user must be unlocked.
                        if (0 < channel.pttContext.getChannelInfo().tot) {
                            Message msgTot = Message.obtain();
                            msgTot.what = 16; // TOT_COUNTING
                            msgTot.obj = lockerId;
                            channel.serviceHandler.sendMessageDelayed(msgTot, 1000);
                        }

                        // UI update
                        if (WalkieTalkie.instance != null && channel.isGroupChannelConnected() == true) {
                            // The UI is updated only while the activity exists and the group
                            // channel is connected; msg.what lets it tell a lock from an unlock.
                            WalkieTalkie.instance.setUILockChannel(channel.pttContext, msg.what, lockerId, lockerName, location);
                        }
                    }

                    FileLogger.write("GROUP_LOCKED", "end");


                } catch(Exception e){
                    // Any failure in the lock steps is logged here, and the message is still
                    // forwarded below.
                    Logger.error(PTTGroupChannel.class.getSimpleName(),"MESSAGE_ON_MODEL2_CHANNEL_LOCKED Exception", e);
                }
                break;
            }
            case PoaConst.MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED: {
                Logger.debug(PTTGroupChannel.class.getSimpleName(),"MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED + groupConnected : " + channel.isGroupChannelConnected());
                try {

                    FileLogger.write("GROUP_UNLOCKED", "begin");


                    String lockerId = (msg.getData().getCharSequence("lockerId")!=null)?msg.getData().getCharSequence("lockerId").toString():null;
                    String lockerName = (msg.getData().getCharSequence("userName")!=null)?msg.getData().getCharSequence("userName").toString():null;

                    Logger.debug(PTTGroupChannel.class.getSimpleName(),"MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED lockerId=" + lockerId + ", lockerName=" + lockerName);
                    // On unlock the last locker's id and name stay in pttContext; only the
                    // location is cleared.
                    channel.pttContext.groupLockerId = lockerId;
                    channel.pttContext.groupLockerName = lockerName;
                    channel.pttContext.groupLockerLocation = "";
                    PlayerService.instance.playerUnlock(msg.getData(), channel.pttContext, true, lockerId);

                    /** 좀비 패킷 체크 시스템 **/
                    channel.serviceHandler.removeMessages(132);
                    // Recording ends only for a peer's lock on a recordable channel, matching the
                    // 101 step queued on lock. The finished RecordingInfo is passed to
                    // WTAUDIOCAPTURE_RAW_DATA_END after 500 ms.
                    if (channel.pttContext.getChannelInfo() != null && channel.pttContext.getChannelInfo().isRecordable) { // 송신녹음 Check
                        if(!lockerId.equals(channel.pttContext.getServerInfo().userId)) {
                            Message sendmsg;
                            sendmsg = Message.obtain();
                            sendmsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                            sendmsg.obj = channel.lockInfo;
                            channel.serviceHandler.sendMessageDelayed(sendmsg, 500);
                            // Replacing lockInfo straight after queueing lets the delayed end
                            // message keep the finished object, while any new lock fills a fresh
                            // one.
                            channel.lockInfo = new RecordingInfo(channel);
                        }
                    }

                    // AudioManager Abandon
                    PTTAudioManager.getInstance().abandonAudioFocus();

                    // Tot 타이머 처리
                    channel.serviceHandler.removeMessages(16);
                    // The counter is reset together with removing pending 16 messages, so the next
                    // lock counts from zero.
                    channel.pttContext.groupTotCounting = 0;

                    // UI update
                    if (WalkieTalkie.instance != null && channel.isGroupChannelConnected() == true) {
                        WalkieTalkie.instance.setUILockChannel(channel.pttContext, msg.what, lockerId, lockerName, "");
                    }

                    FileLogger.write("MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED", "end");

                } catch(Exception e) {
                    Logger.error(PTTGroupChannel.class.getSimpleName(),"MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED Exception", e);
                }
                break;
            }
        }

        // Runs after every case, including message types not handled above. It passes false,
        // whereas the service handler passes true for the end of recording.
        channel.sendMessageWalkieTalkieHander(msg, false);

    }
}
