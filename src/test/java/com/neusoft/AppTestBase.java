/*
 * Shared harness for the app's Robolectric tests. Before each test it starts a fresh server,
 * points AppInfo's static URL, key and car list at a clean state, clears the static tab registry
 * and grants permissions, so nothing leaks from the previous test. The helpers follow one pattern:
 * act on a view, then waitFor drives the main looper until a reply from a network thread has
 * reached the screen. Login runs loginScreen, asks for the SMS code, reads the code from the
 * server's record and types it, then next() builds the main screen. tab() then builds or resumes
 * the tab activities, keeping the controllers in the static map.
 */
package com.neusoft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.Login.Login;
import com.neusoft.MainCtrl.MainCtrl;
import com.neusoft.server.CarServer;

/**
 * Runs the app against the stand-in car service started in-process on a free port, and does the
 * host's part that Robolectric leaves out: it builds the activity that the app started or that a
 * tab holds, delivers SMS as the network would, and grants the manifest's permissions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String PHONE = "13800138001";
	protected static final String PASSWORD = "abc123";
	/**
	 * The alert text the app shows once a remote command has been accepted; the control tests
	 * compare against it after each command.
	 */
	protected static final String SENT = "指令发送成功，稍后请在消息中心查看结果。";

	protected CarServer server;
	private ServerSocket raw;

	@Before
	public void startServer() throws Exception {
		// Port 0 leaves the choice of a free port to the server; tests read it back through url()
		// and port().
		server = CarServer.start(0);
		// tabs is static, so clearing it here drops the controllers that the previous test's main
		// screens left behind.
		tabs.clear();
		AppInfo.url_service = server.url();
		AppInfo.security_key = "";
		AppInfo.lstCarInfos.clear();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// Granting every permission the manifest requests lets runtime permission checks pass
		// without any prompt.
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
		// raw is set only when the test called rawService.
		if (raw != null) {
			raw.close();
		}
	}

	/**
	 * Points the app at a service that answers every request with HTTP 200, these header lines
	 * (each ending in CRLF) and the body "{}": replies that the stand-in never gives.
	 */
	protected void rawService(String headers) throws IOException {
		// Bound to the loopback address only, with a backlog of 50 pending connections.
		raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The lambda needs an effectively final local, because raw is a mutable field.
		ServerSocket socket = raw;
		Thread t = new Thread(() -> {
			// The loop ends when stopServer closes the socket: accept then throws, the catch
			// swallows it, and isClosed becomes true.
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					answer(s, "200 OK", headers);
				} catch (IOException e) {
					// closed at the test's end
				}
			}
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		AppInfo.url_service = "http://127.0.0.1:" + socket.getLocalPort() + "/service";
	}

	/**
	 * Reads one HTTP request from the socket, answers it with this status, these header lines and
	 * the body "{}", and returns the request's body.
	 */
	protected static String answer(Socket s, String status, String headers) throws IOException {
		// ISO-8859-1 maps every byte to exactly one char, so the Content-Length byte count can be
		// used as a char count. For example, a three-byte UTF-8 character is read as three chars,
		// then turned back into one on the return line.
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		int length = 0;
		// Headers end at the first empty line; null means the peer closed the connection before
		// the headers ended.
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				// 15 is the length of "content-length:", so the number after it is parsed. The
				// match ignores case, and a request without the header leaves length 0 and an
				// empty body.
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		char[] body = new char[length];
		// read may return fewer chars than asked, so it repeats until the whole body is in or the
		// stream ends (r becomes -1).
		for (int n = 0, r = 0; n < length && r >= 0; n += r) {
			r = in.read(body, n, length - n);
		}
		// Each header line must already end in CRLF so that the blank line follows. The body is
		// always the two bytes "{}", hence the fixed Content-Length of 2.
		s.getOutputStream().write(("HTTP/1.1 " + status + "\r\n" + headers
				+ "Content-Length: 2\r\nConnection: close\r\n\r\n{}").getBytes(StandardCharsets.ISO_8859_1));
		return new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds: replies arrive from the network threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// The condition is checked after each idle, so a condition that already holds returns
		// after one idle and no sleep. Otherwise the wait gives up after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the app to start an activity from this one, and builds it as the host would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		// peek does not consume the intent, so the wait cannot lose it; getNext consumes it, and a
		// later call to next(from) waits for a later start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// The unchecked cast means a wrong T fails with ClassCastException where the caller
		// assigns the result.
		return (T) build(shadowOf(from).getNextStartedActivity()).get();
	}

	/** Builds and starts the activity that the intent names. */
	private static ActivityController<? extends Activity> build(Intent intent) {
		try {
			// setup() runs the activity through create, start, post-create, resume and visible, as
			// a launch would.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Each main screen's tab activities, as its LocalActivityManager keeps them. */
	private static final Map<BaicMonitorActivity, Map<String, ActivityController<? extends Activity>>> tabs =
			new HashMap<>();

	/**
	 * Chooses a tab of the main screen as its LocalActivityManager would: the tab's activity is
	 * built once and resumed again when the tab is chosen again, unless the tab's intent carries
	 * FLAG_ACTIVITY_CLEAR_TOP, which destroys it and builds a new one. The tab left is paused. A
	 * TabHost starts the tab's activity before it tells the listener (which sends the News and
	 * Query loads); choosing the tab in front does nothing.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(BaicMonitorActivity main, String tag) {
		Map<String, ActivityController<? extends Activity>> held = tabs.computeIfAbsent(main, m -> new HashMap<>());
		// Read before switching, because it names the tab being left.
		String front = main.getTabHost().getCurrentTabTag();
		ActivityController<? extends Activity> chosen = held.get(tag);
		// The early return needs both a built activity and the tab in front. The host's initial
		// tab, which is current but was never built here, falls through and is built. For example,
		// the first tab(main, "MainCtrl") finds MainCtrl current but absent from held.
		if (chosen != null && tag.equals(front)) {
			return (T) chosen.get();
		}
		// When the chosen tag is the one in front, held has nothing for it yet, so nothing is
		// paused.
		ActivityController<? extends Activity> left = held.get(front);
		if (left != null) {
			left.pause();
		}
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		if (chosen != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// Stopped before destroyed, so the old activity goes through the same lifecycle order
			// as on a device.
			chosen.stop().destroy();
			chosen = null;
		}
		if (chosen == null) {
			chosen = build(intent);
			held.put(tag, chosen);
		} else {
			chosen.resume();
		}
		// The host is switched last, after the chosen activity is running.
		main.getTabHost().setCurrentTabByTag(tag);
		return (T) chosen.get();
	}

	/** The text of the newest alert, once it shows (a progress dialog is an AlertDialog too: wait past it). */
	protected static String alertText() {
		// txtMsg tells the app's own alert layout apart from a progress dialog, which is also an
		// AlertDialog but has no such view.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.txtMsg) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.getWindow().findViewById(R.id.txtMsg)).getText().toString();
	}

	/** Waits for a new alert after the given one, and returns its text. */
	protected static String nextAlertText(AlertDialog before) {
		// Compared by reference: any newer dialog counts, and before may be null when no alert was
		// shown yet.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return alertText();
	}

	protected static String toastText() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses OK on the newest alert. */
	protected static void pressAlertOk() {
		// idle runs whatever the click handler posted, such as dismissing the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btOk).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest toast built on toast_view. */
	protected static String toastViewText() {
		return text(ShadowToast.getLatestToast().getView(), R.id.message);
	}

	/** A short press, as a finger gives it. */
	protected static void press(View v) {
		// Both events share the down time t; the up comes 100 ms later, well below the long-press
		// timeout, at (1,1) inside the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		// View posts its performClick on ACTION_UP, so the click handler runs only during this
		// idle.
		idle();
	}

	protected static String text(View root, int id) {
		// Throws ClassCastException when the view is not a TextView, and NullPointerException when
		// the id is absent.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The row the list shows at data position pos (after its header rows). */
	protected static View row(ListView list, int pos) {
		// Adapter positions count header rows first: with one header, pos 0 is adapter position 1.
		// The null convertView makes the adapter inflate a new row rather than reuse one on
		// screen.
		return list.getAdapter().getView(list.getHeaderViewsCount() + pos, null, list);
	}

	/** The number of rows (the list's header and footer left out). */
	protected static int rowCount(ListView list) {
		// For example, an XListView with one header, one footer and 20 rows has getCount() 22,
		// which gives 20.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The rows' texts of view id. */
	protected static List<String> texts(ListView list, int id) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < rowCount(list); i++) {
			l.add(text(row(list, i), id));
		}
		return l;
	}

	/** The list's footer that loads more when clicked. */
	protected static View footer(ListView list) {
		// The footer is the last adapter position; its content view carries the click that loads
		// more.
		return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
	}

	/** Row i of a list, laid out as the screen shows it. */
	protected static View child(ListView list, int i) {
		// A fixed 480x800 measure and layout make the list create its on-screen children; without
		// it getChildAt returns null. Index i counts laid-out children, headers included.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	/** Opens the home menu and taps one of its items. */
	protected static void menu(MainCtrl home, int item) {
		home.findViewById(R.id.btMy).performClick();
		// btMy shows a PopupWindow, and the item is clicked inside its content view.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(item).performClick();
	}

	/** The activity's dialog fragment (the car picker, the PIN dialog, ...). */
	protected static DialogFragment dialog(FragmentActivity a) {
		// Fragment commits run on the main looper, so idling first lets a just-shown dialog
		// fragment be found.
		idle();
		// Null when no fragment is tagged "dialog".
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Types the PIN into the security dialog, presses its OK and returns the dialog. */
	protected static DialogFragment pin(FragmentActivity a, String pin) {
		DialogFragment d = dialog(a);
		// The title check makes sure the fragment under the shared tag is the PIN dialog and not
		// the car picker.
		assertEquals("请输入安防密码", text(d.getView(), R.id.txtTitle));
		((EditText) d.getView().findViewById(R.id.editPassword)).setText(pin);
		d.getView().findViewById(R.id.btOk).performClick();
		idle();
		return d;
	}

	/** Logs in and opens the home tab; on the first login it shows the car picker. */
	protected MainCtrl home() {
		return tab(login(), "MainCtrl");
	}

	/** Presses OK in the home tab's first-login car picker: the first car, checked at login, is kept. */
	protected static void keepFirstCar(MainCtrl home) {
		dialog(home).getView().findViewById(R.id.btOk).performClick();
	}

	/** Logs in through the Login screen, typing the code that the SMS carried. */
	protected BaicMonitorActivity login() {
		return login(PHONE, PASSWORD);
	}

	/** Logs in as another of the seed's users. */
	protected BaicMonitorActivity login(String phone, String password) {
		Login login = loginScreen(phone, password);
		login.findViewById(R.id.btnGetcode).performClick();
		// The server keeps the last SMS sent to each phone; the login cannot continue until the
		// code exists.
		waitFor(() -> server.lastSms(phone) != null);
		// Waits for the app's alert about the code request, so the reply has been handled before
		// the code is typed; the text itself is not needed.
		alertText();
		((EditText) login.findViewById(R.id.editcode)).setText(code(server.lastSms(phone)));
		login.findViewById(R.id.btnLogin).performClick();
		return next(login);
	}

	/** The Login screen with the phone and password typed in. */
	protected static Login loginScreen(String phone, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editNum)).setText(phone);
		((EditText) login.findViewById(R.id.editpassword)).setText(password);
		return login;
	}

	protected static String code(String sms) {
		// Drops the non-digits in front, keeps the first six digits and drops the rest: "code
		// 123456, valid" gives "123456". A message with no six-digit run comes back unchanged.
		return sms.replaceAll("\\D*(\\d{6}).*", "$1");
	}

	/** An SMS as the network delivers it: a 3GPP SMS-DELIVER PDU with a UCS-2 body. */
	protected static Intent smsIntent(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(4);
		// This byte counts digits, not bytes: an 11-digit number writes 11 and takes 6 bytes
		// below.
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits go in swapped pairs, with F padding an odd count: "12345" becomes "12345F",
		// written as 0x21, 0x43, 0xF5.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0);
		pdu.write(8);
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00 });
		// UTF-16BE gives two bytes per character, and the one-byte length counts those bytes, so
		// the body's byte count must fit in 0..255.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		Intent intent = new Intent(AppInfo.ACTION_MSM);
		// The same "pdus" array and "format" extras as the platform's SMS-received broadcast, so
		// the app's receiver parses it as a real message.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}
}
