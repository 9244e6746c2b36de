/*
 * Dedicated thread that owns the EGL state and drives a GLRenderer. Each pass runs queued tasks
 * and sleeps while paused or without focus or surface. Then it rebuilds what changed and draws one
 * frame. Other threads change its flags only through the synchronized setters, which wake it with
 * notify. A static semaphore lets only one RenderThread in the process run its loop at a time.
 */
package com.zalmemex.tblock.poa.render;

import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public class RenderThread extends Thread {
	
	/**
	 * Starts true so the first pass creates the EGL window surface.
	 */
	private boolean sizeChanged = true;
	private boolean hasSurface;
	private boolean hasFocus;
	private boolean paused;
	private boolean exitRequested = false;
	private boolean waitingToRender;
	private ArrayList eventQueue = new ArrayList();
	private GLRenderer renderer;
	private SurfaceHolder holder;
	private int width = 0;
	private int height = 0;
	private EglHelper eglHelper;
	private static final Semaphore glLock = new Semaphore(1);

	public RenderThread(GLRenderer renderer, SurfaceHolder holder) {
		super();
		this.renderer = renderer;
		this.holder = holder;
		setName("GLThread");
	}
	
	private void renderLoop() throws InterruptedException {
		this.eglHelper = new EglHelper();

		boolean glChanged = true;
		boolean glCreated = true;
		// These locals shadow the fields: paused here means EGL was torn down and must start
		// again, and sizeChanged is this pass's copy of the field.
		boolean sizeChanged = false;
		boolean paused = false;

		int[] glAttribs = this.renderer.getEglConfigAttribs();
		this.eglHelper.start(glAttribs);

		GL10 gl = null;
		int w = 0;
		int h = 0;
		while (!this.exitRequested) {
			synchronized (this) {
				
				Runnable r;
				// Tasks run on this thread while it holds the lock, so queueEvent callers block
				// until they finish. Since queueEvent does not notify, a task queued during a wait
				// runs after the next wake-up.
				while ((r = this.nextEvent()) != null) {
					r.run();
				}

				if (this.paused) {
					this.eglHelper.finish();
					paused = true;
				}
				if (this.shouldWait()) {
					while (this.shouldWait()) {
						wait();
					}

				}

				// Checked after waking, so an exit request made during a wait skips the draw.
				if (this.exitRequested) {
					break;
				}

				sizeChanged = this.sizeChanged;
				w = this.width;
				h = this.height;

				// update flags.
				this.sizeChanged = false;

			}
			
			// After a pause or a lost context, EGL is restarted and the surface and both renderer
			// callbacks are redone, since the old context is gone.
			if (paused) {
				this.eglHelper.start(glAttribs);
				paused = false;
				sizeChanged = true;
				glCreated = true;
			}

			if (sizeChanged) {
				gl = (GL10) this.eglHelper.createSurface(this.holder);
				glChanged = true;
			}

			// do something when surface changed.
			if (glCreated) {
				this.renderer.onSurfaceCreated(gl, null);
				glCreated = false;
			}

			if (glChanged) {
				this.renderer.onSurfaceChanged(gl, w, h);
				glChanged = false;
			}

			// drawFrame.
			if (w > 0 && h > 0) {
				this.renderer.onDrawFrame(gl);
				if (!this.eglHelper.swap()) {
					// Context lost: release EGL so the next pass rebuilds it as after a pause.
					this.eglHelper.finish();
					paused = true;
				}
			}

		}

		// when exit, destroy gl.
		this.eglHelper.finish();
	}
	
	private boolean shouldWait() {
		// An exit request overrides every other reason to wait, so requestExitAndWait's notify
		// lets the loop end.
		return (this.paused || !this.hasFocus || !this.hasSurface || this.waitingToRender) && !this.exitRequested;
	}
	
	public void onDebugTag(String msg) {
	}

	public void onWindowFocus(boolean hasFocus) {
		synchronized (this) {
			this.hasFocus = hasFocus;
			if (hasFocus) {
				notify();
			}
		}
	}

	public void surfaceCreated() {
		synchronized (this) {
			this.hasSurface = true;
			this.waitingToRender = false;
			notify();
		}
	}

	public void surfaceDestroyed() {
		synchronized (this) {
			this.hasSurface = false;
			notify();
		}
	}

	public void onPause() {
		synchronized (this) {
			// No notify here: the running loop sees the flag on its next pass and then finishes
			// EGL.
			this.paused = true;
		}

	}

	public void onResume() {
		synchronized (this) {
			this.paused = false;
			notify();
		}
	}

	public void setSize(int w, int h) {
		synchronized (this) {
			this.width = w;
			this.height = h;
			this.sizeChanged = true;
		}
	}

	public void requestSwap() {
		if (this.eglHelper != null) {
			this.eglHelper.swap();
		}

	}

	/**
	 * Must not be called from this thread, whose join on itself would not return. An interrupted
	 * caller keeps its interrupt status and stops waiting.
	 */
	public void requestExitAndWait() {
		synchronized (this) {
			this.exitRequested = true;
			notify();
		}

		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

	public void queueEvent(Runnable r) {
		synchronized (this) {
			this.eventQueue.add(r);
		}

	}
	
	private Runnable nextEvent() {
		synchronized (this) {
			Runnable r = null;
			if (this.eventQueue.size() > 0) {
				r = (Runnable) this.eventQueue.remove(0);
			}

			return r;
		}
	}
	
	public void run() {
		try {
			// InterruptedException ends the thread without logging, while other failures release
			// EGL first; the semaphore is released in finally in every case.
			glLock.acquire();
			this.renderLoop();
		} catch (InterruptedException e) {

		} catch (Exception e) {
			if (this.eglHelper != null) {
				this.eglHelper.finish();
			}
			if(Logger.isWarnEnabled())
				e.printStackTrace();

		} finally {
			glLock.release();
		}
	}

}
