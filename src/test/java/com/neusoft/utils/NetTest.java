/*
 * Drives NetGet and NetPost end to end: each request gets a Reply listener and is started with
 * requestData on a freshly set-up Robolectric activity. The test then hands waitFor the condition
 * that onFinish has set the code. Replies arrive as raw header lines such as "SID: 20", so every
 * check splits on ':' and trims. Most tests talk to the service held by the shared test base and
 * then read what it recorded. Two instead open a loopback ServerSocket, one to script the HTTP
 * answers and one to show that no connection arrives at all.
 */
package com.neusoft.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;

import com.neusoft.AppInfo;
import com.neusoft.AppTestBase;
import com.neusoft.Tools;

/** The transport that every screen uses, against the stand-in car service. */
public class NetTest extends AppTestBase {

	/**
	 * Records the arguments of onFinish. code doubles as the completion flag, because get and post
	 * wait for it to be non-null. onCancel and onError record nothing, so a request that ends
	 * there leaves code null.
	 */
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

	/**
	 * Neither send overload waits for the reply. A test that must answer the socket before the
	 * reply can exist (the retry test) calls these directly instead of get or post.
	 */
	private static Reply send(NetGet net) {
		Reply reply = new Reply();
		net.setListener(reply);
		// A new activity is built and set up for every request and serves only as the context
		// passed to requestData.
		net.requestData(Robolectric.buildActivity(Activity.class).setup().get());
		return reply;
	}

	private static Reply send(NetPost net) {
		Reply reply = new Reply();
		net.setListener(reply);
		net.requestData(Robolectric.buildActivity(Activity.class).setup().get());
		return reply;
	}

	/**
	 * An empty key is what requests made before login pass.
	 */
	private Reply get(String url, String sid, String key) {
		Reply reply = send(new NetGet(url, AppInfo.terminal_code, sid, key));
		waitFor(() -> reply.code != null);
		return reply;
	}

	/** A POST; data, if given, goes to setOutputData. */
	private Reply post(String url, String sid, String key, byte... data) {
		NetPost net = new NetPost(url, AppInfo.terminal_code, sid, key);
		// With no data, setOutputData is never called, so only the URL's query carries the
		// payload.
		if (data.length > 0) {
			net.setOutputData(data);
		}
		Reply reply = send(net);
		waitFor(() -> reply.code != null);
		return reply;
	}

	/** Answers the next request on the socket with this status and "SID: 25", and returns its body. */
	private static String answer(ServerSocket socket, String status) throws IOException {
		try (Socket s = socket.accept()) {
			return answer(s, status, "SID: 25\r\nResult-Code: 0200\r\n");
		}
	}

	@Test
	public void toolsRoundTripTheItemsTheAppEncodes() {
		// The same three items that the login query carries: phone, password and SMS code.
		String[] login = { PHONE, PASSWORD, "123456" };
		assertArrayEquals(login, Tools.decode(Tools.encode(login)));
		String[] terminal = { "654321", "123456" };
		assertArrayEquals(terminal, Tools.decode(Tools.encode(terminal)));
	}

	@Test
	public void getAndPostReachTheServiceWithTheirHeaders() throws Exception {
		Reply version = get(AppInfo.url_service, "20", "");
		// The reply echoes the request's SID, here 20, the version request.
		assertEquals("20", version.sid.split(":")[1].trim());
		assertEquals("0200", version.code.split(":")[1].trim());
		assertEquals(server.data().version(), new JSONObject(new String(version.body)).getString("Ver"));

		// SID 1 with phone and password makes the service text a login code; server.lastSms
		// supplies that text to the SID 2 login. The SecurityKey that login returns is the key for
		// the later POSTs.
		Reply code = get(AppInfo.url_service + "?pp=" + Tools.encode(new String[] { PHONE, PASSWORD }), "1", "");
		assertEquals("0200", code.code.split(":")[1].trim());
		Reply login = get(AppInfo.url_service + "?ua="
				+ Tools.encode(new String[] { PHONE, PASSWORD, code(server.lastSms(PHONE)) }), "2", "");
		String key = new JSONObject(new String(login.body)).getString("SecurityKey");

		String opinion = new JSONObject().put("Opinion", "很好用").toString();
		// The opinion JSON is the whole query after "?", and no output data is set.
		Reply feedback = post(AppInfo.url_service + "?" + opinion, "25", key);
		assertEquals("25", feedback.sid.split(":")[1].trim());
		assertEquals("0200", feedback.code.split(":")[1].trim());
		assertEquals("很好用", server.data().feedback().get(0).getString("Opinion"));

		// a POST with no query part sends the output data as its body
		Reply data = post(AppInfo.url_service, "25", key,
				new JSONObject().put("Opinion", "附加数据").toString().getBytes(StandardCharsets.UTF_8));
		assertEquals("0200", data.code.split(":")[1].trim());
		// Index 1, because the service appends feedback in order and the first POST's opinion sits
		// at index 0.
		assertEquals("附加数据", server.data().feedback().get(1).getString("Opinion"));
	}

	@Test
	public void anErrorCodeReachesOnFinish() {
		// A wrong password gives 0402 and an unknown key gives 0404; both come through onFinish as
		// ordinary codes, not through onError.
		Reply wrong = get(AppInfo.url_service + "?pp=" + Tools.encode(new String[] { PHONE, "wrong" }), "1", "");
		assertEquals("0402", wrong.code.split(":")[1].trim());
		Reply unknownKey = post(AppInfo.url_service + "?{\"Opinion\":\"x\"}", "25", "nokey");
		assertEquals("0404", unknownKey.code.split(":")[1].trim());
	}

	@Test
	public void aPostRetriedAfterAnHttpErrorSendsItsBodyAgain() throws Exception {
		// Port 0 picks a free port on loopback. The 5000 ms timeout makes a request that never
		// arrives fail accept instead of hanging the test.
		try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(5000);
			String url = "http://127.0.0.1:" + socket.getLocalPort() + "/service?{\"Opinion\":\"x\"}";
			// NetGet posts only through its other constructors; HTTPS mode adds the https scheme alone,
			// so the http URL shows that its socket factory is built
			for (Supplier<Reply> request : Arrays.<Supplier<Reply>>asList(
					() -> send(new NetPost(url, AppInfo.terminal_code, "25", "")),
					() -> send(new NetGet(NetGet.HTTPS, url, NetGet.POST, true, true)))) {
				// The request runs in the background while this thread answers it: 500 to the
				// first attempt, then 200 to the retry. Both attempts must carry the query text as
				// their body.
				Reply reply = request.get();
				assertEquals("{\"Opinion\":\"x\"}", answer(socket, "500 Internal Server Error"));
				assertEquals("{\"Opinion\":\"x\"}", answer(socket, "200 OK"));
				// Only after the 200 answer can onFinish run, so the wait comes last.
				waitFor(() -> reply.code != null);
			}
		}
	}

	@Test
	public void aCancelledRequestStopsRetrying() throws Exception {
		// Binding and then closing yields a port number that nothing listens on.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		closed.close(); // nothing listens: every attempt fails
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/service";
		NetGet get = new NetGet(url, AppInfo.terminal_code, "20", "");
		send(get);
		// Gives the request time to fail and start retrying before cancelRequest is called.
		Thread.sleep(1500);
		get.cancelRequest();
		// the port listens again: no retry of a cancelled request may reach it
		try (ServerSocket socket = new ServerSocket(closed.getLocalPort(), 50, InetAddress.getByName("127.0.0.1"))) {
			// accept must time out after 3000 ms with SocketTimeoutException, meaning no
			// connection arrived during that window after the cancel.
			socket.setSoTimeout(3000);
			assertThrows(SocketTimeoutException.class, socket::accept);
		}
	}
}
