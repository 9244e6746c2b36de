/*
 * Wraps the response payload list; handleResponse reads index 0 as an Error or a Result depending
 * on the header flag.
 */
package com.zalmemex.tblock.android.databinding.message;

import java.util.ArrayList;
import java.util.List;

public class Response {

	private List content;

	@SuppressWarnings("unchecked")
	public void addContent(Object obj) {
		if (content == null) {
			content = new ArrayList();
		}

		content.add(obj);
	}

	public List getContent() {
		return content;
	}

	public void setContent(List content) {
		this.content = content;
	}
}
