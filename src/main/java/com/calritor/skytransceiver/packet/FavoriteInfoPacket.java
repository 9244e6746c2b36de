/*
 * Pairs a server with one of its channels; both start null. Parceling writes the server and then
 * the channel as nested Parcelables, and reads them back in that order with each class's loader.
 * clone is shallow, so the copy shares both packets with the original.
 */
package com.calritor.skytransceiver.packet;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FavoriteInfoPacket implements Parcelable, Serializable, Cloneable
{
	public ServerInfoPacket  serverPacket;
	public ChannelInfoPacket channelPacket;
	
	public FavoriteInfoPacket()
	{
		serverPacket  = null;
		channelPacket = null;
	}
	
	public FavoriteInfoPacket clone() throws CloneNotSupportedException
	{
		FavoriteInfoPacket  c = (FavoriteInfoPacket)super.clone();
		
		return c;
	}
	
	/* Parcel 구현 부분 */
    public static final Parcelable.Creator CREATOR = new FavoriteInfoPacketCreator();

	public int describeContents() 
	{
		return 0;
	}
	
	FavoriteInfoPacket(Parcel in)
    {
    	serverPacket  = in.readParcelable(ServerInfoPacket.class.getClassLoader());
    	channelPacket = in.readParcelable(ChannelInfoPacket.class.getClassLoader());
    }
    
    public void writeToParcel(Parcel out, int flags) 
	{
    	out.writeParcelable(this.serverPacket,  0);
    	out.writeParcelable(this.channelPacket, 0);
	}
}
