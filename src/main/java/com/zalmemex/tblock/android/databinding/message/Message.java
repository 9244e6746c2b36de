/*
 * Envelope whose content list holds a header and a request or response, in the order the setters
 * are called; LicenseAuthTask calls setHeader first, so the header sits at index 0.
 */
package com.zalmemex.tblock.android.databinding.message;

import java.util.ArrayList;
import java.util.List;

public class Message {

	private List content;

	public List getContent() {
		return content;
	}

	public Header getHeader() {
		for (Object o : content) {
			if (o instanceof Header) {
				return (Header) o;
			}
		}
		// Falls back to an empty Header rather than null when no item in the list is a Header.
		return new Header();
	}

	public Response getResponse() {
		for (Object o : content) {
			if (o instanceof Response) {
				return (Response) o;
			}
		}
		return new Response();
	}

	public void setHeader(Header header) {
		if (content == null) {
			content = new ArrayList();
		}
		content.add(header);
	}

	public void setRequest(Object request) {
		if (content == null) {
			content = new ArrayList();
		}

		content.add(request);
	}

	public void setResponse(Object response) {
		if (content == null) {
			content = new ArrayList();
		}

		content.add(response);
	}
}
