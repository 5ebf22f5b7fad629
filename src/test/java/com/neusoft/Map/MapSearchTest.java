/*
 * Drives the Map tab's nearby and keyword searches through their screens, then checks the result
 * rows, the paging footer, and the store and send-to-car icons against what the server records.
 * Each test starts from map() and taps a grid tile, with a GPS location where the screen needs
 * one. It takes the opened activity with next(), clicks bt_search and waits in search() until
 * either an alert or the list shows. Stored favourites and car destinations are read back from
 * server.data() and compared with the clicked row.
 */
package com.neusoft.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.Map.AroundSearch.AroundSearch;
import com.neusoft.Map.Keyword.Keyword;

/** The Map tab's searches: nearby (SID 17), keyword (SID 16), and a result's store (SID 12) and send to car (SID 27). */
public class MapSearchTest extends MapTestBase {

	/**
	 * Both search screens use the xListView id, so one lookup serves AroundSearch and Keyword
	 * alike.
	 */
	private static ListView list(android.app.Activity a) {
		return (ListView) a.findViewById(R.id.xListView);
	}

	private static void search(android.app.Activity a) {
		a.findViewById(R.id.bt_search).performClick();
		// Waits for either outcome because a refused search shows an alert and leaves the list
		// hidden, while a successful one makes the list visible; waiting for the list alone would
		// miss a search that ends in an alert.
		waitFor(() -> alertShows() || list(a).getVisibility() == View.VISIBLE);
	}

	/** Nearby search at the fix LON/LAT with the default type and radius. */
	private static AroundSearch nearby(Map map) {
		tapWithFix(map, 0, LON, LAT);
		AroundSearch around = next(map);
		search(around);
		return around;
	}

	/** Type and radius from their popups; nearest first in metres, 20 a page; an empty page or 0204 ends loading. */
	@Test
	public void nearbySearchByTypeAndRadiusPagesNearestFirst() {
		Map map = map(false);
		tapWithFix(map, 0, LON, LAT);
		AroundSearch around = next(map);
		ListView list = list(around);
		// The list is GONE until a search runs, so this checks that tapping the tile and receiving
		// the location do not search by themselves.
		assertEquals(View.GONE, list.getVisibility());

		search(around); // no type chosen: every type, within the stand-in's 5 km
		// The first page holds 20 of the 22 places within 5 km of LON/LAT, so the footer is still
		// there to load more.
		assertEquals(20, rowCount(list));
		assertEquals("北京饭店", text(row(list, 0), R.id.txtName));
		// The footer click fetches the remaining 2 rows (20 + 2 = 22); after that the footer must
		// be GONE.
		footer(list).performClick();
		waitFor(() -> rowCount(list) == 22);
		assertEquals(View.GONE, footer(list).getVisibility());
		List<String> metres = texts(list, R.id.txtDistance);
		// Every distance must be digits followed by M, and no row may be nearer than the row above
		// it; for example 350M after 420M fails.
		for (int i = 0; i < metres.size(); i++) {
			assertTrue(metres.get(i), metres.get(i).matches("\\d+M"));
			assertTrue(i == 0 || Integer.parseInt(metres.get(i).replace("M", "")) >= Integer.parseInt(metres.get(i - 1).replace("M", "")));
		}

		// Type and radius are picked in popup windows, so popupItem searches every window root for
		// the item id instead of the activity's views.
		around.findViewById(R.id.bt_type).performClick();
		popupItem(R.id.lHospital);
		around.findViewById(R.id.bt_Radius).performClick();
		popupItem(R.id.l1km);
		assertEquals("医院", text(around, R.id.bt_type));
		assertEquals("1Km", text(around, R.id.bt_Radius));
		search(around);
		// With hospitals within 1 km only two places match; both fit on one page, so the footer
		// hides.
		waitFor(() -> rowCount(list) == 2);
		assertEquals(List.of("协和医院", "北京医院"), texts(list, R.id.txtName));
		View first = row(list, 0);
		assertEquals("地址：北京市北京市东城区帅府园1号", text(first, R.id.textAddr));
		assertEquals("电话：010-69156114", text(first, R.id.txtPone));
		assertEquals(View.GONE, footer(list).getVisibility());

		// Widening to 2 km adds a third hospital, which nearest-first order puts after the two
		// nearer ones.
		around.findViewById(R.id.bt_Radius).performClick();
		popupItem(R.id.l2km);
		search(around);
		waitFor(() -> rowCount(list) == 3);
		assertEquals("同仁医院", texts(list, R.id.txtName).get(2));

		around.finish(); // nothing within 1 km of the Bund's viewpoint is a hospital: 0204
		tapWithFix(map, 0, 121.4900, 31.2397);
		AroundSearch bund = next(map);
		bund.findViewById(R.id.bt_type).performClick();
		popupItem(R.id.lHospital);
		bund.findViewById(R.id.bt_Radius).performClick();
		popupItem(R.id.l1km);
		// Clicked directly rather than through search(), because this search ends with neither an
		// alert nor a visible list, and search() would keep waiting for one of them.
		bund.findViewById(R.id.bt_search).performClick();
		// The empty result must only hide the footer: the list stays GONE and no alert is raised.
		waitFor(() -> footer(list(bund)).getVisibility() == View.GONE);
		assertEquals(View.GONE, list(bund).getVisibility());
		assertFalse(alertShows());
	}

	/** The spinners start at the user's city; the keyword (two words too) searches that city only; an empty one is refused. */
	@Test
	public void keywordSearchInTheChosenCity() {
		Map map = map(false);
		tap(map, 1);
		Keyword keyword = next(map);
		// idle() lets the spinners fill before their selections are read; they start at the
		// logged-in user's province and city.
		idle();
		Spinner province = (Spinner) keyword.findViewById(R.id.btprovince);
		Spinner city = (Spinner) keyword.findViewById(R.id.btcity);
		assertEquals("北京", province.getSelectedItem());
		assertEquals("北京市", city.getSelectedItem());

		keyword.findViewById(R.id.bt_search).performClick();
		assertEquals("关键字不能为空!", reply());
		pressAlertOk();

		((EditText) keyword.findViewById(R.id.edittext)).setText("饭店");
		search(keyword);
		ListView list = list(keyword);
		assertEquals(List.of("北京饭店", "新侨饭店"), texts(list, R.id.txtName));
		assertEquals("地址：北京市北京市东城区东长安街33号", text(row(list, 0), R.id.textAddr));

		// After idle() the city spinner has followed the province change, so the next search
		// covers only the new city and returns only the Shanghai hotel.
		province.setSelection(8);
		idle();
		assertEquals("上海市", city.getSelectedItem());
		search(keyword);
		waitFor(() -> rowCount(list) == 1);
		assertEquals("外滩和平饭店", text(row(list, 0), R.id.txtName));
		assertEquals("电话：021-61386888", text(row(list, 0), R.id.txtPone));
		((EditText) keyword.findViewById(R.id.edittext)).setText("和平饭店 黄浦"); // two words
		// The two words do not occur together in the place's name, yet the place must still match,
		// so the words are not searched as one literal string.
		search(keyword);
		assertEquals(List.of("外滩和平饭店"), texts(list, R.id.txtName));
	}

	/** Store posts the place (0208 the second time); send to car is enabled only for a car of the user's. */
	@Test
	public void storeAndSendAResultToTheCar() throws Exception {
		// map(true) runs the first-login car picker, so AppInfo.getSim returns the chosen car's
		// VIN, which send to car posts under.
		Map map = map(true);
		String vin = AppInfo.getSim(map);
		assertFalse(vin.isEmpty());
		tap(map, 1);
		Keyword keyword = next(map);
		idle();
		((EditText) keyword.findViewById(R.id.edittext)).setText("同仁");
		search(keyword);
		View row = row(list(keyword), 0);
		assertEquals("同仁医院", text(row, R.id.txtName));

		row.findViewById(R.id.iamgeStore).performClick();
		assertEquals("收藏成功！", reply());
		pressAlertOk();
		// The server files the favourite under the user's PHONE; its POIID and Address come from
		// the clicked result.
		JSONObject stored = server.data().favourites(PHONE).get(0);
		assertEquals("P015", stored.getString("POIID"));
		assertEquals("东交民巷1号", stored.getString("Address"));
		// Storing the same place again must bring the 已经收藏了 reply instead of a second success.
		row.findViewById(R.id.iamgeStore).performClick();
		assertEquals("已经收藏了！", reply());
		pressAlertOk();

		ImageView toCar = (ImageView) row.findViewById(R.id.iamgeSendToCar);
		assertTrue(toCar.isEnabled());
		// Send to car first asks for confirmation; only after OK does the post go out, and waitFor
		// covers its asynchronous arrival at the server.
		toCar.performClick();
		assertEquals("您确定Send to car吗？", alertText());
		pressAlertOk();
		waitFor(() -> server.data().destination(vin) != null);
		JSONObject dest = server.data().destination(vin);
		// Description is the name and the row's full address label joined by a space.
		assertEquals("同仁医院 地址：北京市北京市东城区东交民巷1号", dest.getString("Description"));
		assertEquals("116.4172", dest.getString("Lon"));
		assertEquals("发送成功！", reply());
	}

	/** With the service down a store gives up after NetPost's retries (~10 s): the network alert, no spinner left. */
	@Test
	public void aStoreWithTheServiceDownClosesItsSpinner() {
		Map map = map(false);
		// One nearby list and one keyword list are opened while the server is up, so after it
		// stops a store can be started from each screen.
		AroundSearch around = nearby(map);
		tap(map, 1);
		Keyword keyword = next(map);
		idle();
		((EditText) keyword.findViewById(R.id.edittext)).setText("同仁");
		search(keyword);
		server.stop();
		// Only the keyword screen's alert is read, but the final wait requires that no
		// ProgressDialog from either click is still showing.
		row(list(around), 0).findViewById(R.id.iamgeStore).performClick();
		row(list(keyword), 0).findViewById(R.id.iamgeStore).performClick();
		assertEquals("网络连接失败，请检查网络!", reply());
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void sendToCarIsOffWithoutTheUsersCar() {
		// map(false) skips the car picker, so the user has no selected car and the icon must be
		// disabled.
		AroundSearch around = nearby(map(false));
		ImageView toCar = (ImageView) row(list(around), 0).findViewById(R.id.iamgeSendToCar);
		assertFalse(toCar.isEnabled());
	}
}
