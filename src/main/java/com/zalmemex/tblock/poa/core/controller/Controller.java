/*
 * Abstract base for a streaming session controller that holds the camera, audio routing,
 * send-quality settings, encryption key, listener slots and per-stream receiver status. prepare
 * resets per-session state and builds fresh info objects. setDataSourceUri moves the state to
 * initialized, and start and stop drive either the echo or the RTCP message handler. Outgoing
 * commands such as keep-alive acks, chat messages, camera rotation, latency reports and custom
 * messages are packed into a Map and passed to receive, which filters the type and forwards it to
 * the active handler. The static Android context must be set before construction, because the
 * constructor fetches system services from it and registers a CallStateListener that writes
 * callState.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.service.ApplLicenseAuthManager;
import com.zalmemex.tblock.android.service.CameraHelper;
import com.zalmemex.tblock.android.util.Crypto;
import com.zalmemex.tblock.android.util.ParsedMessage;
import com.zalmemex.tblock.android.util.RoundByteBuffer;
import com.zalmemex.tblock.android.util.TimeoutTimer;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.echo.EchoMessageHandler;
import com.zalmemex.tblock.poa.echo.RtcpMessageHandler;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import com.zalmemex.tblock.poa.core.AudioCapturer;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.AudioPlayer;
import com.zalmemex.tblock.poa.core.Config;
import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.EchoCanceller;
import com.zalmemex.tblock.poa.core.PGLSurfaceView;
import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.VideoPlayer;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnBufferingUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnCameraChangedListener;
import com.zalmemex.tblock.poa.core.listener.OnCaptureDataEncodedListener;
import com.zalmemex.tblock.poa.core.listener.OnCaptureDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnCaptureInfoUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedByDuplicatedLoginListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelUnlockedListener;
import com.zalmemex.tblock.poa.core.listener.OnCompletedListener;
import com.zalmemex.tblock.poa.core.listener.OnConnectedListener;
import com.zalmemex.tblock.poa.core.listener.OnCustomMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnDownloadNetworkLatencyChangedListener;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupLockListener;
import com.zalmemex.tblock.poa.core.listener.OnKeepAliveReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimeUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimestampUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnQListener;
import com.zalmemex.tblock.poa.core.listener.OnReadyQListener;
import com.zalmemex.tblock.poa.core.listener.OnSoughtListener;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackInfoUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnUploadNetworkLatencyChangedListener;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.UnsupportedFeatureException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply captureVideo, onError, getAgentHeader and initRtcpMessageHandler. getVersion,
 * isAnnouncer and setSpeakerPhone also branch on the simple name of the concrete class's immediate
 * superclass.
 */
public abstract class Controller extends Receiver
{
  /**
   * Overwritten by every constructor call, so getInstance returns the most recently built
   * controller, or null before the first one.
   */
  private static Controller instance;
  private RtspClient rtsp;
  private DatagramSocket videoSocket;							// video RTP socket
  protected String dataSourceUri;
  protected String dataSourceAddress;
  /**
   * Stays -1 until setDataSourcePort is called.
   */
  protected int dataSourcePort = -1;
  /**
   * Only read back through getters, except the write timeout, whose setter also pushes the new
   * value into rtspTimeoutHandler when one exists.
   */
  private int rtspSocketConnectTimeOut = 3000;
  private int rtspSocketSoTimeOut = 5000;
  private int rtspSocketWriteTimeOut = 3000;
  private Handler uiMessageHandler;
  private ParsedMessage roundByteBufferManager;
  private AudioPlayer audioPlayer;
  private DatagramSocket audioSocket;
  /**
   * setSpeakerPhone runs its device-specific branches only for 200 or 210, and start forces audio
   * on for any value above 100.
   */
  protected int sosModel = 100;
  /**
   * Feeds updateJpegQuality, the fps range choice in changeCamera and
   * isAudioHighPriorityApplicapable. A value below 1 given to setSendFps also switches
   * audioHighPriority on.
   */
  private float sendFps = 10.0F;										// Camera FPS
  /**
   * Snapshot of sendFps taken when start runs.
   */
  private float lastSendFps = 10.0F;
  /**
   * updateJpegQuality divides this by 8 and by the frame rate to get bytes per frame, so it is
   * treated as bits per second.
   */
  protected int videoBitrate = 524288;
  protected int audioBitRate = 16384;
  /**
   * Requested preview size. changeCamera replaces both values with the size actually applied to
   * the camera.
   */
  protected int videoWidth = 320;
  protected int videoHeight = 240;
  protected int videoIFrameRate = 30;								// I-Frame Interval
  public int playSyncMode = 0;
  private boolean firstCameraOpen = true;
  /**
   * Must be set through setAndroidContext before any controller is constructed, because the
   * constructor calls getSystemService on it straight away.
   */
  private static Context appContext = null;						// The Container(App context)
  private int downloadNetworkLatencyRate;
  /**
   * Throttle timestamps for the two latency listeners. Starting at 0 lets the first report
   * through.
   */
  private long downloadLatencyTimestamp = 0L;
  private int downloadLatencyCount = 0;
  private long uploadLatencyTimestamp = 0L;
  private int uploadLatencyCount = 0;
  private SurfaceHolder playSurfaceHolder;
  private SurfaceHolder playSurfaceHolder2;
  private SurfaceHolder previewSurfaceHolder;
  private Object previewSurfaceTexture;
  public long lastVideoCaptureTimeStamp = 0L;
  private boolean echoCancelling = false;
  /**
   * Reset to empty by prepare and replaced by sendKeepAliveAck. getChannelLockStatus and
   * getGroupLockStatus compare it with the lock holder's id.
   */
  private String userId = ""; // Client unique id
  private String userName = "";
  protected boolean stopDroppingVideoFrame;
  private boolean licenseCheckEnabled = true;
  protected AudioManager audioManager;
  private boolean audioHighPriority;
  protected String agentHeader;
  /**
   * Declared volatile so getState sees writes made on other threads. setState is synchronized, but
   * setDataSourceUri assigns the field directly.
   */
  protected volatile Integer state = PoaConst.CONTROLLER_STATE_IDLE;
  /**
   * Maps a stream id to a status string. Every method of this class that touches it locks on the
   * map itself.
   */
  protected HashMap receiverStatusMap = new HashMap();
  protected RtcpMessageHandler rtcpMessageHandler = null;	
  protected EchoMessageHandler echoMessageHandler = null;		
  private EchoCanceller echoCanceller;
		
  /**
   * Each listener slot is null until its setter runs. This class invokes only the started listener
   * and the two latency listeners itself; the rest are handed out through getters.
   */
  protected OnPlaybackTimeUpdatedListener onPlaybackTimeUpdatedListener = null;
  protected OnBufferingUpdatedListener onBufferingUpdatedListener = null;
  private OnConnectedListener onConnectedListener = null;
  protected OnErrorListener onErrorListener = null;
  protected OnCompletedListener onCompletedListener = null;
  protected OnStartedListener onStartedListener = null;
  protected OnStoppedListener onStoppedListener = null;
  private OnChannelLeavedListener onChannelLeavedListener = null;
  private OnChannelJoinedListener onChannelJoinedListener = null;
  private OnChannelLockedListener onChannelLockedListener = null;
  private OnChannelUnlockedListener onChannelUnlockedListener = null;
  private OnCameraChangedListener onCameraChangedListener = null;
  private OnDownloadNetworkLatencyChangedListener onDownloadNetworkLatencyChangedListener = null;
  private OnUploadNetworkLatencyChangedListener onUploadNetworkLatencyChangedListener = null;
  private OnMessageReceivedListener onMessageReceivedListener = null;
  private OnQListener onQListener = null;
  private OnReadyQListener onReadyQListener = null;
  private OnTrackDataReceivedListener onTrackDataReceivedListener = null;
  private OnPlaybackTimestampUpdatedListener onPlaybackTimestampUpdatedListener = null;
  private OnSoughtListener onSoughtListener = null; 
  private OnTrackDataRenderedListener onTrackDataRenderedListener = null;
  private OnCustomMessageReceivedListener onCustomMessageReceivedListener = null;
  private OnTrackInfoUpdatedListener onTrackInfoUpdatedListener = null;
  private OnCaptureDataEncodedListener onCaptureDataEncodedListener = null;
  private OnCaptureDataReceivedListener onCaptureDataReceivedListener = null;
  private OnCaptureInfoUpdatedListener onCaptureInfoUpdatedListener = null;
  private OnKeepAliveReceivedListener onKeepAliveReceivedListener = null;
  private OnChannelLeavedByDuplicatedLoginListener onChannelLeavedByDuplicatedLoginListener = null;
  private OnGroupListener onGroupListener = null;
  private OnGroupLockListener onGroupLockListener = null;	
							
  /**
   * The key and IV are passed unchanged to Crypto by encrypt and decrypt. setEncryptionKey fills
   * the key from hex text and setCryptoIV sets the IV.
   */
  protected byte[] cryptoIV = null;
  protected byte[] encryptionKey;
  protected String applicationId = null;
  protected String licenseKey = null;
  protected String authKey1;
  protected String authKey2;
  protected Camera camera = null;
  /**
   * Guards against overlapping camera switches. setCamera and refreshCamera set it before
   * changeCamera. It is cleared here only when starting the preview or switching fails, and by
   * prepare.
   */
  protected boolean changingCamera = false;
  /**
   * Updated only by non-zero calls to setRecvBufferingTime, so a later zero call leaves the last
   * requested time in place.
   */
  protected int userRequestedRecvBufferingTime = 0;
  protected float zoomRate;
  // base timestamps for ts pts shift
  long videoBaseTS, audioBaseTS, metaBaseTS;
  /**
   * Stored and returned by their accessors only; nothing in this class applies these shifts to
   * timestamps.
   */
  long shiftTsValueForAudio = 0L;
  long shiftTsValueForVideo = 0L;
  long shiftTsValueForMeta = 0L;
  /**
   * setRtspSocketWriteTimeOut forwards new write timeouts to this handler when it is non-null.
   */
  protected TimeoutTimer rtspTimeoutHandler;
  private Crypto crypto = new Crypto();

	/**
	 * getAndroidContext() must already be non-null here. The call-state registration made here is
	 * undone by release.
	 */
	public Controller(Handler uiMessageHandler) 
	{
		if(Logger.isDebugEnabled()) Logger.debug("Controller","Controller : "+this.getClass().getSimpleName());
		audioManager = (AudioManager) getAndroidContext().getSystemService(Context.AUDIO_SERVICE);
		phoneStateListener = new CallStateListener(this);
		telephonyManager = (TelephonyManager)getAndroidContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The registration stays active until release passes LISTEN_NONE for the same listener
        // object.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		instance = this;
		
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setAudioManager : maxVolume = "+this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}
	
	// derives the JPEG quality from bitrate, frame rate and frame size
	private void updateJpegQuality(){
		Config.jpegQuality=0;
		double taverage=0.0019;
		int width=videoWidth;
		int height=videoHeight;
		// A zero send rate is treated as 1 fps so the division below never divides by zero.
		float fps=(sendFps==0f)?1f:sendFps;
		// Worked example with the defaults (524288 bit/s, 10 fps, 320x240): 524288/8/10 = 6553.6
		// bytes per frame, divided by 320*240*0.0019 = 145.92, gives about 44.9, stored as 44.
		double a=videoBitrate/8.0f/fps/(width*height*taverage);
		
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setJpegQuality : quality="+(int)a+" videoBitrate : "+videoBitrate +" sendFPS: "+sendFps+" videoWidth : "+width+" videoHeight : "+height);		
		// After clamping, a negative result becomes 1 and anything above 100 becomes 99. Values
		// from 0 to 100 are only truncated to int.
		if(a<0){
			a=1;
		}
		else if(a>100){
			a=99;
		}
		
		Config.jpegQuality=(int)a;
	}
	
	/**
	 * callState is written by CallStateListener on the telephony callback and read by
	 * getCallState; it starts at 0 until the first callback.
	 */
	TelephonyManager telephonyManager = null;
	CallStateListener phoneStateListener = null;
	int callState = 0;
	
	/**
	 * Uses the current key and IV with a fixed offset of 8 into the buffer; length is passed
	 * through unchanged.
	 */
	public byte[] encrypt(byte[] original, int length){
		return crypto.encrypt(encryptionKey, cryptoIV, original, 8, length);
	}
	
	/**
	 * Mirror of encrypt with the same key, IV and offset 8, so both ends must use the key from
	 * setEncryptionKey and the IV from setCryptoIV.
	 */
	public byte[] decrypt(byte[] encrypted, int length){
		return crypto.decrypt(encryptionKey, cryptoIV, encrypted, 8, length);
	}
	
	/**
	 * Taken from key 1402 of the prepare map when that key is present; otherwise it keeps its
	 * previous value, starting at 0.
	 */
	protected int modeHwCodec=0;
	
	/**
	 * A SurfaceTexture set through setPreviewSurfaceTexture wins on API 14 and later; otherwise
	 * the preview SurfaceHolder is used. startCameraPreview calls this before startPreview so the
	 * preview has a target.
	 */
	void bindPreviewSurface() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException 
	{
		// SurfaceTexture is loaded by name so that older platforms still load this class
		if( Build.VERSION.SDK_INT >= 14 && this.getPreviewSurfaceTexture() != null )
		{
			final Class<?> surfaceTextureClass = (Class<?>) Thread.currentThread().getContextClassLoader().loadClass("android.graphics.SurfaceTexture");
			// Any lookup or invocation failure propagates to startCameraPreview, which logs it and
			// clears changingCamera.
			final Method thisMethod = camera.getClass().getMethod("setPreviewTexture", surfaceTextureClass);
			thisMethod.invoke(camera, this.previewSurfaceTexture);
		}
		else if( this.camera != null )
		{
			this.camera.setPreviewDisplay(getPreviewSurfaceHolder());
		}	
	}
	
	/**
	 * Binds the surface, starts the preview and then starts a PreviewStartTask thread with
	 * callbackType. changeCamera passes the controller state as that value.
	 */
	private void startCameraPreview(int callbackType)
	{
		try
		{
			// Locks on the Camera object itself, the same monitor releaseCamera uses, so releasing
			// and starting the same camera cannot interleave.
			synchronized(camera)
			{
				if(camera !=null)
				{
					bindPreviewSurface();
					camera.startPreview();
					(new Thread(new PreviewStartTask(this, callbackType))).start(); 
				}
			}
		}
		catch(Exception e)
		{
			// Every failure on the way to the preview ends here, which re-opens setCamera and
			// refreshCamera for the next switch.
			Logger.error(this.getClass().getSimpleName(),"startCameraPreview error 2",e);
			
			changingCamera=false;

		}

	}
	
	/**
	 * Hands the video, audio and meta base timestamps held by this controller, plus the given
	 * infos, to onStartedListener.
	 */
	protected void notifyStarted(VideoInfo l_videoInfo, AudioInfo l_audioInfo)
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),this.getClass().getSimpleName() + ":" + Thread.currentThread() +":: onStarted  ");
		DeviceCharacteristicHandler.isToneHack();
		
		if(onStartedListener!=null) 
		{
			try
			{
				onStartedListener.onStarted(videoBaseTS, audioBaseTS, metaBaseTS, l_videoInfo, l_audioInfo);
			}
			catch(Exception e)
			{
				// Listener exceptions are swallowed (printed only when warn logging is on), so the
				// caller continues.
				if(Logger.isWarnEnabled()) e.printStackTrace();
			}

		}
	}
	
	
	/**
	 * The same callback object is reused for every autoFocus request made by setAutoFocusArea.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
	
	/**
	 * On API 16 and later, clears any focus areas so the camera driver chooses again, and installs
	 * an AutoFocusMoveLogger; on older releases it does nothing.
	 */
	void resetFocusAreas(Camera camera)
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			Camera.Parameters paramters = camera.getParameters( );
			paramters.setFocusAreas(null);
			
			if(camera != null)
			{
				camera.setParameters(paramters);
			}
			
			if(camera != null)
			{
				camera.setAutoFocusMoveCallback( new AutoFocusMoveLogger(this) );
			}
		}	
	}

	/**
	 * A null areas list clears the focus areas. The list is applied only when the device reports
	 * at least one focus area.
	 */
	private void applyFocusAreas(Camera camera, List areas )
	{

		if( camera == null ) return;

		Camera.Parameters paramters = camera.getParameters();

		if( paramters.getMaxNumFocusAreas() > 0 )
		{
			paramters.setFocusAreas(areas);
		}

		if(camera != null)
		{
			try
			{
				// Failures are printed rather than thrown, so setAutoFocusArea still goes on to
				// call autoFocus.
				camera.setParameters(paramters);
			}
			catch(Exception e)
			{
				if(Logger.isWarnEnabled()) e.printStackTrace();
			}

		}
	}
	
	@SuppressWarnings("unchecked")
	protected void changeCamera(String cameraName)
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"changeCamera : cameraRotation=" + cameraRotation + ": this.sendFPS=" + sendFps + ":camNum=" + Camera.getNumberOfCameras()+":cameraName="+cameraName);
		
		if(camera==null){
			firstCameraOpen = true;
		}
		else{
			firstCameraOpen = false;
		}

		// The old handle must be released before a camera can be opened again.
		this.releaseCamera();

		int camNum = 0;
		// The name test is case-sensitive, so "face" opens the back camera and sets currentCamera
		// to "Back".
		if(Camera.getNumberOfCameras() > 1 && cameraName.equals("Face"))
		{
			currentCamera="Face";
			camNum = 1;
		}
		else
		{
			currentCamera="Back";
			camNum = 0;
		}

		camera = Camera.open(camNum);
		Camera.Parameters parameters = camera.getParameters();
		List focusModes = parameters.getSupportedFocusModes();

		Logger.debug(this.getClass().getSimpleName(),"changeCamera focusModes : " + focusModes);

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			parameters.setFocusAreas(null);
		}

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			// Continuous-picture focus is chosen only when the device lists it; otherwise the
			// default focus mode is left as is.
			if( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
			{
				Logger.debug(this.getClass().getSimpleName(),"changeCamera FOCUS_MODE_CONTINUOUS_PICTURE");
				parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
			}
		}

		// pick the supported fps range closest to the requested send fps
		int diffMin = 1000000;
		int minFPS = 0;
		int maxFPS = 0;
		
		for(int[] i : parameters.getSupportedPreviewFpsRange())
		{
			if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : candidate Fps = " + i[0] +":" + i[1]); }
			
			// Camera fps ranges are scaled by 1000, so 10 fps targets 10000. Example: [7500,30000]
			// scores 2500+20000 = 22500, [15000,15000] scores 10000 and [10000,10000] scores 0 and
			// wins. The strict less-than keeps the first of several equal scores.
			int tempDiff = Math.abs((int)(sendFps*1000.0F)-i[0]) + Math.abs((int)(sendFps*1000.0F)-i[1]);
			if( tempDiff < diffMin)
			{
				diffMin = tempDiff;
				maxFPS = i[1];
				minFPS = i[0];
			}
		}

		parameters.setPreviewFpsRange(minFPS, maxFPS);

		if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : this.sendFPS=" + sendFps*1000.0F + " : applied Fps=" + minFPS +":" +maxFPS); }

		List<Integer> imageFormatList = parameters.getSupportedPreviewFormats();
		
		// Only video encoding type 1 probes for JPEG preview. supportJPEGPreview ends true only if
		// JPEG is listed, and then the quality computed by updateJpegQuality is applied.
		if (videoEncodingType==1){
			Iterator<Integer> it = imageFormatList.iterator();
			Config.supportJPEGPreview=false;
			while(it.hasNext()){
				Integer iformat = it.next();
				if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),iformat.toString());
				
				if (iformat.intValue() == ImageFormat.JPEG ){
					parameters.setPreviewFormat(ImageFormat.JPEG);
					parameters.setJpegQuality(Config.jpegQuality);
					Config.supportJPEGPreview=true;
					break;
				}
				else{
					Config.supportJPEGPreview=false;
				}
			}
		}

		Logger.debug(this.getClass().getSimpleName(),"imageFormatList : " + imageFormatList);
						
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"changeCamera : supportJPEGPreview ="+Config.supportJPEGPreview);
		if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : requestedSize=" + videoWidth +":" +videoHeight + " cameraRotation : "+cameraRotation); }
		
		// CameraHelper returns the size chosen from the parameters, rotation and request. Copying
		// it back into videoWidth and videoHeight means sendCameraChanged reports the real size.
		int[] appliedSize = CameraHelper.getAdjustedVideoSize( parameters, cameraRotation, videoWidth, videoHeight );
		parameters.setPreviewSize(appliedSize[0], appliedSize[1]);
		videoWidth = appliedSize[0];
		videoHeight = appliedSize[1];

		if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : appliedSize=" + appliedSize[0] +":" + appliedSize[1] ); }

		camera.setParameters(parameters);		
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"changeCamera cameraRotation : "+cameraRotation);
		camera.setDisplayOrientation(cameraRotation);
		
		if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : camera.param = " +parameters.flatten()); }		
		if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : camera.getPreviewFormat = " +parameters.getPreviewFormat() ); }		
		if( Logger.isDebugEnabled() ) { Logger.debug(this.getClass().getSimpleName(),"changeCamera : camera.previewFrameRate= " + camera.getParameters().getPreviewFrameRate()); }

		// Only the front camera at 90 degrees is changed: it is reported as 270. Every other
		// camera and rotation pair is sent as is.
		int camRotDegree = cameraRotation;
		if(currentCamera.equals("Face") && camRotDegree==90){
			camRotDegree+=180;
			if(camRotDegree>=360){
				camRotDegree%=360;
			}
		}
		
		// Sent before the preview restarts. It has no effect unless the controller is STARTED.
		sendCameraChanged(camRotDegree);
		
		// The controller state becomes the callback type handed to PreviewStartTask.
		this.startCameraPreview(this.getState());
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			camera.setAutoFocusMoveCallback( new AutoFocusLoggerCallback(this) );
		}
	}
	
	/**
	 * Packs the degree, the current size and the last capture timestamp as strings and routes them
	 * through receive as message type 113. Outside the STARTED state nothing is sent.
	 */
	public void sendCameraChanged(int degree)
	{
		
		if(getState() == PoaConst.CONTROLLER_STATE_STARTED)
		{
			Map p=new HashMap();
			if(Logger.isDebugEnabled()) Logger.debug("camdev-debug","sendCameraRotated degree="+degree+",videoWidth="+videoWidth+",videoHeight="+videoHeight+",timeStamp="+lastVideoCaptureTimeStamp);
			p.put("Degree", Integer.toString(degree));
			p.put("videoWidth", Integer.toString(videoWidth));
			p.put("videoHeight", Integer.toString(videoHeight));
			// The timestamp is narrowed to int before formatting, so values above 2147483647 wrap
			// around.
			p.put("timeStamp", Integer.toString((int)lastVideoCaptureTimeStamp));
			receive(null,0,0,0,113,p);
		}
	}

	
	// Camera Preview Retrived Bitmap
	public abstract Bitmap captureVideo();
	public abstract void  onError(PoaException e);
	public abstract String getAgentHeader();
	protected abstract void initRtcpMessageHandler(Handler handler);

	
	/**
	 * Volume 0 is passed to the generator. It is released right after stopping, so no tone
	 * generator is kept. setSpeakerPhone runs this before turning the speaker off on devices
	 * flagged by isToneHack.
	 */
	public void executeToneHack()
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"executeToneHack");
		// a short silent tone on the voice call stream
		ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 0);
		toneGen1.startTone(41);
		toneGen1.stopTone();
		toneGen1.release();
	}

	
	// RECV 
	@Override
	public void receive(byte[] buf, int offset, int length, long state,	int messageType, Object params) {
		
		// only message types 1..239 and 255 are passed on to the message handlers
		int type = messageType & 0xff;
		// The type is read as an unsigned byte, so sendCustomMessage's -96 arrives as 160 and is
		// forwarded, while 0 and 240..254 are dropped. The internal queue element types 768..781
		// (play ticks) are not messages and are not forwarded. The RTCP handler is used when
		// enabled and present; the echo handler only otherwise.
		if( (messageType < 768 || messageType > 781) && (type == 0xff || (type >= 1 && type <= 239)) ){
			if(enableRtcpMessaging&&getRtcpMessageHandler()!=null){
				getRtcpMessageHandler().receive(buf,offset,length,state,type,params);
			}
			else{
				if(enableEchoMessaging&&getEchoMessageHandler()!=null){
					getEchoMessageHandler().receive(buf,offset,length,state,type,params);
				}
			}
		}
	}
	
	
	public static Context getAndroidContext() 
	{
		return appContext;
	}

	/**
	 * Static, so any code can reach the controller built last without holding a reference to it.
	 */
	public static Controller getInstance()
	{
		return instance;
	}

	public static void setAndroidContext( Context context ) 
	{
		Controller.appContext =  context;
	}
	
	// Set Server Domain
	public void setDataSourceAddress(String addr){
		this.dataSourceAddress = addr;
	}
	// Set Server Port
	public void setDataSourcePort(int port) {
		this.dataSourcePort = port;
	}
	
	public void setRtcpMessageHandler(RtcpMessageHandler handler )
	{
		this.rtcpMessageHandler = handler;
	}

	public void setEchoMessageHandler(EchoMessageHandler handler )
	{
		this.echoMessageHandler = handler;
	}

	

	/**
	 * Each setter below replaces any listener set earlier.
	 */
	public void setOnPlaybackTimeUpdatedListener(OnPlaybackTimeUpdatedListener listener)
	{
		this.onPlaybackTimeUpdatedListener = listener;
	}

	public void setOnBufferingUpdatedListener(OnBufferingUpdatedListener listener)
	{
		this.onBufferingUpdatedListener = listener;
	}

	public void setOnConnectedListener(OnConnectedListener listener)
	{
		this.onConnectedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) 
	{
		this.onErrorListener = listener;   
	}

	public void setOnCompletedListener(OnCompletedListener listener)
	{
		onCompletedListener = listener;
	}

	public void setOnStartedListener(OnStartedListener listener)
	{
		this.onStartedListener = listener;
	}

	public void setOnStoppedListener(OnStoppedListener listener)
	{
		this.onStoppedListener = listener;
	}
	
	public void setOnChannelLeavedListener(OnChannelLeavedListener listener)
	{
		this.onChannelLeavedListener = listener;
	}
	
	public void setOnChannelJoinedListener( OnChannelJoinedListener listener ){
		this.onChannelJoinedListener = listener;
	}
	
	public void setOnChannelLockedListener(OnChannelLockedListener listener)
	{
		this.onChannelLockedListener = listener;
	}
	
	public void setOnChannelUnlockedListener(OnChannelUnlockedListener listener)
	{
		this.onChannelUnlockedListener = listener;
	}
	
	public void setOnCameraChangedListener(OnCameraChangedListener listener)
	{
		onCameraChangedListener = listener;
	}
	
	public void setOnDownloadNetworkLatencyChangedListener(OnDownloadNetworkLatencyChangedListener listener)
	{
		onDownloadNetworkLatencyChangedListener = listener;
	}
	
	public void setOnUploadNetworkLatencyChangedListener(OnUploadNetworkLatencyChangedListener listener)
	{
		onUploadNetworkLatencyChangedListener = listener;
	}
	
	public void setOnKeepAliveReceivedListener(OnKeepAliveReceivedListener listener)
	{
		onKeepAliveReceivedListener = listener;
	}
	
	public void setOnLeavedByDuplicatedChannelLoginListener(OnChannelLeavedByDuplicatedLoginListener listener)
	{
		onChannelLeavedByDuplicatedLoginListener = listener;
	}
		
	public void setOnGroupListener(OnGroupListener listener)
	{
		onGroupListener = listener;
	}	
	
	public void setOnGroupLockListener(OnGroupLockListener listener)
	{
		onGroupLockListener = listener;
	}
	
	public void setOnMessageReceivedListener(OnMessageReceivedListener listener)
	{
		onMessageReceivedListener = listener;
	}
	
	public void setOnQListener(OnQListener listener)
	{
		onQListener = listener;
	}
	
	public void setOnReadyQListener(OnReadyQListener listener)
	{
		onReadyQListener = listener;
	}

	public void setOnTrackDataReceivedListener(OnTrackDataReceivedListener listener)
	{
		this.onTrackDataReceivedListener = listener;
	}
	
	public void setOnPlaybackTimestampUpdatedListener(OnPlaybackTimestampUpdatedListener listener)
	{
		this.onPlaybackTimestampUpdatedListener = listener;
	}
	
	public void setOnSoughtListener(OnSoughtListener listener)
	{
		onSoughtListener = listener;
	}
	
	public void setOnTrackDataRenderedListener(OnTrackDataRenderedListener listener)
	{
		onTrackDataRenderedListener = listener;
	}
	
	public void setOnCustomMessageReceivedListener(OnCustomMessageReceivedListener listener)
	{
		onCustomMessageReceivedListener = listener;
	}
	
	public void setOnTrackInfoUpdatedListener(OnTrackInfoUpdatedListener listener)
	{
		onTrackInfoUpdatedListener = listener;
	}
	
	public void setOnCaptureDataEncodedListener(OnCaptureDataEncodedListener l)
	{
		onCaptureDataEncodedListener = l;
	}
	
	public void setOnCaptureDataReceivedListener(OnCaptureDataReceivedListener l)
	{
		onCaptureDataReceivedListener = l;
	}
	
	public void setOnCaptureInfoUpdatedListener(OnCaptureInfoUpdatedListener l)
	{
		onCaptureInfoUpdatedListener = l;
	}
		
	///////////////////////////////////////
	//	General - POA Command Start
	///////////////////////////////////////
	
	public String getVersion()
	{
		// OwnerController
		if(this.getClass().getSuperclass().getSimpleName().equals("AnnouncerController"))
		{
			// The choice depends on the immediate superclass name, not on instanceof, so deeper
			// subclasses of the announcer get the other string.
			return "1.5.37";
		}
		else // ReceiverController
		{
			return "1.8.3";
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map prepare(Map p){
		setUserId("");
		this.changingCamera = false;
		this.stopDroppingVideoFrame = false;

		if(licenseCheckEnabled)
		{
			// Authorization failures are only logged, so prepare continues either way.
			ApplLicenseAuthManager authManager = new ApplLicenseAuthManager(getAndroidContext(), this);
			try{
				String appPackageName = appContext.getPackageName();
				Logger.debug(getClass().getSimpleName(),"appPackageName : " + appPackageName);
				authManager.requestAuthorization(appPackageName, applicationId, licenseKey);
			}catch(Exception e){
				Logger.error(getClass().getSimpleName(),"license check error",e);
			}
		}
		
		if( p!=null && p.get( 1402 ) != null )
		{
			// The value must be an Integer; any other type throws ClassCastException out of
			// prepare.
			this.modeHwCodec=(Integer) p.get( 1402 );
		}

		Logger.debug(getClass().getSimpleName(),"modeHwCodec : "+modeHwCodec);

		DeviceCharacteristicHandler.init(p, this);

		// Fresh objects discard any capture settings given earlier through setCaptureInfoSetting,
		// so that setter has to be called after prepare.
		captureVideoInfo = new VideoInfo();

		captureAudioInfo = new AudioInfo();

		announcerVideoInfo = new VideoInfo();

		announcerAudioInfo = new AudioInfo();

		playerVideoInfo = new VideoInfo();

		playerAudioInfo = new AudioInfo();

		deleteTempFiles();
		setEchoCancelling(false);
		this.setStopDroppingVideoFrameDueToNetworkLatency(false);
		peerNetworkLatencyRate = 0;
		return null;
    }
	
	@Override
	public void release(){
		if(Logger.isDebugEnabled()) Logger.debug("Controller","this.release : ");
		this.releaseCamera();		
		if(enableRtcpMessaging&&getRtcpMessageHandler()!=null) getRtcpMessageHandler().release();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    System.gc();
	}
	
	/**
	 * Deletes the files in PoaConst.FILE_SAVE_PATH that PoaFileFilter accepts. If the directory
	 * cannot be listed, File.list returns null, and the exception from reading its length is
	 * swallowed like every other error here.
	 */
	protected void deleteTempFiles()
	{
        try
		{
			File fileSaveDir = new File(PoaConst.FILE_SAVE_PATH);
			String[] fileList = fileSaveDir.list( new PoaFileFilter(this));
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"deleteTempFile : len="+fileList.length);
			int i=0;
			int len = fileList.length;
			for(i=0;i<len;i++)
			{
 				if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"deleteTempFile :"+fileList[i]);	
				File f = new File(PoaConst.FILE_SAVE_PATH + "/" + fileList[i] );
				// The result of delete is ignored; a file that cannot be removed is simply left
				// behind.
				f.delete();
			}
		}
        catch(Exception e)
		{
		}

	}
	
	public boolean isAudioHighPriority()
	{
		return audioHighPriority;
	}
	
	public void setAudioHighPriority(boolean h)
	{
		this.audioHighPriority=h;
	}
	
	/**
	 * True only when high priority is requested and sendFps is below 2. With the flag set, 1.5 fps
	 * returns true and 3.0 fps returns false.
	 */
	public boolean isAudioHighPriorityApplicapable(){
		if(audioHighPriority && sendFps < 2f) return true;
		else return false;
	}
	
	
	
	public synchronized void setState(int state) 
	{
		this.state = state;
	}
	
	/**
	 * Reads the volatile Integer and unboxes it; no lock is taken for reads.
	 */
	public int getState()
	{
		return state.intValue();
	}
	
	public RtspClient getRtsp(){
		return this.rtsp;
	}

	private PGLSurfaceView playGLView = null;
	private PGLSurfaceView playGLView2 = null;
	
	public AudioPlayer getAudioPlayer(){
		return this.audioPlayer;
	}
	
	public void setPlayGLView(PGLSurfaceView playGLView) 
	{
		this.playGLView=playGLView;
	}

	public void setPlayGLView2(PGLSurfaceView playGLView) 
	{
		this.playGLView2=playGLView;
	}
	
	public PGLSurfaceView getPlayGLView()
	{
		return playGLView;
	}

	public PGLSurfaceView getPlayGLView2()
	{
		return playGLView2;
	}
	
	public SurfaceHolder getPlaySurfaceHolder()
	{
		return playSurfaceHolder;
	}

	public SurfaceHolder getPlaySurfaceHolder2()
	{
		return playSurfaceHolder2;
	}

	public void setPlaySurfaceHolder(SurfaceHolder surfaceHolder)
	{
		this.playSurfaceHolder = surfaceHolder;
	}

	public void setPlaySurfaceHolder2(SurfaceHolder surfaceHolder)
	{
		this.playSurfaceHolder2 = surfaceHolder;
	}

	public SurfaceHolder getPreviewSurfaceHolder()
	{
		return previewSurfaceHolder;
	}

	public void setPreviewSurfaceHolder(SurfaceHolder surfaceHolder)
	{
		this.previewSurfaceHolder = surfaceHolder;
	}

	public Object getPreviewSurfaceTexture()
	{
		return previewSurfaceTexture;
	}

	public void setPreviewSurfaceTexture(Object surfaceTexture)
	{
		this.previewSurfaceTexture = surfaceTexture;
	}
	
	/**
	 * Picks the per-device rate for speaker off or speaker on and truncates it to int, so 2.7
	 * becomes 2.
	 */
	public int getAmplifyingRate()
	{
		int amplifyingRate = 0;

		if( audioManager.isSpeakerphoneOn() == false )
		{
			amplifyingRate = new Float(DeviceCharacteristicHandler.getAmplifyingRateOnSpeakeroffForStreamer()).intValue();
		}
		else if( audioManager.isSpeakerphoneOn() == true )
		{
			amplifyingRate = new Float(DeviceCharacteristicHandler.getAmplifyingRateOnSpeakeronForStreamer()).intValue();
		}

		return amplifyingRate;
	}

	// For Receiver 
	public OnReadyQListener getOnReadyQListener()
	{
		return onReadyQListener;
	}
	
	// For Receiver
	public OnQListener getOnQListener()
	{
		return onQListener;
	}

	public OnMessageReceivedListener getOnMessageReceivedListener()
	{
		return onMessageReceivedListener;
	}
	
	public void resetVideoPlayStartSystemTimeAndTimeStamp(){
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"resetVideoPlayStartSystemTimeAndTimeStamp");
	}
	
	// Get Client Id
	public String getUserId()
	{
		return this.userId;
	}
	// Set Client ID
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	// Get Client Name
	public String getUserName()
	{
		return this.userName;
	}

	// Set Client Name
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Converts a preview-pixel point into a focus rectangle in the camera's -1000..1000 space,
	 * applies it and starts autoFocus. Nothing happens below API 14, and a negative coordinate
	 * clears the focus areas instead.
	 */
	public void setAutoFocusArea(Camera camera, int cameraCenterX, int cameraCenterY, int xyDelta, int cameraWidth, int cameraHeight, boolean mirror){
   	 	
   	 	int newCenterX = cameraCenterX;
   	 	int newCenterY = cameraCenterY;
   	 	
   	 	// 개발자의 실수로 camera 객체가 null일 경우 NullPointer에러가 발생하지 않도록 예외처리
   	 	if (camera == null) return;

   		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
   		{
   			if( newCenterX < 0 || newCenterY < 0 )
   			{
   				applyFocusAreas( camera, null );
   				return;
   			}

   			int camHeightHalf = 0;
   			int camWidthHalf = 0;

   			// Mirror mode swaps the axes for a sideways preview. Example at 640x480 with point
   			// (100,200): x becomes 200 and y becomes 640-100 = 540, and the half-sizes become 240
   			// and 320. That maps to (-166, 687).
   			if(mirror==false){
   				camWidthHalf = (int)(cameraWidth >> 1);
   				camHeightHalf = (int)(cameraHeight >> 1);
   			}
   			else{
   				int tempX =  cameraWidth - newCenterX;
   				newCenterX = newCenterY;
   				newCenterY = tempX;
   				
   				camHeightHalf = (int)(cameraWidth>> 1);
   				camWidthHalf = (int)(cameraHeight >> 1);
   			}

   			// map to the camera's focus coordinate range -1000..1000
   			float coefficient = 1000.0F/((float)camWidthHalf);
   			int focusCenterX = (int)((newCenterX-camWidthHalf)*coefficient);
   			coefficient = 1000.0F/((float)camHeightHalf);
   			int focusCenterY = (int)((newCenterY-camHeightHalf)*coefficient);

   			// The rectangle is centred on the mapped point and reaches xyDelta on each side.
   			// Example at 640x400 unmirrored, point (480,100), xyDelta 100: the
   			// point maps to (500,-500), giving left 400, top -600, right 600 and bottom -400. Only
   			// left and top are clamped at the low end, and only right and bottom at the high end.
   			float left = focusCenterX-xyDelta;
   			int top = focusCenterY-xyDelta;
   			float right = focusCenterX+xyDelta;
   			int bottom = focusCenterY+xyDelta;

   			if( left < -1000.0F) left = -1000.0F;
   			if( top < -1000	) top = -1000;
   			if( right > 1000.0F) right = 1000.0F;
   			if( bottom > 1000) bottom = 1000;

   			Rect areaRect = new Rect((int)left, top, (int)right, bottom);

   			List list = new ArrayList();
   			// A single area carrying the maximum weight the Camera.Area API allows, 1000.
   			list.add( new Camera.Area(areaRect, 1000 ) );
   			applyFocusAreas( camera, list );
   			// autoFocus is requested even when applyFocusAreas skipped the list because the device
   			// reports no focus areas.
   			camera.autoFocus( autoFocusCallback );
   		}
	}

	// getter & setter - video Ts 
	public long getVideoBaseTS() {
		return videoBaseTS;
	}
	
	public void setVideoBaseTS(long videoBaseTS) {
		this.videoBaseTS = videoBaseTS;
	}
	 
	public long getAudioBaseTS() {
		return this.audioBaseTS;
	}
	
	public void setAudioBaseTS(long audioBaseTS) {
		this.audioBaseTS = audioBaseTS ;
	}

	// getter & setter -  meta ts bast ts
	public long getMetaBaseTS() {
		return metaBaseTS;
	}
	
	public void setMetaBaseTS(long metaBaseTS) {
		this.metaBaseTS = metaBaseTS ;
	}	
	
	// getter & setter - shifted TS for pts
	public void setShiftTsValueForVideo(long shiftTsValueForVideo){
		this.shiftTsValueForVideo = shiftTsValueForVideo;
	}

	public void setShiftTsValueForMeta(long shiftTsValueForMeta){
		this.shiftTsValueForMeta = shiftTsValueForMeta;
	}	
	
	public long getShiftTsValueForAudio() {
		return shiftTsValueForAudio;
	}
	
	public void setShiftTsValueForAudio(long shiftTsValueForAudio) {
		this.shiftTsValueForAudio = shiftTsValueForAudio;
	}	
	
	public long getShiftTsValueForVideo() {
		return shiftTsValueForVideo;
	}
	
	public long getShiftTsValueForMeta() {
		return shiftTsValueForMeta;
	}	
	
	// getter & setter - Rtsp Socket Timeout 
	public void setRtspSocketConnectTimeOut(int rtspSocketConnectTimeOut) {
		this.rtspSocketConnectTimeOut = rtspSocketConnectTimeOut;
	}
	public int getRtspSocketConnectTimeOut() {
		return rtspSocketConnectTimeOut;
	}
	
	public void setRtspSocketSoTimeOut(int rtspSocketSoTimeOut) {
		this.rtspSocketSoTimeOut = rtspSocketSoTimeOut;
	}
	public int getRtspSocketSoTimeOut() {
		return rtspSocketSoTimeOut;
	}

	/**
	 * Updates an existing timeout handler immediately, so a running session picks up the new write
	 * timeout. The connect and read timeouts only matter wherever they are next read.
	 */
	public void setRtspSocketWriteTimeOut(int rtspSocketWriteTimeOut) {
		this.rtspSocketWriteTimeOut = rtspSocketWriteTimeOut;
		
		if(rtspTimeoutHandler != null) 
		{
			rtspTimeoutHandler.setWriteTimeout(rtspSocketWriteTimeOut);
		}
	}
	
	public int getRtspSocketWriteTimeOut() {
		return rtspSocketWriteTimeOut;
	}
	
	
	// for RoundByteBuffer - video packet
	public RoundByteBuffer getRoundByteBufferForDecodedVideo()
	{	
		// Returns null when there is no manager or no "DECODED_VIDEO" buffer.
		// initRoundByteBufferForDecodedVideo creates the buffer and
		// uninitRoundByteBufferForDecodedVideo removes it.
		return (getRoundByteBufferManager()!=null && getRoundByteBufferManager().getBuffer("DECODED_VIDEO")!=null)?getRoundByteBufferManager().getBuffer("DECODED_VIDEO"):null;
	}
	
	public ParsedMessage getRoundByteBufferManager() {
		return roundByteBufferManager;
	}
	public void setRoundByteBufferManager(ParsedMessage roundByteBufferManager) {
		this.roundByteBufferManager = roundByteBufferManager;
	}
	
	// Agent Header
	public void setAgentHeader(String agentHeader) {
		this.agentHeader = agentHeader;
	}

	// Audio Play Information
	public void enableAudio(boolean enableAudio) {
		// start sets this back to true whenever sosModel is above 100, so disabling audio only
		// lasts for lower models.
		this.audioEnabled=enableAudio;
	}
	
	 public boolean isAudioEnabled() {
		 return this.audioEnabled;
	 }

	 // SOS Mode
	 public void setSosModel(int sosModel){
		 this.sosModel = sosModel;
	 }
	 
	 public int getSosModel(){
		 return this.sosModel;
	 }
	 
	// Encoding key
    public void setEncryptionKey(String encryptionKey) 
    {
    	if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setEncryptionKey");
    	
    	// Null, blank or the text "null" in any case clears the key and turns encryption off.
    	// Anything else is converted from hex and turns encryption on.
    	if( encryptionKey == null || encryptionKey.trim().equals("") || encryptionKey.trim().equalsIgnoreCase("null") )
    	{
    		this.encryptionKey = null;
        	enableDataEncryption=false;
    	}
    	else
    	{
    		this.encryptionKey = Util.hexStrToByteArray(encryptionKey);
        	enableDataEncryption=true;
    	}
    	
	}
    
    public byte[] getEncryptionKey(){
    	return encryptionKey;
    }
    
    public void setApplicationId(String applicationId){
    	this.applicationId = applicationId;
    }

	public void setLicenseKey(String licenseKey){
		this.licenseKey = licenseKey;
	}

	public void setAuthKey1(String authKey1) {
		this.authKey1 = authKey1;
	}

	public void setAuthKey2(String authKey2) {
		this.authKey2 = authKey2;
	}
    
    public String getApplicationId(){
    	return applicationId;
    }

	/**
	 * Accepted only in states 1000, 1005 and 1001. In any other state onError receives an E0015
	 * PoaException and both the URI and the state stay unchanged.
	 */
	public void setDataSourceUri(String uri){

		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setDataSourceUri : "+uri);
		
		try
		{
			if(state.intValue() != 1000 && state.intValue() != 1005 && state.intValue() != 1001 )
			{
				// Thrown and caught locally, so every illegal state goes through the single error
				// path below.
				throw new IllegalStateException();
			}
			this.dataSourceUri = uri;
			// Assigned directly rather than through the synchronized setState.
			state=PoaConst.CONTROLLER_STATE_INITIALIZED;
		}
		catch(IllegalStateException e)
		{
			onError(new PoaException(new ErrorObject("E0015","Illegal State : " + state),e));
		}
	}

	public String getDataSourceUri(){
        return this.dataSourceUri;
    }
	  
	public int getDataSourcePort(){
		return this.dataSourcePort;
	}
	  
	public String getDataSourceAddress(){
		return this.dataSourceAddress;
	}

	public OnCameraChangedListener getOnCameraChangedListener()
	{
		return onCameraChangedListener;
	}
	
	private boolean muteGroupChannelAudio = false;
	
	public boolean isMuteGroupChannelAudio() {
		return muteGroupChannelAudio;
	}

	public void setMuteGroupChannelAudio(boolean muteGroupChannelAudio) {
		this.muteGroupChannelAudio = muteGroupChannelAudio;
	}
	
    public int getDownloadNetworkLatencyRate()
	{
		return downloadNetworkLatencyRate;
	}
	
    public int getRecvBufferingTime(){
    	return this.recvBufferingTime;
    }
    
	/**
	 * Zero turns player buffering off and sets the four receive limits to small fixed values
	 * (audio 4..50, video 3..5), keeping recvBufferingTime as it was. Any other value, negative
	 * included, turns buffering on and records it as both the current and the user-requested time.
	 */
	public void setRecvBufferingTime(int ms){
		
		if(ms == 0)
		{
			this.enablePlayerBuffering = false;
			minAudioReceiveBufferSize=4;
			maxAudioReceiveBufferSize=50;
			minVideoReceiveBufferSize=3;
			maxVideoReceiveBufferSize=5;
		}
		else 
		{
			this.enablePlayerBuffering = true;
			this.recvBufferingTime = ms;
			this.userRequestedRecvBufferingTime=ms;
		}
	}
	
	public void setDownloadNetworkLatencyRate(int latencyRate)
	{
		// notify at most every 500 ms
		if(this.onDownloadNetworkLatencyChangedListener!=null && System.currentTimeMillis()-downloadLatencyTimestamp > 500L)
		{
			onDownloadNetworkLatencyChangedListener.onDownloadNetworkLatencyChanged(latencyRate/100.0F);
			downloadLatencyTimestamp=System.currentTimeMillis();
			sendDownloadLatencyRate(latencyRate);
		}
		downloadNetworkLatencyRate = latencyRate;
	}
	
	/**
	 * Called only from the throttled branch above, so this message type 117 shares the 500 ms
	 * limit and is never sent when no download listener is set.
	 */
	protected void sendDownloadLatencyRate(int latencyRate)
	{
		Map p = new HashMap();
		p.put("UserID", getUserId());
		p.put("UserName", getUserName());
		p.put("LatencyRate", latencyRate);
		receive(null,0,0,0,117,p);
	}
	
	/**
	 * This version always returns 0 and ignores both arguments.
	 */
	public int auditDownloadNetworkLatencyRate(LinkedList history, boolean playing)
	{
		return 0;
	}
	
	public int getPlayVolume(){
		return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	// Set Audio Volume. for Player
	public void setPlayVolume(int playVolume){
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		if(playVolume>maxVolume) {
			playVolume = maxVolume;
		}else if(playVolume<=0){
			playVolume=0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, playVolume, 1);
	}
	
	/**
	 * Returns the current camera without switching when it is STARTED and either the name matches
	 * or fewer than two cameras exist; when it is not started, has one camera and "Face" is asked
	 * for; or when a switch is in progress. Otherwise it switches and returns whatever the field
	 * holds afterwards, which can be null if opening failed.
	 */
	public Camera setCamera(String cameraName) 
	{	
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"Contoller setCamera : cameraRotation=" + this.cameraRotation + ": this.sendFPS=" + this.sendFps + ":camNum=" + Camera.getNumberOfCameras()+":cameraName="+cameraName +" this.camera : "+camera);
		if(camera != null){
			if(this.getState() == PoaConst.CONTROLLER_STATE_STARTED && camera!=null){
				if(this.currentCamera.equals(cameraName) || Camera.getNumberOfCameras()<2) return camera;
			}else if (Camera.getNumberOfCameras()==1 &&  cameraName.equalsIgnoreCase("Face")){
				return camera;
			} 
		}
		
		if(this.changingCamera==true && camera!= null) 
		{
			return camera;
		}
		else
		{
			this.changingCamera=true;
			try {
				// changeCamera overwrites this with "Face" or "Back", so an unknown name ends up
				// as "Back".
				this.currentCamera=cameraName;
				changeCamera(cameraName);
			} catch (Exception e) {
				Logger.error(this.getClass().getSimpleName(),"setCamera error",e);
				
				changingCamera=false;

			}
		}
		return camera;
    }
	
	/**
	 * Removes the preview callback before stopping and releasing. The field is nulled even when
	 * release throws, so a failed camera is not reused.
	 */
	public void releaseCamera() 
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"releaseCamera : " + camera );
		if(camera != null) 
		{
			synchronized(camera){
				if(camera!=null)
				{
					try
					{
						camera.setPreviewCallback(null);
						camera.stopPreview();
						camera.release();
						camera = null;
					}
					catch(Exception e)
					{
						Logger.error(this.getClass().getSimpleName(),"releaseCamera error",e);
						camera = null;

					}
				}
			}
		}  
	}
	
	public float getSendFps()
	{
		return sendFps;
	}
	
	/**
	 * Ignored while VBR is on and the controller is STARTED. Below 1 fps audio gets high priority,
	 * so 0.5 sets the flag and 1.0 clears it.
	 */
	public void setSendFps(float fps)
	{
		//if running in VBRMode
		if(vbrEnabled && getState() == PoaConst.CONTROLLER_STATE_STARTED ) return;
		
		this.sendFps=fps;
		
		if(fps<1) {
			audioHighPriority=true;	
		}else{
			audioHighPriority=false;
		}
	}
	
	protected float scale = 1.0F;
	
	public float getScale()
	{
		return scale;
	}

	public int getSendVideoBitrate()
	{
		return videoBitrate;
	}

	public void setSendVideoWidth(int width)
	{
		this.videoWidth = width;
	}
	public void setSendVideoHeight(int height)
	{
		this.videoHeight = height;
	}
	
	/**
	 * Recomputes Config.jpegQuality at once. The width, height and fps setters do not, so set
	 * those before the bitrate.
	 */
	public void setSendVideoBitrate(int bitrate)
	{
		this.videoBitrate = bitrate;
		updateJpegQuality();
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public int getVideoIFrameRate()
	{
		return videoIFrameRate;
	}
	
	public void setSendIframeInterval(int iFrameInterval)
	{
		this.videoIFrameRate = iFrameInterval;
	}
	
	/**
	 * Set by setSendBufferingTime, with the int widened to long.
	 */
	public long announceWaitingMSec = 0L;
	
	public void setSendBufferingTime(int bufferingTime)
	{
		this.announceWaitingMSec = bufferingTime;
	}

	/**
	 * Holds "Face" or "Back" after changeCamera. setCamera briefly stores the caller's own name
	 * before the switch.
	 */
	public String currentCamera ="Back";

	/**
	 * Null until a camera is open. Otherwise it lists "Back", plus "Face" when the device reports
	 * more than one camera.
	 */
	public String[] getCameraList()
	{
		String cameraList[] = null;
		
		if(camera!=null)
		{
			if(Camera.getNumberOfCameras()>1)
			{
				cameraList = new String[2];
				cameraList[0] = "Back";
				cameraList[1] = "Face";
			}
			else
			{
				cameraList = new String[1];
				cameraList[0] = "Back";
			}
		}

		return cameraList;
	}

	/**
	 * Reopens the current camera through changeCamera unless a switch is already running. Unlike
	 * setCamera, exceptions from changeCamera are not caught here.
	 */
	public void refreshCamera()
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"refreshCamera : changingCamera=" + this.changingCamera);
		if(this.changingCamera==false) 
		{
			this.changingCamera=true;
			changeCamera(this.currentCamera);
		}
	}
	
	// Refresh Local Camera's preview Surface of SurfaceHolder
	public void refreshCamera(SurfaceHolder previewSurfaceHolder) 
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"refreshCamera with prviewSurfaceHolder changed");
		// Stored before the refresh because bindPreviewSurface reads the holder, unless a
		// SurfaceTexture is set on API 14 or later, which takes precedence.
		this.setPreviewSurfaceHolder(previewSurfaceHolder);
		this.refreshCamera();
	}
	
	public void refreshVideoSurfaceOfAnnouncer(SurfaceHolder surfaceHolder)
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"refreshVideoSurfaceOfAnnouncer");
		this.playSurfaceHolder = surfaceHolder;
		// Requires setVideoPlayer to have been called first.
		videoPlayer.updateSurfaceHolder(this.playSurfaceHolder);
	}

	public void refreshVideoSurfaceOfPlayer(SurfaceHolder surfaceHolder)
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"refreshVideoSurfaceOfPlayer");
		this.playSurfaceHolder2=surfaceHolder;
		// The player for the second surface comes from the RTCP handler, so one must be set.
		this.rtcpMessageHandler.getVideoPlayer().updateSurfaceHolder(playSurfaceHolder2);
	}
	
	public void setPlaySyncMode(int mode)
	{
		this.playSyncMode = mode;
	}
	
	/**
	 * Automatic VAD always follows the VBR flag. While VBR is on and the controller is STARTED,
	 * setSendFps is ignored.
	 */
	public void enableVBR(boolean flag)
	{
		this.vbrEnabled=flag;
		if(flag){ 
			autoVADEnabled=true;
		}
		else {
			autoVADEnabled=false;
		}
	}
	
	public boolean isVBREnabled()
	{
		return this.vbrEnabled;
	}
	/**
	 * stop clears this and muteCapturedAudio.
	 */
	private boolean muted = false;
	
	public void mute(boolean flag){
			muted = flag;
	}
	
	public boolean isMuted(){
		return muted;
	}
	
	boolean muteCapturedAudio=false; //UserMute
	
	public boolean isMuteCapturedAudio(){
		return muteCapturedAudio;
	}
	
	public void muteCapturedAudio(boolean flag){
		this.muteCapturedAudio = flag;
	}
	
	/**
	 * Each preset 100..500 sets video bitrate, fps and I-frame interval together. Other values
	 * keep the current settings, and JPEG quality is recomputed either way. Example: 400 gives
	 * 262144 bit/s at 10 fps; at 320x240 that is 262144/8/10/145.92, about 22.5, stored as 22.
	 */
	public void setDefaultSendingQuality(int val)
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setDefaultSendingQuality : "+val);
		switch(val) {
			case 100 :
				videoBitrate = 32768;
				sendFps = 3.0F;
				videoIFrameRate = 40;
				audioBitRate = 16384;
				break;
			case 150 :
				videoBitrate = 49152;
				sendFps = 4.0F;
				videoIFrameRate = 40;
				audioBitRate = 16384;
				break;
			case 200 :
				videoBitrate = 65536;
				sendFps = 5.0F;
				videoIFrameRate = 40;
				audioBitRate = 16384;
				break;
			case 400 :
				videoBitrate = 262144;
				sendFps = 10.0F;
				videoIFrameRate = 30;
				audioBitRate = 16384;
				break;
			case 500 :
				videoBitrate = 524288;
				sendFps = 15.0F;
				videoIFrameRate = 30;
				audioBitRate = 16384;
				break;
			default :
				break;
		}
		updateJpegQuality();
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setDefaultSendingQuality end : videoBitrate="+this.videoBitrate +" : videoFrameRate="+this.sendFps+" : videoIFrameRate="+this.videoIFrameRate+" : audioBitrate="+this.audioBitRate);
	}
	
	public void setZoomRate(float rate)
	{
		// The zoom reaches an open camera at once; the rate is stored whether or not one is open.
		if(camera!=null){
			CameraHelper.setZoom( rate, camera);
		}
		zoomRate=rate;
	}

	protected int cameraRotation = 0;
	
	public void setCameraRotation(int rotation)
	{
		this.cameraRotation=rotation;
		// Java's remainder keeps the sign, so 450 becomes 90 and -90 stays -90.
		this.cameraRotation%=360;
		// An open camera is fully reopened through changeCamera to apply the rotation. Failures
		// are only printed.
		if(camera != null) {
			try {
				changeCamera(currentCamera);
			} catch (Exception e) {
				if(Logger.isWarnEnabled()) e.printStackTrace();
			}
		}
	}
	
	public int getCameraRotation(){
		return cameraRotation;
	}
	
	public void sendKeepAliveAck(String userId, String userName, String authToken, String location)
	{
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"sendKeepAliveAck");
		Map p = new HashMap();
		p.put("UserID", userId);
		p.put("UserName", userName);
		p.put("Location", location);
		p.put("AuthToken", authToken);
		// The id and name are also kept locally, with null stored as empty, before the ack goes
		// out as message type 2.
		setUserId((userId==null)?"":userId);
		setUserName((userName==null)?"":userName);
		receive(null, 0, 0, 0, 2, p);
	}
	
	// one to one message
	public void sendMessage(String senderId, String senderName, String receiverId, String receiverName, String message)
	{
		Map p = new HashMap();
		p.put("SenderID", senderId);
		p.put("SenderName", senderName);
		p.put("ReceiverID", receiverId);
		p.put("ReceiverName", receiverName);
		p.put("MsgType", "0");
		p.put("Message", message);
		receive(null, 0, 0, 0, 34, p);
	}
	
	// broadcast message
	public void sendMessageToAll(String senderId, String senderName, String message)
	{
		Map p = new HashMap();
		p.put("SenderID", senderId);
		p.put("SenderName", senderName);
		p.put("MsgType", "0");
		p.put("Message", message);
		receive(null, 0, 0, 0, 33, p);
	}
	
	public boolean enablePlayerBuffering = true;

	/**
	 * prepare replaces all six objects with new ones.
	 */
	public VideoInfo captureVideoInfo = new VideoInfo();
	public AudioInfo captureAudioInfo = new AudioInfo();
	public VideoInfo announcerVideoInfo = new VideoInfo();
	public AudioInfo announcerAudioInfo = new AudioInfo();
	public VideoInfo playerVideoInfo = new VideoInfo();
	public AudioInfo playerAudioInfo = new AudioInfo();

	
	/**
	 * Accepts only 1 or 2. Stereo is refused for audio encoding types 3, 4 and 5, and the check
	 * reads the current audioEncodingType, so call setSendMediaCodec first.
	 */
	public void setSendAudioChannelCount(int channelCount)
	{
		if(channelCount==2)
		{
			if(audioEncodingType==3 || audioEncodingType==4 || audioEncodingType==5)
			{
				throw new UnsupportedFeatureException("unsupported audio channel count for chosen codec type.");
			}
			audioCaptureChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		else if(channelCount==1)
		{
			audioCaptureChannelConfig = AudioFormat.CHANNEL_IN_MONO;
		}
		else
		{
			throw new UnsupportedFeatureException("unsupported audio channel count : "+channelCount);
		}
	}
	
	/**
	 * Types 3, 4 and 5 accept only 8000 Hz. Other types accept any rate without a range check.
	 * Like the channel check, this depends on setSendMediaCodec having run first.
	 */
	public void setSendAudioSampleRate(int sampleRate)
	{
		if(audioEncodingType==3 || audioEncodingType==4 || audioEncodingType==5){
			if(sampleRate != 8000) throw new UnsupportedFeatureException("unsupported audio sample rate for chosen codec type.");
		}
		this.audioCaptureSampleRate=sampleRate;
	}
	
	public void setSendMediaCodec(String codec)
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setSendMediaCodec ::"+codec);
		
		// first character selects the video codec, second the audio codec
		if(codec == null || codec.length() != 2)
		{
			throw new UnsupportedFeatureException("invalid codec value chosen.");
		}
		
		// Set before validation, so an invalid code leaves RTCP messaging on. A bad audio digit
		// also leaves the new video type already stored.
		enableRtcpMessaging = true;
		char videoCode = codec.charAt(0);
		char audioCode = codec.charAt(1);
		
		switch(videoCode) {
			case '0' : videoEncodingType = 0; break;
			case '1' : videoEncodingType = 1; break;
			case '2' : videoEncodingType = 2; break;
			case '3' : videoEncodingType = 3; break;
			default :
				throw new UnsupportedFeatureException("unsupported video codec chosen.");
		}
		
		switch(audioCode) {
			case '0' : audioEncodingType = 0; break;
			case '1' : audioEncodingType = 1; break;
			case '2' : audioEncodingType = 2; break;
			case '3' : audioEncodingType = 3; break;
			case '4' : audioEncodingType = 4; break;
			case '5' : audioEncodingType = 5; break;
			case '6' : audioEncodingType = 6; break;
			default :
				throw new UnsupportedFeatureException("unsupported audio codec chosen.");
		}
		
		// Example: "00" gives 1603 with RTCP off, "03" gives 1600, "20" gives 1601 and "23" gives
		// 1602.
		if(codec.equals("00"))
		{
			announceAVType = 1603;
			enableRtcpMessaging = false;
		}
		else if(codec.substring(0, 1).equals("0"))
		{
			announceAVType = 1600;
		}
		else if(codec.substring(1, 2).equals("0"))
		{
			announceAVType = 1601;
		}
		else
		{
			announceAVType = 1602;
		}
		
		Logger.debug(getClass().getSimpleName(),"this.videoEncodingType : "+videoEncodingType+" this.audioEncodingType : "+audioEncodingType);
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setSendMediaCodec 2:: Config.announceAVType="+announceAVType);
	}
	
	public int getAudioBitRate(){
		return this.audioBitRate;
	}
	
	/**
	 * 16 is the value AudioFormat.CHANNEL_IN_MONO has, the same value setSendAudioChannelCount(1)
	 * stores.
	 */
	protected int audioCaptureChannelConfig = 16;
	protected int audioCaptureSampleRate = 8000; 
	protected int audioCaptureBitPerSample = 16;

	
	public int getAudioCaptrueSampleRate(){
		return this.audioCaptureSampleRate;
	}
	
	
	// get AudioBitPerSample
	public int getAudioCaptureBitPerSample(){
		return this.audioCaptureBitPerSample;
	}
	
	// get audioCapture channel config
	public int  getAudioCaptureChannelConfig(){
		return this.audioCaptureChannelConfig;
	}
	
	public int getModeHwCodec(){
		return this.modeHwCodec;
	}
	
	public String getCurrentCamera()
	{
		return this.currentCamera;
	}
	
	public OnTrackInfoUpdatedListener getOnTrackInfoUpdatedListener(){
		return this.onTrackInfoUpdatedListener;
	}
	
	public RtcpMessageHandler getRtcpMessageHandler() {
		return rtcpMessageHandler;
	}

	public EchoMessageHandler getEchoMessageHandler() {
		return echoMessageHandler;
	}

	
	public OnBufferingUpdatedListener getOnBufferingUpdatedListener() {
		return onBufferingUpdatedListener;
	}

	public OnConnectedListener getOnConnectedListener() {
		return onConnectedListener;
	}
	
	public OnChannelLeavedListener getOnChannelLeavedListener() {
		return onChannelLeavedListener;
	}
	
	public OnChannelJoinedListener getOnChannelJoinedListener() {
		return onChannelJoinedListener;
	}
	
	public OnChannelLockedListener getOnChannelLockedListener() {
		return onChannelLockedListener;
	}
	
	public OnChannelUnlockedListener getOnChannelUnlockedListener() {
		return onChannelUnlockedListener;
	}
	
	public OnDownloadNetworkLatencyChangedListener getOnDownloadNetworkLatencyChangedListener() {
		return onDownloadNetworkLatencyChangedListener;
	}
	
	public OnUploadNetworkLatencyChangedListener getOnUploadNetworkLatencyChangedListener() {
		return onUploadNetworkLatencyChangedListener;
	}
	
	public OnCustomMessageReceivedListener getOnCustomMessageReceivedListener() {
		return onCustomMessageReceivedListener;
	}
	
	public OnPlaybackTimestampUpdatedListener getOnPlaybackTimestampUpdatedListener() {
		return onPlaybackTimestampUpdatedListener;
	}
	
	public OnSoughtListener getOnSoughtListener() {
		return onSoughtListener;
	}
	
	public OnTrackDataReceivedListener getOnTrackDataReceivedListener() {
		return onTrackDataReceivedListener;
	}
	
	public OnTrackDataRenderedListener getOnTrackDataRenderedListener() {
		return onTrackDataRenderedListener;
	}
	
	public void setRtsp(RtspClient rtsp) {
		this.rtsp = rtsp;
	}
	
	public void setAudioPlayer(AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}	
	
	public void setVideoSocket(DatagramSocket videoSocket) {
		this.videoSocket = videoSocket;
	}
	
	public DatagramSocket getVideoSocket() {
		return videoSocket;
	}
	
	public void setAudioSocket(DatagramSocket audioSocket) {
		this.audioSocket = audioSocket;
	}
	
	public DatagramSocket getAudioSocket() {
		return audioSocket;
	}
	
	/**
	 * For Network Latency User Role 
	 */
	protected int peerNetworkLatencyRate;
	
	/**
	 * Keeps only the highest peer rate seen. setUploadNetworkLatencyRate resets it to 0 after each
	 * notification, and prepare also resets it.
	 */
	public void setPeerNetworkLatencyRate(int peerRate)
	{
		if(peerRate > this.peerNetworkLatencyRate)
		{
			this.peerNetworkLatencyRate = peerRate;
		}
	}

	public void setUploadNetworkLatencyRate(int uploadRate)
	{
		// notify at most every 500 ms, reporting the higher of peer and own rate
		if(this.onUploadNetworkLatencyChangedListener!=null && System.currentTimeMillis()-uploadLatencyTimestamp>500L)
		{
			// Example: with a peer rate of 300 and an own rate of 120 the listener gets 3.0 and
			// the peer rate resets. Unlike the download path, the own rate is not stored.
			int rate = (this.peerNetworkLatencyRate>uploadRate)? this.peerNetworkLatencyRate:uploadRate; 
			this.peerNetworkLatencyRate=0;
			this.onUploadNetworkLatencyChangedListener.onUploadNetworkLatencyChanged(rate/100.0F);
			uploadLatencyTimestamp=System.currentTimeMillis();
		}
	}

	/**
	 * This version always returns 0 and ignores both arguments.
	 */
	public int auditUploadNetworkLatencyRate(long tolerantRate, boolean playing)
	{
		return 0;
	}

	public boolean isCngEnabledSource() {
		return cngEnabledSource;
	}

	public void setCngEnabledSource(boolean cngEnabledSource) {
		this.cngEnabledSource = cngEnabledSource;
	}

	public boolean isVadEnabledSource() {
		return vadEnabledSource;
	}

	public void setVadEnabledSource(boolean vadEnabledSource) {
		this.vadEnabledSource = vadEnabledSource;
	}

	public boolean isCNGEnabled() {
		return cngEnabled;
	}

	public void setCNGEnabled(boolean cngEnabled) {
		this.cngEnabled = cngEnabled;
	}

	public boolean isVADEnabled() {
		return vadEnabled;
	}

	public void setVADEnabled(boolean vadEnabled) {
		this.vadEnabled = vadEnabled;
	}

	public boolean isAutoVADEnabled() {
		return autoVADEnabled;
	}

	public void setCryptoIV(byte[] cryptoIV) {
		this.cryptoIV = cryptoIV;
	}

	public byte[] getCryptoIV() {
		return cryptoIV;
	}

	public Handler getUiMessageHandler() {
		return uiMessageHandler;
	}

	public void setUiMessageHandler(Handler uiMessageHandler) 
	{
		this.uiMessageHandler = uiMessageHandler;
		// Also reinitialises the Statistics singleton with this handler and controller, so the
		// latest call wins.
		Statistics.getInstance().initialize(uiMessageHandler, this);
	}

	private VideoPlayer videoPlayer = null;

	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}

	public void setVideoPlayer(VideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}


	public String getAuthKey1() {
		return authKey1;
	}

	public String getAuthKey2() {
		return authKey2;
	}

	public boolean isStopDroppingVideoFrameDueToNetworkLatency(){
		return this.stopDroppingVideoFrame;
	}
	
	public void setStopDroppingVideoFrameDueToNetworkLatency(boolean flag){
		this.stopDroppingVideoFrame=flag;
	}

	public boolean isEchoCancelling() {
		return echoCancelling;
	}

	public void setEchoCancelling(boolean echoCancelling) {
		// Enabling resets an attached canceller first so it starts clean. Disabling leaves the
		// canceller untouched.
		if( echoCancelling && getEchoCanceller() != null )
		{
			getEchoCanceller().reset();
		}
		this.echoCancelling = echoCancelling;
	}
	

	public OnCaptureDataEncodedListener getOnCaptureDataEncodedListener()
	{
		return this.onCaptureDataEncodedListener;
	}
	
	public OnCaptureDataReceivedListener getOnCaptureDataReceivedListener()
	{
		return this.onCaptureDataReceivedListener;
	}

	public OnCaptureInfoUpdatedListener getOnCaptureInfoUpdatedListener()
	{
		return this.onCaptureInfoUpdatedListener;
	}
	
	public OnKeepAliveReceivedListener getOnKeepAliveReceivedListener() {
		return onKeepAliveReceivedListener;
	}
	
	public OnChannelLeavedByDuplicatedLoginListener getOnChannelLeavedByDuplicatedLoginListener() {
		return onChannelLeavedByDuplicatedLoginListener;
	}
	
	public OnGroupListener getOnGroupListener() {
		return onGroupListener;
	}
	
	public OnGroupLockListener getOnGroupLockListener() {
		return onGroupLockListener;
	}
	
	public int getChannelLockStatus()
	{
		// Returns -1 without an RTCP handler. Returns 1703 when the handler reports locked and the
		// locker id equals this user id. Otherwise it returns the handler's own status, so a lock
		// held by another user yields the locked constant itself.
		return (getRtcpMessageHandler()==null)?-1:(getRtcpMessageHandler().getStatus()==PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED && (getUserId().equals(getRtcpMessageHandler().getLockerId())))?1703:getRtcpMessageHandler().getStatus();
	}

	public int getGroupLockStatus()
	{
		// Same scheme for the group lock: -1 without a handler, 1708 when the group lock is held
		// by this user, otherwise the handler's group status.
		return (getRtcpMessageHandler()==null)?-1:(getRtcpMessageHandler().getGroupStatus()==PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED && (getUserId().equals(getRtcpMessageHandler().getGroupLockerId())))?1708:getRtcpMessageHandler().getGroupStatus();
	}

	/**
	 * Creates the manager and the buffer lazily and only once. A second call with other sizes
	 * keeps the existing buffer.
	 */
	public void initRoundByteBufferForDecodedVideo(int capacityUnit, int maxBufferLimit) 
	{
		Logger.debug(getClass().getSimpleName(),"initRoundByteBufferForDecodedVideo : bufferSize="+capacityUnit+" , bufferCount="+maxBufferLimit + ", getSosModel="+getSosModel());
		 if(getRoundByteBufferManager()==null) setRoundByteBufferManager(new ParsedMessage());		 
		 if(getRoundByteBufferManager().getBuffer("DECODED_VIDEO")==null)  getRoundByteBufferManager().createBuffer("DECODED_VIDEO",capacityUnit,maxBufferLimit,false); 
	} 
	
	public void uninitRoundByteBufferForDecodedVideo()
	{
		// Does nothing when the buffer does not exist.
		if(getRoundByteBufferForDecodedVideo()!=null) getRoundByteBufferManager().removeBuffer("DECODED_VIDEO");
	}
	
	public EchoCanceller getEchoCanceller() {
		return echoCanceller;
	}

	public void setEchoCanceller(EchoCanceller echoCanceller) {
		this.echoCanceller = echoCanceller;
	}

	public int getUserRequestedRecvBufferingTime()
	{
	  return this.userRequestedRecvBufferingTime;
	}
	public int getDummyAudioPlayedHistoryLimit(){
		return dummyAudioPlayedHistoryLimit;
	}

	public void setDebug(int level)
	{
		// Changes the level of the shared Logger for every component, not only this controller.
		Logger.LOG_LEVEL = level;
	}

	public boolean isAnnouncer(){
		// Only the immediate superclass is checked, so a class two levels below
		// AnnouncerController is not counted as an announcer.
		return (this.getClass().getSuperclass().getSimpleName().equals("AnnouncerController"))?true:false;
	}
	
	public void setCaptureInfoSetting(VideoInfo videoInfo, AudioInfo audioInfo){
		// Replaced again by new objects on the next prepare, so call this after prepare.
		this.captureAudioInfo=audioInfo;
		this.captureVideoInfo=videoInfo;
	}

	protected int dummyAudioPlayedHistoryLimit;
	protected boolean audioEnabled=true;
	private boolean cngEnabled = false;
	private boolean cngEnabledSource = false;
	private boolean vadEnabled = false;
	private boolean vadEnabledSource = false;
	protected boolean autoVADEnabled;
	protected boolean vbrEnabled;
	
	/**
	 * On by default. Only setSendMediaCodec("00") turns it off, and release, start, stop and
	 * receive all test it.
	 */
	public boolean enableRtcpMessaging = true;
	public boolean enableEchoMessaging = false;
	public boolean enableDataEncryption = false;
	public boolean enableAudioEchoCancellation = true;
	
	public  int recvBufferingTime=0;
	
	/**
	 * Defaults in effect until setRecvBufferingTime(0) shrinks them.
	 */
	public int maxVideoReceiveBufferSize=65;
	public int minVideoReceiveBufferSize=50;
	public int maxAudioReceiveBufferSize=150;
	public int minAudioReceiveBufferSize=50;
	
	public int announceAVType=1603;
	public int audioEncodingType=3;
	public int videoEncodingType=2;

	/**
	 * Accepts non-null content whose array length and len are both at most 1000; otherwise it
	 * returns false and sends nothing. The whole array is put in the map, and len is used only in
	 * the size check.
	 */
	public boolean sendCustomMessage(byte msgCode,byte[] content,int len) {
		
		boolean sent = false;
		
		if( Logger.isDebugEnabled() )
		{
			Logger.debug(getClass().getSimpleName(),"sendCustomMessage");
		}

		if( content != null && content.length <= 1000 && len <= 1000 ) 
		{
			Map p = new HashMap();
			p.put( "commandCode", msgCode );
			p.put( "content", content);
			receive(null,0,0,0,-96,p);
			
			if( Logger.isDebugEnabled() )
			{
				Logger.debug(getClass().getSimpleName(),"sendCustomMessage true");
			}
			sent = true;
		}
		
		return sent;
	}

	// toggles the speakerphone off and back on
	public void turnSpeakerOnOffForCapturerDeviceBugWorkAround()
	{
		// The speaker ends in its starting state; the off-and-on switch is the only effect.
		boolean isSpeakerphoneOn = this.audioManager.isSpeakerphoneOn();
		this.audioManager.setSpeakerphoneOn(!isSpeakerphoneOn);
		this.audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
	}

	/**
	 * For sosModel 200 or 210 it takes the first matching path: restart the recorder when the
	 * device needs recreation and the session is past INITIALIZED; rebuild announcer playback when
	 * turning the speaker on; do the same for player controllers, including the RTCP handler's
	 * player; play the tone hack before switching off; or a plain switch. Every other model
	 * switches directly.
	 */
	public void setSpeakerPhone(boolean val) 
	{
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"setSpeakerPhone :: speakerOn=" + val + " : this.getState()=" + this.getState() + ": getMode="+audioManager.getMode());

		if( this.getSosModel() == 200 || this.getSosModel() == 210 ) // SosModel이 Live일 경우
		{
			if( DeviceCharacteristicHandler.isAudioRecorderRecreate() && this.getState() != PoaConst.CONTROLLER_STATE_IDLE && this.getState() != PoaConst.CONTROLLER_STATE_INITIALIZED )
			{
				if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"setSpeakerPhone : case 1" );

				AudioCapturer audioCapturer = AudioCapturer.getInstance();

				if( audioCapturer != null )
				{
					audioCapturer.restart(this.audioManager);
				}

				this.audioManager.setSpeakerphoneOn(val);
				this.audioManager.setMicrophoneMute(false);
			}

			else if( DeviceCharacteristicHandler.isAudioTrackPauseAndPlay() && val == true && this.getClass().getSuperclass().getSimpleName().equals("AnnouncerController") && this.getState() != PoaConst.CONTROLLER_STATE_IDLE && this.getState() != PoaConst.CONTROLLER_STATE_INITIALIZED )
			{
				if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"setSpeakerPhone : case 2" );

				if( this.getAudioPlayer() != null )
				{
					// Playback is released before the route changes and prepared again after it,
					// so it reopens on the new route.
					this.getAudioPlayer().onRelease();
				}

				this.audioManager.setSpeakerphoneOn(val);

				if( this.getAudioPlayer() != null )
				{
					this.getAudioPlayer().onPrepare();
				}
			}

			else if( DeviceCharacteristicHandler.isAudioTrackPauseAndPlay() && val == true && this.getClass().getSuperclass().getSimpleName().equals("PlayerController") )
			{
				if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"setSpeakerPhone : case 3" );

				// Both players are released before the switch and prepared after it, in the same
				// order.
				if( this.getRtcpMessageHandler().getAudioPlayer() != null )
				{
					this.getRtcpMessageHandler().getAudioPlayer().onRelease();
				}

				if( this.getAudioPlayer() != null )
				{
					this.getAudioPlayer().onRelease();
				}
				
				this.audioManager.setSpeakerphoneOn(val);

				if( this.getRtcpMessageHandler().getAudioPlayer() != null )
				{
					this.getRtcpMessageHandler().getAudioPlayer().onPrepare();
				}
				
				if( this.getAudioPlayer() != null )
				{
					this.getAudioPlayer().onPrepare();
				}
			}

			else if( DeviceCharacteristicHandler.isToneHack() && val == false )
			{
				if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"setSpeakerPhone : case 4" );
				this.executeToneHack();
				this.audioManager.setSpeakerphoneOn(val);
			}

			else
			{
				if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(),"setSpeakerPhone : case 5" );
				this.audioManager.setSpeakerphoneOn(val);
			}
		}

		else
		{
			this.audioManager.setSpeakerphoneOn(val);
		}
	}
		
		
	/**
	 *  Start 
	 */
	@Override
	public void start() 
	{
		lastSendFps = sendFps;
		
		if( this.getSosModel() > 100 )
		{
			audioEnabled=true;
		}
		
		Logger.debug(getClass().getSimpleName(),"Controller start - audioEnabled : "+audioEnabled);
		
		// Example: an audit duration of 3000 and a tolerance of 20 give 3 × 50 × 0.2 = 30.
		dummyAudioPlayedHistoryLimit = new Float(Config.networkLatencyAuditDuration/1000*50*(Config.networkLatencyToleranceRate/100.0F)).intValue();
		if(this.enableEchoMessaging)
		{
			getEchoMessageHandler().start();
		}
		else if(enableRtcpMessaging)
		{
			getRtcpMessageHandler().start();
		}
		

	}
	
	@Override
	public void stop() 
	{
		if(this.enableEchoMessaging)
		{
			getEchoMessageHandler().stop();
		}
		else if(enableRtcpMessaging&&getRtcpMessageHandler()!=null)
		{
			getRtcpMessageHandler().stop();
		}
		// Release RoundBuffer for Video
		uninitRoundByteBufferForDecodedVideo();

		// Release Camera
		releaseCamera();

		this.lastVideoCaptureTimeStamp = 0;
		this.muteCapturedAudio = false;
		this.muted = false;
	}
	
	public int getCallState() 
	{
		return callState;
	}

	//================================================================================//
		// for exception Handling.
	//================================================================================//
		
	public boolean resetReceiverMapValue(String key) 
	{
		 if( Logger.isDebugEnabled() ) Logger.debug( "Receiver","Receiver : resetReceiverMapValue : "+key );
		 synchronized( receiverStatusMap )
		 {	
			 Set keySet = receiverStatusMap.keySet();
			 Iterator i = keySet.iterator();
			 String tempKey = null;
			 
			 while(i.hasNext())
			 {
				 tempKey = (String)i.next();
				 // Replacing the value of an existing key is not a structural change, so the
				 // key-set iteration stays valid.
				 receiverStatusMap.put(tempKey, key);
			 }
			 
			 return true;
		 }
	}

	/**
	 * True unless some stream's value is exactly "STARTED". An empty map returns true.
	 */
	public boolean checkIfReceiverAllStopped() 
	{	
		  if( Logger.isDebugEnabled() ) Logger.debug( "Receiver","Receiver : checkIfReceiverAllStopped : "); 
		synchronized( receiverStatusMap )
		{			
			Set keySet = receiverStatusMap.keySet();
			Iterator i = keySet.iterator();
			String tempKey = null;
			String value = null;
			
			while(i.hasNext())
			{
				tempKey = (String)i.next();
				value = (String)receiverStatusMap.get(tempKey);
			    if( Logger.isDebugEnabled() ) Logger.debug( "Receiver","Receiver : checkIfReceiverAllStopped : "+"key="+tempKey+" : value="+value );
				
				if(value.equals("STARTED"))
				{
					return false;
				}
			}

			return true;
		}
	}
	
	/**
	 * True unless some stream's value is "STOPPED", so any other string counts as started. An
	 * empty map returns true here as well, so both checks can be true at once.
	 */
	public boolean checkIfReceiverAllStarted() 
	{	
		synchronized( receiverStatusMap )
		{			
			if(Logger.isDebugEnabled()) Logger.debug( "Receiver","Receiver : checkIfReceiverAllStarted : ");
			Object[] valObjArr = this.receiverStatusMap.values().toArray();
			int len = valObjArr.length;
			
			for(int i=0;i<len;i++)
			{
				String s = (String)valObjArr[i];
				
				if(s.equals("STOPPED"))
				{
					return false;
				}
			}

			return true;
		}

	}

	@Override
	public void notifyReceiverStarted(String streamId) 
	{
		if( Logger.isDebugEnabled() ) Logger.debug( "Receiver","Receiver : notifyReceiverStarted : " + streamId);
		
		synchronized( receiverStatusMap )
		{
			// Adds or overwrites this stream's entry. notifyReceiverStarted and
			// notifyReceiverStopped are the only methods in this class that add keys.
			this.receiverStatusMap.put(streamId, "STARTED");
		}
	}
	
	@Override
	public void notifyReceiverStopped(String streamId)
	{
		if( Logger.isDebugEnabled() ) Logger.debug( "Receiver","Receiver : notifyReceiverStopped : " + streamId);

		synchronized( receiverStatusMap )
		{
			this.receiverStatusMap.put(streamId, "STOPPED");
		}
	}
	
}
