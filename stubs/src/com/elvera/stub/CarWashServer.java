/*
 * Serves the app's actions over one synchronized handler, so requests run one at a time against
 * the JSON loaded from the classpath resource /stubs/carwash.json, and payments change that JSON
 * in place by lowering card balances, counting daily uses and appending orders. handle sends the
 * apk download as raw bytes and every other path through answer, which gives 404 for an unknown
 * action and 400 when a body cannot be read as JSON. Except for appVersion and login, each action
 * needs a sid that login stored in sessions. A deposit must carry the token from the latest
 * scanInfo for that card, and a successful payment removes it, so the next payment needs a new
 * scan.
 */
package com.elvera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the car-wash server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's actions from in-memory state seeded from
 * stubs/data/carwash.json: business users and their prices, cards, orders and the newest app
 * version. Every request is a JSON body POSTed to an action path; every reply is a JSON object
 * whose "code" is 0 on success.
 */
public class CarWashServer {
	private final HttpServer http;
	private final JSONObject data;
	private final Map<String, JSONObject> sessions = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, JSONObject> pendingAdjustments = new HashMap<>();
	private final List<JSONObject> ratings = new ArrayList<>();

	/** Starts the stand-in on the loopback address; port 0 takes a free port. */
	public CarWashServer(int port) throws IOException, JSONException {
		data = new JSONObject(read(CarWashServer.class.getResourceAsStream("/stubs/carwash.json")));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The base address for the app's "xiche.server" setting. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized JSONObject card(String qrCode) throws JSONException {
		JSONArray cards = data.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getJSONObject(i).getString("qrCode").equals(qrCode)) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}

	public synchronized boolean hasPendingAdjustment(String account) {
		return pendingAdjustments.containsKey(account);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] reply;
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			String apk = data.getJSONObject("app").getString("apk");
			if (path.equals("/download/" + apk)) {
				reply = readBytes(CarWashServer.class.getResourceAsStream("/stubs/" + apk));
			} else {
				JSONObject req = new JSONObject(read(ex.getRequestBody()));
				JSONObject ret = answer(path, req, "http://" + ex.getRequestHeaders().getFirst("Host"));
				if (ret == null) {
					status = 404;
					ret = fail(-1, "no such action");
				}
				reply = ret.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			status = 400;
			reply = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	private JSONObject answer(String action, JSONObject req, String base) throws JSONException {
		switch (action) {
		case "/mobile/appVersion":
			return appVersion(req, base);
		case "/mobile/login":
			return login(req);
		}
		JSONObject business = sessions.get(req.optString("sid"));
		if (business == null) {
			return fail(-1, "请重新登录");
		}
		switch (action) {
		case "/mobile/bizzAdjust":
			return prices(business, ok())
					.put("superPwd", md5(business.getString("adjustPassword") + data.getString("salt")))
					.put("applyPriceFlag", hasPendingAdjustment(business.getString("account")) ? 1 : 0);
		case "/mobile/modifyPrice":
			return modifyPrice(business, req);
		case "/mobile/orderList":
			return orderList(business);
		case "/mobile/scanInfo":
			return scanInfo(business, req);
		case "/mobile/bizzDeposit2":
			return deposit(business, req);
		default:
			return null;
		}
	}

	private JSONObject appVersion(JSONObject req, String base) throws JSONException {
		JSONObject app = data.getJSONObject("app");
		if (app.getInt("version") <= req.getInt("v")) {
			return ok();
		}
		return new JSONObject().put("code", 1)
				.put("link", base + "/download/" + app.getString("apk"))
				.put("version", app.getInt("version"))
				.put("focus", app.getBoolean("focus"))
				.put("desc", app.getString("desc"));
	}

	private JSONObject login(JSONObject req) throws JSONException {
		JSONArray businesses = data.getJSONArray("businesses");
		for (int i = 0; i < businesses.length(); i++) {
			JSONObject b = businesses.getJSONObject(i);
			if (b.getString("account").equals(req.optString("account")) && b.getString("password").equals(req.optString("password"))) {
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, b);
				return ok().put("sid", sid).put("name", b.getString("name"));
			}
		}
		return fail(-1, "用户名或密码错误");
	}

	private JSONObject modifyPrice(JSONObject business, JSONObject req) throws JSONException {
		JSONArray prices = new JSONArray();
		for (int level = 1; level <= 3; level++) {
			double price;
			try {
				price = Double.parseDouble(req.getString("newMinimumCharge" + level));
			} catch (NumberFormatException e) {
				price = 0;
			}
			if (!(price > 0)) {
				return fail(-2, "价格必须是大于0的数字");
			}
			prices.put(price);
		}
		pendingAdjustments.put(business.getString("account"),
				new JSONObject().put("prices", prices).put("applyReason", req.optString("applyReason")));
		return ok();
	}

	private JSONObject orderList(JSONObject business) throws JSONException {
		List<JSONObject> mine = new ArrayList<>();
		JSONArray orders = data.getJSONArray("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			if (orders.getJSONObject(i).getString("account").equals(business.getString("account"))) {
				mine.add(orders.getJSONObject(i));
			}
		}
		mine.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		JSONArray last = new JSONArray();
		for (JSONObject o : mine.subList(0, Math.min(10, mine.size()))) {
			last.put(new JSONObject().put("mobile", o.getString("mobile"))
					.put("amount", o.getString("amount")).put("time", o.getString("time")));
		}
		return ok().put("orders", last);
	}

	/** The card's state code as Pay reads it: 0 when it can pay. */
	private int cardState(JSONObject card) throws JSONException {
		if (card == null) return -10;
		if (LocalDate.parse(card.getString("expiry")).isBefore(LocalDate.now())) return -11;
		switch (card.getString("state")) {
		case "frozen": return -12;
		case "cancelled": return -13;
		case "usedup": return -14;
		case "refunded": return -15;
		}
		if (card.getDouble("balance") <= 0) return -16;
		if (usedToday(card) >= card.getInt("dailyLimit")) return -17;
		return 0;
	}

	/** Uses of the card today; the count starts again each day. */
	private int usedToday(JSONObject card) throws JSONException {
		String today = LocalDate.now().toString();
		if (!today.equals(card.optString("day", today))) {
			card.put("usedToday", 0);
		}
		card.put("day", today);
		return card.getInt("usedToday");
	}

	private JSONObject scanInfo(JSONObject business, JSONObject req) throws JSONException {
		JSONObject card = card(req.optString("qrCode"));
		int state = cardState(card);
		if (state != 0) {
			return fail(state, "洗车卡不可用");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(card.getString("qrCode"), token);
		return prices(business, ok())
				.put("mobile", card.getString("mobile"))
				.put("balance", card.getDouble("balance"))
				.put("cardType", card.getInt("cardType"))
				.put("enableCustomPrice", card.getBoolean("enableCustomPrice"))
				.put("plateNumbers", card.getJSONArray("plates"))
				.put("token", token)
				.put("survey", data.getJSONObject("survey"));
	}

	private JSONObject deposit(JSONObject business, JSONObject req) throws JSONException {
		JSONObject card = card(req.optString("qrCode"));
		if (card == null || !req.optString("token").equals(tokens.get(card.getString("qrCode")))) {
			return fail(-20, "支付已失效，请重新扫码");
		}
		int state = cardState(card);
		if (state != 0) {
			return fail(state, "洗车卡不可用");
		}
		if (!card.getString("payPassword").equals(req.optString("userPwd"))) {
			return fail(-21, "支付密码错误");
		}
		int level = Integer.parseInt(req.optString("payLevel1234", "0"));
		double amount;
		try {
			amount = level >= 1 && level <= 3 ? business.getJSONArray("prices").getDouble(level - 1)
					: level == 4 ? Double.parseDouble(req.getString("cashAmount")) : 0;
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (!(amount > 0)) {
			return fail(-22, "支付金额无效");
		}
		if (amount > card.getDouble("balance")) {
			return fail(-23, "卡内余额不足");
		}
		tokens.remove(card.getString("qrCode"));
		card.put("balance", card.getDouble("balance") - amount);
		card.put("usedToday", usedToday(card) + 1);
		data.getJSONArray("orders").put(new JSONObject().put("account", business.getString("account"))
				.put("mobile", card.getString("mobile")).put("amount", amount)
				.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		ratings.add(new JSONObject().put("surveyId", req.opt("surveyId")).put("optionIdSel", req.opt("optionIdSel")));
		return ok().put("info", "支付成功，余额" + card.getDouble("balance") + "元");
	}

	private JSONObject prices(JSONObject business, JSONObject ret) throws JSONException {
		JSONArray prices = business.getJSONArray("prices");
		return ret.put("price1", prices.getDouble(0)).put("price2", prices.getDouble(1))
				.put("price3", prices.getDouble(2)).put("priceType", business.getInt("priceType"));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0);
	}

	private static JSONObject fail(int code, String info) throws JSONException {
		return new JSONObject().put("code", code).put("info", info);
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	private static String read(InputStream in) throws IOException {
		return new String(readBytes(in), StandardCharsets.UTF_8);
	}

	/** Runs the stand-in alone: the one argument is the port (default 8080). */
	public static void main(String[] args) throws Exception {
		CarWashServer server = new CarWashServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("car-wash server stand-in at " + server.url());
	}
}
