/*
 * Runs the app's start in Robolectric against the server from AppTestBase. launch resolves the
 * package's launcher intent and builds the Logo activity from it, and each test follows the flow
 * from there into Login or the main tab screen. A test that needs another path, such as a newer
 * version, changes the server's data before launch. The SMS, login and tab tests reach their
 * screen through the base-class helpers loginScreen, login and next. Assertions check both what
 * the screens show and what the server recorded.
 */
package com.neusoft.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.BaicMonitorActivity;

/** The start: splash and version check, SMS code, login and the main tab screen. */
public class StartTest extends AppTestBase {

	/**
	 * Asserting that the launcher intent names Logo checks the real entry point, not just that
	 * Logo can start. setup() takes the activity through create, start and resume, so whatever
	 * Logo does on start has begun before the test goes on.
	 */
	private Logo launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Logo.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Logo.class, intent).setup().get();
	}

	@Test
	public void aCurrentVersionOpensLogin() {
		// With the server's version left as seeded, Logo leads straight to Login, and startup has
		// filled AppInfo.terminal_code with a non-empty value.
		Login login = next(launch());
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
		assertTrue(AppInfo.terminal_code.length() > 0);
	}

	@Test
	public void aNewerVersionIsDownloadedAndOfferedForInstall() {
		// The version must be raised before launch because the check already runs during setup;
		// alertText reads its alert right after launch returns.
		server.data().setVersion("2.0");
		Logo logo = launch();
		assertEquals("有新版本，请下载，\n否则无法使用此系统！", alertText());
		// The offer is kept so that nextAlertText waits for the alert that follows it rather than
		// reading the offer again.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		pressAlertOk();
		assertEquals("下载成功,请安装", nextAlertText(offer));
		// A non-zero length shows that bytes were written to this path. The second OK then fires
		// ACTION_VIEW with the package-archive MIME type, which is the platform's install request.
		File apk = new File(Environment.getExternalStorageDirectory(), "BaicMonitorC61/BaicMonitorC61.apk");
		assertTrue(apk.length() > 0);
		pressAlertOk();
		Intent install = shadowOf(logo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aDownloadThatCannotBeWrittenIsToldAsFailed() {
		server.data().setVersion("2.0");
		// This is the same path the successful download writes to, so blocking it here hits
		// exactly the file the app opens.
		File apk = new File(Environment.getExternalStorageDirectory(), "BaicMonitorC61/BaicMonitorC61.apk");
		assertTrue(apk.mkdirs()); // the storage refuses the file: a folder holds its name
		launch();
		// The offer's text is read but not checked, so the alert is in place before it is taken as
		// the latest dialog.
		alertText();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		pressAlertOk();
		assertEquals("下载失败！", nextAlertText(offer));
	}

	@Test
	public void theSmsCodeFillsTheCodeField() {
		Login login = loginScreen(PHONE, PASSWORD);
		login.findViewById(R.id.btnGetcode).performClick();
		assertEquals("申请验证码成功，验证码将发送到您绑定的手机上。", alertText());
		// The broadcast delivers, as an incoming SMS, the text the server last sent to PHONE. The
		// field is compared with code() applied to that same message, so the test does not depend
		// on which code the server chose.
		login.sendBroadcast(smsIntent("10690000", server.lastSms(PHONE)));
		waitFor(() -> true);
		assertEquals(code(server.lastSms(PHONE)),
				((EditText) login.findViewById(R.id.editcode)).getText().toString());
	}

	@Test
	public void aWrongPasswordOrPhoneGetsNoCode() {
		// There are three refusals here. The first is a wrong password answered with an alert.
		// Then an empty phone and a ten-digit phone are refused with toasts, and the final
		// assertNull shows that the malformed number never reached the server.
		loginScreen(PHONE, "wrong").findViewById(R.id.btnGetcode).performClick();
		assertEquals("用户名或密码错误。", alertText());
		loginScreen("", PASSWORD).findViewById(R.id.btnGetcode).performClick();
		assertEquals("手机号不能为空！", toastText());
		loginScreen("1380013800", PASSWORD).findViewById(R.id.btnGetcode).performClick();
		assertEquals("手机号格式不正确！", toastText());
		assertNull(server.lastSms("1380013800"));
	}

	@Test
	public void loginOpensTheMainScreen() {
		// After login, the session key in AppInfo maps to PHONE on the server, the profile and
		// both seeded cars are loaded with the first pre-checked, and the phone is kept in the
		// "data" preferences under baiclogin.
		BaicMonitorActivity main = login();
		assertEquals(PHONE, server.data().sessionPhone(AppInfo.security_key));
		assertEquals("张伟", AppInfo.personalInfo.getName());
		assertEquals(2, AppInfo.lstCarInfos.size());
		assertTrue(AppInfo.lstCarInfos.get(0).isCheck());
		assertEquals(PHONE, main.getSharedPreferences("data", Context.MODE_PRIVATE).getString("baiclogin", null));
	}

	@Test
	public void aWrongCodeIsRefused() {
		Login login = loginScreen(PHONE, PASSWORD);
		((EditText) login.findViewById(R.id.editcode)).setText("000000");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("验证码错误！", alertText());
	}

	@Test
	public void theTabsHoldTheirScreensAndTellQueryAndNewsToLoad() {
		BaicMonitorActivity main = login();
		// MainCtrl is the tab shown first after login.
		assertEquals("MainCtrl", main.getTabHost().getCurrentTabTag());
		String[][] tabs = { { "Query", "com.neusoft.CarQuery.Query" }, { "Ctrl", "com.neusoft.CarCtr.Ctrl" },
				{ "MainCtrl", "com.neusoft.MainCtrl.MainCtrl" }, { "Map", "com.neusoft.Map.Map" },
				{ "News", "com.neusoft.NewsCenter.News" } };
		for (String[] tab : tabs) {
			// Each tab is selected before its spec is read, so every tab's content is started
			// once, and the loop checks which activity class each tag is bound to.
			main.getTabHost().setCurrentTabByTag(tab[0]);
			assertEquals(tab[1], shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tab[0]))
					.getContentAsIntent().getComponent().getClassName());
		}
		// Broadcasts are collected app-wide after every tab was visited, so the query and news
		// actions may come from the main screen or from the tab activities.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertTrue(sent.stream().anyMatch(i -> AppInfo.ACTION_QUERY_CONTENT.equals(i.getAction())));
		assertTrue(sent.stream().anyMatch(i -> AppInfo.ACTION_NEWS_CONTENT.equals(i.getAction())));
	}
}
