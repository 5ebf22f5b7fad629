/*
 * File-system helpers built on java.io.File; writeToFile calls createDir to build the target
 * directory before it creates and writes the file.
 */
package com.neusoft.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * A leading slash is dropped, so the path resolves against the working directory; each parent
	 * prefix is made in turn, e.g. "a/b/c" creates a, a/b, then a/b/c.
	 */
	public static void createDir(String sPath) {
		if (sPath.startsWith("/"))
			sPath = sPath.substring(1);
		for (int wIndex = sPath.indexOf('/'); wIndex != -1; wIndex = sPath
				.indexOf('/', wIndex + 1)) {
			String sMid = sPath.substring(0, wIndex);
			File oDir = new File(sMid);
			if (!oDir.exists())
				oDir.mkdir();
		}

		File oDir = new File(sPath);
		if (!oDir.exists())
			oDir.mkdir();
	}

	public static void writeToFile(String sPath, String sName, byte[] bzBuf)
			throws Exception {
		if (sPath != null && bzBuf != null) {
			FileOutputStream oStream = null;

			createDir(sPath);

			File oFile = new File(sPath + "/" + sName);
			if (!oFile.exists())
				oFile.createNewFile();

			try {
				// Opening without append replaces any earlier content; the finally block closes
				// the stream even when write throws.
				oStream = new FileOutputStream(oFile);
				oStream.write(bzBuf);
			} finally {
				if (oStream != null)
					oStream.close();
			}
		}
	}

	public static boolean isExist(String sPath) {
		boolean bIsExist = false;
		if (sPath != null) {
			File oFile = new File(sPath);
			bIsExist = oFile.exists();
		}
		return bIsExist;
	}

	public static void delete(String sPath) {
		if (sPath != null) {
			File oFile = new File(sPath);
			// Recurses into directories and passes only non-directories to File.delete.
			if (oFile.isDirectory()) {
				String[] szFile = oFile.list();
				for (int i = 0; i < szFile.length; i++)
					delete(sPath + "/" + szFile[i]);
			} else
				oFile.delete();
		}
	}

	public static int getFileSize(File f) throws Exception {
		int size = 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		} else {
			f.createNewFile();
			System.out.println("文件不存在");
		}
		return size;
	}

}
