package com.zalmemex.tblock.poa.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.PlaybackController;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.controller.SurfacePlayerController;

/**
 * PlayerController를 생성관리하는 Factory Class
 */
public class PlayerControllerFactory {
    /**
     * Factory가 생성해야하는 Player Instance를 리턴한다.
     * 이때 플레이어의 환경에 따라 자동으로 Player가 선택되게 된다.
     * @param handler Stream으로 부터 Callback을 받을 수 있는 핸들러.
     * @param context Android Activity Context
     * @param pView 렌더링뷰 객체
     * @return PlayerController Instance
     */

    public static PlayerController getPlayerController(Handler handler, Context context, PGLSurfaceView pView) {
        PlayerController.setAndroidContext(context);

        PlaybackController controller = null;
        
        // OpenGL ES 2.0 (0x20000) 이상 또는 에뮬레이터인 경우에만 생성
        final int reqGlEsVersion = 0x20000;
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        
        boolean openGlEs2Suported = (am.getDeviceConfigurationInfo().reqGlEsVersion >= reqGlEsVersion) ||
                (Build.VERSION.SDK_INT >= 15 && (Build.FINGERPRINT.startsWith("generic")|| Build.MODEL.contains("google_sdk") || 
                Build.MODEL.contains("Emulator")) );
        
        if (openGlEs2Suported)
        {
        	try {
				controller = PlaybackController.createWithGLView(pView, handler);
			} catch (Exception e) {
				if (Logger.isErrorEnabled()) {
					Logger.error("ControllerFactory", " getPlayerController : error", e);
				}
			}
        	
        }
        return controller;
    }

    /**
     * 
     * @param handler   playerController가 error 상태에 대한 정보를 전달할 handler
     * @param context 	확장된 android의 context object pointer
     * @param pView 일반 컨트롤에서의 렌더링뷰 객체
     * @param pView2	일반컨트롤 + mirror 제어에서의 렌더링뷰 객체
     * @param ptt ptt 모드에서의 렌더링뷰 객체
     * @return PlayerController instance
     */
	public static PlayerController getPlayerController(Handler handler, Context context, PGLSurfaceView pView, PGLSurfaceView pView2, SurfaceHolder ptt) {
        PlayerController newInstance = null;

        //** 단말에서 정보전달을 위한 context 등록 */
        PlayerController.setAndroidContext(context);
        
        if (Logger.isDebugEnabled())
        {
        	Logger.debug("ControllerFactory", " getPlayerController called");
        }

        
        try {
        	newInstance = PlaybackController.getInstanceWithPreview(pView.getHolder(), pView2.getHolder(), ptt, handler);
            newInstance.setPlayGLView(pView);
            newInstance.setPlayGLView2(pView2);
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory", " getPlayerController : error", e);
			}
		}

        return newInstance;
    }

    /**
     * 
     * @param holder    렌더링용 SurfaceHolder
     * @param handler   playerController가 error 상태에 대한 정보를 전달할 handler
     * @param context 	확장된 android의 context object pointer
     * @return PlayerController instance
     */
	public static PlayerController getPlayerController(SurfaceHolder holder, Handler handler, Context context) {
        PlayerController newInstance = null;

        //** 단말에서 정보전달을 위한 context 등록 */
        PlayerController.setAndroidContext(context);
        
        if (Logger.isDebugEnabled())
        {
        	Logger.debug("ControllerFactory", " getPlayerController called");
        }

        try {
        	if (Config.playerMode == 1400)
        	{
        		if(holder != null)
        			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        		newInstance = (PlayerController) SurfacePlayerController.getInstance2(holder, handler);
        	}
        	else
        	{
        		if(holder != null)
        			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        		newInstance = (PlayerController) PlaybackController.create(holder, handler);
        	}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory", " getPlayerController : error", e);
			}
		}
        
        return newInstance;
    }

    /**
     * 
     * @param holder    일반 컨트롤에서의 렌더링 SurfaceHolder
     * @param holder_preview	preview 렌더링 SurfaceHolder
     * @param ptt ptt 모드에서의 렌더링 SurfaceHolder
     * @param handler   playerController가 error 상태에 대한 정보를 전달할 handler
     * @param context 	확장된 android의 context object pointer
     * @return PlayerController instance
     */
	public static PlayerController getPlayerController(SurfaceHolder holder, SurfaceHolder holder_preview, SurfaceHolder ptt, Handler handler, Context context) {
        PlayerController newInstance = null;

        //** 단말에서 정보전달을 위한 context 등록 */
        PlayerController.setAndroidContext(context);
        
        if (Logger.isDebugEnabled())
        {
        	Logger.debug("ControllerFactory", " getPlayerController called");
        }
        
        try {
        	
        	if (Config.playerMode != 1400)
        	{
        		if(holder != null)
        			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);        		

        		if(holder_preview != null)
        			holder_preview.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);        		
        		newInstance = (PlayerController) PlaybackController.getInstanceWithPreview(holder, holder_preview, ptt, handler);

        	}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory", " getPlayerController : error", e);
			}
		}

        return newInstance;
    }
}
