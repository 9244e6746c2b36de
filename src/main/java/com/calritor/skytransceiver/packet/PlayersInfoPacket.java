/*
 * Tracks the players of one session as a map from user id to name, plus a total count that is set
 * separately. Names come out sorted in natural string order, either as a list or joined into one
 * string. clearPlayerInfo resets the receiver id, the total and the map together.
 */
package com.calritor.skytransceiver.packet;

import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class PlayersInfoPacket
{
	private String  receiverId;
	private int     totalPlayerCount;
	private HashMap players;
	
	public PlayersInfoPacket()
	{
		receiverId 		  = "";
		totalPlayerCount  = 0;
		players			  = new HashMap();  
	}
	
	public void clearPlayerInfo()
	{
		receiverId       = "";
		totalPlayerCount = 0;
		players.clear();
	}
	
	/**
	 * Shows the larger of the map size and totalPlayerCount. Example: three names stored and a
	 * total of 5 gives "5"; a total of 0 gives "3".
	 */
	public String getDisplayPlayerCountString()
	{
		int count = players.size();
		String displayMessage = "";
 
		if ( totalPlayerCount > count )
		{
			count = totalPlayerCount;
		}
		
		displayMessage = String.valueOf(count);
		
		return displayMessage;
	}
	
	public int getPlayerCount()
	{
		return players.size();
	}
	
	public ArrayList getPlayerList()
	{
		ArrayList playerList = new ArrayList(players.values());
		// Sorts the names, not the ids, since the map values are the names.
		Collections.sort(playerList);
		
		return playerList;
	}
	
	public String getPlayerName(String userId)
	{
		if ( players.containsKey(userId) )
		{
			return (String)players.get(userId); 
		}
		
		return "";
	}

	public String getPlayerNames()
	{
		return getPlayerNames(", ");
	}
	
	public String getPlayerNames(String splitter)
	{
		StringBuffer playerNames = new StringBuffer();
		String tempName = "";
		
		ArrayList  players = this.getPlayerList();
		Iterator   iter    = players.iterator();
		
		while(iter.hasNext())
		{
			tempName = (String)iter.next();
			playerNames.append(tempName);
			playerNames.append(splitter);
		}
		
		if ( playerNames.length() > 0 )
		{
			// Removes the separator appended after the last name. Example: names A and B build "A,
			// B, ", and deleting the last two characters leaves "A, B".
			playerNames.delete(playerNames.length()-splitter.length(), playerNames.length());
		}
		
		return playerNames.toString();
	}
	
	public int getTotalPlayerCount()
	{
		return totalPlayerCount;
	}
	
	public void putPlayerInifo( String userId, String userName )
	{
		Logger.debug( getClass().getSimpleName(), "putPlayerInifo userId="+userId+", userName="+userName );
		players.put(userId, userName);
	}
	
	public void removePlayerInifo( String userId )
	{
		Logger.debug( getClass().getSimpleName(), "removePlayerInifo userId="+userId );
		players.remove(userId);
	}
	
	public void setReceiverID( String userId )
	{
		this.receiverId = userId;
	}

	
	public void setTotalPlayerCount( int count )
	{
		totalPlayerCount = count; 
	}
}
