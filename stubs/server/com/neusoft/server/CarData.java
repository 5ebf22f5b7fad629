// Stand-in for the car service, for development and tests: its data (seeded from seed.json) and
// the work that each SID does on it. Not part of the app.
package com.neusoft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.neusoft.Tools;

/**
 * Users (with their cars, friends, messages and favourites), places, sessions and SMS codes, kept
 * in memory. Lists are kept newest first; every new message, favourite and operation takes the
 * next number of one counter, so a larger ID is always newer. Records are JSONObjects holding
 * the keys the app reads; keys starting with '_' are the stand-in's own and are never sent.
 */
public class CarData {
	static final int PAGE = 20;
	static final String[] MSG_KEYS = {"ID", "Title", "Type", "From", "Time", "MapURL", "Content", "State", "Read"};
	static final String[] POI_KEYS = {"POIID", "Name", "Address", "Province", "City", "District", "Tel", "Lon", "Lat"};
	static final String[] STATUS_KEYS = {"Mileage", "LF", "RF", "LB", "RB", "Tire", "OIL", "MaintenanceMileage"};
	static final Pattern POINT = Pattern.compile("\\[\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*\\]\\s*$");
	static final Map<String, String> COMMANDS = new HashMap<String, String>();
	static {
		COMMANDS.put("010", "开锁");
		COMMANDS.put("011", "闭锁");
		COMMANDS.put("012", "开启后备箱");
		COMMANDS.put("013", "远程启动");
		COMMANDS.put("014", "远程熄火");
		COMMANDS.put("015", "开启空调");
		COMMANDS.put("020", "鸣笛闪灯");
	}

	/** A reply: the Result-Code and the JSON body. */
	public static final class Reply {
		public final String code;
		public final JSONObject body;

		Reply(String code, JSONObject body) {
			this.code = code;
			this.body = body == null ? new JSONObject() : body;
		}
	}

	private final String base;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>(); // phone
	private final Map<String, JSONObject> cars = new HashMap<String, JSONObject>(); // vin
	private final Map<String, String> owners = new HashMap<String, String>(); // vin -> phone
	private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>(); // phone -> IDs
	private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<JSONObject>> favourites = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<JSONObject>> operations = new HashMap<String, List<JSONObject>>(); // vin
	private final Map<String, JSONObject> destinations = new HashMap<String, JSONObject>(); // vin
	private final List<JSONObject> places = new ArrayList<JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>(); // key -> phone
	private final Map<String, String> codes = new HashMap<String, String>(); // phone -> login code
	private final Map<String, String> sms = new HashMap<String, String>(); // phone -> last SMS
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private final List<JSONObject> friendRequests = new ArrayList<JSONObject>();
	private final List<JSONObject> answers = new ArrayList<JSONObject>();
	private String version;
	private int lastId;

	/** base: "http://127.0.0.1:port", for the map pages and the APK address. */
	CarData(String base, String seedText) throws JSONException {
		this.base = base;
		JSONObject seed = new JSONObject(seedText);
		version = seed.getString("Ver");
		JSONArray ps = seed.getJSONArray("places");
		for (int i = 0; i < ps.length(); i++) {
			places.add(ps.getJSONObject(i));
		}
		JSONArray us = seed.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			String phone = u.getString("Phone");
			users.put(phone, u);
			friends.put(phone, new LinkedHashSet<String>(strings(u.getJSONArray("friends"))));
			messages.put(phone, new ArrayList<JSONObject>());
			favourites.put(phone, new ArrayList<JSONObject>());
			JSONArray cs = u.getJSONArray("cars");
			for (int j = 0; j < cs.length(); j++) {
				JSONObject car = cs.getJSONObject(j);
				cars.put(car.getString("Vin"), car);
				owners.put(car.getString("Vin"), phone);
				operations.put(car.getString("Vin"), new ArrayList<JSONObject>());
				JSONArray os = car.getJSONArray("ops");
				for (int k = 0; k < os.length(); k++) {
					JSONObject o = os.getJSONObject(k);
					operation(car, o.getString("Name"), o.getString("State")).put("Time", o.getString("Time"));
				}
			}
			for (String poiId : strings(u.getJSONArray("favourites"))) {
				JSONObject fav = copy(place(poiId), POI_KEYS);
				fav.put("ID", nextId()).put("Time", now());
				favourites.get(phone).add(0, fav);
			}
		}
		for (JSONObject u : users.values()) {
			JSONArray ms = u.getJSONArray("messages");
			for (int k = 0; k < ms.length(); k++) {
				JSONObject m = ms.getJSONObject(k);
				JSONObject added = message(u.getString("Phone"), m.getString("Type"), m.getString("Title"),
						m.getString("From"), m.getString("Content"));
				for (Iterator<String> it = m.keys(); it.hasNext();) {
					String key = it.next();
					added.put(key, m.get(key));
				}
			}
		}
	}

	/** The seed: seed.json on the class path (the build copies it beside the compiled class). */
	static String seedText() throws IOException {
		try (InputStream in = CarData.class.getResourceAsStream("seed.json")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** Answers one request. key: the Security-Key header; p: the query; body: the POST text. */
	synchronized Reply serve(String sid, String key, Map<String, String> p, String body) {
		try {
			int n = Integer.parseInt(sid.trim());
			String phone = sessions.get(key == null ? "" : key.trim());
			if (phone == null && n != 1 && n != 2 && n != 20 && n != 28) {
				return code("0404");
			}
			switch (n) {
			case 1: return requestCode(p);
			case 2: return login(p);
			case 3: return command(phone, p);
			case 4: return carPosition(phone, p);
			case 5: return myPosition(p);
			case 6: return status(phone, p);
			case 7: return friendList(phone);
			case 9: return messageList(phone, p);
			case 10: return deleteMessages(phone, p);
			case 12: return addFavourite(phone, json(body, p));
			case 13: return deleteFavourites(phone, p);
			case 14: return favouriteList(phone, p);
			case 15: return share(phone, json(body, p));
			case 16: return keywordSearch(p);
			case 17: return nearbySearch(p);
			case 18: return diagnosis(phone, p);
			case 19: return changePassword(phone, p);
			case 20: return ok(new JSONObject().put("Ver", version).put("AppURL", base + CarServer.APK_PATH));
			case 21: return operationList(phone, p);
			case 22: return userSearch(phone, p);
			case 23: return friendRequest(phone, p);
			case 24: return removeFriend(phone, p);
			case 25: return opinion(phone, json(body, p));
			case 26: return answer(phone, p);
			case 27: return sendToCar(phone, json(body, p));
			case 28: return resetPassword(p);
			default: return code("0400");
			}
		} catch (JSONException e) {
			return code("0400");
		} catch (IllegalArgumentException e) { // also NumberFormatException
			return code("0400");
		} catch (RuntimeException e) {
			e.printStackTrace();
			return code("0500");
		}
	}

	// ---------------------------------------------------------------- SIDs

	/** SID 1: pp = Tools.encode(phone, password); texts the login code. */
	private Reply requestCode(Map<String, String> p) {
		String[] pp = decode(p.get("pp"), 2);
		JSONObject u = pp == null ? null : users.get(pp[0].trim());
		if (u == null || !u.optString("Password").equals(pp[1].trim())) {
			return code("0402");
		}
		String c = digits(6);
		codes.put(u.optString("Phone"), c);
		sendSms(u.optString("Phone"), "您的登录验证码为" + c + "，请勿泄露给他人。");
		return ok(null);
	}

	/** SID 2: ua = Tools.encode(phone, password, code); opens a session. */
	private Reply login(Map<String, String> p) throws JSONException {
		String[] ua = decode(p.get("ua"), 3);
		JSONObject u = ua == null ? null : users.get(ua[0].trim());
		if (u == null || !u.optString("Password").equals(ua[1].trim())) {
			return code("0402");
		}
		String phone = u.getString("Phone");
		if (!ua[2].trim().equals(codes.get(phone))) {
			return code("0405");
		}
		codes.remove(phone);
		String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
		sessions.put(key, phone);
		JSONObject r = copy(u, "Name", "IDCard", "Phone", "Sex", "NickName", "Birthday", "CityName", "CityCode");
		r.put("SecurityKey", key);
		for (String k : new String[] {"Sex", "Birthday"}) { // optional in the app
			if (r.optString(k).isEmpty()) {
				r.remove(k);
			}
		}
		JSONArray list = new JSONArray();
		JSONArray cs = u.getJSONArray("cars");
		for (int i = 0; i < cs.length(); i++) {
			list.put(copy(cs.getJSONObject(i), "BrandNumber", "Vin", "CarType"));
		}
		return ok(r.put("CarInfos", list));
	}

	/** SID 3: cmd, v, Password (the security PIN; none for 015, which sends Temperature). */
	private Reply command(String phone, Map<String, String> p) throws JSONException {
		JSONObject car = myCar(phone, p.get("v"));
		String cmd = opt(p, "cmd");
		String name = COMMANDS.get(cmd);
		if (car == null || name == null) {
			return code("0400");
		}
		if ("015".equals(cmd)) {
			int t = Integer.parseInt(opt(p, "Temperature"));
			if (t < 17 || t > 31) {
				return code("0400");
			}
			name = name + t + "℃";
		} else if (!users.get(phone).optString("Pin").equals(opt(p, "Password"))) {
			return code("0207");
		}
		boolean started = car.optBoolean("_started");
		if ("013".equals(cmd) && started) {
			return code("0702");
		}
		if ("014".equals(cmd) && !started) {
			return code("0703");
		}
		if ("013".equals(cmd) || "014".equals(cmd)) {
			car.put("_started", "013".equals(cmd));
		}
		operation(car, name, "成功");
		message(phone, "6", "远程控制下发通知", "", car.optString("BrandNumber") + "：" + name + "指令已下发，执行成功");
		return ok(null);
	}

	/** SID 4: cmd=030, v, pos (the phone's); the car's position as a map page. */
	private Reply carPosition(String phone, Map<String, String> p) throws JSONException {
		JSONObject car = myCar(phone, p.get("v"));
		if (car == null) {
			return code("0400");
		}
		if (car.optString("Lon").isEmpty() || car.optString("Lat").isEmpty()) {
			return code("0408");
		}
		double lon = Double.parseDouble(car.optString("Lon"));
		double lat = Double.parseDouble(car.optString("Lat"));
		return ok(new JSONObject().put("MapURL", mapUrl(lon, lat, car.optString("BrandNumber")))
				.put("Description", near(lon, lat)));
	}

	/** SID 5: pos=lon,lat; the nearest place as the address. */
	private Reply myPosition(Map<String, String> p) throws JSONException {
		String[] pos = opt(p, "pos").split(",");
		if (pos.length != 2) {
			return code("0400");
		}
		double lon = Double.parseDouble(pos[0].trim());
		double lat = Double.parseDouble(pos[1].trim());
		String d = near(lon, lat);
		return ok(new JSONObject().put("Description", d).put("MapURL", mapUrl(lon, lat, d)));
	}

	/** SID 6: cmd=041, v. */
	private Reply status(String phone, Map<String, String> p) throws JSONException {
		JSONObject car = myCar(phone, p.get("v"));
		if (car == null) {
			return code("0400");
		}
		JSONObject s = car.optJSONObject("status");
		if (s == null) {
			return code("0204");
		}
		return ok(copy(s, STATUS_KEYS).put("Time", now()));
	}

	/** SID 7: no query. */
	private Reply friendList(String phone) throws JSONException {
		JSONArray list = new JSONArray();
		for (String id : friends.get(phone)) {
			JSONObject f = userById(id);
			if (f != null) {
				list.put(person(f, "FriendID"));
			}
		}
		return ok(new JSONObject().put("FriendInfos", list));
	}

	/**
	 * SID 9: f=0 newer than id, f=1 older than id; id="" from the newest. An empty page is 0200
	 * with no messages: News ends the refresh, or turns loading off for an empty older page.
	 */
	private Reply messageList(String phone, Map<String, String> p) throws JSONException {
		String f = opt(p, "f");
		String id = opt(p, "id");
		if (!"0".equals(f) && !"1".equals(f)) {
			return code("0400");
		}
		List<JSONObject> all = messages.get(phone);
		List<JSONObject> page;
		if (id.isEmpty()) {
			page = all.subList(0, Math.min(PAGE, all.size()));
		} else if ("0".equals(f)) {
			List<JSONObject> newer = after(all, Long.parseLong(id), true);
			page = newer.subList(Math.max(0, newer.size() - PAGE), newer.size()); // those next to id
		} else {
			page = first(after(all, Long.parseLong(id), false), PAGE);
		}
		return ok(new JSONObject().put("Messages", list(page, MSG_KEYS)));
	}

	/** SID 10: id=ID1,ID2,... */
	private Reply deleteMessages(String phone, Map<String, String> p) {
		Set<String> ids = idSet(opt(p, "id"));
		if (ids.isEmpty()) {
			return code("0400");
		}
		int before = messages.get(phone).size();
		messages.get(phone).removeIf(m -> ids.contains(m.optString("ID")));
		return before == messages.get(phone).size() ? code("0204") : ok(null);
	}

	/** SID 12: POST {POIID, Name, Lon, Lat, Province, City, District, Address, Tel}. */
	private Reply addFavourite(String phone, JSONObject in) throws JSONException {
		String poiId = in.optString("POIID").trim();
		if (poiId.isEmpty() || in.optString("Name").trim().isEmpty()) {
			return code("0400");
		}
		for (JSONObject f : favourites.get(phone)) {
			if (poiId.equals(f.optString("POIID"))) {
				return code("0208");
			}
		}
		JSONObject fav = copy(in, POI_KEYS).put("POIID", poiId).put("ID", nextId()).put("Time", now());
		favourites.get(phone).add(0, fav);
		return ok(null);
	}

	/** SID 13: id=POIID1,POIID2,... */
	private Reply deleteFavourites(String phone, Map<String, String> p) {
		Set<String> ids = idSet(opt(p, "id"));
		if (ids.isEmpty()) {
			return code("0400");
		}
		int before = favourites.get(phone).size();
		favourites.get(phone).removeIf(f -> ids.contains(f.optString("POIID")));
		return before == favourites.get(phone).size() ? code("0204") : ok(null);
	}

	/** SID 14: pagesize, id = the last collection ID shown ("" for the first page). */
	private Reply favouriteList(String phone, Map<String, String> p) throws JSONException {
		List<JSONObject> page = first(older(favourites.get(phone), opt(p, "id")), pageSize(p));
		return page.isEmpty() ? code("0204") : ok(new JSONObject().put("Pois", list(page, POI_KEYS, "ID", "Time")));
	}

	/** SID 15: POST {Description: "text[lon,lat]", FriendID: "id1,id2", Reason (may be absent)}. */
	private Reply share(String phone, JSONObject in) throws JSONException {
		String desc = in.optString("Description").trim();
		Matcher m = POINT.matcher(desc);
		if (!m.find()) {
			return code("0400");
		}
		List<JSONObject> to = new ArrayList<JSONObject>();
		for (String id : idSet(in.optString("FriendID"))) {
			if (friends.get(phone).contains(id) && userById(id) != null) {
				to.add(userById(id));
			}
		}
		if (to.isEmpty()) {
			return code("0400");
		}
		String nick = users.get(phone).optString("NickName");
		String reason = in.optString("Reason").trim();
		for (JSONObject f : to) {
			message(f.optString("Phone"), "9", nick + "分享了位置" + (reason.isEmpty() ? "" : "：" + reason),
					nick + "：", desc);
		}
		return ok(null);
	}

	/** SID 16: keyword, city (code), pagesize, pagenum. */
	private Reply keywordSearch(Map<String, String> p) throws JSONException {
		String kw = opt(p, "keyword").trim().toLowerCase();
		if (kw.isEmpty()) {
			return code("0400");
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject pl : places) {
			String text = (pl.optString("Name") + " " + pl.optString("District") + pl.optString("Address")).toLowerCase();
			if (text.contains(kw) && inArea(pl.optString("CityCode"), null, opt(p, "city"))) {
				found.add(pl);
			}
		}
		List<JSONObject> page = page(found, p);
		return page.isEmpty() ? code("0204") : ok(new JSONObject().put("Pois", list(page, POI_KEYS)));
	}

	/** SID 17: keyword (type code prefix, "" for all), lon, lat, range (km, "" for 5), pagesize, pagenum. */
	private Reply nearbySearch(Map<String, String> p) throws JSONException {
		double lon = Double.parseDouble(opt(p, "lon"));
		double lat = Double.parseDouble(opt(p, "lat"));
		String range = opt(p, "range").trim();
		double metres = 1000 * (range.isEmpty() || "null".equals(range) ? 5 : Double.parseDouble(range));
		String type = opt(p, "keyword").trim();
		final Map<JSONObject, Long> dist = new HashMap<JSONObject, Long>();
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject pl : places) {
			long d = Math.round(distance(lon, lat, pl));
			if (pl.optString("Type").startsWith(type) && d <= metres) {
				JSONObject hit = copy(pl, POI_KEYS).put("Distance", String.valueOf(d));
				dist.put(hit, d);
				found.add(hit);
			}
		}
		found.sort((a, b) -> Long.compare(dist.get(a), dist.get(b)));
		List<JSONObject> page = page(found, p);
		return page.isEmpty() ? code("0204") : ok(new JSONObject().put("Pois", list(page, POI_KEYS, "Distance")));
	}

	/** SID 18: cmd=041, v. */
	private Reply diagnosis(String phone, Map<String, String> p) throws JSONException {
		JSONObject car = myCar(phone, p.get("v"));
		if (car == null) {
			return code("0400");
		}
		JSONObject d = car.optJSONObject("diag");
		if (d == null) {
			return code("0204");
		}
		return ok(new JSONObject().put("Time", now()).put("Advice", d.getString("Advice"))
				.put("BrandNumber", car.optString("BrandNumber"))
				.put("Details", new JSONArray(d.getJSONArray("Details").toString())));
	}

	/** SID 19: Oldpass, Newpass (the login password). */
	private Reply changePassword(String phone, Map<String, String> p) throws JSONException {
		String old = opt(p, "Oldpass").trim();
		String pw = opt(p, "Newpass").trim();
		JSONObject u = users.get(phone);
		if (pw.isEmpty() || pw.length() > 30) {
			return code("0400");
		}
		if (!u.optString("Password").equals(old)) {
			return code("0205");
		}
		if (pw.equals(old)) {
			return code("0206");
		}
		u.put("Password", pw);
		return ok(null);
	}

	/** SID 21: pagesize, v, id = the last operation ID shown. */
	private Reply operationList(String phone, Map<String, String> p) throws JSONException {
		JSONObject car = myCar(phone, p.get("v"));
		if (car == null) {
			return code("0400");
		}
		List<JSONObject> page = first(older(operations.get(car.optString("Vin")), opt(p, "id")), pageSize(p));
		return page.isEmpty() ? code("0204")
				: ok(new JSONObject().put("Operations", rows(page, "ID", "Name", "State", "Time")));
	}

	/** SID 22: NickName, Province, City (codes, may be "null"), pagesize, id = the last user ID shown. */
	private Reply userSearch(String phone, Map<String, String> p) throws JSONException {
		String nick = opt(p, "NickName").trim().toLowerCase();
		if (nick.isEmpty()) {
			return code("0400");
		}
		String id = opt(p, "id").trim();
		long after = id.isEmpty() ? Long.MIN_VALUE : Long.parseLong(id);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject u : users.values()) {
			if (!u.optString("Phone").equals(phone) && u.optString("NickName").toLowerCase().contains(nick)
					&& Long.parseLong(u.optString("ID")) > after
					&& inArea(u.optString("CityCode"), opt(p, "Province"), opt(p, "City"))) {
				found.add(person(u, "ID"));
			}
		}
		List<JSONObject> page = first(found, pageSize(p));
		return page.isEmpty() ? code("0204") : ok(new JSONObject().put("FriendInfos", new JSONArray(page)));
	}

	/** SID 23: hisFriendId; the other user gets a Type 13 message to agree to or refuse (SID 26). */
	private Reply friendRequest(String phone, Map<String, String> p) throws JSONException {
		JSONObject me = users.get(phone);
		JSONObject him = userById(opt(p, "hisFriendId").trim());
		if (him == null || him == me) {
			return code("0400");
		}
		if (friends.get(phone).contains(him.optString("ID"))) {
			return code("0204");
		}
		String nick = me.optString("NickName");
		JSONObject m = message(him.optString("Phone"), "13", "好友申请", nick, nick + "申请添加您为好友")
				.put("_kind", "friend").put("_from", me.optString("ID"));
		friendRequests.add(new JSONObject().put("From", me.optString("ID")).put("To", him.optString("ID"))
				.put("MsgID", m.optString("ID")).put("Time", now()));
		return ok(null);
	}

	/** SID 24: hisFriendId. */
	private Reply removeFriend(String phone, Map<String, String> p) throws JSONException {
		JSONObject me = users.get(phone);
		JSONObject him = userById(opt(p, "hisFriendId").trim());
		if (him == null || !friends.get(phone).remove(him.optString("ID"))) {
			return code("0204");
		}
		friends.get(him.optString("Phone")).remove(me.optString("ID"));
		message(him.optString("Phone"), "4", "好友通知", "", me.optString("NickName") + "解除了与您的好友关系");
		return ok(null);
	}

	/** SID 25: POST {Opinion}. */
	private Reply opinion(String phone, JSONObject in) throws JSONException {
		String text = in.optString("Opinion").trim();
		if (text.isEmpty() || text.length() > 300) {
			return code("0400");
		}
		feedback.add(new JSONObject().put("Phone", phone).put("Opinion", text).put("Time", now()));
		return ok(null);
	}

	/** SID 26: msgId (a Type 13 message of this user), Flag 0 agree / 1 refuse. */
	private Reply answer(String phone, Map<String, String> p) throws JSONException {
		String flag = opt(p, "Flag").trim();
		JSONObject m = null;
		for (JSONObject x : messages.get(phone)) {
			if (x.optString("ID").equals(opt(p, "msgId").trim())) {
				m = x;
			}
		}
		if (m == null || (!"0".equals(flag) && !"1".equals(flag))) {
			return code("0400");
		}
		if (!"13".equals(m.optString("Type"))) {
			return code("0204"); // answered already
		}
		boolean agree = "0".equals(flag);
		m.put("Type", "17").put("Content", (agree ? "您已同意" : "您已拒绝") + m.optString("Content")).put("Read", "1");
		JSONObject me = users.get(phone);
		JSONObject from = userById(m.optString("_from"));
		answers.add(new JSONObject().put("MsgID", m.optString("ID")).put("Kind", m.optString("_kind"))
				.put("From", m.optString("_from")).put("By", me.optString("ID")).put("Flag", flag).put("Time", now()));
		if (from != null && "friend".equals(m.optString("_kind"))) {
			if (agree) {
				friends.get(phone).add(from.optString("ID"));
				friends.get(from.optString("Phone")).add(me.optString("ID"));
			}
			message(from.optString("Phone"), "4", "好友通知", "",
					me.optString("NickName") + (agree ? "已同意" : "拒绝了") + "您的好友申请");
		} else if (from != null) {
			message(from.optString("Phone"), agree ? "12" : "15", "预约取车", "",
					me.optString("NickName") + (agree ? "已同意" : "拒绝了") + "您的预约取车请求");
		}
		return ok(null);
	}

	/** SID 27: POST {Description: "...[lon,lat]", vin}. */
	private Reply sendToCar(String phone, JSONObject in) throws JSONException {
		JSONObject car = myCar(phone, in.optString("vin"));
		String desc = in.optString("Description").trim();
		Matcher m = POINT.matcher(desc);
		if (car == null || !m.find()) {
			return code("0400");
		}
		double lon = Double.parseDouble(m.group(1));
		double lat = Double.parseDouble(m.group(2));
		destinations.put(car.optString("Vin"), new JSONObject().put("Description", desc.substring(0, m.start()).trim())
				.put("Lon", String.valueOf(lon)).put("Lat", String.valueOf(lat)).put("Time", now()));
		operation(car, "发送目的地", "成功");
		return ok(null);
	}

	/** SID 28: Flag (1 login password, 2 security PIN), vin, IdCard, PhoneNum; texts a new one. */
	private Reply resetPassword(Map<String, String> p) throws JSONException {
		String flag = opt(p, "Flag").trim();
		if (!"1".equals(flag) && !"2".equals(flag)) {
			return code("0400");
		}
		JSONObject u = users.get(opt(p, "PhoneNum").trim());
		String vin = opt(p, "vin").trim();
		if (u == null || !u.optString("Phone").equals(owners.get(vin))
				|| !u.optString("IDCard").equalsIgnoreCase(opt(p, "IdCard").trim())) {
			return code("0402");
		}
		String pw = digits(6);
		u.put("1".equals(flag) ? "Password" : "Pin", pw);
		sendSms(u.optString("Phone"), "1".equals(flag) ? "您的新登录密码为" + pw + "，请登录后及时修改。"
				: "您的新安防密码为" + pw + "，请妥善保管。");
		return ok(null);
	}

	// ---------------------------------------------------------------- for tests and the map page

	public synchronized String lastSms(String phone) {
		return sms.get(phone);
	}

	public synchronized String password(String phone) {
		return users.get(phone).optString("Password");
	}

	public synchronized String pin(String phone) {
		return users.get(phone).optString("Pin");
	}

	public synchronized String userId(String phone) {
		return users.get(phone).optString("ID");
	}

	/** The phone of a session, null when the key is unknown. */
	public synchronized String sessionPhone(String key) {
		return sessions.get(key);
	}

	/** IDs of the user's friends. */
	public synchronized List<String> friendIds(String phone) {
		return new ArrayList<String>(friends.get(phone));
	}

	/** Newest first, copies (with the stand-in's own '_' keys). */
	public synchronized List<JSONObject> messages(String phone) {
		return copies(messages.get(phone));
	}

	public synchronized List<JSONObject> favourites(String phone) {
		return copies(favourites.get(phone));
	}

	/** Recent operations of a car, newest first. */
	public synchronized List<JSONObject> operations(String vin) {
		return copies(operations.get(vin));
	}

	/** The last destination sent to the car (Description, Lon, Lat, Time), null when none. */
	public synchronized JSONObject destination(String vin) {
		return destinations.get(vin);
	}

	public synchronized boolean engineStarted(String vin) {
		return cars.get(vin).optBoolean("_started");
	}

	/** Phone, Opinion, Time. */
	public synchronized List<JSONObject> feedback() {
		return copies(feedback);
	}

	/** From, To (user IDs), MsgID, Time. */
	public synchronized List<JSONObject> friendRequests() {
		return copies(friendRequests);
	}

	/** SID 26 answers: MsgID, Kind (friend/pickup), From, By (user IDs), Flag, Time. */
	public synchronized List<JSONObject> answers() {
		return copies(answers);
	}

	public synchronized String version() {
		return version;
	}

	/** The Ver of SID 20, e.g. to make the app offer an update. */
	public synchronized void setVersion(String ver) {
		version = ver;
	}

	/** "address name附近" of the place nearest to lon/lat. */
	synchronized String near(double lon, double lat) {
		JSONObject best = null;
		for (JSONObject pl : places) {
			if (best == null || distance(lon, lat, pl) < distance(lon, lat, best)) {
				best = pl;
			}
		}
		String city = best.optString("City").equals(best.optString("Province")) ? "" : best.optString("City");
		return best.optString("Province") + city + best.optString("District") + best.optString("Address") + " "
				+ best.optString("Name") + "附近";
	}

	// ---------------------------------------------------------------- helpers

	private static Reply ok(JSONObject body) {
		return new Reply("0200", body);
	}

	private static Reply code(String code) {
		return new Reply(code, null);
	}

	private void sendSms(String phone, String text) {
		sms.put(phone, text);
		System.out.println("SMS to " + phone + ": " + text);
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	private static String[] decode(String s, int n) {
		try {
			String[] a = s == null ? null : Tools.decode(s.trim());
			return a != null && a.length >= n ? a : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String nextId() {
		return String.valueOf(++lastId);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String opt(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	/** A POST body as JSON; an empty body falls back to the query parameters. */
	private static JSONObject json(String body, Map<String, String> p) throws JSONException {
		return body == null || body.trim().isEmpty() ? new JSONObject(p) : new JSONObject(body.trim());
	}

	private JSONObject myCar(String phone, String vin) {
		return vin != null && phone.equals(owners.get(vin.trim())) ? cars.get(vin.trim()) : null;
	}

	private JSONObject userById(String id) {
		for (JSONObject u : users.values()) {
			if (u.optString("ID").equals(id)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject place(String poiId) {
		for (JSONObject pl : places) {
			if (pl.optString("POIID").equals(poiId)) {
				return pl;
			}
		}
		throw new IllegalStateException("seed: no place " + poiId);
	}

	private static JSONObject person(JSONObject u, String idKey) throws JSONException {
		return new JSONObject().put(idKey, u.optString("ID")).put("NickName", u.optString("NickName"))
				.put("RealName", u.optString("Name")).put("Mobile", u.optString("Phone")).put("Sex", u.optString("Sex"));
	}

	private JSONObject message(String phone, String type, String title, String from, String content)
			throws JSONException {
		Matcher m = POINT.matcher(content);
		String url = m.find() ? mapUrl(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
				content.substring(0, m.start())) : "";
		JSONObject msg = new JSONObject().put("ID", nextId()).put("Title", title).put("Type", type).put("From", from)
				.put("Time", now()).put("MapURL", url).put("Content", content).put("State", "0").put("Read", "0");
		messages.get(phone).add(0, msg);
		return msg;
	}

	private JSONObject operation(JSONObject car, String name, String state) throws JSONException {
		JSONObject o = new JSONObject().put("ID", nextId()).put("Name", name).put("State", state).put("Time", now());
		operations.get(car.optString("Vin")).add(0, o);
		return o;
	}

	private String mapUrl(double lon, double lat, String name) {
		try {
			return base + CarServer.MAP_PATH + "?lon=" + lon + "&lat=" + lat + "&name=" + URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the record's 6-digit city code lies in the asked city, else province (either may be ""/"null"). */
	private static boolean inArea(String code, String province, String city) {
		for (String want : new String[] {city, province}) {
			if (want != null && want.trim().length() == 6 && !want.trim().equals("null")) {
				want = want.trim();
				return want.endsWith("0000") ? code.startsWith(want.substring(0, 2))
						: want.endsWith("00") ? code.startsWith(want.substring(0, 4)) : code.equals(want);
			}
		}
		return true;
	}

	/** Metres between lon/lat and a place (haversine). */
	private static double distance(double lon, double lat, JSONObject pl) {
		double lat2 = Double.parseDouble(pl.optString("Lat"));
		double lon2 = Double.parseDouble(pl.optString("Lon"));
		double dLat = Math.toRadians(lat2 - lat);
		double dLon = Math.toRadians(lon2 - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** The items of a newest-first list with an ID above (newer) or below (older) the given one. */
	private static List<JSONObject> after(List<JSONObject> all, long id, boolean newer) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : all) {
			long n = Long.parseLong(o.optString("ID"));
			if (newer ? n > id : n < id) {
				r.add(o);
			}
		}
		return r;
	}

	private static List<JSONObject> older(List<JSONObject> all, String id) {
		return id.trim().isEmpty() ? all : after(all, Long.parseLong(id.trim()), false);
	}

	private static List<JSONObject> first(List<JSONObject> l, int n) {
		return l.subList(0, Math.min(n, l.size()));
	}

	private static int pageSize(Map<String, String> p) {
		String s = opt(p, "pagesize").trim();
		int n = s.isEmpty() ? PAGE : Integer.parseInt(s);
		if (n < 1) {
			throw new IllegalArgumentException("pagesize");
		}
		return n;
	}

	/** Page pagenum (from 1) of pagesize items. */
	private static List<JSONObject> page(List<JSONObject> l, Map<String, String> p) {
		String s = opt(p, "pagenum").trim();
		int num = s.isEmpty() ? 1 : Integer.parseInt(s);
		int size = pageSize(p);
		if (num < 1) {
			throw new IllegalArgumentException("pagenum");
		}
		long from = (long) (num - 1) * size;
		return from >= l.size() ? Collections.<JSONObject>emptyList()
				: l.subList((int) from, (int) Math.min(l.size(), from + size));
	}

	private static Set<String> idSet(String ids) {
		Set<String> s = new HashSet<String>();
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				s.add(id.trim());
			}
		}
		return s;
	}

	private static List<String> strings(JSONArray a) throws JSONException {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getString(i));
		}
		return l;
	}

	private static JSONObject copy(JSONObject o, String... keys) {
		JSONObject r = new JSONObject();
		for (String k : keys) {
			try {
				r.put(k, o.optString(k));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return r;
	}

	private static JSONArray list(List<JSONObject> l, String[] keys, String... more) {
		JSONArray a = new JSONArray();
		for (JSONObject o : l) {
			JSONObject r = copy(o, keys);
			for (String k : more) {
				try {
					r.put(k, o.optString(k));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			a.put(r);
		}
		return a;
	}

	private static JSONArray rows(List<JSONObject> l, String... keys) {
		return list(l, keys);
	}

	private static List<JSONObject> copies(List<JSONObject> l) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : l) {
			try {
				r.add(new JSONObject(o.toString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return r;
	}
}
