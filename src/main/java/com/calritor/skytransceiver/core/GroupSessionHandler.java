/*
 * Handles the end of a group session and leaving the group channel. Message 100 acts only when its
 * userId matches the group channel's user. It ends a peer's recording, or releases a lock the
 * local user holds or is taking, then drops audio focus and the talk-time counter and says bye
 * while still connected. Message 1104 clears the stored locker, cancels pending 132, 101 and 16
 * messages, and ends an open recording. It then starts a fresh RecordingInfo, clears the session
 * id and resets the lock UI.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.calritor.skytransceiver.service.PlayerService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;

/**
 * Handler for 그룹 음성 채널 세션 관리
 */
class GroupSessionHandler extends Handler{

    final PTTGroupChannel channel;

    GroupSessionHandler(PTTGroupChannel channel) {
        super();
        this.channel = channel;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                String UserID = "";
                Bundle bundle = msg.getData();
                // A missing userId becomes an empty string, so the comparison below never sees
                // null.
                UserID = (bundle.getString("userId") != null) ? bundle.getString("userId") : "";
                if(  UserID.equals(channel.getGroupChannelUserID()) == true ) {

                    // 좀비 패킷 체크 타이머 삭제
                    channel.serviceHandler.removeMessages(132);

                    // 그룹 채널 락 상태일 때 채널 언락 동작 처리
                    int lockState = channel.pttContext.getCurrentLockStatus();
                    // The recording is ended only when someone other than the local user holds the
                    // lock. Otherwise, a lock held or being taken by the local user is released
                    // through the player.
                    if (channel.pttContext.getChannelInfo() != null && channel.pttContext.getChannelInfo().isRecordable // 송신녹음 Check
                            && !channel.pttContext.groupLockerId.equals(channel.pttContext.getServerInfo().userId)) {
                        Message sendmsg;
                        sendmsg = Message.obtain();
                        sendmsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                        sendmsg.obj = channel.lockInfo;
                        channel.serviceHandler.sendMessageDelayed(sendmsg, 500);
                        // The finished lockInfo stays with the delayed end message, while a new
                        // one is created for later locks.
                        if ( channel.lockInfo != null ) channel.lockInfo = new RecordingInfo(channel);
                    }
                    else {
                        if( lockState == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME || lockState == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING ) {
                            channel.pttContext.player.unlockGroup(channel.pttContext.getServerInfo().userId,channel.pttContext.getUserName());
                        }
                    }

                    // AudioManager Abandon
                    PTTAudioManager.getInstance().abandonAudioFocus();

                    // Tot 타이머 처리
                    channel.serviceHandler.removeMessages(16);
                    channel.pttContext.groupTotCounting = 0;

                    if( channel.pttContext.getGroupChannel().isGroupChannelConnected() ) {
                        channel.pttContext.getMemberInfoList().updateMemberStatus(UserID,1);
                        channel.pttPlayer.bye(channel.pttContext.getServerInfo().userId, channel.pttContext.getUserName());
                    }
                }
                break;
            }
            case 1104: {
                // 그룹채널아웃 : UI 초기화 포함
                channel.pttContext.groupLockerId = "";
                channel.pttContext.groupLockerName = "";
                channel.pttContext.groupLockerLocation = "";

                /** 좀비 패킷 체크 시스템 **/
                channel.serviceHandler.removeMessages(132);
                // Removing a pending 101 keeps a recording that had not yet started from starting
                // after the channel is left.
                channel.serviceHandler.removeMessages(101);
                // The writing flag, set by the 101 step, decides whether an end-of-recording must
                // still be sent.
                if ( channel.writing ) {
                    Message sendmsg;
                    sendmsg = Message.obtain();
                    sendmsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                    sendmsg.obj = channel.lockInfo;
                    channel.serviceHandler.sendMessageDelayed(sendmsg, 500);
                }

                // Tot 타이머 처리
                channel.serviceHandler.removeMessages(16);
                channel.pttContext.groupTotCounting = 0;

                // A null lockInfo is left null here; otherwise it is replaced so the delayed end
                // message keeps the old one.
                if ( channel.lockInfo != null ) {
                    channel.lockInfo = null;
                    channel.lockInfo = new RecordingInfo(channel);
                }

                if( channel.pttContext != null && channel.pttContext.getGroupChannel().isGroupChannelConnected() ) {
                    channel.pttContext.getGroupChannel().clearGroupSessionID();
                }

                if (WalkieTalkie.instance != null) {
                    WalkieTalkie.instance.setUILockChannel(channel.pttContext, msg.what, "", "","");
                }
                break;
            }
        }
    }
}
