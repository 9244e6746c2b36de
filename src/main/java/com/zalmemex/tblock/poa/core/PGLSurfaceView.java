/*
 * Wraps a GLSurfaceView that, in either constructor, requests an OpenGL ES 2.0 context and
 * attaches its own YUV-to-RGB renderer, exposing that renderer through getRenderer.
 */
package com.zalmemex.tblock.poa.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * 렌더러용 GLSurfaceView Helper Class
 */
public class PGLSurfaceView extends GLSurfaceView {
	private GLYuvToRGBRenderer renderer = null;

	public PGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		renderer = new GLYuvToRGBRenderer();
		setRenderer(renderer);
		// Draws only on requestRender, so whoever feeds the renderer must request each redraw.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public PGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		renderer = new GLYuvToRGBRenderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}
}
