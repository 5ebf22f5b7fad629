/*
 * Two strings, null until set; the version is kept as text, so any comparison with the installed
 * version is left to the caller.
 */
package com.neusoft.Login;

/**
 * The version check answer (SID 20): the newest version number and the APK download URL.
 */
public class LogoContent {

	private String Version;
	private String Url;

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}
}
