/*
 * Rebuilds ServerInfoPacket objects from an Android Parcel by passing the parcel to the packet's
 * Parcel constructor.
 */
package com.calritor.skytransceiver.packet;

import android.os.Parcel;
import android.os.Parcelable;

class ServerInfoPacketCreator implements Parcelable.Creator
{
    @Override
    public ServerInfoPacket createFromParcel(Parcel source)
    {
        return new ServerInfoPacket(source);
    }

    @Override
    public ServerInfoPacket[] newArray(int size)
    {
        // Returns an array of nulls of the requested size for the caller to fill.
        return new ServerInfoPacket[size];
    }
}
