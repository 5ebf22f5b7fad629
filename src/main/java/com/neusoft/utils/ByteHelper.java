/*
 * Static hex formatting with a private constructor; a null array throws NullPointerException.
 */
package com.neusoft.utils;

/**
 * Byte array helpers. Used by MD5 to print a digest.
 */
public class ByteHelper {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteHelper() {
	}

	/**
	 * Two lower-case hex digits per byte, no separators, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
	 */
	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The high nibble is masked after the shift because >> sign-extends: (byte) 0xa0 is
			// -96, -96 >> 4 is -6, and -6 & 0x0f is 10, which gives 'a'.
			sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
