/*
 * Holds a group's id, name, add and delete permissions (both true by default) and its buddies.
 * getBuddyList returns the internal list itself, and setBuddyList stores the caller's list as is,
 * so changes through either reference affect the group. isRegisteredUserId looks for an exact id
 * match.
 */
package com.calritor.skytransceiver.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupPacket 
{
	public String id;
	public String name;
	public boolean canAddBuddy;
	public boolean canDelBuddy;
	List buddies;
	
	public GroupPacket()
	{
		this.canAddBuddy = true;
		this.canDelBuddy = true;
		buddies = new ArrayList();
	}
	
	public void addBuddy(BuddyPacket addBuddyPacket)
	{
		buddies.add(addBuddyPacket);
	}
	
	public BuddyPacket getBuddy(int aIndex)
	{
		return (BuddyPacket)buddies.get(aIndex);
	}
	
	public List getBuddyList()
	{
		return buddies;
	}
	
	public boolean isRegisteredUserId(String userId)
	{
		boolean result = false;
		Iterator it = buddies.iterator();
		
		while(it.hasNext())
		{
			BuddyPacket buddy = (BuddyPacket)it.next();
			
			if ( buddy.id.equals(userId) == true )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	public void setBuddyList(List allBuddyList) 
	{
		this.buddies = allBuddyList;
	}
}
