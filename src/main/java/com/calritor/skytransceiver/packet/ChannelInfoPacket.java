/*
 * Carries one channel's settings, as a Parcelable for intents and also as Serializable. The
 * constructor sets defaults for all public fields and clear() resets most of them. The Parcel
 * constructor and writeToParcel must keep one field order. getRtspChannel derives the stream path
 * from chUrl.
 */
package com.calritor.skytransceiver.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChannelInfoPacket implements Parcelable, Serializable, Cloneable {
    public int index;
    public boolean isRecordable;
    public boolean isPrivate;
    public boolean isFavorite;
    public boolean isEncrypted;
    public String  chId;
    public String  chNo;
    public String  chName;
    public String  chUrl;
    public String  passwd;
    public int     tot;
    public String description;
    public String   authType;
    public String   regist;
    public String notification;
    public String otp;
    public String otp2;
    public String otpURL;

    public Map<String, String> chNameLocal;
    public Map<String, String> descriptionLocal;
    public Map<String, String> notificationLocal;

    public boolean isRead;
    public String chFunction;

    /**
     * Defaults: index and tot are -1, strings are empty, flags are false, and the three
     * per-language maps are new empty maps.
     */
    public ChannelInfoPacket()
    {
        index = -1;
        isRecordable = false;
        isPrivate = false;
        isFavorite = false;
        isEncrypted = false;
        chId = "";
        chNo = "";
        chName = "";
        chUrl = "";
        passwd = "";
        tot = -1;
        description = "";
        authType = "";
        regist = "";
        notification = "";
        otp = "";
        otp2 = "";
        otpURL = "";

        chNameLocal        = new HashMap();
        descriptionLocal   = new HashMap();
        notificationLocal  = new HashMap();

        isRead = false;
        chFunction = "";
    }

    /**
     * Resets everything the constructor sets except index. The maps get fresh instances instead of
     * being emptied, so a map already shared with a clone keeps its entries.
     */
    public void clear()
    {
        isRecordable = false;
        isPrivate = false;
        isFavorite = false;
        isEncrypted = false;
        chId = "";
        chNo = "";
        chName = "";
        chUrl = "";
        passwd = "";
        tot = -1;
        description = "";
        authType = "";
        regist = "";
        notification = "";
        otp = "";
        otp2 = "";
        otpURL = "";

        chNameLocal        = new HashMap();
        descriptionLocal   = new HashMap();
        notificationLocal  = new HashMap();

        isRead = false;
        chFunction = "";
    }

    /**
     * Returns the text after the first slash that follows the last colon, cut before any question
     * mark. Example: for "a:554/live/ch1?k=v" the last colon precedes "554", the slash after it
     * puts the start at "live", and the "?" ends it, giving "live/ch1". With no slash after that
     * colon, indexOf gives -1 and the start becomes 0. A null or empty chUrl gives "".
     */
    public String getRtspChannel()
    {
        String result = "";

        Logger.debug(wtConst.TAGS, "getRtspChannel - chUrl : " + chUrl);

        if ( (chUrl != null) && (chUrl.length() > 0) )
        {
            int paramOffset = 0, startIndex = 0;

            paramOffset = chUrl.lastIndexOf(":");
            startIndex = chUrl.indexOf("/", paramOffset);
            startIndex += 1;

            paramOffset = chUrl.indexOf("?", startIndex);

            if ( paramOffset > 0 )
            {
                result = chUrl.substring(startIndex, paramOffset);
            }
            else
            {
                result = chUrl.substring(startIndex);
            }
        }

        Logger.debug(wtConst.TAGS, "getRtspChannel : " + result);

        return result;
    }

    /**
     * Shallow copy: the clone shares the three maps with the original, so putting into one
     * object's map changes the other's until clear() replaces them.
     */
    @Override
    public ChannelInfoPacket clone() throws CloneNotSupportedException
    {
        ChannelInfoPacket c = (ChannelInfoPacket)super.clone();

        return c;
    }

    /* Parcel 구현 부분 */
    public static final Parcelable.Creator CREATOR = new ChannelInfoPacketCreator();

    public int describeContents()
    {
        return 0;
    }

    /**
     * Used by the CREATOR factory to rebuild an instance. Reads in the exact order writeToParcel
     * writes: four flags, thirteen strings, tot, then the three maps. index and isRead are not in
     * the parcel and keep the defaults from this().
     */
    ChannelInfoPacket(Parcel in)
    {
        // Calls the default constructor first so the maps exist before readMap fills them.
        this();

        // The array length must match the four flags written in writeToParcel.
        boolean[] data = new boolean[4];

        in.readBooleanArray(data);

        this.isRecordable = data[0];
        this.isPrivate = data[1];
        this.isFavorite = data[2];
        this.isEncrypted = data[3];

        this.chId = in.readString();
        this.chNo = in.readString();
        this.chName = in.readString();
        this.chUrl = in.readString();
        this.passwd = in.readString();
        this.description = in.readString();
        this.authType = in.readString();
        this.regist = in.readString();
        this.notification = in.readString();
        this.otp = in.readString();
        this.otp2 = in.readString();
        this.otpURL = in.readString();
        this.chFunction = in.readString();

        this.tot = in.readInt();

        in.readMap(this.chNameLocal,       Set.class.getClassLoader());
        in.readMap(this.descriptionLocal,  Set.class.getClassLoader());
        in.readMap(this.notificationLocal, Set.class.getClassLoader());
    }

    public void writeToParcel(Parcel out, int flags)
    {
        boolean[] data = new boolean[4];

        data[0] = this.isRecordable;
        data[1] = this.isPrivate;
        data[2] = this.isFavorite;
        data[3] = this.isEncrypted;

        out.writeBooleanArray(data);
        out.writeString(this.chId);
        out.writeString(this.chNo);
        out.writeString(this.chName);
        out.writeString(this.chUrl);
        out.writeString(this.passwd);
        out.writeString(this.description);
        out.writeString(this.authType);
        out.writeString(this.regist);
        out.writeString(this.notification);
        out.writeString(this.otp);
        out.writeString(this.otp2);
        out.writeString(this.otpURL);
        out.writeString(this.chFunction);

        out.writeInt(this.tot);

        out.writeMap(this.chNameLocal);
        out.writeMap(this.descriptionLocal);
        out.writeMap(this.notificationLocal);
    }
}
