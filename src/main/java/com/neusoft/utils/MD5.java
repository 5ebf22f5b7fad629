/*
 * Computes MD5 digests of strings, byte arrays and whole files with MessageDigest, converting them
 * to text with ByteHelper.byteArrayToHexString where a String is returned.
 */
package com.neusoft.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private MD5() {
	}

	public final static byte[] encodeToBytes(String origin) {
		byte[] bs = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; any failure yields null.
			bs = md.digest(origin.getBytes());
		} catch (Exception e) {
		}
		return bs;
	}
	public final static String encode(String origin) {
		String s = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			s = ByteHelper.byteArrayToHexString(md.digest(origin.getBytes()));
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * @param origin
	 *            对byte[]类型求MD5摘要
	 */
	public final static byte[] encode(byte[] origin) {
		byte[] bs = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			bs = md.digest(origin);
		} catch (Exception e) {
			// Failure gives an empty array rather than null, unlike encodeToBytes.
			bs = new byte[0];
		}
		return bs;
	}

	public static String encodeFile(String fileAbsolutePath) {
		String resultString = "";

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			File file = new File(fileAbsolutePath);

			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);

				// The whole file is read into one array sized from its length; a missing file or a
				// caught I/O error leaves the result empty.
				byte[] fileBytes = new byte[(int) file.length()];
				in.read(fileBytes);

				resultString = ByteHelper.byteArrayToHexString(md.digest(fileBytes));
				in.close();
			}

		} catch (NoSuchAlgorithmException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return resultString;
	}


	public static void main(String[] args) {
	}

}
