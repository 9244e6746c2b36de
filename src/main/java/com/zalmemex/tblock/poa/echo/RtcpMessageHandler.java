/*
 * Builds and parses RTCP APP packets that carry channel control (lock, unlock, join, leave, text,
 * group invite and group lock) and media (single audio frames, audio batches, video fragments),
 * and reacts to each incoming one by starting or stopping local capture and playback. Incoming
 * packets enter through receive with event 255, pass through parsePacket into a MessageContext
 * whose extras map holds the fields, and then through handleReceivedMessage, which updates status,
 * groupStatus and the locker fields and calls controller listeners. Outgoing commands also enter
 * through receive: any unlisted event is cast to a byte, packetized by packetizeMessage and pushed
 * on outQueue. Decoded media is played by three inner threads that pull from the players' queues;
 * audio is paced by ticks pushed on the shared queue. prepare must run before start or receive,
 * because it creates those queues.
 */
package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.poa.codec.VideoEncoder;
import com.zalmemex.tblock.poa.core.AudioPlayer;
import com.zalmemex.tblock.poa.core.AvSync;
import com.zalmemex.tblock.poa.core.CaptureFactory;
import com.zalmemex.tblock.poa.core.Config;
import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.EchoCanceller;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.VideoCapturer;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.VideoPlayer;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.AacLengthCodec;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the surface holder and the onAudioData and onVideoData sinks; the lock state
 * machine, packet formats and playback chains live here. status and groupStatus are plain ints
 * written on the receive path and read by the play threads.
 */
public abstract class RtcpMessageHandler extends Receiver {
	/**
	 * Set by every constructor, so getInstance returns whichever handler was built last; it is
	 * never cleared here.
	 */
	private static RtcpMessageHandler sInstance = null;
	/**
	 * -1 until prepare or start sets the unlocked state; compared with PoaConst handler states to
	 * decide whether media packets are decoded.
	 */
	private int status = -1;
	private int groupStatus = -1;
	/**
	 * Id of the current channel locker; replies that leave it null turn it into an empty string,
	 * and an unlock reply resets it to empty.
	 */
	protected String lockerId = "";
	protected String groupLockerId = "";
	protected String groupLockerName = "";
	protected String lockerName;
	protected RtspClient rtsp;
	protected AudioPlayer audioPlayer = null;
	protected Receiver audioDecoder = null;
	protected Receiver audioRecorder = null;
	protected AudioPlayer groupAudioPlayer = null;
	protected Receiver groupAudioDecoder = null;
	protected VideoPlayer videoPlayer = null;
	protected Receiver videoDecoder = null;
	protected Receiver videoRecorder = null;
	/**
	 * Capacity of every outgoing payload buffer, header included; wrapRtcpPacket sizes each packet
	 * 12 bytes larger, 1398 bytes in all.
	 */
	public final int bufferSize = 1386;
	protected int encodedAudioType;
	int pendingSize;
	int audioSampleRate;
	/**
	 * Created in prepare only when Config.multiSendCntForAudio is above 1; cleared whenever a
	 * channel or group lock reply arrives.
	 */
	ArrayList audioChunks = null;
	/**
	 * Wall-clock times in ms of played and silent audio ticks, filled by AudioPlayThread and
	 * handed to controller.auditDownloadNetworkLatencyRate; cleared when channel audio playback
	 * starts. groupAudioQueue plays the same role for group audio.
	 */
	protected LinkedList audioQueue;
	protected LinkedList groupAudioQueue;
	protected AudioPlayThread audioPlayThread = null;
	VideoPlayThread videoPlayThread = null;
	protected SecondaryAudioPlayThread groupAudioPlayThread = null;
	/**
	 * Group frames played since the last silent tick or catch-up skip; the group counterpart of
	 * audioCount.
	 */
	protected int groupAudioCount = 0;
	/**
	 * Pieces of the video frame being reassembled; created or cleared in startVideoPlayer and
	 * emptied each time a marker fragment completes a frame, with videoFragmentSize holding their
	 * total length.
	 */
	ArrayList videoFragments = null;
	int videoFragmentSize = 0;
	/**
	 * Frames played since the last silent tick or skip; AudioPlayThread compares it with
	 * thresholds to decide when to drop a frame and catch up.
	 */
	protected int audioCount = 0;
	/**
	 * True while a decoder chain runs for channel or group audio; VideoPlayThread passes it to
	 * AvSync so video timing can take audio into account.
	 */
	protected boolean audioPlaying = false;
	protected boolean videoPlaying = false;
	/**
	 * Copied from fragmentPending on every audio packet, so it tells whether audio arrived while a
	 * video frame was only partly received; read by VideoPlayThread for sync.
	 */
	private boolean videoReceived = false;
	/**
	 * True from a non-final video fragment until the fragment with marker 1 arrives.
	 */
	private boolean fragmentPending = false;
	private int videoCodecType;
	Thread rtcpThread = null;
	ReceiverQueue outQueue = null;
	protected int errorCount = 0;
	protected int retryCount = 0;
	public Handler uiHandler;
	
	ByteBuffer pendingBuffer = null;
	int pendingCount = 0;
	/**
	 * Reused by VideoPlayThread to copy rendered bitmaps out; reallocated only when the bitmap
	 * byte count changes.
	 */
	ByteBuffer frameBuffer = null;
	int frameBufferSize = 0;
	private boolean recording = false;
	private Camera camera;
	
	DataListener videoSizeListener = null;
	/**
	 * While true, a lock reply naming this user starts local capture instead of playback; cleared
	 * when such a reply or a refusal arrives, and in stop.
	 */
	protected boolean requestingLock = false;
	/**
	 * Set when an unlock packet for the channel or a group is built; when the matching unlock
	 * reply names this user as locker, only the recorders are stopped and playback is left alone.
	 */
	protected boolean unlockRequested = false;
	
	/**
	 * Guards starting and stopping of recorders and players so lock and unlock replies cannot
	 * interleave with stop.
	 */
	Object lock = new Object();
	/**
	 * Join session id from the last joined-channel reply (flag 99); reset to 0 by stop.
	 */
	int joinSessionId = 0;
	/**
	 * Group session id, 0 meaning no group: a group lock reply (flag -110) is then only answered
	 * by forcing the group unlocked state. Set by the create-group reply and by notify code 2,
	 * reset by stop.
	 */
	int groupSessionId = 0;
	String pendingGroupId = "";
	/**
	 * Chooses the release stopAudioRecorder sends: event -108 with the group session id when true,
	 * event 22 otherwise.
	 */
	boolean groupLockPending = false;
	
	/**
	 * When true, lock listeners receive the locker name prefixed with *vox*; reset on unlock and
	 * refusal replies.
	 */
	protected boolean voxMode = false;
	/**
	 * Loop run by rtcpThread; built with the handler, but the thread itself only starts in start.
	 */
	Runnable rtcpTask = new RtcpMessageLoop(this);


	/**
	 * Stores the UI handler and controller and publishes this object as the singleton; no queues
	 * exist until prepare runs.
	 */
	public RtcpMessageHandler(Handler uiHandler, Controller controller) {
		setUiHandler(uiHandler);
		this.controller = controller;
		
		sInstance  = this;
	}
	/**
	 * Returns the most recently constructed handler, or null before any was built.
	 */
	public static RtcpMessageHandler getInstance() {
		return sInstance;
	}
	/**
	 * Turns a command byte and its field map into an RTCP APP packet, or returns null when the
	 * type carries no fields or lies outside the known and custom ranges. Each case writes its
	 * fields after the four header bytes reserved by allocateBuffer: strings as UTF-8 followed by
	 * one zero byte, integers through Util.intToByteArray. Missing string fields become empty
	 * strings, but a missing Integer field throws NullPointerException on unboxing and a field set
	 * longer than the 1386-byte buffer throws BufferOverflowException; neither is caught here. pt
	 * is written into the second header byte.
	 */
	protected RtcpPacket packetizeMessage(byte type, final Map<String, Object> content, int pt) {

		try {
			// Unsigned copy of type for the custom range test: the byte -96 becomes 160 here, and
			// -17 becomes 239.
			int unsiginedType = type & 0xff;

			ByteBuffer payload = null;
			switch (type) {
				case PoaConst.RTCP_COMMAND_SEND_TEXT_ALL:
				case PoaConst.RTCP_COMMAND_SEND_TEXT: {
					// The personal variant writes receiver id and name first; both variants then
					// share the sender id, sender name, message type and message layout.
					payload = allocateBuffer(bufferSize);
					if (type == PoaConst.RTCP_COMMAND_SEND_TEXT) {
						String receiverId = (String) content.get("ReceiverID");
						String receiverName = (String) content.get("ReceiverName");
						payload.put(receiverId.getBytes("UTF-8"));
						payload.put((byte) 0);
						payload.put(receiverName.getBytes("UTF-8"));
						payload.put((byte) 0);
					}
					String senderId = (String) content.get("SenderID");
					String senderName = (String) content.get("SenderName");
					if(senderId==null)
						senderId = "";
					if(senderName==null)
						senderName = "";
					// MsgType arrives as a decimal string and goes out as a 4-byte int; a
					// non-numeric value throws NumberFormatException, which is not caught here.
					int msgType = new Integer((String) content.get("MsgType"));
					String msg = (String) content.get("Message");
					payload.put(senderId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(senderName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(msgType));
					// With a crypto IV set, the message is space-padded to a multiple of 8 bytes
					// and encrypted block by block, so receivers must read it with
					// parseEncryptedString; the zero terminator is still written after it.
					if (controller.getCryptoIV() != null)
						payload.put(encryptPayload(padPayload(msg.getBytes("UTF-8"))));
					else
						payload.put(msg.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				// unlock channel
				case PoaConst.RTCP_COMMAND_UNLOCK_CHANNEL: {
					// Status becomes unlocking as soon as the packet is built, before it is sent;
					// the unlocked reply (flag 23) completes the change.
					setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKING);
					String senderId = (String) content.get("SenderID");
					String senderName = (String) content.get("SenderName");
					if(senderId==null)
						senderId = "";
					if(senderName==null)
						senderName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(senderId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(senderName.getBytes("UTF-8"));
					payload.put((byte) 0);
					
					unlockRequested  = true;
					Logger.debug(getClass().getSimpleName(), "RtcpMessageHandler packetizeMessage RTCP_COMMAND_UNLOCK_CHANNEL senderId : " + senderId);
					break;
				}

				case PoaConst.RTCP_COMMAND_JOIN_CHANNEL:
				case PoaConst.RTCP_COMMAND_CREATE_GROUP: {
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				case PoaConst.RTCP_COMMAND_JOIN_CHANNEL_2: {
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					String authToken = (String) content.get("AuthToken");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					if(authToken==null)
						authToken = "";
					payload = allocateBuffer(bufferSize);
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(authToken.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				case PoaConst.RTCP_COMMAND_JOINED_CHANNEL:
				case PoaConst.RTCP_COMMAND_LEAVED_CHANNEL: {
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(((Integer) content.get("UserCount")).intValue()));
					payload.put(Util.intToByteArray(((Integer) content.get("JoinSessionID")).intValue()));
					break;
				}

				case PoaConst.RTCP_COMMAND_LEAVE_CHANNEL: {
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(((Integer) content.get("JoinSessionID")).intValue()));
					break;
				}

				case PoaConst.RTCP_COMMAND_LEAVE_CHANNEL_2: {
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					int joinSessionID = (Integer) content.get("JoinSessionID");
					String authToken = (String) content.get("AuthToken");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					if(authToken==null)
						authToken = "";
					payload = allocateBuffer(bufferSize);
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(joinSessionID));
					payload.put(authToken.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				case PoaConst.RTCP_COMMAND_SEND_READY_Q: {
					// QDelaySec and AudioTimeStamp arrive as decimal strings and are written as
					// two 4-byte ints; parsePacket turns them back into strings for flag 49.
					int qDelaySec = new Integer((String) content.get("QDelaySec"));
					payload = allocateBuffer(bufferSize);
					payload.put(Util.intToByteArray(qDelaySec));
					payload.put(Util.intToByteArray(Integer.parseInt((String) content.get("AudioTimeStamp"))));
					break;
				}

				// These two types carry no fields, so payload stays null and the method returns
				// null without building a packet.
				case PoaConst.RTCP_COMMAND_SEND_Q:
				case PoaConst.RTCP_COMMAND_SEND_CUT:
					break;

				// announce stopped
				case PoaConst.RTCP_COMMAND_ANNOUNCE_STOPPED: {
					// Only logs; payload stays null, so no packet is built for this type either.
					if(Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), "packetizeMessage : RTCP_COMMAND_ANNOUNCE_STOPPED");
					break;
				}

				// camera changed
				case PoaConst.RTCP_COMMAND_CAMERA_CHANGED: {
					// An announcer handler that does not hold the lock sends no camera change at
					// all.
					if(this instanceof AnnouncerRtcpHandler && !controller.getUserId().equals(lockerId)) {
						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_CAMERA_CHANGED not send");
						return null;
					}
					payload = allocateBuffer(bufferSize);
					// First byte is an ASCII side marker, '0' from an announcer handler and '1'
					// from any other; the receiver stores it as FromAnnouncer.
					if(this instanceof AnnouncerRtcpHandler) {
						payload.put("0".getBytes());
					} else {
						payload.put("1".getBytes());
					}
					
					int deviceDegree =  Integer.parseInt((String) content.get("Degree"));
					int videoWidth =  Integer.parseInt((String) content.get("videoWidth"));
					int videoHeight =  Integer.parseInt((String) content.get("videoHeight"));
					int timeStamp =  Integer.parseInt((String) content.get("timeStamp"));
					payload.put(Util.intToByteArray(deviceDegree));
					
					// At 90 or 270 degrees width and height swap places on the wire: a 640x480
					// capture at 90 is sent as 480 then 640.
					if(deviceDegree == 90 || deviceDegree ==270) {
						payload.put(Util.intToByteArray(videoHeight));
						payload.put(Util.intToByteArray(videoWidth));
					} else {
						payload.put(Util.intToByteArray(videoWidth));
						payload.put(Util.intToByteArray(videoHeight));
					}
					
					payload.put(Util.intToByteArray(timeStamp));
					
					// A throwaway encoder is prepared to obtain its decoder configuration string,
					// which buildSdp places in the sprop-parameter-sets attribute for codec 3.
					Map configMap = createVideoConfigMap();
					String configString = "";
					if (configMap != null && configMap.get("videoDecoderConfiguration") != null) {
						configString = (String) configMap.get("videoDecoderConfiguration");
						Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : " + configString);
					}
					
					// The SDP is encoded with the platform default charset rather than UTF-8 and
					// ends with one zero byte.
					String sdp = buildSdp(configString, deviceDegree);
					payload.put(sdp.getBytes());
					payload.put((byte) 0);
					Logger.debug(getClass().getSimpleName(), "packetize RTCP_COMMAND_CAMERA_CHANGED degree : " + deviceDegree + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " timeStamp : " + timeStamp +  " sdp : " + sdp); 
					break;
				}

				case PoaConst.RTCP_COMMAND_PEER_DOWNLOAD_LATENCY_CHANGED: {
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(((Integer) content.get("LatencyRate")).intValue()));
					break;
				}

				case PoaConst.RTCP_COMMAND_INVITE: {
					String calleeId = (String) content.get("CalleeID");
					String callerId = (String) content.get("CallerID");
					String callerName = (String) content.get("CallerName");
					int groupSessionId = (Integer) content.get("GroupSessionID");
					if(calleeId==null)
						calleeId = "";
					if(callerId==null)
						callerId = "";
					if(callerName==null)
						callerName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(calleeId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(callerId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(callerName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(groupSessionId));
					break;
				}

				case PoaConst.RTCP_COMMAND_INVITED_RESPONSE:
				case PoaConst.RTCP_COMMAND_CANCELED_RESPONSE: {
					String callerId = (String) content.get("CallerID");
					String calleeId = (String) content.get("CalleeID");
					String calleeName = (String) content.get("CalleeName");
					int groupSessionId = (Integer) content.get("GroupSessionID");
					int responseCode = (Integer) content.get("ResponseCode");
					String responseData = (String) content.get("ResponseData");
					if(callerId==null)
						callerId = "";
					if(calleeId==null)
						calleeId = "";
					if(calleeName==null)
						calleeName = "";
					if(responseData==null)
						responseData = "";
					payload = allocateBuffer(bufferSize);
					payload.put(callerId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(calleeId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(calleeName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(groupSessionId));
					payload.put(Util.intToByteArray(responseCode));
					payload.put(responseData.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				case PoaConst.RTCP_COMMAND_ACK: {
					String receiverId = (String) content.get("ReceiverID");
					String requesterId = (String) content.get("RequesterID");
					String requesterName = (String) content.get("RequesterName");
					int groupSessionId = (Integer) content.get("GroupSessionID");
					String command = (String) content.get("Command");
					int responseCode = (Integer) content.get("ResponseCode");
					String responseData = (String) content.get("ResponseData");
					if(receiverId==null)
						receiverId = "";
					if(requesterId==null)
						requesterId = "";
					if(requesterName==null)
						requesterName = "";
					if(responseData==null)
						responseData = "";
					if(command==null)
						command = "";
					payload = allocateBuffer(bufferSize);
					payload.put(receiverId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(requesterId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(requesterName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(groupSessionId));
					payload.put(command.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(responseCode));
					payload.put(responseData.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				case PoaConst.RTCP_COMMAND_BYE:
				case PoaConst.RTCP_COMMAND_REQUEST_GROUP_LOCK_INFO: {
					String senderId = (String) content.get("SenderID");
					String senderName = (String) content.get("SenderName");
					int groupSessionId = (Integer) content.get("GroupSessionID");
					if(senderId==null)
						senderId = "";
					if(senderName==null)
						senderName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(senderId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(senderName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(groupSessionId));
					break;
				}

				case PoaConst.RTCP_COMMAND_CANCEL: {
					String callerId = (String) content.get("CallerID");
					String callerName = (String) content.get("CallerName");
					int groupSessionId = (Integer) content.get("GroupSessionID");
					if(callerId==null)
						callerId = "";
					if(callerName==null)
						callerName = "";
					payload = allocateBuffer(bufferSize);
					payload.put(callerId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(callerName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(groupSessionId));
					break;
				}

				case PoaConst.RTCP_COMMAND_UNLOCK_GROUP: {
					String senderId = (String) content.get("SenderID");
					String senderName = (String) content.get("SenderName");
					int groupSessionId = (Integer) content.get("GroupSessionID");
					setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKING);
					if(senderId==null)
						senderId = "";
					if(senderName==null)
						senderName = "";
					unlockRequested  = true;
					payload = allocateBuffer(bufferSize);
					payload.put(senderId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(senderName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(Util.intToByteArray(groupSessionId));
					break;
				}

				// keep-alive ack
				case PoaConst.RTCP_COMMAND_KEEP_ALIVE_ACK: {
					if(Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), "send RTCP_COMMAND_KEEP_ALIVE_ACK");
					payload = allocateBuffer(bufferSize);
					String userId = (String) content.get("UserID");
					String userName = (String) content.get("UserName");
					String location = (String) content.get("Location");
					String authToken = (String) content.get("AuthToken");
					if(userId==null)
						userId = "";
					if(userName==null)
						userName = "";
					if(location==null)
						location = "";
					if(authToken==null)
						authToken = "";
					payload.put(userId.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(userName.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(location.getBytes("UTF-8"));
					payload.put((byte) 0);
					payload.put(authToken.getBytes("UTF-8"));
					payload.put((byte) 0);
					break;
				}

				default: {
					// custom commands: the packet type is taken from the content
					if(unsiginedType>=160 && unsiginedType<=239) {
						// For custom types 160 to 239 the header byte comes from the content's
						// commandCode rather than the switch value, and the content byte array is
						// copied after the header unchanged.
						type = (Byte)content.get("commandCode");
						byte[] customPayload = (byte[])content.get("content");
						payload = allocateBuffer(bufferSize);
						payload.put(customPayload);
					} else return null;
				}
			}
			
			// Every case that built a payload ends here; cases that left it null fall through to
			// the final return null.
			if(payload!=null) {
				return wrapRtcpPacket(payload, type, bufferSize, pt);
			}
		} catch (UnsupportedEncodingException e) {
			// Logged and dropped, after which the method returns null.
			Logger.error(getClass().getSimpleName(), "", e);
		}
		
		return null;
	}

	/**
	 * Completes a payload built by allocateBuffer: payload.position() is the number of bytes
	 * written, header included, and the four header bytes are overwritten with type, pt and a
	 * 16-bit length that excludes them. The result is copied after 12 bytes kept for the RTCP
	 * header. Example: a join with UserID "ab" and UserName "c" writes 4 + 3 + 2 = 9 bytes, so
	 * payloadLength is 9 and the length field 5.
	 */
	protected RtcpPacket wrapRtcpPacket(ByteBuffer payload, byte type, int bufferSize, int pt) { 
		final RtcpPacket packet = new RtcpPacket(12+bufferSize);
		// 204 is the RTCP APP packet type
		packet.setPacketType(204);
		packet.payloadOffset = 12;
		packet.payloadLength = payload.position();
		// Rewinding to 0 before the puts makes the header overwrite the reserved zero bytes
		// instead of being appended after the fields.
		payload.position(0);
		payload.put(type);
		payload.put((byte)pt);
		payload.put(Util.shortToByteArray((short)(packet.payloadLength-4)));
		System.arraycopy(payload.array(), 0, packet.data, packet.payloadOffset, packet.payloadLength);
		return packet;
	}
	
	/**
	 * Reverse of packetizeMessage: reads the four-byte APP header at packet.payloadOffset (type as
	 * flag, second byte as mode, 16-bit size) and fills a MessageContext's extras with the fields
	 * for that flag, using the same zero-terminated strings and 4-byte ints. Returns null when
	 * size, or a media length derived from it, exceeds the bytes left, and also for flags it does
	 * not know, since context then stays null. Flags compare as signed bytes, so types from 128 up
	 * appear negative: -126 is 130.
	 */
	protected MessageContext parsePacket(RtcpPacket packet) {
		final PlaybackParams params = new PlaybackParams();
		// The packet is copied into a fixed 2386-byte buffer whose unused tail stays zero, so when
		// packet.data is shorter a string scan always meets a zero; longer data makes put throw
		// BufferOverflowException, which receive's catch logs.
		final ByteBuffer payload = ByteBuffer.allocate(2386);
		payload.put(packet.data);
		payload.position(packet.payloadOffset);
		params.flag = (byte)(payload.get() & 0xff);
		params.mode = payload.get();
		params.size = payload.getShort();
		// Rejects a negative size, which a 16-bit value above 32767 reads as, or one larger than
		// what follows the header in the buffer.
		if(!fitsRemaining(payload, params.size)) {
			return null;
		}

		MessageContext context = null;
		Map extras;

		if(params.flag == 33) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "parsePacket 3 : " + (int) params.flag);
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("SenderID", parseCString(payload));
			extras.put("SenderName", parseCString(payload));
			extras.put("MsgType", new Integer(payload.getInt()).toString());
			if (controller.getCryptoIV() != null) {
				extras.put("Message", parseEncryptedString(payload));
			} else {
				extras.put("Message", parseCString(payload));
			}
		} else if(params.flag == 34) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("SenderID", parseCString(payload));
			extras.put("SenderName", parseCString(payload));
			extras.put("ReceiverID", parseCString(payload));
			extras.put("ReceiverName", parseCString(payload));
			extras.put("MsgType", new Integer(payload.getInt()).toString());
			if (controller.getCryptoIV() != null) {
				extras.put("Message", parseEncryptedString(payload));
			} else {
				extras.put("Message", parseCString(payload));
			}
		} else if(params.flag == 37) {
			context = new MessageContext(params);
			extras = context.extras; 
			// Single audio frame: a 4-byte timestamp, then size - 4 bytes of encoded audio, since
			// size counts the timestamp; a size of 64 carries 60 audio bytes.
			int timeStamp = payload.getInt();
			extras.put("TS", timeStamp);
			if(!fitsRemaining(payload, params.size - 4)) {
				return null;
			}
			byte[] audio = new byte[params.size - 4];
			payload.get(audio);
			extras.put("VoicePacket", audio);
		} else if(params.flag == 39) {
			context = new MessageContext(params);
			extras = context.extras; 
			// Video fragment with the same layout as single audio; mode is kept as Marker, and
			// handleReceivedMessage treats 1 as the last fragment of a frame.
			int timeStamp = payload.getInt();
			extras.put("TS", timeStamp);
			if(!fitsRemaining(payload, params.size - 4)) {
				return null;
			}
			byte[] fragment = new byte[params.size - 4];
			payload.get(fragment);
			extras.put("VideoPacket", fragment);
			extras.put("Marker", params.mode);
		} else if(params.flag == 41) {
			context = new MessageContext(params);
			extras = context.extras; 
			extras.put("SenderID", parseCString(payload));
			extras.put("GorupSessionID", payload.getInt());
			int timeStamp = payload.getInt();
			extras.put("TS", timeStamp);
			if(!fitsRemaining(payload, params.size - 4)) {
				return null;
			}
			byte[] fragment = new byte[params.size - 4];
			payload.get(fragment);
			extras.put("VideoPacket", fragment);
			extras.put("Marker", params.mode);
		} else if(params.flag == 40) {
			context = new MessageContext(params);
			extras = context.extras; 
			extras.put("ReceiverID", parseCString(payload));
			extras.put("SenderID", parseCString(payload));
			extras.put("GroupSessionID", payload.getInt());
			int timeStamp = payload.getInt();
			extras.put("TS", timeStamp);
			if(!fitsRemaining(payload, params.size - 4)) {
				return null;
			}
			byte[] fragment = new byte[params.size - 4];
			payload.get(fragment);
			extras.put("VideoPacket", fragment);
			extras.put("Marker", params.mode);
		} else if(params.flag == 35 || params.flag == 36 || params.flag == 38) {
			context = new MessageContext(params);
			extras = context.extras; 
			if(params.flag == 36) {
				extras.put("ReceiverID", parseCString(payload));
			}
			if(params.flag != 38) {
				extras.put("SenderID", parseCString(payload));
				extras.put("GroupSessionID", payload.getInt());
			}
			int timeStamp1 = payload.getInt();
			extras.put("TS_1", timeStamp1);
			short size = payload.getShort();
			extras.put("PL_1", size);
			// further frames follow every 160 timestamp units until a zero length
			int count = 1;
			short length = payload.getShort();
			while(length>0) {
				count++;
				timeStamp1+=160;
				extras.put("TS_"+count, timeStamp1);
				extras.put("PL_"+count, length);
				// A zero length, or fewer than 2 bytes left, ends the list. Example: TS_1 1000
				// with lengths 32, 30, 0 gives Count 2 and TS_2 1160, then 32 and 30 body bytes
				// are read.
				length = payload.remaining() >= 2 ? payload.getShort() : 0;
			}
			extras.put("Count", count);
			// Bodies are read in list order; any length larger than the bytes left drops the whole
			// packet by returning null.
			for(int i=1;count>=i;i++) {
				short frameLength = (Short)extras.get("PL_"+i);
				if(!fitsRemaining(payload, frameLength)) {
					return null;
				}
				byte[] audio = new byte[frameLength];
				payload.get(audio);
				extras.put("VoicePacket_"+i, audio);
			}
		} else if(params.flag == 49) {
			context = new MessageContext(params);
			extras = context.extras;
			// Kept as decimal strings, the same form packetizeMessage takes for this type.
			extras.put("QDelaySec", new Integer(payload.getInt()).toString());
			extras.put("AudioTimeStamp", new Integer(payload.getInt()).toString());
		} else if(params.flag == 18) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("LockerID", parseCString(payload));
			extras.put("LockerName", parseCString(payload));
			extras.put("SDP", parseCString(payload));
			extras.put("Location", parseCString(payload));
			extras.put("LockedTime", parseCString(payload));
		} else if(params.flag == 19) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("LockerID", parseCString(payload));
		} else if(params.flag == 23) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("LockerID", parseCString(payload));
			extras.put("LockerName",parseCString(payload));
		} else if(params.flag == 97) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
		} else if(params.flag == 99 || params.flag == 100) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
			extras.put("UserCount", new Integer(payload.getInt()));
			extras.put("JoinSessionID", new Integer(payload.getInt()));
		} else if(params.flag == 98) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
			extras.put("JoinSessionID", new Integer(payload.getInt()));
		} else if(params.flag == 101) { 
			context = new MessageContext(params);
			extras = context.extras;
			// Up to userCount C strings follow. A string with no terminator adds null to the
			// list and ends it.
			final int userCount = new Integer(payload.getInt());
			extras.put("UserCount", userCount);
			List userList = new ArrayList();
			for(int i=0; i<userCount;i++) {
				String user = parseCString(payload);
				userList.add(user);
				if(user==null)
					break;
			}
			extras.put("UserInfo", userList);
		} else if(params.flag == 113) {
			context = new MessageContext(params);
			extras = context.extras;
			// One ASCII byte naming the sending side, '0' or '1', as packetizeMessage writes it
			// for camera changes.
			Character side = (char)payload.get();
			extras.put("FromAnnouncer", side);
			int deviceDegree = payload.getInt();
			int videoWidth = payload.getInt();
			int videoHeight = payload.getInt();
			int timeStamp = payload.getInt();
			String sdp = parseCString(payload);
			extras.put("Degree", deviceDegree);
			extras.put("videoWidth", videoWidth);
			extras.put("videoHeight", videoHeight);
			extras.put("timeStamp", timeStamp);
			extras.put("sdp", sdp);
			Logger.debug(getClass().getSimpleName(), "parse RTCP_COMMAND_CAMERA_CHANGED - fromAnnouncer : " + side + " degree" + deviceDegree + " videoWidth :" + videoWidth + " videoHeight : " + videoHeight + " timeStamp : " + timeStamp + " sdp : " + sdp);
		} else if(params.flag == 117) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
			extras.put("LatencyRate", new Integer(payload.getInt()));
		} else if(params.flag == -126) {
			context = new MessageContext(params);
			// The bulk get advances past size bytes and is then undone by moving back to just
			// after the header, so the fields are parsed from the start of the payload; the later
			// flags repeat this step.
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
			extras.put("ResponseCode", new Integer(payload.getInt()));
			extras.put("ResponseData", parseCString(payload));
		} else if (params.flag == -124 || params.flag == -117) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("CallerID", parseCString(payload));
			extras.put("CalleeID", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
			extras.put("ResponseCode", new Integer(payload.getInt()));
			extras.put("ResponseData", parseCString(payload));
		} else if (params.flag == -123 || params.flag == -116) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("CalleeID", parseCString(payload));
			extras.put("CallerID", parseCString(payload));
			extras.put("CallerName", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
		} else if (params.flag == -121) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("ReceiverID", parseCString(payload));
			extras.put("RequesterID", parseCString(payload));
			extras.put("RequesterName", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
			extras.put("Command", parseCString(payload));
			extras.put("ResponseCode", new Integer(payload.getInt()));
			extras.put("ResponseData", parseCString(payload));
		} else if (params.flag == -119) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("SenderID", parseCString(payload));
			extras.put("SenderName", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
		} else if (params.flag == -115) {
			// Unlike the neighbouring negative flags, the raw payload bytes are also kept under
			// data, which handleReceivedMessage forwards to the custom-message listener.
			context = new MessageContext(params);
			byte[] data = new byte[params.size];
			payload.get(data,0,params.size);
			extras = context.extras;
			extras.put("data", data);
			payload.position(packet.payloadOffset+4);
			extras.put("CallerID", parseCString(payload));
			extras.put("CallerName", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
			extras.put("ResponseCode", new Integer(payload.getInt()));
			extras.put("ResponseData", parseCString(payload));
		} else if (params.flag == -114) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("ReceiverID", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
			extras.put("NotifiedCode", new Integer(payload.getInt()));
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
		} else if (params.flag == -110) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("ReceiverID", parseCString(payload));
			extras.put("LockerID", parseCString(payload));
			extras.put("LockerName", parseCString(payload));
			extras.put("SDP", parseCString(payload));
			extras.put("Location", parseCString(payload));
			extras.put("LockedTime", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
		} else if (params.flag == -109 || params.flag == -107) {
			context = new MessageContext(params);
			payload.get(new byte[params.size],0,params.size);
			payload.position(packet.payloadOffset+4);
			extras = context.extras;
			extras.put("ReceiverID", parseCString(payload));
			extras.put("LockerID", parseCString(payload));
			extras.put("LockerName", parseCString(payload));
			extras.put("GroupSessionID", new Integer(payload.getInt()));
		} else if (params.flag == 1 || params.flag == 102) {
			context = new MessageContext(params);
			byte[] data = new byte[params.size];
			payload.get(data,0,params.size);
			extras = context.extras;
			extras.put("data", data);
			payload.position(packet.payloadOffset+4);
			extras.put("UserID", parseCString(payload));
			extras.put("UserName", parseCString(payload));
		} else if(params.flag >= -96 && params.flag <= -17) {
			context = new MessageContext(params);
			extras = context.extras;
			extras.put("CommandCode", params.flag);
			byte[] customMessage = new byte[params.size];
			payload.get(customMessage,0,params.size);
			extras.put("CustomMessage", customMessage);
		}
		return context;
	}

	/**
	 * True when length is non-negative and no larger than what is left: 60 fits with 60 remaining
	 * but not with 59.
	 */
	private static boolean fitsRemaining(ByteBuffer payload, int length) {
		return length >= 0 && length <= payload.remaining();
	}

	/**
	 * Reads a zero-terminated UTF-8 string and leaves the position just past the terminator. It
	 * scans to the zero, rewinds to the mark, reads the bytes before the zero and skips it; a
	 * terminator in the first byte gives "" and consumes one byte. If no zero is found the scan
	 * throws, the position returns to the mark and null is returned.
	 */
	protected String parseCString(ByteBuffer payload) {		
		String str = null;

		try {
			payload.mark();
			while(payload.get()!=0x00);	
			// After the scan the position is one past the zero, so position - 2 is the last string
			// byte: with the string starting at 10 and the zero at 13, end is 12 and the length 3.
			int end = payload.position()-2;
			payload.reset();
			byte[] stringVector = new byte[end-payload.position()+1];
			payload.get(stringVector);
			str = new String(stringVector, "UTF-8");
			payload.position(payload.position()+1);
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
			if(payload!=null) {
				payload.reset();
			}
		}
		
		return str;
	}
	
	/**
	 * Copies each map entry into a Bundle as a CharSequence and posts it to the UI handler with
	 * the event as what; the byte is widened, so negative codes stay negative.
	 */
	protected void sendMessageToUI(byte event, Map<String, String> data) {
		Message msg = Message.obtain();
		msg.what = event;
		Bundle msgData = new Bundle();
		Set<String> s = data.keySet();
		Iterator<String> iter = s.iterator();
		while(iter.hasNext()) {
			final String key = (String)iter.next();
			msgData.putCharSequence(key, data.get(key));
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "sendMessageToUI : " + key + "=" + data.get(key));
		}
		
		msg.setData(msgData);
		getUiHandler().sendMessage(msg);
	}
	
	public void setUiHandler(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}
	
	public void setVideoSizeListener(DataListener listener) {
		videoSizeListener = listener;
	}

	/**
	 * Acts on one parsed message by its flag. Lock and unlock replies move status between locked
	 * and unlocked and start recorders when this user is the locker, or the audio and video
	 * players from the SDP when someone else is; group flags do the same with groupStatus and the
	 * group audio player. Media flags feed the decoders only while the matching status is locked.
	 * The other flags unpack their fields and hand them to the matching controller listener. Null
	 * input, from a failed parse, is ignored.
	 */
	protected void handleReceivedMessage(MessageContext msg) {
		if (msg == null)
			return;
		
		// Lock reply: status becomes locked whoever the locker is, and the locker id and name
		// replace the previous ones.
		if(msg.source.flag == 18) {
			// locked channel
			if(audioChunks!=null) {
				audioChunks.clear();
			}
			
			lockerId = (String) msg.extras.get("LockerID");
			lockerName = (String) msg.extras.get("LockerName");
			if(lockerId==null)
				lockerId = "";
			if(lockerName==null)
				lockerName = "";
			String location = "";
			if(msg.extras.get("Location") != null) {
				location = (String) msg.extras.get("Location");
			}
			String lockedTime = "";
			if(msg.extras.get("LockedTime") != null) {
				lockedTime = (String) msg.extras.get("LockedTime");
			}
	
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : LOCKED CHANNEL :lockerId=" + lockerId);
			}
	
			setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED);
	
			// Start decisions run under lock so stop cannot tear recorders or players down while
			// they are being created.
			synchronized(lock) {
				// Only the user with a pending request who is named as locker takes the capture
				// branch; everyone else plays the locker's media described by the SDP.
				if (requestingLock && controller.getUserId().equals(lockerId)) {
					requestingLock = false;
					if(statistics!=null)
						statistics.setProcessingDownloadLatencyEnabled(false);
					if (controller.getOnChannelLockedListener() != null) {
						if (voxMode)
							lockerName = "*vox*" + lockerName;
						controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, location, lockedTime, true, controller.captureVideoInfo, controller.captureAudioInfo, true);
					}
					// A PlayerController with vox enabled skips starting the audio recorder here;
					// other controllers always start it, and video capture starts in both cases.
					if (controller instanceof PlayerController) {
						if (!((PlayerController) controller).isVoxEnabled())
							startAudioRecorder();
					} else
						startAudioRecorder();
					startVideoRecorder();
				} else {
					// The SDP may describe audio, video or both; each starter checks for its own
					// media keyword.
					String sdp = (String) msg.extras.get("SDP");
					startAudioPlayer(sdp);
					startVideoPlayer(sdp);
					if (controller.getOnChannelLockedListener() != null) {
						if (voxMode)
							lockerName = "*vox*" + lockerName;
						controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, location, lockedTime, true, controller.playerVideoInfo, controller.playerAudioInfo, false);
					}
				}
			}
		} else if(msg.source.flag == 19) {
			// failed to lock channel: our pending request (1701) goes back to idle
			if(getStatus()==PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING) {
				setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED);
			}
	
			// Locker fields are taken from the refusal only when lockerId is null; otherwise the
			// known locker is kept.
			if(lockerId==null) {
				lockerId = (String) msg.extras.get("LockerID");
				lockerName = (String) msg.extras.get("LockerName");
			}
	
			if(lockerId==null)
				lockerId = "";
			if(lockerName==null)
				lockerName= "";
	
			voxMode = false;
			Logger.error(getClass().getSimpleName(), "RTCP_COMMAND_FAILED_LOCK_CHANNEL lockerId : " + lockerId + " lockerName : " + lockerName + " getStatus : " + getStatus() + " isRequestLocking : " + requestingLock +  " controller.getUserId() : " + controller.getUserId());
			// The refusal is reported only for a pending request held by someone else: the
			// listener gets success false and the player media info.
			if (requestingLock && !controller.getUserId().equals(lockerId)) {
				requestingLock = false;
				if (controller.getOnChannelLockedListener() != null) {
					if (voxMode)
						lockerName = "*vox*" + lockerName;
					controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, "", "", false, controller.playerVideoInfo, controller.playerAudioInfo, false);
				}
			}
		} else if(msg.source.flag == 23) {
			// unlocked channel
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : UNLOCKED CHANNEL :lockerId=" + lockerId + " : controller.getUserId()=" + controller.getUserId());
	
			synchronized (lock) {
				// let the queued audio drain before stopping
				if(controller.getSosModel() == 400 && audioDecoder!=null && audioPlayer!=null) {
					if(!audioPlayer.isSosMode()) { 
						// Example: 5 frames queued in player and decoder give 100 ms; a 3200-byte
						// track buffer adds (3200 / 320 + 1) * 20 = 220 ms, so the thread sleeps
						// 320 ms while holding lock.
						int delayTime = (audioPlayer.queue.size()+audioDecoder.queue.size())*20;	
						long sleepTime = ((audioPlayer.getTrackBufferSize()/320+1)*20) + delayTime;
						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_CHANNEL sleepTime : " + sleepTime + " delayTime : " + delayTime + "audioPlayer.queue : " + audioPlayer.queue.size());
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if(Logger.isWarnEnabled())
								e.printStackTrace();
						}
					} else {
						// The mixing case adds audioPlayer.getMixerVolume() in place of the player
						// queue size in the same 20-ms-per-item formula.
						int queueSize =  audioPlayer.getMixerVolume() + audioDecoder.queue.size();
						int delayTime = queueSize*20;
						long sleepTime = ((audioPlayer.getTrackBufferSize()/320+1)*20) + delayTime;
						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_CHANNEL mix sleepTime : " + sleepTime + " delayTime : " + delayTime + "queueSize : " + queueSize);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if(Logger.isWarnEnabled())
								e.printStackTrace();
						}	
					}
				} 
				
				// Releasing our own lock only stops capture; otherwise playback stops as well, and
				// the audio recorder is left running unless groupStatus is group-unlocked.
				if (unlockRequested && lockerId!=null && lockerId.equals(controller.getUserId())) {
					unlockRequested = false;
					if (controller instanceof PlayerController) {
						if (!((PlayerController) controller).isVoxEnabled())
							stopAudioRecorder();
					} else
						stopAudioRecorder();
					stopVideoRecorder();
				} else {			
					if (controller instanceof PlayerController) {
						if (!((PlayerController) controller).isVoxEnabled() && groupStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED)
							stopAudioRecorder();
					} else if (groupStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED)
						stopAudioRecorder();
					stopVideoRecorder();
					stopAudioPlayer();
					stopVideoPlayer();
				}
			}
	
			System.gc();
			if(isRecording())
				setRecording(false);
	
			// Status, listener and locker fields change only after the media is stopped, so the
			// listener still receives the old locker id and name.
			setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED);
			if (controller.getOnChannelUnlockedListener() != null)
				controller.getOnChannelUnlockedListener().onChannelUnlocked(lockerId, lockerName);
	
			lockerId = "";
			lockerName = "";
			voxMode = false;
		} else if(msg.source.flag == 33) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),"handleReceivedMessage : RTCP_COMMAND_SEND_TEXT_ALL");
			String senderId = (String) msg.extras.get("SenderID");
			String senderName = (String) msg.extras.get("SenderName");
			if(senderId==null)
				senderId = "";
			if(senderName==null)
				senderName = "";
			final String msgContent = (String) msg.extras.get("Message");
			if(controller.getOnMessageReceivedListener()!=null)
				controller.getOnMessageReceivedListener().onMessageReceived(senderId, senderName, msgContent);
		} else if(msg.source.flag == 34) {
			final String receiverId = (String) msg.extras.get("ReceiverID");
			// Personal messages are dropped unless the receiver id equals this user's id.
			if(controller.getUserId().equals(receiverId)) {
				String senderId = (String) msg.extras.get("SenderID");
				String senderName = (String) msg.extras.get("SenderName");
				if(senderId==null)
					senderId = "";
				if(senderName==null)
					senderName = "";
				final String msgContent = (String) msg.extras.get("Message");
				if(controller.getOnMessageReceivedListener()!=null)
					controller.getOnMessageReceivedListener().onMessageReceived(senderId, senderName, msgContent);
			}
		} else if(msg.source.flag == 51) {
			// Exceptions thrown by the listener are swallowed.
			try {
				if(controller.getOnQListener()!=null)
					controller.getOnQListener().onQ();
			} catch (Exception e) {
			}
		} else if(msg.source.flag == 97) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_JOIN_CHANNEL");
			final String userId = (String)msg.extras.get("UserID");
			final String userName = (String)msg.extras.get("UserName");
		} else if(msg.source.flag == 99) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_JOINED_CHANNEL");
			String userId = (String)msg.extras.get("UserID");
			String userName = (String)msg.extras.get("UserName");
			if(userId==null)
				userId = "";
			if(userName==null)
				userName = "";
			int userCount = (Integer)msg.extras.get("UserCount");
			// The join session id is kept in the field; user id and name fall back to empty
			// strings before the listener call.
			joinSessionId = (Integer)msg.extras.get("JoinSessionID");
			
			if(controller.getOnChannelJoinedListener()!=null) {
				controller.getOnChannelJoinedListener().onChannelJoined(userId, userName, userCount, joinSessionId);
			}
		} else if(msg.source.flag == 98) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVE_CHANNEL");
			final String userId = (String)msg.extras.get("UserID");
			final String userName = (String)msg.extras.get("UserName");
		} else if(msg.source.flag == 100) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVED_CHANNEL");
			String userId = (String)msg.extras.get("UserID");
			String userName = (String)msg.extras.get("UserName");
			if(userId==null)
				userId = "";
			if(userName==null)
				userName = "";
			int userCount = (Integer)msg.extras.get("UserCount");
			int joinSessionId = (Integer)msg.extras.get("JoinSessionID");
			if(controller.getOnChannelLeavedListener()!=null) {
				controller.getOnChannelLeavedListener().onChannelLeaved(userId, userName, userCount, joinSessionId);
			}
		} else if(msg.source.flag == 102) {
			String userId = (String)msg.extras.get("UserID");
			String userName = (String)msg.extras.get("UserName");
			if(userId==null)
				userId = "";
			if(userName==null)
				userName = "";

			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN userId=" + userId + " userName=" + userName);

			if(controller.getOnChannelLeavedByDuplicatedLoginListener()!=null) {
				controller.getOnChannelLeavedByDuplicatedLoginListener().onChannelLeaved(userId, userName);
			}
			
			Logger.info(getClass().getSimpleName(), "stop by RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN");
			// The whole controller stops after the listener has been notified.
			controller.stop();
		} else if(msg.source.flag == 37) {
			// audio data
			if(fragmentPending) {
				// Records whether a video frame was mid-reassembly when this audio arrived.
				setVideoReceived(true);
			} else {
				setVideoReceived(false);
			}
			
			// Media before any lock reply makes a PlayerController ask for lock info: receive with
			// event 65 reaches sendMessage2, so a type 65 packet is queued, and the audio itself
			// is dropped.
			if(status != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED) {
				if (controller instanceof PlayerController)  {
					if(Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), "audio received. so requesting lock info ");
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("SenderID", controller.getUserId());
					data.put("SenderName", controller.getUserName());	
					receive(null, 0, 0, 0L, 65, data);
				}
			} else {
				try {
					getAudioPlayer().setStopped(false);
					int ts = (Integer) msg.extras.get("TS");
					byte[] encodedFrame = (byte[]) msg.extras.get("VoicePacket");

					// The whole frame is decrypted when both IV and key are set, before any length
					// prefix is read.
					if (controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
						encodedFrame = controller.decrypt(encodedFrame, 0);
					}
					
					// For encoded type 1 the frame starts with a length prefix; AacLengthCodec
					// reads it and the decoder gets codec.length bytes starting at codec.end.
					if(encodedAudioType == 1) {
						AacLengthCodec codec = new AacLengthCodec(encodedFrame, 0);
						codec.readLength();
						int len = codec.length;
						audioDecoder.receive(codec.buffer, codec.end, len, ts, 775, false);
					} else {
						audioDecoder.receive(encodedFrame, 0, encodedFrame.length, ts, 775, false);
					}
					if (Statistics.enabled) {
						statistics.updateStatistics(1200, (long) ts);
					}
				} catch(Exception e) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e);
				}
			}
		} else if(msg.source.flag == 39 || msg.source.flag == 40) {
			// video data
			if(status != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED) {
				// Unlike the audio branch, this test matches only when the controller's direct
				// superclass is named PlayerController.
				if (controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
					if(Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), "video received. so requesting lock info ");
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("SenderID", controller.getUserId());
					data.put("SenderName", controller.getUserName());	
					receive(null, 0, 0, 0L, 65, data);
				}
			} else {
				try {
					if (videoPlayer != null)
						videoPlayer.setStopped(false);
					int ts = (Integer) msg.extras.get("TS");
					int marker = ((Byte) msg.extras.get("Marker")).intValue();
					byte[] fragment = null;
					
					if (msg.extras.get("VideoPacket") != null) {
						fragment = (byte[]) msg.extras.get("VideoPacket");
					}
					
					// Fragments are appended until one carries marker 1; nothing is collected
					// while startVideoPlayer has not created the list.
					if(videoFragments!=null && fragment !=null) {
						videoFragments.add(fragment);
						videoFragmentSize += fragment.length;
						if (marker == 1) {
							fragmentPending = false;
							Iterator<byte[]> iter = (Iterator<byte[]>) videoFragments.iterator();
							ByteBuffer videoBuffer;
							// Size example: fragments of 1000 and 400 bytes make a 1404-byte
							// buffer for codec 3 and a 1400-byte one otherwise.
							if (controller.playerVideoInfo != null && controller.playerVideoInfo.codec == 3) {
								// H.264: prepend a start code
								videoBuffer = ByteBuffer.allocate(videoFragmentSize + 4);
								videoBuffer.put((byte) 0);
								videoBuffer.put((byte) 0);
								videoBuffer.put((byte) 0);
								videoBuffer.put((byte) 1);
							} else {
								videoBuffer = ByteBuffer.allocate(videoFragmentSize);
							}

							while(iter.hasNext()) {
								videoBuffer.put(iter.next());
							}
							byte[] encodedFrame = videoBuffer.array();
							// Counters reset before decoding, so the next fragment starts a new
							// frame even if decryption or decoding throws.
							videoFragmentSize = 0;
							videoFragments.clear();
							
							// Decryption covers the assembled frame, start code included.
							if (controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
								encodedFrame = controller.decrypt(encodedFrame, 0);
							}
							if (Statistics.enabled) {
								statistics.updateStatistics(1201, 0);
							}
							videoDecoder.receive(encodedFrame, 0, encodedFrame.length, ts, 776, null);
							
							if (controller.getOnTrackDataReceivedListener() != null) {
								// PlayerController subclasses get the listener overload with the
								// extra track argument 1.
								if(controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
									controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, encodedFrame, 0, encodedFrame.length, ts, 1);
								} else {
									controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, encodedFrame, 0, encodedFrame.length, ts);
								}
							}
						} else {
							fragmentPending = true;
						}
					}
				} catch(Exception e) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : video all error", e);
				}
			}
		} else if(msg.source.flag == 36) {
			// group audio data
			String groupId = (String)msg.extras.get("ReceiverID"); 
			String senderId = (String)msg.extras.get("SenderID");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID"); 
			// Group audio is dropped unless groupStatus is group-locked; frames go to the group
			// decoder with extra argument 2, while channel batches use 1.
			if(groupStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED) {
				try {
					if(getGroupAudioPlayer()!=null)
						getGroupAudioPlayer().setStopped(false);
					int count = (Integer)msg.extras.get("Count"); 
					for(int i=1;count>=i;i++) {
						int ts = (Integer) msg.extras.get("TS_"+i);
						byte[] encodedFrame = (byte[]) msg.extras.get("VoicePacket_"+i);
						// Only the first frame of a batch passes through decrypt.
						if (i==1 && controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
							encodedFrame = controller.decrypt(encodedFrame, 0);
						}	
						if(encodedAudioType == 1) {
							AacLengthCodec codec = new AacLengthCodec(encodedFrame, 0);
							codec.readLength();
							int len = codec.length;
							if(groupAudioDecoder!=null) {
								groupAudioDecoder.receive(codec.buffer, codec.end, len, ts, 775, 2);
							}
						} else if(groupAudioDecoder!=null && encodedFrame!=null) {
							groupAudioDecoder.receive(encodedFrame, 0, encodedFrame.length, ts, 775, 2);
						}
					}
				} catch(Exception e) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e);
				}
				if (Statistics.enabled) {
					statistics.updateStatistics(1200, 0L);
				}				
			}
		} else if(msg.source.flag == 38) {
			// Batch counterpart of single-frame audio: each frame goes to audioDecoder with extra
			// argument 1, with the same lock-info request before a lock.
			if(fragmentPending) {
				setVideoReceived(true);
			} else {
				setVideoReceived(false);
			}

			if(status != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED) {
				if (controller instanceof PlayerController)  {
					if(Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), "audio received. so requesting lock info ");
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("SenderID", controller.getUserId());
					data.put("SenderName", controller.getUserName());	
					receive(null, 0, 0, 0L, 65, data);
				}     
			} else {
				try {
					if(getAudioPlayer()!=null)
						getAudioPlayer().setStopped(false);
					int count = (Integer)msg.extras.get("Count"); 
					for(int i=1;count>=i;i++) {
						int ts = (Integer) msg.extras.get("TS_"+i);
						byte[] encodedFrame = (byte[]) msg.extras.get("VoicePacket_"+i);
						if (i==1 && controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
							encodedFrame = controller.decrypt(encodedFrame, 0);
						}
						if(encodedAudioType == 1) {
							AacLengthCodec codec = new AacLengthCodec(encodedFrame, 0);
							codec.readLength();
							int len = codec.length;
							if(audioDecoder!=null) {
								audioDecoder.receive(codec.buffer, codec.end, len, ts, 775, 1);
							}
						} else if(audioDecoder!=null && encodedFrame!=null) {
							audioDecoder.receive(encodedFrame, 0, encodedFrame.length, ts, 775, 1);
						}
					}
				} catch(Exception e) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e);
				}
				if (Statistics.enabled) {
					statistics.updateStatistics(1200, 0L);
				}
			}
		} else if(msg.source.flag == 49) {
			Integer.parseInt((String) msg.extras.get("QDelaySec"));
			int audioTimeStamp = Integer.parseInt((String) msg.extras.get("AudioTimeStamp"));
			try {
				// Queue length in ms: writtenBytes / sampleRate * 1000 minus audioTimeStamp /
				// sampleRate * 1000. With 16000 written, timestamp 8000 and 8000 Hz it gives 2000
				// - 1000 = 1000; any exception, such as a missing player, is ignored.
				int qLen = (int) ((double) controller.getAudioPlayer().writtenBytes / controller.getAudioPlayer().getSampleRate() * 1000.0
						- (double) audioTimeStamp / controller.getAudioPlayer().getSampleRate() * 1000.0);
				if(controller.getOnReadyQListener()!=null)
					controller.getOnReadyQListener().onReadyQ(qLen);
			} catch (Exception e) {
			}
		} else if(msg.source.flag == 113) {
			// camera changed
			Character side = (Character) msg.extras.get("FromAnnouncer");
			int deviceDegree = (Integer) msg.extras.get("Degree");
			int videoWidth = (Integer) msg.extras.get("videoWidth");
			int videoHeight = (Integer) msg.extras.get("videoHeight");
			long timeStamp = ((Integer) msg.extras.get("timeStamp")).intValue();
			String sdp = (String) msg.extras.get("sdp");
			// Side '1' comes from a non-announcer handler; its size is checked against
			// announcerVideoInfo and applied to the controller's player. Other sides update this
			// handler's videoPlayer, checked against playerVideoInfo.
			if (side.equals('1')) {
				if (controller.getVideoPlayer() != null) {
					String configString;
					if(sdp.length() > 0) {
						configString = (String) parseSdpVideo(sdp).get("spropParameterSets");
					} else {
						configString = "";
					}
	
					boolean isNeedVideoChanged = false;
					// At 90 or 270 degrees the dimensions are compared swapped, matching the swap
					// packetizeMessage makes.
					if(deviceDegree == 90 || deviceDegree == 270) {
						if(controller.announcerVideoInfo.width != videoHeight || controller.announcerVideoInfo.height != videoWidth) isNeedVideoChanged = true;
					} else {
						if(controller.announcerVideoInfo.width != videoWidth || controller.announcerVideoInfo.height != videoHeight) isNeedVideoChanged = true;
					}
					
					Logger.debug(getClass().getSimpleName(), "isNeedVideoChanged : " + isNeedVideoChanged);
	
					// The timestamp is shifted by the controller's video shift before the listener
					// and player see it.
					long ts = timeStamp - controller.getShiftTsValueForVideo();
					if (isNeedVideoChanged) {
						final Map videoMap = new HashMap();
						videoMap.put("width", videoWidth);
						videoMap.put("height", videoHeight);
						videoMap.put("ts", ts);
						videoMap.put("vCodecInfo", configString);
						// The size listener hears only real size changes, while updateVideoInfo
						// runs on every camera change.
						videoSizeListener.onEvent(0, videoMap);
					}
					Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_CAMERA_CHANGED ts : " + ts + " timeStamp : " + timeStamp + " controller.getVideoBaseTS() : " + controller.getVideoBaseTS() + " controller.getShiftTsValueForVideo() : " + controller.getShiftTsValueForVideo());
					controller.getVideoPlayer().updateVideoInfo(deviceDegree, ts,
							videoWidth, videoHeight, controller.getVideoPlayer().getGlVersion(),
							new AnnouncerVideoSizeListener(this, deviceDegree, configString));
				}
			} else if (videoPlayer != null) {
				boolean fromAnnouncer = this instanceof AnnouncerRtcpHandler;
	
				String configString ="";
				if(sdp.length() > 0) {
					configString = (String) parseSdpVideo(sdp).get("spropParameterSets");
				}
				boolean isNeedVideoChanged = false;

				if (deviceDegree == 90 || deviceDegree == 270) {
					if (controller.playerVideoInfo.width != videoHeight || controller.playerVideoInfo.height != videoWidth)
						isNeedVideoChanged = true;
				} else {
					if (controller.playerVideoInfo.width != videoWidth || controller.playerVideoInfo.height != videoHeight) isNeedVideoChanged = true;
				}

				// The decoder is reconfigured only on a real size change; the player is updated
				// for rotation every time.
				if (isNeedVideoChanged && videoDecoder != null) {
					((VideoDecoder) videoDecoder).updateVideoInfo(videoWidth, videoHeight, timeStamp, configString);
				}
	
				videoPlayer.updateVideoInfo(deviceDegree, timeStamp,
						videoWidth, videoHeight, videoPlayer.getGlVersion(),
						new PlayerVideoSizeListener(this, fromAnnouncer, deviceDegree, configString));
			}
		} else if(msg.source.flag == 117) {
			// Peer latency is applied while locked, or at any time for controllers that are not
			// PlayerController.
			if(status == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED || !(controller instanceof PlayerController)) {
				String userId = (String) msg.extras.get("UserID");
				String userName = (String) msg.extras.get("UserName");
				int latencyRate = (Integer) msg.extras.get("LatencyRate");
				controller.setPeerNetworkLatencyRate(latencyRate);
			}
		} else if(msg.source.flag == 101) {
			int userCount = (Integer)msg.extras.get("UserCount");
			List userInfo = (List)msg.extras.get("UserInfo");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE userCount : " + userCount + " userInfo : " + userInfo.toString());
			// The forced-leave list is matched against this user's id; a null entry from an
			// unterminated string matches nothing.
			if(userInfo.contains(controller.getUserId())) {
				Logger.info(getClass().getSimpleName(), "stop by RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE");
				controller.stop();
			}
		} else if(msg.source.flag == -126) {
			String calleeId = (String)msg.extras.get("UserID");
			String callerId = (String)msg.extras.get("UserName");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			int responseCode = (Integer)msg.extras.get("ResponseCode");
			String responseData = (String)msg.extras.get("ResponseData");
			// Create-group reply: the session id is stored and the group marked unlocked whatever
			// the response code.
			this.groupSessionId = groupSessionId;
			setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED);
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CREATE_GROUP_RESPONSE userId : " + calleeId + " userName : " + callerId + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnResponseCreateGroup(calleeId, callerId, groupSessionId, responseCode, responseData);
			}
		} else if(msg.source.flag == -124) {
			String callerId = (String)msg.extras.get("CallerID");
			String calleeId = (String)msg.extras.get("CalleeID");			
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			int responseCode = (Integer)msg.extras.get("ResponseCode");
			String responseData = (String)msg.extras.get("ResponseData");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_INVITE_RESPONSE callerId : " + callerId + ", calleeId : " + calleeId + ", groupSessionId : " + groupSessionId + ", responseCode : " + responseCode + ", ResponseData : " + responseData);
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnResponseInvite(callerId, calleeId, groupSessionId, responseCode, responseData);
			}
			// A 200 response stores the callee id as the pending group id.
			if(responseCode == 200) {
				setPendingGroupId(calleeId); 
			}
		} else if(msg.source.flag == -123) {
			String calleeId = (String)msg.extras.get("CalleeID");
			String callerId = (String)msg.extras.get("CallerID");
			String callerName = (String)msg.extras.get("CallerName");			
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_INVITED calleeId : " + calleeId +  " callerId : " + callerId  + " callerName : " + callerName + " groupSessionId : " + groupSessionId );
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnInvited(calleeId, callerId, callerName, groupSessionId);
			}
		} else if(msg.source.flag == -121) {
			String receiverId = (String)msg.extras.get("ReceiverID");
			String requesterId = (String)msg.extras.get("RequesterID");
			String requesterName = (String)msg.extras.get("RequesterName");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			String cmd = (String)msg.extras.get("Command");
			int responseCode = (Integer)msg.extras.get("ResponseCode");
			String responseData = (String)msg.extras.get("ResponseData");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_ACK receiverId : " + receiverId + " requesterId : " + requesterId  + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnAck(receiverId, requesterId, requesterName, groupSessionId, cmd, responseCode, responseData);
			}
		} else if(msg.source.flag == -119) {
			String senderId = (String)msg.extras.get("SenderID");
			String senderName = (String)msg.extras.get("SenderName");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_BYE_RESPONSE senderId : " + senderId + " senderName : " + senderName + " groupSessionId : " + groupSessionId );
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnResponseBye(senderId, senderName, groupSessionId);
				// resetLockState runs only when a group listener is set.
				resetLockState();
			}
		} else if(msg.source.flag == -117) {
			String callerId = (String)msg.extras.get("CallerID");
			String calleeId = (String)msg.extras.get("CalleeID");			
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			int responseCode = (Integer)msg.extras.get("ResponseCode");
			String responseData = (String)msg.extras.get("ResponseData");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCEL_RESPONSE callerId : " + callerId + " calleeId : " + calleeId + " groupSessionId : " + groupSessionId + " responseCode : "+ responseCode + " ResponseData : " + responseData);
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnReponseCancel(callerId, calleeId, groupSessionId, responseCode, responseData);
			}
		} else if(msg.source.flag == -116) {
			String calleeId = (String)msg.extras.get("CalleeID");
			String callerId = (String)msg.extras.get("CallerID");	
			String callerName = (String)msg.extras.get("CallerName");			
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCELED calleeId : " + calleeId  + " callerId : " + callerId + " callerName : " + callerName + " groupSessionId : " + groupSessionId );
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnCanceled(calleeId, callerId, callerName, groupSessionId);
			}
		} else if(msg.source.flag == -115) {
			String callerId = (String)msg.extras.get("CallerID");
			String callerName = (String)msg.extras.get("CallerName");						
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			int responseCode = (Integer)msg.extras.get("ResponseCode");
			String responseData = (String)msg.extras.get("ResponseData");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCELED_RESPONSE callerId : " + callerId + " callerName : " + callerName + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if(controller.getOnCustomMessageReceivedListener()!=null) {
				byte[] dataByte = (byte[]) msg.extras.get("data");
				// Passed on as a custom message with the raw payload bytes kept by parsePacket.
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived((byte) -115, dataByte, dataByte.length);				
			}
		} else if(msg.source.flag == -114) {
			String receiverId = (String)msg.extras.get("ReceiverID");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			int notifiedCode = (Integer)msg.extras.get("NotifiedCode");
			String userId = (String)msg.extras.get("UserID");
			String userName = (String)msg.extras.get("UserName");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_NOTIFY receiverId : " + receiverId + ", groupSessionId : " + groupSessionId + ", notifiedCode : " + notifiedCode + ", userId : " + userId + ", userName : " + userName);
			if(controller.getOnGroupListener()!=null) {
				controller.getOnGroupListener().OnNotify(receiverId, groupSessionId, notifiedCode, userId, userName);				
			}
			// Notify code 2 adopts the group: user id as pending group, the session id and the
			// unlocked state; code 3 clears the pending group state.
			if(notifiedCode == 2) {
				setPendingGroupId(userId);
				this.groupSessionId = groupSessionId;
				setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED);
			} else if(notifiedCode == 3) {
				resetLockState();
			}
		} else if(msg.source.flag == -110) {
			// locked group
			if(audioChunks!=null) {
				audioChunks.clear();
			}
			
			String receiverId = (String)msg.extras.get("ReceiverID");
			groupLockerId = (String)msg.extras.get("LockerID");
			groupLockerName = (String)msg.extras.get("LockerName");
			String location = "";
			if(msg.extras.get("Location") != null) {
				location = (String) msg.extras.get("Location");
			}
			String lockedTime = "";
			if(msg.extras.get("LockedTime") != null) {
				lockedTime = (String) msg.extras.get("LockedTime");
			}
			String sdp = (String)msg.extras.get("SDP");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			if(groupLockerId==null)
				groupLockerId = "";
			if(groupLockerName==null)
				groupLockerName = "";
			// A group lock reply is honoured only when a group session exists; otherwise the group
			// is forced to unlocked.
			if(this.groupSessionId!=0) {
				setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED);
				synchronized(lock) {
					// The requester path sets groupLockPending, so a later stopAudioRecorder
					// releases the group lock with event -108 instead of the channel lock.
					if (requestingLock && controller.getUserId().equals(groupLockerId)) {
						setGroupLockPending(true);
						requestingLock = false;
						if(statistics!=null)
							statistics.setProcessingDownloadLatencyEnabled(false);
						if(controller.getOnGroupLockListener()!=null)
							controller.getOnGroupLockListener().OnLockedGroup(receiverId, groupLockerId, groupLockerName, sdp, location, lockedTime, groupSessionId);
						if (controller instanceof PlayerController) {
							if (!((PlayerController) controller).isVoxEnabled())
								startAudioRecorder();
						} else
							startAudioRecorder();
						startVideoRecorder();
					} else {
						// Everyone else plays the group audio and any video described by the SDP.
						String grpAudioSdp = (String) msg.extras.get("SDP");
						startGroupAudioPlayer(grpAudioSdp);
						startVideoPlayer(grpAudioSdp);
						if (controller.getOnGroupLockListener() != null)
							controller.getOnGroupLockListener().OnLockedGroup(receiverId, groupLockerId, groupLockerName, sdp, location, lockedTime, groupSessionId);
					}
				}
			} else {
				setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED);
			}
		} else if(msg.source.flag == -109) {
			String receiverId = (String)msg.extras.get("ReceiverID");
			String lockerId = (String)msg.extras.get("LockerID");
			String lockerName = (String)msg.extras.get("LockerName");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_FAILED_LOCK_CALL_SESSION receiverId : " + receiverId + " lockerId : " + lockerId + " lockerName : " + lockerName + " groupSessionId : " + groupSessionId );
			
			// A failed group lock always clears groupLockPending and turns a pending group-locking
			// state back into unlocked.
			setGroupLockPending(false);
			if(getGroupStatus()==PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING)
				setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED);
			
			if(controller.getOnGroupLockListener()!=null) {
				controller.getOnGroupLockListener().OnFailLockGroup(receiverId, lockerId, lockerName, groupSessionId);
			}
		} else if(msg.source.flag == -107) {
			String receiverId = (String)msg.extras.get("ReceiverID");
			String lockerId = (String)msg.extras.get("LockerID");
			String lockerName = (String)msg.extras.get("LockerName");
			int groupSessionId = (Integer)msg.extras.get("GroupSessionID");
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_UNLOCKED_CALL_SESSION receiverId : " + receiverId + " lockerId : " + lockerId + " lockerName : " + lockerName + " groupSessionId : " + groupSessionId );
			
			synchronized(lock) {			
				// Same drain sleep as the channel unlock, computed from the channel player and
				// decoder.
				if(controller.getSosModel() == 400 && audioDecoder!=null && audioPlayer!=null) {
					if(!audioPlayer.isSosMode()) { 
						int delayTime = (audioPlayer.queue.size()+audioDecoder.queue.size())*20;	
						long sleepTime = ((audioPlayer.getTrackBufferSize()/320+1)*20) + delayTime;
						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_GROUP sleepTime : " + sleepTime + " delayTime : " + delayTime + "audioPlayer.queue : " + audioPlayer.queue.size());
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if(Logger.isWarnEnabled())
								e.printStackTrace();
						}
					} else {
						int queueSize =  audioPlayer.getMixerVolume() + audioDecoder.queue.size();
						int delayTime = queueSize*20;
						long sleepTime = ((audioPlayer.getTrackBufferSize()/320+1)*20) + delayTime;
						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_GROUP mix sleepTime : " + sleepTime + " delayTime : " + delayTime + "queueSize : " + queueSize);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if(Logger.isWarnEnabled())
								e.printStackTrace();
						}	
					}
				}  
				
				// lockerId here is the local value from the reply, not the field.
				if (unlockRequested && lockerId!=null && lockerId.equals(controller.getUserId())) {
					unlockRequested = false;
					if (controller instanceof PlayerController) {
						if (!((PlayerController) controller).isVoxEnabled())
							stopAudioRecorder();
					} else
						stopAudioRecorder();
					stopVideoRecorder();
				} else {
					// The non-locker path stops the audio recorder, unless vox is enabled, and the
					// group player; channel playback keeps running.
					if (controller instanceof PlayerController) {
						if (!((PlayerController) controller).isVoxEnabled())
							stopAudioRecorder();
					} else
						stopAudioRecorder();
					stopGroupAudioPlayer();
				}
			}
			
			System.gc();
	
			if(isRecording())
				setRecording(false);
	
			setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED);
	
			if(controller.getOnGroupLockListener()!=null) {
				controller.getOnGroupLockListener().OnUnlockedGroup(receiverId, lockerId, lockerName, groupSessionId);
			}
			setGroupLockPending(false);
			groupLockerId = "";
			groupLockerName = "";
		} else if(msg.source.flag >= -96 && msg.source.flag <= -17) {
			if(controller.getOnCustomMessageReceivedListener()!=null) {
				byte commandCode = (msg.extras.get("CommandCode")!=null?((Byte)msg.extras.get("CommandCode")).byteValue():0);
				byte[] customMessage = (msg.extras.get("CustomMessage")!=null?(byte[])msg.extras.get("CustomMessage"):null);
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived(commandCode, customMessage, customMessage.length);
			}
		} else if(msg.source.flag == 1) {
			// keep-alive
			String userId = (String)msg.extras.get("UserID");
			String userName = (String)msg.extras.get("UserName");
			if(userId==null)
				userId = "";
			if(userName==null)
				userName = "";
			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_KEEP_ALIVE userId : " + userId +  " userName : " + userName);
			if(controller.getOnKeepAliveReceivedListener()!=null) {
				controller.getOnKeepAliveReceivedListener().onKeepAliveReceived(userId, userName);
			}			
		}
	}

	/**
	 * Creates a new decoder feeding player, configures it from the parsed SDP map and starts it;
	 * synchronized on this, like startAudioDecoder.
	 */
	protected void startGroupAudioDecoder(AudioPlayer player, HashMap audioData, boolean isReceiver) {
		synchronized(this) {
			groupAudioDecoder = new AudioDecoder(player, controller, isReceiver);
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "startAudioPlayer :encodedAudioType=" + encodedAudioType);
			}
			groupAudioDecoder.prepare(audioData);
			groupAudioDecoder.start();			
		}
	}

	/**
	 * Starts group audio when the SDP mentions audio: copies codec, rate and channel count into
	 * controller.playerAudioInfo, builds the decoder and player chain, and starts
	 * SecondaryAudioPlayThread once. Audio that parseAudioSdp does not recognise leaves
	 * audioPlaying false; an SDP without audio changes nothing.
	 */
	protected void startGroupAudioPlayer(String sdp) {
		Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: startGroupAudioPlayer :" + sdp +" groupAudioPlayer : " + groupAudioPlayer );
		if (sdp.indexOf("audio") >= 0) {
			// Clearing the history and counter restarts the catch-up logic for the new session.
			groupAudioQueue.clear();
			groupAudioCount = 0;
			HashMap audioData = parseAudioSdp(sdp);
			if (audioData != null) {
				if (audioData.get("encodedAudioType") != null) {
					controller.playerAudioInfo.codec = (Integer) audioData.get("encodedAudioType");
					controller.playerAudioInfo.bitPerSample = 16;
				}
				if (audioData.get("audioSampleRate") != null) {
					controller.playerAudioInfo.sampleRate = (Integer) audioData.get("audioSampleRate");
				}
				if (audioData.get("channelConfig") != null) {
					// channel masks: stereo, mono, 5.1, 7.1
					int channelConfig = (Integer) audioData.get("channelConfig");
					if (channelConfig == 12)
						controller.playerAudioInfo.channels = 2;
					else if (channelConfig == 4)
						controller.playerAudioInfo.channels = 1;
					else if (channelConfig == 252)
						controller.playerAudioInfo.channels = 5;
					else if (channelConfig == 1020)
						controller.playerAudioInfo.channels = 7;
				}
				
				// With AudioTrack mixing and sos model 200 or 210, a fresh group player is
				// prepared and attached after a decoder built without one, and the controller's
				// player falls back to this handler; in every other case a player, reused when
				// present, is given to the decoder directly with mute mode 2.
				if(DeviceCharacteristicHandler.isAudioTrackMixing()) {
					if(controller.getSosModel() != 200 && controller.getSosModel() != 210) {
						if(groupAudioPlayer==null) {
							groupAudioPlayer = new AudioPlayer(controller, this);
							groupAudioPlayer.setMuteMode(2);
						}
						startGroupAudioDecoder(groupAudioPlayer, audioData, false);
					} else {
						startGroupAudioDecoder(null, audioData, false);
						groupAudioPlayer = new AudioPlayer(controller, this);
						groupAudioPlayer.setMuteMode(2);
						groupAudioPlayer.prepare(audioData);
						((AudioDecoder) groupAudioDecoder).setNextReceiver(groupAudioPlayer);
						if(controller!=null && controller.getAudioPlayer() !=null) {
							controller.getAudioPlayer().setFallbackReceiver(this);
						}
					}
				} else {				
					if(groupAudioPlayer==null) {
						groupAudioPlayer = new AudioPlayer(controller, this);
						groupAudioPlayer.setMuteMode(2);
					}
					startGroupAudioDecoder(groupAudioPlayer, audioData, false);
				}
				// The thread is created once and kept until stopGroupAudioPlayer clears the field.
				if (groupAudioPlayThread == null) {
					groupAudioPlayThread = new SecondaryAudioPlayThread(this);
					groupAudioPlayThread.setName("GroupAudioPlayThread_Thread");
					groupAudioPlayThread.start();
				}
				audioPlaying = true;
			} else {
				audioPlaying = false;
			}
		}
	}

	/**
	 * Sink for decoded audio, events 775 and 779 from receive.
	 */
	protected abstract void onAudioData(byte[] data, int offset, int length, long ts, int id, Object isMixer);

	/**
	 * Same scan as parseCString, then the bytes are decrypted in place 8 at a time before UTF-8
	 * decoding; the sender's space padding is not trimmed. On a missing terminator or a decrypt
	 * failure the position returns to the mark and null is returned.
	 */
	protected String parseEncryptedString(ByteBuffer payload) {
		String str = null;

		try {
			payload.mark();
			while(payload.get()!=0x00);
			int end = payload.position()-2;
			payload.reset();
			int length = end-payload.position()+1;
			byte[] stringVector = new byte[length];
			payload.get(stringVector);
			// decrypted block by block (8 bytes each)
			for(int pos = 0; length > pos; pos += 8) {
				stringVector = controller.decrypt(stringVector, pos);
			}
			str = new String(stringVector, "UTF-8");
			payload.position(payload.position()+1);
			return str;
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
			if(payload!=null) {
				payload.reset();
			}
		}
		
		return str;
	}
	
	/**
	 * Extracts rotation, codec, clock rate, H.264 parameter sets and frame size from a video SDP
	 * into a new map. The codec type goes both into the map and into the videoCodecType field; an
	 * SDP with no video keyword after its first character yields only the rotation and the
	 * previous codec type. Width and height are strings from a framesize:W-H attribute, swapped at
	 * 90 or 270 degrees: framesize:640-480 with rotated:90 gives width 480 and height 640.
	 */
	protected Map parseSdpVideo(String videoSdp) {
		Map<String, Object> vData = new HashMap<String, Object>();
		String videoRotation = Util.parseSDP(videoSdp, "rotated:", "\r\n");
		if(videoRotation==null)
			videoRotation = "0";
		vData.put("videoRotation", videoRotation);
		
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + "::videoRotation :" + videoRotation);
		// indexOf > 0 ignores a match at position 0; any codec other than H264 is handled as JPEG,
		// type 1.
		if (videoSdp.indexOf("video") > 0) {
			if (videoSdp.indexOf("H264") > 0) {
				videoCodecType = 3;
				String value = Util.parseSDP(videoSdp, "H264", "\r\n");
				if (value != null) {
					String[] videoSmpFrequency = value.split("/");

					if (videoSmpFrequency.length == 2) {
						String videoSampleRate = videoSmpFrequency[videoSmpFrequency.length - 1];
						if (videoSampleRate != null) {
							int videoSmpleRate = Integer.parseInt(videoSampleRate);
							vData.put("videoSampleRate", videoSmpleRate);
						} else {
							vData.put("videoSampleRate", new Integer(90000));
						}
					} else {
						vData.put("videoSampleRate", new Integer(90000));
					}
				} else {
					vData.put("videoSampleRate", new Integer(90000));
				}

				vData.put("spropParameterSets", Util.parseSDP(videoSdp, "sprop-parameter-sets=", "\r\n"));

				String[] videoSize = Util.parseSDP(videoSdp, "framesize:", "\r").split("-");
				vData.put("videoSampleRate", new Integer(90000));

				if(videoRotation.equals("90") || videoRotation.equals("270")) {
					vData.put("videoHeight", videoSize[0]);
					vData.put("videoWidth", videoSize[1]);
				} else {
					vData.put("videoWidth", videoSize[0]);
					vData.put("videoHeight", videoSize[1]);
				}
			} else { //JPEG
				videoCodecType = 1;
				String value = Util.parseSDP(videoSdp, "JPEG", "\r\n");
				if (value != null) {
					String[] videoSmpFrequency = value.split("/");

					if (videoSmpFrequency.length == 2) {
						String videoSampleRate = videoSmpFrequency[videoSmpFrequency.length - 1];
						if (videoSampleRate != null) {
							int videoSmpleRate = Integer.parseInt(videoSampleRate);
							vData.put("videoSampleRate", videoSmpleRate);
						} else {
							vData.put("videoSampleRate", new Integer(90000));
						}
					} else {
						vData.put("videoSampleRate", new Integer(90000));
					}
				} else {
					vData.put("videoSampleRate", new Integer(90000));
				}
				String[] videoSize = Util.parseSDP(videoSdp, "framesize:", "\r").split("-");
				vData.put("videoSampleRate", new Integer(90000));
				if(videoRotation.equals("90") || videoRotation.equals("270")) {
					vData.put("videoHeight", videoSize[0]);
					vData.put("videoWidth", videoSize[1]);
				} else {
					vData.put("videoWidth", videoSize[0]);
					vData.put("videoHeight", videoSize[1]);
				}
			} 
		}

		vData.put("encodedVideoType", videoCodecType);

		return (HashMap)vData;
	}

	/**
	 * Packetizes with pt 0 and pushes the packet on outQueue; type 117 frames are tagged with
	 * event 780, all others with 0. A null packet from packetizeMessage is pushed as is.
	 */
	protected void sendMessage2(final byte type, final Map<String, Object> content) {
		final RtcpPacket packet = packetizeMessage(type, content, 0);
		if(type == 117) {
			outQueue.push(new MediaFrame(null, 0, 0, 780, 0L, packet));
		} else {
			outQueue.push(new MediaFrame(null, 0, 0, 0, 0L, packet));
		}
	}

	/**
	 * Channel counterpart of startGroupAudioDecoder, replacing audioDecoder.
	 */
	protected void startAudioDecoder(AudioPlayer player, HashMap audioData, boolean isReceiver) {
		synchronized(this) {
			audioDecoder = new AudioDecoder(player, controller, isReceiver);
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "startAudioPlayer :encodedAudioType=" + encodedAudioType);
			}
			audioDecoder.prepare(audioData);
			audioDecoder.start();			
		}
	}

	/**
	 * Sink for decoded video, event 776 from receive.
	 */
	protected abstract void onVideoData(byte[] data, int offset, int length, long ts, int id, Object isRotated);

	/**
	 * Starts video playback when the SDP mentions video: reuses or creates the player and decoder,
	 * copies codec, clock rate, codec info and size from parseSdpVideo into
	 * controller.playerVideoInfo, adds the target surface or GL view, then prepares and starts the
	 * decoder and, once, VideoPlayThread. Without video it only clears videoPlaying.
	 */
	protected void startVideoPlayer(String sdp) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: startVideoPlayer :" + sdp);
		}
		if (sdp.indexOf("video") < 0) {
			videoPlaying = false;
		} else {
			videoPlaying = true;
			if(videoFragments==null)
				videoFragments = new ArrayList<byte[]>();
			else
				videoFragments.clear();
			// A kept player just gets the current surface holder, and a kept decoder is pointed at
			// it again.
			if (videoPlayer == null) {
				videoPlayer = new VideoPlayer(null, controller, getSurfaceHolder(), true);
			} else {
				videoPlayer.updateSurfaceHolder(getSurfaceHolder());
			}
			if (videoDecoder == null) {
				videoDecoder = new VideoDecoder(videoPlayer, controller);
			} else {
				((VideoDecoder) videoDecoder).setDownstream(videoPlayer);
			}

			Map videoData = parseSdpVideo(sdp);
			
			if (videoData != null) {
				// Player controllers render to the second surface holder or GL view, other
				// controllers to the first.
				if (controller instanceof PlayerController) {
					Logger.debug(getClass().getSimpleName(), "startVideoPlayer PlayerController");
					if (controller.getPlaySurfaceHolder2() != null)
						videoData.put("surfaceHolder", controller.getPlaySurfaceHolder2());
					if (controller.getPlayGLView2() != null) {	
						videoData.put("isGlSurfaceView", true);
						videoData.put("glView", controller.getPlayGLView2());
					}
				} else {
					Logger.debug(getClass().getSimpleName(), "startVideoPlayer AnnouncerController");
					if (controller.getPlaySurfaceHolder() != null)
						videoData.put("surfaceHolder", controller.getPlaySurfaceHolder());
					if (controller.getPlayGLView() != null) {
						videoData.put("isGlSurfaceView", true);
						videoData.put("glView", controller.getPlayGLView());
					}
				}

				if (videoData.get("encodedVideoType") != null)
					controller.playerVideoInfo.codec = (Integer) videoData.get("encodedVideoType");

				if (videoData.get("videoSampleRate") != null) {
					controller.playerVideoInfo.clockRate = (Integer) videoData.get("videoSampleRate");
				}

				// For codec 3 the decoder's codec info comes from the SDP's sprop-parameter-sets,
				// converted by VideoInfo.
				if (controller.playerVideoInfo.codec == 3) {
					String spropParameterSets = (String) videoData.get("spropParameterSets");
					if (spropParameterSets != null) {
						controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(spropParameterSets);
						controller.playerVideoInfo.codecInfoLen = controller.playerVideoInfo.codecInfo.length;
					}
				} else if (controller.playerVideoInfo.codec == 2) {
					String videoConfig = (String) videoData.get("videoConfig");
					if (videoConfig != null) {
						controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoConfig);
						controller.playerVideoInfo.codecInfoLen = controller.playerVideoInfo.codecInfo.length;
					}
				}

				if (videoData.get("videoWidth") != null) {
					String value = (String) videoData.get("videoWidth");
					if (value != null) {
						controller.playerVideoInfo.width = Integer.parseInt(value);
					}
				}

				if (videoData.get("videoHeight") != null) {
					String value = (String) videoData.get("videoHeight");
					if (value != null) {
						controller.playerVideoInfo.height = Integer.parseInt(value);
					}
				}
			}
			// Key 1402 carries the hardware codec mode, as in startVideoRecorder.
			videoData.put(1402, controller.getModeHwCodec());
			videoDecoder.prepare(videoData);
			videoDecoder.start();

			if (videoPlayThread == null) {
				videoPlayThread = new VideoPlayThread(this);
				videoPlayThread.setName("VideoPlayThread_Thread");
				videoPlayThread.start();
			}
		}
	}

	public void setVideoReceived(boolean videoReceived) {
		this.videoReceived = videoReceived;
	}
	
	/**
	 * Recognises the audio codec in the SDP and returns sample rate, channel mask and codec type,
	 * or null when nothing matches. It also sets the encodedAudioType and audioSampleRate fields,
	 * which incoming audio packets and VideoPlayThread read. Tests run in order and use indexOf >
	 * 0, so a match at the very start is missed.
	 */
	protected HashMap parseAudioSdp(String audioSdp) {
		Map aData = new HashMap();
		int channelConfig = 0;
		// MP4A-LATM carries the rate and a one-digit channel count after the name:
		// "MP4A-LATM/44100/2" gives 44100 Hz and mask 12, while channel 1 gives mask 4. Type 1
		// frames carry a length prefix that AacLengthCodec reads.
		if ( audioSdp.indexOf("audio 0 RTP/AVP 110") > 0 ) {
			int startIndex = audioSdp.indexOf("MP4A-LATM/");
			int lastIndex = audioSdp.indexOf("/", startIndex + "MP4A-LATM/".length());
			String bufSampleRate = audioSdp.substring(startIndex + "MP4A-LATM/".length(), lastIndex);
			audioSampleRate = Integer.parseInt(bufSampleRate);
			int channel = Integer.parseInt(audioSdp.substring(lastIndex + 1, lastIndex + 2));
			if ( channel == 1 ) {channelConfig = 4;} else {channelConfig = 12;}
			aData.put("audioSampleRate", audioSampleRate);
			aData.put("channelConfig", channelConfig);
			encodedAudioType = 1;
		} else if ( audioSdp.indexOf("audio 0 RTP/AVP 113") > 0 ) {
			aData.put("audioSampleRate", 8000);
			aData.put("channelConfig", 4);
			encodedAudioType = 3;
			audioSampleRate = 8000;
		} else if ( audioSdp.indexOf("audio 0 RTP/AVP 97") > 0 ) {
			aData.put("audioSampleRate", 8000);
			aData.put("channelConfig", 4);
			encodedAudioType = 4;
			audioSampleRate = 8000;
		} else if ( audioSdp.indexOf("audio 8008 RTP/AVP 97") > 0 || audioSdp.indexOf("speex") > 0 ){
			aData.put("audioSampleRate", 8000);
			aData.put("channelConfig", 4);
			encodedAudioType = 5;
			audioSampleRate = 8000;
		} else if ( audioSdp.indexOf("audio 0 RTP/AVP 14") > 0 || audioSdp.indexOf("mpa") > 0 || audioSdp.indexOf("MPA") > 0){
			int startIndex = audioSdp.indexOf("mpa/");
			int lastIndex = audioSdp.indexOf("/", startIndex + "mpa/".length());
			String bufSampleRate = audioSdp.substring(startIndex + "mpa/".length(), lastIndex);
			audioSampleRate = Integer.parseInt(bufSampleRate);
			int channel = Integer.parseInt(audioSdp.substring(lastIndex + 1, lastIndex + 2));
			if ( channel == 1 ) {channelConfig = 4;} else {channelConfig = 12;}
			aData.put("audioSampleRate", audioSampleRate);
			aData.put("channelConfig", channelConfig);
			encodedAudioType = 2;
		} else {
			return null;
		}
		aData.put("encodedAudioType", encodedAudioType);
		return (HashMap)aData;
	}

	public void setGroupLockPending(boolean pending) {
		groupLockPending = pending;
	}

	protected ByteBuffer allocateBuffer(int size) {
		// the first four bytes are reserved for the header written in wrapRtcpPacket
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.putShort((short) 0);
		return buffer;
	}

	/**
	 * Channel counterpart of startGroupAudioPlayer, using audioPlayer, mute mode 1 and
	 * AudioPlayThread, with the same SDP handling and the same rule for sos models 200 and 210.
	 */
	protected void startAudioPlayer(String sdp) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: startAudioPlayer :" + sdp + " audioPlayer : " + audioPlayer);
		}
		if (sdp.indexOf("audio") >= 0) {
			audioQueue.clear();
			audioCount = 0;
			HashMap audioData = parseAudioSdp(sdp);
			if (audioData != null) {
				if (audioData.get("encodedAudioType") != null) {
					controller.playerAudioInfo.codec = (Integer) audioData.get("encodedAudioType");
					controller.playerAudioInfo.bitPerSample = 16;
				}

				if (audioData.get("audioSampleRate") != null) {
					controller.playerAudioInfo.sampleRate = (Integer) audioData.get("audioSampleRate");
				}
				if (audioData.get("channelConfig") != null) {
					// channel masks: stereo, mono, 5.1, 7.1
					int channelConfig = (Integer) audioData.get("channelConfig");
					if (channelConfig == 12)
						controller.playerAudioInfo.channels = 2;
					else if (channelConfig == 4)
						controller.playerAudioInfo.channels = 1;
					else if (channelConfig == 252)
						controller.playerAudioInfo.channels = 5;
					else if (channelConfig == 1020)
						controller.playerAudioInfo.channels = 7;
				}

				if(DeviceCharacteristicHandler.isAudioTrackMixing()) {
					if(controller.getSosModel() != 200 && controller.getSosModel() != 210) {
						if(audioPlayer==null) {
							audioPlayer = new AudioPlayer(controller, this);
							audioPlayer.setMuteMode(1);
						}
						startAudioDecoder(audioPlayer, audioData, false);
					} else {
						startAudioDecoder(null, audioData, false);
						audioPlayer = new AudioPlayer(controller, this);
						audioPlayer.setMuteMode(1);
						audioPlayer.prepare(audioData);
						((AudioDecoder) audioDecoder).setNextReceiver(audioPlayer);
						if(controller!=null && controller.getAudioPlayer() !=null) {
							controller.getAudioPlayer().setFallbackReceiver(this);
						}
					}
				} else {				
					if(audioPlayer==null) {
						audioPlayer = new AudioPlayer(controller, this);
						audioPlayer.setMuteMode(1);
					}
					startAudioDecoder(audioPlayer, audioData, false);
				}
								
				if (audioPlayThread == null) {	
					audioPlayThread = new AudioPlayThread(this);
					audioPlayThread.setName("AudioPlayThread_Thread");
					audioPlayThread.start();
				}
				audioPlaying = true;
			} else {
				audioPlaying = false;
			}
		}
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	/**
	 * Runs controller.encrypt at each 8-byte block start, 0, 8, 16 and so on; callers pad with
	 * padPayload first so the last block is whole.
	 */
	protected byte[] encryptPayload(byte[] payload) {
		int pos = 0;
		while(payload.length>pos) {
			payload = controller.encrypt(payload, pos);
			pos +=8;
		}
		
		return payload;
	}

	public void setStatus(int status) {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "setStatus : " + status);
		this.status = status;
	}

	public void setPendingGroupId(String pendingGroupId) {
		this.pendingGroupId = pendingGroupId;		
	}

	protected byte[] padPayload(byte[] payload) {
		// pads with spaces up to a multiple of 8 bytes
		int remainder = payload.length % 8;
		// Example: 13 bytes leave remainder 5, so 3 spaces are appended for 16 bytes; a 16-byte
		// payload is returned itself, not copied.
		if (remainder != 0) {
			byte[] padded = new byte[payload.length + (8 - remainder)];
			for (int i = 0; i < payload.length; i++) {
				padded[i] = payload[i];
			}
			for (int i = payload.length; i < payload.length + (8 - remainder); i++) {
				padded[i] = 32;
			}
			return padded;
		}
		return payload;
	}

	public void setGroupStatus(int groupStatus) {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "setGroupStatus : " + groupStatus);
		this.groupStatus = groupStatus;
	}

	/**
	 * Writes the SDP describing this side's capture: a video block for announce types 1601 and
	 * 1602 and an audio block for 1600 and 1602, each chosen by the controller's encoding type.
	 * Frame sizes are swapped when the camera rotation is 90 or 270, so 640x480 at 90 gives
	 * framesize:480-640. An encoding type with no branch writes no block.
	 */
	String buildSdp(String configString, int deviceDegree) {
		StringBuffer buf = new StringBuffer();
		if(controller.announceAVType == 1601 || controller.announceAVType == 1602) {
			if (controller.videoEncodingType == 1) {
				buf.append("m=video 0 RTP/AVP 26").append("\r\n");
				buf.append("a=rtpmap:26 JPEG/90000").append("\r\n");
				if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					buf.append("a=fmtp:26 framesize:"+ controller.getVideoHeight() + "-" + controller.getVideoWidth()).append("\r\n");
				} else {
					buf.append("a=fmtp:26 framesize:"+ controller.getVideoWidth() + "-" + controller.getVideoHeight()).append("\r\n");
				}
			} else if (controller.videoEncodingType == 3) {
				buf.append("m=video 0 RTP/AVP 96").append("\r\n");
				buf.append("a=rtpmap:96 H264/90000").append("\r\n");
				if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) { 
					buf.append("a=fmtp:96 framesize:"+ controller.getVideoHeight() + "-" + controller.getVideoWidth()).append("\r\n");
				} else {
					buf.append("a=fmtp:96 framesize:"+ controller.getVideoWidth() + "-" + controller.getVideoHeight()).append("\r\n");
				}
				buf.append("a=fmtp:96 packetization-mode=1;profile-level-id=428028;sprop-parameter-sets=" + configString).append("\r\n");
			} else if (controller.videoEncodingType == 2) {
				buf.append("m=video 0 RTP/AVP 97").append("\r\n");
				buf.append("a=rtpmap:97 MP4V-ES/1000\r\n");
				if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) { 
					buf.append("a=fmtp:97 framesize:"+ controller.getVideoHeight() + "-" + controller.getVideoWidth()).append("\r\n");
				} else {
					buf.append("a=fmtp:97 framesize:"+ controller.getVideoWidth() + "-" + controller.getVideoHeight()).append("\r\n");
				}
				buf.append("b=AS:"+controller.getVideoBitrate()/1024).append("\r\n");
			}	
			
			// a=rotated is read back by parseSdpVideo; 0 degrees is left out, which the reader
			// also treats as 0.
			if(deviceDegree!=0) {
				buf.append("a=rotated:"+deviceDegree).append("\r\n");
			}
		}
		
		if(controller.announceAVType == 1600 || controller.announceAVType == 1602) {
			if (controller.audioEncodingType == 3) {
				buf.append("m=audio 0 RTP/AVP 113").append("\r\n");
				buf.append("a=rtpmap:113 AMR/"+controller.getAudioCaptrueSampleRate()).append("\r\n");
				buf.append("a=fmtp:113 octet-align=1").append("\r\n");
				buf.append("a=maxptime: 20").append("\r\n");
			} else if (controller.audioEncodingType == 4) {
				buf.append("m=audio 0 RTP/AVP 97").append("\r\n");
				buf.append("a=rtpmap:97 iLBC/8000").append("\r\n");
				buf.append("a=fmtp:97 mode=20").append("\r\n"); 
			} else if (controller.audioEncodingType == 5) {
				buf.append("m=audio 8008 RTP/AVP 97").append("\r\n");
				buf.append("a=rtpmap:97 speex/8000").append("\r\n"); 
				buf.append("a=fmtp:97 mode=3").append("\r\n"); 
			} else if (controller.audioEncodingType == 2) {
				buf.append("m=audio 0 RTP/AVP 14").append("\r\n");
				buf.append("a=rtpmap:14 mpa/8000/1").append("\r\n"); 
			}
			
			// For speex sending several frames per packet, ptime is 20 ms times the count: a count
			// of 3 gives a=ptime:60.
			if(Config.multiSendCntForAudio>1 && controller.audioEncodingType == 5) {
				buf.append("a=ptime:"+Config.multiSendCntForAudio*20).append("\r\n");
			}
		}
		return buf.toString();
	}

	/**
	 * Creates the audio histories, the outgoing and tick queues and, when multiSendCntForAudio is
	 * above 1, audioChunks; takes the RtspClient from config key RTSP; sets both statuses to
	 * unlocked. Must run before start and receive, which use these queues. Returns null.
	 */
	@Override
	public Map prepare(Map config) {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super prepare :" + controller);
		audioQueue = new LinkedList();
		groupAudioQueue = new LinkedList();
		if(Config.multiSendCntForAudio > 1) {
			audioChunks = new ArrayList();
		}
		rtsp = (RtspClient)config.get("RTSP");
		outQueue = new ReceiverQueue();
		queue = new ReceiverQueue();
		
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super prepare 2 : " + rtsp);
		
		status = PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED;
		groupStatus = PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED;
		return null;
	}

	/**
	 * Single entry point: event 255 is an incoming RTCP packet, 769 a play tick, 770 is ignored,
	 * 775 and 779 decoded audio, 776 decoded video, and any other event a command to send, cast to
	 * a byte so codes such as -108 survive. Every exception is logged and swallowed, so callers
	 * never see parse or send errors.
	 */
	@Override
	public void receive(byte[] buffer, int offset, int length, long presentationTime, int event, Object data) {
		try {
			if(event == 255) {
				handleReceivedMessage(parsePacket((RtcpPacket)data));
			} else if (event == 769) {
				if(queue!=null) {
					queue.push(new MediaFrame(null, offset, 0, event, 0L, null));
				}
			} else if (event != 770) {
				if (event == 775 || event == 779) {
					onAudioData(buffer, offset, length, presentationTime, event, data);
				} else if (event == 776) {
					onVideoData(buffer, offset, length, presentationTime, event, data);
				} else {
					sendMessage2((byte) event, (HashMap) data);
				}
			}
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), " error :" + e.getMessage(), e);
			}	
		}
	}

	/**
	 * Only logs; media is torn down in stop.
	 */
	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "release : ");
		}
	}

	/**
	 * Resets status, restarts the echo canceller, starts the RTCP loop thread if none runs, and
	 * for a PlayerController with sos model 400 and vox enabled starts audio capture at once.
	 */
	@Override
	public void start() {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super start : rtcpMessageThread : " + rtcpThread);

		setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED);
		
		startEchoCanceller();
		
		if (rtcpThread == null) {
			rtcpThread = new Thread(rtcpTask, getClass().getSimpleName()+"_Thread");
			rtcpThread.start();
		}
		
		if(controller instanceof PlayerController) {
			PlayerController sos = (PlayerController)controller;
			if(sos.getSosModel() == 400 && sos.isVoxEnabled()) {
				startAudioRecorder();	 
			}
		}
	}

	/**
	 * Stops the RTCP thread, then recorders and players under lock, clears the tick queue and
	 * resets counters, session ids, lock flags and both statuses before stopping the echo
	 * canceller.
	 */
	@Override
	public void stop() {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "stop RtcpMessageHandler: ");
		
		// Interrupt and join block the caller until the loop exits, so no message is handled while
		// the media below is torn down.
		if(rtcpThread!=null) {
			rtcpThread.interrupt();	
			try {
				rtcpThread.join();
			} catch (InterruptedException e) {
				if(Logger.isWarnEnabled())
					e.printStackTrace();
			}
			rtcpThread = null;
		}
		
		Logger.debug(getClass().getSimpleName(), "RtcpMessageHandler stop lock state : " + getStatus());
		synchronized(lock) {
			stopAudioRecorder();	
			stopAudioPlayer();
			stopVideoRecorder();
			stopVideoPlayer();
			stopGroupAudioPlayer();
			if(audioPlayer!=null) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
			}
		}
		
		if(queue!=null)
			queue.clear();
		
		retryCount = 0;
		errorCount = 0;
		requestingLock = false;
		unlockRequested = false;
		joinSessionId = 0;
		groupSessionId = 0;
		setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED);
		setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED);
		resetLockState();
		
		stopEchoCanceller();
		
		Logger.debug(getClass().getSimpleName(), "stop RtcpMessageHandler end ");
	}

	public int getGroupStatus() {
		return groupStatus;
	}

	/**
	 * Tears down group playback in dependency order: interrupt and join the play thread, stop the
	 * decoder, stop the player, then clear the controller player's fallback. It also clears
	 * audioPlaying, a flag shared with channel audio.
	 */
	protected void stopGroupAudioPlayer() {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopGroupAudioPlayer ");
		if(groupAudioPlayThread!=null) {
			groupAudioPlayThread.interrupt();
			try {
				groupAudioPlayThread.join();
			} catch (InterruptedException e) {
				if(Logger.isWarnEnabled())
					e.printStackTrace();
			}
			groupAudioPlayThread = null;
		}		
		if(groupAudioDecoder!=null) {
			groupAudioDecoder.stop();
			groupAudioDecoder.release();
			groupAudioDecoder = null;
		}
		if(groupAudioPlayer!=null) {
			groupAudioPlayer.stop();
			groupAudioPlayer.release();
			groupAudioPlayer = null;
		}
		
		if(DeviceCharacteristicHandler.isAudioTrackMixing() && controller.getAudioPlayer()!=null) {
			controller.getAudioPlayer().setFallbackReceiver(null);
		}
		
		audioPlaying = false;
		Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopAudioPlayer end");
	}

	public String getGroupLockerId() {
		return groupLockerId;
	}

	protected abstract SurfaceHolder getSurfaceHolder();

	public boolean isVideoReceived() {
		return videoReceived;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Stops and drops the controller's echo canceller, only when cancellation is enabled.
	 */
	protected void stopEchoCanceller() {
		Logger.debug(getClass().getSimpleName(), "RtcpMessageHandler - stopEchoCanceller controller.enableAudioEchoCancellation : " + controller.enableAudioEchoCancellation);
		if (controller.enableAudioEchoCancellation && controller.getEchoCanceller() != null) {
			controller.getEchoCanceller().stop();
			controller.getEchoCanceller().release();
			controller.setEchoCanceller(null);
		}
		Logger.debug(getClass().getSimpleName(), "RtcpMessageHandler - stopEchoCanceller end");
	}

	/**
	 * Stops and releases capture and the echo canceller, then, when the controller reports the
	 * channel locked by this user and recording is off, sends a release: event -108 with the group
	 * session id while a group lock is pending, event 22 otherwise. Does nothing when no recorder
	 * runs.
	 */
	public void stopAudioRecorder()  {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopAudioRecorder :Config.announceAVType=" + controller.announceAVType + ":audioRecorder=" + audioRecorder);
		if (audioRecorder != null) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "stopAudioRecorder and releaseRecorder");  	
			audioRecorder.stop();
			audioRecorder.release();
			audioRecorder = null;
			
			stopEchoCanceller();

			if (controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME && !isRecording()) {
				Map data = new HashMap();
				data.put("SenderID", controller.getUserId());
				data.put("SenderName", controller.getUserName());
				if(groupLockPending) {
					data.put("GroupSessionID", groupSessionId);
					receive(null, 0, 0, 0L, -108, data);
				} else {
					receive(null, 0, 0, 0L, 22, data);	
				}
			}			
		}   
	}

	/**
	 * For announce types 1601 and 1602 opens the current camera and starts a capturer: type 1
	 * feeds this handler directly, types 2 and 3 go through a VideoEncoder. Returns the config map
	 * given to prepare, or null when video is not announced.
	 */
	protected Map startVideoRecorder() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: startVideoRecorder : videoEncodingType=" + controller.audioEncodingType + " : Config.announceAVType=" + controller.announceAVType + ":status" + getStatus());
		}
	
		HashMap configMap;
		if (controller.announceAVType != 1601 && controller.announceAVType != 1602) {
			configMap = null;
		} else {
			camera = controller.setCamera(controller.getCurrentCamera());
			configMap = new HashMap();
			if (controller.videoEncodingType == 1) {
				videoRecorder = VideoCapturer.create(this, camera, controller, true, controller.getVideoWidth(), controller.getVideoHeight(), controller.getCameraRotation());
			} else if (controller.videoEncodingType == 2) {
				videoRecorder = VideoCapturer.create(new VideoEncoder(this, controller, true), camera, controller, true, controller.getVideoWidth(), controller.getVideoHeight(), controller.getCameraRotation());
			} else if (controller.videoEncodingType == 3) {
				videoRecorder = VideoCapturer.create(new VideoEncoder(this, controller, true), camera, controller, true, controller.getVideoWidth(), controller.getVideoHeight(), controller.getCameraRotation());
			}
			configMap.put(1402, controller.getModeHwCodec());
			videoRecorder.prepare(configMap);
			videoRecorder.start();
		}
		return configMap;
	}

	/**
	 * Releases the capturer and camera if one runs; the last capture timestamp is reset even when
	 * none does.
	 */
	protected void stopVideoRecorder() {
		Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopVideoRecorder videoRecorder : " + videoRecorder);
		if(videoRecorder!=null) {
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "stopVideoRecorder");
			videoRecorder.stop();
			videoRecorder.release();
			videoRecorder = null;
			controller.releaseCamera();
		}		
		controller.lastVideoCaptureTimeStamp = 0L;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	/**
	 * For video announce types other than type 1, returns the map a VideoEncoder fills in prepare;
	 * the encoder is released at once, so only its map is kept. Returns null otherwise.
	 */
	protected Map createVideoConfigMap() {
		HashMap configMap = null;
		if(controller.announceAVType == 1601 || controller.announceAVType == 1602) {
			HashMap encoderConfig = new HashMap();
			if(controller.videoEncodingType != 1) {
				Receiver downstream = new VideoEncoder(this, controller, true);
				downstream.prepare(encoderConfig);
				downstream.release();
				configMap = encoderConfig;
			}
		}
		return configMap;
	}

	public Handler getUiHandler() {
		return uiHandler;
	}

	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}

	/**
	 * Channel counterpart of stopGroupAudioPlayer, with the same thread, decoder and player order.
	 */
	protected void stopAudioPlayer() {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopAudioPlayer ");
		if(audioPlayThread!=null) {
			audioPlayThread.interrupt();
			try {
				audioPlayThread.join();
			} catch (InterruptedException e) {
				if(Logger.isWarnEnabled())
					e.printStackTrace();
			}
			audioPlayThread = null;
		}		
		if(audioDecoder!=null) {
			audioDecoder.stop();
			audioDecoder.release();
			audioDecoder = null;
		}
		
		if(audioPlayer!=null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
		
		if(DeviceCharacteristicHandler.isAudioTrackMixing() && controller.getAudioPlayer()!=null) {
			controller.getAudioPlayer().setFallbackReceiver(null);
		}
		
		audioPlaying = false;		
		Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopAudioPlayer end");
	}

	public AudioPlayer getGroupAudioPlayer() {
		return groupAudioPlayer;
	}

	public int getStatus() {
		return status;
	}

	public String getLockerId() {
		return lockerId;
	}

	/**
	 * Stops the video thread and decoder; the VideoPlayer itself is kept so startVideoPlayer can
	 * reuse it with a new surface.
	 */
	protected void stopVideoPlayer() {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopVideoPlayer ");
		if(videoPlayThread!=null) {
			videoPlayThread.interrupt();
			try {
				videoPlayThread.join();
			} catch (InterruptedException e) {
				if(Logger.isWarnEnabled())
					e.printStackTrace();
			}
			videoPlayThread = null;
		}
		if(videoDecoder!=null) {
			videoDecoder.stop();
			videoDecoder.release();
			videoDecoder = null;
		}
		videoPlaying = false;
		Logger.debug(getClass().getSimpleName(), "" + getClass().getSimpleName() + ":: stopVideoPlayer end");
	}

	public String getLockerName() {
		return lockerName;
	}

	/**
	 * Clears the pending group id and the group lock flag; status values are left as they are.
	 */
	public void resetLockState() {
		pendingGroupId = "";
		groupLockPending = false;		
	}

	/**
	 * Replaces any echo canceller with a newly prepared and started one, only when cancellation is
	 * enabled.
	 */
	protected void startEchoCanceller() {
		Logger.debug(getClass().getSimpleName(), "RtcpMessageHandler - startEchoCanceller controller.enableAudioEchoCancellation : " + controller.enableAudioEchoCancellation);
		if(controller.enableAudioEchoCancellation) {
			if(controller.getEchoCanceller()!=null) {
				controller.getEchoCanceller().stop();
				controller.getEchoCanceller().release();
				controller.setEchoCanceller(null);
			}
			controller.setEchoCanceller(new EchoCanceller(null, controller));
			controller.getEchoCanceller().prepare(null);
			controller.getEchoCanceller().start();
		}
	}

	/**
	 * For announce types 1600 and 1602 restarts the echo canceller and starts a capturer that
	 * sends into this handler. Error E0040 from start tears the capturer down and reports to the
	 * controller; other failures are only printed, leaving audioRecorder set.
	 */
	public void startAudioRecorder() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "startAudioRecorder : audioEncodingType=" + controller.audioEncodingType);
		}
		if (controller.announceAVType == 1600 || controller.announceAVType == 1602) {
			startEchoCanceller();
			
			HashMap audioRecorderMap = new HashMap();
			audioRecorder = CaptureFactory.createCapturer(this, controller, true, audioRecorderMap);
	
			try {							
				audioRecorder.start();
			} catch (PoaException e) { 
				if ("E0040".equals(e.errorObject.errorCode)) {	
					audioRecorder.stop();
					audioRecorder.release();
					audioRecorder = null;
					controller.onError(e);
				}
			} catch (Exception e) {
				if (Logger.isWarnEnabled()) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getGroupLockerName() {
		return groupLockerName;
	}

	/**
	 * Callback for size changes; handleReceivedMessage calls it with id 0 and a map holding width,
	 * height, ts and vCodecInfo.
	 */
	public interface DataListener {
	    int NONE = 0;

	    void onEvent(int id, Map params);
	}

	// Thread playing audio
	public static class AudioPlayThread extends Thread {
	    /**
	     * Plays channel audio one frame per tick: each take on the owner's queue, filled by
	     * receive event 769, releases one frame from the player's decoded queue, or a silent tick
	     * when none is ready. Outside sos model 400 it also keeps the played-time history and
	     * drops frames to catch up when they pile up.
	     */
	    final RtcpMessageHandler owner;
	    boolean stopped = false;
	    int sampleCount = 0;
	    /**
	     * Frames counted as played; higher counts make the catch-up rule drop frames sooner.
	     */
	    int frameCount = 0;
	    MediaFrame lastPacket = null;

	    public AudioPlayThread(RtcpMessageHandler handler) {
	        this.owner = handler;
	    }

	    /**
	     * Handles a tick with nothing to play: records the time, dropping the oldest entry once
	     * the history exceeds the controller's limit, resets audioCount, lets the player note the
	     * start and reports the silence buffer to the render listener.
	     */
	    private void reportPlayed() {
	        if (this.owner.controller.getSosModel() != 400) {
	            if (this.owner.audioQueue.size() > this.owner.controller.getDummyAudioPlayedHistoryLimit()) {
	                this.owner.audioQueue.poll();
	            }

	            this.owner.audioQueue.add(System.currentTimeMillis());
	            ++this.frameCount;
	            this.owner.audioCount = 0;
	        }

	        this.owner.getAudioPlayer().onStart();
	        if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
	            this.owner.statistics.updateStatistics(1208, null);
	        }

	        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getAudioPlayer().getSilenceBuffer(), 0, this.owner.getAudioPlayer().getSilenceBuffer().length, this.owner.getAudioPlayer().elapsedTime, 1);
	        }

	    }

	    /**
	     * Sets the flag as well as interrupting, so the loop ends even if the interrupt status is
	     * cleared elsewhere.
	     */
	    public void stopThread() {
	        this.interrupt();
	        this.stopped = true;
	    }

	    @Override
	    public void run() {
	        if (Logger.isDebugEnabled()) {
	            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread start audioPlayThread : " + this.owner.audioPlayThread + " audioPlayThread interrupt : " + this.owner.audioPlayThread.isInterrupted());
	        }

	        try {
	            while (this.owner.audioPlayThread != null && !this.owner.audioPlayThread.isInterrupted() && !this.stopped) {
	                // Waits for the next play tick; take() returns null only on interrupt, which ends
	                // playback through the quiet InterruptedException catch below.
	                if (this.owner.queue.take() == null) {
	                    throw new InterruptedException();
	                }

	                // The tick itself carries no audio; the frame comes from the player's decoded
	                // queue.
	                MediaFrame packet = this.owner.getAudioPlayer().queue.poll();
	                if (packet == null) {
	                    this.reportPlayed();
	                } else {
	                    long previousTimestamp = this.owner.getAudioPlayer().elapsedTime;
	                    int skip;
	                    int result;
	                    if (this.owner.controller.getSosModel() != 400) {
	                        // Catch-up applies only when frames were played before, some since the
	                        // last skip, and more are queued. The more frames played, the shorter
	                        // the streak that triggers a skip: above 150 always, 101 to 150 after
	                        // 2, and 10 or fewer after 9. Example: frameCount 40 with audioCount 4
	                        // gives skip 1.
	                        if (this.frameCount > 0 && this.owner.audioCount > 0 && this.owner.getAudioPlayer().queue.size() > 0) {
	                            if (this.frameCount > 150) {
	                                skip = 1;
	                            } else if (this.frameCount > 100) {
	                                skip = this.owner.audioCount > 1 ? 1 : 0;
	                            } else if (this.frameCount > 50) {
	                                skip = this.owner.audioCount > 2 ? 1 : 0;
	                            } else if (this.frameCount > 30) {
	                                skip = this.owner.audioCount > 3 ? 1 : 0;
	                            } else if (this.frameCount > 20) {
	                                skip = this.owner.audioCount > 5 ? 1 : 0;
	                            } else if (this.frameCount > 15) {
	                                skip = this.owner.audioCount > 6 ? 1 : 0;
	                            } else if (this.frameCount > 10) {
	                                skip = this.owner.audioCount > 7 ? 1 : 0;
	                            } else {
	                                skip = this.owner.audioCount > 8 ? 1 : 0;
	                            }

	                            // A skip replaces the current frame with the next one and removes
	                            // audioCount history entries, so the latency audit sees the
	                            // shortened backlog.
	                            if (skip != 0) {
	                                MediaFrame nextPacket;
	                                if ((nextPacket = this.owner.getAudioPlayer().queue.poll()) != null) {
	                                    --this.frameCount;

	                                    for (skip = 0; skip < this.owner.audioCount; ++skip) {
	                                        this.owner.audioQueue.poll();
	                                    }

	                                    this.owner.audioCount = 0;
	                                    this.lastPacket = nextPacket;
	                                    packet = nextPacket;
	                                }
	                            }

	                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.audioQueue, this.owner.getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED);
	                        }

	                        // With the next test, this leaves elapsedTime equal to the packet's
	                        // timestamp whenever they differ.
	                        if (previousTimestamp > packet.timeStamp) {
	                            this.owner.getAudioPlayer().elapsedTime = packet.timeStamp;
	                        }

	                        if (packet.timeStamp > this.owner.getAudioPlayer().elapsedTime) {
	                            this.owner.getAudioPlayer().elapsedTime = packet.timeStamp;
	                        }

	                        // A timestamp jump larger than one frame counts the missing frames as
	                        // skipped: a jump of 480 with frame size 160 removes 3 from frameCount
	                        // and 3 history entries.
	                        if (this.owner.getAudioPlayer().getAudioFrameSize() < packet.timeStamp - previousTimestamp) {
	                            skip = (int) ((packet.timeStamp - previousTimestamp) / this.owner.getAudioPlayer().getAudioFrameSize());
	                            this.frameCount -= skip;

	                            for (result = 0; result < skip; ++result) {
	                                this.owner.audioQueue.poll();
	                            }

	                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.audioQueue, this.owner.getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED);
	                        }

	                        ++this.owner.audioCount;
	                    }

	                    // With mixing under sos model 200 or 210, a PlayerController hands frames
	                    // to the controller's player to mix; in every other case this player
	                    // writes them.
	                    if (DeviceCharacteristicHandler.isAudioTrackMixing()) {
	                        if (this.owner.controller.getSosModel() != 200 && this.owner.controller.getSosModel() != 210) {
	                            result = this.owner.getAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                        } else if (this.owner.controller instanceof PlayerController) {
	                            if (this.owner.controller != null && this.owner.controller.getAudioPlayer() != null) {
	                                result = this.owner.controller.getAudioPlayer().enqueueFrame(packet);
	                            } else {
	                                result = 0;
	                            }
	                        } else {
	                            result = this.owner.getAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                        }
	                    } else {
	                        result = this.owner.getAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                    }

	                    // Result 0 reports the frame as rendered; -2 reports silence when the
	                    // controller is unmuted with call state 0, and the frame otherwise.
	                    // PlayerController listeners get the overload with track argument 1.
	                    if (this.owner.controller instanceof PlayerController) {
	                        if (result == 0) {
	                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 1);
	                            }
	                        } else if (result == -2) {
	                            if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
	                                if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                    this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getAudioPlayer().getSilenceBuffer(), 0, this.owner.getAudioPlayer().getSilenceBuffer().length, packet.timeStamp, 1);
	                                }
	                            } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 1);
	                            }
	                        }
	                    } else if (result == 0) {
	                        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
	                        }
	                    } else if (result == -2) {
	                        if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
	                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getAudioPlayer().getSilenceBuffer(), 0, this.owner.getAudioPlayer().getSilenceBuffer().length, packet.timeStamp);
	                            }
	                        } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
	                        }
	                    }

	                    if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
	                        this.owner.statistics.updateStatistics(1206, null);
	                    }
	                }
	            }
	        } catch (InterruptedException e) {
	            if (Logger.isDebugEnabled()) {
	                Logger.debug(this.getClass().getSimpleName(), "audioPlayThread interrupted ");
	            }
	        } catch (Exception e) {
	            if (Logger.isErrorEnabled()) {
	                Logger.error(this.getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
	            }
	        }

	        // On exit, for any reason, the download latency is reported as 0.
	        if (this.owner.controller.getOnDownloadNetworkLatencyChangedListener() != null) {
	            this.owner.controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0.0F);
	        }

	        if (Logger.isDebugEnabled()) {
	            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread end");
	        }

	    }
	}

	// Thread playing audio
	public static class SecondaryAudioPlayThread extends Thread {
	    /**
	     * Same pacing and catch-up as AudioPlayThread but for group audio, using groupAudioQueue,
	     * groupAudioCount, the group player and track argument 2. It takes ticks from the same
	     * owner.queue, so while both threads run each tick wakes only one of them.
	     */
	    final RtcpMessageHandler owner;
	    boolean stopped = false;
	    int sampleCount = 0;
	    int frameCount = 0;
	    MediaFrame lastPacket = null;

	    public SecondaryAudioPlayThread(RtcpMessageHandler handler) {
	        this.owner = handler;
	    }

	    private void reportPlayed() {
	        if (this.owner.controller.getSosModel() != 400) {
	            if (this.owner.groupAudioQueue.size() > this.owner.controller.getDummyAudioPlayedHistoryLimit()) {
	                this.owner.groupAudioQueue.poll();
	            }

	            this.owner.groupAudioQueue.add(System.currentTimeMillis());
	            ++this.frameCount;
	            this.owner.groupAudioCount = 0;
	        }

	        this.owner.getGroupAudioPlayer().onStart();
	        if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
	            this.owner.statistics.updateStatistics(1208, null);
	        }

	        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getGroupAudioPlayer().getSilenceBuffer(), 0, this.owner.getGroupAudioPlayer().getSilenceBuffer().length, this.owner.getGroupAudioPlayer().elapsedTime, 2);
	        }

	    }

	    public void stopThread() {
	        this.interrupt();
	        this.stopped = true;
	    }

	    @Override
	    public void run() {
	        if (Logger.isDebugEnabled()) {
	            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread start audioPlayThread : " + this.owner.groupAudioPlayThread + " audioPlayThread interrupt : " + this.owner.groupAudioPlayThread.isInterrupted());
	        }

	        try {
	            while (this.owner.groupAudioPlayThread != null && !this.owner.groupAudioPlayThread.isInterrupted() && !this.stopped) {
	                // Waits for the next play tick; an interrupt exits through the quiet
	                // InterruptedException catch, not the error log.
	                if (this.owner.queue.take() == null) {
	                    throw new InterruptedException();
	                }

	                MediaFrame packet = this.owner.getGroupAudioPlayer().queue.poll();
	                if (packet == null) {
	                    this.reportPlayed();
	                } else {
	                    long previousTimestamp = this.owner.getGroupAudioPlayer().elapsedTime;
	                    int skip;
	                    int result;
	                    if (this.owner.controller.getSosModel() != 400) {
	                        if (this.frameCount > 0 && this.owner.groupAudioCount > 0 && this.owner.getGroupAudioPlayer().queue.size() > 0) {
	                            if (this.frameCount > 150) {
	                                skip = 1;
	                            } else if (this.frameCount > 100) {
	                                skip = this.owner.groupAudioCount > 1 ? 1 : 0;
	                            } else if (this.frameCount > 50) {
	                                skip = this.owner.groupAudioCount > 2 ? 1 : 0;
	                            } else if (this.frameCount > 30) {
	                                skip = this.owner.groupAudioCount > 3 ? 1 : 0;
	                            } else if (this.frameCount > 20) {
	                                skip = this.owner.groupAudioCount > 5 ? 1 : 0;
	                            } else if (this.frameCount > 15) {
	                                skip = this.owner.groupAudioCount > 6 ? 1 : 0;
	                            } else if (this.frameCount > 10) {
	                                skip = this.owner.groupAudioCount > 7 ? 1 : 0;
	                            } else {
	                                skip = this.owner.groupAudioCount > 8 ? 1 : 0;
	                            }

	                            if (skip != 0) {
	                                MediaFrame nextPacket;
	                                if ((nextPacket = this.owner.getGroupAudioPlayer().queue.poll()) != null) {
	                                    --this.frameCount;

	                                    for (skip = 0; skip < this.owner.groupAudioCount; ++skip) {
	                                        this.owner.groupAudioQueue.poll();
	                                    }

	                                    this.owner.groupAudioCount = 0;
	                                    this.lastPacket = nextPacket;
	                                    packet = nextPacket;
	                                }
	                            }

	                            // Latency is audited as locked only while the group is locked.
	                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.groupAudioQueue, this.owner.getGroupStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED);
	                        }

	                        if (previousTimestamp > packet.timeStamp) {
	                            this.owner.getGroupAudioPlayer().elapsedTime = packet.timeStamp;
	                        }

	                        if (packet.timeStamp > this.owner.getGroupAudioPlayer().elapsedTime) {
	                            this.owner.getGroupAudioPlayer().elapsedTime = packet.timeStamp;
	                        }

	                        if (this.owner.getGroupAudioPlayer().getAudioFrameSize() < packet.timeStamp - previousTimestamp) {
	                            skip = (int) ((packet.timeStamp - previousTimestamp) / this.owner.getGroupAudioPlayer().getAudioFrameSize());
	                            this.frameCount -= skip;

	                            for (result = 0; result < skip; ++result) {
	                                this.owner.groupAudioQueue.poll();
	                            }

	                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.groupAudioQueue, this.owner.getGroupStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED);
	                        }

	                        ++this.owner.groupAudioCount;
	                    }

	                    if (DeviceCharacteristicHandler.isAudioTrackMixing()) {
	                        if (this.owner.controller.getSosModel() != 200 && this.owner.controller.getSosModel() != 210) {
	                            result = this.owner.getGroupAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                        } else if (this.owner.controller instanceof PlayerController) {
	                            if (this.owner.controller != null && this.owner.controller.getAudioPlayer() != null) {
	                                result = this.owner.controller.getAudioPlayer().enqueueFrame(packet);
	                            } else {
	                                result = 0;
	                            }
	                        } else {
	                            result = this.owner.getGroupAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                        }
	                    } else {
	                        result = this.owner.getGroupAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                    }

	                    if (this.owner.controller instanceof PlayerController) {
	                        if (result == 0) {
	                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 2);
	                            }
	                        } else if (result == -2) {
	                            if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
	                                if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                    this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getGroupAudioPlayer().getSilenceBuffer(), 0, this.owner.getGroupAudioPlayer().getSilenceBuffer().length, packet.timeStamp, 2);
	                                }
	                            } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 2);
	                            }
	                        }
	                    } else if (result == 0) {
	                        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
	                        }
	                    } else if (result == -2) {
	                        if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
	                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getGroupAudioPlayer().getSilenceBuffer(), 0, this.owner.getGroupAudioPlayer().getSilenceBuffer().length, packet.timeStamp);
	                            }
	                        } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
	                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
	                        }
	                    }

	                    if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
	                        this.owner.statistics.updateStatistics(1206, null);
	                    }
	                }
	            }
	        } catch (InterruptedException e) {
	            if (Logger.isDebugEnabled()) {
	                Logger.debug(this.getClass().getSimpleName(), "audioPlayThread interrupted ");
	            }
	        } catch (Exception e) {
	            if (Logger.isErrorEnabled()) {
	                Logger.error(this.getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
	            }
	        }

	        if (this.owner.controller.getOnDownloadNetworkLatencyChangedListener() != null) {
	            this.owner.controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0.0F);
	        }

	        if (Logger.isDebugEnabled()) {
	            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread end");
	        }

	    }
	}

	/**
	 * Renders decoded video from the player's queue, timed by AvSync against audio, and for codec
	 * 1 also copies each rendered bitmap's pixels to the render listener.
	 */
	public static class VideoPlayThread extends Thread {
	    final RtcpMessageHandler owner;
	    private boolean stopped = false;
	    /**
	     * Wall clock and timestamp of the first frame, -1 until it arrives; together they anchor
	     * AvSync for the whole life of the thread.
	     */
	    long startTime = -1L;
	    long basePts = -1L;
	    AvSync renderer = new AvSync();
	    Object lock = new Object();

	    /**
	     * Empty, so the timing anchors keep their values.
	     */
	    public void reset() {
	    }

	    public VideoPlayThread(RtcpMessageHandler handler) {
	        this.owner = handler;
	    }

	    public void stopThread() {
	        this.interrupt();
	        this.stopped = true;
	    }

	    @Override
	    public void run() {
	        Logger.debug(this.getClass().getSimpleName(), "VideoPlayThread start");

	        try {
	            while (this.owner.videoPlayThread != null && !this.owner.videoPlayThread.isInterrupted() && !this.stopped) {
	                MediaFrame packet;
	                // poll does not wait, so an empty queue makes the loop check again at once.
	                if ((packet = this.owner.videoPlayer.queue.poll()) != null) {
	                    if (this.startTime == -1L) {
	                        this.startTime = System.currentTimeMillis();
	                        this.basePts = packet.timeStamp;
	                    }

	                    // AvSync gets the audio state, both clock rates and the first-frame
	                    // anchors for each frame before it is written.
	                    this.renderer.syncPlayback(packet, this.owner.audioPlaying, this.owner.videoPlayer, this.owner.audioPlayer, this.owner.controller.playerVideoInfo.clockRate, this.owner.audioSampleRate, this.startTime, this.basePts, this.lock, this.owner.isVideoReceived(), this.owner.controller.playSyncMode);
	                    this.owner.videoPlayer.writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
	                    // Only codec 1 frames are copied back out to the listener.
	                    if (this.owner.controller.getOnTrackDataRenderedListener() != null && this.owner.controller.playerVideoInfo.codec == 1) {
	                        Bitmap bitmap;
	                        if ((bitmap = this.owner.videoPlayer.getLastFrame()) != null) {
	                            int byteCount;
	                            // getByteCount exists from API level 12; older releases use row
	                            // bytes times height, e.g. 2560 * 480 = 1,228,800 for 640x480 at 4
	                            // bytes per pixel.
	                            if (Build.VERSION.SDK_INT >= 12) {
	                                byteCount = bitmap.getByteCount();
	                            } else {
	                                byteCount = bitmap.getRowBytes() * bitmap.getHeight();
	                            }

	                            // The buffer is reused across frames and reallocated only when the
	                            // size changes.
	                            if (this.owner.frameBuffer == null || this.owner.frameBufferSize != byteCount) {
	                                this.owner.frameBuffer = ByteBuffer.allocate(byteCount);
	                                this.owner.frameBufferSize = byteCount;
	                            }

	                            // copyPixelsToBuffer advances the position, so it is set back to 0
	                            // before the backing array is handed out; the listener gets that
	                            // shared array, which the next frame overwrites.
	                            bitmap.copyPixelsToBuffer(this.owner.frameBuffer);
	                            ((Buffer) this.owner.frameBuffer).position(0);
	                            byte[] pixels = this.owner.frameBuffer.array();
	                            // As in handleReceivedMessage, only a controller whose direct
	                            // superclass is named PlayerController gets the overload with
	                            // track argument 1.
	                            if (this.owner.controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25, pixels, 0, pixels.length, packet.timeStamp, 1);
	                            } else {
	                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25, pixels, 0, pixels.length, packet.timeStamp);
	                            }
	                        }
	                    }
	                }
	            }
	        } catch (Exception e) {
	            if (Logger.isErrorEnabled()) {
	                Logger.error(this.getClass().getSimpleName(), "exception in videoPlayThread " + e.getMessage(), e);
	            }
	        }

	        // On exit the download latency is reported as 0.
	        if (this.owner.controller.getOnDownloadNetworkLatencyChangedListener() != null) {
	            this.owner.controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0.0F);
	        }

	        Logger.debug(this.getClass().getSimpleName(), "VideoPlayThread end");
	    }
	}
}
