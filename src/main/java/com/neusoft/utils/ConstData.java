/*
 * Both arrays are filled once at class load, index for index with CityContent.CODES.
 */
package com.neusoft.utils;

/**
 * Province and city names for the province/city spinners of Keyword and CarFriendsAllSearch,
 * taken from CityContent's table: city[i] lists the cities of province[i]; a region without
 * cities there lists its own name.
 */
public class ConstData {

	public static final String[] province = new String[CityContent.CODES.length];

	public static final String[][] city = new String[CityContent.CODES.length][];

	static {
		for (int i = 0; i < CityContent.CODES.length; i++) {
			String[] row = CityContent.CODES[i];
			province[i] = row[0];
			// Cities sit at the even indexes from 2, so a row of 6 gives two cities, row[2] and
			// row[4]. A row of 2 gives one slot holding row[0], which any longer row overwrites.
			city[i] = new String[Math.max(1, row.length / 2 - 1)];
			city[i][0] = row[0];
			for (int j = 2; j + 1 < row.length; j += 2) {
				city[i][j / 2 - 1] = row[j];
			}
		}
	}

	private ConstData() {
	}
}
