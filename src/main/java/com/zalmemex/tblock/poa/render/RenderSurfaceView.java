/*
 * SurfaceView that forwards its surface, focus and detach events, plus pause, resume and queued
 * tasks, to a RenderThread drawing with a GLRenderer. startRendering creates that thread. It must
 * run before any of these events reach the view, since each one calls the thread directly.
 */
package com.zalmemex.tblock.poa.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RenderSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	private RenderThread renderThread;
	private SurfaceHolder holder;

	public RenderSurfaceView(Context context) {
		super(context);
		init();
	}

	public RenderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.holder = getHolder();
		this.holder.addCallback(this);
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Only records the new size; the render thread recreates the EGL surface on its next pass.
		this.renderThread.setSize(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.renderThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.renderThread.surfaceDestroyed();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Blocks until the render thread has released EGL and ended.
		this.renderThread.requestExitAndWait();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.renderThread.onWindowFocus(hasFocus);
	}

	public SurfaceHolder getSurfaceHolder() {
		return this.holder;
	}
	
	/**
	 * Each call makes a new thread; any earlier one is asked to exit and joined first.
	 */
	public void startRendering(GLRenderer glRenderer) {
		if (this.renderThread != null) {
			this.renderThread.requestExitAndWait();
		}
		//렌더스레드 ready
		this.renderThread = new RenderThread(glRenderer, this.holder);
		// The new thread waits until focus and surface events arrive through this view's
		// callbacks.
		this.renderThread.start();
	}

	public void onPause() {
		this.renderThread.onPause();
	}

	public void onResume() {
		this.renderThread.onResume();
	}

	public void queueEvent(Runnable r) {
		this.renderThread.queueEvent(r);
	}
}
