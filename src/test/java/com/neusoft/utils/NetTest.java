package com.neusoft.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;

import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.Tools;

/** The transport that every screen uses, against the stand-in car service. */
public class NetTest extends AppTestBase {

	static class Reply implements NetListener {
		byte[] body;
		String code;
		String sid;

		@Override
		public void onFinish(byte[] bzBuff, String code, String SID) {
			this.body = bzBuff;
			this.code = code;
			this.sid = SID;
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError() {
		}
	}

	private Reply get(String url, String sid, String key) {
		Reply reply = new Reply();
		NetGet net = new NetGet(url, AppInfo.terminal_code, sid, key);
		net.setListener(reply);
		net.requestData(Robolectric.buildActivity(Activity.class).setup().get());
		waitFor(() -> reply.code != null);
		return reply;
	}

	private Reply post(String url, String sid, String key) {
		Reply reply = new Reply();
		NetPost net = new NetPost(url, AppInfo.terminal_code, sid, key);
		net.setListener(reply);
		net.requestData(Robolectric.buildActivity(Activity.class).setup().get());
		waitFor(() -> reply.code != null);
		return reply;
	}

	@Test
	public void toolsRoundTripTheItemsTheAppEncodes() {
		String[] login = { PHONE, PASSWORD, "123456" };
		assertArrayEquals(login, Tools.decode(Tools.encode(login)));
		String[] terminal = { "654321", "123456" };
		assertArrayEquals(terminal, Tools.decode(Tools.encode(terminal)));
	}

	@Test
	public void getAndPostReachTheServiceWithTheirHeaders() throws Exception {
		Reply version = get(AppInfo.url_service, "20", "");
		assertEquals("20", version.sid.split(":")[1].trim());
		assertEquals("0200", version.code.split(":")[1].trim());
		assertEquals(server.data().version(), new JSONObject(new String(version.body)).getString("Ver"));

		Reply code = get(AppInfo.url_service + "?pp=" + Tools.encode(new String[] { PHONE, PASSWORD }), "1", "");
		assertEquals("0200", code.code.split(":")[1].trim());
		Reply login = get(AppInfo.url_service + "?ua="
				+ Tools.encode(new String[] { PHONE, PASSWORD, code(server.lastSms(PHONE)) }), "2", "");
		String key = new JSONObject(new String(login.body)).getString("SecurityKey");

		String opinion = new JSONObject().put("Opinion", "很好用").toString();
		Reply feedback = post(AppInfo.url_service + "?" + opinion, "25", key);
		assertEquals("25", feedback.sid.split(":")[1].trim());
		assertEquals("0200", feedback.code.split(":")[1].trim());
		assertEquals("很好用", server.data().feedback().get(0).getString("Opinion"));
	}

	@Test
	public void anErrorCodeReachesOnFinish() {
		Reply wrong = get(AppInfo.url_service + "?pp=" + Tools.encode(new String[] { PHONE, "wrong" }), "1", "");
		assertEquals("0402", wrong.code.split(":")[1].trim());
		Reply unknownKey = post(AppInfo.url_service + "?{\"Opinion\":\"x\"}", "25", "nokey");
		assertEquals("0404", unknownKey.code.split(":")[1].trim());
	}
}
