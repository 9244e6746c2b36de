/*
 * Shared numeric and string codes for the streaming core: controller states, message IDs, internal
 * queue element tags, codec and color numbers, RTCP command bytes, lock status values, error code
 * strings, and configuration keys with their values. Every member is public static final, and all
 * but FILE_SAVE_PATH are compile-time constants, so javac copies them into each class that uses
 * them. A changed value therefore reaches only classes that are recompiled. FILE_SAVE_PATH is
 * computed through Environment when PoaConst is initialized, which reading it triggers. Several
 * groups reuse the same small numbers, so an int code is only meaningful together with the kind of
 * field it came from.
 */
package com.zalmemex.tblock.poa.core;

import android.os.Environment;

public class PoaConst {

	// Controller state (1000~1014)
	public static final int			CONTROLLER_STATE_IDLE 							= 1000;
	/**
	 * IDLE through ERROR take 1000–1008, and the PAUSING, SEEKING, STARTING and PREPARING states
	 * follow at 1009–1014. None of them is 0, so a state field left at the int default matches no
	 * state and has to be given a start value such as CONTROLLER_STATE_IDLE.
	 */
	public static final int			CONTROLLER_STATE_INITIALIZED 					= 1001;
	public static final int			CONTROLLER_STATE_PREPARED 						= 1002;
	public static final int			CONTROLLER_STATE_STARTED 						= 1003;
	public static final int			CONTROLLER_STATE_PAUSED 						= 1004;
	public static final int			CONTROLLER_STATE_STOPPED 						= 1005;
	/**
	 * The two stopping states differ only in where the stop began, so code that needs to recognise
	 * any stopping state has to test both 1006 and 1007.
	 */
	public static final int			CONTROLLER_STATE_STOPPING_FROM_PAUSED_OR_ERROR  = 1006;
	public static final int			CONTROLLER_STATE_STOPPING_FROM_STARTED 			= 1007;
	public static final int			CONTROLLER_STATE_ERROR 							= 1008;
	public static final int			CONTROLLER_STATE_PAUSING 						= 1009;
	public static final int			CONTROLLER_STATE_SEEKING 						= 1010;
	public static final int			CONTROLLER_STATE_STARTING 						= 1011;
	public static final int			CONTROLLER_STATE_STARTING_FROM_SEEKING 			= 1012;
	public static final int			CONTROLLER_STATE_STARTING_FROM_PAUSED 			= 1013;
	public static final int			CONTROLLER_STATE_PREPARING 						= 1014;

	// Message ID (1100~1294)
	public static final int			MESSAGE_ERROR 									= 1100;
	public static final int			MESSAGE_BUFFERING 								= 1101;
	public static final int			MESSAGE_PROGRESS_DIALOG_BEGIN 					= 1102;
	public static final int			MESSAGE_PROGRESS_DIALOG_END 					= 1103;
	public static final int			MESSAGE_STOP 									= 1104;
	public static final int			MESSAGE_START 									= 1105;
	public static final int			MESSAGE_FINISH 									= 1106;
	public static final int			MESSAGE_PROMPT_APPL_UPDATE 						= 1107;
	public static final int			MESSAGE_BEGIN_APPL_UPDATE 						= 1108;
	public static final int			MESSAGE_PAUSE 									= 1109;
	public static final int			MESSAGE_PLAY_TIME 								= 1110;
	public static final int			MESSAGE_PROGRESS_DIALOG_RECONNECT 				= 1111;
	public static final int			MESSAGE_UPLOAD_NETWORK_LATENCY_CHANGED 			= 1112;
	public static final int			MESSAGE_DOWNLOAD_NETWORK_LATENCY_CHANGED 		= 1113;
	public static final int			MESSAGE_TRACK_RENDERED 							= 1114;
	public static final int			MESSAGE_TRACK_RECEIVED 							= 1115;
	public static final int			MESSAGE_CAPTURE_ENCODED 						= 1116;
	public static final int			MESSAGE_CAPTURE_RECEIVED 						= 1117;
	public static final int			MESSAGE_TRACKINFO_UPDATED 						= 1118;
	/**
	 * MODEL2 channel and camera events take 1121–1126 and the MODEL4_1 lock pair follows at
	 * 1127–1128, while MESSAGE_ON_MODEL2_CUSTOM_MESSAGE sits apart at 1199.
	 */
	public static final int			MESSAGE_ON_MODEL2_MESSAGE 						= 1121;
	public static final int			MESSAGE_ON_MODEL2_CHANNEL_LOCKED 				= 1122;
	public static final int			MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED 				= 1123;
	public static final int			MESSAGE_ON_MODEL2_CHANNEL_JOINED 				= 1124;
	public static final int			MESSAGE_ON_MODEL2_CHANNEL_LEAVED  				= 1125;
	public static final int			MESSAGE_ON_MODEL2_CAMERA_CHANGED  				= 1126;
	public static final int			MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED  			= 1127;
	public static final int			MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED  			= 1128;
	public static final int			MESSAGE_ON_MODEL2_CUSTOM_MESSAGE 				= 1199;
	public static final int			MESSAGE_DEBUG 									= 1200;
	/**
	 * Receive-side statistics pair audio and video, with audio on the even number and video on the
	 * next odd one. For example, AUDIO_DECODER_PROCESS_TIME 1202 pairs with
	 * VIDEO_DECODER_PROCESS_TIME 1203, while 1208 and 1209 have no video partner.
	 */
	public static final int			MESSAGE_STATISTICS_AUDIO_NETWORK_RECEIVE_COUNT 	= 1200;
	public static final int			MESSAGE_STATISTICS_VIDEO_NETWORK_RECEIVE_COUNT 	= 1201;
	public static final int			MESSAGE_STATISTICS_AUDIO_DECODER_PROCESS_TIME 		= 1202;
	public static final int			MESSAGE_STATISTICS_VIDEO_DECODER_PROCESS_TIME 		= 1203;
	public static final int			MESSAGE_STATISTICS_AUDIO_DECODER_BUFFER_COUNT 		= 1204;
	public static final int			MESSAGE_STATISTICS_VIDEO_DECODER_BUFFER_COUNT 		= 1205;
	public static final int			MESSAGE_STATISTICS_AUDIO_RENDER_COUNT 				= 1206;
	public static final int			MESSAGE_STATISTICS_VIDEO_RENDER_COUNT 				= 1207;
	public static final int			MESSAGE_STATISTICS_AUDIO_RENDER_DUMMY_COUNT 		= 1208;
	public static final int			MESSAGE_STATISTICS_AUDIO_VAD_SKIP_COUNT 			= 1209;
	/**
	 * Send-side counters start at 1250 with the same even/odd pairing, from capture 1250/1251 to
	 * network send 1256/1257, so each video ID is its audio ID plus one.
	 */
	public static final int			MESSAGE_STATISTICS_AUDIO_CAPTURE_COUNT 				= 1250;
	public static final int			MESSAGE_STATISTICS_VIDEO_CAPTURE_COUNT 				= 1251;
	public static final int			MESSAGE_STATISTICS_AUDIO_ENCODER_PROCESS_TIME 		= 1252;
	public static final int			MESSAGE_STATISTICS_VIDEO_ENCODER_PROCESS_TIME 		= 1253;
	public static final int			MESSAGE_STATISTICS_AUDIO_ENCODER_BUFFER_COUNT 		= 1254;
	public static final int			MESSAGE_STATISTICS_VIDEO_ENCODER_BUFFER_COUNT 		= 1255;
	public static final int			MESSAGE_STATISTICS_AUDIO_NETWORK_SEND_COUNT 		= 1256;
	public static final int			MESSAGE_STATISTICS_VIDEO_NETWORK_SEND_COUNT 		= 1257;
	/**
	 * IDs 1290–1294 act on whole statistics groups rather than on single counters: one resets
	 * everything, and four refresh the play or send figures for one media kind.
	 */
	public static final int			MESSAGE_STATISTICS_RESET_ALL 						= 1290;
	public static final int			MESSAGE_STATISTICS_UPDATE_AUDIO_PLAY 				= 1291;
	public static final int			MESSAGE_STATISTICS_UPDATE_VIDEO_PLAY 				= 1292;
	public static final int			MESSAGE_STATISTICS_UPDATE_AUDIO_SEND 				= 1293;
	public static final int			MESSAGE_STATISTICS_UPDATE_VIDEO_SEND 				= 1294;

	// Internal queue element type (768~781)
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_RTSP_PLAY 			= 768;
	/**
	 * Commands and data share one numbering, so a single queue can carry both kinds. The tags
	 * without COMMAND in their name are 775, 776 and 779–781, and every other value in 768–781 is
	 * a command.
	 */
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_AUDIO_PLAY 			= 769;
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_VIDEO_PLAY 			= 770;
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_PAUSE 				= 771;
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_SEEK_TO 				= 772;
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_DISCARD_VIDEO_PACKET 	= 773;
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_KEEP_VIDEO_PACKET 		= 774;
	public static final int			QUEUE_ELEMENT_TYPE_AUDIO_DATA 					= 775;
	public static final int			QUEUE_ELEMENT_TYPE_VIDEO_DATA 					= 776;
	/**
	 * The ABSOLUTE_TIME forms of seek and RTSP play sit at 777 and 778, after the data tags,
	 * rather than beside their plain forms at 772 and 768.
	 */
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_SEEK_TO_WITH_ABSOLUTE_TIME  = 777;
	public static final int			QUEUE_ELEMENT_TYPE_COMMAND_RTSP_PLAY_WITH_ABSOLUTE_TIME = 778;
	public static final int			QUEUE_ELEMENT_TYPE_VAD_DATA 						= 779;
	public static final int			QUEUE_ELEMENT_TYPE_NETWORK_LATENCY 				= 780;
	public static final int			QUEUE_ELEMENT_TYPE_ECHO_DATA 					= 781;

	// Audio/Video
	public static final int			AUDIO_ONLY 										= 1600;
	/**
	 * The four media selectors run 1600–1603. AUDIO_VIDEO_NONE is an explicit value, so the int
	 * default 0 is not one of them.
	 */
	public static final int			VIDEO_ONLY 										= 1601;
	public static final int			AUDIO_VIDEO_ALL 									= 1602;
	public static final int			AUDIO_VIDEO_NONE 								= 1603;
	

	// Codec
	public static final int			CODEC_NONE 										= 0;
	/**
	 * Video and audio codec numbers overlap, so 1 is both CODEC_VIDEO_MJPEG and CODEC_AUDIO_AAC,
	 * and a codec int is only meaningful alongside its track kind. CODEC_NONE 0 is shared by both
	 * and is what an unset int field holds.
	 */
	public static final int			CODEC_VIDEO_MJPEG 								= 1;
	public static final int			CODEC_VIDEO_MPEG4 								= 2;
	public static final int			CODEC_VIDEO_H264 								= 3;
	public static final int			CODEC_AUDIO_AAC 								= 1;
	public static final int			CODEC_AUDIO_MP3 								= 2;
	public static final int			CODEC_AUDIO_AMR 								= 3;
	public static final int			CODEC_AUDIO_ILBC 								= 4;
	public static final int			CODEC_AUDIO_SPEEX 								= 5;
	public static final int			CODEC_AUDIO_G711 									= 6;
	public static final int			CODEC_AUDIO_RAW 									= 8;

	// Camera
	public static final String		CAMERA_FACE 										= "Face";
	/**
	 * Camera names are plain strings, so matching text from elsewhere needs equals, which is
	 * case-sensitive: "back" does not match CAMERA_BACK.
	 */
	public static final String		CAMERA_BACK 										= "Back";

	// Origin type
	public static final int			ORIGIN_TYPE_ANNOUNCER 							= 0;
	/**
	 * ORIGIN_TYPE_ANNOUNCER is 0, so an int field left at its default reads as an announcer rather
	 * than as no origin.
	 */
	public static final int			ORIGIN_TYPE_PLAYER 								= 1;
	public static final int			ORIGIN_TYPE_GROUP_PLAYER 						= 2;

	// RTP
	public static final int			RTP_MAX_PAYLOAD_SIZE 								= 1386;

	// Video track
	public static final int			RTP_PAYLOAD_HEADER_SIZE_MJPEG 					= 8;
	/**
	 * Of the three video codecs, only MJPEG reserves a payload header here, 8 bytes, while MPEG4
	 * and H264 reserve none.
	 */
	public static final int			RTP_PAYLOAD_HEADER_SIZE_MPEG4 					= 0;
	public static final int			RTP_PAYLOAD_HEADER_SIZE_H264 						= 0;

	// Audio track
	public static final int			RTP_PAYLOAD_AUDIO_MP4A_LATM 						= 100;
	/**
	 * The audio payload numbers 100, 110 and 111 lie in RTP's dynamic payload type range 96–127.
	 * HBR is declared before LBR even though its number, 111, is the higher one.
	 */
	public static final int			RTP_PAYLOAD_AUDIO_MPEG4_GENERIC_HBR 				= 111;
	public static final int			RTP_PAYLOAD_AUDIO_MPEG4_GENERIC_LBR 				= 110;

	/**
	 * The modes 1400–1402 and the hardware variants 1–3 below are separate sets, so a field
	 * holding one set never equals a member of the other.
	 */
	public static final int			MODE_PROXY 										= 1400;
	public static final int			MODE_SW 											= 1401;
	public static final int			MODE_HW 											= 1402;

	// MODE
	public static final int			MODE_HW_ENCODER_DECODER 							= 1;
	/**
	 * The hardware variants have no zero member, so an int left at 0 matches none of them.
	 */
	public static final int			MODE_HW_DECODER 									= 2;
	public static final int			MODE_HW_ENCODER 									= 3;

	// RTCP (0x00~0xff)
	public static final byte		RTCP_COMMAND_KEEP_ALIVE 							= (byte)0x01;
	/**
	 * A reply here is its request plus one: KEEP_ALIVE 0x01 is answered by 0x02. REQUEST_LOCK_INFO
	 * 0x41/0x42 and the group lock info pair 0x96/0x97 below follow the same step.
	 */
	public static final byte		RTCP_COMMAND_KEEP_ALIVE_ACK 						= (byte)0x02;

	/**
	 * LOCK 0x11 is followed by LOCKED 0x12 and FAILED 0x13, and unlock follows the same layout at
	 * 0x16–0x18. FAILED is listed first in each case, so the declaration order is not numeric
	 * order.
	 */
	public static final byte		RTCP_COMMAND_LOCK_CHANNEL 						= (byte)0x11;
	public static final byte		RTCP_COMMAND_FAILED_LOCK_CHANNEL 					= (byte)0x13;
	public static final byte		RTCP_COMMAND_LOCKED_CHANNEL 						= (byte)0x12;
	public static final byte		RTCP_COMMAND_UNLOCK_CHANNEL 						= (byte)0x16;
	public static final byte		RTCP_COMMAND_FAILED_UNLOCK_CHANNEL 				= (byte)0x18;
	public static final byte		RTCP_COMMAND_UNLOCKED_CHANNEL 					= (byte)0x17;

	public static final byte		RTCP_COMMAND_RECEIVED_READY_Q 					= (byte)0x32;
	public static final byte		RTCP_COMMAND_SEND_READY_Q 						= (byte)0x31;
	public static final byte		RTCP_COMMAND_SEND_Q 								= (byte)0x33;
	public static final byte		RTCP_COMMAND_SEND_CUT 							= (byte)0x35;

	public static final byte		RTCP_COMMAND_SEND_TEXT_ALL 						= (byte)0x21;
	public static final byte		RTCP_COMMAND_SEND_TEXT 							= (byte)0x22;
	public static final byte		RTCP_COMMAND_SEND_AUDIO_TO_GROUP 					= (byte)0x23;
	public static final byte		RTCP_COMMAND_SEND_AUDIO 							= (byte)0x24;
	public static final byte		RTCP_COMMAND_SEND_AUDIO_ALL 						= (byte)0x25;
	public static final byte		RTCP_COMMAND_SEND_AUDIO_ALL_2 					= (byte)0x26;
	public static final byte		RTCP_COMMAND_SEND_VIDEO_ALL 						= (byte)0x27;
	public static final byte		RTCP_COMMAND_SEND_VIDEO 							= (byte)0x28;
	public static final byte		RTCP_COMMAND_SEND_VIDEO_TO_GROUP 					= (byte)0x29;

	/**
	 * Join and leave requests take 0x61/0x62 and 0x67/0x68, and the results between them,
	 * 0x63–0x66, include two kinds of forced leave.
	 */
	public static final byte		RTCP_COMMAND_JOIN_CHANNEL 						= (byte)0x61;
	public static final byte		RTCP_COMMAND_LEAVE_CHANNEL 						= (byte)0x62;

	public static final byte		RTCP_COMMAND_JOINED_CHANNEL 						= (byte)0x63;
	public static final byte		RTCP_COMMAND_LEAVED_CHANNEL 						= (byte)0x64;
	public static final byte		RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE 				= (byte)0x65;
	public static final byte		RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN 	= (byte)0x66;
	public static final byte		RTCP_COMMAND_JOIN_CHANNEL_2 						= (byte)0x67;
	public static final byte		RTCP_COMMAND_LEAVE_CHANNEL_2 						= (byte)0x68;

	public static final byte		RTCP_COMMAND_ANNOUNCE_STOPPED 					= (byte)0x51;
	public static final byte		RTCP_COMMAND_STOP_ANNOUNCE 						= (byte)0x52;

	public static final byte		RTCP_COMMAND_CAMERA_CHANGED 						= (byte)0x71;
	public static final byte		RTCP_COMMAND_CAMERA_CHANGED_EXT 					= (byte)0x72;
	
	public static final byte		RTCP_COMMAND_PEER_DOWNLOAD_LATENCY_CHANGED 		= (byte)0x75;

	public static final byte		RTCP_COMMAND_REQUEST_LOCK_INFO 					= (byte)0x41;
	public static final byte		RTCP_COMMAND_RESPONSE_LOCK_INFO 					= (byte)0x42;

	/**
	 * The group lock request and its two outcomes, 0x91–0x93, are the channel ones 0x11–0x13 with
	 * the top bit set. The group unlock pair 0x94/0x95 does not follow that pattern.
	 */
	public static final byte		RTCP_COMMAND_LOCK_GROUP 							= (byte)0x91;
	public static final byte		RTCP_COMMAND_FAILED_LOCK_GROUP 					= (byte)0x93;
	public static final byte		RTCP_COMMAND_LOCKED_GROUP 						= (byte)0x92;
	public static final byte		RTCP_COMMAND_UNLOCK_GROUP 						= (byte)0x94;
	public static final byte		RTCP_COMMAND_UNLOCKED_GROUP 						= (byte)0x95;
	public static final byte		RTCP_COMMAND_REQUEST_GROUP_LOCK_INFO 				= (byte)0x96;
	public static final byte		RTCP_COMMAND_RESPONSE_GROUP_LOCK_INFO 			= (byte)0x97;

	/**
	 * Every value from 0x80 upward becomes negative once cast to byte: 0x81 becomes -127 and 0x88
	 * becomes -120. A byte taken from a byte array compares equal to these directly. An int from
	 * InputStream.read, in the range 0–255, gives 136 for 0x88, so it must be cast to byte before
	 * comparing or the match fails.
	 */
	public static final byte		RTCP_COMMAND_CREATE_GROUP 						= (byte)0x81;
	public static final byte		RTCP_COMMAND_CREATE_GROUP_RESPONSE 				= (byte)0x82;
	public static final byte		RTCP_COMMAND_CANCEL 								= (byte)0x8a;
	public static final byte		RTCP_COMMAND_CANCEL_RESPONSE 						= (byte)0x8b;
	public static final byte		RTCP_COMMAND_CANCELED 							= (byte)0x8c;
	public static final byte		RTCP_COMMAND_CANCELED_RESPONSE 					= (byte)0x8d;
	public static final byte		RTCP_COMMAND_BYE 									= (byte)0x88;
	public static final byte		RTCP_COMMAND_BYE_RESPONSE 						= (byte)0x89;
	/**
	 * Call setup also follows the plus-one reply rule: CREATE_GROUP 0x81 to 0x82, INVITE 0x83 to
	 * 0x84, INVITED 0x85 to 0x86, BYE 0x88 to 0x89, CANCEL 0x8a to 0x8b and CANCELED 0x8c to 0x8d.
	 */
	public static final byte		RTCP_COMMAND_INVITE 								= (byte)0x83;
	public static final byte		RTCP_COMMAND_INVITE_RESPONSE 						= (byte)0x84;
	public static final byte		RTCP_COMMAND_INVITED 								= (byte)0x85;
	public static final byte		RTCP_COMMAND_INVITED_RESPONSE 					= (byte)0x86;
	public static final byte		RTCP_COMMAND_ACK 									= (byte)0x87;
	public static final byte		RTCP_COMMAND_NOTIFY 								= (byte)0x8e;

	public static final byte		RTCP_COMMAND_SEND_CUSTOM 							= (byte)0xa0;

	/**
	 * RTCP_MESSAGE_RECEIVE is an int because 255 lies outside the signed byte range. A byte
	 * holding 0xff equals it only after widening with & 0xff; otherwise it compares as -1.
	 */
	public static final int		RTCP_MESSAGE_RECEIVE 								= 0xff;

	// RTCP channel status
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED 				= 1700;
	/**
	 * Channel and group status values run through the same five steps in the same order, so each
	 * group value is its channel value plus 5. For example, LOCKED_BY_ME 1703 pairs with
	 * GROUP_LOCKED_BY_ME 1708.
	 */
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_LOCKING 				= 1701;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_LOCKED 				= 1702;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME 			= 1703;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_UNLOCKING 			= 1704;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED 		= 1705;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING 		= 1706;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED 			= 1707;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME 	= 1708;
	public static final int		RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKING 		= 1709;

	// File
	public static final String	FILE_SAVE_PATH 										= Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The prefix ends in a hyphen, so whatever is appended to form a file name stays separated
	 * from it.
	 */
	public static final String	PROXY_TEMP_FILE_NAME_PREFIX 						= "vendor-sos-temp-";

	public static final int		AUDIO_MIN_SEND_INTERVAL 							= 1000;

	// errors
	public static final String		ERROR_CODE_PREPARE_FAIL  							= "E0001";
	/**
	 * Error codes are strings matched by content, and every code in this block is distinct. Their
	 * numbers are zero-padded to four digits, so string order equals numeric order: "E0009" sorts
	 * before "E0010".
	 */
	public static final String		ERROR_CODE_START_FAIL  							= "E0002";
	public static final String		ERROR_CODE_RUN_TIME  								= "E0003";
	public static final String		ERROR_CODE_RTSP_PLAY_FAIL 						= "E0004";
	public static final String		ERROR_CODE_RTSP_PAUSE_FAIL 						= "E0005";
	public static final String		ERROR_CODE_RTSP_FAIL 								= "E0018";
	public static final String		ERROR_CODE_SDP_CONTENT_ERROR  					= "E0019";
	public static final String		ERROR_CODE_DATA_CRYPTO_ERROR  					= "E0020";
	public static final String		ERROR_CODE_INVALID_ARG  							= "E0021";
	public static final String		ERROR_CODE_RTSP_OR_RTP_FAIL_BY_UNKNOWN_EXCEPTION = "E0022";
	public static final String		ERROR_CODE_CODEC_RUN_TIME  						= "E0023";
	public static final String		ERROR_CODE_START_TIME_OUT_OF_RANGE  				= "E0024";
	public static final String		ERROR_CODE_SERVER_TIME_NOT_RECEIVED_YET  			= "E0025";
	public static final String		ERROR_CODE_CAMERA_NOT_READY  						= "E0026";
	public static final String		ERROR_CODE_SOCKET_CLOSED  						= "E0027";
	public static final String		ERROR_CODE_INVALID_RTSP_RESPONSE  				= "E0028";
	public static final String		ERROR_CODE_RTSP_AUTH_FAIL  						= "E0029";
	public static final String		ERROR_CODE_CODEC_INIT  							= "E0030";
	public static final String		ERROR_CODE_NETWORK_LATENCY  						= "E0031";
	public static final String		ERROR_CODE_RTSP_NOT_ACCEPTABLE  					= "E0032";
	public static final String		ERROR_CODE_LOCK_STATUS_INCONSISTENCY_ERROR 		= "E0033";
	public static final String		ERROR_CODE_SOCKET_WRITE_TIMEOUT_ERROR 			= "E0034";
	public static final String		ERROR_CODE_SERVER_MAX_SESSION_LIMIT_EXCEEDED_ERROR = "E0035";
	public static final String		ERROR_CODE_RTSP_RESPONSE_ERROR					= "E0036";
	public static final String		ERROR_CODE_SDCARD_ACCESS_ERROR					= "E0037";
	public static final String		ERROR_CODE_OPENGL_UNSUPPORTED_TEXTURE_RESOLUTION_ERROR = "E0038";
	public static final String		ERROR_CODE_LISTENER_CALLBACK_RUNTIME_ERROR 		= "E0039";
	public static final String		ERROR_CODE_AUDIO_CAPUTRE_DEVICE					= "E0040";
	public static final String		ERROR_CODE_AUDIO_RENDER_DEVICE					= "E0041";
	public static final String		ERROR_CODE_SEEKTO_FAIL 							= "E0042";
	public static final String		ERROR_CODE_RTSP_CREATING_SESSION_TIMEOUT_ERROR	= "E0043";
	
	/**
	 * These codes, E0010–E0017, are declared after E0043 and not in sequence, so their position in
	 * the file says nothing about their numbers.
	 */
	public static final String		ERROR_CODE_ILLEGAL_STATE							= "E0015";
	public static final String		ERROR_CODE_MEMORY_USAGE_LIMIT_EXCEEDED			= "E0013";
	public static final String		ERROR_CODE_SOCKET_CONNECTION_RESET_BY_PEER		= "E0011";
	public static final String		ERROR_CODE_SOCKET_TIMEOUT 						= "E0012";
	public static final String		ERROR_CODE_UNSUPPORTED_CODEC 						= "E0016";
	public static final String		ERROR_CODE_LICENSE_EXPIRED 						= "E0014";
	public static final String		ERROR_CODE_PLAYER_DATASOURCE_NOT_FOUND 			= "E0010";
	public static final String		ERROR_CODE_SERVER_CONNECTION_FAIL		= "E0017";

	// byte buffer IDs
	public static final String		BYTE_BUFFER_ID_RECEIVED_VIDEO 					= "RECEIVED_VIDEO";
	/**
	 * Each buffer ID is its constant name without the BYTE_BUFFER_ID_ prefix.
	 * BYTE_BUFFER_ID_RECEIVED_VIDEO_COUNT is an int count, the only non-string member of this
	 * group.
	 */
	public static final String		BYTE_BUFFER_ID_RECEIVED_AUDIO 					= "RECEIVED_AUDIO";
	public static final String		BYTE_BUFFER_ID_DECODED_VIDEO 						= "DECODED_VIDEO";
	public static final String		BYTE_BUFFER_ID_DECODED_AUDIO 						= "DECODED_AUDIO";
	public static final int		BYTE_BUFFER_ID_RECEIVED_VIDEO_COUNT 				= 5;

	// rtsp session creation timeout
	public static final int		RTSP_SESSION_CREATION_SOCKET_SO_TIMEOUT 			= 2000;

	public static final String		IMAGE_FORMAT_WORKAROUND 							= "IMAGE_FORMAT_WORKAROUND";
	/**
	 * All three image format strings equal their own constant names.
	 */
	public static final String		IMAGE_FORMAT_NV21 								= "IMAGE_FORMAT_NV21";
	public static final String		IMAGE_FORMAT_YUV420 								= "IMAGE_FORMAT_YUV420";

	// video component color formats
	public static final int		VIDEO_COLOR_UNKNOWN 								= 0x0;
	/**
	 * Color codes mix hex and decimal: 0x0–0x3 and 0xB (11) are low, while the RGB family runs
	 * 21–25. VIDEO_COLOR_UNKNOWN 0 is also what an unset int field holds.
	 */
	public static final int		VIDEO_COLOR_YUV420 								= 0x1;
	public static final int		VIDEO_COLOR_YUV422 								= 0x2;
	public static final int		VIDEO_COLOR_YUV444 								= 0x3;
	public static final int		VIDEO_COLOR_NV21 									= 0xB;
	public static final int		VIDEO_COLOR_RGB565 								= 21;
	public static final int		VIDEO_COLOR_RGB888 								= 22;
	public static final int		VIDEO_COLOR_ABGR 									= 23;
	public static final int		VIDEO_COLOR_ARGB 									= 24;
	public static final int		VIDEO_COLOR_RGB32 								= 25;

	// reuse count of last audio data
	public static final int		REUSE_COUNT_OF_LAST_AUDIO_DATA 					= 1;
	public static final int		DEFAULT_PTIME 										= 20;

	// audio
	public static final String		AUDIO_TRACK_ERROR_WORKAROUND 						= "AUDIO_TRACK_ERROR_WORKAROUND";
	/**
	 * The audio track value "7" continues after the mic volume values "1"–"6", so all seven
	 * workaround values are distinct strings even though they belong to two different keys.
	 */
	public static final String		AUDIO_TRACK_ERROR_WORKAROUND_AUDIO_MIX			= "7";

	// mic volume error workaround
	public static final String		MIC_VOL_ERROR_WORKAROUND 							= "MIC_VOL_ERROR_WORKAROUND";
	/**
	 * Workaround values are numeric strings, not ints, so they need equals to match, and "01"
	 * would not equal "1".
	 */
	public static final String		MIC_VOL_ERROR_WORKAROUND_PROXY_RECORDER 			= "1";
	public static final String		MIC_VOL_ERROR_WORKAROUND_TONE_HACK 				= "2";
	public static final String		MIC_VOL_ERROR_WORKAROUND_AUDIO_RECORDER_RECREATE 	= "3";
	public static final String		MIC_VOL_ERROR_WORKAROUND_AUDIO_TRACK_PAUSE_AND_PLAY = "4";
	public static final String		MIC_VOL_ERROR_WORKAROUND_AMPLIFY 					= "5";
	public static final String		MIC_VOL_ERROR_WORKAROUND_AUDIO_SOURCE_VOICE_COMMUNICATION = "6";

	public static final int		AUDIO_SPECAIL_SHORT_FRAME_LEN 					= 2;

	// sos model
	public static final int		SOS_MODEL_1 										= 100;
	/**
	 * Models are spaced by 100 except SOS_MODEL_2_1 at 210, which still orders after model 2 and
	 * before model 3. SOS_MODEL_NOT is 0, so an unset int means no model.
	 */
	public static final int		SOS_MODEL_2 										= 200;
	public static final int		SOS_MODEL_2_1 									= 210;
	public static final int 		SOS_MODEL_3 										= 300;
	public static final int 		SOS_MODEL_4 										= 400;
	public static final int		SOS_MODEL_NOT										= 0;

	/**
	 * Track types run 1–10 with no zero member, so an int left at 0 matches no track type.
	 */
	public static final int		TRACKTYPE_AUDIO 									= 1;
	public static final int		TRACKTYPE_VIDEO 									= 2;
	public static final int		TRACKTYPE_COMPLEX 								= 3;
	public static final int		TRACKTYPE_LOGO 									= 4;
	public static final int		TRACKTYPE_SUBTITLE 								= 5;
	public static final int		TRACKTYPE_BUTTONS 								= 6;
	public static final int		TRACKTYPE_CONTROL 								= 7;
	public static final int		TRACKTYPE_HINT_RTP 								= 8;
	public static final int		TRACKTYPE_META 									= 9;
	public static final int		TRACKTYPE_UNKNOWNTRACK 							= 10;

	public static final int		PLAY_SYNC_MODE_NONE 								= -1;
	/**
	 * PLAY_SYNC_MODE_NONE is -1 rather than 0, so an int field left at its default reads as
	 * PLAY_SYNC_MODE_DEFAULT. No synchronisation has to be set explicitly.
	 */
	public static final int		PLAY_SYNC_MODE_DEFAULT 							= 0;
	public static final int		PLAY_SYNC_MODE_LOCAL 								= 1;
	public static final int		PLAY_SYNC_MODE_AUDIO 								= 2;
	public static final int		PLAY_SYNC_MODE_VIDEO 								= 3;
}
