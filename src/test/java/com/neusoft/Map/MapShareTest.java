/*
 * Tests the sharing paths that start from the Map tab: a keyword result or the current position
 * reaches PosShare, which sends it to car friends through the server or to phone contacts by SMS,
 * or opens it on a map in NewsWeb. Contacts is registered under the contacts authority, so
 * ShareAddrFriends reads a fixed list of people. Each test follows one screen to the next with
 * next() and checks what the server stored, which intent was started or which URL was loaded. The
 * car location tile and the Back key's two-press exit are checked too.
 */
package com.neusoft.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.c61x.neusoft.R;
import com.neusoft.Map.Keyword.Keyword;
import com.neusoft.Map.ShareFriends.NewsWeb;
import com.neusoft.Map.ShareFriends.PosShare;
import com.neusoft.Map.ShareFriends.ShareAddrFriends;
import com.neusoft.Map.ShareFriends.ShareFriends;

/** Sharing from the Map tab (SID 5, PosShare, SIDs 7 and 15, SMS), the car location tile (SID 4) and Back. */
public class MapShareTest extends MapTestBase {

	/**
	 * Numbers of the two car friends the server lists for the logged-in user; shared messages are
	 * looked up under these numbers.
	 */
	private static final String NANA = "13800138002", QIANGGE = "13900139003";

	/** The phone's contacts as the contacts provider serves them (one without a number, two sorted under "#"). */
	public static class Contacts extends ContentProvider {
		/**
		 * Rows are deliberately unsorted, so the order the SMS test expects must come from the
		 * contacts screen's own sorting; the row with a null number is expected to be left out of
		 * the list.
		 */
		static final String[][] PEOPLE = { { "张三", "13900000003" }, { "Alice", "13900000001" },
				{ "无号码", null }, { "110报警", "110" }, { "120急救", "120" }, { "王芳", "13900000002" } };

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The cursor gets exactly the columns the caller asked for;
			// MatrixCursor.RowBuilder.add(column, value) ignores columns outside that projection,
			// so any subset of the four works, while selection, arguments and sort order are
			// ignored.
			MatrixCursor c = new MatrixCursor(columns);
			for (int i = 0; i < PEOPLE.length; i++) {
				MatrixCursor.RowBuilder row = c.newRow();
				row.add(Phone.DISPLAY_NAME, PEOPLE[i][0]).add(Phone.NUMBER, PEOPLE[i][1])
						.add(Phone.PHOTO_ID, 0L).add(Phone.CONTACT_ID, (long) i + 1);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true tells Robolectric the provider loaded.
			return true;
		}

		/**
		 * The provider is read-only here: type lookups, inserts, deletes and updates change
		 * nothing and return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** The share tile: a fix, then SID 5 gives the description and map of the position. */
	private PosShare shareMyPosition(Map map) {
		// Tile 2 is the share tile; the position description near 北京饭店 is derived from the
		// location at LON/LAT.
		tapWithFix(map, 2, LON, LAT);
		return next(map);
	}

	/** A keyword result's share icon opens PosShare; car friends get the description, point and reason. */
	@Test
	public void shareAResultWithCarFriends() throws Exception {
		Map map = map(false);
		tap(map, 1);
		Keyword keyword = next(map);
		idle();
		((EditText) keyword.findViewById(R.id.edittext)).setText("同仁");
		keyword.findViewById(R.id.bt_search).performClick();
		ListView results = (ListView) keyword.findViewById(R.id.xListView);
		waitFor(() -> rowCount(results) == 1);
		row(results, 0).findViewById(R.id.iamgeShare).performClick();
		PosShare share = next(keyword);
		String place = "同仁医院 地址：北京市北京市东城区东交民巷1号 电话：010-58269911";
		assertEquals(place, text(share, R.id.editText1));
		// For a shared result the map button stays GONE.
		assertEquals(View.GONE, share.findViewById(R.id.btMap).getVisibility());
		((EditText) share.findViewById(R.id.editText2)).setText("周末一起去");
		share.findViewById(R.id.btcarfriends).performClick();
		ShareFriends friends = next(share);
		ListView list = (ListView) friends.findViewById(R.id.listView1);
		// Car friends come from the server asynchronously, hence the wait for both rows.
		waitFor(() -> rowCount(list) == 2);
		assertEquals("车友", text(friends, R.id.txttitle));
		assertEquals(List.of("娜娜", "强哥"), texts(list, R.id.txtname));
		assertEquals(List.of(NANA, QIANGGE), texts(list, R.id.txtnum));

		// Sending with nothing checked only alerts; clicking row 0 then checks 娜娜, so the second
		// send goes to her alone.
		friends.findViewById(R.id.btSend).performClick();
		assertEquals("请勾选车友进行分享!", alertText());
		pressAlertOk();
		row(list, 0).performClick();
		friends.findViewById(R.id.btSend).performClick();
		assertEquals("是否确认发送？", alertText());
		pressAlertOk();
		assertEquals("分享成功!", reply());
		JSONObject got = server.data().messages(NANA).get(0);
		// Title puts the sender's name before the typed reason; Content appends the place's
		// [lon,lat] to the place text, and Type is 9.
		assertEquals("老张分享了位置：周末一起去", got.getString("Title"));
		assertEquals(place + "[116.4172,39.9003]", got.getString("Content"));
		assertEquals("9", got.getString("Type"));
		assertTrue(server.data().messages(QIANGGE).isEmpty());
		// Dismissing the success alert must finish the friends screen.
		pressAlertOk();
		assertTrue(friends.isFinishing());
	}

	/** My position by SMS: the contacts sorted by their initial, the chosen numbers in the SMS intent. */
	@Test
	public void shareMyPositionBySmsOrOnTheMap() {
		// Registered before login so that the contacts screen later queries Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Map map = map(false);
		PosShare share = shareMyPosition(map);
		String near = "北京市东城区东长安街33号 北京饭店附近";
		assertEquals(near, text(share, R.id.editText1));
		((EditText) share.findViewById(R.id.editText2)).setText("在这里等你");
		share.findViewById(R.id.btaddfriends).performClick();
		ShareAddrFriends contacts = next(share);
		ListView list = (ListView) contacts.findViewById(R.id.listView1);
		assertEquals("通讯录", text(contacts, R.id.txttitle));
		// Expected order: Alice, 王芳 (W) and 张三 (Z) by initial, then the two names that begin with
		// digits; 无号码, which has no number, is absent.
		assertEquals(List.of("Alice", "王芳", "张三", "110报警", "120急救"), texts(list, R.id.txtname));

		contacts.findViewById(R.id.btSend).performClick();
		assertEquals("请勾选通讯录好友进行分享!", alertText());
		pressAlertOk();
		row(list, 0).performClick();
		// Rows 0 and 2 are Alice and 张三, so the address extra holds their numbers in list order,
		// joined by a semicolon.
		row(list, 2).performClick();
		contacts.findViewById(R.id.btSend).performClick();
		assertEquals("是否确认发送？", alertText());
		pressAlertOk();
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("13900000001;13900000003", sms.getStringExtra("address"));
		// The body puts the place under 地址 and the reason under 分享理由, each on its own line.
		assertEquals("地址：\n" + near + "\n分享理由：\n在这里等你", sms.getStringExtra("sms_body"));

		// A new share of the current position shows the map button, unlike the result share in the
		// previous test.
		share = shareMyPosition(map);
		View onMap = share.findViewById(R.id.btMap);
		assertEquals(View.VISIBLE, onMap.getVisibility());
		onMap.performClick();
		NewsWeb web = next(share);
		String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The map URL uses the server's /map path with the phone's position rounded to
		// 116.41/39.91; the name value after it is not checked.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/map?lon=116.41&lat=39.91&name="));
		// btUpdate is hidden for a shared position but shown for the car location below.
		assertEquals(View.GONE, web.findViewById(R.id.btUpdate).getVisibility());
	}

	/** The car location tile: a fix, then NewsWeb asks SID 4 for the selected car and shows its map. */
	@Test
	public void carLocationShowsTheSelectedCarsMap() throws Exception {
		// map(true) selects the first car, so the request asks about that car.
		Map map = map(true);
		tapWithFix(map, 3, LON, LAT);
		NewsWeb web = next(map);
		WebView view = (WebView) web.findViewById(R.id.webView1);
		// The page is loaded after an asynchronous reply, hence the wait.
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		// Lon 116.4095, lat 39.912 and the URL-encoded plate come from the server's answer, not
		// from the phone's location at 116.41/39.91.
		assertEquals("http://127.0.0.1:" + server.port() + "/map?lon=116.4095&lat=39.912&name="
				+ URLEncoder.encode("京A12345", "UTF-8"), shadowOf(view).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.findViewById(R.id.btUpdate).getVisibility());
	}

	/** Back asks for a second press; after 2 s the first one is forgotten (a second press in time exits the JVM). */
	@Test
	public void backTwiceToLeave() {
		Map map = map(false);
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toastViewText());
		// Advancing the main looper by 2000 ms lets the pending reset run, so the next press is
		// treated as a first press: a second toast appears and the activity does not finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(map.isFinishing());
	}
}
