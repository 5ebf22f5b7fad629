package com.neusoft;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.Login.Login;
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

	protected CarServer server;

	@Before
	public void startServer() throws Exception {
		server = CarServer.start(0);
		AppInfo.url_service = server.url();
		AppInfo.security_key = "";
		AppInfo.lstCarInfos.clear();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds: replies arrive from the network threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds the activity that a tab of the main screen holds, then chooses the tab: a TabHost
	 * starts the tab's activity before it tells the listener (which sends the News and Query
	 * loads).
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(BaicMonitorActivity main, String tag) {
		ShadowTabHost host = shadowOf(main.getTabHost());
		Intent intent = shadowOf(host.getSpecByTag(tag)).getContentAsIntent();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T child = Robolectric.buildActivity(cls, intent).setup().get();
			main.getTabHost().setCurrentTabByTag(tag);
			return child;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of the newest alert, once it shows (a progress dialog is an AlertDialog too: wait past it). */
	protected static String alertText() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.txtMsg) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.getWindow().findViewById(R.id.txtMsg)).getText().toString();
	}

	/** Waits for a new alert after the given one, and returns its text. */
	protected static String nextAlertText(AlertDialog before) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return alertText();
	}

	protected static String toastText() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses OK on the newest alert. */
	protected static void pressAlertOk() {
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the Login screen, typing the code that the SMS carried. */
	protected BaicMonitorActivity login() {
		return login(PHONE, PASSWORD);
	}

	/** Logs in as another of the seed's users. */
	protected BaicMonitorActivity login(String phone, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editNum)).setText(phone);
		((EditText) login.findViewById(R.id.editpassword)).setText(password);
		login.findViewById(R.id.btnGetcode).performClick();
		waitFor(() -> server.lastSms(phone) != null);
		alertText();
		((EditText) login.findViewById(R.id.editcode)).setText(code(server.lastSms(phone)));
		login.findViewById(R.id.btnLogin).performClick();
		return next(login);
	}

	protected static String code(String sms) {
		return sms.replaceAll("\\D*(\\d{6}).*", "$1");
	}

	/** An SMS as the network delivers it: a 3GPP SMS-DELIVER PDU with a UCS-2 body. */
	protected static Intent smsIntent(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(4);
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0);
		pdu.write(8);
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00 });
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		Intent intent = new Intent(AppInfo.ACTION_MSM);
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}
}
