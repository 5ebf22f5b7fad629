/*
 * getFirstSpell trims the text and looks only at its first character. ASCII letters are
 * upper-cased directly. Anything else goes to gbValue, and when its code lies inside TABLE's
 * bounds it is mapped by a backward search for the last range start at or below it.
 */
package com.neusoft;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin initial of a name's first character, used as a contact's sort letter. Chinese characters
 * are looked up by their GB2312 code in the first-level (pinyin ordered) ranges; second-level
 * characters, characters outside GB2312, digits and symbols give "#".
 */
public class GB2Alpha {

	/**
	 * GB2312 codes of the first character of each initial A..Z, plus the last first-level
	 * character as the end. I, U and V have no characters of their own, so they repeat the next
	 * start and are never matched.
	 */
	private static final int[] TABLE = {
			0xB0A1, // 啊 A
			0xB0C5, // 芭 B
			0xB2C1, // 擦 C
			0xB4EE, // 搭 D
			0xB6EA, // 蛾 E
			0xB7A2, // 发 F
			0xB8C1, // 噶 G
			0xB9FE, // 哈 H
			0xBBF7, // I (none)
			0xBBF7, // 击 J
			0xBFA6, // 喀 K
			0xC0AC, // 垃 L
			0xC2E8, // 妈 M
			0xC4C3, // 拿 N
			0xC5B6, // 哦 O
			0xC5BE, // 啪 P
			0xC6DA, // 期 Q
			0xC8BB, // 然 R
			0xC8F6, // 撒 S
			0xCBFA, // 塌 T
			0xCDDA, // U (none)
			0xCDDA, // V (none)
			0xCDDA, // 挖 W
			0xCEF4, // 昔 X
			0xD1B9, // 压 Y
			0xD4D1, // 匝 Z
			0xD7F9 + 1, // after 座, the last first-level character
	};

	private GB2Alpha() {
	}

	/**
	 * The upper-case initial of the first character of str, or "#" when it has none (also for
	 * null or blank text).
	 */
	public static String getFirstSpell(String str) {
		if (str == null) {
			return "#";
		}
		str = str.trim();
		if (str.length() == 0) {
			return "#";
		}
		char ch = str.charAt(0);
		// Only ASCII letters take this path; full-width Latin letters encode below TABLE[0] and
		// give "#".
		if (ch >= 'a' && ch <= 'z') {
			return String.valueOf((char) (ch - 'a' + 'A'));
		}
		if (ch >= 'A' && ch <= 'Z') {
			return String.valueOf(ch);
		}
		int gb = gbValue(ch);
		// TABLE[26] is an exclusive end, so 0xD7F9 still maps to Z and every code from 0xD7FA up
		// gives "#".
		if (gb < TABLE[0] || gb >= TABLE[26]) {
			return "#";
		}
		// The last range whose start is not above gb; for the repeated starts this is the letter
		// that really has characters.
		for (int i = 25; i >= 0; i--) {
			if (gb >= TABLE[i]) {
				return String.valueOf((char) ('A' + i));
			}
		}
		return "#";
	}

	/**
	 * The 2-byte GB2312 code of ch, or 0 when ch is not a GB2312 double-byte character. GBK is
	 * used for the encoding (the same codes for GB2312 characters); its extension codes have a
	 * second byte below 0xA1 and are rejected.
	 */
	private static int gbValue(char ch) {
		try {
			byte[] bytes = String.valueOf(ch).getBytes("GBK");
			// ASCII and other single-byte results are rejected here, including the '?' that
			// getBytes puts in for a character GBK cannot encode.
			if (bytes.length != 2) {
				return 0;
			}
			// Masking turns the signed bytes into 0..255; the byte -80, for example, becomes 0xB0.
			int hi = bytes[0] & 0xff;
			int lo = bytes[1] & 0xff;
			if (hi < 0xA1 || lo < 0xA1) {
				return 0;
			}
			return (hi << 8) | lo;
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
	}
}
