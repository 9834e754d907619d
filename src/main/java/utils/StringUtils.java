/*
 * Computes the SHA-1 digest of a string's ISO-8859-1 bytes and returns it as 40 lowercase hex
 * characters.
 */
package utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	private static String convertToHex(byte[] data) { 
	    StringBuilder buf = new StringBuilder();
	    for (byte b : data) { 
	        // The mask keeps only the high nibble, even for negative bytes. The loop runs twice,
	        // the second time for the low nibble; for example, byte -93 (0xA3) appends "a" then
	        // "3".
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do { 
	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
	            halfbyte = b & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}
	
	public static String SHA1(String string) { 
	    MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("NoSuchAlgorithmException",e.toString());
		} 
	    try {
			// ISO-8859-1 encodes each char as one byte, so string.length() equals the byte count
			// passed to update.
			md.update(string.getBytes("iso-8859-1"), 0, string.length());
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncodingException",e.toString());
		}
	    byte[] sha1hash = md.digest();
	    return convertToHex(sha1hash);
	}
}
