/*
 * CODETOCITY is filled once, at class load, by inverting CityContent.CITYTOCODE. If two names
 * share a code, the one the iteration meets last keeps it.
 */
package com.neusoft.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 6-digit administrative code to name, for provinces (110000 北京) and cities (110100 北京市):
 * the reverse of CityContent.CITYTOCODE. Keyword and CarFriendsAllSearch find the province of a
 * city code as its first two digits plus "0000".
 */
public class CodeContants {

	public static final Map<String, String> CODETOCITY = new HashMap<String, String>();

	static {
		for (Map.Entry<String, String> e : CityContent.CITYTOCODE.entrySet()) {
			CODETOCITY.put(e.getValue(), e.getKey());
		}
	}

	private CodeContants() {
	}
}
