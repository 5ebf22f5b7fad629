// Stand-in for the car service, for development and tests: one HTTP endpoint on 127.0.0.1 that
// answers the app's SIDs (see CarData), plus the APK download and a small map page. Not part of the app.
package com.neusoft.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Every request to /service gets HTTP 200 with the headers "SID" (the request's, echoed) and
 * "Result-Code", and a JSON object body. GET parameters come from the raw query (percent escapes
 * decoded, '+' kept as it is); a POST body is the raw JSON text. Usage from a test:
 * {@code CarServer s = CarServer.start(0); AppInfo.url_service = s.url(); ... s.stop();}
 */
public class CarServer {
	static final String SERVICE_PATH = "/service";
	static final String APK_PATH = "/download/app.apk";
	static final String MAP_PATH = "/map";

	private final HttpServer http;
	private final ExecutorService pool;
	private final CarData data;

	private CarServer(int port) throws IOException {
		String seed = CarData.seedText();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		try {
			data = new CarData("http://127.0.0.1:" + port(), seed);
		} catch (JSONException e) {
			http.stop(0);
			throw new IOException("bad seed.json: " + e.getMessage(), e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "car-server");
			t.setDaemon(true);
			return t;
		});
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server with fresh seed data; port 0 takes any free port. */
	public static CarServer start(int port) throws IOException {
		return new CarServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The service URL for AppInfo.url_service: "http://127.0.0.1:port/service". */
	public String url() {
		return "http://127.0.0.1:" + port() + SERVICE_PATH;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The text of the last SMS sent to this phone (login code or new password), null if none. */
	public String lastSms(String phone) {
		return data.lastSms(phone);
	}

	/** The stored state, for tests to check what the requests did. */
	public CarData data() {
		return data;
	}

	public static void main(String[] args) throws IOException {
		CarServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Car service stand-in: " + s.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals(APK_PATH)) {
				send(ex, 200, "application/vnd.android.package-archive", apk());
			} else if (path.equals(MAP_PATH)) {
				send(ex, 200, "text/html; charset=UTF-8", mapPage(query(ex.getRequestURI().getRawQuery())));
			} else if (path.equals(SERVICE_PATH)) {
				service(ex, body);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
			}
		} finally {
			ex.close();
		}
	}

	private void service(HttpExchange ex, String body) throws IOException {
		String sid = ex.getRequestHeaders().getFirst("SID");
		sid = sid == null ? "" : sid.trim();
		CarData.Reply r = data.serve(sid, ex.getRequestHeaders().getFirst("Security-Key"),
				query(ex.getRequestURI().getRawQuery()), body);
		ex.getResponseHeaders().set("SID", sid);
		ex.getResponseHeaders().set("Result-Code", r.code);
		send(ex, 200, "application/json; charset=UTF-8", ascii(r.body.toString()));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** JSON text with every non-ASCII character as \\uXXXX, so any default charset reads it right. */
	static byte[] ascii(String json) {
		StringBuilder b = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c < 0x80) {
				b.append(c);
			} else {
				b.append(String.format("\\u%04x", (int) c));
			}
		}
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** name=value pairs split at the first '='; %XX decoded as UTF-8, '+' left alone (Base64 values). */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					m.put(unescape(part.substring(0, i)), unescape(part.substring(i + 1)));
				} else if (!part.isEmpty()) {
					m.put(unescape(part), "");
				}
			}
		}
		return m;
	}

	static String unescape(String s) {
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			int hi = i + 2 < in.length && in[i] == '%' ? Character.digit(in[i + 1], 16) : -1;
			int lo = hi >= 0 ? Character.digit(in[i + 2], 16) : -1;
			if (lo >= 0) {
				b.write(hi * 16 + lo);
				i += 2;
			} else {
				b.write(in[i]);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private byte[] mapPage(Map<String, String> p) {
		String lon = p.getOrDefault("lon", ""), lat = p.getOrDefault("lat", "");
		String near = "";
		try {
			near = data.near(Double.parseDouble(lon), Double.parseDouble(lat));
		} catch (NumberFormatException e) {
			// no position given: the page shows what it has
		}
		String html = "<html><head><meta charset=\"UTF-8\"><title>地图</title></head><body><h3>"
				+ escape(p.getOrDefault("name", "")) + "</h3><p>经度 " + escape(lon) + "，纬度 " + escape(lat)
				+ "</p><p>" + escape(near) + "</p></body></html>";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A small zip standing in for the app's package (SID 20's AppURL). */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry("README.txt"));
		z.write(("Stand-in package of version " + data.version() + ", served by the car-service stand-in.\n")
				.getBytes(StandardCharsets.UTF_8));
		z.closeEntry();
		z.close();
		return b.toByteArray();
	}
}
