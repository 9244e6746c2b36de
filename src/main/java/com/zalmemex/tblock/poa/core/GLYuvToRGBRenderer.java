package com.zalmemex.tblock.poa.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in renderer for PGLSurfaceView: it keeps the frames VideoPlayer hands it (YUV 4:2:0 split
 * into its Y, U and V planes, or a Bitmap for JPEG) but draws no picture; each frame only clears
 * the surface to black. It is not the GLES 2.0 YUV-to-RGB shader renderer of the product.
 */
public class GLYuvToRGBRenderer implements GLSurfaceView.Renderer {

	private int codecType;
	private int rotation;
	private int videoWidth;
	private int videoHeight;
	// 0 = YUV planes, 2 = Bitmap (JPEG)
	private int colorFormat = 0;

	private byte[] yPlane, uPlane, vPlane;
	private Bitmap bitmapFrame;

	public GLYuvToRGBRenderer() {
	}

	public synchronized void setRenderMode(int codecType) {
		this.codecType = codecType;
	}

	public synchronized void setVideoFormat(int rotation, int width, int height, int colorFormat) {
		this.rotation = rotation;
		this.videoWidth = width;
		this.videoHeight = height;
		this.colorFormat = colorFormat;
		int ySize = width * height;
		yPlane = new byte[ySize];
		uPlane = new byte[ySize / 4];
		vPlane = new byte[ySize / 4];
	}

	/**
	 * Copies a planar YUV 4:2:0 frame (Y, then U, then V) into the three planes.
	 */
	public synchronized void splitFrame(byte[] yuv420, int length) {
		if (yPlane == null) return;
		int ySize = Math.min(yPlane.length, length);
		System.arraycopy(yuv420, 0, yPlane, 0, ySize);
		int uSize = Math.min(uPlane.length, Math.max(0, length - ySize));
		System.arraycopy(yuv420, ySize, uPlane, 0, uSize);
		int vSize = Math.min(vPlane.length, Math.max(0, length - ySize - uSize));
		System.arraycopy(yuv420, ySize + uSize, vPlane, 0, vSize);
	}

	public synchronized void setBitmapFrame(Bitmap bitmap) {
		this.bitmapFrame = bitmap;
	}

	public synchronized int getColorFormat() {
		return colorFormat;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
