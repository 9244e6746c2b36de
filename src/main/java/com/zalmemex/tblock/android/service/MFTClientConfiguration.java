/*
 * Bundles what MFTClient needs for one exchange: the target URL, extra parameters, the binder, the
 * object to marshal and the binder path. isValidation returns true only when url is not the empty
 * string, param, marshallObj and xmlBinder are non-null, and xmlBinderPath is neither null nor
 * empty; otherwise MFTClient sends nothing.
 */
package com.zalmemex.tblock.android.service;

import android.os.Handler;

import com.zalmemex.tblock.android.xmlbinder.XmlBinder;

import java.util.Map;

public class MFTClientConfiguration {
	public Handler main_handler ;
	
	private String url;
	
	/**
	 * Raw map whose entries MFTClient adds as extra request parameters next to Message; an empty
	 * map is valid.
	 */
	private Map param;

	private XmlBinder xmlBinder;
	private Object marshallObj;
	private String xmlBinderPath;
	
	public MFTClientConfiguration(String url, Map param, XmlBinder xmlBinder, Object marshallObj, String xmlBinderPath) {
		this.url = url;
		this.param = param;
		this.xmlBinder = xmlBinder;
		this.marshallObj = marshallObj;
		this.xmlBinderPath = xmlBinderPath;
	}

	public Object getMarshallObj() {
		return marshallObj;
	}

	public Map getParam() {
		return param;
	}

	public String getUrl() {
		return url;
	}

	public XmlBinder getXmlBinder() {
		return xmlBinder;
	}

	public String getXmlBinderPath() {
		return xmlBinderPath;
	}

	public boolean isValidation() {
		if(!"".equals(url) 
				&& param != null
				&& marshallObj != null 
				&& !"".equals(xmlBinderPath) && xmlBinderPath != null
				&& xmlBinder != null)
		  return true;
		
		return false;
	}

	public void setMarshallObj(Object marshallObj) {
		this.marshallObj = marshallObj;
	}

	public void setParam(Map param) {
		this.param = param;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setXmlBinder(XmlBinder xmlBinder) {
		this.xmlBinder = xmlBinder;
	}

	public void setXmlBinderPath(String xmlBinderPath) {
		this.xmlBinderPath = xmlBinderPath;
	}
}
