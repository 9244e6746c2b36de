package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AudioCapturer;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.CaptureFactory;
import com.zalmemex.tblock.poa.core.Config;
import com.zalmemex.tblock.poa.core.ProxyMediaRecorder;
import com.zalmemex.tblock.poa.core.listener.OnPausedListener;
import com.zalmemex.tblock.poa.echo.EchoMessageHandler;
import com.zalmemex.tblock.poa.echo.RtcpMessageHandler;
import com.zalmemex.tblock.poa.echo.PlayerRtcpMessageHandler;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.UnsupportedFeatureException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 재생 관련 SDK 기능(메시지 및 프로세스)을 구현하는 추상 컨트롤러.
 */
public abstract class PlayerController extends Controller {

	/*
	 * 멀티미디어 속성들
	 * 재생에 필요한 속성들을 저장한다.
	 */
	private String recvAudioCodecConf;
	private String recvVideoCodecConf;
	private int recvAudioSampleRate;
	private int recvVideoSampleRate;
	private int playAVType;
	private String recvMediaCodec;
	private int videoDecodingType;
	private int audioDecodingType;
	private int audioLocalPort;
	private int videoLocalPort;
	private int recvAudioBitPerSample;
	private int recvAudioChannelCount;

	/*
	 * 재생 시간 정보
	 */
	protected int totalSecond = 0; // 전체 재생 시간(초 단위)
	protected boolean totalSecondUnknown = true; // 전체 재생 시간을 알 수 없는지 여부
	protected float currentPlaybackSec = 0; //현재 재생 기준 시간
	
	protected long serverTimestamp = -1; //로컬 시간과 서버 시간의 차이(ms). -1이면 아직 수신되지 않은 상태이다.

	/*
	 * 미디어 트랙(media track) 정보들
	 */
	private int audioSampleRate = 0;
	private int videoSampleRate = 0;
	private int metaSampleRate = 0;

	/*
	 * VOX 관련 속성
	 */
	private boolean voxEnabled = false; //VOX 활성화 여부
	private String lastLocation = ""; //마지막 위치 정보
	private int voxSensitivityValue = 0; //VOX 감도 값(-100 ~ 0 까지만 허용)

	/*
	 * LOCK 메시지에서 lock time out time 값을 담아두는 변수
	 */
	private int lockTOTSec = 0; // request channel lock message에서 필요한 time out seconds 값을 담기 위한 변수

	/*
	 * 일시 정지 리스너
	 */
	protected OnPausedListener onPausedListener = null;

	/**
	 * PlayerController 생성자
	 * @param handler application으로부터 전달받은 메시지 핸들러
	 */
	public PlayerController(Handler handler) {
		super(handler);
	}

	@Override
	public Map prepare(Map config) {
		try {
			super.prepare(config);

			// A null config becomes an empty map so the handlers' prepare and the returned value
			// never get null. super.prepare still receives the caller's original value.
			if (config == null) {
				config = new HashMap();
			}

			// datasource uri 검사
			if (getDataSourceUri().length() < 4) {
				throw new PoaException(new ErrorObject("E0010",
						"DataSource uri is wrong. Uri : " + getDataSourceUri()));
			} else if (getDataSourceUri().substring(0, 4).toLowerCase()
					.contains("echo")) { // echo로 시작하는 datasource uri라면 echo 메시지를
											// 사용하여야 한다.
				enableEchoMessaging = true;
				initEchoMessageHandler(getUiMessageHandler());

				getEchoMessageHandler().prepare(config);
			} else {
				enableEchoMessaging = false;

				//echo 메시지 대신에 RTCP 메시지로 처리하는 경우
				if (enableRtcpMessaging) {
					// The RTCP handler's prepare reads the RTSP object from config, so it is put
					// in first.
					config.put("RTSP", getRtsp());
					
					initRtcpMessageHandler(getUiMessageHandler());
					getRtcpMessageHandler().prepare(config);					
				}


			}// end of if
			
			return config;
		} catch (PoaException e) {
			throw e;
		} catch (Exception e) {
			throw new PoaException(new ErrorObject("E0001", "prepare fail"), e);
		}
	}

	/**
	 * RTCP 메시지 핸들러를 초기화 한다.
	 */
	@Override
	public void initRtcpMessageHandler(Handler handler) {
		setRtcpMessageHandler(new PlayerRtcpMessageHandler(handler, this));

	}

	/**
	 * 양방향 메시지 핸들러를 초기화 하고 생성한다.
	 */
	public void initEchoMessageHandler(Handler handler) {
		setEchoMessageHandler(new EchoMessageHandler(handler, this));
	}

	
	@Override
	public String getAgentHeader() {
		
		// While agentHeader is null the header is rebuilt on every call. Example: sosModel 210
		// with a non-1603 announce type gives "POA/1.8.3(SOS2-1;android/<release>)". An unlisted
		// sosModel falls back to "SOS2;".
		if(agentHeader == null) { 
			String extString = "";
			if(announceAVType == 1603) {
				extString = "";
			} else {
				extString = "SOS2;";
				if (sosModel == 100) {
					extString = "SOS1;";
				} else if (sosModel == 200) {
					extString = "SOS2;";
				} else if (sosModel == 210) {
					extString = "SOS2-1;";
				} else if (sosModel == 300) {
					extString = "SOS3;";				
				} else if (sosModel == 400) {
					extString = "SOS4;";
				}
			}
			
			return "POA/1.8.3"
					+ "(" + extString + "android/" 
					+ Build.VERSION.RELEASE + ")";
		} else {
			return agentHeader;
		}
		
	}

	@Override
	public int getSosModel() {
		return sosModel;
	}

	@Override
	public String getVersion() {
		// Keep this equal to the version in the agent header string.
		return "1.8.3";
	}

	/**
	 * @return 항상 0
	 */
	public int getSpeed() {
		return 0;
	}

	/**
	 * 추정 서버 시간(GMT 기준)을 반환한다.
	 * 
	 * @return 현재 시간에서 서버 시간과의 차이를 보정한 시간
	 */
	public Calendar getEstimatedServerTime() {
		// -1 is the "not yet received" marker, so any call before the server time arrives fails
		// with E0025.
		if (serverTimestamp == -1) {
			throw new PoaException(new ErrorObject("E0025",
					"server time not received yet. please try after prepare"));
		}

		Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT-0:00"));
		// The estimate is local time minus serverTimestamp. If the local clock is 1500 ms ahead,
		// serverTimestamp is 1500 and the result is now - 1500 ms. The GMT zone only affects the
		// printed fields, not the millisecond value.
		serverTime.setTimeInMillis(serverTime.getTimeInMillis() + serverTimestamp * -1);

		if (Logger.isDebugEnabled()) {
			Logger.debug("PlayerUI", "estimatedServerTime(gmt0)="
					+ serverTime.get(Calendar.YEAR) + " "
					+ (serverTime.get(Calendar.MONTH) + 1) + "/"
					+ serverTime.get(Calendar.DAY_OF_MONTH) + " "
					+ serverTime.get(Calendar.HOUR_OF_DAY) + ":"
					+ serverTime.get(Calendar.MINUTE) + ":"
					+ serverTime.get(Calendar.SECOND) + "."
					+ serverTime.get(Calendar.MILLISECOND));
		}

		return serverTime;
	}

	/**
	 * 현재 비디오 화면을 캡처하여 반환한다.
	 * 
	 * @return 캡처된 비트맵
	 */
	@Override
	public abstract Bitmap captureVideo();



	/**
	 * 지정한 위치부터 재생한다.
	 * 
	 * @param position
	 *            재생 위치
	 */
	public abstract void start(float position);

	/**
	 * 지정한 위치부터 재생한다.
	 * 
	 * @param position
	 *            재생 위치
	 */
	public abstract void start(String position);
	/**
	 * 일시 정지한다.
	 */
	public abstract void pause();

	/**
	 * 일시 정지 상태에서 재생을 다시 시작한다.
	 */
	public abstract void resume();

	/**
	 * 오디오만 재생할지 여부를 설정한다.
	 */
	public abstract void setAudioOnly(boolean audioOnly);


	/**
	 * 위치 이동 (절대값으로)
	 * 
	 * @param position
	 */
	public abstract void seekTo(String position);

	/**
	 * 위치 이동
	 * 
	 * @param second
	 *            이동할 위치(초)
	 */
	public abstract void seekTo(float second);

	/**
	 * 배속 설정 기능 구현
	 * 
	 * @param scale
	 *            배속 설정 값 (0은 허용하지 않는다)
	 */
	public void forward(float scale) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "forward : scale="
					+ scale);
		}

		// Zero is the only value rejected. Negative scales pass through unchanged.
		if(scale == 0f) {
			throw new PoaException(new ErrorObject("E0021",
					"invalid scale value : " + scale));
		}else {
			this.scale = scale;

			// Only in states 1003 and 1004 is a re-seek done. In any other state only the stored
			// scale changes.
			if(getState() == PoaConst.CONTROLLER_STATE_STARTED || getState() == PoaConst.CONTROLLER_STATE_PAUSED) {
				//변경된 스케일값이 적용되도록 현재 위치로 다시 이동한다.
				seekTo(currentPlaybackSec);
			}
		}

	}

	/**
	 * 역배속 설정 기능 구현
	 * 
	 * @param scale
	 *            배속 설정 값 (0은 허용하지 않는다)
	 */
	public void rewind(float scale) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "rewind : scale="
					+ scale);
		}

		if(scale == 0f) {
			throw new PoaException(new ErrorObject("E0021",
					"invalid scale value : " + scale));
		}else {
			this.scale = scale;

			// Same rule as forward: only states 1003 and 1004 re-seek to apply the new scale.
			if(getState() == PoaConst.CONTROLLER_STATE_STARTED || getState() == PoaConst.CONTROLLER_STATE_PAUSED) {
				//변경된 스케일값이 적용되도록 현재 위치로 다시 이동한다.
				seekTo(currentPlaybackSec);
			}			
		}
	}

	/**
	 * 재생 큐를 비운다.
	 */
	@Override
	public abstract void clearQueue();

	/**
	 * VOX 사용 여부를 설정한다. SOS 모델 4에서만 동작한다.
	 * 
	 * @param enable
	 *            VOX 활성화 여부
	 */
	public void enableVox(boolean enable) {
		
		// 값이 바뀌었고 SOS 모델 4인 경우에만 처리한다.
		if(enable != voxEnabled && getSosModel() == 400) {
			voxEnabled = enable;
			
			/*
			 * 1) 상태가 1003인 경우에만 동작한다.
			 * 2) 이미 녹음 중이면 리턴한다.
			 */
			RtcpMessageHandler rtcpMessageHandler = getRtcpMessageHandler();
			
			Logger.debug(this.getClass().getSimpleName(),"enableVox state : "+state+" getChannelLockStatus : "+getChannelLockStatus());
			 
			// The new flag is already stored, so returning here only skips starting or stopping
			// the recorder. Once requestChannelLock has marked the handler as recording, VOX never
			// starts the recorder.
			if(state.intValue()!=1003 || rtcpMessageHandler == null || rtcpMessageHandler.isRecording()) {
				return;
			}

			//LOCK 상태가 아닌 경우
			if(getChannelLockStatus() != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME) {

				//voxEnabled 값에 따라 녹음을 시작하거나 중지한다.
				if(rtcpMessageHandler != null) {
					if(voxEnabled) {
						rtcpMessageHandler.startAudioRecorder();
					} else {
						rtcpMessageHandler.stopAudioRecorder();
					}
				}
			}	
			else {
				// LOCK 상태에서는 VOX 비활성화 시에만 녹음을 중지한다.
				if(!voxEnabled) {
					rtcpMessageHandler.stopAudioRecorder();
				}
			}

		}
	}

	/**
	 * @param location
	 *            위치정보
	 */
	public void setLastLocation(String location) {
		lastLocation = location;
	}

	/**
	 * @return location 위치정보
	 */
	public String getLastLocation() {
		return lastLocation;
	}
	
	/**
	 * getter 메소드
	 * @return voxEnabled 값을 반환
	 */
	public boolean isVoxEnabled() {
		return voxEnabled;
	}	

	/**
	 * 감도 값을 0 ~ 100 범위로 제한한 뒤 음수로 저장한다.
	 * 
	 * @param voxSensitivityValue
	 *            감도 값
	 */
	public void setVoxSensitivityValue(int voxSensitivityValue) {
		// Example: 150 is stored as -100, -5 as 0, and 30 as -30. getVoxSensitivityValue therefore
		// always returns a value in -100..0.
		if (voxSensitivityValue < 0) {
			voxSensitivityValue = 0;
		} else if (voxSensitivityValue > 100) {
			voxSensitivityValue = 100;
		}

		this.voxSensitivityValue = -1 * voxSensitivityValue;
	}

	/**
	 * @return voxSensitivityValue 감도 값
	 */
	public int getVoxSensitivityValue() {
		return voxSensitivityValue;
	}

	/**
	 * CUT 메시지를 처리한다.
	 */
	public void sendCut() {
		// The CUT request is message type 53, sent with no payload.
		receive(null, 0, 0, 0, 53, null);
	}

	/**
	 * 재생 완료 시 수행해야 하는 처리를 정의한다.
	 */
	public abstract void onComplete();


	/**
	 * 마지막 타임스탬프의 추정값을 계산한다.
	 */
	public abstract void calculateEstimatedLastTimeStamp();
	
	/**
	 * 받은 패킷이 마지막 패킷인지 여부를 판단한다.
	 * 
	 * @param receivedTs 받은 패킷의 타임스탬프
	 * @param isLast 마지막 패킷 여부
	 */
	public abstract boolean isLastPacket(long receivedTs, boolean isLast);

	/**
	 * 재생 시작 전에 위치 이동을 위한 사전 처리를 한다.
	 */
	public abstract void preprocessForSeekToBeforeStart();
	
	/**
	 * 준비 큐 크기를 전달한다.
	 * 
	 */
	public abstract void sendReadyQ(int readyQSize);

	/**
	 * getter 메소드
	 * @return 트랙 별 Sample Rate 를 반환 (알 수 없는 트랙은 -1)
	 */
	public int getTrackSampleRate(int trackNum) {
		// A known track whose rate was never set returns 0, not -1.
		int SampleRate = -1;

		switch (trackNum) {
		case 1:
			SampleRate = audioSampleRate;
			break;
		case 2:
			SampleRate = videoSampleRate;
			break;
		case 9:
			SampleRate = metaSampleRate;
			break;
		default:
			break;
		}
		return SampleRate;
	}

	/**
	 * setter 메소드
	 * @param audioSampleRate 오디오 트랙의 sample rate
	 */
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}
	
	/**
	 * getter 메소드
	 * @return audioSampleRate 오디오 트랙의 sample rate
	 */
	public int getAudioSampleRate() {
		return audioSampleRate;
	}
	
	/**
	 * setter 메소드
	 * @param videoSampleRate 비디오 트랙의 sample rate
	 */
	public void setVideoSampleRate(int videoSampleRate) {
		this.videoSampleRate = videoSampleRate;
	}
 
	/**
	 * getter 메소드
	 * @return videoSampleRate 비디오 트랙의 sample rate
	 */
	public int getVideoSampleRate() {
		return videoSampleRate;
	}
	
	/**
	 * setter 메소드
	 * @param metaSampleRate 메타 트랙의 sample rate
	 */
	public void setMetaSampleRate(int metaSampleRate) {
		this.metaSampleRate = metaSampleRate;
	}
	
	/**
	 * getter 메소드
	 * @return metaSampleRate 메타 트랙의 sample rate
	 */
	public int getMetaSampleRate() {
		return metaSampleRate;
	}

	/**
	 * setter 메소드
	 * @param lockTOTSec lock time out time 값 (음수는 0으로 저장)
	 */
	public void setLockTOTSec(int lockTOTSec) {
		this.lockTOTSec = lockTOTSec < 0 ? 0 : lockTOTSec;
	}

	/**
	 * getter 메소드
	 * @return 설정된 lock time out time 값을 반환
	 */
	public int getLockTOTSec() {
		return lockTOTSec;
	}

	/**
	 * 
	 * @return 전체 재생 시간(초). 알 수 없는 경우 0
	 */
	public int getTotalSecond() {
		return (totalSecondUnknown) ? 0 : totalSecond;
	}

	/**
	 * 현재 재생 기준 시간을 조정한다.
	 * 
	 * @param second
	 */
	public abstract void adjustCurrentPlaybackSec(float second);
	
	/**
	 * 마지막으로 재생된 타임스탬프를 조정한다.
	 * 
	 * @param lastPlayedTimestamp 실제 재생된 타임스탬프
	 * @param estimatedLastPlayedTimestamp 추정된 타임스탬프
	 * 
	 */
	public abstract void adjustLastPlayedTimestamp(long lastPlayedTimestamp, long estimatedLastPlayedTimestamp);

	
	//########### Multimedia 속성 및 기능 시작 ###########//
	
	/**
	 * 두 자리 코덱 문자열(비디오, 오디오 순)로 디코딩 타입과 재생 AV 타입을 설정한다.
	 */
	public void setRecvMediaCodec(String recvMediaCodec) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setRecvMediaCodec ::"
					+ recvMediaCodec);
		}

		// The raw string is stored before validation, so getRecvMediaCodec returns even a value
		// that was then rejected.
		this.recvMediaCodec = recvMediaCodec;

		if (recvMediaCodec == null || recvMediaCodec.length() != 2) {
			throw new UnsupportedFeatureException(
					"invalid codec value chosen.");
		}

		// The first character selects video and the second audio. '0' means the track is absent
		// and leaves the previous decoding type untouched.
		char videoType = recvMediaCodec.charAt(0);
		char audioType = recvMediaCodec.charAt(1);

		// Decide video codec
		switch (videoType) {
		case '1':
			videoDecodingType = 1;
			break;
		case '2':
			videoDecodingType = 2;
			break;
		case '3':
			videoDecodingType = 3;
			break;
		case '0':
			/*
			 * Do Nothing
			 */
			break;
		default:
			throw new UnsupportedFeatureException(
					"unsupported video codec chosen.");
		}

		// Decide audio codec
		switch (audioType) {
		case '1':
			audioDecodingType = 1;
			break;
		case '3':
			audioDecodingType = 3;
			break;
		case '4':
			audioDecodingType = 4;
			break;
		case '5':
			audioDecodingType = 5;
			break;
		case '0':
			/*
			 * Do Nothing
			 */
			break;
		default:
			throw new UnsupportedFeatureException(
					"unsupported audio codec chosen.");
		}
		// Examples: "00" gives 1603, "01" (audio only) gives 1600, "10" (video only) gives 1601,
		// and "13" gives 1602.
		if (recvMediaCodec.equals("00")) {
			playAVType = 1603;
		} else if (recvMediaCodec.substring(0, 1).equals("0")) {
			playAVType = 1600;
		} else if (recvMediaCodec.substring(1, 2).equals("0")) {
			playAVType = 1601;
		} else {
			playAVType = 1602;
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"setRecvMediaCodec 2:: playAVType=" + playAVType);
		}
	}

	public String getRecvMediaCodec() {
		return recvMediaCodec;
	}

	public void setRecvAudioSampleRate(int recvAudioSampleRate) {
		this.recvAudioSampleRate = recvAudioSampleRate;
	}

	public int getRecvAudioSampleRate() {
		return recvAudioSampleRate;
	}

	public void setRecvVideoSampleRate(int recvVideoSampleRate) {
		this.recvVideoSampleRate = recvVideoSampleRate;
	}

	public int getRecvVideoSampleRate() {
		return recvVideoSampleRate;
	}

	public void setRecvAudioCodecConf(String recvAudioCodecConf) {
		this.recvAudioCodecConf = recvAudioCodecConf;
	}

	public String getRecvAudioCodecConf() {
		return recvAudioCodecConf;
	}

	public void setRecvAudioChannelCount(int recvAudioChannelCount) {
		this.recvAudioChannelCount = recvAudioChannelCount;
	}

	public int getRecvAudioChannelCount() {
		return recvAudioChannelCount;
	}
	
	public void setRecvVideoCodecConf(String recvVideoCodecConf) {
		this.recvVideoCodecConf = recvVideoCodecConf;
	}

	public String getRecvVideoCodecConf() {
		return recvVideoCodecConf;
	}

	public void setPlayAVType(int playAVType) {
		this.playAVType = playAVType;
	}

	public int getPlayAVType() {
		return playAVType;
	}

	public int getAudioDecodingType() {
		return audioDecodingType;
	}

	public void setAudioDecodingType(int audioDecodingType) {
		this.audioDecodingType = audioDecodingType;
	}

	public int getVideoDecodingType() {
		return videoDecodingType;
	}

	public void setVideoDecodingType(int videoDecodingType) {
		this.videoDecodingType = videoDecodingType;
	}

	public void setAudioLocalPort(int localPort) {
		this.audioLocalPort = localPort;
	}

	public int getAudioLocalPort() {
		return audioLocalPort;
	}

	public void setVideoLocalPort(int localPort) {
		this.videoLocalPort = localPort;
	}

	public int getVideoLocalPort() {
		return videoLocalPort;
	}

	public int getRecvAudioBitPerSample() {
		return recvAudioBitPerSample;
	}

	public void setRecvAudioBitPerSample(int recvAudioBitPerSample) {
		this.recvAudioBitPerSample = recvAudioBitPerSample;
	}
	
	//########### Multimedia 속성 및 기능 끝 ###########//	
	
	/**
	 * setter 메소드 (OnPausedListener)
	 * @param listener 일시 정지 리스너
	 */
	public void setOnPausedListener(OnPausedListener listener) {
		this.onPausedListener = listener;
	}	

	/**
	 * 카메라를 설정한다. 이미 사용 중인 카메라를 그대로 쓸 수 있으면 새로 열지 않는다.
	 * 
	 * @param currentCamera
	 *            카메라 이름
	 * @return 설정된 카메라
	 */
	@Override
	public Camera setCamera(String currentCamera) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"PlayerController setCamera : cameraRotation=" + cameraRotation
					+ ":camNum=" + Camera.getNumberOfCameras()
					+ ":cameraName=" + currentCamera + " this.camera : " + camera);
		}

		// An open camera is reused in two cases: in state 1003 when the same name is requested or
		// fewer than two cameras exist, or on a one-camera device when "Face" is asked for.
		if (camera != null) {
			if (getState() == PoaConst.CONTROLLER_STATE_STARTED && camera != null
					&& (this.currentCamera.equals(currentCamera) || Camera.getNumberOfCameras() < 2)) {
				return camera;
			}
			if (Camera.getNumberOfCameras() == 1 && currentCamera.equalsIgnoreCase("Face")) {
				return camera;
			}
		}

		if (!changingCamera || camera == null) {
			// The flag is set before opening and cleared on failure, so a failed open can be
			// retried on the next call. currentCamera keeps the requested name even when the open
			// fails.
			changingCamera = true;
			try {
				this.currentCamera = currentCamera;
				changeCamera(currentCamera);
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "setCamera error", e);
				changingCamera = false;
			}
		}

		// This returns the existing field, which may be null if the open failed.
		return camera;
	}

	/**
	 * 정지 시 채널 LOCK 상태이면 UNLOCK을 요청하고 VOX 및 LOCK 관련 값을 초기화한다.
	 */
	@Override
	public void stop() {
		// The unlock goes out after the base stop, and only when an RTCP handler exists and the
		// channel is locked (1703). The VOX and lock fields are reset afterwards in every case.
		super.stop();

		if (getRtcpMessageHandler() != null && getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME) {
			requestChannelUnlock(getRtcpMessageHandler().getLockerId(),
					getRtcpMessageHandler().getLockerName());
		}

		voxEnabled = false;
		lastLocation = "";
		voxSensitivityValue = 0;
		lockTOTSec = 0;
	}
	
	/**
	 * 채널에 참여한다.
	 * 
	 * @param userId
	 *            사용자 ID
	 * @param userName
	 *            사용자 이름
	 */
	public void joinChannel(String userId, String userName) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "joinChannel");
		}

		Map data = new HashMap();
		// The message carries userId and userName exactly as passed, null included. Only the
		// stored user id and name get "" in place of null.
		data.put("UserID", userId);
		data.put("UserName", userName);

		setUserId((userId == null) ? "" : userId);
		setUserName((userName == null) ? "" : userName);

		// Join is message type 97. Leave is 98 and sends timeInterval as JoinSessionID.
		receive(null, 0, 0, 0, 97,
				data);
	}
	
	/**
	 * 채널에서 나간다.
	 * 
	 * @param userId
	 *            사용자 ID
	 * @param userName
	 *            사용자 이름
	 * @param timeInterval
	 *            참여 세션 ID
	 */
	public void leaveChannel(String userId, String userName, int timeInterval) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "leaveChannel");
		}

		Map data = new HashMap();
		data.put("UserID", userId);
		data.put("UserName", userName);
		data.put("JoinSessionID", timeInterval);

		// Leaving does not change the stored user id or name.
		receive(null, 0, 0, 0, 98,
				data);
	}

	/**
	 * 인증 토큰을 사용하여 채널에 참여한다.
	 * 
	 * @param userId
	 *            사용자ID
	 * @param userName
	 *            사용자 이름
	 * @param token
	 *            사용자 인증 토큰
	 */
	public void joinChannel2(String userId, String userName, String token) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "joinChannel2");
		}

		Map data = new HashMap();
		data.put("UserID", userId);
		data.put("UserName", userName);
		data.put("AuthToken", token);

		// Same null handling as joinChannel. The token-based join is type 103 and the token-based
		// leave is type 104.
		setUserId((userId == null) ? "" : userId);
		setUserName((userName == null) ? "" : userName);

		receive(null, 0, 0, 0, 103,
				data);
	}

	/**
	 * 인증 토큰을 사용하여 채널에서 나간다.
	 * 
	 * @param userId
	 *            사용자 ID
	 * @param userName
	 *            사용자 이름
	 * @param timeInterval
	 *            참여 세션 ID
	 * @param token
	 *            사용자 인증 토큰
	 */
	public void leaveChannel2(String userId, String userName,
			int timeInterval, String token) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "leaveChannel2");
		}

		Map data = new HashMap();
		data.put("UserID", userId);
		data.put("UserName", userName);
		data.put("JoinSessionID", timeInterval);
		data.put("AuthToken", token);

		receive(null, 0, 0, 0, 104,
				data);
	}
	
	/**
	 * REQ CHANNEL LOCK
	 * 
	 * @param senderId
	 *            LOCK 요청자 ID
	 * @param senderName
	 *            LOCK 요청자 이름
	 * @param location
	 *            위치 정보
	 * @param lockPassword 암호
	 * 
	 */	
	public void requestChannelLock(String senderId, String senderName,
			String location, String lockPassword) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "requestChannelLock");
		}

		// Setting recording first makes enableVox return early, so VOX cannot start the recorder
		// while the lock request is in flight.
		if(getRtcpMessageHandler() != null) {
			getRtcpMessageHandler().setRecording(true);
		}

		// Only the sender id and name get "" in place of null. Location and password are sent as
		// given.
		senderId = (senderId == null) ? "" : senderId;
		senderName = (senderName == null) ? "" : senderName;

		Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("Location", location);
		data.put("LockPassword", lockPassword);
		// The timeout comes from setLockTOTSec, which must be called before this request. stop
		// resets it to 0.
		data.put("TOT", lockTOTSec); 

		setUserId(senderId);

		receive(null, 0, 0, 0,
				17, data);
	}
	
	/**
	 * REQ CHANNEL UNLOCK
	 * 
	 * @param senderId
	 *            요청자 ID
	 * @param senderName
	 *            요청자 이름
	 * 
	 */	
	public void requestChannelUnlock(String senderId, String senderName) {
	
		// Unlike the lock request, sender fields are not null-substituted here. stop calls this
		// with the RTCP handler's sender id and name.
		Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);

		receive(null, 0, 0, 0,
				22, data);
	}

	// Begin of SOS 모델 2-1 function
	/**
	 * RESPONSE TO CANCELED
	 * 
	 * @param callerId 발송자 ID
	 * @param calleeId 수신자 ID
	 * @param calleeName 수신자 이름
	 * @param groupSessionId 그룹 세션 ID
	 * @param responseCode 응답 메시지 코드
	 * @param responseData 응답 메시지 값
	 */
	public void responseToCanceled(String callerId, String calleeId,
			String calleeName, int groupSessionId, int responseCode,
			String responseData) {
		
		Map data = new HashMap();
		data.put("CallerID", callerId);
		data.put("CalleeID", calleeId);
		data.put("CalleeName", calleeName);
		data.put("GroupSessionID", groupSessionId);
		data.put("ResponseCode", responseCode);
		data.put("ResponseData", responseData);
		
		// The SOS 2-1 group messages use negative message types to stay apart from the channel
		// types above.
		receive(null, 0, 0, 0, -115,
				data);
	}

	/**
	 * RESPONSE TO INVITED
	 * 
	 * @param callerId 발송자 ID
	 * @param calleeId 수신자 ID
	 * @param calleeName 수신자 이름
	 * @param groupSessionId 그룹 세션 ID
	 * @param responseCode 응답 메시지 코드
	 * @param responseData 응답 메시지 값
	 */
	public void responseToInvited(String callerId, String calleeId,
			String calleeName, int groupSessionId, int responseCode,
			String responseData) {
		
		Map data = new HashMap();
		data.put("CallerID", callerId);
		data.put("CalleeID", calleeId);
		data.put("CalleeName", calleeName);
		data.put("GroupSessionID", groupSessionId);
		data.put("ResponseCode", responseCode);
		data.put("ResponseData", responseData);
		
		receive(null, 0, 0, 0, -122,
				data);
	}

	/**
	 * GROUP LOCK
	 * 
	 * @param senderId
	 *            발송자 ID
	 * @param senderName
	 *            발송자 사용자 이름
	 * @param location
	 *            현재 위치정보
	 * @param lockPassword
	 *            LOCK 암호
	 * @param groupSessionId
	 *            그룹 세션 ID
	 * @param TOT
	 *            lock time out 값
	 */
	public void lockGroup(String senderId, String senderName, String location, String lockPassword,
			int groupSessionId, int TOT) {
		
		Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("Location", location);
		data.put("LockPassword", lockPassword);
		data.put("GroupSessionID", groupSessionId);
		// Group lock takes its timeout from the argument, not from lockTOTSec.
		data.put("TOT", TOT);
		
		// senderId is stored as the user id without null substitution.
		setUserId(senderId);
		
		receive(null, 0, 0, 0, -111, data);
	}	

	/**
	 * GROUP UNLOCK
	 * 
	 * @param senderId 발송자 ID
	 * @param senderName 발송자 사용자 이름
	 * @param groupSessionId 그룹 세션 ID
	 */
	public void unlockGroup(String senderId, String senderName, int groupSessionId) {
		
		Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("GroupSessionID", groupSessionId);
		
		receive(null, 0, 0, 0, -108, data);
	}
	
	/**
	 * REQUEST GROUP LOCK INFO
	 * 
	 * @param senderId 발송자 ID
	 * @param senderName 발송자 사용자 이름
	 * @param groupSessionId 그룹 세션 ID
	 */
	public void requestGroupLockInfo(String senderId, String senderName, int groupSessionId) {
		
		Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("GroupSessionID", groupSessionId);
		
		receive(null, 0, 0, 0, -106, data);
	}
	
	/**
	 * INVITE
	 * 
	 * @param calleeId
	 *            수신자 ID
	 * @param callerId
	 *            발송자 ID
	 * @param callerName
	 *            발송자 이름
	 * @param groupSessionId
	 *            그룹 세션 ID
	 */
	public void invite(String calleeId, String callerId,
			String callerName, int groupSessionId) {
		
		Map data = new HashMap();
		data.put("CalleeID", calleeId);
		data.put("CallerID", callerId);
		data.put("CallerName", callerName);
		data.put("GroupSessionID", groupSessionId);
		
		receive(null, 0, 0, 0, -125, data);
	}	
	
	/**
	 * ACK
	 * 
	 * @param receiverId
	 *            수신자ID
	 * @param requesterId
	 *            요청자 ID
	 * @param requesterName
	 *            요청자 이름
	 * @param groupSessionId
	 *            그룹 세션 ID
	 * @param command
	 *            응답 대상 명령
	 * @param responseCode
	 *            응답 메시지 코드
	 * @param responseData
	 *            응답 메시지 값
	 */
	public void ack(String receiverId,
			String requesterId, String requesterName, int groupSessionId,
			String command, int responseCode, String responseData) {
		
		Map data = new HashMap();
		data.put("ReceiverID", receiverId);
		data.put("RequesterID", requesterId);
		data.put("RequesterName", requesterName);
		data.put("GroupSessionID", groupSessionId);
		data.put("Command", command);
		data.put("ResponseCode", responseCode);
		data.put("ResponseData", responseData);
		
		receive(null, 0, 0, 0, -121, data);
	}
	
	/**
	 * REQUEST CREATE GROUP
	 * 
	 * @param userId 요청자 ID
	 * @param userName 요청자 이름
	 */
	public void createGroup(String userId, String userName) {
		
		Map data = new HashMap();
		data.put("UserID", userId);
		data.put("UserName", userName);
		
		receive(null, 0, 0, 0, -127, data);
	}	
	
	/**
	 * CANCEL
	 * 
	 * @param calleeId 수신자 ID
	 * @param callerId 발송자 ID
	 * @param callerName 발송자 이름
	 * @param groupSessionId 그룹 세션 ID
	 */
	public void cancel(String calleeId,	String callerId, String callerName, int groupSessionId) {
		
		Map data = new HashMap();
		data.put("CalleeID", calleeId);
		data.put("CallerID", callerId);
		data.put("CallerName", callerName);
		data.put("GroupSessionID", groupSessionId);
		
		receive(null, 0, 0, 0, -118, data);
	}	
	
	/**
	 * BYE
	 * 
	 * @param senderId 송신자 ID
	 * @param senderName 송신자 이름
	 * @param groupSessionId 그룹 세션 ID
	 */
	public void bye(String senderId,
			String senderName, int groupSessionId) {
		
		Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("GroupSessionID", groupSessionId);
		
		receive(null, 0, 0, 0, -120, data);
	}	
			
	// End of SOS 모델 2-1 function
	
	/**
	 * @param muted
	 *            mute 또는 unmute를 결정: true 인 경우 mute / false 인 경우 unmute
	 */
	public void muteModel4_1(boolean muted){
		setMuteGroupChannelAudio(muted);		
	}
	
	/**
	 * 디바이스 버그 우회를 위해 오디오 캡처러를 미리 준비한다.
	 */
	public void prepareAudioCapturerBeforehandForDeviceBugWorkAround() {
		
		// announceAVType이 1600 또는 1602인 경우만 처리한다.
		if(!(announceAVType == 1600
				|| announceAVType == 1602)) {
			return;
		}			
		
		// SOS 모델 4는 처리하지 않는다.
		if(getSosModel() != 400) {

			HashMap msgMap = new HashMap();

			// If neither echo nor RTCP messaging is enabled, no capturer is created.
			if(enableEchoMessaging){
				CaptureFactory.createCapturer(getEchoMessageHandler(), this, true, msgMap);
			}else if(enableRtcpMessaging){
				CaptureFactory.createCapturer(getRtcpMessageHandler(), this, true, msgMap);				
			}
		}
	}		
	
	/**
	 * 디바이스 버그 우회를 위해 오디오를 끈 상태로 오디오 캡처러를 미리 시작한다.
	 */
	public void startAudioCapturerBeforehandForDeviceBugWorkAround() {
		
		// announceAVType이 1600 또는 1602인 경우만 처리한다.
		if(!(announceAVType == 1600
				|| announceAVType == 1602)) {
			return;
		}
		
		// SOS 모델 4는 처리하지 않는다.
		if(getSosModel() != 400) {
			// Audio is turned off before the capturer starts.
			enableAudio(false);

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "startAudioCapturerBeforehandForDeviceBugWorkAround");
			}

			Receiver recorder;
			// Capture mode 1400 selects ProxyMediaRecorder. The stop method below makes the same
			// choice, so it stops the same instance that was started here.
			if(Config.audioCaptureMode == 1400) { 
				recorder = ProxyMediaRecorder.getInstance();			    
			}else {
				recorder = AudioCapturer.getInstance();
			}

			if(recorder != null){
				recorder.start();
			}
		}
	}

	/**
	 * 미리 시작한 오디오 캡처러를 중지하고 해제한다.
	 */
	public void stopAudioCapturerForDeviceBugWorkAround(){
		Logger.debug(getClass().getSimpleName(), "stopAudioCapturerForDeviceBugWorkAround start");
		
		// announceAVType이 1600 또는 1602이고 SOS 모델 4가 아닌 경우만 처리한다.
		if((announceAVType == 1600
				|| announceAVType == 1602) && getSosModel() != 400) {
			Receiver recorder;

			if(Config.audioCaptureMode == 1400) { 
				recorder = ProxyMediaRecorder.getInstance();			    
			}else{
				recorder = AudioCapturer.getInstance();
			}

			if(recorder != null){
				// The capturer is stopped before it is released.
				recorder.stop();
				recorder.release();	
			}
		}		
		Logger.debug(getClass().getSimpleName(), "stopAudioCapturerForDeviceBugWorkAround end");
	}	
	
}
