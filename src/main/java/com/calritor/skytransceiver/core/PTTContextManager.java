/*
 * Keeps a process-wide registry of PTT contexts keyed by id, tracks which one is current, and
 * sends calls either to that current context or to every registered context. create builds
 * contexts A and B once, restores the current id from shared preferences and writes it back.
 * setCurrentPTTContext and nextPTTContext change the current context and save its id the same way.
 * Most single-context calls check currentPTTContext for null and return an empty list, empty
 * string, null or false instead of delegating, while the loops over the map reach every context,
 * including ones added later through newPTTContext. saveObject and loadObject serialize single
 * objects to and from app-private files through the stored Context, so create must run before
 * them.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.OTPInfo;
import com.calritor.skytransceiver.packet.PTTInfo;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * context 생성은 최초 1회만 실행하고..
 * 변경된 context 만 현재 context 로 등록 할 것.
 * 
 * create -> PTTContextManager.getInstance().create(context); 
 * destroy -> PTTContextManager.getInstance().destroy();
 * nextPTTContext
 * setCurrenetPTTContext
 */
public class PTTContextManager {

	/**
	 * Set on the first getInstance call and then returned unchanged.
	 */
	private static PTTContextManager instance;
	
	private PTTContext currentPTTContext;
	/**
	 * Contexts keyed by id: A and B from create, 1_1 or any id passed to newPTTContext.
	 * ConcurrentHashMap does not guarantee insertion order, so every loop below, and the array
	 * from getChannelLockState, follow the map's own iteration order.
	 */
	private Map pttContexts = new ConcurrentHashMap();
	private Handler popupHandler;
	private Handler walkieTalkieHandler;
	/**
	 * Id of the current context, also kept in shared preferences. It is A until create loads the
	 * saved value.
	 */
	private String currentPTTContextId = CXT_ID_A;
	/**
	 * Used for preferences and file I/O, and null until create runs.
	 */
	private Context context;
	/**
	 * Guards create so the contexts are built and the id is restored only once. destroy does not
	 * reset it.
	 */
	private boolean initialized = false;
	/**
	 * Server entries collected by addServerInfoPacketList. Only clearServerInfoPacketList empties
	 * it.
	 */
	private List serverInfoPacketList = new ArrayList();
	
	public static final String CXT_ID_A = "A";
	public static final String CXT_ID_B = "B";
	public static final String CXT_ID_1_1 = "1_1";
	
	public static final String FILE_NAME_SERVER_INFO = "_server_info.file";
	public static final String FILE_NAME_CHANNEL_INFO = "_channel_info.file";
	public static final String FILE_NAME_STMCONFIG_INFO = "_stmconfig_info.file";
	public static final String FILE_NAME_PTT_INFO = "_ptt_info.file";
	
	public static PTTContextManager getInstance() {
		if (instance == null) {
			instance = new PTTContextManager();
		}
		return instance;
	}
	
	/**
	 * Appends all given packets. Null or empty lists are ignored, and duplicates are not filtered
	 * out.
	 */
	public void addServerInfoPacketList(List arServerPacket) {
    	if(arServerPacket != null && arServerPacket.size() > 0) {
    		serverInfoPacketList.addAll(arServerPacket);
    	}
	}
	
	public void clearPTTContextInfoAll() {
		// The selection goes back to A before the contexts are cleared. The id is not written to
		// preferences here, so the previously saved id still applies on the next create.
		currentPTTContextId = CXT_ID_A;
		currentPTTContext = (PTTContext)pttContexts.get(CXT_ID_A);
		
		Iterator it = pttContexts.values().iterator();
		PTTContext pttContext;
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			pttContext.clearPTTContextInfo();
		}
		// After clearing, the 1_1 context is also removed and destroyed while A and B stay
		// registered. If 1_1 is absent, removePTTContext does nothing.
		removePTTContext(CXT_ID_1_1);
	}
	
	public void clearServerInfoPacketList() {
		if(serverInfoPacketList != null) {
			serverInfoPacketList.clear();
		}
	}
	
	/**
	 * The stored Context is replaced on every call, but contexts are built only on the first. Each
	 * createPTTContext passes this manager and that Context to PTTContext.create, so the Context
	 * must be assigned before them.
	 */
	public void create(Context applicationContext) {
		this.context = applicationContext;
		if (!initialized) {
			createPTTContext(CXT_ID_A);
			createPTTContext(CXT_ID_B);
			
			// If the saved id names no registered context, the current context falls back to A. A
			// saved 1_1 is one example, because create does not build it.
			loadCurrentPTTContextId();
			currentPTTContext = (PTTContext)pttContexts.get(currentPTTContextId);
			if (currentPTTContext == null) {
				currentPTTContext = (PTTContext)pttContexts.get(CXT_ID_A);
				if (currentPTTContext != null) {
					currentPTTContextId = currentPTTContext.ctxId;
					saveCurrentPTTContextId();
				}
			}
			// The resolved id is written back, so the preferences hold the id actually in use.
			saveCurrentPTTContextId();
			initialized = true;
		}
	}
	
	/**
	 * Only chId and chName come from the arguments. Every other field gets a fixed default: index
	 * 0, tot -1, all flags false and all other strings empty.
	 */
	public ChannelInfoPacket createGroupCallChannel(String inChId,String inChUrl, String inChName) {
		// make up channel config
		ChannelInfoPacket channelInfoPacket = new ChannelInfoPacket();
		
		channelInfoPacket.index = 0;
		channelInfoPacket.isPrivate = false;
		channelInfoPacket.tot = -1;
		channelInfoPacket.isRecordable = false;
		channelInfoPacket.regist = "";
		channelInfoPacket.authType = "";
		channelInfoPacket.isEncrypted = false;
		
		channelInfoPacket.chId = inChId;
		channelInfoPacket.chNo = "";
		channelInfoPacket.chName = inChName;
		channelInfoPacket.description = "";
		channelInfoPacket.notification = "";
		channelInfoPacket.chUrl = "";
		channelInfoPacket.chFunction = "";
		
		return channelInfoPacket;
	}
	
	/**
	 * Calls destroy on each registered context but leaves the contexts in the map and initialized
	 * set, so a later create call does not rebuild them.
	 */
	public void destroy() {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext != null) {
				pttContext.destroy();
			}
		}
	}
	
	/**
	 * The new context initializes itself against this manager and the stored Context before it is
	 * registered. put replaces any entry already held under the same id.
	 */
	private PTTContext createPTTContext(String contextId) {
		PTTContext pttContext = new PTTContext(contextId);
		pttContext.create(this, context);
		pttContexts.put(contextId, pttContext);
		return pttContext;
	}
	
	/**
	 * Picks each context with a non-empty server_url whose PTTInfo says it was connected at last
	 * save, and requests channel info unless its player is already started. Contexts without a
	 * PTTInfo are skipped.
	 */
	public void firstRequestChannelInfoAll() {
		Logger.debug(getClass().getSimpleName(), "firstRequestChannelInfoAll");
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.getServerInfo() != null
					&& pttContext.getServerInfo().server_url != null
					&& pttContext.getServerInfo().server_url.length() > 0) {
				
				// Logs the id, the last connected status ("null" when there is no PTTInfo) and the
				// player state before the decision.
				FileLogger.write("firstRequestChannelInfoAll", pttContext.ctxId, (pttContext.getPTTInfo() != null ? pttContext.getPTTInfo().lastConnectedStatus+"" : "null"), pttContext.playerIsStarted+"");
				
				if (pttContext.getPTTInfo() != null && pttContext.getPTTInfo().lastConnectedStatus) {
					if (!pttContext.playerIsStarted) {
						pttContext.requestChannelInfo();
					}
				}
				
			}
		}
	}
	
	/**
	 * Uses the same selection as firstRequestChannelInfoAll, but the chosen contexts request the
	 * player URL instead of channel info.
	 */
	public void firstRequestOTPAll() {
		Logger.debug(getClass().getSimpleName(), "firstRequestOTPAll");
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.getServerInfo() != null
					&& pttContext.getServerInfo().server_url != null
					&& pttContext.getServerInfo().server_url.length() > 0) {
				
				
				FileLogger.write("firstRequestOTPAll", pttContext.ctxId, (pttContext.getPTTInfo() != null ? pttContext.getPTTInfo().lastConnectedStatus+"" : "null"), pttContext.playerIsStarted+"");
				
				if (pttContext.getPTTInfo() != null && pttContext.getPTTInfo().lastConnectedStatus) {
					if (!pttContext.playerIsStarted) {
						pttContext.requestPlayerUrl();
					}
				}
				
			}
		}
	}
	
	public ChannelInfoPacket getChannelConfig() {
		// Null when no context is current.
		return (currentPTTContext != null) ? currentPTTContext.getChannelInfo() : null;
	}
	
	/**
	 * Returns a new list holding the same packet objects as the current config's channelInfoList.
	 * Callers can trim or reorder it without changing the config, but edits to a packet do reach
	 * it. The list is empty when the context, the config or the list is null.
	 */
	public List getChannelList() {
		Logger.debug(getClass().getSimpleName(), "getChannelList");
		ArrayList searchedList = new ArrayList();
		
		if (currentPTTContext == null
				|| currentPTTContext.getStmConfig() == null
				|| currentPTTContext.getStmConfig().channelInfoList == null) {
			return searchedList;
		}

		ChannelInfoPacket channelInfoPacket;
		Iterator it = currentPTTContext.getStmConfig().channelInfoList.iterator();
		while (it.hasNext()) {
			channelInfoPacket = (ChannelInfoPacket)it.next();
			
			searchedList.add(channelInfoPacket);
		}
		
		return searchedList;
	}
	
	public boolean[] getChannelLockState() {
		// One slot per registered context in map order, with false for a context that has no
		// player. Example: A has a locked player and B has none, and the map yields A first, so
		// the result is {true, false}.
		boolean[] isLockStateList = new boolean[pttContexts.size()];
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		int i = 0;
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.player != null) {
				isLockStateList[i++] = pttContext.player.isLocked();
			} else {
				isLockStateList[i++] = false;
			}
		}
		return isLockStateList;
	}
	
	public PTTContext getCurrentPTTContext() {
		return currentPTTContext;
	}
	
	/**
	 * Returns an empty string when any link from the current context down to groupCall is null.
	 */
	public String getGroupCallChannel() {
		if (currentPTTContext == null
				|| currentPTTContext.getStmConfig() == null
				|| currentPTTContext.getStmConfig().provisionInfoPacket == null 
				|| currentPTTContext.getStmConfig().provisionInfoPacket.groupCall == null) {
			return "";
		}
		return currentPTTContext.getStmConfig().provisionInfoPacket.groupCall;
	}
	
	/**
	 * Falls back to 60 when any link in the chain is null or keepAliveTime does not parse.
	 * Example: "30" gives 30, while "abc" logs the exception and gives 60, because aliveTime is
	 * assigned only after parseInt succeeds.
	 */
	public int getKeepAliveTime() {
		int aliveTime = 60;
		try {
			if (currentPTTContext == null
					|| currentPTTContext.getStmConfig() == null
					|| currentPTTContext.getStmConfig().provisionInfoPacket == null 
					|| currentPTTContext.getStmConfig().provisionInfoPacket.keepAliveTime == null) {
				return aliveTime;
			}
			aliveTime = Integer.parseInt(currentPTTContext.getStmConfig().provisionInfoPacket.keepAliveTime);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getKeepAliveTime Exception", e);
		}
		return aliveTime;
	}
	
	/**
	 * Keeps the channels of the current config whose chUrl has no started player in any context,
	 * as isConnectedChannel judges with no exclusion.
	 */
	public List getNotConnectedChannelList() {
		Logger.debug(getClass().getSimpleName(), "getNotConnectedChannelList");
		ArrayList searchedList = new ArrayList();
		
		if (currentPTTContext == null
				|| currentPTTContext.getStmConfig() == null
				|| currentPTTContext.getStmConfig().channelInfoList == null) {
			return searchedList;
		}

		ChannelInfoPacket channelInfoPacket;
		Iterator it = currentPTTContext.getStmConfig().channelInfoList.iterator();
		while (it.hasNext()) {
			channelInfoPacket = (ChannelInfoPacket)it.next();
			
			if (!isConnectedChannel(channelInfoPacket.chUrl, null)) {
				searchedList.add(channelInfoPacket);
			}
		}
		
		return searchedList;
	}
	
	public OTPInfo getOTPInfo() {
		return (currentPTTContext != null) ? currentPTTContext.otpInfo : null;
	}
	
	/**
	 * Returns null for an id that is not registered.
	 */
	public PTTContext getPTTContext(String contextId) {
		Logger.debug(getClass().getSimpleName(), "getPTTContext contextId=" + contextId);
		if (pttContexts.containsKey(contextId)) {
			return (PTTContext)pttContexts.get(contextId);
		}
		return null;
	}
	
	/**
	 * Returns the map's live values view, so contexts added or removed later show up in it, in the
	 * same order the loops here use.
	 */
	public Collection getPTTContextList() {
		return pttContexts.values();
	}
	
	public String getPlayerConnectedPeopleCount() {
		return (currentPTTContext != null) ? currentPTTContext.getPlayerConnectedPeopleCount() : "";
	}
	
	public Handler getPopupHandler() {
		return popupHandler;
	}
	
	/**
	 * Matches query as a case-insensitive substring of chNo or chName. An empty query matches
	 * every channel, since every string contains the empty string. Example: "ch" matches a chName
	 * of "Channel 5".
	 */
	public List getSearchedChannelList(String query) {
		Logger.debug(getClass().getSimpleName(), "getSearchedChannelList");
		ArrayList searchedList = new ArrayList();
		
		if (currentPTTContext == null
				|| currentPTTContext.getStmConfig() == null
				|| currentPTTContext.getStmConfig().channelInfoList == null) {
			return searchedList;
		}

		ChannelInfoPacket channelInfoPacket;
		Iterator it = currentPTTContext.getStmConfig().channelInfoList.iterator();
		while (it.hasNext()) {
			channelInfoPacket = (ChannelInfoPacket)it.next();
			
			if (channelInfoPacket.chNo.toLowerCase().contains(query.toLowerCase()) ||
					channelInfoPacket.chName.toLowerCase().contains(query.toLowerCase())) {
				searchedList.add(channelInfoPacket);
			}
		}
		
		return searchedList;
	}
	
	/**
	 * Same match as getSearchedChannelList, but keeps only channels that isConnectedChannel
	 * reports as playing in some context.
	 */
	public List getSearchedConnectedChannelList(String query) {
		Logger.debug(getClass().getSimpleName(), "getSearchedConnectedChannelList");
		ArrayList searchedList = new ArrayList();
		
		if (currentPTTContext == null
				|| currentPTTContext.getStmConfig() == null
				|| currentPTTContext.getStmConfig().channelInfoList == null) {
			return searchedList;
		}

		ChannelInfoPacket channelInfoPacket;
		Iterator it = currentPTTContext.getStmConfig().channelInfoList.iterator();
		while (it.hasNext()) {
			channelInfoPacket = (ChannelInfoPacket)it.next();
			
			if (isConnectedChannel(channelInfoPacket.chUrl, null)
					&& (channelInfoPacket.chNo.toLowerCase().contains(query.toLowerCase()) || 
							channelInfoPacket.chName.toLowerCase().contains(query.toLowerCase()))) {
				searchedList.add(channelInfoPacket);
			}
		}
		
		return searchedList;
	}
	
	/**
	 * Keeps the matching channels whose chUrl has no started player in any context.
	 */
	public List getSearchedNotConnectedChannelList(String query) {
		Logger.debug(getClass().getSimpleName(), "getSearchedNotConnectedChannelList");
		ArrayList searchedList = new ArrayList();
		
		if (currentPTTContext == null
				|| currentPTTContext.getStmConfig() == null
				|| currentPTTContext.getStmConfig().channelInfoList == null) {
			return searchedList;
		}

		ChannelInfoPacket channelInfoPacket;
		Iterator it = currentPTTContext.getStmConfig().channelInfoList.iterator();
		while (it.hasNext()) {
			channelInfoPacket = (ChannelInfoPacket)it.next();
			
			if (!isConnectedChannel(channelInfoPacket.chUrl, null)
					&& (channelInfoPacket.chNo.toLowerCase().contains(query.toLowerCase()) ||
							channelInfoPacket.chName.toLowerCase().contains(query.toLowerCase()))) {
				searchedList.add(channelInfoPacket);
			}
		}
		
		return searchedList;
	}
	
	public ServerInfoPacket getServerInfoPacket() {
		return (currentPTTContext != null) ? currentPTTContext.getServerInfo() : null;
	} 
	
	/**
	 * Returns the internal list itself, so changes made by callers change this manager's list.
	 */
	public List getServerInfoPacketList() {
		return serverInfoPacketList;
	}
	
	/**
	 * Null when no context is current.
	 */
	public IxnoNor getCurrentStmConfig() {
		return (currentPTTContext != null) ? currentPTTContext.getStmConfig() : null;
	}
	
	/**
	 * May be null until setWalkieTalkieHander is called.
	 */
	public Handler getWalkieTalkieHander() {
		return walkieTalkieHandler;
	}
	
	/**
	 * True only when some context other than excludeContextId has a channel with an equal chUrl
	 * and a started player. A matching channel whose player is not started does not count. A null
	 * chUrl never matches, because equals(null) is false. Pass null as excludeContextId to check
	 * every context.
	 */
	public boolean isConnectedChannel(String chUrl, String excludeContextId) {
		Logger.debug(getClass().getSimpleName(), "isConnectedChannelId chUrl=" + chUrl);
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			
			if (excludeContextId != null && pttContext.ctxId.equals(excludeContextId)) {
				continue;
			}
			
			if (pttContext.getChannelInfo() != null
					&& pttContext.getChannelInfo().chUrl != null
					&& pttContext.getChannelInfo().chUrl.equals(chUrl)) {
				if (pttContext.playerIsStarted) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isCurrentPTTContext(PTTContext inPTT) {
		 // Compares by identity, and returns false when nothing is current even if inPTT is null.
		 return (currentPTTContext != null && currentPTTContext == inPTT);
	}
	
	/**
	 * Returns true as soon as any context reports a location-updated channel.
	 */
	public boolean isLocationUpdatedChannelAll() {
		Logger.debug(getClass().getSimpleName(), "isLocationUpdatedChannelAll");
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			
			if (pttContext.isLocationUpdatedChannel()) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Reads each context's channel and group lock status through PTTContext's getters. Unlike
	 * isPlayerLocked, it ignores the LOCKING states and does not need a player or controller.
	 */
	public boolean isPlayerChannelLockedStatus() {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			int stateChannelLock = pttContext.getPlayerLockStatus();
			int stateGroupLock = pttContext.getPlayerGroupLockStatus();
			if (stateChannelLock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED
					|| stateChannelLock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME
					|| stateGroupLock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED
					|| stateGroupLock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any controller reports a channel or group lock that is held, held by this user, or
	 * still being acquired. Contexts without a player or controller are skipped.
	 */
	public boolean isPlayerLocked() {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.player != null && pttContext.player.controller != null) {
				int channelLockStatus = pttContext.player.controller.getChannelLockStatus();
				int groupLockStatus = pttContext.player.controller.getGroupLockStatus();
				Logger.debug(getClass().getSimpleName(), "isPlayerLocked getChannelLockStatus = " + channelLockStatus+", groupLockStatus = "+groupLockStatus);
				if (PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME == channelLockStatus
						|| PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED == channelLockStatus
						|| PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING == channelLockStatus
						|| groupLockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED
						|| groupLockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME
						|| groupLockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * False when no context is current.
	 */
	public boolean isPlayerStarted() {
		return (currentPTTContext != null) ? currentPTTContext.playerIsStarted : false;
	}
	
	/**
	 * Counts the other contexts that are retrying on the same chUrl as inPTT. The retry is allowed
	 * only when that count is zero. Example: A and B share a URL and B is retrying, so a call for
	 * A finds one and returns false. A call for B returns true unless A is also retrying.
	 */
	public boolean isValidRetryChannel(PTTContext inPTT) {
		int nRetrySameCount = 0;
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();

		while(it.hasNext()) {
			pttContext = (PTTContext)it.next();
			
			if(inPTT != pttContext) {
				// A context with no channel info, on either side, never adds to the count.
				if (inPTT.getChannelInfo() != null
						&& pttContext.getChannelInfo() != null
						&& pttContext.isRetry() == true
						&& pttContext.getChannelInfo().chUrl.equals(inPTT.getChannelInfo().chUrl)) {
					nRetrySameCount++;
				}	
			}
		}
		
		if(1 > nRetrySameCount) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads one serialized object from the app-private file objectName. Returns null when the file
	 * is missing or empty, or when opening or deserializing fails; failures are logged. Needs the
	 * Context set by create.
	 */
	public Object loadObject(String objectName) {
		Object result = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			if (context.getFileStreamPath(objectName).exists()) {
				fis = context.openFileInput(objectName);
				// An empty file is skipped here, because ObjectInputStream reads a stream header
				// in its constructor and would throw on an empty stream.
				if(fis.available() > 0){
					ois = new ObjectInputStream(fis);
					result = ois.readObject();
				}
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "loadObject Exception objectName=" + objectName, e);
		} finally {
			// Both streams are closed in finally whatever happened, and errors from close are
			// ignored.
			if (ois != null) {
				try { ois.close(); } catch(Exception ex) {}
			}
			if (fis != null) {
				try { fis.close(); } catch(Exception ex) {}
			}
		}
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "loadObject objectName=" + objectName + ", result=" + result);
		return result;
	}
	
	/**
	 * Reads the id from the "WalkieTalkie_DATA" preferences, defaulting to A. On failure the id
	 * keeps its previous value, which is A after construction.
	 */
	private void loadCurrentPTTContextId() {
		try {
			SharedPreferences prefs = context.getSharedPreferences("WalkieTalkie_DATA",
				Context.MODE_PRIVATE);
			currentPTTContextId = prefs.getString("currentPTTContextId", CXT_ID_A);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "loadCurrentPTTContextId Exception", e);
		} finally {
			Logger.debug(getClass().getSimpleName(), "loadCurrentPTTContextId currentPTTContextId=" + currentPTTContextId);
		}
	}
	
	/**
	 * Returns the registered context for the id, or creates and registers one. The lookup and the
	 * insert are separate steps, not one atomic operation.
	 */
	public PTTContext newPTTContext(String contextId) {
		PTTContext pttContext = (PTTContext)pttContexts.get(contextId);
		if (pttContext == null) {
			pttContext = createPTTContext(contextId);
		}
		return pttContext;
	}
	
	/**
	 * Moves to the context after the current one in map order, wrapping to the first. The position
	 * is counted over values() and then used as an index into keySet(), so both views must iterate
	 * in the same order. Example: with A then B and B current, B is found at 1 and the index
	 * becomes 2, which equals the size, so it wraps to 0 and A becomes current. If the current id
	 * is absent, the loop ends at size-1 and the increment also wraps to 0.
	 */
	public synchronized PTTContext nextPTTContext() {
		Logger.debug(getClass().getSimpleName(), "nextPTTContext currentPTTContextId=" + currentPTTContextId);
		try {
			if (pttContexts.size() > 0) {
				PTTContext pttContext;
				int index = -1;
				Iterator it = pttContexts.values().iterator();
				while (it.hasNext()) {
					pttContext = (PTTContext)it.next();
					index++;
					if (pttContext.ctxId.equals(currentPTTContextId)) {
						break;
					}
				}
				
				index++;
				
				if (index < 0) {
					index = pttContexts.size() - 1;
				}
				
				if (pttContexts.size() <= index) {
					index = 0;
				}
				
				// setCurrentPTTContext also saves the new id to preferences.
				setCurrentPTTContext((String)pttContexts.keySet().toArray()[index]);
				
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "nextPTTContext Exception", e);
		} finally {
			Logger.debug(getClass().getSimpleName(), "nextPTTContext result currentPTTContext.pttContextId=" + currentPTTContext.ctxId);
		}
		return currentPTTContext;
	}
	
	/**
	 * A context removed here is also destroyed. Ids that are not registered are ignored.
	 */
	public void removePTTContext(String contextId) {
		Logger.debug(getClass().getSimpleName(), "removePTTContext contextId=" + contextId);
		if (pttContexts.containsKey(contextId)) {
			((PTTContext)pttContexts.remove(contextId)).destroy();
		}
	}
	
	/**
	 * The request methods below forward to the current context and return false, or do nothing,
	 * when none is current.
	 */
	public boolean requestAddUserIntoGroup(Context applicationContext, String groupId, String userId) {
		return (currentPTTContext != null) ? currentPTTContext.requestAddUserIntoGroup(applicationContext, groupId, userId) : false;
	}

	public boolean requestBuddies(Context applicationContext, String userName) {
		return (currentPTTContext != null) ? currentPTTContext.requestBuddies(applicationContext, userName) : false;
	}

	/**
	 * Forwards only when the current context also has server info.
	 */
	public void requestChannelInfo() {
		if (currentPTTContext != null && currentPTTContext.getServerInfo() != null) {
			currentPTTContext.requestChannelInfo();
		}
	}
	
	public boolean requestDeleteUserInGroup(Context applicationContext, String groupId, String userId) {
		return (currentPTTContext != null) ? currentPTTContext.requestDeleteUserInGroup(applicationContext, groupId, userId) : false;
	}

	public void requestGroupCall(Context applicationContext, String groupId) {
		if (currentPTTContext != null) {
			currentPTTContext.requestGroupCall(applicationContext, groupId);
		}
	}

	public boolean requestGroups(Context applicationContext, String userName, int status) {
		return (currentPTTContext != null) ? currentPTTContext.requestGroups(applicationContext, userName, status) : false;
	}

	/**
	 * Stops the player of every registered context, not only the current one.
	 */
	public void requestPlayerStopAll() {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			pttContext.requestPlayerStop();
		}
	}
	
	public boolean requestSearchUsers(Context applicationContext, String userId) {
		return (currentPTTContext != null) ? currentPTTContext.requestSearchUsers(applicationContext, userId) : false;
	}

	/**
	 * Restarts reconnection for contexts that have both server and channel info, a stopped player,
	 * and either a retry in progress or a connected status at last save.
	 */
	public void retryHandlerStartAll() {
		Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll");
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.getServerInfo()=" + pttContext.getServerInfo());
			Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.getChannelInfo()=" + pttContext.getChannelInfo());
			Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.playerIsStarted=" + pttContext.playerIsStarted);
			Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.isRetry()=" + pttContext.isRetry());
			
			// Contexts lacking server info or channel info are skipped with no retry.
			if (pttContext.getServerInfo() == null
					|| pttContext.getChannelInfo() == null) {
				continue;
			}
			
			// A missing PTTInfo counts as not connected.
			boolean lastConnectedStatus = false;
			if (pttContext.getPTTInfo() != null) {
				lastConnectedStatus = pttContext.getPTTInfo().lastConnectedStatus;
			}
			Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.getPTTInfo().lastConnectedStatus=" + lastConnectedStatus);
			
			// The retry handler is stopped before it is started, so one that is already running is
			// reset before starting again.
			if (!pttContext.playerIsStarted && (pttContext.isRetry() || lastConnectedStatus)) {
				Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll retry~~~~~");
				pttContext.retryHandlerStop();
				pttContext.retryHandlerStart();
			}
		}
	}

	/**
	 * Writes the same connected flag into every context's PTTInfo and saves it through
	 * savePTTInfo. Each context must have a PTTInfo here, since the field is written without a
	 * null check.
	 */
	public void saveConnectedStatusAll(boolean status) {
		Logger.debug(getClass().getSimpleName(), "saveConnectedStatusAll status=" + status);
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			pttContext.getPTTInfo().lastConnectedStatus = status;
			pttContext.savePTTInfo();
		}
	}
	
	/**
	 * Each context saves its own last connected status.
	 */
	public void saveLastConnectedStatusAll() {
		Logger.debug(getClass().getSimpleName(), "saveLastConnectedStatusAll");
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			pttContext.saveLastConnectedStatus();
		}
	}

	/**
	 * Serializes obj into the app-private file objectName, replacing its contents. A null obj
	 * deletes that file instead. Returns true after a successful write or delete. Returns false
	 * when a null obj has no file to delete, or when any step throws, which is logged.
	 */
	public boolean saveObject(String objectName, Object obj) {
		boolean result = false;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			if (obj != null) {
				File f = new File(objectName);
			    if (f.exists()){
			         if (f.isFile()){
			        	 f.delete();
			         }
			    }
				// MODE_PRIVATE opens the file for writing from the start, so earlier contents are
				// replaced.
				fos  = context.openFileOutput(objectName, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				if (obj instanceof ServerInfoPacket) {
					ServerInfoPacket packet = (ServerInfoPacket)obj;
					oos.writeObject(packet);
				} else if (obj instanceof IxnoNor) {
					IxnoNor packet = (IxnoNor)obj;
					oos.writeObject(packet);
				} else if (obj instanceof ChannelInfoPacket) {
					ChannelInfoPacket packet = (ChannelInfoPacket)obj;
					oos.writeObject(packet);
				} else if (obj instanceof PTTInfo) {
					PTTInfo packet = (PTTInfo)obj;
					oos.writeObject(packet);
				} else {
					oos.writeObject(obj);
				}
				result = true;
			} else {
				// Deletion happens only when the file exists, so result stays false when there was
				// nothing to delete.
				if (context.getFileStreamPath(objectName).exists()) {
					result = context.deleteFile(objectName);
				}
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "saveObject Exception objectName=" + objectName + ", obj=" + obj, e);
		} finally {
			// Both streams are closed in finally, and close errors are ignored.
			if (oos != null) {
				try { oos.close(); } catch (Exception ex) {}
			}
			if (fos != null) {
				try { fos.close(); } catch (Exception ex) {}
			}
		}
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "saveObject objectName=" + objectName + ", obj=" + obj + ", result=" + result);
		return result;
	}
	
	/**
	 * commit writes synchronously, so the id is stored before this returns. Failures are logged
	 * and otherwise ignored.
	 */
	private void saveCurrentPTTContextId() {
		try {
			SharedPreferences prefs = context.getSharedPreferences("WalkieTalkie_DATA",
				Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("currentPTTContextId", currentPTTContextId);
			editor.commit();
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "saveCurrentPTTContextId Exception", e);
		} finally {
			Logger.debug(getClass().getSimpleName(), "saveCurrentPTTContextId currentPTTContextId=" + currentPTTContextId);
		}
	}
	
	/**
	 * Lock and unlock requests go only to the current context and are dropped when none is
	 * current.
	 */
	public void sendChannelLock(int inLockType, int inChIdx) {
		if (currentPTTContext != null) {
			currentPTTContext.sendChannelLock(inLockType, inChIdx);
		}
	}
	
	public void sendChannelUnLock(int inLockType, int inChIdx) {
		if (currentPTTContext != null) {
			currentPTTContext.sendChannelUnLock(inLockType, inChIdx);
		}
	}

	/**
	 * Dropped when no context is current.
	 */
	public void sendPlayerHandlerMessage(int what, Object obj) {
		Logger.debug(getClass().getSimpleName(), "sendPlayerHandlerMessage currentPTTContext=" + currentPTTContext);
		if (currentPTTContext != null) {
			currentPTTContext.sendMessagePlayerHandler(what, obj);
		}
	}
	
	/**
	 * Sends a copy made by Message.obtain(msg), so the caller's Message is not itself queued.
	 * Nothing is sent while no popup handler is set.
	 */
	public void sendPoupHanderMessage(Message msg) {
		Logger.debug(getClass().getSimpleName(), "sendPoupHanderMessage popupHander=" + popupHandler);
		if (popupHandler != null) {
			Message sendMessage = Message.obtain(msg);
			popupHandler.sendMessage(sendMessage);
		}
	}
	
	public void sendWalkieTalkieHanderMessage(int what) {
		Logger.debug(getClass().getSimpleName(), "sendWalkieTalkieHanderMessage walkieTalkieHander=" + walkieTalkieHandler);
		if (walkieTalkieHandler != null) {
			// Obtained without a target; sendMessage sets the target to this handler.
			Message msg = Message.obtain(null, what);
			walkieTalkieHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts an empty message with the given code after delayMillis milliseconds. Dropped when no
	 * handler is set.
	 */
	public void sendWalkieTalkieHanderMessage(int what, int delayMillis) {
		Logger.debug(getClass().getSimpleName(), "sendWalkieTalkieHanderMessage walkieTalkieHander=" + walkieTalkieHandler + ", what=" + what + ", delay=" + delayMillis);
		if (walkieTalkieHandler != null) {
			walkieTalkieHandler.sendEmptyMessageDelayed(what, delayMillis);
		}
	}

	/**
	 * Queues a copy, as sendPoupHanderMessage does.
	 */
	public void sendWalkieTalkieHanderMessage(Message msg) {
		Logger.debug(getClass().getSimpleName(), "sendWalkieTalkieHanderMessage walkieTalkieHander=" + walkieTalkieHandler);
		if (walkieTalkieHandler != null) {
			Message sendMessage = Message.obtain(msg);
			walkieTalkieHandler.sendMessage(sendMessage);
		}
	}
	
	/**
	 * Gives every context its own clone of the packet, so a later change in one context does not
	 * reach the others. Null clears the channel everywhere. An exception for one context is logged
	 * and the loop goes on with the rest.
	 */
	public void setChannelInfoAll(ChannelInfoPacket channelInfoPacket) {
		Logger.debug(getClass().getSimpleName(), "setChannelInfoAll channelInfoPacket=" + channelInfoPacket);
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			try {
				if (channelInfoPacket != null) {
					pttContext.setChannelInfo(channelInfoPacket.clone());
				} else {
					pttContext.setChannelInfo(null);
				}
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "setChannelInfoAll Exception", e);
			}
		}
	}
	
	/**
	 * A null or empty id leaves the current context unchanged and returns null. An unknown id
	 * falls back to A. Otherwise the id of the context actually chosen is stored and saved, so
	 * currentPTTContextId and currentPTTContext stay in step.
	 */
	public PTTContext setCurrentPTTContext(String contextId) {
		PTTContext pttContext = null;
		if (contextId != null && contextId.length() > 0) {
			currentPTTContext = (PTTContext)pttContexts.get(contextId);
			if (currentPTTContext == null) {
				currentPTTContext = (PTTContext)pttContexts.get(CXT_ID_A);
			}
			currentPTTContextId = currentPTTContext.ctxId;
			saveCurrentPTTContextId();
			pttContext = currentPTTContext;
		}
		return pttContext;
	}

	/**
	 * Ignored when no context is current.
	 */
	public void setOTPInfo(OTPInfo info) {
		if (currentPTTContext != null) {
			currentPTTContext.otpInfo = info;
		}
	}
	
	/**
	 * Only controllers in the started state are changed. Where the group channel is connected,
	 * muting always mutes, but unmuting passes !PlayerService.isALLPlay, so the channel stays
	 * muted unless that flag is true. Example: value false with isALLPlay false leaves a
	 * group-connected channel muted. Elsewhere the controller gets value directly, and every
	 * started controller then also gets muteModel4_1(value).
	 */
	public void setPlayerControllerMuteAll(boolean value) {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			
			if (pttContext.player != null && pttContext.player.controller != null) {
				if (pttContext.player.controller.getState() != PoaConst.CONTROLLER_STATE_STARTED) {
					continue;
				}
				
				if(pttContext.getGroupChannel().isGroupChannelConnected()) {
					if(value == true) {
						pttContext.player.controller.mute(value);
					}
					else {
						pttContext.player.controller.mute(!PlayerService.isALLPlay);
					}
				}
				else {
					pttContext.player.controller.mute(value);
				}
				pttContext.player.controller.muteModel4_1(value);
			}
		}
	}

	/**
	 * Changes only started controllers whose group channel is connected, passes mute straight
	 * through, and leaves muteModel4_1 untouched.
	 */
	public void setPlayerControllerMuteChannel(boolean mute) {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			
			if (pttContext.player != null && pttContext.player.controller != null) {
				if (pttContext.player.controller.getState() != PoaConst.CONTROLLER_STATE_STARTED) {
					continue;
				}
				
				if(pttContext.getGroupChannel().isGroupChannelConnected()) {
					FileLogger.write("Main Channel Mute", "request mute : "+mute);
					pttContext.player.controller.mute(mute);
				}
			}
		}
	}
	
	/**
	 * For each started controller, requests a channel unlock with the server userId and the user
	 * name, plus a group unlock when the group channel is connected. Such contexts must have
	 * server info, since getServerInfo() is dereferenced without a check.
	 */
	public void setPlayerRequestUnlockAll() {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.player != null && pttContext.player.controller != null) {
				if (pttContext.player.controller.getState() != PoaConst.CONTROLLER_STATE_STARTED) {
					continue;
				}
				pttContext.player.requestChannelUnlock(pttContext.getServerInfo().userId, pttContext.getUserName());
				
				if(pttContext.getGroupChannel().isGroupChannelConnected()) {
					pttContext.player.unlockGroup(pttContext.getServerInfo().userId, pttContext.getUserName());
				}
			}
		}
	}
	
	/**
	 * Applied to every controller whatever its state, unlike the mute and unlock methods.
	 */
	public void setPlayerSpeakerPhoneAll(boolean value) {
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.player != null && pttContext.player.controller != null) {
				pttContext.player.controller.setSpeakerPhone(value);
			}
		}
	}
	
	/**
	 * Setting null makes sendPoupHanderMessage drop its messages.
	 */
	public void setPopupHandler(Handler handler) {
		Logger.debug(getClass().getSimpleName(), "setPopupHandler handler=" + handler);
		this.popupHandler = handler;
	}

	/**
	 * Replaces each context's server userId with the random id from its PTTInfo. The same packet
	 * is then passed back to setServerInfo, so the context's setter runs on the changed value.
	 * Contexts without server info are skipped.
	 */
	public void setRandomUserIdAll() {
		Logger.debug(getClass().getSimpleName(), "setRandomUserIdAll");
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			if (pttContext.getServerInfo() != null) {
				pttContext.getServerInfo().userId = pttContext.getPTTInfo().userIdRandom;
				pttContext.setServerInfo(pttContext.getServerInfo());
			}
		}
	}
	
	/**
	 * Uses the same cloning rule as setChannelInfoAll: a separate copy per context, null clears
	 * it, and one failure does not stop the loop.
	 */
	public void setServerInfoAll(ServerInfoPacket serverInfoPacket) {
		Logger.debug(getClass().getSimpleName(), "setServerInfoAll serverInfoPacket=" + serverInfoPacket);
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			try {
				if (serverInfoPacket != null) {
					pttContext.setServerInfo(serverInfoPacket.clone());
				} else {
					pttContext.setServerInfo(null);
				}
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "setServerInfoAll Exception", e);
			}
		}
	}
	
	/**
	 * Gives each context its own clone of the config, or null to clear it. Clone failures are
	 * logged for each context without stopping the loop.
	 */
	public void setStmConfigInfoAll(IxnoNor stmConfig) {
		Logger.debug(getClass().getSimpleName(), "setStmConfigInfoAll stmConfig=" + stmConfig);
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			try {
				if (stmConfig != null) {
					pttContext.setStmConfig(stmConfig.clone());
				} else {
					pttContext.setStmConfig(null);
				}
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "setStmConfigInfoAll Exception", e);
			}
		}		
	}
	
	/**
	 * Sets the same user name on every registered context.
	 */
	public void setUserNameAll(String userName) {
		Logger.debug(getClass().getSimpleName(), "setUserNameAll userName=" + userName);
		PTTContext pttContext;
		Iterator it = pttContexts.values().iterator();
		while (it.hasNext()) {
			pttContext = (PTTContext)it.next();
			pttContext.setUserName(userName);
		}		
	}
	
	/**
	 * Setting null makes all sendWalkieTalkieHanderMessage overloads drop their messages.
	 */
	public void setWalkieTalkieHander(Handler handler) {
		this.walkieTalkieHandler = handler;
	}

}
