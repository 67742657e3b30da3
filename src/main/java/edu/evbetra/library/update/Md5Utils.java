/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters, or "" if MD5 is unavailable.
 */
package edu.evbetra.library.update;

import java.security.MessageDigest;

public class Md5Utils {

	public static  String md5(String input)  {
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = input.toCharArray();
		byte[] bytes = new byte[charArray.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = m.digest(bytes);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xff;
			// Pads small bytes, for example 0x0a gives "0a" rather than "a", so each byte takes
			// two characters.
			if (val < 16){
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
}
