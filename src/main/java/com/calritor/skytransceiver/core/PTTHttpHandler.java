/*
 * Carries out the steps after a successful channel-info authentication for one PTT context and
 * reports failures to the WalkieTalkie screen. onChannelInfoAuth pushes the server info and
 * configuration to all contexts, sets GPS from the server's provision data and stores the server
 * URL and, in server mode, the login details. It then picks a channel, sets the user name,
 * restarts location and forwards the message to the screen. Replies arrive through a
 * PTTHttpResponseHandler built with this object.
 */
package com.calritor.skytransceiver.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.location.PTTLocationManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ProvisionInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

public class PTTHttpHandler {
	private static PTTHttpHandler instance = null;
	
	Context context;
	PTTContext pttContext;
	
	Handler handler;
	
	public PTTHttpHandler(Context context, PTTContext pttContext) {
		handler = new PTTHttpResponseHandler(PTTHttpHandler.this);
		this.context = context;
		this.pttContext = pttContext;
	}
	
	final void onChannelInfoAuth(Message msg, IxnoNor stmConfig) {
		PTTContextManager.getInstance().setServerInfoAll(pttContext.getServerInfo());
		PTTContextManager.getInstance().setStmConfigInfoAll(stmConfig);
		
		// The previous URL is read before the next line saves the current one; in the other order
		// the two would always match and the server-change branch could never run.
		applyDefaultGps(pttContext.getServerInfo().server_url, PlayerService.loadConnectedServerUrl(context, ""), stmConfig.provisionInfoPacket);
		
		PlayerService.saveConnectedServerUrl(context, pttContext.getServerInfo().server_url);
		if ((PlayerService.MODE_SERVER == PlayerService.nMode) && PlayerService.isRequestLogin) {	
			PlayerService.saveRequestLoginInfo(context, PlayerService.requestUserId, PlayerService.requestUserPwdHashed, 
					PlayerService.requestUserIp, PlayerService.requestUserPort, PlayerService.requestUserIdSaved, 
					PlayerService.requestUserPwSaved, PlayerService.requestIsAutoLogin);
		}
		
		boolean isStartChannel = false;
		// With an empty channel list nothing is started and no channel list is shown, so
		// isStartChannel stays false.
		if (pttContext.getStmConfig().channelInfoList.size() > 0) {
			if (pttContext.getChannelInfo() != null) {
				// The channel is looked up again by chUrl in the new list. If it is missing the
				// auto-connect channel is used; if that is missing too, the old channel info is
				// kept and started anyway.
				ChannelInfoPacket channelInfo = pttContext.findChannelFromChUrl(pttContext.getChannelInfo().chUrl);
				if (channelInfo != null) {
					pttContext.setChannelInfo(channelInfo);
				} else {
					ChannelInfoPacket autoChannelInfo = pttContext.getAutoConnectChannelInfoPacket();
					if (autoChannelInfo != null) {
						pttContext.setChannelInfo(autoChannelInfo);
					}
				}
				
				isStartChannel = pttContext.startChannel();
			} else {
				ChannelInfoPacket autoChannelInfo = pttContext.getAutoConnectChannelInfoPacket();
				if (autoChannelInfo != null) {
					pttContext.setChannelInfo(autoChannelInfo);
					isStartChannel = pttContext.startChannel();
				} else {
					// The channel list opens only for the current context, so a background context
					// can't open it.
					if (PTTContextManager.getInstance().isCurrentPTTContext(pttContext)) {
						WalkieTalkie.popupChannelList();
					}
				}
			}
		}
		
		Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_CHANNEL_INFO_AUTH isStartChannel=" + isStartChannel);
		
		// A non-empty profile name is applied to every context. Otherwise random user IDs are made
		// for all contexts, and the random name is used only when no name is set yet.
		if (null != pttContext.getStmConfig().profileInfoPacket.userName && pttContext.getStmConfig().profileInfoPacket.userName.length() > 0) {
			PTTContextManager.getInstance().setUserNameAll(pttContext.getStmConfig().profileInfoPacket.userName);
		} else {
			PTTContextManager.getInstance().setRandomUserIdAll();
			if (pttContext.getPTTInfo().userName == null || pttContext.getPTTInfo().userName.isEmpty()) {
				PTTContextManager.getInstance().setUserNameAll(pttContext.getPTTInfo().userNameRandom);
			}
		}
		
		// Disconnecting before connecting makes location restart under the new settings.
		PTTLocationManager.getInstance().disconnectLocation();
		PTTLocationManager.getInstance().connectLocation();
		
        // The incoming message is reused with what set to 0 before it is passed on.
        msg.what = 0;
        PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);	
	}
	
	/*channel auth 시 서버 변경 여부에 따라서 gps on off*/
	private void applyDefaultGps(String currentServerUrl, String prevServerUrl, ProvisionInfoPacket provisionInfoPacket) {
		boolean settingGPS = false;
		
		Logger.debug(getClass().getSimpleName(), "settingDefaultGPS - currentServerUrl=" + currentServerUrl
				+ ", prevServerUrl=" + prevServerUrl + ", PlayerService.isGpsOn=" + PlayerService.isGpsOn);
		// On the same server "disable" forces GPS off and any other value keeps the current
		// choice. On a new server only "on" turns it on: with GPS "off" and a changed URL the
		// result is false.
		if (currentServerUrl.equals(prevServerUrl) == true) { // GPS 설정 변경하지 않음
			if ("disable".equalsIgnoreCase(provisionInfoPacket.GPS)) {
				settingGPS = false;
			} else {
				settingGPS = PlayerService.isGpsOn;
			}
		} else { // 기본 GPS 설정 따라감
			if ("on".equalsIgnoreCase(provisionInfoPacket.GPS)) {
				settingGPS = true;
			} else {
				settingGPS = false;
			}
		}
		Logger.debug(getClass().getSimpleName(), "settingDefaultGPS - provisionInfoPacket.GPS=" + provisionInfoPacket.GPS + ", settingGPS=" + settingGPS +
				", PlayerService.isGpsOn=" + PlayerService.isGpsOn);
		// Settings are saved and the service is told only when the value changes; 201 is sent for
		// on and 200 for off.
		if (PlayerService.isGpsOn != settingGPS) {
			PlayerService.isGpsOn = settingGPS;
			CommonPopup.saveLocationSettings(context);
			if (PlayerService.isGpsOn) {
				PlayerService.instance.serviceHandler.sendEmptyMessage(201);
			} else {
				PlayerService.instance.serviceHandler.sendEmptyMessage(200);
			}
		}
	}
	
	public Handler getHander() {
		return handler;
	}
	
	public void sendResponseFailMessage(int arg1, int arg2) {
		Logger.debug(getClass().getSimpleName(), "sendResponseFailMessage WalkieTalkie.instance=" + WalkieTalkie.instance);
		if (WalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(pttContext)) {
			// what is -1 and arg1 and arg2 are passed through unchanged; the message is dropped
			// unless the screen exists and this context is current.
			Message message = Message.obtain(null, -1);
			message.arg1 = arg1;
			message.arg2 = arg2;
			
			WalkieTalkie.instance.handler.sendMessage(message);
		}		
	}
}
