/*
 * Serializable settings record in which most options are kept as strings. Only the group call
 * timeout, encryption and recording settings are numeric or boolean. Defaults are empty strings,
 * -1 for groupCallTOT, false for the flags, "off" for groupCall and an empty codecList.
 */
package com.calritor.skytransceiver.packet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProvisionInfoPacket implements Serializable
{
	public String serverVersion = "";
	public String upgrade = "";
	public String minAppVersion = "";
	public String upgradeURL = "";
	public String vad = "";
	public String keepAliveTime = "";
	public String cellularOnly = "";
	public String GPS = "";
	public String groupCallChannel = "";
	public int    groupCallTOT = -1;
	public boolean groupCallEncrypted = false;
	public boolean groupCallRecordable = false;
	
	public String Homepage = "www.homepage.example";
	public String LocationUpdate = "";
	public String LocationUpdateOption = "";
	public String UserSearchURL = "";
	public String LogoImg = ""; 
	public List codecList = new ArrayList();
	public String wakeLockModels = "";
	public String bluetoothButtonSPPModels = "";
	public String bluetoothButtonBLEModels = "";

	public String groupCall = "off";
}
