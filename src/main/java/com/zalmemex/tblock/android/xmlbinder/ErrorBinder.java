/*
 * Reads an error body into an Error object; MessageBinder.unmarshall uses it when the header's
 * isError flag is Y, and marshalling is inherited. It continues on the parser the header was read
 * with, setting each Error property whose setter matches a tag case-insensitively, and stops at
 * </Result>, </Response> or the document end.
 */
package com.zalmemex.tblock.android.xmlbinder;

import com.zalmemex.tblock.android.databinding.Error;
import com.zalmemex.tblock.android.databinding.message.Response;
import com.zalmemex.tblock.android.util.Logger;

import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ErrorBinder extends MessageBinder {

	public ErrorBinder() {
		super();
	}

	public Object unmarshall(String xmlstream, String method, XmlPullParser parser) {
		
		Response response = new Response();
		
		Error error = new Error();
		
		Method[] target = error.getClass().getMethods();
		int index = 0;
		
		try {
			
			int eventType = parser.getEventType();
			do {
				if(eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					index = super.doCheckMethod(target, tag);
					if(index >= 0) {
						eventType = parser.next();
						if(eventType == XmlPullParser.TEXT) {
							target[index].invoke(error, parser.getText());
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
			if(Logger.isErrorEnabled()) Logger.error("ErrorBinder" , "### unmarshall ERROR!!!", e);
		}
		
		// A parse failure is only logged, so the Response still holds the partly filled Error.
		response.addContent(error);

		return response;

	}
	
	
}
