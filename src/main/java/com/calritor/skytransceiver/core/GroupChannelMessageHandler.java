/*
 * Handles group-channel signalling for one PTTGroupChannel. A create response leads to an invite,
 * and the invite response either joins the group or tears the attempt down. Incoming invites are
 * accepted or refused, and notify or end messages update member status, audio mode and the UI.
 * These cases set and clear state on the channel (session id, partner id and name, bIsNotiShow,
 * lockInfo) and on pttContext (member list, group tot counter). Results go to the popup handler
 * and WalkieTalkie's handler when they exist, and to PlayerService for notifications and start or
 * end sounds.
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

class GroupChannelMessageHandler extends Handler {
    final PTTGroupChannel channel;

    GroupChannelMessageHandler(final PTTGroupChannel groupChannel) {
      super();
      channel = groupChannel;
    }

    @Override
    public void handleMessage(Message message) {
      switch(message.what) {
        case 12000: {
          FileLogger.write("CREATE_GROUP_CHANNEL", new String[]{"response create group"});
          Bundle data = message.getData();
          // A failed create invites no one; the connect timeout (133) then ends the attempt.
          if(data.getInt("ResponseCode",0) != PTTGroupChannel.RES_OK) {
            break;
          }
          int groupSessionId = data.getInt("GroupSessionID",0);
          // The session id is stored before inviting because case 12001 compares the invite
          // response's groupID against it.
          channel.setGroupSessionID(groupSessionId);
          FileLogger.write("INVITE_USER", new String[]{"response create group"});
          channel.pttPlayer.invite(channel.groupChannelUserID, channel.pttContext.getServerInfo().userId, channel.pttContext.getUserName());
          break;
        }
        case 12001: {
          Bundle data = message.getData();
          String calleeId = data.getString("CalleeID");
          // Missing strings become empty so that the ack and member-status calls below never
          // receive null ids.
          if(calleeId == null) {
            calleeId = "";
          }

          String callerId = data.getString("CallerID");
          if(callerId == null) {
            callerId = "";
          }

          int groupId = data.getInt("groupID",0);
          int responseCode = data.getInt("ResponseCode",0);
          String responseData = data.getString("ResponseData");
          if(responseData == null) {
            responseData = "";
          }

          FileLogger.write("INVITE_USER", new String[]{"response invite" + responseCode});
          // Success needs code 200 and a groupID equal to the current session. A 200 for another
          // session, for example 9 while the session is 7, takes the failure path. Only code 100
          // is skipped, which leaves the attempt pending.
          if(responseCode != 200 || groupId != channel.pttContext.getGroupChannel().getGroupSessionID()) {
            if(responseCode != 100) {
              FileLogger.write("INVITE_USER", new String[]{"invite fail"});
              if(WalkieTalkie.instance != null) {
                WalkieTalkie.instance.handler.sendEmptyMessage(12002);
              }

              Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();
              if(popupHandler != null) {
                Message failMessage = new Message();
                failMessage.what = 13005;
                Bundle bundle = new Bundle();
                bundle.putString("userName", channel.getGroupChannelUserName());
                failMessage.setData(bundle);
                popupHandler.sendMessage(failMessage);
              }

              // Teardown ends the connecting state, cancels the timeout and clears the session,
              // partner id and partner name, so the next attempt starts from empty state.
              channel.endGroupChannelConnecting();
              channel.cancelTimeoutMessage();
              channel.clearGroupSessionID();
              channel.clearGroupChannelUserID();
              channel.clearGroupChannelUserName();
            }
            break;
          }

          channel.bIsNotiShow = true;
          FileLogger.write("INVITE_USER", new String[]{"invite complete"});
          // The timeout is cancelled before the ack so that it cannot fire later and tear down a
          // channel that has just joined.
          channel.cancelTimeoutMessage();
          channel.pttPlayer.ack(calleeId, callerId, channel.pttContext.getUserName(), "Invited", responseCode, responseData);
          channel.endGroupChannelConnecting();
          // Status 2 is the value every join path sets. Case 12007 sets 1 when the partner's
          // session ends.
          channel.pttContext.getMemberInfoList().updateMemberStatus(calleeId, 2);
          Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();
          if(popupHandler != null) {
            popupHandler.sendEmptyMessage(13001);
          }

          if(WalkieTalkie.instance != null) {
            WalkieTalkie.instance.handler.sendEmptyMessage(13001);
          }

          PlayerService.instance.groupChannelNotify(channel.context.getString(R.string.group_channel_joined, channel.getGroupChannelUserName()));
          PlayerService.instance.playGroupStart();
          // Channel mode change is switched on only when PlayerService.isALLPlay is false.
          if(!PlayerService.isALLPlay) {
            PTTAudioManager.getInstance().setChannelModeChange(true);
          }

          // Drops any pending message 16 tick on serviceHandler and zeroes the group tot counter,
          // so timing starts fresh for the group call.
          channel.serviceHandler.removeMessages(16);
          channel.pttContext.groupTotCounting = 0;
          break;
        }
        case 12002: {
          int groupId = message.getData().getInt("GroupID",0);
          // An end for another session is dropped unless no session is set (0). For example, with
          // current session 7, an end for 9 is ignored, while with session 0 any end is accepted.
          if(channel.getGroupSessionID() != 0 && channel.getGroupSessionID() != groupId) {
            return;
          }

          channel.bIsNotiShow = true;
          Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();
          if(popupHandler != null) {
            popupHandler.sendEmptyMessage(13003);
          }

          if(WalkieTalkie.instance != null) {
            // The incoming message is recycled by the looper after dispatch, so a copy is
            // forwarded instead of the original.
            Message copy = Message.obtain(message);
            WalkieTalkie.instance.handler.sendMessage(copy);
          }

          PlayerService.instance.groupChannelNotify(channel.context.getString(R.string.group_channel_ended, channel.getGroupChannelUserName()));
          // The partner name is cleared only after the notification text above has been built from
          // it.
          channel.clearGroupChannelUserName();
          PlayerService.instance.playGroupEnd();
          PTTAudioManager.getInstance().setChannelModeChange(false);
          break;
        }
        case 12004: {
          Bundle data = message.getData();
          int groupSessionId = data.getInt("GroupSessionID",0);
          String callerId = data.getString("CallerID");
          boolean isStopping = data.getBoolean("IsStopping",false);
          if(callerId == null) {
            callerId = "";
          }

          int lockStatus = channel.pttContext.getCurrentLockStatus();
          String logText = (new StringBuilder("GroupChannelConnecting : ")).append(channel.getGroupChannelConnecting()).append(", GroupChannelConnected : ").append(channel.isGroupChannelConnected()).append(", isGroupAutoEnable : ").append(PlayerService.isGroupAutoEnable).append(", lockStatus : ").append(lockStatus).append(", started : ").append(channel.pttContext.playerIsStarted).append(", isStopping : ").append(isStopping).toString();
          FileLogger.write("INVITED", new String[]{logText});
          // The reply depends on state. If the channel is already connecting or connected, the
          // reply is 486. Otherwise it is 200 only when auto-join is on, the lock is neither
          // locking nor held by me, the player is started, not stopping, and group calls are
          // enabled. Any failing condition gives 489.
          if(!channel.getGroupChannelConnecting() && !channel.isGroupChannelConnected()) {
            if(PlayerService.isGroupAutoEnable) {
              if(lockStatus != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING && lockStatus != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME && channel.pttContext.playerIsStarted && !isStopping && channel.pttContext.isEnableGroupCall()) {
                // Caller, name and session are recorded before answering 200 so that later end
                // messages match this session in cases 12002 and 12007.
                channel.setGroupChannelUserID(callerId);
                channel.setGroupChannelUserName(channel.pttContext.playerInfo.getPlayerName(callerId));
                channel.setGroupSessionID(groupSessionId);
                channel.responseInvite(callerId, groupSessionId, 200);
                break;
              }
            }

            channel.responseInvite(callerId, groupSessionId, 489);
            break;
          }

          channel.responseInvite(callerId, groupSessionId, 486);
          break;
        }
        case 12007: {
          boolean isSessionEnded = true;
          Bundle data = message.getData();
          String userId = data.getString("UserID");
          if(userId == null) {
            userId = "";
          }

          String userName = data.getString("UserName");
          if(userName == null) {
            userName = "";
          }

          int notifiedCode = data.getInt("NotifiedCode",0);
          int groupSessionId = data.getInt("GroupSessionID",0);
          Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();
          String notifyText = "";
          // Code 2 reports a member joining. Any other code counts as a session end only when it
          // is 3 and matches the current session id. Otherwise nothing changes and only the empty
          // notify text is sent at the bottom.
          if(notifiedCode == 2) {
            channel.bIsNotiShow = true;
            FileLogger.write("INVITED", new String[]{"invited end"});
            channel.pttContext.getMemberInfoList().updateMemberStatus(userId, 2);
            if(popupHandler != null) {
              popupHandler.sendEmptyMessage(13002);
            }

            if(WalkieTalkie.instance != null) {
              WalkieTalkie.instance.handler.sendEmptyMessage(13002);
            }

            notifyText = channel.context.getString(R.string.group_channel_joined, userName);
            PlayerService.instance.playGroupStart();
            if(!PlayerService.isALLPlay) {
              PTTAudioManager.getInstance().setChannelModeChange(true);
            }

            channel.serviceHandler.removeMessages(16);
            channel.pttContext.groupTotCounting = 0;
          } else {
            if(notifiedCode != 3 || channel.getGroupSessionID() != groupSessionId) {
              isSessionEnded = false;
            }

            if(isSessionEnded) {
              channel.bIsNotiShow = true;
              // Only when the leaving user is the stored partner does this cancel the receive-data
              // watchdog (132), schedule the recording end and release audio focus.
              if(userId.equals(channel.getGroupChannelUserID())) {
                channel.serviceHandler.removeMessages(132);
                // Recording ends only on recordable channels when another user held the group
                // lock, 500 ms later. lockInfo must be a RecordingInfo, because case 902 casts
                // obj to one. groupLockerId must not be null.
                if(channel.pttContext.getChannelInfo() != null && channel.pttContext.getChannelInfo().isRecordable && !channel.pttContext.groupLockerId.equals(channel.pttContext.getServerInfo().userId)) {
                  Message recordEnd = Message.obtain();
                  recordEnd.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                  recordEnd.obj = channel.lockInfo;
                  channel.serviceHandler.sendMessageDelayed(recordEnd, 500L);
                  // lockInfo is replaced after posting, so the queued message keeps the finished
                  // object while later data goes to a fresh one.
                  channel.lockInfo = new RecordingInfo(channel);
                }

                PTTAudioManager.getInstance().abandonAudioFocus();
                channel.serviceHandler.removeMessages(16);
                channel.pttContext.groupTotCounting = 0;
              }

              channel.pttContext.getMemberInfoList().updateMemberStatus(userId, 1);
              if(popupHandler != null) {
                popupHandler.sendEmptyMessage(13004);
              }

              // When connected, a group lock that this user holds or is taking is released before
              // the session fields are cleared.
              if(channel.pttContext.getGroupChannel().isGroupChannelConnected()) {
                int lockStatus = channel.pttContext.getCurrentLockStatus();
                Logger.debug(this.getClass().getSimpleName(), (new StringBuilder("noti - lockStatus : ")).append(lockStatus).append(", groupID : ").append(groupSessionId).toString());
                if(lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING) {
                  channel.pttContext.player.unlockGroup(channel.pttContext.getServerInfo().userId, channel.pttContext.getUserName());
                }

                channel.clearGroupChannelUserID();
                channel.clearGroupChannelUserName();
                channel.clearGroupSessionID();
                notifyText = channel.context.getString(R.string.group_channel_ended, userName);
                PlayerService.instance.playGroupEnd();
                PTTAudioManager.getInstance().setChannelModeChange(false);
              }

              if(WalkieTalkie.instance != null) {
                WalkieTalkie.instance.handler.sendEmptyMessage(12002);
              }
            }
          }

          // Reached for every 12007, including the cases that changed nothing, where the text is
          // empty.
          PlayerService.instance.groupChannelNotify(notifyText);
        }
      }

    }
  }
