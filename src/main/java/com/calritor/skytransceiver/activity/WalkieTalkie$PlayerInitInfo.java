package com.calritor.skytransceiver.activity;

import android.content.Context;

import com.calritor.skytransceiver.packet.AuthPacket;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ProvisionInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;

/**
 * Plain holder of public fields. All start null except chPassword, which starts empty rather than
 * null.
 */
public class WalkieTalkie$PlayerInitInfo {
	public Context context = null;
	public ServerInfoPacket curServer = null;
	public ChannelInfoPacket curChannel = null;
	public ProvisionInfoPacket provision = null;
	public AuthPacket authPacket = null;
	public String chPassword = "";
}
