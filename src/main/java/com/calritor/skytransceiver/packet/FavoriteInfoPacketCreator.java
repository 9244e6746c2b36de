/*
 * Rebuilds FavoriteInfoPacket objects from an Android Parcel by passing the parcel to the packet's
 * Parcel constructor.
 */
package com.calritor.skytransceiver.packet;

import android.os.Parcel;
import android.os.Parcelable;

class FavoriteInfoPacketCreator implements Parcelable.Creator
{
    @Override
    public FavoriteInfoPacket createFromParcel(Parcel source)
    {
        return new FavoriteInfoPacket(source);
    }

    @Override
    public FavoriteInfoPacket[] newArray(int size)
    {
        // Returns an array of nulls of the requested size for the caller to fill.
        return new FavoriteInfoPacket[size];
    }
}
