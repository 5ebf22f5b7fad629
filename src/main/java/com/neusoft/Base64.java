/*
 * Static encode and decode of byte arrays; the private constructor keeps the class from being
 * instantiated.
 */
package com.neusoft;

/**
 * Base64 with the standard alphabet, padding and no line breaks. Hands on to java.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Example: 5 input bytes give 8 output bytes, the last one padding.
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Throws IllegalArgumentException for input that is not Base64.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
