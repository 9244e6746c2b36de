/*
 * Binds a license-auth request body to XML and reads a Result back. marshall writes the first
 * content item of a Request as nested elements named by simple class names, with one child per
 * declared field. unmarshall reads Result fields from a parser that MessageBinder has already
 * moved past the header. Getters come from doMakeFieldMetheds and setters are matched by
 * doCheckMethod.
 */
package com.zalmemex.tblock.android.xmlbinder;

import com.zalmemex.tblock.android.databinding.ApplLicenseAuth;
import com.zalmemex.tblock.android.databinding.Result;
import com.zalmemex.tblock.android.databinding.message.Request;
import com.zalmemex.tblock.android.databinding.message.Response;
import com.zalmemex.tblock.android.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ApplLicenseAuthBinder extends MessageBinder {

	public ApplLicenseAuthBinder() {
		super();
	}

	public String marshall(Object response, String method) {

		String piece = null;

		// The argument must be a Request whose content list starts with an ApplLicenseAuth; a
		// wrong type or an empty list throws here, before the try.
		Request request = (Request)response;	
		ApplLicenseAuth applLicenseAuth = (ApplLicenseAuth)request.getContent().get(0);

		StringBuffer buff = new StringBuffer();
		
		try {
			String requestName = request.getClass().getName();
			// Keeps only the simple class name, so a.b.Request becomes Request; the content type
			// is cut the same way below.
			if(requestName.indexOf(".") != -1) {
				String[] tmp = requestName.split("[.]");
				requestName = tmp[tmp.length-1];
			}
			
			String responseName = applLicenseAuth.getClass().getName();
			if(responseName.indexOf(".") != -1) {
				String[] tmp = responseName.split("[.]");
				responseName = tmp[tmp.length-1];
			}

			buff.append("<" + requestName + ">\n");
			buff.append("<" + responseName + ">\n");
			Field[] fields = applLicenseAuth.getClass().getDeclaredFields();

			Method[] methodObj = this.doMakeFieldMetheds(applLicenseAuth.getClass(), fields, "get");
			for(int i = 0; i < fields.length; i++) {
				String fieldName = fields[i].getName();
				buff.append("<" + fieldName + ">");
				// Each getter must return a String, or null, which is written as an empty element;
				// any other type throws and the whole call returns null.
				piece = (String)methodObj[i].invoke(applLicenseAuth, null);
				if(piece == null) {
					piece = "";
				}
				buff.append(piece);
				buff.append("</" + fieldName + ">\n");
			}
			buff.append("</" + responseName + ">\n");
			buff.append("</" + requestName + ">\n");
		} catch(Exception e) {
			
			if(Logger.isErrorEnabled()) Logger.error("ApplLicenseAuthBinder" , "### marshall ERROR!!!", e);
			return null;
			
		}

		return buff.toString();

	}
	
	public Object unmarshall(String xmlstream, String method, XmlPullParser parser) {
		
		Response response = new Response();
		Result result = new Result();

		Method[] target = result.getClass().getMethods();
		
		try {
			
			// Starts from the parser's current event, not the document start, and reads text under
			// any tag matching a Result setter until </Result>, </Response> or the document end.
			int eventType = parser.getEventType();
			do {
				if(eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					int index = super.doCheckMethod(target, tag);
					if(index >= 0) {
						eventType = parser.next();
						if(eventType == XmlPullParser.TEXT) {
							target[index].invoke(result, parser.getText());
						}
					}
				}
				
				if((eventType == XmlPullParser.END_TAG && "Result".equalsIgnoreCase(parser.getName()))
						|| (eventType == XmlPullParser.END_TAG && "Response".equalsIgnoreCase(parser.getName()))
						|| eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else {
					eventType = parser.next();
				}
			} while(true);
			
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error("ApplLicenseAuthBinder" , "### unmarshall ERROR!!!", e);
		}
		
		// After a parsing error the Result is still added, with whatever fields were set so far.
		response.addContent(result);

		return response;

	}
	
	
}
