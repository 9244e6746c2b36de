/*
 * Describes one buddy and the groups it belongs to. The comma-separated groups string is split
 * once in the constructor into groupIdList, without trimming spaces. isBuddyInGroup checks
 * membership by exact string equality against that list. A null or empty groups string leaves the
 * list empty, so every check returns false.
 */
package com.calritor.skytransceiver.packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BuddyPacket 
{
	public String id;
	public String name;
	public String type;
	public String groupIDs;
	public List groupIdList = new ArrayList();
	
	public BuddyPacket(String id, String name, String type, String groups)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.groupIDs = groups;
		
		if ( groups != null )
		{
			if ( !groups.isEmpty() )
			{
				String grouparray[] = groups.split(",");
				groupIdList.addAll(Arrays.asList(grouparray));
			}
		}
	}
	
	public boolean isBuddyInGroup(String groupId)
	{
		boolean result = false;
		Iterator it = groupIdList.iterator();
		
		while(it.hasNext())
		{
			String myGroupId = (String)it.next();
			if ( myGroupId.equals(groupId) == true )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
}
