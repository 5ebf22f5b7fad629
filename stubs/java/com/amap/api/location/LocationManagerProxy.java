// Stand-in for the AMap location SDK that hands on to Android's LocationManager: only the members
// the app calls.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Registers the app's listener with Android's LocationManager and wraps each fix in an
 * AMapLocation. The provider name "lbs" that the app passes is served by GPS_PROVIDER. The app
 * passes a negative minTime and never removes its listener, so a negative minTime is taken as a
 * single fix: the updates stop after the first one.
 */
public class LocationManagerProxy {

	/** The provider name that the app passes. */
	private static final String AMAP_NETWORK = "lbs";

	private final LocationManager locationManager;

	private LocationManagerProxy(Context context) {
		Context app = context.getApplicationContext();
		locationManager = (LocationManager) (app != null ? app : context)
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A proxy over the LocationManager of context's application. Not cached, so it always uses
	 * the current application's service.
	 */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Fixes from provider go to listener on the main thread. If the platform refuses the request
	 * (unknown provider, missing permission), the listener gets one AMapLocation with a nonzero
	 * error code instead.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		// The AMap SDK serves "lbs" with its own network positioning. This stub uses the platform
		// GPS provider instead, so a fix comes only where GPS can give one.
		final String platformProvider = (provider == null || AMAP_NETWORK.equals(provider))
				? LocationManager.GPS_PROVIDER : provider;
		final boolean once = minTime < 0;
		LocationListener forward = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (once) {
					locationManager.removeUpdates(this);
				}
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		try {
			locationManager.requestLocationUpdates(platformProvider, Math.max(0L, minTime),
					minDistance, forward, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// IllegalArgumentException for an unknown provider, SecurityException without the
			// location permission: report a failed fix.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					listener.onLocationChanged(new AMapLocation(platformProvider,
							AMapLocation.ERROR_CODE_FAILURE));
				}
			});
		}
	}
}
