/*
 * Orders members so that a higher userStatus comes first, and equal statuses fall back to
 * ascending userName order. MemberInfoList uses it for both sorted lists it returns. Example:
 * statuses 1, 3, 2 sort as 3, 2, 1.
 */
package com.calritor.skytransceiver.member;

import java.util.Comparator;

class MemberInfoComparator implements Comparator
{
	final MemberInfoList owner;
	MemberInfoComparator(MemberInfoList owner) 
	{
		this.owner = owner;
	}
	
	public int compareMembers(MemberInfo m1, MemberInfo m2)
	{
		int result = 0;
		
        if(m2.userStatus < m1.userStatus)
        {
        	result = -1;
        }
        else if(m2.userStatus > m1.userStatus)
        {
        	result = 1;
        }
        else
        {
        	result = 0;
        }
        
        if ( result == 0 )
        {
        	result = m1.userName.compareTo(m2.userName);
        }

        return result;
	}
	
	@Override
    public int compare(Object obj1, Object obj2)
    {
		return compareMembers((MemberInfo)obj1, (MemberInfo)obj2);
    }
}
