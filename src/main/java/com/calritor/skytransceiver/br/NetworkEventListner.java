/*
 * On every broadcast, whatever its action, this refreshes the carrier name and network type cached
 * in PlayerService. For CONNECTIVITY_ACTION it checks the mobile and Wi-Fi states, and if either
 * is connected it starts a new thread running NetworkRetryTask.
 */
package com.calritor.skytransceiver.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

public class NetworkEventListner extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action 			= intent.getAction();
		Bundle bundle 			= intent.getExtras();

		Logger.info(this.getClass().getSimpleName(), "NetworkEventListner intent=" + intent + ", action=" + action + ", bundle=" + bundle);
		PlayerService.loadCarrierName(context);
		PlayerService.loadNetworkType(context);
		FileLogger.write("broadcast", "begin", action);

		if( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) )
		{	
		
			ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Either NetworkInfo can be null where that network type is absent, and a null one
			// counts as not connected.
			NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiConnected = false;
			boolean isMobileDataConnected = false;
			
			if( wifiNetInfo != null )
			{
				isWifiConnected = wifiNetInfo.isConnected();				
			}
			
			if( netInfo != null )
			{
				isMobileDataConnected = netInfo.isConnected();
			}

			FileLogger.write("broadcast", "NetworkEventListner wifiConnected=" + isWifiConnected, "mobileConnected=" + isMobileDataConnected);
			// Every broadcast with a connected network starts its own thread, so several changes
			// in a row trigger several retry runs. With both networks down, no thread starts.
			if( isWifiConnected || isMobileDataConnected )
			{	
				Thread myThread = new Thread( new NetworkRetryTask(this) );
				myThread.start();
			}
		}

		FileLogger.write("broadcast", "end", action);
	}
}
