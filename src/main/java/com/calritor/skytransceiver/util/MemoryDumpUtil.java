package com.calritor.skytransceiver.util;

import com.zalmemex.tblock.android.util.Logger;

/**
 * 메모리 Dump 관련 유틸<br>
 * FIXME 개발단계에서만 사용할 것
 *
 */
public class MemoryDumpUtil {
	
	/**
	 * Callers mask the argument with 0x0F, so it is always 0-15; any other value yields an empty
	 * string.
	 */
	private static String 	toHexDigit(int num){
		return 
		num == 0 ? "0" : 
		num == 1 ? "1" :
		num == 2 ? "2" :
		num == 3 ? "3" :
		num == 4 ? "4" :
		num == 5 ? "5" :
		num == 6 ? "6" :
		num == 7 ? "7" :
		num == 8 ? "8" :
		num == 9 ? "9" :
		num == 10 ? "A" :
		num == 11 ? "B" :
		num == 12 ? "C" :
		num == 13 ? "D" :
		num == 14 ? "E" :
		num == 15 ? "F" :
		"";
	}

	/**
	 * Memory Dump (Log.debug)<br>
	 * FIXME 개발단계에서만 사용할 것
	 * @param tag log tag
	 * @param data 대상 바이트열
	 * @param offset 대상 바이트열의 시작 위치
	 * @param length 덤프할 바이트의 길이
	 */
	public static void dump(String tag, byte[] data, int offset, int length){
		// All work is skipped unless debug logging is on, so the hex text is never built in
		// release logging.
		if(Logger.isDebugEnabled()){
			StringBuilder sb = new StringBuilder();

			Logger.debug(tag, "DUMP_START : ===========================================");
			if(data != null && data.length >0){
				// Dumps data[offset] through data[offset+length-1]; that whole range must lie
				// inside data.
				for(int i = offset; i < (length+offset); i++){
					int		bytesPerLine=16;
					int		base = 0x0F;

					// The mask drops the sign extension of negative bytes, e.g. 0xAB:
					// (-85>>4)&0x0F = 0xA, giving "AB ".
					sb.append(toHexDigit((data[i]>>4)&base)).
					   append(toHexDigit(data[i]&base)).
					   append(" ");

					// Flushes after every 16th byte counted from offset, not from the array start.
					if( ((i+1-offset) % bytesPerLine) == 0 ){
						Logger.debug(tag, sb.toString());
						sb = new StringBuilder();
					}
				}
			}
				// Logs the final partial line; it is empty when length is a multiple of 16 or data
				// is empty.
				Logger.debug(tag, sb.toString());

			Logger.debug(tag, "DUMP_END : =============================================");
		}
	}

	/**
	 * Memory Dump (Log.debug)<br>
	 * FIXME 개발단계에서만 사용할 것
	 * @param data 대상 바이트열
	 * @param offset 대상 바이트열의 시작 위치
	 * @param length 덤프할 바이트의 길이
	 */
	public static void dump(byte[] data, int offset, int length){
		dump(MemoryDumpUtil.class.getSimpleName(), data, offset, length);
	}

	
	/**
	 * return debug String<br>
	 * @param data 대상 바이트열
	 * @param offset 대상 바이트열의 시작 위치
	 * @param length 덤프할 바이트의 길이
	 */
	public static String dumpString(byte[] data, int offset, int length){
		StringBuilder sb = new StringBuilder();
		
		if(data != null && data.length >0){
			for(int i = offset; i < (length+offset); i++){
				int		bytesPerLine=16;
				int		base = 0x0F;
	
				sb.append(toHexDigit((data[i]>>4)&base)).
				   append(toHexDigit(data[i]&base)).
				   append(" ");
	
				if( ((i+1-offset) % bytesPerLine) == 0 ){
					sb.append("\n");
				}
			}
		}
		
		return sb.toString();
	}
}
