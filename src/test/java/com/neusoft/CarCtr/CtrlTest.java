/*
 * Tests the control tab end to end against the in-process car server. Each test logs in, keeps the
 * first car, chooses the Ctrl tab and taps its grid tiles with real touches. It then checks both
 * what the screen shows (PIN dialog, alerts, toasts, list rows, picture colours) and what the
 * server recorded, through server.data(). The server lists operations newest first, so get(0) is
 * always the latest command. Before pressing on, each test remembers the current alert, so that
 * nextAlertText waits for the reply to this command and not an old dialog.
 */
package com.neusoft.CarCtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.BaicMonitorActivity;
import com.neusoft.CarCtr.Diagnosis.Diagnosis;
import com.neusoft.CarCtr.RecentOperation.RecentOperation;
import com.neusoft.Login.Login;
import com.neusoft.MainCtrl.MainCtrl;
import com.neusoft.MainCtrl.ChangeCar.ChangeCar;
import com.neusoft.server.CarServer;

/** The control tab: engine start/stop, air conditioning, diagnosis, recent operations, leaving. */
public class CtrlTest extends AppTestBase {

	private static final String VIN = "LNBSCB3F1ED100001"; // the seed user's first car
	/**
	 * The security PIN that the server accepts for the seed user's first car.
	 */
	private static final String PIN = "123456";

	// ------------------------------------------------------------------ helpers

	/** Logs in, keeps the first car in the home tab's first-login picker, and opens the Ctrl tab. */
	private Ctrl ctrl() {
		BaicMonitorActivity main = login();
		keepFirstCar(tab(main, "MainCtrl"));
		// The Ctrl tab is built only after the car is kept, so its commands target that car.
		return tab(main, "Ctrl");
	}

	/** Taps (finger down, up) the grid tile with this label. */
	private static void tap(Ctrl ctrl, String label) {
		GridView grid = (GridView) ctrl.findViewById(R.id.settingGrid);
		// The grid's tiles appear only after it has loaded and laid out, so the lookup waits until
		// all five are there.
		waitFor(() -> grid.getChildCount() == 5);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (label.equals(text(tile, R.id.txt_name))) {
				// Pressed with a down/up touch on the image rather than performClick, so the tile
				// reacts as it would to a finger.
				press(tile.findViewById(R.id.iamge));
				return;
			}
		}
		throw new AssertionError("no tile " + label);
	}

	/** The colour that a placeholder picture shows (null when it is no single picture: a selector). */
	private static Integer color(Drawable d) {
		if (!(d instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Only the centre pixel is compared, as the picture's identity.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static int color(Activity a, int drawable) {
		return color(a.getResources().getDrawable(drawable));
	}

	/** The temperature that the air-conditioning dialog's picture shows. */
	private static int shown(Ctrl ctrl, View dialog) {
		int c = color(((ImageView) dialog.findViewById(R.id.temper)).getDrawable());
		for (int t = 17; t <= 31; t++) {
			// Relies on temper_17 to temper_31 having consecutive resource ids: t = 20 looks at
			// temper_17 + 3.
			if (color(ctrl, R.drawable.temper_17 + t - 17) == c) {
				return t;
			}
		}
		throw new AssertionError("no temperature picture");
	}

	private List<String> operations() throws Exception {
		List<String> l = new ArrayList<String>();
		// The server lists newest first, so index 0 is the most recent command.
		for (JSONObject o : server.data().operations(VIN)) {
			l.add(o.getString("Name"));
		}
		return l;
	}

	// ------------------------------------------------------------------ engine

	@Test
	public void engineStartsAndStopsThroughTheSecurityPin() throws Exception {
		Ctrl ctrl = ctrl();
		int before = operations().size();

		tap(ctrl, "远程启动引擎");
		// A blank PIN is rejected on the phone: a toast, the dialog stays open, and the server
		// records nothing.
		DialogFragment d = pin(ctrl, "  ");
		assertEquals("请输入安防密码", toastViewText());
		assertTrue(d.getDialog().isShowing());
		assertEquals(before, operations().size());

		pin(ctrl, "123 456"); // a space reaches the service as typed
		// The dialog closes before the service replies, whether or not a dialog object remains.
		assertFalse(d.getDialog() != null && d.getDialog().isShowing());
		assertEquals("安防密码错误", alertText());
		assertEquals(before, operations().size());
		pressAlertOk();

		// The error alert is still the latest one, so nextAlertText below waits for the reply to
		// this command.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tap(ctrl, "远程启动引擎");
		pin(ctrl, PIN);
		assertEquals(SENT, nextAlertText(shown));
		assertEquals("远程启动", operations().get(0));
		assertTrue(server.data().engineStarted(VIN));
		pressAlertOk();

		shown = ShadowAlertDialog.getLatestAlertDialog();
		tap(ctrl, "远程关闭引擎");
		pin(ctrl, PIN);
		assertEquals(SENT, nextAlertText(shown));
		assertEquals("远程熄火", operations().get(0));
		assertFalse(server.data().engineStarted(VIN));
		// Only the two accepted commands were recorded; the blank and wrong PINs added none.
		assertEquals(before + 2, operations().size());
	}

	@Test
	public void ctrlChosenAgainCommandsTheCarChangedSince() throws Exception {
		BaicMonitorActivity main = login();
		MainCtrl home = tab(main, "MainCtrl");
		keepFirstCar(home);
		// Builds Ctrl and then leaves it, so the later tab(main, "Ctrl") resumes the same activity
		// instead of building a new one.
		tab(main, "Ctrl");
		tab(main, "MainCtrl");
		menu(home, R.id.lCar);
		ChangeCar cc = next(home);
		// Child 1 of the laid-out list is the account's second car.
		child((ListView) cc.findViewById(R.id.listView1), 1).performClick();
		cc.findViewById(R.id.btOK).performClick();
		String vin = AppInfo.lstCarInfos.get(1).getVin();
		// getSim gives the VIN of the selected car, which is now the second one.
		assertEquals(vin, AppInfo.getSim(home));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The resumed Ctrl must pick up the car that is selected when the command is sent, not the
		// one it saw when it was built.
		Ctrl ctrl = tab(main, "Ctrl");
		tap(ctrl, "远程启动引擎");
		pin(ctrl, PIN);
		assertEquals(SENT, nextAlertText(before));
		assertTrue(server.data().engineStarted(vin));
		assertFalse(server.data().engineStarted(VIN));
	}

	@Test
	public void thePinAndAirConditioningDialogsOutliveARotation() throws Exception {
		keepFirstCar(tab(login(), "MainCtrl"));
		// Built outside the tab host, so recreate() can rebuild it as a rotation would.
		ActivityController<Ctrl> c = Robolectric.buildActivity(Ctrl.class).setup();
		tap(c.get(), "远程启动引擎");
		// The activity is destroyed and rebuilt; the PIN fragment is restored under the same tag
		// and is found in the new instance.
		c.recreate();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		pin(c.get(), PIN);
		assertEquals(SENT, nextAlertText(before));
		pressAlertOk();

		tap(c.get(), "空调");
		c.recreate();
		before = ShadowAlertDialog.getLatestAlertDialog();
		dialog(c.get()).getView().findViewById(R.id.btOk).performClick();
		assertEquals(SENT, nextAlertText(before));
		// 25 is the temperature the dialog starts at, so the untouched restored dialog sends it.
		assertEquals(List.of("开启空调25℃", "远程启动"), operations().subList(0, 2));
	}

	// ------------------------------------------------------------------ air conditioning

	@Test
	public void airConditioningStepsFrom17To31AndRemembersTheLastTemperature() throws Exception {
		Ctrl ctrl = ctrl();
		tap(ctrl, "空调");
		View v = dialog(ctrl).getView();
		assertEquals("设定空调温度", text(v, R.id.txtTitle));
		assertEquals(25, shown(ctrl, v));
		View up = v.findViewById(R.id.btUp), down = v.findViewById(R.id.btDown);
		// 25 + 8 = 31, the top step; at 31 the up button shows its disabled picture.
		for (int i = 0; i < 8; i++) {
			up.performClick();
		}
		assertEquals(31, shown(ctrl, v));
		assertEquals((Integer) color(ctrl, R.drawable.btn_kongdiao_r_dis), color(up.getBackground()));
		// Sixteen presses from 31 would reach 15, but the value stops at 17, so the last two
		// presses do nothing.
		for (int i = 0; i < 16; i++) {
			down.performClick();
		}
		assertEquals(17, shown(ctrl, v));
		assertEquals((Integer) color(ctrl, R.drawable.btn_kongdiao_l_dis), color(down.getBackground()));
		// Leaving the top step puts the up button back on its state selector.
		assertTrue(up.getBackground() instanceof StateListDrawable);
		// 17 + 3 = 20.
		for (int i = 0; i < 3; i++) {
			up.performClick();
		}
		assertEquals(20, shown(ctrl, v));
		assertTrue(down.getBackground() instanceof StateListDrawable);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		v.findViewById(R.id.btOk).performClick();
		assertEquals(SENT, nextAlertText(before));
		assertEquals("开启空调20℃", operations().get(0));
		pressAlertOk();

		tap(ctrl, "空调");
		v = dialog(ctrl).getView();
		// Reopening shows the last temperature sent, not 25.
		assertEquals(20, shown(ctrl, v));
		int count = operations().size();
		v.findViewById(R.id.btCancel).performClick();
		idle();
		// Cancel sends nothing.
		assertEquals(count, operations().size());
	}

	// ------------------------------------------------------------------ diagnosis

	@Test
	public void diagnosisShowsTheAdviceAndDetailsOfTheSelectedCarAndRefreshes() throws Exception {
		Ctrl ctrl = ctrl();
		tap(ctrl, "远程诊断");
		Diagnosis diag = next(ctrl);
		View result = diag.findViewById(R.id.layresult);
		waitFor(() -> result.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, diag.findViewById(R.id.laycircle).getVisibility());
		assertEquals("诊断建议：车辆正常!", text(diag, R.id.textInfo));
		// The time is shown as yyyy-MM-dd HH:mm:ss after the label.
		assertTrue(text(diag, R.id.txtTime).matches("诊断时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		ListView list = (ListView) diag.findViewById(R.id.listView1);
		assertEquals(List.of("发动机系统：正常", "制动系统：正常", "右后轮胎（C1234）胎压偏低"), texts(list, R.id.txtitem));

		diag.findViewById(R.id.btUpdate).performClick();
		assertEquals(View.VISIBLE, diag.findViewById(R.id.laycircle).getVisibility());
		assertEquals(View.GONE, result.getVisibility());
		assertEquals("正在诊断车辆...", text(diag, R.id.txtMsg));
		waitFor(() -> result.getVisibility() == View.VISIBLE);
		assertEquals("诊断建议：车辆正常!", text(diag, R.id.textInfo));

		// The service restarts and forgets the session: the refresh shows why, and offers the login.
		int port = server.port();
		server.stop();
		// Restarted on the same port, so the app's URL still works, but the new server knows no
		// session and answers with a login timeout.
		server = CarServer.start(port);
		diag.findViewById(R.id.btUpdate).performClick();
		assertEquals("用户登录已超时，需要重新登录！", alertText());
		assertEquals("用户登录已超时，需要重新登录", text(diag, R.id.txtMsg));
		assertEquals(View.VISIBLE, diag.findViewById(R.id.laycircle).getVisibility());
		pressAlertOk();
		// OK on the timeout alert finishes Diagnosis and starts Login.
		assertTrue(diag.isFinishing());
		assertEquals(Login.class.getName(),
				shadowOf(diag).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ recent operations

	/** One more air-conditioning command sent to the service for the car, as another phone would. */
	private static void command(int temperature) throws Exception {
		// Sent straight to the server with the key that the app got at login, so the server
		// records it like a command from the app.
		HttpURLConnection c = (HttpURLConnection) new URL(AppInfo.url_service + "?cmd=015&v=" + VIN
				+ "&Temperature=" + temperature).openConnection();
		c.setRequestProperty("SID", "3");
		c.setRequestProperty("Security-Key", AppInfo.security_key);
		// getHeaderField sends the request and waits for the reply; "0200" is the result code the
		// server gives when it accepts.
		assertEquals("0200", c.getHeaderField("Result-Code"));
	}

	private static List<String> rows(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < rowCount(list); i++) {
			View row = row(list, i);
			TextView state = (TextView) row.findViewById(R.id.txtState);
			l.add(text(row, R.id.txtName) + "/" + state.getText()
					+ (state.getCurrentTextColor() == Color.BLUE ? "/blue" : "/red")
					+ (i >= 17 ? "/" + text(row, R.id.txtTime) : ""));
		}
		return l;
	}

	@Test
	public void recentOperationsListNewestFirstAndPageByTheLastId() throws Exception {
		Ctrl ctrl = ctrl();
		// Fifteen commands (17 to 31), then two more below: 17 new operations.
		for (int t = 17; t <= 31; t++) {
			command(t);
		}
		command(22);
		command(23);
		// the seed's four operations of this car, and these seventeen: 21 in all
		tap(ctrl, "最近操作");
		RecentOperation recent = next(ctrl);
		ListView list = (ListView) recent.findViewById(R.id.xListView);
		waitFor(() -> list.getCount() > 2);
		List<String> first = rows(list);
		// The first page holds 20 of the 21 operations.
		assertEquals(20, first.size());
		assertEquals("开启空调23℃/成功/blue", first.get(0));
		assertEquals("开启空调22℃/成功/blue", first.get(1));
		// Rows 0 to 16 are the 17 new commands, newest first, so row 16 is the first one sent, at
		// 17℃.
		assertEquals("开启空调17℃/成功/blue", first.get(16));
		assertEquals(List.of("开锁/成功/blue/2024-05-03 07:35:00", "远程启动/超时/red/2024-05-03 07:30:00",
				"开锁/失败/red/2024-05-02 09:00:00"), first.subList(17, 20));

		View footer = footer(list);
		// getCount includes the header and footer; the next page adds exactly one row, the oldest
		// operation.
		int count = list.getCount();
		footer.performClick();
		waitFor(() -> list.getCount() == count + 1);
		List<String> all = rows(list);
		assertEquals("闭锁/成功/blue/2024-05-01 08:10:00", all.get(20));
		// The older page is appended below, and the first page's rows are unchanged.
		assertEquals(first, all.subList(0, 20));
		assertEquals(View.VISIBLE, footer.getVisibility());

		// 0204: nothing older; loading ends without an alert and the footer goes
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		footer.performClick();
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(count + 1, list.getCount());
		// Either no alert appeared, or the one that was latest before is no longer showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before || !before.isShowing());
		assertFalse(recent.isFinishing());
	}

	// ------------------------------------------------------------------ leaving

	@Test
	public void backOnceAsksForASecondPressWithinTwoSeconds() {
		Ctrl ctrl = ctrl();
		// A baseline, because earlier screens of this test may already have shown toasts.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(ctrl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", toastViewText());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(ctrl.isFinishing());
		// a second press within 2 s would end the process (System.exit): not pressed here. After
		// 2 s the first press is forgotten, and Back asks again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ctrl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("再按一次退出程序", toastViewText());
		assertFalse(ctrl.isFinishing());
	}
}
