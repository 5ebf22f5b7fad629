/*
 * Shared setup for the Map tests: it logs in through AppTestBase, optionally picks the first car
 * on the home tab and opens the Map tab. Tests then drive it by touching grid tiles, feeding a GPS
 * location through Robolectric's LocationManager shadow and clicking items in popup windows.
 * alertShows and reply let tests wait for the alert a server reply brings while ignoring progress
 * dialogs.
 */
package com.neusoft.Map;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.GridView;

import com.c61x.neusoft.R;
import com.neusoft.AppTestBase;
import com.neusoft.BaicMonitorActivity;

/** The Map tab after a login, its tiles, the phone's GPS fix and the result lists. */
abstract class MapTestBase extends AppTestBase {

	/** Wangfujing, Beijing: 22 seeded places lie within 5 km. */
	static final double LON = 116.4100, LAT = 39.9100;

	/** Logs in; with selectCar the home tab's first-login picker saves the checked (first) car. */
	Map map(boolean selectCar) {
		BaicMonitorActivity main = login();
		// keepFirstCar runs on the home tab before the Map tab is chosen, so the selected car is
		// already saved when Map screens read it.
		if (selectCar) {
			keepFirstCar(tab(main, "MainCtrl"));
			idle();
		}
		return tab(main, "Map");
	}

	static LocationManager locations() {
		return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
	}

	/** Touches a tile of the grid: 0 nearby, 1 keyword, 2 share my position, 3 car location. */
	static void tap(Map map, int tile) {
		GridView grid = (GridView) map.findViewById(R.id.settingGrid);
		View image = grid.getChildAt(tile).findViewById(R.id.iamge);
		// A down and then an up touch 10 ms apart at (0,0) reach the tile's image; idle()
		// afterwards runs whatever the touch posted, such as starting the next activity.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	/** Touches a tile with GPS on, then the phone gets its fix at lon/lat. */
	static void tapWithFix(Map map, int tile, double lon, double lat) {
		// GPS is enabled before the tap so the screen's location request finds the provider on;
		// the location is simulated only after the tap, when the screen is listening.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tap(map, tile);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(fix);
		idle();
	}

	/** Clicks the item of the popup window that shows it. */
	static void popupItem(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Popup windows are separate window roots outside any activity's view tree, so every root
		// is searched; the first root that holds the id wins.
		for (String name : windows.getViewRootNames()) {
			View item = windows.getRootView(name).findViewById(id);
			if (item != null) {
				item.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no popup shows item " + id);
	}

	/** True while an alert of the app (not a progress dialog) shows. */
	static boolean alertShows() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded; otherwise a showing spinner would
		// pass for a reply.
		return d != null && !(d instanceof ProgressDialog) && d.isShowing();
	}

	/** The text of the alert that a reply brings, once it shows. */
	static String reply() {
		waitFor(MapTestBase::alertShows);
		return alertText();
	}
}
