/*
 * Holds one member's id, name and status; displayName is built once as name(id) and is not
 * refreshed when userName changes.
 */
package com.calritor.skytransceiver.member;

public class MemberInfo
{
	public String userId		= "";
	public String userName		= "";
	public int userStatus		= 0;
	public String displayName	= "";
	
	public MemberInfo( String userId, String userName, int userStatus )
	{
		this.userId			= userId;
		this.userName		= userName;
		this.userStatus		= userStatus;
		this.displayName	= userName + "(" + userId + ")";
	}
}
