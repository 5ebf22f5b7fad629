/*
 * Both methods open the same private file on each call, so a value written by add can be read by
 * getInt from any Context of the app.
 */
package com.neusoft.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int values kept in the private preference file "config". Ctrl stores the last air-conditioning
 * temperature under the selected car's VIN.
 */
public class SharedPreferencesUtil {

	private static final String FILE_NAME = "config";

	private SharedPreferencesUtil() {
	}

	/**
	 * Returns 0 when nothing is stored under key; Ctrl treats 0 as "not set" and keeps 25.
	 */
	public static int getInt(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	public static void add(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		// commit writes to disk before it returns, on the calling thread, unlike apply.
		editor.commit();
	}
}
