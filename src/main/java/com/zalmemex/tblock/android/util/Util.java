package com.zalmemex.tblock.android.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

/**
 * Static helpers shared by the library: byte/hex/Base64 conversion, MD5, SDP and RTSP line
 * parsing, alert boxes and device checks.
 */
public class Util {

	public static String newLineCharacter = "\n";

	private static long serviceBeginTime = 0;

	/**
	 * Wi-Fi MAC address, or null when it cannot be read. Never throws.
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (Throwable e) {
			if(Logger.isErrorEnabled()) Logger.error("Util", "getMacAddress : " + e);
			return null;
		}
	}

	/**
	 * Shows an alert with one OK button; pressing it sends what to the handler (if any).
	 */
	public static void showAlertbox(String title, String message, Context context, Handler handler, int what, boolean cancelable) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(cancelable)
			.setPositiveButton("OK", new AlertCloseListener(handler, what))
			.show();
	}

	/** Big-endian: 0x01020304 gives {1, 2, 3, 4}. */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** Big-endian: 0x0102 gives {1, 2}. */
	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static String byteToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	public static String byteArrayToHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(byteToHex(data[i]));
		}
		return sb.toString();
	}

	/** "0a1B" gives {0x0a, 0x1b}; null gives null. */
	public static byte[] hexStrToByteArray(String hex) {
		if (hex == null) return null;
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	public static byte[] decodeBase64(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/** Base64 without line breaks. */
	public static String encodeToBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** MD5 of the text as 32 lower-case hex characters. */
	public static String hashStr(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(text.getBytes());
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The text after the first startToken up to the next endToken (or to the end of the text when
	 * no endToken follows). Null when the text or the startToken is absent.
	 */
	public static String parseSDP(String text, String startToken, String endToken) {
		if (text == null) return null;
		int start = text.indexOf(startToken);
		if (start < 0) return null;
		start += startToken.length();
		int end = text.indexOf(endToken, start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	/**
	 * One line without its CR/LF. At the end of the stream, what was read so far ("" if nothing).
	 */
	public static String readLine(InputStreamReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\n') break;
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * "sps,pps" in Base64 (the sprop-parameter-sets form) of an H.264 Baseline stream of the given
	 * size, as a hardware encoder writes them. Null for a size it cannot describe (not positive
	 * or odd).
	 */
	public static String getSpsPpsStr(int width, int height) {
		if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) return null;
		int mbWidth = (width + 15) / 16;
		int mbHeight = (height + 15) / 16;
		int mbs = mbWidth * mbHeight;
		int level = mbs <= 396 ? 21 : mbs <= 1620 ? 30 : mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51;

		BitWriter sps = new BitWriter();
		sps.bits(0x67, 8);
		sps.bits(66, 8);	// Baseline
		sps.bits(0xC0, 8);	// constraint_set0 and constraint_set1
		sps.bits(level, 8);
		sps.ue(0);		// seq_parameter_set_id
		sps.ue(0);		// log2_max_frame_num_minus4
		sps.ue(2);		// pic_order_cnt_type
		sps.ue(1);		// max_num_ref_frames
		sps.bits(0, 1);	// gaps_in_frame_num_value_allowed_flag
		sps.ue(mbWidth - 1);
		sps.ue(mbHeight - 1);
		sps.bits(1, 1);	// frame_mbs_only_flag
		sps.bits(1, 1);	// direct_8x8_inference_flag
		int cropRight = (mbWidth * 16 - width) / 2;
		int cropBottom = (mbHeight * 16 - height) / 2;
		if (cropRight > 0 || cropBottom > 0) {
			sps.bits(1, 1);
			sps.ue(0);
			sps.ue(cropRight);
			sps.ue(0);
			sps.ue(cropBottom);
		} else {
			sps.bits(0, 1);
		}
		sps.bits(0, 1);	// vui_parameters_present_flag

		BitWriter pps = new BitWriter();
		pps.bits(0x68, 8);
		pps.ue(0);		// pic_parameter_set_id
		pps.ue(0);		// seq_parameter_set_id
		pps.bits(0, 1);	// entropy_coding_mode_flag (CAVLC)
		pps.bits(0, 1);	// bottom_field_pic_order_in_frame_present_flag
		pps.ue(0);		// num_slice_groups_minus1
		pps.ue(0);		// num_ref_idx_l0_default_active_minus1
		pps.ue(0);		// num_ref_idx_l1_default_active_minus1
		pps.bits(0, 1);	// weighted_pred_flag
		pps.bits(0, 2);	// weighted_bipred_idc
		pps.ue(0);		// pic_init_qp_minus26 (se 0)
		pps.ue(0);		// pic_init_qs_minus26 (se 0)
		pps.ue(0);		// chroma_qp_index_offset (se 0)
		pps.bits(1, 1);	// deblocking_filter_control_present_flag
		pps.bits(0, 1);	// constrained_intra_pred_flag
		pps.bits(0, 1);	// redundant_pic_cnt_present_flag

		return encodeToBase64(sps.toNal()) + "," + encodeToBase64(pps.toNal());
	}

	/** MSB-first bit writer for the NAL units of getSpsPpsStr. */
	private static class BitWriter {
		private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		private int current = 0;
		private int count = 0;

		void bits(int value, int n) {
			for (int i = n - 1; i >= 0; i--) {
				current = (current << 1) | ((value >>> i) & 1);
				if (++count == 8) {
					out.write(current);
					current = 0;
					count = 0;
				}
			}
		}

		/** Exp-Golomb unsigned. */
		void ue(int value) {
			int v = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(v);
			bits(0, len - 1);
			bits(v, len);
		}

		/** RBSP trailing bits, then emulation prevention bytes. */
		byte[] toNal() {
			bits(1, 1);
			while (count != 0) bits(0, 1);
			byte[] rbsp = out.toByteArray();
			java.io.ByteArrayOutputStream nal = new java.io.ByteArrayOutputStream();
			int zeros = 0;
			for (byte b : rbsp) {
				if (zeros >= 2 && (b & 0xFF) <= 3) {
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	public static String getExceptionTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** True when /proc/cpuinfo lists NEON (ARMv7 "neon", ARMv8 "asimd"). */
	public static boolean isNeonSupported() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) {
					return true;
				}
			}
		} catch (IOException e) {
			if(Logger.isErrorEnabled()) Logger.error("Util", "isNeonSupported : " + e);
		} finally {
			if (reader != null) try { reader.close(); } catch (IOException e) { }
		}
		return false;
	}

	public static boolean isSamsungDeivce() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	private static boolean isModel(String... models) {
		if (!isSamsungDeivce() || Build.MODEL == null) return false;
		for (String model : models) {
			if (Build.MODEL.toUpperCase().startsWith(model)) return true;
		}
		return false;
	}

	/** Galaxy S (GT-I9000, SHW-M110S) or Galaxy K (SHW-M130K). */
	public static boolean isSamsungGalaxySorK() {
		return isModel("GT-I9000", "SHW-M110S", "SHW-M130K");
	}

	public static boolean isSamsungGalaxyS2() {
		return isModel("GT-I9100", "SHW-M250");
	}

	public static boolean isSamsungGalaxyNote() {
		return isModel("GT-N7000", "SHV-E160");
	}

	public static boolean isSamsungGalaxyNote2() {
		return isModel("GT-N7100", "SHV-E250");
	}

	public static String getDeviceOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** Remembers when the current send service began. */
	public static void setServiceBeginTime() {
		serviceBeginTime = System.currentTimeMillis();
		if(Logger.isDebugEnabled()) Logger.debug("Util", "service begin time : " + serviceBeginTime);
	}

	/** Class name of the caller of the method that calls this one. */
	public static String getCallerClassName() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// [0] getStackTrace, [1] this method, [2] the method asking, [3] its caller
		return stack.length > 3 ? stack[3].getClassName() : null;
	}
}
