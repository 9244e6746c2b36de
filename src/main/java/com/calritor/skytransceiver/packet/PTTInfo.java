/*
 * Serializable user and server details; all strings start empty and both flags false. setDomain
 * and setIPAddress pass the argument through PTTHttpClient, store the result and log both the
 * input and the stored value. setFullDoamin and setFullIp store the argument unchanged.
 */
package com.calritor.skytransceiver.packet;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.core.PTTHttpClient;

import java.io.Serializable;

public class PTTInfo implements Serializable 
{
	public String userName = "";
	public String userIdRandom = "";
	public String userNameRandom = "";

	public String domain = "";
	public String ipAddress = "";

	public boolean lastConnectedStatus = false;
	public boolean isVoxOn = false;
	
	public void setDomain(String domain)
	{
		this.domain = PTTHttpClient.getDomain(domain);
		Logger.debug(getClass().getSimpleName(), "setDomain domain="+domain+", this.domain = "+this.domain);
	}

    public void setIPAddress(String ipAddress)
    {
        this.ipAddress = PTTHttpClient.getIPAddress(ipAddress);
        Logger.debug(getClass().getSimpleName(), "setIPAddress ipAddress="+ipAddress+", this.ipAddress="+this.ipAddress);
    }

	public void setFullDoamin(String domain)
	{
		this.domain = domain;
	}

    public void setFullIp(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }
}
