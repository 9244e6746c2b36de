/*
 * Builds and sends one license authorization request off the calling thread, then hands the reply
 * to the manager. run fills a Header and an ApplLicenseAuth body, nests them in a Message in
 * header-then-request order, and sends the message through an MFTClient configured with the
 * license URL, a MessageBinder and the ApplLicenseAuthBinder path. The parsed reply goes to
 * handleResponse, which returns at once when it is null; an exception thrown by the request ends
 * the task before handleResponse is reached.
 */
package com.zalmemex.tblock.android.service;

import android.os.Build;

import com.zalmemex.tblock.android.databinding.ApplLicenseAuth;
import com.zalmemex.tblock.android.databinding.message.Header;
import com.zalmemex.tblock.android.databinding.message.Message;
import com.zalmemex.tblock.android.databinding.message.Request;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.android.xmlbinder.MessageBinder;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;

class LicenseAuthTask implements Runnable {
    
        final ApplLicenseAuthManager manager;
        
        private final String appId;
        
        private final String licenseKey;
        
        private final String applName;
        
        LicenseAuthTask(ApplLicenseAuthManager manager, String licenseKey, String appId, String applName) {
            this.manager = manager;
            this.licenseKey = licenseKey;
            this.appId = appId;
            this.applName = applName;
        }
        
        @Override
        public void run() {
        	
    		String licenseKey = this.licenseKey;
    		String mac = Util.getMacAddress(manager.context);
    		
    		// A null device identifier is replaced by "default", so the auth value sent is never
    		// null.
    		if (mac == null) {
    		    mac = "default";
    		}
    		
    		String OSVersion = Build.VERSION.RELEASE;
    		Message msg = new Message();
    		Header header = new Header();
    		Request request = new Request();
    		ApplLicenseAuth content = new ApplLicenseAuth();
    		
    		header.setApi("ApplLicenseAuth3");
    		header.setOs(ApplLicenseAuthManager.OS_ANDROID);
    		header.setOsVersion(OSVersion);
    		header.setAppId(appId);
    		header.setAppVersion("");
    		header.setDeviceModelName(ApplLicenseAuthManager.OS_ANDROID);
    		header.setLocationInfo("");
    		header.setLang("");
    		// setHeader must run before setRequest so that the header lands at index 0 of the
    		// message content.
    		msg.setHeader(header);
    		
    		content.setApplLicenseAuthKeyCode(ApplLicenseAuthManager.KEY_TYPE_MAC);
    		content.setAuthValue(mac);
    		content.setLicenseKey(licenseKey);
    		content.setApplName(applName);
    		
    		
    		request.addContent(content);
    		msg.setRequest(request);
    		
    		// An empty map passes the configuration's non-null param check and adds no parameters
    		// beyond Message.
    		Map<String, Object> param = new HashMap<String, Object>();
            MFTClientConfiguration c = new MFTClientConfiguration(ApplLicenseAuthManager.LICENSE_URL, param, new MessageBinder(), msg, 
                    "com.zalmemex.tblock.android.xmlbinder.ApplLicenseAuthBinder");
    		
            MFTClient client = new MFTClient();
            client.setConfiguration(c);
            try {
                    // Runs on this worker thread, so handleResponse and any controller error
                    // callback run here too.
                    Object resp = client.request();
                    manager.handleResponse(resp);
            } catch (SocketException e) {	

            } catch (HttpException e) {

            } catch (Exception e) {

            }
            
        }
}
