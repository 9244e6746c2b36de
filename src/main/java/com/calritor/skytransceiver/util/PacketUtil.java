package com.calritor.skytransceiver.util;

import com.zalmemex.tblock.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 패킷 관련 유틸리티
 * 
 *
 */
public class PacketUtil {
	public static final String PROTOCAL_CHARSET = "UTF-8";
	
	/**
	 * byte 4개를 int로 변경
	 * @param b0	바이트0
	 * @param b1	바이트1
	 * @param b2	바이트2
	 * @param b3	바이트3
	 * @return	int
	 */
	public static int byteToInt(byte b0, byte b1, byte b2, byte b3){
		// Big-endian; each byte is masked so its sign is not extended, e.g. 0x80,0,0,1 gives
		// 0x80000001, a negative int.
		return 	(b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);		
	}
	
	/**
	 * byte 2개를 short로 변경
	 * @param b0	바이트0
	 * @param b1	바이트1
	 * @return	short
	 */
	public static short byteToShort(byte b0, byte b1){
		return 	(short)((b0 & 0xFF) << 8 | (b1 & 0xFF) );		
	}
	
	/**
	 * byte --> String으로 변경
	 * @param data	바이트
	 * @return	String
	 */
	public static String byteToString(byte [] data) {
		// Stays empty if the charset is unsupported.
		String	string = "";
		try {
			string	= new String(data,PROTOCAL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			// do nothing
		}
		return	string;
	}
	
	/**
	 * 단일 비트값 읽기
	 */
	public static boolean getBit(byte data, int bit){
		return (data & (1 << bit)) != 0;
	}
	
	/**
	 * 단일 비트값 설정
	 */
	public static byte setBit(boolean bitValue, byte data, int bit){
		// To clear, the bit is forced on and then flipped off, e.g. 0101 with bit 2: OR gives
		// 0101, XOR gives 0001.
		return bitValue ? (byte)(data | (1 << bit)): (byte) ((data | (1 << bit)) ^ (1 << bit));
	}
	
	/**
	 * String을 byte 로 변경
	 * @param data	String
	 * @return	byte[]
	 */
	public static byte[] stringToByte(String data) {
		byte[]	bytes;
		
		try{
			// A null string encodes as zero bytes.
			if (data == null){
				data	= "";
			}
			bytes	= data.getBytes( PROTOCAL_CHARSET );
		} catch (UnsupportedEncodingException e) {
			bytes	= data.getBytes(); 
		}
		
		return 	bytes;
	}
	
	/**
	 * Parsing C Octect String<br>
	 * 포커스가 C Octect String을 읽고 있다고 가정한다.
	 * 성공시 포커시는 ByteBuffer의 다음 위치로 이동한다.<br>
	 * (0x00로 끝나는 문자열파싱)<br>
	 * Null로 끝나는 문자열을 파싱한다. null문자는 값에 포함하지 않는다.<br>
	 * String 내 null한바이트가 들어갈 수는 없으므로 문자열은 null에 의해 구분된다고 가정한다. 
	 * @param buff 대상 ByteBuffer
	 * @return 바이트열
	 */
	public static byte[] parseCOctectByte( ByteBuffer buff ) {
		int	start	;
		int end		;
		
		// mark() replaces any mark the caller had set on this buffer.
		try {
			((Buffer) buff).mark();
	
			do{
				byte cb	= buff.get();
	
				if	(cb == (byte)0x0 )	break;
			}while (true);
			
			// end is the index of the terminator. For "AB\0" at position 10: the scan stops at 13,
			// end=12, start=10, two bytes are copied.
			end		= buff.position()-1;
	
			((Buffer) buff).reset();
			start	= buff.position();
	
			byte [] bstr = new byte[end - start];
			buff.get( bstr );
	
			((Buffer) buff).position(buff.position()+1);
	
			return bstr;
		} catch( Exception e ) {
			Logger.error( PacketUtil.class.getSimpleName(), "parseCOctectByte error", e );
			
			// With no 0x00 before the limit, get() throws; the position goes back to where parsing
			// began before the exception is rethrown.
			if( buff != null )
				((Buffer) buff).reset();
			
			throw e;
		}
	}

	/**
	 * Parsing C Octect String<br>
	 * 포커스가 C Octect String을 읽고 있다고 가정한다.
	 * 성공시 포커시는 ByteBuffer의 다음 위치로 이동한다.<br>
	 * (0x00로 끝나는 문자열파싱)<br>
	 * Null로 끝나는 문자열을 파싱한다. null문자는 값에 포함하지 않는다.<br>
	 * String 내 null한바이트가 들어갈 수는 없으므로 문자열은 null에 의해 구분된다고 가정한다. 
	 * @param buff 대상 ByteBuffer
	 * @return 문자열 (UTF-8)
	 * @throws UnsupportedEncodingException
	 */
	public static String parseCOctectString( ByteBuffer buff ) throws UnsupportedEncodingException {
		int		start;
		int		end;
		
		try {
			((Buffer) buff).mark();
	
			do{
				byte	cb	= buff.get();
	
				if	(cb == (byte)0x0 )	break;
			}while (true);
			
			end	= buff.position()-1;
	
			((Buffer) buff).reset();
			start	= buff.position();
	
			byte[]	nameBytes	= new byte[end - start];
	
			buff.get(nameBytes);
			
			String str	= new String(nameBytes, PacketUtil.PROTOCAL_CHARSET);
	
			((Buffer) buff).position(buff.position()+1);
	
			return str;
		} catch( Exception e ) {
			if	(buff != null ) ((Buffer) buff).reset();
			
			throw e;
		}
	}
	
	/**
	 * Parsing C Octect String<br>
	 * Exception이 발생하는 경우 디폴트 값을 반환한다.
	 * @param buff 대상 ByteBuffer
	 * @param defaultValue 디폴트 값
	 * @return 문자열
	 */
	public static String	parseCOctectString(ByteBuffer buff, String defaultValue) {
		String			result;
		
		try {
			// A failed parse leaves the buffer position unchanged and returns defaultValue.
			result	= parseCOctectString(buff);
		} catch(Exception e) {
			Logger.debug( PacketUtil.class.getSimpleName(), "parseCOctectString exception" );
			result	= defaultValue;
		}
		
		return	result;
	}
}
