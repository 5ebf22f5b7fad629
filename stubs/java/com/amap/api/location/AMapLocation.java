// Stand-in for the AMap location SDK that hands on to Android's LocationManager: only the members
// the app calls.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix from Android's LocationManager, with the SDK's error code: 0 for a good fix.
 */
public class AMapLocation extends Location {

	/** Error code for a request the platform refused (no such provider, no permission). */
	public static final int ERROR_CODE_FAILURE = 1;

	private final AMapLocException exception;

	/** A good fix: copies location, error code 0. */
	public AMapLocation(Location location) {
		super(location);
		exception = new AMapLocException(0);
	}

	/** A failed request: no coordinates, the given nonzero error code. */
	public AMapLocation(String provider, int errorCode) {
		super(provider);
		exception = new AMapLocException(errorCode);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	/**
	 * The outcome of the request that gave this location.
	 */
	public static class AMapLocException {

		private final int errorCode;

		public AMapLocException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
