/*
 * Packs a string array into one string and back: encode wraps each element in carets, raises every
 * char by 4, Base64-encodes, lowers each encoded byte by 4 and Base64-encodes again; decode undoes
 * these steps in reverse order.
 */
package com.neusoft;

/**
 * 字符串数组编码/解码工具类
 */
public class Tools {
	public static String encode(String[] data) {
		StringBuffer buf = new StringBuffer();
		for (int k = 0; k < data.length; ++k) {
			buf.append("^").append(data[k]).append("^");
		}
		char[] tempCharArray = new char[buf.length()];
		buf.getChars(0, buf.length(), tempCharArray, 0);
		byte[] bData = new byte[buf.length()];

		for (int i = 0; i < tempCharArray.length; i++) {
			// The cast keeps only the low 8 bits of each shifted char.
			bData[i] = (byte) (tempCharArray[i] + 4);
		}

		byte[] b64 = Base64.encode(bData);

		for (int j = 0; j < b64.length; j++) {
			b64[j] = (byte) (b64[j] - 4);

		}
		return new String(Base64.encode(b64));
	}

	public static String[] decode(String data) {
		byte[] b64 = Base64.decode(data.getBytes());
		for (int j = 0; j < b64.length; j++) {
			b64[j] = (byte) (b64[j] + 4);
		}
		byte[] didbytes = Base64.decode(b64);

		for (int i = 0; i < didbytes.length; i++) {
			didbytes[i] = (byte) (didbytes[i] - 4);
		}
		// For {"a","b"} the text is "^a^^b^"; splitting on "^^" gives "^a" and "b^", and stripping
		// carets gives {"a","b"}. The negative limit keeps trailing empty parts, and a caret
		// inside an element is removed as well.
		String[] dim = new String(didbytes).split("\\^\\^", -2);
		for (int k = 0; k < dim.length; ++k) {
			dim[k] = dim[k].replaceAll("\\^", "");
		}
		return dim;
	}

	public static void main(String[] args) {

	}

}
