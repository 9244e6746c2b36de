/*
 * Turns XML replies from the push-to-talk server into packet objects: a success flag, error
 * details, service lists (from an HTTP reply or a UDP reply), channel configuration, buddy and
 * user-search lists, and OTP data. Most public methods wrap the text in an xmlParser rooted at
 * "message", read header/isError, and build a result only when that flag matches;
 * parserServerInfoList, parserUDPServerInfoList and parserChannelInfo skip that check. The two
 * channel methods share parserStmChannelInfo, which fills one IxnoNor and sorts its channels with
 * the shared channelComparator. Each public method catches and logs its own exceptions, so callers
 * get null, false, an empty list or a partly filled result instead of an exception.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.xmlParser;
import com.calritor.skytransceiver.packet.BuddyPacket;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ErrorInfo;
import com.calritor.skytransceiver.packet.OTPInfo;
import com.calritor.skytransceiver.packet.SearchUser;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no per-call parse state; each method builds fresh result objects. Only the singleton
 * reference and the comparator live across calls.
 */
public class PTTParserManager {
	/**
	 * Stays null until the first getInstance call creates the manager.
	 */
	private static PTTParserManager instance = null;

	/**
	 * Raw Comparator built once per manager, with a reference to it, and reused for every channel
	 * sort in parserStmChannelInfo.
	 */
	Comparator channelComparator = new ChannelNoComparator(this);
	
	/**
	 * Creates the manager on first use and hands back that same object on every later call.
	 */
	public static PTTParserManager getInstance()
	{
		if(instance == null)
			instance = new PTTParserManager();
		
		return instance;
	}
	
	/**
	 * Reports success only when header/isError reads "n". Any other value, such as "y" or an empty
	 * string, gives false. A reply that cannot be parsed down to that node throws inside the try
	 * and also gives false, so false does not say which case occurred.
	 */
	public boolean parserDefault(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserDefault");
		
		boolean bResult = false;
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser headerParser = messageParser.getNod("header");
			String nIsError = headerParser.getNod("isError").getContent();

			// equalsIgnoreCase makes "N" count as success as well as "n".
			if(nIsError.equalsIgnoreCase("n"))
				bResult = true;
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserDefault Exception", e);
		}
		
		return bResult;
	}
	
	/**
	 * Counterpart of parserDefault. It builds an ErrorInfo only when isError is "y" in either case
	 * and a response node exists, taking code and message with "" as the fallback for absent
	 * children. A success reply, a missing response or a parse failure all return null.
	 */
	public ErrorInfo parserErrorInfo(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserErrorInfo");
		
		ErrorInfo errorInfo = null;
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser headerParser = messageParser.getNod("header");
			String nIsError = headerParser.getNod("isError").getContent();
			
			if(nIsError.equalsIgnoreCase("y"))
			{
				xmlParser responseParser = messageParser.getNod("response");

				if(responseParser != null) {
					errorInfo = new ErrorInfo();
					errorInfo.code = responseParser.getChildNodString("code", "");
					errorInfo.message = responseParser.getChildNodString("message", "");
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserErrorInfo Exception", e);
		}
		
		return errorInfo;
	}
	
	/**
	 * Reads message/response/Services and turns each Service node into a ServerInfoPacket, in
	 * document order. Unlike the header-checking methods it never looks at isError. The list is
	 * created before the try, so the caller always gets a list: empty if parsing fails early, or
	 * holding the services read before an exception part way through.
	 */
	public List parserServerInfoList(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserServerInfoList");
		
		List serverInfoList = new ArrayList();
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser responseParser = messageParser.getNod("response");
			xmlParser servicesParser = responseParser.getNod("Services");

			// response and Services are both required. If either lookup yields null, the next
			// chained call throws, and the empty list is returned after logging.
			List serviceList = servicesParser.getNods("Service");
			
			Iterator it = serviceList.iterator();
			
			while(it.hasNext())
			{
				xmlParser i = null;
				xmlParser serviceParser = (xmlParser)it.next();
				
				ServerInfoPacket serverInfoPacket = new ServerInfoPacket();
				
				// Text children fall back to "". authType and required are attributes of the
				// Service element itself, not child nodes, and required falls back to 0.
				serverInfoPacket.serverId = serviceParser.getChildNodString("ID", "");
				serverInfoPacket.server_name = serviceParser.getChildNodString("Name", "");
				serverInfoPacket.auth_level = serviceParser.getChildNodString("AuthLevel", "");
				serverInfoPacket.server_url = serviceParser.getChildNodString("URL", "");
				serverInfoPacket.server_description = serviceParser.getChildNodString("Description", "");
				serverInfoPacket.authType = serviceParser.getAttrString("authType", "");
				serverInfoPacket.nMinVersion = serviceParser.getAttrInteger("required", 0);

				// Each NameLocal child is stored under its lang attribute; one with no lang
				// attribute goes under the key "".
				List serverNameLocalList = serviceParser.getNods("NameLocal");
				if(serverNameLocalList != null)
				{
					Iterator itServerNameLocal = serverNameLocalList.iterator();
					while(itServerNameLocal.hasNext())
					{
						i = (xmlParser)itServerNameLocal.next();
						serverInfoPacket.serverNameLocal.put(i.getAttrString("lang", ""), i.getContent());
					}
				}
				
				// DescriptionLocal children are keyed by lang in the same way as NameLocal.
				List serverDescriptionLocalList = serviceParser.getNods("DescriptionLocal");
				if(serverDescriptionLocalList != null)
				{
					Iterator itServerDescriptionLocal = serverDescriptionLocalList.iterator();
					while(itServerDescriptionLocal.hasNext())
					{
						i = (xmlParser)itServerDescriptionLocal.next();
						serverInfoPacket.serverDescriptionLocal.put(i.getAttrString("lang", ""), i.getContent());
					}
				}
				
				// When the Notification node is absent, notification and notificationIndex keep
				// the values the ServerInfoPacket was constructed with.
				i = serviceParser.getNod("Notification");
				if(i != null)
				{
					serverInfoPacket.notification = i.getContent();
					serverInfoPacket.notificationIndex = i.getAttrInteger("index", 0);
				}
				
				// NotificationLocal is read as a single node here, unlike NameLocal, so it fills
				// scalar fields: its text, index (falling back to 0) and lang (falling back to
				// "").
				i = serviceParser.getNod("NotificationLocal");
				if(i != null)
				{
					serverInfoPacket.notificationLocal = i.getContent();
					serverInfoPacket.notificationLocalIndex = i.getAttrInteger("index", 0);
					serverInfoPacket.notificationLocalLang = i.getAttrString("lang", "");
				}
				
				serverInfoList.add(serverInfoPacket);
			}
			
			// The field dump runs only when debug logging is enabled, and it runs after the whole
			// list is built.
			if(Logger.isDebugEnabled())
			{
				Logger.debug(getClass().getSimpleName(), "##########################################");
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "ServerInfoPacket");
			
				Iterator itServerInfo = serverInfoList.iterator();
				while(itServerInfo.hasNext())
				{
					ServerInfoPacket serverInfoPacket = (ServerInfoPacket)itServerInfo.next();
					
					Logger.debug(getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.serverId="+serverInfoPacket.serverId);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.server_name="+serverInfoPacket.server_name);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.auth_level="+serverInfoPacket.auth_level);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.server_url="+serverInfoPacket.server_url);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.server_description="+serverInfoPacket.server_description);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.authType="+serverInfoPacket.authType);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.nMinVersion="+serverInfoPacket.nMinVersion);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.serverNameLocal.size()="+serverInfoPacket.serverNameLocal.size());
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.serverDescriptionLocal.size()="+serverInfoPacket.serverDescriptionLocal.size());
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notification="+serverInfoPacket.notification);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationIndex="+serverInfoPacket.notificationIndex);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationLocal="+serverInfoPacket.notificationLocal);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationLocalIndex="+serverInfoPacket.notificationLocalIndex);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationLocalLang="+serverInfoPacket.notificationLocalLang);
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserServerInfoList Exception", e);
		}
		
		return serverInfoList;
	}
	
	/**
	 * Same mapping as parserServerInfoList, but for a reply whose root is Services itself, with no
	 * message envelope. The sender address comes from the bundle's "IPAddr" string. Surrounding
	 * whitespace is trimmed before parsing. A null strXml throws on trim and returns the empty
	 * list.
	 */
	public List parserUDPServerInfoList(String strXml , Bundle bundle)
	{
		Logger.debug(getClass().getSimpleName(), "parserUDPServerInfoList");
		
		List serverInfoList = new ArrayList();
		
		try {
			strXml = strXml.trim();
			xmlParser servicesParser = new xmlParser(strXml, "Services");

			List serviceList = servicesParser.getNods("Service");
			
			// The sender address arrives as "/host"; it is appended to descriptions as "(host)"
			String UDP_description = "";
			// A null bundle or a missing IPAddr leaves the suffix empty. Only an address whose
			// first character is "/" gets a suffix: "/myhost" becomes "myhost" and then
			// "(myhost)", while "myhost" without the slash adds nothing.
			if(bundle != null)
			{
				String UDP_Address = bundle.getString("IPAddr");
				if(UDP_Address == null)
					UDP_Address = "";
				
				if(UDP_Address.indexOf("/") == 0)
				{
					// Because indexOf("/") is 0 on this branch, the substring drops just the first
					// character.
					UDP_Address = UDP_Address.substring(UDP_Address.indexOf("/")+1 , UDP_Address.length());
					UDP_description = "("+UDP_Address+")";
				}
			}
			
			Iterator it = serviceList.iterator();
			
			while(it.hasNext())
			{
				xmlParser i = null;
				xmlParser serviceParser = (xmlParser)it.next();
				
				ServerInfoPacket serverInfoPacket = new ServerInfoPacket();
				
				serverInfoPacket.serverId = serviceParser.getChildNodString("ID", "");
				serverInfoPacket.server_name = serviceParser.getChildNodString("Name", "");
				serverInfoPacket.auth_level = serviceParser.getChildNodString("AuthLevel", "");
				serverInfoPacket.server_url = serviceParser.getChildNodString("URL", "");
				// The suffix is appended to Description and to every DescriptionLocal value, but
				// not to Name or NameLocal. With no Description node the field becomes the suffix
				// alone, for example "(myhost)".
				serverInfoPacket.server_description = serviceParser.getChildNodString("Description", "") + UDP_description;
				serverInfoPacket.authType = serviceParser.getAttrString("authType", "");
				serverInfoPacket.nMinVersion = serviceParser.getAttrInteger("required", 0);

				List serverNameLocalList = serviceParser.getNods("NameLocal");
				if(serverNameLocalList != null)
				{
					Iterator itServerNameLocal = serverNameLocalList.iterator();
					while(itServerNameLocal.hasNext())
					{
						i = (xmlParser)itServerNameLocal.next();
						serverInfoPacket.serverNameLocal.put(i.getAttrString("lang", ""), i.getContent());
					}
				}
				
				List serverDescriptionLocalList = serviceParser.getNods("DescriptionLocal");
				if(serverDescriptionLocalList != null)
				{
					Iterator itServerDescriptionLocal = serverDescriptionLocalList.iterator();
					while(itServerDescriptionLocal.hasNext())
					{
						i = (xmlParser)itServerDescriptionLocal.next();
						// Gives localized descriptions the same sender suffix as
						// server_description.
						serverInfoPacket.serverDescriptionLocal.put(i.getAttrString("lang", ""), i.getContent() + UDP_description);
					}
				}
				
				i = serviceParser.getNod("Notification");
				if(i != null)
				{
					serverInfoPacket.notification = i.getContent();
					serverInfoPacket.notificationIndex = i.getAttrInteger("index", 0);
				}
				
				i = serviceParser.getNod("NotificationLocal");
				if(i != null)
				{
					serverInfoPacket.notificationLocal = i.getContent();
					serverInfoPacket.notificationLocalIndex = i.getAttrInteger("index", 0);
					serverInfoPacket.notificationLocalLang = i.getAttrString("lang", "");
				}
				
				serverInfoList.add(serverInfoPacket);
			}
			
			if(Logger.isDebugEnabled())
			{
				Logger.debug(getClass().getSimpleName(), "##########################################");
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "ServerInfoPacket");
			
				Iterator itServerInfo = serverInfoList.iterator();
				while(itServerInfo.hasNext())
				{
					ServerInfoPacket serverInfoPacket = (ServerInfoPacket)itServerInfo.next();
					
					Logger.debug(getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.serverId="+serverInfoPacket.serverId);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.server_name="+serverInfoPacket.server_name);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.auth_level="+serverInfoPacket.auth_level);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.server_url="+serverInfoPacket.server_url);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.server_description="+serverInfoPacket.server_description);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.authType="+serverInfoPacket.authType);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.nMinVersion="+serverInfoPacket.nMinVersion);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.serverNameLocal.size()="+serverInfoPacket.serverNameLocal.size());
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.serverDescriptionLocal.size()="+serverInfoPacket.serverDescriptionLocal.size());
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notification="+serverInfoPacket.notification);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationIndex="+serverInfoPacket.notificationIndex);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationLocal="+serverInfoPacket.notificationLocal);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationLocalIndex="+serverInfoPacket.notificationLocalIndex);
					Logger.debug(getClass().getSimpleName(), "serverInfoPacket.notificationLocalLang="+serverInfoPacket.notificationLocalLang);
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserUDPServerInfoList Exception", e);
		}
		
		return serverInfoList;
	}
	
	/**
	 * Parses a document whose root is IxnoNor itself, with no message header, so no isError check
	 * is made. parserStmChannelInfo catches its own errors and returns its object, so null here
	 * means the exception happened before any config was built, for example in the xmlParser
	 * constructor.
	 */
	public IxnoNor parserChannelInfo(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserChannelInfo");
		
		IxnoNor stmConfig = null;
		
		try {
			xmlParser stmChannelParser = new xmlParser(strXml, "IxnoNor");
			
			stmConfig = parserStmChannelInfo(stmChannelParser);
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserChannelInfo Exception", e);
		}
		
		return stmConfig;
	}
	
	/**
	 * Returns null unless isError is "n" and response holds a IxnoNor node. An error
	 * response therefore looks the same as a missing config.
	 */
	public IxnoNor parserChannelInfoAuth(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserChannelInfoAuth");
		
		IxnoNor stmConfig = null;
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser headerParser = messageParser.getNod("header");
			// Here the IxnoNor node sits under message/response rather than at the root. If
			// response is missing, the getNod call on it throws; the exception is caught, and the
			// method still returns null.
			String nIsError = headerParser.getNod("isError").getContent();
			
			if(nIsError.equalsIgnoreCase("n"))
			{
				xmlParser responseParser = messageParser.getNod("response");
				xmlParser stmChannelParser = responseParser.getNod("IxnoNor");

				if(stmChannelParser != null)
					stmConfig = parserStmChannelInfo(stmChannelParser);
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserChannelInfoAuth Exception", e);
		}
		
		return stmConfig;
	}

	/**
	 * Always returns a non-null config, even when parsing fails. It catches its own exceptions, so
	 * the caller gets whatever sections were filled before the failure. Sections whose node is
	 * absent keep the values the IxnoNor constructor gave them.
	 */
	private IxnoNor parserStmChannelInfo(xmlParser stmChannelParser)
	{
		Logger.debug(getClass().getSimpleName(), "parserStmChannelInfo parserStmChannelInfo parser="+stmChannelParser);
		
		// A fresh config on each call, so one parse never shares sections with an earlier one.
		IxnoNor stmConfig = new IxnoNor();
		
		// Empties the channel list first, so afterwards it holds only channels from this document,
		// whatever the IxnoNor constructor put in it.
		stmConfig.channelInfoList.clear();
		
		try {
			// Auth supplies the OTP URL, CRT and token, each falling back to "" when its child is
			// absent.
			xmlParser i = stmChannelParser.getNod("Auth");
			if(i != null)
			{
				stmConfig.authPacket.otp_url = i.getChildNodString("OTPURL", "");
				stmConfig.authPacket.crt = i.getChildNodString("CRT", "");
				stmConfig.authPacket.token = i.getChildNodString("Token", "");
			}
			
			i = stmChannelParser.getNod("Profile");
			if(i != null)
			{
				stmConfig.profileInfoPacket.userName = i.getChildNodString("UserName", "");
				stmConfig.profileInfoPacket.info = i.getChildNodString("Info", "");
			}
			
			// Most Provision string fields fall back to "", but GPS and GroupCall fall back to
			// "off", so a Provision node without them reads as both features off.
			xmlParser provisionParser = stmChannelParser.getNod("Provision");
			if(provisionParser != null)
			{
				stmConfig.provisionInfoPacket.keepAliveTime = provisionParser.getChildNodString("KeepAlive", "");
				stmConfig.provisionInfoPacket.vad = provisionParser.getChildNodString("VAD", "");
				stmConfig.provisionInfoPacket.serverVersion = provisionParser.getChildNodString("ServerVersion", "");
				stmConfig.provisionInfoPacket.upgradeURL = provisionParser.getChildNodString("UpgradeURL", "");
				stmConfig.provisionInfoPacket.GPS = provisionParser.getChildNodString("GPS", "off");
				stmConfig.provisionInfoPacket.groupCall = provisionParser.getChildNodString("GroupCall", "off");
				stmConfig.provisionInfoPacket.cellularOnly = provisionParser.getChildNodString("CellularOnly", "");
				stmConfig.provisionInfoPacket.Homepage = provisionParser.getChildNodString("Homepage", "");
				stmConfig.provisionInfoPacket.UserSearchURL = provisionParser.getChildNodString("UserSearchURL", "");
				stmConfig.provisionInfoPacket.wakeLockModels = provisionParser.getChildNodString("WakeLockModels", "");
				stmConfig.provisionInfoPacket.bluetoothButtonSPPModels = provisionParser.getChildNodString("BluetoothButtonSPPModels", "");
				stmConfig.provisionInfoPacket.bluetoothButtonBLEModels = provisionParser.getChildNodString("BluetoothButtonBLEModels", "");
				
				// Only the Default child of Logo is read.
				i = provisionParser.getNod("Logo");
				if(i != null)
				{
					stmConfig.provisionInfoPacket.LogoImg = i.getChildNodString("Default", "");
				}
				
				stmConfig.provisionInfoPacket.LocationUpdate = provisionParser.getChildNodString("LocationUpdate", "");
				// LocationUpdate supplies both the element text and its interval attribute, and
				// the attribute falls back to "auto". For example, a LocationUpdate element with
				// text "on" and interval "30" gives LocationUpdate "on" and LocationUpdateOption
				// "30".
				stmConfig.provisionInfoPacket.LocationUpdateOption = provisionParser.getChildAttrString("LocationUpdate", "interval", "auto");
				
				// Codec texts are appended in document order to the codecList the new IxnoNor
				// already holds. Null entries from the iterator are skipped.
				i = provisionParser.getNod("Audio");
				if(i != null)
				{
					xmlParser j = i.getNod("Codecs");
					if(j != null)
					{
						List codecList = j.getNods("Codec");
						
						if(codecList != null)
						{
							Iterator itCodecList = codecList.iterator();
							while(itCodecList.hasNext())
							{
								j = (xmlParser)itCodecList.next();
								if(j != null)
									stmConfig.provisionInfoPacket.codecList.add(j.getContent());
							}
						}
					}
				}
				
				// Every MinAppVersion entry is checked, and each one whose Platform is "android"
				// in any case overwrites upgrade, minAppVersion and upgradeURL. With two android
				// entries the later one wins, and a match replaces the UpgradeURL read from
				// Provision above. With no match those fields keep their earlier values. The
				// upgrade attribute falls back to "select".
				i = provisionParser.getNod("MinAppVersions");
				if(i != null)
				{
					List minAppVersionList = i.getNods("MinAppVersion");
					Iterator itMinAppVersionList = minAppVersionList.iterator();
					while(itMinAppVersionList.hasNext())
					{
						// Reassigning i does not disturb the loop, because the iterator was
						// already taken from the MinAppVersions list.
						i = (xmlParser)itMinAppVersionList.next();
						String sPlatform = i.getChildNodString("Platform", "");
						if(sPlatform.equalsIgnoreCase("android"))
						{
							stmConfig.provisionInfoPacket.upgrade = i.getAttrString("upgrade", "select");
							stmConfig.provisionInfoPacket.minAppVersion = i.getChildNodString("Version", "");
							stmConfig.provisionInfoPacket.upgradeURL = i.getChildNodString("UpgradeURL", "");
						}
					}
				}
			}
			
			xmlParser channelsParser = stmChannelParser.getNod("Channels");
			if(channelsParser != null)
			{
				// autoConnect defaults to true when the attribute is missing. Without a Channels
				// node, isAutoConnect keeps the IxnoNor default.
				stmConfig.isAutoConnect = channelsParser.getAttrBoolean("autoConnect", true);

				// If getNods returned null here, the iterator call would throw and be caught
				// below, leaving the config with the sections parsed so far and no channels.
				List channelList = channelsParser.getNods("Channel");
				
				int nChannelLoopCount = 0;
				
				Iterator itChannelList = channelList.iterator();
				while(itChannelList.hasNext())
				{
					i = (xmlParser)itChannelList.next();

					ChannelInfoPacket channelInfoPacket = new ChannelInfoPacket();
					
					// index records each channel's position in the XML before sorting. Three
					// channels read in order A, B, C get 0, 1, 2 and keep those numbers whatever
					// order channelComparator gives the list, so index can differ from list
					// position.
					channelInfoPacket.index = nChannelLoopCount++;
					// Channel attributes: the boolean flags fall back to false, TOT to -1 and the
					// strings to "". Child text nodes below fall back to "".
					channelInfoPacket.isPrivate = i.getAttrBoolean("private", false);
					channelInfoPacket.tot = i.getAttrInteger("TOT", -1);
					channelInfoPacket.isRecordable = i.getAttrBoolean("recordable", false);
					channelInfoPacket.regist = i.getAttrString("regist", "");
					channelInfoPacket.authType = i.getAttrString("authType", "");
					channelInfoPacket.isEncrypted = i.getAttrBoolean("encrypted", false);
					
					channelInfoPacket.chId = i.getChildNodString("ID", "");
					channelInfoPacket.chNo = i.getChildNodString("No", "");
					channelInfoPacket.chName = i.getChildNodString("Name", "");
					channelInfoPacket.description = i.getChildNodString("Description", "");
					channelInfoPacket.notification = i.getChildNodString("Notification", "");
					channelInfoPacket.chUrl = i.getChildNodString("URL", "");
					channelInfoPacket.chFunction = i.getChildNodString("Function", "");

					// Localized name, description and notification texts are keyed by their lang
					// attribute, as in the service lists.
					List chNameLocalList = i.getNods("NameLocal");
					if(chNameLocalList != null)
					{
						Iterator itChNameLocal = chNameLocalList.iterator();
						while(itChNameLocal.hasNext())
						{
							xmlParser j = (xmlParser)itChNameLocal.next();
							channelInfoPacket.chNameLocal.put(j.getAttrString("lang", ""), j.getContent());
						}
					}
					
					List descriptionLocalList = i.getNods("DescriptionLocal");
					if(descriptionLocalList != null)
					{
						Iterator itDescriptionLocalList = descriptionLocalList.iterator();
						while(itDescriptionLocalList.hasNext())
						{
							xmlParser j = (xmlParser)itDescriptionLocalList.next();
							channelInfoPacket.descriptionLocal.put(j.getAttrString("lang", ""), j.getContent());
						}
					}
					
					List notificationLocalList = i.getNods("NotificationLocal");
					if(notificationLocalList != null)
					{
						Iterator itNotificationLocalList = notificationLocalList.iterator();
						while(itNotificationLocalList.hasNext())
						{
							xmlParser j = (xmlParser)itNotificationLocalList.next();
							channelInfoPacket.notificationLocal.put(j.getAttrString("lang", ""), j.getContent());
						}
					}

					stmConfig.channelInfoList.add(channelInfoPacket);
				}
				
				// The sort runs only after every channel is added and only when a Channels node
				// exists. If an exception stops the loop, the list is left unsorted, holding the
				// channels read so far.
				Collections.sort(stmConfig.channelInfoList, channelComparator);
			}
			
			if(Logger.isDebugEnabled())
			{
				// The token is read once so the masked log line can test it for null or empty.
				String token = stmConfig.authPacket.token;
				
				Logger.debug(getClass().getSimpleName(), "##########################################");
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "Auth");
				Logger.debug(getClass().getSimpleName(), "stmConfig.authPacket.otp_url="+stmConfig.authPacket.otp_url);
				Logger.debug(getClass().getSimpleName(), "stmConfig.authPacket.crt="+stmConfig.authPacket.crt);
				// The token is a credential; only show whether one was received
				Logger.debug(getClass().getSimpleName(), "stmConfig.authPacket.token="+(token == null || token.length() == 0 ? token : "****"));
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "Profile");
				Logger.debug(getClass().getSimpleName(), "stmConfig.profileInfoPacket.userName="+stmConfig.profileInfoPacket.userName);
				Logger.debug(getClass().getSimpleName(), "stmConfig.profileInfoPacket.info="+stmConfig.profileInfoPacket.info);
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "Provison");
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.keepAliveTime="+stmConfig.provisionInfoPacket.keepAliveTime);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.vad="+stmConfig.provisionInfoPacket.vad);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.keepAliveTime="+stmConfig.provisionInfoPacket.serverVersion);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.upgradeURL="+stmConfig.provisionInfoPacket.upgradeURL);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.GPS="+stmConfig.provisionInfoPacket.GPS);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.cellularOnly="+stmConfig.provisionInfoPacket.cellularOnly);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.Homepage="+stmConfig.provisionInfoPacket.Homepage);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.UserSearchURL="+stmConfig.provisionInfoPacket.UserSearchURL);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.LogoImg="+stmConfig.provisionInfoPacket.LogoImg);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.codecList.size()="+stmConfig.provisionInfoPacket.codecList.size());
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.upgrade="+stmConfig.provisionInfoPacket.upgrade);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.upgradeURL="+stmConfig.provisionInfoPacket.upgradeURL);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.minAppVersion="+stmConfig.provisionInfoPacket.minAppVersion);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.LocationUpdate="+stmConfig.provisionInfoPacket.LocationUpdate);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.LocationUpdateOption="+stmConfig.provisionInfoPacket.LocationUpdateOption);
				Logger.debug(getClass().getSimpleName(), "stmConfig.provisionInfoPacket.groupCall="+stmConfig.provisionInfoPacket.groupCall);
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "Channels");
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "stmConfig.isAutoConnect="+stmConfig.isAutoConnect);
				
				Iterator itChannelListTest = stmConfig.channelInfoList.iterator();
				while(itChannelListTest.hasNext())
				{
					ChannelInfoPacket channelInfoPacket = (ChannelInfoPacket)itChannelListTest.next();
					
					Logger.debug(getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.isPrivate="+channelInfoPacket.isPrivate);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.tot="+channelInfoPacket.tot);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.isRecordable="+channelInfoPacket.isRecordable);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.regist="+channelInfoPacket.regist);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.authType="+channelInfoPacket.authType);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.isEncrypted="+channelInfoPacket.isEncrypted);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.chId="+channelInfoPacket.chId);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.chNo="+channelInfoPacket.chNo);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.chName="+channelInfoPacket.chName);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.description="+channelInfoPacket.description);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.notification="+channelInfoPacket.notification);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.chUrl="+channelInfoPacket.chUrl);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.chFunction="+channelInfoPacket.chFunction);
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.chNameLocal.size()="+channelInfoPacket.chNameLocal.size());
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.descriptionLocal.size()="+channelInfoPacket.descriptionLocal.size());
					Logger.debug(getClass().getSimpleName(), "stmConfig.channel.notificationLocal.size()="+channelInfoPacket.notificationLocal.size());
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserChannelInfo Exception", e);
		}
		
		// Returned even after a caught exception, so a non-null result does not prove that every
		// section parsed.
		return stmConfig;
	}
	
	/**
	 * Returns null unless isError is "n"; for a success reply it returns a list, which is empty
	 * when response or users is missing. Each user element becomes a BuddyPacket built from its
	 * id, name, type and groups children, each falling back to "".
	 */
	public List parserBuddies(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserBuddies");
		
		List buddyList = null;
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser headerParser = messageParser.getNod("header");
			String nIsError = headerParser.getNod("isError").getContent();
			
			if(nIsError.equalsIgnoreCase("n"))
			{
				buddyList = new ArrayList();
				
				xmlParser responseParser = messageParser.getNod("response");
				
				if(responseParser != null)
				{
					xmlParser usersParser = responseParser.getNod("users");
					
					if(usersParser != null)
					{
						// An exception while walking the users leaves buddyList holding the
						// buddies added before it, and that partial list is returned.
						List userList = usersParser.getNods("user");
						
						Iterator itUserList = userList.iterator();
						while(itUserList.hasNext())
						{
							xmlParser i = (xmlParser)itUserList.next();
							
							BuddyPacket buddyPacket = new BuddyPacket(i.getChildNodString("id", ""),
																	  i.getChildNodString("name", ""),
																	  i.getChildNodString("type", ""),
																	  i.getChildNodString("groups", ""));
							
							buddyList.add(buddyPacket);
						}
					}
				}
			}
			
			// buddyList is still null for error replies, so the dump is skipped for them.
			if(Logger.isDebugEnabled() && buddyList != null)
			{
				Logger.debug(getClass().getSimpleName(), "##########################################");
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "groupList size="+buddyList.size());
				
				Iterator itBuddy = buddyList.iterator();
				while(itBuddy.hasNext())
				{
					BuddyPacket buddyPacket = (BuddyPacket)itBuddy.next();
					
					Logger.debug(getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(getClass().getSimpleName(), "packet.id="+buddyPacket.id);
					Logger.debug(getClass().getSimpleName(), "packet.name="+buddyPacket.name);
					Logger.debug(getClass().getSimpleName(), "packet.type="+buddyPacket.type);
					Logger.debug(getClass().getSimpleName(), "packet.groupIDs="+buddyPacket.groupIDs);
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserBuddies Exception", e);
		}
		
		return buddyList;
	}
	
	/**
	 * Like parserBuddies, but produces SearchUser objects holding id, organization and name. Error
	 * replies return null. The list is created before response is read, so a success reply with no
	 * response node throws on the getNod call and returns that empty list. A missing users node
	 * simply leaves the list empty.
	 */
	public List parserSearchUsers(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserSearchUsers");
		
		List searchUsersList = null;
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser headerParser = messageParser.getNod("header");
			String nIsError = headerParser.getNod("isError").getContent();
			
			if(nIsError.equalsIgnoreCase("n"))
			{
				searchUsersList = new ArrayList();
				
				xmlParser responseParser = messageParser.getNod("response");
				xmlParser usersParser = responseParser.getNod("users");

				if(usersParser != null)
				{
					List userList = usersParser.getNods("user");
					
					Iterator itUserList = userList.iterator();
					while(itUserList.hasNext())
					{
						xmlParser i = (xmlParser)itUserList.next();
						
						SearchUser userPacket = new SearchUser();
						userPacket.id = i.getChildNodString("id", "");
						userPacket.organization = i.getChildNodString("organization", "");
						userPacket.name = i.getChildNodString("name", "");
						
						searchUsersList.add(userPacket);
					}
				}
			}
			
			// Skipped when the reply was an error, since the list is then still null.
			if(Logger.isDebugEnabled() && searchUsersList != null)
			{
				Logger.debug(getClass().getSimpleName(), "##########################################");
				Logger.debug(getClass().getSimpleName(), "========================================================================");
				Logger.debug(getClass().getSimpleName(), "searchUsers size="+searchUsersList.size());
				
				Iterator itUser = searchUsersList.iterator();
				while(itUser.hasNext())
				{
					SearchUser userPacket = (SearchUser)itUser.next();
					
					Logger.debug(getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(getClass().getSimpleName(), "userPacket.id="+userPacket.id);
					Logger.debug(getClass().getSimpleName(), "userPacket.organization="+userPacket.organization);
					Logger.debug(getClass().getSimpleName(), "userPacket.name="+userPacket.name);
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserSearchUsers Exception", e);
		}
		
		return searchUsersList;
	}

	/**
	 * Returns an OTPInfo only for a success reply (isError "n") that has a response node. OTP,
	 * OTP2 and OTPURL each fall back to "". Any other reply, or a parse failure, gives null.
	 */
	public OTPInfo parserOTP(String strXml)
	{
		Logger.debug(getClass().getSimpleName(), "parserOTP");
		
		OTPInfo otpInfo = null;
		
		try {
			xmlParser messageParser = new xmlParser(strXml, "message");
			xmlParser headerParser = messageParser.getNod("header");
			String nIsError = headerParser.getNod("isError").getContent();
			
			if(nIsError.equalsIgnoreCase("n"))
			{
				xmlParser responseParser = messageParser.getNod("response");

				if(responseParser != null) {
					otpInfo = new OTPInfo();
					otpInfo.otp = responseParser.getChildNodString("OTP", "");
					otpInfo.otp2 = responseParser.getChildNodString("OTP2", "");
					otpInfo.otpUrl = responseParser.getChildNodString("OTPURL", "");
				}
			}
		}
		catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parserOTP Exception", e);
		}
		
		return otpInfo;
	}
}
