/*
 * Exercises the News tab's message list against the messages the server files for the logged-in
 * phone: paging newest first with pull-down and the footer, marking rows read, deleting checked
 * rows, answering a request, sending a notice's point to the car, opening its map or sharing it,
 * and the Back key. open or openTab sets the main, news and list fields that the row helpers read,
 * so a test must open the tab before it reads rows. call imitates requests from other screens by
 * talking to the server directly with the user's security key, which adds messages without the
 * News tab. One test checks that the update service's timer threads end on destroy.
 */
package com.neusoft.NewsCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.BaicMonitorActivity;
import com.neusoft.MainCtrl.MainCtrl;
import com.neusoft.Map.ShareFriends.NewsWeb;
import com.neusoft.Map.ShareFriends.PosShare;

/** The message centre as the News tab holds it, against the stand-in server. */
public class NewsTest extends AppTestBase {

	/**
	 * The car the server lists for the user; keepFirstCar selects it and carCommand addresses it.
	 */
	private static final String VIN = "LNBSCB3F1ED100001";

	private BaicMonitorActivity main;
	private News news;
	private XListView list;

	/** Logs in and chooses the News tab, which loads the list. */
	private void open() {
		main = login();
		openTab();
	}

	/** Chooses the News tab and waits until its load has ended. */
	private void openTab() {
		news = tab(main, "News");
		list = (XListView) news.findViewById(R.id.xListView);
		idle();
		// The loading dialog is captured once, so the wait follows that dialog even if another
		// dialog appears later.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !loading.isShowing());
	}

	/** Data row i as the list draws it. */
	private View row(int i) {
		// idle() lets pending list redraws run so the row reflects current data.
		idle();
		return row(list, i);
	}

	private String text(int i, int id) {
		return text(row(i), id);
	}

	private boolean shown(View row, int id) {
		// Walks from the view up to the row because a child can be VISIBLE inside a hidden
		// container; any non-VISIBLE view on that path counts as hidden. The id must be found
		// inside the row.
		for (View v = row.findViewById(id); v != row; v = (View) v.getParent()) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** The row of the server's message with this title. */
	private int rowOf(String title) {
		// rowCount is read again on each turn, since text() idles and the list can change.
		for (int i = 0; i < rowCount(list); i++) {
			if (text(i, R.id.txttitle).equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private List<JSONObject> messages() {
		return server.data().messages(PHONE);
	}

	/** A remote command sent by another job: the server files its result as a new message. */
	private void carCommand() throws Exception {
		// Each call adds one message, which is how tests build lists longer than one page.
		call("3", "?cmd=020&v=" + VIN + "&Password=123456");
	}

	/** A request of the logged-in user, as another screen sends it. */
	private void call(String sid, String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + query).openConnection();
		c.setRequestProperty("SID", sid);
		c.setRequestProperty("Security-Key", AppInfo.security_key);
		// Reading a header sends the request; the server must answer 0200 for the call to count.
		assertEquals("0200", c.getHeaderField("Result-Code"));
	}

	private void pullDown() {
		// All events share one timestamp; the moves go from y 10 to 310 in steps of 50, a
		// 300-pixel drag that the assertions require to start a refresh.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 60; y <= 310; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 310, 0));
	}

	@Test
	public void listPagesNewestFirstAndMarksRead() throws Exception {
		main = login();
		for (int i = 0; i < 20; i++) {
			carCommand();
		}
		// The 20 messages exist before the tab loads, so the first page is full at 20 rows and
		// older messages are left for the footer.
		openTab();
		List<JSONObject> all = messages();
		assertEquals(20, rowCount(list));
		// Row text is the message Content plus a newline, and row 0 is the newest message in the
		// server's order.
		assertEquals(all.get(0).getString("Content") + "\n", text(0, R.id.txtct));
		assertEquals("（未读）", text(0, R.id.txtread));
		row(0).performClick();
		assertFalse(shown(row(0), R.id.txtread));

		// A pull-down with nothing newer only ends the refresh: the footer still loads.
		View refreshing = list.findViewById(R.id.xlistview_header_progressbar);
		pullDown();
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		// The header spinner must first show, then hide, with the row count unchanged at 20.
		waitFor(() -> refreshing.getVisibility() == View.GONE);
		assertEquals(20, rowCount(list));

		// The footer asks for the messages older than the last row.
		View footer = list.findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		// all.size() exceeds 20, so this waits for the footer page to append every remaining
		// message.
		waitFor(() -> rowCount(list) == all.size());
		assertEquals("系统通知", text(rowCount(list) - 1, R.id.txttitle));
		assertEquals("服务中心：车主开放日活动地点北京饭店\n", text(rowCount(list) - 1, R.id.txtct));
		assertFalse(shown(row(rowCount(list) - 1), R.id.txtread));
		// Nothing older: the empty page ends loading and the footer goes.
		footer.performClick();
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(all.size(), rowCount(list));

		// Pulling down asks for what is newer than the first row.
		carCommand();
		pullDown();
		// The pull-down adds only the newer message at the top and keeps the previous first row
		// second.
		waitFor(() -> rowCount(list) == all.size() + 1);
		assertEquals(messages().get(0).getString("Content") + "\n", text(0, R.id.txtct));
		assertEquals(all.get(0).getString("Content") + "\n", text(1, R.id.txtct));
	}

	@Test
	public void choosingNewsAgainShowsEachMessageOnce() throws Exception {
		open();
		List<String> titles = texts(list, R.id.txttitle);
		assertEquals(messages().size(), titles.size());
		tab(main, "MainCtrl");
		openTab();
		// Choosing News again reloads the list; the titles must match exactly, so a reload must
		// not append the same messages twice.
		assertEquals(titles, texts(list, R.id.txttitle));
	}

	@Test
	public void deletesCheckedRows() throws Exception {
		open();
		View del = news.findViewById(R.id.btDel);
		assertTrue(del.isShown());
		int before = rowCount(list);
		String first = text(0, R.id.txttitle), second = text(1, R.id.txttitle);
		// The first press enters the checking mode, which shows each row's floating_button; a row
		// is checked by its button or by clicking the row, and the next press asks before
		// deleting.
		del.performClick();
		assertTrue(shown(row(0), R.id.floating_button));
		row(0).findViewById(R.id.floating_button).performClick();
		row(1).performClick();
		del.performClick();
		assertEquals("您确定删除吗？", alertText());
		pressAlertOk();
		// Both the list and the server must lose the two rows; titles identify them because no ids
		// are read here.
		waitFor(() -> rowCount(list) == before - 2);
		assertEquals(before - 2, messages().size());
		for (JSONObject m : messages()) {
			assertFalse(m.getString("Title").equals(first) || m.getString("Title").equals(second));
		}
		// Pressing again with nothing checked leaves the mode without asking.
		ShadowAlertDialog.reset();
		// Cleared first so the null check below proves that no new dialog was made.
		del.performClick();
		assertFalse(shown(row(0), R.id.floating_button));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void agreesToPickUpRequest() throws Exception {
		// 小刘 asks 老张 to be friends: a second request to answer.
		login("13900139004", "pass44");
		// Logged in as the other user, a SID 23 request for friend 1001 is filed as a message for
		// PHONE; open() then logs in again as the usual user.
		call("23", "?hisFriendId=1001");
		open();
		int i = rowOf("预约取车请求");
		assertTrue(shown(row(i), R.id.iamgeAgree));
		assertFalse(shown(row(i), R.id.iamgeSharePostion));
		row(i).findViewById(R.id.iamgeAgree).performClick();
		// Agree posts an answer with Flag 0 and Kind pickup; afterwards the row reads as agreed,
		// hides its buttons and its message Type is 17.
		waitFor(() -> server.data().answers().size() == 1);
		JSONObject answer = server.data().answers().get(0);
		assertEquals("0", answer.getString("Flag"));
		assertEquals("pickup", answer.getString("Kind"));
		waitFor(() -> text(i, R.id.txtct).startsWith("您已同意娜娜申请"));
		assertFalse(shown(row(i), R.id.iamgeAgree));
		assertEquals("17", messages().get(i).getString("Type"));
		// The answered row's view, reused for the friend request, shows the buttons again.
		View reused = list.getAdapter().getView(list.getHeaderViewsCount() + rowOf("好友申请"), row(i), list);
		assertTrue(shown(reused, R.id.iamgeAgree) && shown(reused, R.id.iamgeUnAgree));
	}

	@Test
	public void refreshWithNothingNewKeepsLoadingOlder() throws Exception {
		open();
		// The next SID 9 reply is only this 0204 header, so the refresh ends without data and must
		// leave the footer in place.
		rawService("SID: 9\r\nResult-Code: 0204\r\n");
		View refreshing = list.findViewById(R.id.xlistview_header_progressbar);
		pullDown();
		waitFor(() -> refreshing.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
	}

	@Test
	public void updateServiceStopsPollingWhenDestroyed() {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<UpdateServer> service = Robolectric.buildService(UpdateServer.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		// java.util.Timer names its threads Timer-, so new threads with that prefix are taken as
		// the service's timers; after two start commands all of them must end once the service is
		// destroyed.
		timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		assertFalse(timers.isEmpty());
		service.destroy();
		waitFor(() -> timers.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void sendsPositionToCar() throws Exception {
		main = login();
		// Before a car is chosen the icon is off.
		openTab();
		int i = rowOf("车主信息变更");
		assertFalse(row(i).findViewById(R.id.iamgeSendToCarPostion).isEnabled());
		// The home tab asks for the car on the first start.
		MainCtrl home = tab(main, "MainCtrl");
		keepFirstCar(home);
		// keepFirstCar stores VIN as the selected car, which the News rows check when the tab is
		// opened again.
		assertEquals(VIN, AppInfo.getSim(home));

		openTab();
		View send = row(i).findViewById(R.id.iamgeSendToCarPostion);
		assertTrue(shown(row(i), R.id.iamgeSendToCarPostion) && send.isEnabled());
		send.performClick();
		assertEquals("您确定Send to car吗？", alertText());
		pressAlertOk();
		assertEquals("发送成功！", alertText());
		JSONObject dest = server.data().destination(VIN);
		assertEquals("您的常用地址已更新为王府井大街", dest.getString("Description"));
		assertEquals("116.4108", dest.getString("Lon"));
		// The point stored for the car is the 116.4108,39.915 the notice carries.
		assertEquals("39.915", dest.getString("Lat"));

		// A notice without [lon,lat] cannot be sent.
		pressAlertOk();
		row(rowOf("保养提醒")).findViewById(R.id.iamgeSendToCarPostion).performClick();
		// The send still asks for confirmation; the parameter error comes only after OK.
		pressAlertOk();
		assertEquals("请求参数格式或参数内容错误！", alertText());
	}

	@Test
	public void opensMapAndShare() throws Exception {
		open();
		int i = rowOf("位置分享");
		assertEquals("娜娜：天安门广场\n", text(i, R.id.txtct));
		row(rowOf("保养提醒")).findViewById(R.id.iamgeSharePostion).performClick();
		assertEquals("数据有误，不能分享！", alertText());
		// Sharing a notice with no place only alerts and starts no activity.
		assertEquals(null, shadowOf(news).getNextStartedActivity());

		row(i).findViewById(R.id.iamgeMap).performClick();
		NewsWeb web = next(news);
		// The map icon loads the message's MapURL unchanged.
		assertEquals(messages().get(i).getString("MapURL"), shadowOf((android.webkit.WebView) web
				.findViewById(R.id.webView1)).getLastLoadedUrl());

		row(i).findViewById(R.id.iamgeSharePostion).performClick();
		PosShare share = next(news);
		// PosShare gets the place without the sender's prefix and the point as lon,lat in the
		// Point extra.
		assertEquals("天安门广场", ((EditText) share.findViewById(R.id.editText1)).getText().toString());
		assertEquals("116.3975,39.9033", share.getIntent().getStringExtra("Point"));
	}

	@Test
	public void backOnceWarnsForTwoSeconds() throws Exception {
		open();
		news.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toastViewText());
		assertFalse(news.isFinishing());
		// After 2 s a press warns again instead of leaving (a second press in time ends the process).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		ShadowToast.reset();
		news.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(ShadowToast.getLatestToast());
	}
}
