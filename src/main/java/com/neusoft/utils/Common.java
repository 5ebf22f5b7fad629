/*
 * Static helpers for debug printing, reading a stream into bytes or text, and splitting,
 * unquoting, replacing and parsing strings. The String-separator tokenize splits on every
 * occurrence, while the char tokenize and toLines step over quoted spans so separators inside
 * quotes stay in one piece.
 */
package com.neusoft.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class Common {
	private static boolean isDebug = true;

	public static void println(String msg) {
		if (isDebug) {
			System.out.println(msg);
		}
	}

	/**
	 * Returns null for a null stream; the bytes are decoded with the platform default charset.
	 */
	public static String readString(InputStream oStream) throws Exception {
		String sStr = null;
		if (oStream != null) {
			byte[] oBuf = readByteStream(oStream);
			if (oBuf != null)
				sStr = new String(oBuf);
		}

		return sStr;
	}

	/**
	 * Reads 4 KiB chunks until read returns -1; an empty stream gives an empty array and a null
	 * stream gives null. The stream is left open for the caller.
	 */
	public static byte[] readByteStream(InputStream oInputStream) throws Exception {
		if (oInputStream != null) {
			int bufferSize = 4 * 1024;
			ByteArrayOutputStream oBos = new ByteArrayOutputStream();
			byte[] bzBuf = new byte[bufferSize];
			while (true) {
				int wMid = oInputStream.read(bzBuf, 0, bufferSize);

				if (wMid == -1) {
					oBos.flush();
					return oBos.toByteArray();
				}

				oBos.write(bzBuf, 0, wMid);
			}
		}

		return null;
	}

	public static boolean isEmpty(String sStr) {
		return (sStr == null || sStr.trim().length() == 0);
	}

	/**
	 * If the first character is a quote, the first and last characters are dropped without
	 * checking the last; e.g. "'ab'" gives "ab", and "''" or a lone quote gives "".
	 */
	public static String removeQuotationMark(String sStr) {
		if (sStr != null && sStr.length() > 0) {
			if (sStr.charAt(0) == '\'' || sStr.charAt(0) == '\"') {
				if (sStr.length() > 2)
					sStr = sStr.substring(1, sStr.length() - 1);
				else
					sStr = "";
			}
		}
		return sStr;
	}

	/**
	 * Keeps empty pieces: "a,,b" split on "," gives [a, , b], and "a," gives [a, ]. Returns null
	 * when sStr or sSign is null or sSign is empty.
	 */
	public static String[] tokenize(String sStr, String sSign) {
		String[] szStr = null;
		Vector ovStr;
		int wMid;
		int wBegin;

		if (sStr != null && sSign != null && sSign.length() > 0) {
			ovStr = new Vector();
			wBegin = 0;
			do {
				wMid = sStr.indexOf(sSign, wBegin);

				if (wMid == -1) {
					if (wBegin == 0) {
						szStr = new String[] { sStr };
						break;
					}

					ovStr.addElement(sStr.substring(wBegin));

					szStr = new String[ovStr.size()];
					ovStr.copyInto(szStr);
					break;
				}

				ovStr.addElement(sStr.substring(wBegin, wMid));
				wBegin = wMid + sSign.length();
			} while (true);
		}

		return szStr;
	}

	public static String[] toLines(String sStr) {
		String[] ozStr = null;
		Vector ovStr;
		char[] czStr;
		int wBegin;
		char cMid;

		if (sStr != null) {
			ovStr = new Vector();
			czStr = sStr.toCharArray();
			wBegin = 0;
			for (int i = 0; i < czStr.length; i++) {
				// A quote opens a span that ends at the next identical character; a backslash
				// skips the character after it, and an unclosed quote runs to the end, so breaks
				// inside quotes never split.
				if (czStr[i] == '\"' || czStr[i] == '\'' || czStr[i] == '“') {
					cMid = czStr[i];
					while (i < czStr.length - 1) {
						i++;
						if (czStr[i] == '\\') {
							if (i < czStr.length - 1)
								i++;
						} else {
							if (cMid == czStr[i])
								break;
						}
					}
				} else if (czStr[i] == '\n') {
					ovStr.addElement(new String(czStr, wBegin, i - wBegin));
					wBegin = i + 1;
				} else if (czStr[i] == '\r') {
					if (i + 1 < czStr.length && czStr[i + 1] == '\n') {
						ovStr.addElement(new String(czStr, wBegin, i - wBegin));
						wBegin = i + 2;
						i++;
					}
				}
			}

			if (wBegin == 0) {
				ozStr = new String[] { sStr };
			} else {
				ovStr.addElement(new String(czStr, wBegin, czStr.length
						- wBegin));

				ozStr = new String[ovStr.size()];
				ovStr.copyInto(ozStr);
			}
		}

		return ozStr;
	}

	public static String[] tokenize(String sStr, char cSign) {
		String[] ozStr = null;
		Vector ovStr;
		char[] czStr;
		int wBegin;
		char cMid;

		if (sStr != null) {
			ovStr = new Vector();
			czStr = sStr.toCharArray();
			wBegin = 0;
			for (int i = 0; i < czStr.length; i++) {
				if (czStr[i] == '\"' || czStr[i] == '\'' || czStr[i] == '“') {
					cMid = czStr[i];
					while (i < czStr.length - 1) {
						i++;
						if (czStr[i] == '\\') {
							if (i < czStr.length - 1)
								i++;
						} else {
							if (cMid == czStr[i])
								break;
						}
					}
				} else if (czStr[i] == cSign) {
					ovStr.addElement(new String(czStr, wBegin, i - wBegin));
					wBegin = i + 1;
				}
			}

			if (wBegin == 0) {
				ozStr = new String[] { sStr };
			} else {
				ovStr.addElement(new String(czStr, wBegin, czStr.length
						- wBegin));

				ozStr = new String[ovStr.size()];
				ovStr.copyInto(ozStr);
			}
		}

		return ozStr;
	}

	/**
	 * Null or blank src yields "" and a blank key returns src unchanged. The search resumes after
	 * the inserted text, so it is never rescanned: replace("aaa", "a", "ba") gives "bababa".
	 */
	public static String replace(String src, String key, String replaceto) {
		if (isEmpty(src))
			src = "";
		else if (!isEmpty(key)) {
			int fi;
			String r = src;
			int search_from = 0;
			int keylen = key.length();
			int rlen = replaceto.length();
			do {
				fi = r.indexOf(key, search_from);
				if (fi == -1) {
					src = r;
					break;
				}
				String tr = r.substring(0, fi);
				tr += replaceto;
				tr += r.substring(fi + keylen);
				r = tr;
				search_from = fi + rlen;
			} while (true);
		}

		return src;
	}

	/**
	 * Null or unparsable input gives 0, the same as a parsed zero.
	 */
	public static int toInt(String sStr) {
		int wValue = 0;
		try {
			wValue = Integer.parseInt(sStr);
		} catch (Exception e) {
		}

		return wValue;
	}
	public static void sleep(long times) {
		try {
			Thread.sleep(times);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}
}
