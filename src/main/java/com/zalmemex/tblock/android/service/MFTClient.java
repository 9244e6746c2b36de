/*
 * Sends a configured object as XML over HTTP and parses the reply. request returns null without
 * sending anything when the configuration is missing or fails isValidation. Otherwise it marshals
 * the object, sends it as the Message parameter plus one parameter per map entry, keeps the raw
 * reply text in content, and unmarshals that text with the same binder path.
 */
package com.zalmemex.tblock.android.service;

import com.zalmemex.tblock.android.util.HttpRequestSender;
import com.zalmemex.tblock.android.xmlbinder.XmlBinder;

import java.util.Map;
import java.util.Set;

public class MFTClient {
    
	private MFTClientConfiguration configuration;
	
	private String content;

	public MFTClient(){};
	public MFTClient(MFTClientConfiguration configuration) {
		this.configuration = configuration;
	}

	public MFTClientConfiguration getConfiguration() {
		return configuration;
	}

	public String getContent() {
		return this.content;
	}

	public Object request() throws Exception {
		Object response = null;
		String xmlMessage = null;
		HttpRequestSender httpRequestSender = null;
		
		if (configuration != null) {
			if (configuration.isValidation()) {
				
				Map<String, String> parameter = configuration.getParam();
				XmlBinder xmlBinder = (XmlBinder) configuration.getXmlBinder();
				xmlMessage = xmlBinder.marshall(configuration.getMarshallObj(), configuration.getXmlBinderPath());
				
				httpRequestSender = new HttpRequestSender(configuration.getUrl());
				httpRequestSender.addParameter("Message", xmlMessage);
				
			      	Set<String> keys = parameter.keySet();
				for(String key : keys) {
					// Each map value is sent through toString, so values that are not strings are
					// accepted.
					httpRequestSender.addParameter(key, parameter.get(key).toString());
				}
				
				httpRequestSender.send();
				
				content = httpRequestSender.getResponse();
				
				// A null reply text leaves response null, and handleResponse ignores a null reply.
				if (null != content) {
					response = xmlBinder.unmarshall(content, 
							configuration.getXmlBinderPath(), null);
				}
				
			}
		}
		return response;
	}
	
	public void setConfiguration(MFTClientConfiguration configuration) {
		this.configuration = configuration;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
    
}
