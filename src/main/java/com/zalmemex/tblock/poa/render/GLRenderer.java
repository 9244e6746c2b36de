/*
 * Video renderer that buffers incoming media frames and draws them through native code. receive
 * pushes each frame into a ReceiverQueue, and the render thread's onDrawFrame takes one per pass
 * and hands its bytes to native_gl_render. prepare must run first, since it creates the queue,
 * reads the video size and starts native_start on its own thread.
 */
package com.zalmemex.tblock.poa.render;

import android.opengl.GLSurfaceView;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer extends Receiver	implements GLSurfaceView.Renderer {

	int videoWidth= 0;
	int videoHeight= 0;
	
	int renderResult= 0;
	MediaFrame currentFrame= null;
	
	static {
		// Loaded when the class is first initialized; a missing library fails with
		// UnsatisfiedLinkError before any instance exists.
		System.loadLibrary("gl-renderer");
	}
	
	public int[] getEglConfigAttribs() {
		//GL용 사용자정의 eglConfiguration 생성
		int [] configSpec = new int[] { 
				EGL10.EGL_DEPTH_SIZE,   16,      //깊이 버퍼 크기
				EGL10.EGL_NONE          //configspec을 끝내는 값으로 EGL10.EGL_NONE을 사용
		};

		return configSpec;
	}
	
	@Override
	public void receive(byte []b, int offset, int len, long tv, int channel, Object ch) {
		// Each received buffer becomes one frame, stored with its channel and timestamp tv.
		queue.push(new MediaFrame(b, offset, len, channel, tv, null));
	}
			
	@Override
	public Map prepare(Map params) {
		if(Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName() , "prepare");
		
		this.queue= new ReceiverQueue();
		
		// Both sizes arrive as strings; a missing or non-numeric value throws
		// NumberFormatException.
		this.videoWidth = new Integer((String)params.get("videoWidth"));
		this.videoHeight = new Integer((String)params.get("videoHeight"));
		
		// The sizes are set before the thread starts, so NativeStartTask sees them.
		new Thread(new NativeStartTask(this)).start();
		

		return null;
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		if(Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName() , "onDrawFrame :");
		
		// 프레임을 queue에서 받아와서 렌더링 함.
		currentFrame = queue.take();
		renderResult = native_gl_render(currentFrame.data, currentFrame.length);
		
		// texture resolution이 지원되지 않는 경우.
		if(renderResult  > 0){
			// A positive native result is reported to the controller as error E0038, once for each
			// frame that fails.
			controller.onError(new PoaException(new ErrorObject("E0038", "Unsupported texture resolution. some devices only support POT resolution.")));
		}
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName() , "onSurfaceChanged : " + width + ":" + height);
		native_gl_resize(width, height );
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if(Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName() , "onSurfaceCreated");
	}

	@Override
	public void start(){
	}

	@Override
	public void stop(){
	}

	@Override
	public void release() {
	}
	
	final native void native_start(int vw, int vh);
	private native int native_gl_render(byte [] data, int len);
	private native void native_gl_resize(int w, int h);	
}
