/*
 * Rebuilds ChannelInfoPacket objects from an Android Parcel by passing the parcel to the packet's
 * Parcel constructor.
 */
package com.calritor.skytransceiver.packet;

import android.os.Parcel;
import android.os.Parcelable;

class ChannelInfoPacketCreator implements Parcelable.Creator
{
    @Override
    public ChannelInfoPacket createFromParcel(Parcel source)
    {
        return new ChannelInfoPacket(source);
    }

    @Override
    public ChannelInfoPacket[] newArray(int size)
    {
        // Returns an array of nulls of the requested size for the caller to fill.
        return new ChannelInfoPacket[size];
    }
}
