/*
 * Tests the favourite-places screen opened from the home tab: paging, deleting, sending a place to
 * the car and sharing it. store posts extra favourites straight to the service with the session's
 * Security-Key, so a test can fill more than one page before the screen loads. open then gives the
 * POI button a short touch and waits for the first rows. Results are checked in the list and in
 * the server's favourites and car destinations.
 */
package com.neusoft.MainCtrl.PoiCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.MainCtrl.MainCtrl;
import com.neusoft.Map.ShareFriends.PosShare;

/** PoiCollection: the favourites (SID 14), deleting (SID 13), send to car (SID 27) and sharing. */
public class PoiCollectionTest extends AppTestBase {

	/** The home tab's POI button: a short press opens PoiCollection, which loads the first page. */
	private PoiCollection open(MainCtrl home) {
		View poi = home.findViewById(R.id.poiSearch);
		// The button is driven by touch events here, with 10 ms between down and up so that they
		// count as a short press.
		poi.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		poi.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		PoiCollection poiCollection = next(home);
		waitFor(() -> texts(list(poiCollection), R.id.txtName).size() > 0);
		return poiCollection;
	}

	private static ListView list(PoiCollection p) {
		return (ListView) p.findViewById(R.id.xListView);
	}

	/** Another favourite stored through the service (SID 12), as the map's search screens store them. */
	private void store(String poiId, String name) throws Exception {
		// The request uses AppInfo.url_service and the login's security key, so it must run after
		// home() has logged in. The Result-Code check makes a failed store stop the test here.
		HttpURLConnection c = (HttpURLConnection) new URL(AppInfo.url_service).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("SID", "12");
		c.setRequestProperty("Security-Key", AppInfo.security_key);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("POIID", poiId).put("Name", name).put("Lon", "117.2").put("Lat", "39.1")
					.put("Province", "天津市").put("City", "天津市").put("District", "和平区").put("Address", "路" + poiId)
					.put("Tel", "").toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("0200", c.getHeaderField("Result-Code"));
	}

	/** Pages of 20 by the last collection ID; the delete button checks rows and deletes them. */
	@Test
	public void listsFavouritesByPagesAndDeletesTheChecked() throws Exception {
		MainCtrl home = home();
		// Twenty stored favourites plus the two seeded ones make 22, so the first page is full and
		// the footer has to load the rest.
		for (int i = 1; i <= 20; i++) {
			store(String.format("T%02d", i), String.format("收藏%02d", i));
		}
		PoiCollection p = open(home);
		ListView list = list(p);
		List<String> shown = texts(list, R.id.txtName);
		assertEquals(20, shown.size());
		// The newest entry comes first, so T20, stored last, is row 0, and the second page brings
		// the two seeded places after the stored ones.
		assertEquals("收藏20", shown.get(0));
		assertEquals("收藏01", shown.get(19));
		View footer = footer(list);
		footer.performClick();
		waitFor(() -> texts(list, R.id.txtName).size() == 22);
		assertEquals(List.of("协和医院", "北京饭店"), texts(list, R.id.txtName).subList(20, 22));
		View seeded = row(list, 21);
		assertEquals("地址：北京市北京市东城区东长安街33号", text(seeded, R.id.textAddr));
		assertEquals("电话：010-65137766", text(seeded, R.id.txtPone));
		// A third press finds nothing more and hides the footer.
		footer.performClick();
		waitFor(() -> footer.getVisibility() == View.GONE);

		View del = p.findViewById(R.id.btDel);
		assertEquals(View.VISIBLE, del.getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.check).getVisibility());
		// The first press on btDel only shows the checkboxes. After rows are checked, the second
		// press asks to delete.
		del.performClick();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.check).getVisibility());
		row(list, 0).findViewById(R.id.check).performClick();
		// Row 21 is checked by clicking the row itself, so both the box and the row mark a place.
		row(list, 21).performClick();
		del.performClick();
		assertEquals("您确定删除吗？", alertText());
		pressAlertOk();
		waitFor(() -> texts(list, R.id.txtName).size() == 20);
		assertFalse(texts(list, R.id.txtName).contains("收藏20"));
		assertFalse(texts(list, R.id.txtName).contains("北京饭店"));
		// The server keeps 20 favourites without T20 or P001, so the deleted rows were removed on
		// the server, not only in the list.
		List<String> stored = new ArrayList<String>();
		for (JSONObject f : server.data().favourites(PHONE)) {
			stored.add(f.getString("POIID"));
		}
		assertEquals(20, stored.size());
		assertFalse(stored.contains("T20"));
		assertFalse(stored.contains("P001"));
	}

	/** The network gone: sending to the car ends in the failure alert, and the wait dialog closes. */
	@Test
	public void aNetworkFailureClosesTheWaitDialog() throws Exception {
		MainCtrl home = home();
		// A car chosen on the home tab is needed before a place can be sent to the car.
		keepFirstCar(home);
		PoiCollection p = open(home);
		// The server is stopped only after the list has loaded, so only the send fails. The first
		// OK confirms the send, and the wait dialog taken next must be closed once the failure
		// alert appears.
		server.stop();
		row(list(p), 0).findViewById(R.id.iamgeSendToCar).performClick();
		pressAlertOk();
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接失败，请检查网络!", nextAlertText(wait));
		assertFalse(wait.isShowing());
	}

	/** With the car chosen on the home tab, a favourite goes to the car; the share icon opens PosShare. */
	@Test
	public void sendsAFavouriteToTheCarAndSharesIt() throws Exception {
		MainCtrl home = home();
		keepFirstCar(home);
		// getSim returns the chosen car's VIN, and the server stores the destination under it.
		String vin = AppInfo.getSim(home);
		assertFalse(vin.isEmpty());

		PoiCollection p = open(home);
		View row = row(list(p), 0);
		assertEquals("协和医院", text(row, R.id.txtName));
		View toCar = row.findViewById(R.id.iamgeSendToCar);
		assertTrue(toCar.isEnabled());
		toCar.performClick();
		assertEquals("您确定Send to car吗？", alertText());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		pressAlertOk();
		assertEquals("发送成功！", nextAlertText(confirm));
		JSONObject sent = server.data().destination(vin);
		// The description joins the name and the address with a space, and lon and lat are sent as
		// the stored strings.
		assertEquals("协和医院 地址：北京市北京市东城区帅府园1号", sent.getString("Description"));
		assertEquals("116.4178", sent.getString("Lon"));
		assertEquals("39.9126", sent.getString("Lat"));

		row.findViewById(R.id.iamgeShare).performClick();
		// peek reads the share intent without consuming it, so next(p) can still open PosShare.
		// Point holds lon,lat, and the shared text adds the phone after the address.
		Intent share = shadowOf(p).peekNextStartedActivity();
		assertEquals("116.4178,39.9126", share.getStringExtra("Point"));
		PosShare posShare = next(p);
		assertEquals("协和医院 地址：北京市北京市东城区帅府园1号 电话：010-69156114",
				((EditText) posShare.findViewById(R.id.editText1)).getText().toString());
	}
}
