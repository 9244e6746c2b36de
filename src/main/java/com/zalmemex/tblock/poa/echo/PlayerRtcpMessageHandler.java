/*
 * Sends captured audio and video over the channel as fixed-size packets, and reacts to lock and
 * stop messages from the other side. Video frames from onVideoData are either handed to the
 * AudioSender or cut by handleFrameChunks into chunks that handleBuffer packetizes. Audio from
 * onAudioData is packetized one frame at a time or batched in pendingVoice, then thinned by a VBR
 * step. Every built packet goes onto outQueue, but only while this user holds the channel or group
 * lock. startAudioRecorder must run before audio flows, because it creates the packetizer that
 * onAudioData ticks after each send.
 */
package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.media.AudioFormat;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.Config;
import com.zalmemex.tblock.poa.core.BufferProcessor;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.AudioSender;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each packetizeMessage and parsePacket override lets the superclass try first and only handles
 * what the superclass returns null for; handleReceivedMessage always runs the superclass first and
 * then adds its own handling.
 */
public class PlayerRtcpMessageHandler extends RtcpMessageHandler implements BufferProcessor {

	/**
	 * Holds the wall-clock time in ms taken just before the latest audio packet is pushed onto
	 * outQueue.
	 */
	private long lastSendTime;
	/**
	 * Bytes kept free in each 1386-byte packet. The AudioSender gets the same value so its chunks
	 * match handleBuffer's.
	 */
	int headerLength = 8;
	/**
	 * Created fresh by each startAudioRecorder with this handler as its BufferProcessor.
	 * onVideoData starts or flushes it with frames, and onAudioData calls tick on it after each
	 * queued audio packet.
	 */
	AudioSender packetizer;
	/**
	 * Counts consecutive 22-byte audio payloads within the current VBR round; it is reset to 0
	 * when a packet is sent or when a packet of another length arrives.
	 */
	int vbrCount = 0;
	/**
	 * Sets how many 22-byte packets are dropped per one sent. It doubles after each send (1, 2, 4,
	 * 8) and drops back to 1 when it reaches 16.
	 */
	int vbrLevel = 1;
	/**
	 * Holds the audio payload maps waiting for a batch. Batch types 38, 36 and 35 all share this
	 * one list, so every access is done under synchronized(this).
	 */
	List<Map> pendingVoice = new ArrayList<Map>();

	public PlayerRtcpMessageHandler(Handler handler, Controller controller) {
		super(handler, controller);
	}

	/**
	 * Walks the frame by calling handleBuffer repeatedly and advancing by the size it returns.
	 * Example: with headerLength 8 the chunk cap is 1378, so a 3000-byte frame goes out as 1378,
	 * 1378 and 244 bytes, and only the 244-byte chunk gets flag 1. A zero-length frame sends
	 * nothing.
	 */
	private void handleFrameChunks(MediaFrame frame) {
		int chunkOffset = 0;
		int remain = frame.length;
		boolean isFirstChunk = true;
		while (remain > 0) {
			int sentLength = handleBuffer(frame, chunkOffset, isFirstChunk);
			chunkOffset += sentLength;
			remain -= sentLength;
			// Only the first call may encrypt, because that call replaces frame.data as a whole.
			isFirstChunk = false;
		}
	}

	/**
	 * Returns the chunk size even when the packet is not queued, so the loop in handleFrameChunks
	 * always advances through the frame.
	 */
	@Override
	public int handleBuffer(MediaFrame buffer, int offset, boolean isFirstChunk) {

		boolean isLastPacket = false;
		int size = 0;
		Map payload = new HashMap();

		size = buffer.length - offset;

		// The chunk size is capped at 1386 minus headerLength. A chunk is marked last only when
		// fewer bytes than that cap remain.
		if (size >= (1386 - headerLength)) {
			size = (1386 - headerLength);
		} else {
			isLastPacket = true;
		}
		if (isFirstChunk == true && controller.enableDataEncryption == true) {
			// Replaces the frame's data array with the encrypted copy, starting at buffer.offset.
			// Later chunks of the same frame then slice that encrypted array.
			buffer.data = controller.encrypt(buffer.data, buffer.offset);
		}

		payload.put("VideoPacket", buffer.data);
		payload.put("PacketSize", size);
		// Absolute position in the data array: the frame's own start plus how far this chunk is
		// into the frame.
		payload.put("PacketOffset", buffer.offset + offset);
		payload.put("TS", Long.toString(buffer.timeStamp));
		// the last chunk of a frame carries flag 1
		RtcpPacket packet = packetizeMessage((byte) 39, payload, isLastPacket ? 1 : 0);

		// The chunk is queued only when rtsp exists, a packet was built, the channel is LOCKED,
		// and this user is the locker. Otherwise it is dropped.
		if (rtsp != null && packet != null && getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED && lockerId.equals(controller.getUserId())) {
			synchronized (this) {
				long timestamp = System.currentTimeMillis();
				// The packet travels in the object slot of a MediaFrame that has no data of its
				// own.
				outQueue.push(new MediaFrame(null, 0, 0, 776, 0, packet));
				// The second argument is true here for video and false in onAudioData. The
				// timestamp is taken before the push.
				controller.auditUploadNetworkLatencyRate(timestamp, true);
			}
		}

		return size;
	}

	@Override
	protected RtcpPacket packetizeMessage(byte payloadType, Map payload, int flag) {
		RtcpPacket packet = null;

		packet = super.packetizeMessage(payloadType, payload, flag);

		if (packet != null) return packet;

		try {
			ByteBuffer buffer = null;
			if (payloadType == 17) {
				// lock channel
				if (getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED) {
					if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL");

					// VideoInfo Setting
					String sdp = "";
					// The SDP stays empty when the map or its decoder configuration is missing.
					Map videoInfo = createVideoConfigMap();
					if (videoInfo != null && videoInfo.get("videoDecoderConfiguration") != null) {
						sdp = (String)videoInfo.get("videoDecoderConfiguration");
						Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : " + sdp);
					}

					VideoInfo videoEncodingInfo =  new VideoInfo();
					AudioInfo audioEncodingInfo = new AudioInfo();

					// Codec 0 leaves VideoInfo at its defaults. Codecs 1 and 3 use clock rate
					// 90000, and only 3 also converts the SDP into codec info. Codec 2 converts
					// the "videoConfig" entry instead and uses clock rate 1000.
					if (controller.videoEncodingType != 0) {
						videoEncodingInfo.codec = controller.videoEncodingType;
						videoEncodingInfo.width = controller.getVideoWidth();
						videoEncodingInfo.height = controller.getVideoHeight();

						if (controller.videoEncodingType == 1 || controller.videoEncodingType == 3) {
							if (controller.videoEncodingType == 3) {
								videoEncodingInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(sdp);
								videoEncodingInfo.codecInfoLen = videoEncodingInfo.codecInfo.length;
							}
							videoEncodingInfo.clockRate = 90000;
						}
						else if (controller.videoEncodingType == 2) {
							String videoConfig = (String)videoInfo.get("videoConfig");
							if (videoConfig != null) {
								videoEncodingInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoConfig);
								videoEncodingInfo.codecInfoLen = videoEncodingInfo.codecInfo.length;
							}
							videoEncodingInfo.clockRate = 1000;
						}
					}
					// AudioInfo Setting
					if (controller.audioEncodingType != 0) {
						audioEncodingInfo.codec = controller.audioEncodingType;

						// Channels are left unset for any channel configuration other than mono or
						// stereo.
						if (controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_MONO) {
							audioEncodingInfo.channels = 1;
						} else if (controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_STEREO) {
							audioEncodingInfo.channels = 2;
						}

						audioEncodingInfo.sampleRate = controller.getAudioCaptrueSampleRate();
						audioEncodingInfo.bitPerSample = controller.getAudioCaptureBitPerSample();
					}

					// The controller gets the capture settings before the status moves to LOCKING.
					controller.setCaptureInfoSetting(videoEncodingInfo, audioEncodingInfo);
					setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING);


					String senderId = (String) payload.get("SenderID");
					String senderName = (String) payload.get("SenderName");

					if (payload.get("isVox") != null) {
						voxMode = (Boolean) payload.get("isVox");
					}

					if (senderId == null) {
						senderId = "";
					}

					if (senderName == null) {
						senderName = "";
					}

					int rotation = controller.getCameraRotation();
					// The front camera adds 180 degrees and wraps, so 270 becomes 450 % 360 = 90,
					// and 180 becomes 0.
					if (controller.currentCamera.equals("Face")) {
						rotation += 180;
						if (rotation >= 360) {
							rotation %= 360;
						}
					}

					sdp = buildSdp(sdp, rotation);

					String location = "";
					String lockPassword = "";
					if (payload.get("Location") != null) {
						location = (String) payload.get("Location");
					}

					if (payload.get("LockPassword") != null) {
						lockPassword = (String) payload.get("LockPassword");
					}

					if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL 2 : sdp=" + sdp);

					int tot = 0;
					if (payload.get("TOT") != null) {
						tot = ((Integer) payload.get("TOT")).intValue();
					}

					// Body layout: sender id, sender name, SDP, location and lock password, each
					// as UTF-8 followed by a zero byte, then joinSessionId and tot as 4-byte ints.
					buffer = allocateBuffer(1386);
					buffer.put(senderId.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(senderName.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(sdp.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(location.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(lockPassword.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(Util.intToByteArray(joinSessionId));
					buffer.put(Util.intToByteArray(tot));

					// Marks that a lock request is now outstanding.
					requestingLock = true;
				}

			} else if (payloadType == 37) {
				// single audio frame

				int ts = Integer.parseInt((String) payload.get("TS"));

				buffer = allocateBuffer(1386);
				// Body layout: a 4-byte timestamp followed by the raw voice bytes.
				buffer.put(Util.intToByteArray(ts));
				buffer.put((byte[]) payload.get("VoicePacket"));
			} else if (payloadType == 38) {
				// batched audio frames
				buffer = allocateBuffer(1386);

				// Each call adds one frame and returns null until Config.multiSendCntForAudio
				// frames are waiting. The buffer allocated above is then simply discarded.
				synchronized (this) {
					pendingVoice.add(payload);
					if (pendingVoice.size() < Config.multiSendCntForAudio) return null;


					Iterator iterator = pendingVoice.iterator();
					int totalLength = 0;
					// Batch layout: the first frame's timestamp, one short length per frame, a
					// zero short, then every frame's bytes in order. Example: frames of 20, 22 and
					// 18 bytes give 4 + 6 + 2 + 60 = 72 bytes.
					Map map = (Map) iterator.next();
					int ts = Integer.parseInt((String) map.get("TS"));
					int length = ((byte[]) map.get("VoicePacket")).length;
					buffer.put(Util.intToByteArray(ts));
					buffer.put(Util.shortToByteArray((short) length));

					while (iterator.hasNext()) {
						map = (Map) iterator.next();
						byte[] voice = (byte[]) map.get("VoicePacket");
						buffer.put(Util.shortToByteArray((short) voice.length));
						totalLength += voice.length;
					}
					buffer.put(Util.shortToByteArray((short) 0));

					iterator = pendingVoice.iterator();
					while (iterator.hasNext()) {
						map = (Map) iterator.next();
						buffer.put((byte[]) map.get("VoicePacket"));
					}
					// Emptying the list starts the next batch from scratch.
					pendingVoice.clear();

				}


			} else if (payloadType == 39) {
				// video chunk

				int ts = new Integer((String) payload.get("TS"));

				buffer = allocateBuffer(1386);
				buffer.put(Util.intToByteArray(ts));
				byte[] frameData = (byte[]) payload.get("VideoPacket");
				// Copies only this chunk's slice, as set by handleBuffer, out of the whole frame
				// array.
				buffer.put(frameData, ((Integer) payload.get("PacketOffset")).intValue(), ((Integer) payload.get("PacketSize")).intValue());
			} else if (payloadType == 41) {
				// group video chunk with receiver and sender

				int ts = new Integer((String) payload.get("TS"));

				buffer = allocateBuffer(1386);
				// Body layout: receiver id and sender id, each zero-terminated, then the handler's
				// groupSessionId field and the timestamp as 4-byte ints, then the chunk.
				String receiverId = (String) payload.get("ReceiverID");
				String senderId = (String) payload.get("SenderID");
				buffer.put(receiverId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(senderId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(Util.intToByteArray(groupSessionId));
				buffer.put(Util.intToByteArray(ts));
				byte[] frameData = (byte[]) payload.get("VideoPacket");
				buffer.put(frameData, ((Integer) payload.get("PacketOffset")).intValue(), ((Integer) payload.get("PacketSize")).intValue());
			} else if (payloadType == 40) {
				// group video chunk with sender only

				int ts = new Integer((String)payload.get("TS"));

				buffer = allocateBuffer(1386);

				String senderId = (String) payload.get("SenderID");
				// The same layout as type 41, without the receiver id.
				buffer.put(senderId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(Util.intToByteArray(groupSessionId));
				buffer.put(Util.intToByteArray(ts));
				byte[] frameData = (byte[]) payload.get("VideoPacket");
				buffer.put(frameData, ((Integer) payload.get("PacketOffset")).intValue(),
						((Integer) payload.get("PacketSize")).intValue());
			} else if (payloadType == 36) {
				// group audio with receiver and sender

				buffer = allocateBuffer(1386);
				// The group header (receiver, sender, groupSessionId) is written before the batch
				// check, so a batch that is not yet full throws that header away along with the
				// buffer.
				String receiverId = (String) payload.get("ReceiverID");
				String senderId = (String) payload.get("SenderID");
				buffer.put(receiverId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(senderId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(Util.intToByteArray(groupSessionId));
				// Codec 5 batches into the shared pendingVoice list, in the same format as type
				// 38.
				if (controller.audioEncodingType == 5) {
					synchronized (this) {
						pendingVoice.add(payload);
						if (pendingVoice.size() < Config.multiSendCntForAudio) return null;

						Iterator iterator = pendingVoice.iterator();
						int totalLength = 0;
						Map map = (Map) iterator.next();
						int ts2 = Integer.parseInt((String) map.get("TS"));
						int length = ((byte[]) map.get("VoicePacket")).length;
						buffer.put(Util.intToByteArray(ts2));
						buffer.put(Util.shortToByteArray((short) length));

						while (iterator.hasNext()) {
							map = (Map) iterator.next();
							byte[] voice = (byte[]) map.get("VoicePacket");
							buffer.put(Util.shortToByteArray((short) voice.length));
							totalLength += voice.length;
						}
						buffer.put(Util.shortToByteArray((short) 0));

						iterator = pendingVoice.iterator();
						while (iterator.hasNext()) {
							map = (Map) iterator.next();
							buffer.put((byte[]) map.get("VoicePacket"));
						}
						pendingVoice.clear();

					}
				} else {
					// A single frame uses the batch framing with one length: timestamp, length,
					// zero short, then the bytes.
					int ts = Integer.parseInt((String) payload.get("TS"));
					buffer.put(Util.intToByteArray(ts));
					byte[] voicePacket = (byte[]) payload.get("VoicePacket");
					buffer.put(Util.shortToByteArray((short) voicePacket.length));
					buffer.put(Util.shortToByteArray((short) 0));
					buffer.put(voicePacket);
				}
			} else if (payloadType == 35) {
				// group audio with sender only

				buffer = allocateBuffer(1386);
				// Sender-only version of type 36, with the same batching rule and framing.
				String senderId = (String) payload.get("SenderID");
				buffer.put(senderId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(Util.intToByteArray(groupSessionId));
				if (controller.audioEncodingType == 5) {
					synchronized (this) {

						pendingVoice.add(payload);
						if (pendingVoice.size() < Config.multiSendCntForAudio) return null;

						Iterator iterator = pendingVoice.iterator();
						int totalLength = 0;
						Map map = (Map) iterator.next();
						int ts2 = Integer.parseInt((String) map.get("TS"));
						int length = ((byte[]) map.get("VoicePacket")).length;
						buffer.put(Util.intToByteArray(ts2));
						buffer.put(Util.shortToByteArray((short) length));

						while (iterator.hasNext()) {
							map = (Map) iterator.next();
							byte[] voice = (byte[]) map.get("VoicePacket");
							buffer.put(Util.shortToByteArray((short) voice.length));
							totalLength += voice.length;
						}
						buffer.put(Util.shortToByteArray((short) 0));

						iterator = pendingVoice.iterator();
						while (iterator.hasNext()) {
							map = (Map) iterator.next();
							buffer.put((byte[]) map.get("VoicePacket"));
						}
						pendingVoice.clear();
					}
				} else {
					int ts = Integer.parseInt((String) payload.get("TS"));
					buffer.put(Util.intToByteArray(ts));

					byte[] voicePacket = (byte[]) payload.get("VoicePacket");
					buffer.put(Util.shortToByteArray((short) voicePacket.length));
					buffer.put(Util.shortToByteArray((short) 0));

					buffer.put(voicePacket);
				}
			} else if (payloadType == -111) {
				// lock group channel
				if (getGroupStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED) {
					// VideoInfo Setting
					String sdp = "";
					Map videoInfo = createVideoConfigMap();
					if (videoInfo != null && videoInfo.get("videoDecoderConfiguration") != null) {
						sdp = (String)videoInfo.get("videoDecoderConfiguration");
						Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : " + sdp);
					}

					VideoInfo videoEncodingInfo =  new VideoInfo();
					AudioInfo audioEncodingInfo = new AudioInfo();

					if (controller.videoEncodingType != 0) {
						videoEncodingInfo.codec = controller.videoEncodingType;
						videoEncodingInfo.width = controller.getVideoWidth();
						videoEncodingInfo.height = controller.getVideoHeight();

						if ((controller.videoEncodingType == 1) || (controller.videoEncodingType == 3)) {
							if (controller.videoEncodingType == 3) {
								videoEncodingInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(sdp);
								videoEncodingInfo.codecInfoLen = videoEncodingInfo.codecInfo.length;
							}
							videoEncodingInfo.clockRate = 90000;
						}
						else if (controller.videoEncodingType == 2) {
							String videoConfig = (String)videoInfo.get("videoConfig");
							if (videoConfig != null) {
								videoEncodingInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoConfig);
								videoEncodingInfo.codecInfoLen = videoEncodingInfo.codecInfo.length;
							}
							videoEncodingInfo.clockRate = 1000;
						}
					}

					// AudioInfo Setting
					if (controller.audioEncodingType != 0) {
						audioEncodingInfo.codec = controller.audioEncodingType;

						if (controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_MONO) {
							audioEncodingInfo.channels = 1;
						} else if (controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_STEREO) {
							audioEncodingInfo.channels = 2;
						}

						audioEncodingInfo.sampleRate = controller.getAudioCaptrueSampleRate();
						audioEncodingInfo.bitPerSample = controller.getAudioCaptureBitPerSample();
					}

					controller.setCaptureInfoSetting(videoEncodingInfo, audioEncodingInfo);
					setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING);

					String senderId = (String) payload.get("SenderID");
					String senderName = (String) payload.get("SenderName");
					if (payload.get("isVox") != null) {
						voxMode = (Boolean) payload.get("isVox");
					}

					if (senderId == null) {
						senderId = "";
					}

					if (senderName == null) {
						senderName = "";
					}

					int rotation = controller.getCameraRotation();
					if (controller.currentCamera.equals("Face")) {
						rotation += 180;
						if (rotation >= 360) {
							rotation %= 360;
						}
					}

					sdp = buildSdp(sdp, rotation);

					String location = "";
					String lockPassword = "";
					if (payload.get("Location") != null) {
						location = (String) payload.get("Location");
					}

					if (payload.get("LockPassword") != null) {
						lockPassword = (String) payload.get("LockPassword");
					}

					// This local shadows the inherited groupSessionId, so the request carries the
					// payload's value, or 0 when that value is absent.
					int groupSessionId = 0;
					if (payload.get("GroupSessionID") != null) {
						groupSessionId = Integer.valueOf(((Integer) payload.get("GroupSessionID")).intValue());
					}

					int tot = 0;
					if (payload.get("TOT") != null) {
						tot = ((Integer) payload.get("TOT")).intValue();
					}

					buffer = allocateBuffer(1386);
					buffer.put(senderId.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(senderName.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(sdp.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(location.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(lockPassword.getBytes("UTF-8"));
					buffer.put((byte) 0x00);
					buffer.put(Util.intToByteArray(groupSessionId));
					buffer.put(Util.intToByteArray(tot));

					requestingLock = true;
				}
			} else if (payloadType == 65) {
				// request lock info
				if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "send RTCP_COMMAND_REQUEST_LOCK_INFO");

				// Body layout: sender id and sender name, each zero-terminated, with null values
				// sent as empty strings.
				buffer = allocateBuffer(1386);

				String senderId = (String) payload.get("SenderID");
				String senderName = (String) payload.get("SenderName");

				if (senderName == null) {
					senderName = "";
				}

				if (senderId == null) {
					senderId = "";
				}

				buffer.put(senderId.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
				buffer.put(senderName.getBytes("UTF-8"));
				buffer.put((byte) 0x00);
			}

			if (buffer != null) {
				// The packet is always declared with the full 1386-byte length, whatever the body
				// actually used.
				return wrapRtcpPacket(buffer, payloadType, 1386, flag);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.error(getClass().getSimpleName(), "", e);
		}

		return null;
	}

	@Override
	protected MessageContext parsePacket(RtcpPacket packet) {
		// Only handles packets the superclass could not parse. Flags other than 81, 66 and -105
		// leave the context null.
		MessageContext context = super.parsePacket(packet);

		if (context != null) return context;

		ByteBuffer buffer = null;
		PlaybackParams header = new PlaybackParams();

		// The copy is at least 1000 bytes long, so reads past the end of short packet data return
		// zeros instead of throwing. Example: a 40-byte packet is read from a 1000-byte buffer.
		buffer = ByteBuffer.allocate(Math.max(1000, packet.data.length));
		buffer.put(packet.data);
		((Buffer) buffer).position(packet.payloadOffset);

		// The 4-byte header is a flag byte, a mode byte and a signed short size.
		header.flag = buffer.get();
		header.mode = buffer.get();
		header.size = buffer.getShort();

		if (header.flag == 81) {
			// announce stopped
			context = new MessageContext(header);
		} else if (header.flag == 66) {
			// response lock info
			context = new MessageContext(header);
			// The three zero-terminated strings are read in this order.
			context.extras.put("LockerID", parseCString(buffer));
			context.extras.put("LockerName", parseCString(buffer));
			context.extras.put("SDP", parseCString(buffer));
		} else if (header.flag == -105) {
			// response lock call info
			if (header.size < 0 || header.size > buffer.remaining()) {
				return null;
			}
			context = new MessageContext(header);
			byte[] body = new byte[header.size];
			// The body copy checks that size bytes can be read; the position is then reset to just
			// past the 4-byte header so the fields can be parsed.
			buffer.get(body, 0, header.size);
			((Buffer) buffer).position(packet.payloadOffset + 4);

			context.extras.put("ReceiverID", parseCString(buffer));
			context.extras.put("LockerID", parseCString(buffer));
			context.extras.put("LockerName", parseCString(buffer));
			context.extras.put("SDP", parseCString(buffer));
			context.extras.put("Location", parseCString(buffer));
			context.extras.put("LockedTime", parseCString(buffer));
			// Six strings are followed by two 4-byte ints: the start timestamp and the group
			// session id.
			context.extras.put("StartTS", new Integer(buffer.getInt()));
			context.extras.put("GroupSessionID", new Integer(buffer.getInt()));
		}

		return context;
	}

	@Override
	protected void handleReceivedMessage(MessageContext context) {

		if (context != null) {
			super.handleReceivedMessage(context);

			if (context.source.flag == 81) {
				if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_ANNOUNCE_STOPPED");
				// Stops the controller before the UI hears about the stop.
				controller.stop();

				sendMessageToUI(context.source.flag, context.extras);
			} else if (context.source.flag == 66) {
				// The lock holder from the reply is stored in the handler's fields before the
				// status check.
				lockerId = (String) context.extras.get("LockerID");
				lockerName = (String) context.extras.get("LockerName");

				if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : LOCK INFO : lockinfo : lockerId=" + lockerId + ": status=" + getStatus());

				// Nothing happens if the channel is already LOCKED. If another user holds the
				// lock, the players start from the SDP, the status becomes LOCKED, and the
				// listener gets false as its last argument. If this user holds it, the listener
				// gets true and the status is left as it was.
				if (getStatus() != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED) {
					if (controller.getUserId().equals(lockerId) == false) {
						String sdp = (String) context.extras.get("SDP");
						Logger.info(getClass().getSimpleName(), "RTCP_COMMAND_RESPONSE_LOCK_INFO SDP : " + sdp);

						startAudioPlayer(sdp);
						startVideoPlayer(sdp);

						setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED);

						if (controller.getOnChannelLockedListener() != null) {
							controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, "", "", true, controller.playerVideoInfo, controller.playerAudioInfo, false);
						}

					}
					else {
						if (controller.getOnChannelLockedListener() != null) {
							controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, "", "", true, controller.playerVideoInfo, controller.playerAudioInfo, true);
						}
					}
				}

			} else if (context.source.flag == -105) {
				String receiverId = (String) context.extras.get("ReceiverID");
				String lockerId = (String) context.extras.get("LockerID");
				String lockerName = (String) context.extras.get("LockerName");
				String sdp = (String) context.extras.get("SDP");
				String location = (String) context.extras.get("Location");
				String lockedTime = (String) context.extras.get("LockedTime");
				int startTs = ((Integer) context.extras.get("StartTS")).intValue();
				int groupSessionId = ((Integer) context.extras.get("GroupSessionID")).intValue();

				Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_RESPONSE_LOCK_CALL_INFO receiverId : " + receiverId + " lockerId : " + lockerId + " lockerName : " + lockerName + " sdp : " + sdp + " location : " + location + " lockedTime : " + lockedTime + " startTs : " + startTs + " groupSessionId : " + groupSessionId);

				lockerId = (String) context.extras.get("LockerID");
				lockerName = (String) context.extras.get("LockerName");

				// Only acts while the group is not GROUP_LOCKED. If another user is the locker,
				// the group audio and video players start and the group status becomes
				// GROUP_LOCKED. In both cases the group listener is told.
				if (getGroupStatus() != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED) {
					if (controller.getUserId().equals(lockerId) == false) {
						sdp = (String) context.extras.get("SDP");
						startGroupAudioPlayer(sdp);
						startVideoPlayer(sdp);
						setGroupStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED);

						if (controller.getOnGroupLockListener() != null) {
							controller.getOnGroupLockListener().OnResponseGroupLockInfo(receiverId, lockerId, lockerName, sdp, location, lockedTime, startTs, groupSessionId);
						}

					} else if (controller.getOnGroupLockListener() != null) {
						controller.getOnGroupLockListener().OnResponseGroupLockInfo(receiverId, lockerId, lockerName, sdp, location, lockedTime, startTs, groupSessionId);
					}
				}
			}
		}
	}

	@Override
	protected void onAudioData(byte[] buffer, int offset, int length, long timestamp, int flag, Object object) {

		if (getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED && lockerId.equals(controller.getUserId())
				|| getGroupStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED && groupLockerId.equals(controller.getUserId())) {

			Map payload = new HashMap();

			if (groupLockPending) {
				payload.put("ReceiverID", pendingGroupId);
				payload.put("SenderID", controller.getUserId());
				payload.put("GroupSessionID", groupSessionId);
			}
			payload.put("TS", Long.toString(timestamp));
			// When encryption is on, the encrypted copy is sent instead of the caller's buffer.
			payload.put("VoicePacket", controller.enableDataEncryption == true ? controller.encrypt(buffer, offset) : buffer);

			byte packetType;

			// Group audio comes first. Batching applies only with codec 5 and more than one frame
			// per send.
			if (groupLockPending) {
				packetType = PoaConst.RTCP_COMMAND_SEND_AUDIO;
			} else if (controller.audioEncodingType == 5 && Config.multiSendCntForAudio > 1) {
				packetType = PoaConst.RTCP_COMMAND_SEND_AUDIO_ALL_2;
			} else {
				packetType = PoaConst.RTCP_COMMAND_SEND_AUDIO_ALL;
			}

			// Returns null while a batch is still filling, and in that case nothing is queued.
			RtcpPacket packet2 = packetizeMessage(packetType, payload, 0);

			long startTs2 = 0;

			if (rtsp != null && packet2 != null && (getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED || getGroupStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED)) {
				synchronized (this) {
					startTs2 = System.currentTimeMillis();
					// Example with VBR on and steady 22-byte packets: at level 1 the first is
					// dropped and the second sent, making the level 2. Then two are dropped and
					// the third sent, making it 4. After the level-8 round it resets to 1. Any
					// other length resets both counters and is sent.
					if (controller.isVBREnabled()) {
						// while packets keep a length of 22, send only every vbrLevel-th one
						if (packet2.payloadLength == 22) {
							vbrCount += 1;

							if (vbrCount == 1) return;
							if (vbrCount >= (vbrLevel + 1)) {
								vbrCount = 0;
								vbrLevel = vbrLevel + vbrLevel;
								if (vbrLevel == 0) vbrLevel = 2;
								if (vbrLevel == 16) vbrLevel = 1;
							} else {
								return;
							}
						} else {
							vbrCount = 0;
							vbrLevel = 1;
						}
					}
					lastSendTime = startTs2;
					startTs2 = System.currentTimeMillis();
					// The caller's flag is passed through to the queued frame.
					outQueue.push(new MediaFrame(null, 0, 0, flag, 0, packet2));
					controller.auditUploadNetworkLatencyRate(startTs2, false);
				}
				// VBR drops return before this line, so only packets that were queued tick the
				// packetizer.
				packetizer.tick();
			}
		}
	}

	@Override
	protected void onVideoData(byte[] buffer, int offset, int length, long timestamp, int flag, Object object) {

		if (getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED && lockerId.equals(controller.getUserId())) {

			MediaFrame frame = new MediaFrame(buffer, offset, length, flag, timestamp, object);

			if (controller.isAudioHighPriorityApplicapable()) {
				// In audio-priority mode the AudioSender gets the whole frame and calls back into
				// handleBuffer. With no packetizer, the frame is dropped.
				if (packetizer != null) packetizer.start(frame);
			} else {
				// Flushes whatever the AudioSender still holds before this frame is chunked
				// directly, so the two paths do not interleave.
				if (packetizer != null) packetizer.flush();
				handleFrameChunks(frame);
			}

		}
	}

	@Override
	protected SurfaceHolder getSurfaceHolder() {
		// Playback uses the controller's second play surface holder.
		return controller.getPlaySurfaceHolder2();
	}

	@Override
	public void stopAudioRecorder() {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "stopAudioRecorder start");

		// SOS model 400 uses the superclass recorder; other models switch audio and echo
		// cancelling off through the controller.
		if (controller.getSosModel() == 400) {
			super.stopAudioRecorder();
		} else {
			controller.enableAudio(false);
			controller.setEchoCancelling(false);
		}

		synchronized (this) {
			// Drops any part-filled audio batch, so the next recording session starts with an
			// empty one.
			pendingVoice.clear();
		}

		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "stopAudioRecorder end");
	}

	@Override
	public void startAudioRecorder() {

		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "PlayerRtcpMassageHandler startAudioRecorder : audioEncodingType=" + controller.audioEncodingType + ", status=" + getStatus() + " , controller.getSosModel()=" + controller.getSosModel() + ", isAudioEnabled=" + controller.isAudioEnabled());
		if (controller.getSosModel() == 400) {
			// Send interval formula: Config.multiSendCntForAudio must be non-zero. With 3 it gives
			// 1000 / 60 + 1 = 17, and with 1 it gives 51.
			int sendTerm = 1000 / (Config.multiSendCntForAudio * 20) + 1;
			packetizer = new AudioSender(this.controller, this, headerLength, sendTerm);
			super.startAudioRecorder();
		} else {
			int sendTerm = 1000 / (Config.multiSendCntForAudio * 20) + 1;
			packetizer = new AudioSender(this.controller, this, headerLength, sendTerm);
			controller.setEchoCancelling(true);
			controller.enableAudio(true);
		}
	}
}
