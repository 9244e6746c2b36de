/*
 * Wraps the EGL 1.0 lifecycle for rendering into a SurfaceHolder. start opens the default display
 * and creates a context, and createSurface binds a window surface to it on the calling thread.
 * swap presents a frame and finish releases everything. The calls must come in that order, and
 * start must run again after finish before another surface is made.
 */
package com.zalmemex.tblock.poa.render;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EglHelper {
	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	EGLConfig eglConfig;
	EGLContext eglContext;

	public GL createSurface(SurfaceHolder holder) {
		// 1.EGL서피스생성 이전에 이미 존재하는 것을 destroy
		if (eglSurface != null) {
			// The old surface is unbound from the current thread before it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		// 2.창서피스 생성
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder,
				null);
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

		return eglContext.getGL();
	}

	public void start(int[] attribsIn) {
		// 1.현재의 EGL 얻기
		egl = (EGL10) EGLContext.getEGL();

		// 2.EGL디스플레이 얻기
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);

		// 3.구성지정
		EGLConfig[] configs = new EGLConfig[1];
		int[] getConfig = new int[1];
		// Only one matching config is asked for and used; if none matches, the slot stays null.
		egl.eglChooseConfig(eglDisplay, attribsIn, configs, 1, getConfig);
		eglConfig = configs[0];

		// 4.OpenGLES문맥생성
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
				EGL10.EGL_NO_CONTEXT, null);

		// 5.서피스는 createSurface에서 생성
		eglSurface = null;
	}

	public boolean swap() {
		egl.eglSwapBuffers(eglDisplay, eglSurface);

		// eglGetError also clears the error state; only a lost context gives false, and other
		// errors are ignored.
		return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}

	/**
	 * Releases in reverse order of creation and nulls each handle, so a second call skips what is
	 * already gone.
	 */
	public void finish() {

		// 6.EGL 소재들 반환
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}

		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}

		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	public int getError() {
		return egl.eglGetError();
	}
}
