// Stand-in for the AMap location SDK that hands on to Android's LocationManager: only the members
// the app calls.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Android's LocationListener plus the callback that receives each fix as an AMapLocation.
 */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
