/*
 * Turns the controller's group-call callbacks into messages for the group channel's own handler,
 * not the player's handler. Each code sits between 12000 and 12007, and its Bundle holds the
 * fields that callback forwards. Most callbacks follow the same steps: log every argument to the
 * file log, build a Message, then send it only when pttContext, its group channel and that
 * channel's handler are all non-null, and drop it otherwise. OnCanceled does nothing, OnAck sends
 * an empty 12006, and OnNotify forwards only while the group channel reports itself connected.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnGroupListener;
import com.calritor.skytransceiver.util.FileLogger;

class GroupChannelRelay implements OnGroupListener {
    final PTTPlayer player;

    GroupChannelRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override
    public void OnAck(String receiverID, String requestID, String requesterName, int groupID, String command, int responseCode, String responseData) {
        FileLogger.write("===========================\n OnAck", "\n receiverID : " + receiverID + "\n requestID : " + requestID + "\n requesterName : " + requesterName + "\n groupID : " + groupID + "\n command : " + command + "\n responseCode : " + responseCode + "\n===========================");
        if (this.player.pttContext != null && this.player.pttContext.getGroupChannel() != null && this.player.pttContext.getGroupChannel().getHandler() != null) {
            // No arguments reach the handler for an ack, only the code 12006; the fields appear
            // only in the log and responseData appears nowhere.
            this.player.pttContext.getGroupChannel().getHandler().sendEmptyMessage(12006);
        }
    }

    /**
     * Cancellation is ignored entirely: nothing is logged and nothing is sent.
     */
    @Override
    public void OnCanceled(String receiverID, String calleeID, String calleeName, int groupSessionID) {
    }

    @Override
    public void OnInvited(String calleeID, String callerID, String sessionName, int groupID) {
        // sessionName is logged but never forwarded; the Bundle carries only the caller id, the
        // group id under the key GroupSessionID, and the stopping flag.
        FileLogger.write("===========================\n OnInvited", "\n callerID : " + callerID + "\n calleeID : " + calleeID + "\n calleeName : " + sessionName + "\n groupID : " + groupID + "\n===========================");
        Message msg = new Message();
        Bundle data = new Bundle();
        msg.what = 12004;
        data.putString("CallerID", callerID);
        data.putInt("GroupSessionID", groupID);
        // IsStopping copies the player's stopping flag as it is at this moment; StopTask holds
        // that flag true only while it tears down the controller.
        data.putBoolean("IsStopping", this.player.stopping);
        msg.setData(data);
        // The message is built before these checks, so a missing context, channel or handler
        // simply drops it.
        if (this.player.pttContext == null || this.player.pttContext.getGroupChannel() == null || this.player.pttContext.getGroupChannel().getHandler() == null) {
            return;
        }
        this.player.pttContext.getGroupChannel().getHandler().sendMessage(msg);
    }

    @Override
    public void OnNotify(String receiverID, int groupID, int notifiedCode, String userID, String userName) {
        FileLogger.write("===========================\n OnNotify", "\n receiverID : " + receiverID + "\n groupID : " + groupID + "\n notifiedCode : " + notifiedCode + "\n userID : " + userID + "\n userName : " + userName + "\n===========================");
        // Notifications are forwarded only while the group channel reports it is connected;
        // otherwise they are just logged.
        if (this.player.pttContext != null && this.player.pttContext.getGroupChannel() != null && this.player.pttContext.getGroupChannel().isGroupChannelConnected()) {
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.what = 12007;
            data.putString("UserID", userID);
            data.putString("UserName", userName);
            data.putInt("NotifiedCode", notifiedCode);
            data.putInt("GroupSessionID", groupID);
            msg.setData(data);
            // The context and channel are checked a second time here, and the handler for the
            // first time, before sending.
            if (this.player.pttContext == null || this.player.pttContext.getGroupChannel() == null || this.player.pttContext.getGroupChannel().getHandler() == null) {
                return;
            }
            this.player.pttContext.getGroupChannel().getHandler().sendMessage(msg);
        }
    }

    @Override
    public void OnReponseCancel(String callerID, String calleeID, int groupID, int responseCode, String responseData) {
        FileLogger.write("===========================\n OnReponseCancel", "\n callerID : " + callerID + "\n calleeID : " + calleeID + "\n groupID : " + groupID + "\n responseCode : " + responseCode + "\n===========================");
        Message msg = new Message();
        Bundle data = new Bundle();
        // A cancel response forwards only its response code; the ids go only to the log and
        // responseData goes nowhere.
        msg.what = 12003;
        data.putInt("ResponseCode", responseCode);
        msg.setData(data);
        if (this.player.pttContext == null || this.player.pttContext.getGroupChannel() == null || this.player.pttContext.getGroupChannel().getHandler() == null) {
            return;
        }
        this.player.pttContext.getGroupChannel().getHandler().sendMessage(msg);
    }

    @Override
    public void OnResponseBye(String senderID, String senderName, int groupSessionID) {
        FileLogger.write("===========================\n OnResponseBye", "\n senderID : " + senderID + "\n senderName : " + senderName + "\n groupID : " + groupSessionID + "\n===========================");
        Message msg = new Message();
        Bundle data = new Bundle();
        // This callback alone stores the group session id under the key GroupID rather than
        // GroupSessionID.
        data.putInt("GroupID", groupSessionID);
        msg.what = 12002;
        msg.setData(data);
        if (this.player.pttContext != null && this.player.pttContext.getGroupChannel() != null && this.player.pttContext.getGroupChannel().getHandler() != null) {
            this.player.pttContext.getGroupChannel().getHandler().sendMessage(msg);
        }
    }

    @Override
    public void OnResponseCreateGroup(String userID, String userName, int groupID, int responseCode, String responseData) {
        FileLogger.write("===========================\n OnResponseCreateGroup", "\n userID : " + userID + "\n userName : " + userName + "\n groupID : " + groupID + "\n responseCode : " + responseCode + "\n===========================");
        Message msg = new Message();
        Bundle data = new Bundle();
        // A create-group result carries the response code and the new group's id under
        // GroupSessionID.
        msg.what = 12000;
        data.putInt("ResponseCode", responseCode);
        data.putInt("GroupSessionID", groupID);
        msg.setData(data);
        if (this.player.pttContext == null || this.player.pttContext.getGroupChannel() == null || this.player.pttContext.getGroupChannel().getHandler() == null) {
            return;
        }
        this.player.pttContext.getGroupChannel().getHandler().sendMessage(msg);
    }

    @Override
    public void OnResponseInvite(String callerID, String calleeID, int groupID, int responseCode, String responseData) {
        FileLogger.write("===========================\n OnResponseInvite", "\n callerID : " + callerID + "\n calleeID : " + calleeID + "\n groupID : " + groupID + "\n responseCode : " + responseCode + "\n===========================");
        Message msg = new Message();
        Bundle data = new Bundle();
        // The invite response is the only callback here that forwards responseData, and it uses
        // the lowercase key groupID for the group id.
        msg.what = 12001;
        data.putString("CallerID", callerID);
        data.putString("CalleeID", calleeID);
        data.putInt("groupID", groupID);
        data.putInt("ResponseCode", responseCode);
        data.putString("ResponseData", responseData);
        msg.setData(data);
        if (this.player.pttContext == null || this.player.pttContext.getGroupChannel() == null || this.player.pttContext.getGroupChannel().getHandler() == null) {
            return;
        }
        this.player.pttContext.getGroupChannel().getHandler().sendMessage(msg);
    }
}
