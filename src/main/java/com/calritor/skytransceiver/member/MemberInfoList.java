/*
 * Keeps members in a concurrent map keyed by user id and hands out sorted snapshots. Adding an
 * existing id updates its name and status in place rather than replacing the object, so references
 * held elsewhere see the change. getMemberList and searchMember copy the values into a new list
 * and sort it with MemberInfoComparator. Adding or removing list entries therefore does not touch
 * the map, though the MemberInfo objects are shared.
 */
package com.calritor.skytransceiver.member;

import com.calritor.skytransceiver.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MemberInfoList 
{
	public static final int MEMBER_STATUS_WATING	= 1;
	public static final int MEMBER_STATUS_CALLING	= 2;
	public static final int MEMBER_STATUS_MY		= 3;
	
	/**
	 * Raw ConcurrentHashMap from user id to MemberInfo; it rejects null keys and values, so
	 * lookups with a null id throw.
	 */
	private Map members = new ConcurrentHashMap();
	Comparator comparator = new MemberInfoComparator(this);
	
	public MemberInfoList()
	{
		
	}
	
	/**
	 * Does nothing for an unknown id, and displayName is not rebuilt.
	 */
	private void updateMember(String userId, String userName, int userStatus)
	{
		if ( members.containsKey(userId) )
		{
			((MemberInfo)members.get(userId)).userName	 = userName;
			((MemberInfo)members.get(userId)).userStatus = userStatus;
		}
	}
	
	public void addMemberInfo(String userId, String userName, int userStatus)
	{
		if ( members.containsKey(userId) )
		{
			updateMember(userId, userName, userStatus);
		}
		else
		{
			members.put(userId, new MemberInfo(userId, userName, userStatus));
		}
	}
	
	public void clearMemberInfo()
	{
		members.clear();
	}
	
	public void deleteMemberInfo(String userId)
	{
		if ( members.containsKey(userId) )
		{
			members.remove(userId);
		}
	}
	
	public MemberInfo getMemberInfo(String userId)
	{
		if ( members.containsKey(userId) )
		{
			return (MemberInfo)members.get(userId);
		}
		
		return null;
	}
	
	public List getMemberList()
	{
		List memberList = new ArrayList(members.values());
		Collections.sort(memberList, comparator);
		
		return memberList;
	}
	
	public String getMemberName(String userId)
	{
		if ( members.containsKey(userId) )
		{
			return ((MemberInfo)members.get(userId)).userName;
		}
		
		return "";
	}
	
	/**
	 * Does a case-insensitive substring match on id or name using the default locale, leaving out
	 * the caller's own id. Example: token "Ab" matches id "cab1" and name "ABX". A
	 * NullPointerException inside the match, such as from a null myId, is logged with the key, and
	 * that entry is skipped.
	 */
	public List searchMember(String token, String myId)
	{
		List searchResult = new ArrayList();
		
		token = token.toLowerCase(Locale.getDefault());
		Set keySet = members.keySet();
		Iterator itKeys = keySet.iterator();
		while(itKeys.hasNext())
		{
			String key      = (String)itKeys.next();
			String id       = key.toLowerCase(Locale.getDefault());
			String userName = ((MemberInfo)members.get(key)).userName;
			userName        = userName.toLowerCase(Locale.getDefault());
			
			try
			{
				if ( ( id.contains(token) ) || ( userName.contains(token) ) )
				{
					if ( !myId.equals(key) )
					{	
						searchResult.add((MemberInfo)members.get(key));
					}
				}
			}
			catch(NullPointerException e)
			{
				FileLogger.write( "searchMember Error", "key : " + key );
			}
		}
		
		Collections.sort(searchResult, comparator);
		
		return searchResult;
	}
	
	public void updateMemberName(String userId, String userName)
	{
		if ( members.containsKey(userId) )
		{
			((MemberInfo)members.get(userId)).userName = userName;
		}
	}
	
	public void updateMemberStatus(String userId, int userStatus)
	{
		if ( members.containsKey(userId) )
		{
			((MemberInfo)members.get(userId)).userStatus = userStatus;
		}
	}
}
