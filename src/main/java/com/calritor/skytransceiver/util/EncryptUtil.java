/*
 * Hashes text with MD5 or SHA-512 and returns the digest as lowercase hex, two characters per
 * byte, so the results are 32 and 128 characters long. The text is turned into bytes with the
 * platform default charset. A null input throws inside the try, and the method returns an empty
 * string.
 */
package com.calritor.skytransceiver.util;

import java.security.MessageDigest;

public class EncryptUtil {
    
    public static String encryptMD5(final String rawText) {
    	String result = "";
        try  {
        
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(rawText.getBytes());
            
            final byte[] encrypted = digester.digest();
            for (int i = 0; i < encrypted.length; i++) {
                // Masking with 0xFF keeps negative bytes positive, and the zero pad keeps the
                // width, so byte 0x0A becomes "0a" rather than "a".
                String temp = "" + Integer.toHexString(0xFF & encrypted[i]);
                if(temp.length() < 2) {
                	temp = "0" + temp;
                }
                result += temp;
            }
            
        } catch (Exception e) {
        	
        	e.printStackTrace();
        }
        return result;
    }	
    
    public static String encryptSHA512(final String rawText) {
    	
    	String result = "";
        try  {
        
            final MessageDigest digester = MessageDigest.getInstance("SHA-512");
            digester.update(rawText.getBytes());
            
            final byte[] encrypted = digester.digest();
            for (int i = 0; i < encrypted.length; i++) {
                String temp = "" + Integer.toHexString(0xFF & encrypted[i]);
                if(temp.length() < 2) {
                	temp = "0" + temp;
                }
                result += temp;
            }
            
        } catch (Exception e) {
        	
        	e.printStackTrace();
        }
        return result;
    }    
}
