/*
 * Runs a license check for the application and records the outcome in a static flag. Each
 * requestAuthorization call starts a new thread running a LicenseAuthTask, which builds and sends
 * the request and passes the parsed reply back to handleResponse on that same worker thread.
 * handleResponse sets authorized to true only for result code RC00001; any other code sets it to
 * false and reports a PoaException with code E0014 to the controller.
 */
package com.zalmemex.tblock.android.service;

import android.content.Context;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.databinding.Error;
import com.zalmemex.tblock.android.databinding.Result;
import com.zalmemex.tblock.android.databinding.message.Header;
import com.zalmemex.tblock.android.databinding.message.Message;
import com.zalmemex.tblock.android.databinding.message.Response;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.List;

public class ApplLicenseAuthManager{
   
   
    public final static int MSG_AUTH_RESULT = 1;    
    public final static int MSG_ERROR = -1;
    
    public final static int MSG_OK = 1;    
    
    /**
     * Static, so it is shared by every manager instance and written from the worker thread.
     */
    private static boolean authorized = false;
    
    public final static String LICENSE_URL="http://licensing.example:48080/terminal/api.svc";
    
    /**
     * Package-private so LicenseAuthTask can read the device identifier through it.
     */
    Context context;
    
    Controller controller;
    
    public static final String OS_ANDROID = "Android";
    
    public static final String KEY_TYPE_MAC= "Mac";
    
   
    public ApplLicenseAuthManager(Context context, Controller controller) {
        this.controller = controller;
        this.context = context;
    }

	final void handleResponse(Object object) {
	    
		if (object == null) {
			return;
		}

		Message message = (Message) object;
		// Casts index 0 to Header and index 1 to Response, so the parsed message must keep that
		// order.
		Header header = (Header) message.getContent().get(0);
		Response response = (Response) message.getContent().get(1);
		List contents = response.getContent();
		android.os.Message msg = android.os.Message.obtain();

		msg.what = MSG_AUTH_RESULT;		

		if(("Y").equalsIgnoreCase(header.getIsError())) {
			Error error = (Error) contents.get(0);
			
			authorized = false;
		}
		else {
			Result result = (Result) contents.get(0);
			String str = result.getCode();
			result.getMessage();
			// Example: code rc00001 matches because case is ignored, while code RC00002 yields an
			// error whose message is "License Check Error : RC00002".
			if(("RC00001").equalsIgnoreCase(str)) {
			    authorized = true;
			} else {	
                		authorized = false;
                		PoaException e = new PoaException(new ErrorObject("E0014", "License Check Error : "+str));
                                controller.onError(e);
			}
		}
	}
	
	private void startAuthRequest(String applName, String appId, String licenseKey) {
		if(Logger.isDebugEnabled()){Logger.debug(getClass().getSimpleName(), "request : ");}
		
		Thread task = new Thread(new LicenseAuthTask(this, licenseKey, appId, applName));
		task.start();		
	}
	
	public void requestAuthorization(String applName, String appId, String licenseKey) {
	        startAuthRequest(applName, appId, licenseKey);
	}
	
        
}
