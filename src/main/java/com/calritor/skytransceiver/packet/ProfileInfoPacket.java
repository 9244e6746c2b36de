/*
 * Serializable holder for a user name and an info string, both starting empty.
 */
package com.calritor.skytransceiver.packet;

import java.io.Serializable;

public class ProfileInfoPacket implements Serializable
{
	public String userName;
	public String info;

	public ProfileInfoPacket()
	{
		userName = "";
		info = "";
	}

}
