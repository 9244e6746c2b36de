/*
 * Contract for turning message objects into XML strings and reading them back from a pull parser.
 */
package com.zalmemex.tblock.android.xmlbinder;

import org.xmlpull.v1.XmlPullParser;

public interface XmlBinder {
	public abstract String marshall(Object response, String method);
	public abstract Object unmarshall(String xmlstream, String method, XmlPullParser parser);
}
