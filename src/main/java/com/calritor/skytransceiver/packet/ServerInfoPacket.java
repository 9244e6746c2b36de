/*
 * Describes one server and the user's login to it, passed between screens as a Parcelable and also
 * Serializable. The constructor sets every field, and clear() resets the connection fields. The
 * Parcel constructor reads back exactly the fields writeToParcel writes, in the same order. Fields
 * outside the parcel arrive with constructor defaults.
 */
package com.calritor.skytransceiver.packet;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServerInfoPacket implements Parcelable, Serializable, Cloneable
{
    public  String  server_name;
    public  String  auth_level;
    public  String  server_description;
    public  String  server_url;
    public  String  userId;			// 접속 사용자 아이디
    public  String  userPwd;		// 접속 사용자 패스워드
    public  String  authType;
    public  int  isLicensed;
    
    public  String  otp_url; 
    public  String  serverId;
    public  int		nMinVersion;
    
    public String userIP;
    public String userPORT;
    public String userDomain;
    public String serverName;
        
    public  Map<String, String>     serverNameLocal;
    public  Map<String, String>     serverDescriptionLocal;

    public String   notification;
    public int      notificationIndex;
    public String   notificationLocal;
    public int      notificationLocalIndex;
    public String   notificationLocalLang;

    
    public boolean isUsingDomainUrl;
    

    /**
     * serverId starts as "0" rather than empty; other strings start empty, numbers at 0, and
     * isUsingDomainUrl false.
     */
    public ServerInfoPacket()
    {
    	server_name = "";
    	auth_level = "";
    	server_description = "";
    	server_url = "";
    	userId = "";
    	userPwd = "";;
		authType = "";
		isLicensed = 0;
		otp_url = "";
    	serverId = "0";
    	nMinVersion = 0;
    	
    	serverNameLocal        = new HashMap();
    	serverDescriptionLocal = new HashMap();

		userIP       = "";
		userPORT     = "";
		userDomain   = "";
		serverName   = "";

    	notification = "";
    	notificationIndex = 0;
    	notificationLocal = "";
    	notificationLocalIndex = 0;
    	notificationLocalLang = "";
    	
    	isUsingDomainUrl = false;
    }
        
    /**
     * Leaves auth_level, the notification fields and isUsingDomainUrl as they are. It replaces the
     * two maps with new ones, so maps already shared with a clone keep their entries.
     */
    public void clear()
    {
    	this.server_name        = "";
    	this.server_description = "";
    	this.server_url         = "";
    	this.userId             = "";
    	this.userPwd            = "";
    	this.authType           = "";
    	this.isLicensed         = 0;
    	this.otp_url            = "";
    	this.serverId			= "0";
    	this.nMinVersion		= 0;
    	
    	serverNameLocal        = new HashMap();
    	serverDescriptionLocal = new HashMap();

		userIP       = "";
		userPORT     = "";
		userDomain   = "";
		serverName   = "";
    }
    
	/**
	 * Shallow copy: the clone shares serverNameLocal and serverDescriptionLocal with the original
	 * until clear() on one side replaces them.
	 */
	public ServerInfoPacket clone() throws CloneNotSupportedException
	{
		ServerInfoPacket  c = (ServerInfoPacket)super.clone();
		
		return c;
	}
	
	/* Parcel 구현 부분 */
    public static final Parcelable.Creator CREATOR = new ServerInfoPacketCreator();

	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * The order must match writeToParcel: seven strings, isLicensed, nMinVersion, the two maps,
	 * then four more strings. auth_level, otp_url, the notification fields and isUsingDomainUrl
	 * are not parcelled and keep the defaults from this(). this() also creates the maps that
	 * readMap fills.
	 */
	ServerInfoPacket(Parcel in)
    {
        this();

        this.server_name        = in.readString();
        this.server_description = in.readString();
        this.server_url         = in.readString();
        this.userId             = in.readString();
        this.userPwd            = in.readString();
        this.authType           = in.readString();
        this.serverId           = in.readString();
        this.isLicensed         = in.readInt();
        this.nMinVersion        = in.readInt();
        
        in.readMap( this.serverNameLocal,        Set.class.getClassLoader() );
        in.readMap( this.serverDescriptionLocal, Set.class.getClassLoader() );

    	this.userIP       = in.readString();
    	this.userPORT     = in.readString();
    	this.userDomain   = in.readString();
    	this.serverName   = in.readString();
    }
    
    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later value is read into the wrong field.
     */
    public void writeToParcel(Parcel out, int flags) 
	{
    	out.writeString(this.server_name);
    	out.writeString(this.server_description);
    	out.writeString(this.server_url);
    	out.writeString(this.userId);
    	out.writeString(this.userPwd);
    	out.writeString(this.authType);
    	out.writeString(this.serverId);
    	out.writeInt(this.isLicensed);
    	out.writeInt(this.nMinVersion);
    	
    	out.writeMap(this.serverNameLocal);
    	out.writeMap(this.serverDescriptionLocal);

    	out.writeString(this.userIP);
    	out.writeString(this.userPORT);
    	out.writeString(this.userDomain);
    	out.writeString(this.serverName);
	}
}
