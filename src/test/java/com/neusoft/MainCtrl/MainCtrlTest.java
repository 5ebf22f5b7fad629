/*
 * Tests the home tab and the screens opened from its menu. Each test starts from a login and,
 * through home(int), from choosing a car in the first-login picker. send presses btok and returns
 * the alert that follows the one last seen. sendForAnEmptyCode swaps one service's reply for one
 * with an empty result code, then points AppInfo.url_service back at the server so the next send
 * reaches the normal service. Outcomes are checked both on the screens and in the server's data:
 * operations, messages, passwords, PINs, feedback and SMS.
 */
package com.neusoft.MainCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.Login.CarInfo;
import com.neusoft.Login.Login;
import com.neusoft.MainCtrl.ChangeCar.ChangeCar;
import com.neusoft.MainCtrl.Help.Help;
import com.neusoft.MainCtrl.OpinionFeedback.OpinionFeedback;
import com.neusoft.MainCtrl.PassWordEdit.PassWordEdit;
import com.neusoft.MainCtrl.PassWordGet.PassWordGet;
import com.neusoft.MainCtrl.PersonalCenter.PersonalCenter;
import com.neusoft.Map.ShareFriends.NewsWeb;

/** The home tab (MainCtrl) and the screens of its menu, after a login against the stand-in. */
public class MainCtrlTest extends AppTestBase {

	// the seed's user PHONE: profile and first car
	private static final String SEED_NAME = "张伟", SEED_NICK = "老张", SEED_SEX = "男",
			SEED_IDCARD = "110101198001010010", SEED_VIN = "LNBSCB3F1ED100001";

	// ------------------------------------------------------------------ helpers

	/** Logs in, opens the home tab and chooses car i in the first-login picker. */
	private MainCtrl home(int car) {
		// home() leaves the picker showing on a first start, so the pick follows at once, before
		// any test step touches the screen.
		MainCtrl home = home();
		pick(home, car);
		return home;
	}

	private static boolean checked(View row) {
		// A row counts as checked when its check view's background was created from
		// btn_xuanzhong_sel. The drawable's source resource is the only selection state the tests
		// read.
		return shadowOf(row.findViewById(R.id.check).getBackground()).getCreatedFromResId()
				== R.drawable.btn_xuanzhong_sel;
	}

	private static void pick(MainCtrl home, int car) {
		View picker = dialog(home).getView();
		child((ListView) picker.findViewById(R.id.listView), car).performClick();
		picker.findViewById(R.id.btOk).performClick();
		// Pending work from OK is run here so that the saved car is in place before the caller
		// reads it.
		idle();
	}

	/** The text of the newest toast, plain or built on toast_view. */
	private static String toast() {
		// Some messages use a plain toast and others a custom toast_view layout. The plain text is
		// tried first, and the custom view's text is used only when that is null.
		String plain = toastText();
		return plain != null ? plain : toastViewText();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Presses OK (btok) and returns the alert that the reply brings. */
	private static String send(Activity a) {
		// The alert shown before the click is remembered, so nextAlertText returns the reply's
		// alert and not an older one that is still the latest.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.btok).performClick();
		return nextAlertText(before);
	}

	/** Sends from the screen to a service whose reply code has nothing after the colon; what shows. */
	private String sendForAnEmptyCode(Activity a, String sid) throws IOException {
		rawService("SID: " + sid + "\r\nResult-Code:\r\n");
		String shown = send(a);
		pressAlertOk();
		// Only this one reply is replaced. url_service is set back to server.url() so that later
		// sends reach the normal service again.
		AppInfo.url_service = server.url();
		return shown;
	}

	private CarInfo car(int i) {
		// Indexes 0 and 1 follow the order of the cars loaded at login.
		return AppInfo.lstCarInfos.get(i);
	}

	// ------------------------------------------------------------------ the home screen

	@Test
	public void firstLoginPickerSavesTheChosenCarAndShowsItsPlate() {
		MainCtrl home = home();
		View picker = dialog(home).getView();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		// The picker lists every car loaded at login with the first one preselected. The home
		// label shows an unknown plate until a choice is saved.
		assertEquals(AppInfo.lstCarInfos.size(), list.getAdapter().getCount());
		assertEquals("当前使用车辆/车牌号未知", text(home, R.id.txtCarName));
		assertEquals("车牌号：" + car(1).getBrandNumber(), text(child(list, 1), R.id.txtCard));
		assertTrue(checked(child(list, 0)));

		// Clicking row 1 moves the check away from row 0.
		child(list, 1).performClick();
		assertFalse(checked(child(list, 0)));
		assertTrue(checked(child(list, 1)));
		picker.findViewById(R.id.btOk).performClick();
		idle();

		// The picker may be gone entirely or just hidden, and either passes. From here on,
		// AppInfo.getSim returns the chosen car's VIN.
		assertFalse(dialog(home) != null && dialog(home).getDialog().isShowing());
		assertEquals(car(1).getVin(), AppInfo.getSim(home));
		assertEquals("当前使用车辆/" + car(1).getBrandNumber(), text(home, R.id.txtCarName));

		// later starts keep the choice and show no picker
		MainCtrl again = Robolectric.buildActivity(MainCtrl.class).setup().get();
		// A new MainCtrl built after the choice shows no picker and the same plate, so the choice
		// is read back from saved state.
		idle();
		assertNull(dialog(again));
		assertEquals("当前使用车辆/" + car(1).getBrandNumber(), text(again, R.id.txtCarName));
	}

	@Test
	public void remoteCommandsGoOutWithTheRightPinOnly() throws Exception {
		// Each of the four commands is confirmed with the server's PIN for PHONE.
		// operations(vin).get(0) is the newest entry, so every pass checks its own command and the
		// message that names it.
		MainCtrl home = home(0);
		String vin = car(0).getVin();
		String pin = server.data().pin(PHONE);
		int[] buttons = { R.id.lock, R.id.unlock, R.id.trunkOpen, R.id.whistle };
		String[] names = { "闭锁", "开锁", "开启后备箱", "鸣笛闪灯" };
		for (int i = 0; i < buttons.length; i++) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			press(home.findViewById(buttons[i]));
			pin(home, pin);
			assertEquals(SENT, nextAlertText(before));
			pressAlertOk();
			JSONObject op = server.data().operations(vin).get(0);
			assertEquals(names[i], op.getString("Name"));
			assertEquals("成功", op.getString("State"));
			assertTrue(server.data().messages(PHONE).get(0).getString("Content").contains(names[i]));
		}
		// The count taken here lets the last check prove that the blank PIN added no operation.
		int ops = server.data().operations(vin).size();

		// a wrong PIN: the server refuses it
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		press(home.findViewById(R.id.lock));
		// Appending a digit always makes the PIN differ from the real one, so the server answers
		// with its wrong-PIN alert.
		pin(home, pin + "9");
		assertEquals("安防密码错误", nextAlertText(before));
		pressAlertOk();

		// an empty PIN sends nothing: the dialog stays with its hint
		press(home.findViewById(R.id.unlock));
		// Two spaces count as empty, so the input is trimmed before the check. The PIN dialog
		// stays open and no operation is recorded.
		pin(home, "  ");
		assertEquals("请输入安防密码", toast());
		assertTrue(dialog(home).getDialog().isShowing());
		assertEquals(ops, server.data().operations(vin).size());
	}

	/** Recreated (a rotation) while the car picker or the PIN dialog shows: the dialog comes back and works. */
	@Test
	public void dialogsComeBackWhenTheScreenIsRecreated() {
		login();
		// The first recreate happens while the picker shows and the second while the PIN dialog
		// shows. pick and pin then act on the new activity, c.get(), which shows that each dialog
		// came back working.
		ActivityController<MainCtrl> c = Robolectric.buildActivity(MainCtrl.class).setup();
		c.recreate();
		pick(c.get(), 0);
		press(c.get().findViewById(R.id.lock));
		c.recreate();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		pin(c.get(), server.data().pin(PHONE));
		assertEquals(SENT, nextAlertText(before));
	}

	@Test
	public void locationButtonOpensTheCarMapWhenGpsIsOn() {
		MainCtrl home = home(1);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

		// GPS off: the alert offers the settings
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, OK on the alert starts ACTION_SETTINGS.
		press(home.findViewById(R.id.location));
		assertEquals("您的GPS未打开，请打开设置！", alertText());
		pressAlertOk();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		press(home.findViewById(R.id.location));
		// The simulated fix is what fills AppInfo.LON and LAT, and the map screen is reached after
		// it arrives.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.3975);
		fix.setLatitude(39.9087);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(116.3975, AppInfo.LON, 1e-9);
		assertEquals(39.9087, AppInfo.LAT, 1e-9);

		NewsWeb web = next(home);
		WebView view = (WebView) web.findViewById(R.id.webView1);
		// The loaded URL is polled until it is the server's map page. That page's query ends with
		// car 1's encoded plate, showing that the VIN sent was car 1's.
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null
				&& shadowOf(view).getLastLoadedUrl().contains("/map?"));
		// the server answered with the map of the car whose VIN was sent
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("name=" + android.net.Uri.encode(car(1).getBrandNumber())));
		assertEquals(View.VISIBLE, web.findViewById(R.id.btUpdate).getVisibility());
	}

	@Test
	public void hotlineAsksThenCallsTheServiceNumber() {
		MainCtrl home = home(0);
		press(home.findViewById(R.id.zhongxinyuan));
		assertEquals("您是否拨打客服电话？", alertText());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A visible cancel button makes this alert a choice rather than a plain notice. OK starts
		// ACTION_CALL with the number from the tel string.
		assertEquals(View.VISIBLE, ask.getWindow().findViewById(R.id.btCancel).getVisibility());
		pressAlertOk();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(home.getString(R.string.tel), call.getDataString());
	}

	@Test
	public void backOnceWarnsAndTheWarningLapsesAfterTwoSeconds() {
		MainCtrl home = home(0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and warns. Idling the main looper for 2000 ms lets that
		// window lapse, so the second press warns again instead of exiting, as one more toast and
		// an unfinished activity show.
		assertTrue(home.dispatchKeyEvent(back));
		assertEquals("再按一次退出程序", toast());
		int shown = ShadowToast.shownToastCount();
		// a second press within 2 s would leave (System.exit); after 2 s it warns again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(home.dispatchKeyEvent(back));
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertFalse(home.isFinishing());
	}

	// ------------------------------------------------------------------ the menu

	@Test
	public void personalInfoShowsTheLoggedInProfile() {
		MainCtrl home = home(0);
		menu(home, R.id.lPersonInfo);
		PersonalCenter pc = next(home);
		assertEquals("个人中心", text(pc, R.id.txtTitle));
		// The expected labels mix ASCII and full-width colons exactly as the screen builds them.
		assertEquals("姓名:" + SEED_NAME, text(pc, R.id.txtName));
		assertEquals("昵称:" + SEED_NICK, text(pc, R.id.txtNickName));
		assertEquals("性别：" + SEED_SEX, text(pc, R.id.txtSex));
		assertEquals("绑定电话：" + PHONE, text(pc, R.id.txtTel));
		assertEquals("身份证号码：" + SEED_IDCARD, text(pc, R.id.txtCard));
		pc.findViewById(R.id.btBack).performClick();
		assertTrue(pc.isFinishing());
	}

	@Test
	public void changeCarMarksTheSavedCarAndSavesTheNewChoice() {
		MainCtrl home = home(0);
		menu(home, R.id.lCar);
		ChangeCar cc = next(home);
		ListView list = (ListView) cc.findViewById(R.id.listView1);
		// The car saved by home(0) is pre-checked. OK saves the new choice, closes ChangeCar and
		// updates the label on the existing home screen.
		assertTrue(checked(child(list, 0)));
		assertFalse(checked(child(list, 1)));
		child(list, 1).performClick();
		assertTrue(checked(child(list, 1)));
		cc.findViewById(R.id.btOK).performClick();
		idle();
		assertTrue(cc.isFinishing());
		assertEquals(car(1).getVin(), AppInfo.getSim(home));
		assertEquals("当前使用车辆/" + car(1).getBrandNumber(), text(home, R.id.txtCarName));
	}

	@Test
	public void changePasswordChecksLocallyThenOnTheServer() throws Exception {
		MainCtrl home = home(0);
		menu(home, R.id.lMima);
		PassWordEdit pe = next(home);
		// Each row gives the old, new and confirm fields and then the toast expected. The first
		// empty field, or else the mismatch, decides the message.
		String[][] local = { { "", "", "", "原密码不能为空！" }, { PASSWORD, "", "", "新密码不能为空！" },
				{ PASSWORD, "n3w", "", "确认新密码不能为空！" }, { PASSWORD, "n3w", "n4w", "新密码与确认密码不相同！" } };
		for (String[] c : local) {
			type(pe, R.id.oldpassword, c[0]);
			type(pe, R.id.newpassword, c[1]);
			type(pe, R.id.newpassword_ok, c[2]);
			pe.findViewById(R.id.btok).performClick();
			assertEquals(c[3], toast());
		}
		// The wrong old password is first sent to a service that returns an empty result code,
		// which gives the generic failure alert. It is then sent to the normal service, whose
		// alert names the wrong password.
		type(pe, R.id.oldpassword, "wrong");
		type(pe, R.id.newpassword, "n3w");
		type(pe, R.id.newpassword_ok, "n3w");
		assertEquals("修改密码失败！", sendForAnEmptyCode(pe, "19"));
		assertEquals("原密码错误！", send(pe));
		pressAlertOk();
		// Using the current password as the new one is refused with an alert and leaves the stored
		// password unchanged.
		type(pe, R.id.oldpassword, PASSWORD);
		type(pe, R.id.newpassword, PASSWORD);
		type(pe, R.id.newpassword_ok, PASSWORD);
		assertEquals("密码重复！", send(pe));
		pressAlertOk();
		assertEquals(PASSWORD, server.data().password(PHONE));

		type(pe, R.id.newpassword, "n3w");
		type(pe, R.id.newpassword_ok, "n3w");
		assertEquals("修改密码成功！", send(pe));
		assertEquals("n3w", server.data().password(PHONE));
		pressAlertOk();
		assertTrue(pe.isFinishing());
	}

	@Test
	public void resetPinFromTheMenuTextsANewPin() {
		MainCtrl home = home(0);
		menu(home, R.id.lMimaget);
		PassWordGet pg = next(home);
		assertEquals("找回安防密码", text(pg, R.id.txtTitle));
		String oldPin = server.data().pin(PHONE);
		type(pg, R.id.txtmobile, PHONE);
		type(pg, R.id.txtvin, car(0).getVin());

		// a card whose check digit is wrong is refused before sending
		String card = SEED_IDCARD;
		// The last character is replaced with 1 when it is 0 and with 0 otherwise, so it always
		// changes and the number differs from a valid one only in its check digit.
		type(pg, R.id.txtcard, card.substring(0, 17) + (card.charAt(17) == '0' ? "1" : "0"));
		pg.findViewById(R.id.btok).performClick();
		assertEquals("身份证无效，不是合法的身份证号码", toastText());

		// a valid card that is not this user's: the server refuses
		type(pg, R.id.txtcard, "11010519491231002X");
		assertEquals("用户身份验证错误！", send(pg));
		pressAlertOk();
		assertEquals(oldPin, server.data().pin(PHONE));

		// a VIN typed with a space is sent encoded: the server knows no such car
		type(pg, R.id.txtcard, card);
		type(pg, R.id.txtvin, "LNBSCB3F1 ED100001");
		assertEquals("用户身份验证错误！", send(pg));
		pressAlertOk();
		type(pg, R.id.txtvin, car(0).getVin());

		// The new PIN differs from the old one and is the one quoted in the SMS to PHONE.
		assertEquals("获取安防密码成功，稍后请查收短信！", send(pg));
		String pin = server.data().pin(PHONE);
		assertFalse(oldPin.equals(pin));
		assertTrue(server.lastSms(PHONE).contains("安防密码为" + pin));
		pressAlertOk();
		assertTrue(pg.isFinishing());
	}

	@Test
	public void forgotPasswordOnLoginTextsANewLoginPassword() throws Exception {
		// Login is built directly with no prior login() call. The same PassWordGet screen then
		// shows the login-password title.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btPasswordFind).performClick();
		PassWordGet pg = next(login);
		assertEquals("找回登录密码", text(pg, R.id.txtTitle));
		type(pg, R.id.txtmobile, PHONE);
		type(pg, R.id.txtvin, SEED_VIN);
		type(pg, R.id.txtcard, SEED_IDCARD);
		// After the generic failure from the empty code, the normal service sets a new login
		// password and texts it to PHONE.
		assertEquals("获取密码失败！", sendForAnEmptyCode(pg, "28"));
		assertEquals("获取登录密码成功，稍后请查收短信！", send(pg));
		String pw = server.data().password(PHONE);
		assertFalse(PASSWORD.equals(pw));
		assertTrue(server.lastSms(PHONE).contains("登录密码为" + pw));
	}

	@Test
	public void feedbackIsCheckedThenPostedToTheServer() throws Exception {
		MainCtrl home = home(0);
		menu(home, R.id.lFankui);
		OpinionFeedback of = next(home);
		// Spaces alone count as empty, and 301 characters exceed the 300 limit. Neither reaches
		// the server, as the empty feedback list shows.
		type(of, R.id.editContent, "   ");
		of.findViewById(R.id.btok).performClick();
		assertEquals("反馈内容不能为空！", toastText());
		// new char[301] holds 301 NUL characters, and replacing each gives exactly 301 characters,
		// one over the limit.
		type(of, R.id.editContent, new String(new char[301]).replace('\0', '长'));
		of.findViewById(R.id.btok).performClick();
		assertEquals("反馈内容过长，最多支持300个字符！", toastText());
		assertTrue(server.data().feedback().isEmpty());

		type(of, R.id.editContent, " 希望增加\"远程\"空调定时 ");
		assertEquals("反馈内容发送失败！", sendForAnEmptyCode(of, "25"));
		assertEquals("反馈内容发送成功！", send(of));
		JSONObject fb = server.data().feedback().get(0);
		// The stored opinion has its outer spaces trimmed and its quotes intact, so the quotes
		// survive the request encoding.
		assertEquals("希望增加\"远程\"空调定时", fb.getString("Opinion"));
		assertEquals(PHONE, fb.getString("Phone"));
		pressAlertOk();
		assertTrue(of.isFinishing());
	}

	@Test
	public void helpShowsTheHelpText() {
		MainCtrl home = home(0);
		menu(home, R.id.lHelp);
		Help help = next(home);
		// The help screen shows the introduction string resource unchanged, and back closes it.
		assertEquals(help.getString(R.string.introduction), text(help, R.id.txthelp));
		help.findViewById(R.id.btBack).performClick();
		assertTrue(help.isFinishing());
	}
}
