/*
 * Runnable that calls the renderer's native_start with its video width and height on a separate
 * thread.
 */
package com.zalmemex.tblock.poa.render;

class NativeStartTask implements Runnable {
	
	final GLRenderer renderer;
	
	NativeStartTask(GLRenderer renderer) {
		this.renderer= renderer;
	}
	
	@Override
	public void run() {
		this.renderer.native_start(this.renderer.videoWidth, this.renderer.videoHeight);
	}
}
