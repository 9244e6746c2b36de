/*
 * Serializable search result holding a user's id, name and organization.
 */
package com.calritor.skytransceiver.packet;

import java.io.Serializable;

public class SearchUser implements Serializable {

	public String id;
	public String name;
	public String organization;
}
