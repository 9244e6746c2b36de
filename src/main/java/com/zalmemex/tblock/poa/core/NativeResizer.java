/*
 * Thin Java front for a native frame routine; processFrame passes every argument unchanged to the
 * native method.
 */
package com.zalmemex.tblock.poa.core;

public class NativeResizer {
	/**
	 * Static, so later calls from any instance skip loading; the native call fails until the
	 * library is loaded.
	 */
	static boolean libraryLoaded = false;

	public void loadNativeLibrary() {
		if (!libraryLoaded) {
			System.loadLibrary("resizng");
			libraryLoaded = true;
		}
	}
	
	private native void process(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation);

	public void processFrame(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation) {
		process(src, dst, srcWidth, srcHeight, dstWidth, dstHeight, rotation);
	}
}
