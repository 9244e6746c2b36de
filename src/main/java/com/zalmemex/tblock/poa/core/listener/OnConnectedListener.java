/*
 * Called with no arguments to signal that a connection was made.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnConnectedListener {

	public void onConnected();

}
