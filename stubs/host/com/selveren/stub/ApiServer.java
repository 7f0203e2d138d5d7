// Stand-in for the brand's HTTP API server (not the real one): a small working server on the JDK for the tests and the start.
package com.selveren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.zoolu.tools.MD5;

/**
 * Keeps API users, nonces, sessions, accounts, coupons and SMS rates, loaded from a properties file
 * (stubs/data/api.properties), checks the digest of every request and answers the XML written in
 * stubs/README.md. A refused request gets a body starting "ERR:". State lives in memory only.
 */
public class ApiServer {
	public static final String DATA = "stubs/data/api.properties";
	/** The URL lists provisioning gives; each points at /<name> on this server. */
	private static final String[] LISTS = { "api", "balance", "fund", "call_history", "last_call", "log", "sms_rate",
			"sms_send", "callerid_get", "callerid_register", "callerid_activate", "callerid_deactivate", "register_user",
			"rate" };
	/** Provisioning values sent as they stand in the data file, when present. */
	private static final String[] VALUES = { "encryption_key", "minimum_version", "latest_version", "provision_refresh",
			"http_connect_timeout", "last_call_delay" };

	static class Account {
		String pin;
		double balance;
		/** Oldest first: name, number, cost, duration. */
		List<String[]> calls = new ArrayList<String[]>();
		List<String> packages = new ArrayList<String>();
		String callerId = "";
		/** none, pending (callerIdCode sent to the phone) or active. */
		String callerIdState = "none";
		String callerIdCode;
	}

	/** A session signs with the secret of the API user that opened it and the nonce it was opened with. */
	static class Session {
		String user;
		String nonce;
	}

	static class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	private final Properties props = new Properties();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Double> coupons = new HashMap<String, Double>();
	private final Set<String> nonces = new HashSet<String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> logs = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private int port;

	/** Loads DATA relative to the working directory (the project root). */
	public ApiServer() throws IOException {
		this(new File(DATA));
	}

	public ApiServer(File data) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key).trim();
			String[] k = key.split("\\.");
			if (k[0].equals("coupon")) {
				coupons.put(k[1], Double.valueOf(value));
			} else if (k[0].equals("account")) {
				Account a = accounts.get(k[1]);
				if (a == null) {
					accounts.put(k[1], a = new Account());
				}
				if (k[2].equals("pin")) {
					a.pin = value;
				} else if (k[2].equals("balance")) {
					a.balance = Double.parseDouble(value);
				} else if (k[2].equals("packages")) {
					a.packages.addAll(split(value, "\\|"));
				} else if (k[2].equals("calls")) {
					for (String call : split(value, ";")) {
						a.calls.add(call.trim().split("\\|"));
					}
				} else if (k[2].equals("callerid")) {
					a.callerId = value;
				} else if (k[2].equals("callerid_state")) {
					a.callerIdState = value;
				}
			}
		}
	}

	/** Binds 127.0.0.1 on a free port and returns the port. */
	public synchronized int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
		return port;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return port;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/** For the app's preference auth_key_url, in the "~~~~" form it splits. */
	public String getAuthKeyUrl() {
		return getBaseUrl() + "/auth~~~~";
	}

	/** For the app's preference provision_key_url. */
	public String getProvisionKeyUrl() {
		return getBaseUrl() + "/provision~~~~";
	}

	/** Live provisioning values and SMS rates; a test may change them. */
	public Properties props() {
		return props;
	}

	/** The code a pending caller ID waits for (the text message the phone would get), or null. */
	public synchronized String getActivationCode(String account) {
		return accounts.get(account).callerIdCode;
	}

	public synchronized double getBalance(String account) {
		return accounts.get(account).balance;
	}

	/** The body of the last upload of a log file, by its filename parameter. */
	public synchronized String getLog(String filename) {
		return logs.get(filename);
	}

	/** Records a finished call, as the switch would, and charges it. */
	public synchronized void addCall(String account, String name, String number, String cost, String duration) {
		Account a = accounts.get(account);
		a.calls.add(new String[] { name, number, cost, duration });
		a.balance -= Double.parseDouble(cost);
	}

	/** Forgets every session, so the next request is answered with a nonce challenge. */
	public synchronized void dropSessions() {
		sessions.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					query(exchange.getRequestURI().getRawQuery()),
					query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Refused e) {
			answer = "ERR: " + e.getMessage();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private synchronized String answer(String method, String path, Map<String, String> q, Map<String, String> form) {
		if (path.equals("/auth")) {
			return q.containsKey("response") ? session(method, q) : challenge();
		}
		Session s = sessions.get(q.get("session_id"));
		if (s == null || !digest(s.user, s.nonce, method, path, q).equalsIgnoreCase(q.get("response"))) {
			return challenge();
		}
		if (path.equals("/provision")) {
			return provision();
		} else if (path.equals("/register_user")) {
			return newAccount(q);
		} else if (path.equals("/log")) {
			// The form field is encoded twice by the app: once decoded here, once more.
			logs.put(q.get("filename"), decode(form.containsKey("logcontent") ? form.get("logcontent") : ""));
			return reply("log", el("status", "stored"));
		}
		Account a = accounts.get(q.get("account"));
		if (a == null || !a.pin.equals(q.get("pin"))) {
			throw new Refused("Invalid account or PIN.");
		}
		if (path.equals("/balance")) {
			return reply("account_balance", el("balance", money(a.balance)));
		} else if (path.equals("/call_history")) {
			int count = Integer.parseInt(q.get("count"));
			StringBuilder b = new StringBuilder();
			for (int i = a.calls.size() - 1 - Integer.parseInt(q.get("offset")); i >= 0 && count-- > 0; i--) {
				b.append("<call>").append(call(a.calls.get(i))).append("</call>");
			}
			return reply("calls", b.toString());
		} else if (path.equals("/last_call")) {
			if (a.calls.isEmpty()) {
				throw new Refused("No call found.");
			}
			return reply("call_detail", call(a.calls.get(a.calls.size() - 1)) + el("balance", money(a.balance)));
		} else if (path.equals("/fund")) {
			Double value = coupons.remove(q.get("coupon"));
			if (value == null) {
				throw new Refused("Invalid or used coupon.");
			}
			a.balance += value;
			return reply("recharge", el("amount", money(value)) + el("balance", money(a.balance)));
		} else if (path.equals("/sms_rate")) {
			return reply("sms_rate", el("rate", smsRate(q.get("destination"))));
		} else if (path.equals("/sms_send")) {
			double rate = Double.parseDouble(smsRate(q.get("destination")));
			if (a.balance < rate) {
				throw new Refused("Insufficient balance.");
			}
			a.balance -= rate;
			return reply("sms_send", el("status", "sent") + el("balance", money(a.balance)));
		} else if (path.equals("/callerid_register")) {
			String number = q.containsKey("phonenumber") ? q.get("phonenumber").replaceAll("\\D", "") : "";
			if (number.isEmpty()) {
				throw new Refused("Invalid phone number.");
			}
			a.callerId = number;
			a.callerIdState = "pending";
			a.callerIdCode = String.format("%04d", random.nextInt(10000));
		} else if (path.equals("/callerid_activate")) {
			if (!a.callerIdState.equals("pending") || !a.callerIdCode.equals(q.get("activationcode"))) {
				throw new Refused("Invalid activation code.");
			}
			a.callerIdState = "active";
			a.callerIdCode = null;
		} else if (path.equals("/callerid_deactivate")) {
			a.callerId = "";
			a.callerIdState = "none";
			a.callerIdCode = null;
		} else if (path.equals("/api/ascent/package_get_active")) {
			StringBuilder b = new StringBuilder();
			for (String p : a.packages) {
				b.append(el("package", p));
			}
			return reply("packages", b.toString());
		} else if (!path.equals("/callerid_get")) {
			throw new Refused("Unknown request " + path + ".");
		}
		return reply("callerid", el("number", a.callerId) + el("requested", !a.callerIdState.equals("none"))
				+ el("activated", a.callerIdState.equals("active")));
	}

	/** A fresh nonce, usable for one session request. */
	private String challenge() {
		String nonce = hex(16);
		nonces.add(nonce);
		return "<authenticate>" + el("nonce", nonce) + el("realm", props.getProperty("realm")) + el("qop", props.getProperty("qop"))
				+ "</authenticate>";
	}

	private String session(String method, Map<String, String> q) {
		String nonce = q.get("nonce");
		if (props.getProperty("apiuser." + q.get("username")) == null || !nonces.contains(nonce)
				|| !digest(q.get("username"), nonce, method, "/auth", q).equalsIgnoreCase(q.get("response"))) {
			return challenge();
		}
		nonces.remove(nonce);
		Session s = new Session();
		s.user = q.get("username");
		s.nonce = nonce;
		String id = hex(16);
		sessions.put(id, s);
		return "<session>" + el("session_id", id) + "</session>";
	}

	/** MD5(HA1:nonce:nc:cnonce:qop:HA2), HA1 = MD5(user:realm:secret), HA2 = MD5(method:path). */
	private String digest(String user, String nonce, String method, String path, Map<String, String> q) {
		String ha1 = md5(user + ":" + props.getProperty("realm") + ":" + props.getProperty("apiuser." + user));
		return md5(ha1 + ":" + nonce + ":" + q.get("nc") + ":" + q.get("cnonce") + ":" + props.getProperty("qop") + ":"
				+ md5(method + ":" + path));
	}

	private String provision() {
		StringBuilder b = new StringBuilder();
		for (String name : LISTS) {
			b.append("<" + name + "_urls>" + el("url", getBaseUrl() + "/" + name) + "</" + name + "_urls>");
		}
		b.append("<sip_server>" + el("url", props.getProperty("sip_server")) + "</sip_server>");
		b.append("<encryption_server>" + el("url", props.getProperty("encryption_server")) + "</encryption_server>");
		for (String name : VALUES) {
			if (props.getProperty(name) != null) {
				b.append(el(name, props.getProperty(name).trim()));
			}
		}
		b.append(el("last_provision", now()) + el("auth_key_url", getAuthKeyUrl()) + el("provision_key_url", getProvisionKeyUrl()));
		b.append("<about>" + el("content", props.getProperty("about", "")) + "</about>");
		b.append("<faq>" + el("content", props.getProperty("faq", "")) + "</faq>");
		return reply("provision", b.toString());
	}

	private String newAccount(Map<String, String> q) {
		String name = q.get("newusername");
		if (name == null || name.isEmpty() || q.get("newpassword") == null || q.get("newpassword").isEmpty()) {
			throw new Refused("User name and password are required.");
		}
		if (accounts.containsKey(name)) {
			throw new Refused("The user name " + name + " is taken.");
		}
		Account a = new Account();
		a.pin = q.get("newpassword");
		a.balance = Double.parseDouble(props.getProperty("new_account_balance", "0"));
		accounts.put(name, a);
		return reply("new_account", el("account", name) + el("status", "created"));
	}

	/** Longest destination prefix with a rate in the data file. */
	private String smsRate(String destination) {
		String digits = destination == null ? "" : destination.replaceAll("\\D", "");
		for (int i = digits.length(); i > 0; i--) {
			String rate = props.getProperty("smsrate." + digits.substring(0, i));
			if (rate != null) {
				return rate.trim();
			}
		}
		throw new Refused("No SMS rate for " + destination + ".");
	}

	/** Every answer after the digest check carries the server's clock. */
	private static String reply(String root, String body) {
		return "<" + root + ">" + body + el("timestamp", now()) + "</" + root + ">";
	}

	private static String call(String[] call) {
		return el("name", call[0]) + el("number", call[1]) + el("cost", call[2]) + el("duration", call[3]);
	}

	private static String el(String name, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static List<String> split(String value, String separator) {
		List<String> list = new ArrayList<String>();
		for (String part : value.split(separator)) {
			if (!part.trim().isEmpty()) {
				list.add(part.trim());
			}
		}
		return list;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
				}
			}
		}
		return q;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return MD5.asHex(b);
	}

	private static String md5(String text) {
		return MD5.asHex(MD5.digest(text));
	}
}
