/*
 * Reversibly encodes strings as Base64 text. encrypt prefixes the text with MARKER, and decrypt
 * strips MARKER and decodes. encryptSalted instead surrounds the Base64 with saltSize random
 * letters on each side and places one random letter after every Base64 character. decryptSalted
 * undoes this by position alone, so both sides must use the same saltSize.
 */
package com.sollanix.util.security;

import com.sollanix.util.serialization.BASE64Decoder;
import com.sollanix.util.serialization.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class SecurityDigest {
	
	private static final String saltPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final Random saltSelector = new Random( (new java.util.Date()).getTime());
	
	public static String MARKER = "<encrypted>"; 
	private static Random random = new Random( (new java.util.Date()).getTime());

	public static boolean isEncrypted(String src)
	{
		return(src.startsWith( MARKER));
	}
	
	/**
	 * Returns src unchanged when it lacks MARKER or has nothing after it, and returns null if
	 * decoding throws. It decodes with the platform default charset, which must match the charset
	 * encrypt(String) used.
	 */
	public static String decrypt(String src) {
		String result = src;
		String marker = MARKER;
		if (!src.startsWith(marker)) {
			return (result);
		}
		src = src.substring(marker.length());
		if (src.length() <= 0) {
			return (result);
		}
		String asciipw = src;

		BASE64Decoder d = new BASE64Decoder();

		try {
			byte[] unencoded = d.decodeBuffer(asciipw);
			result = new String(unencoded);
		}
		catch (Exception e) {
			result = null;
		}
		return result;

	}

	/**
	 * Works like decrypt(String), but an unknown charset name also ends in the catch and yields
	 * null.
	 */
	static public String decrypt(String src, String charset) {
		String result = src;
		String marker = MARKER;
		if (!src.startsWith(marker)) {
			return (result);
		}
		src = src.substring(marker.length());
		if (src.length() <= 0) {
			return (result);
		}
		String asciipw = src;

		BASE64Decoder d = new BASE64Decoder();

		try {
			byte[] unencoded = d.decodeBuffer(asciipw);
			result = new String(unencoded, charset);
		}
		catch (Exception e) {
			result = null;
		}
		return result;

	}

	public static String encrypt(String src) {
		BASE64Encoder encoder = new BASE64Encoder();
		byte[] sb = new byte[8];
		random.nextBytes(sb);
		// For example, "hi" becomes "<encrypted>aGk=", encoded with the platform default charset.
		String result = MARKER + encoder.encode(src.getBytes()); 
		return result;
	}
	
	public static String encrypt(String src, String charset) throws UnsupportedEncodingException {
		BASE64Encoder encoder = new BASE64Encoder();
		byte[] sb = new byte[8];
		random.nextBytes(sb);
		String result = MARKER + encoder.encode(src.getBytes(charset)); 
		return result;
	}
	

	/**
	 * A null src returns "", because the salts are only built inside the check. Example with
	 * saltSize 2 and "hi": the Base64 is "aGk=", which expands to 8 characters, giving 2 + 8 + 2 =
	 * 12 characters in all.
	 */
	public static String encryptSalted(String src, int saltSize)
	{
		BASE64Encoder encoder = new BASE64Encoder();
		String salt1 = ""; 
		String salt2 = "";
		String expanded = "";
		String encoded = "";
		
		try {
			if( src!= null)
			{
				for( int i = 0; i < saltSize; i++)
					salt1 += saltPool.charAt( saltSelector.nextInt( saltPool.length()));
				for( int i = 0; i < saltSize; i++)
					salt2 += saltPool.charAt( saltSelector.nextInt( saltPool.length()));
				
				encoded = encoder.encode( src.getBytes("utf-8"));
				expanded = expandText( encoded);
			}
		} catch( UnsupportedEncodingException  uee){
			uee.printStackTrace();
		}
		return salt1+expanded+salt2;
	}
	
	private static String expandText( String src)
	{
		String expanded = "";
		if( src != null && src.length()>0)
		{
			for( int i = 0; i < src.length(); i++)
			{
				// Output is twice the input length. The filler letters can match Base64 letters,
				// so unexpandText removes them by index, not by value.
				expanded += src.charAt(i) + "" +saltPool.charAt( saltSelector.nextInt(saltPool.length()));
			}
		}
		return( expanded);
	}
	
	private static String unexpandText( String src)
	{
		String collapsed = "";
		// Keeps indexes 0, 2, 4 and so on, dropping the filler letters at the odd indexes.
		for( int i = 0; i < src.length(); i+=2)
		{
			collapsed += src.charAt(i);
		}
		return( collapsed);
	}

	public static String decryptSalted(String src, int saltSize)
	{
		String result = null;
		BASE64Decoder d = new BASE64Decoder();
		String collapsed = "";
		
		try {
			if( src != null) {
				// Example: a 12-character input with saltSize 2 gives substring(2, 10), which is 8
				// characters and collapses to "aGk=". A src shorter than 2 * saltSize throws
				// StringIndexOutOfBoundsException, which is not caught here.
				String tmp = src.substring( saltSize, src.length() - saltSize);
				collapsed = unexpandText( tmp);
				
				result = new String( d.decodeBuffer( collapsed), "utf-8");
			}
		} catch( UnsupportedEncodingException  uee){
			uee.printStackTrace();
		}
		return result;
	}
}
