package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * Software H.264 decoder over the natives VideoDecoder declares, from the native library
 * h264-decoder, which prepare() loads once per class. Decoded frames are YUV 4:2:0.
 */
public class H264Decoder extends VideoDecoder {
	static boolean libraryLoaded = false;

	public H264Decoder(Receiver downstream, VideoDecoder videoSizeSink) {
		this.downstream = downstream;
		this.videoSizeSink = videoSizeSink;
	}

	@Override
	public Map prepare(Map param) {
		if (!libraryLoaded) {
			System.loadLibrary("h264-decoder");
			libraryLoaded = true;
		}
		streamParams = param;
		streamMode = initialize();
		if (streamMode == -1 || streamMode == -100) {
			throw new CodecException(new ErrorObject("E0023", "video decoder initialize fail. result=" + streamMode));
		}
		// The SDP sprop-parameter-sets give the SPS and PPS with start codes.
		byte[] config = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo((String) param.get("spropParameterSets"));
		if (configure(config, streamInfoBuffer, config == null ? 0 : config.length, streamMode) < 0) {
			throw new CodecException(new ErrorObject("E0023", "video decoder configure fail"));
		}
		if (Logger.isDebugEnabled()) { Logger.debug(getClass().getSimpleName(), "prepare : handle=" + streamMode); }
		processForVideoSize(param, param.get("forcedVideoSize") != null);
		return param;
	}

	/**
	 * An IDR slice (NAL type 5) or an SPS (7) starts a key frame; a leading start code is skipped.
	 */
	@Override
	public boolean isKeyFrame(byte[] bytes, int index) {
		if (bytes.length > index + 4 && bytes[index] == 0 && bytes[index + 1] == 0 && bytes[index + 2] == 0 && bytes[index + 3] == 1) {
			index += 4;
		}
		int type = bytes[index] & 0x1f;
		return type == 5 || type == 7;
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
