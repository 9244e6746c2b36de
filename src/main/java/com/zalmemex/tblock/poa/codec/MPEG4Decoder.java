package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * Software MPEG-4 decoder over the natives VideoDecoder declares, from the native library
 * mpeg4-decoder, which prepare() loads once per class. Decoded frames are YUV 4:2:0.
 */
public class MPEG4Decoder extends VideoDecoder {
	static boolean libraryLoaded = false;

	public MPEG4Decoder(Receiver downstream, VideoDecoder videoSizeSink) {
		this.downstream = downstream;
		this.videoSizeSink = videoSizeSink;
	}

	@Override
	public Map prepare(Map param) {
		if (!libraryLoaded) {
			System.loadLibrary("mpeg4-decoder");
			libraryLoaded = true;
		}
		streamParams = param;
		streamMode = initialize();
		if (streamMode == -1 || streamMode == -100) {
			throw new CodecException(new ErrorObject("E0023", "video decoder initialize fail. result=" + streamMode));
		}
		// The SDP config gives the VOL header, converted as for the player video info.
		byte[] config = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo((String) param.get("videoConfig"));
		if (configure(config, streamInfoBuffer, config == null ? 0 : config.length, streamMode) < 0) {
			throw new CodecException(new ErrorObject("E0023", "video decoder configure fail"));
		}
		if (Logger.isDebugEnabled()) { Logger.debug(getClass().getSimpleName(), "prepare : handle=" + streamMode); }
		processForVideoSize(param, param.get("forcedVideoSize") != null);
		return param;
	}

	/**
	 * A frame is a key frame when its first VOP (start code 00 00 01 B6) is intra coded.
	 */
	@Override
	public boolean isKeyFrame(byte[] bytes, int index) {
		for (int i = index; i + 4 < bytes.length; i++) {
			if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 0xff) == 0xB6) {
				return (bytes[i + 4] & 0xC0) == 0;
			}
		}
		return false;
	}

	@Override
	protected byte[] processFrame(MediaFrame frame) {
		// The size is read from the stream once the decoder has seen it.
		if (frameBuffer == null) {
			processForVideoSize(streamParams, false);
		}
		if (frameBuffer == null) {
			return null;
		}
		byte[] input = frame.data;
		if (frame.offset != 0) {
			input = new byte[frame.length];
			System.arraycopy(frame.data, frame.offset, input, 0, frame.length);
		}
		int result = decode(input, frame.length, frameBuffer, frameBuffer.length, streamMode);
		return result > 0 ? frameBuffer : null;
	}

	@Override
	public void release() {
		if (streamMode != 0 && streamMode != -1 && streamMode != -100) {
			uninitialize(streamMode);
		}
		streamMode = 0;
	}
}
