/*
 * Stands for the payment gateway that the app (and com.solralio.pwc.GatewayImpl) posts its XML to:
 * a small HTTP server on localhost, port 18765, the port of R.string demo_transaction_url and
 * live_transaction_url. It speaks the app's request XML (root TRANSACTION) and reply XML (root
 * RESPONSE, flat fields) and computes every answer from the requests it has seen: the devices that
 * registered with its merchant accounts and the transactions it approved. GET answers 200 (the
 * gateway is up). Run it as a program (main), or start() and stop() it from a test.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayServer {
	public static final int PORT = 18765;

	/** A merchant account: its registration credentials, card types, transaction types and devices. */
	public static class Account {
		final String clientId, user, password;
		final List<String> cards, types;
		final Map<String, String> devices = new HashMap<String, String>(); // client ID + " " + serial number -> device key
		boolean declinesExpiredCards = true;

		public Account(String clientId, String user, String password, String cards, String types) {
			this.clientId = clientId;
			this.user = user;
			this.password = password;
			this.cards = Arrays.asList(cards.split("\\|"));
			this.types = Arrays.asList(types.split("\\|"));
		}
	}

	/**
	 * The accounts main() starts with. The app names the one Test Drive device under four client-ID/device-key
	 * pairs (xml/XMLFactory, Settings, MerchantSettings, SplashScreen); its card, 03/22, is not declined as expired.
	 */
	public static Account[] defaultAccounts() {
		Account testDrive = new Account("CLIENT_ID_PLACEHOLDER", "testdrive", "testdrive", "VISA", "SALE");
		String[] pairs = { "CLIENT_ID_PLACEHOLDER", "DEVICE_KEY_PLACEHOLDER", "YOUR_TESTDRIVE_CLIENT_ID",
				"YOUR_TESTDRIVE_DEVICE_KEY", "29500010001", "YOUR_TEST_DRIVE_DEVICE_KEY", "YOUR_CLIENT_ID", "YOUR_DEVICE_KEY" };
		for (int i = 0; i < pairs.length; i += 2)
			testDrive.devices.put(pairs[i] + " 10000000000000000000", pairs[i + 1]);
		testDrive.declinesExpiredCards = false;
		return new Account[] { testDrive,
				new Account("10010001", "merchant", "merchant1", "VISA|MC|AMEX|DISC|JCB|DCCB",
						"SALE|PRE_AUTH|VOICE_AUTH|CREDIT|COMPLETION|ADD_TIP|VOID"),
				new Account("10010002", "clerk", "clerk2", "VISA|MC", "SALE|VOID") };
	}

	static class Txn {
		int ctroutd, status, parent;
		String clientId, serial, command, pan, media, authCode, invoice, serverId, date, time;
		BigDecimal amount, tip, cashback;
		boolean signed;
	}

	private static final Pattern TRACK2 = Pattern.compile("(?<![0-9*])([0-9*]{12,19})=([0-9]{4})");
	private static final String[][] BRANDS = { { "VISA", "4" }, { "AMEX", "3[47]" }, { "JCB", "35" },
			{ "DCCB", "3[0689]" }, { "ENRT", "2014|2149" }, { "MC", "5[1-5]|2[2-7]" }, { "DISC", "6011|65|64[4-9]" } };

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final List<Txn> store = new ArrayList<Txn>();
	private HttpServer server;
	/** The last request posted, as the app sent it (tests read what reached the gateway). */
	public volatile String lastRequest;

	public GatewayServer(Account... accounts) {
		for (Account a : accounts) {
			this.accounts.put(a.clientId, a);
			for (String device : a.devices.keySet())
				this.accounts.put(device.split(" ")[0], a);
		}
	}

	public GatewayServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new GatewayServer(defaultAccounts()).start();
		System.out.println("Gateway stand-in on http://localhost:" + PORT + "/demo and /live");
	}

	// Requests are answered one at a time, on the server's single dispatcher thread.
	private void handle(HttpExchange ex) throws IOException {
		String reply = "<RESPONSE><RESULT>OK</RESULT></RESPONSE>";
		if (ex.getRequestMethod().equals("POST")) {
			byte[] request = ex.getRequestBody().readAllBytes();
			lastRequest = new String(request, "UTF-8");
			reply = answer(new java.io.ByteArrayInputStream(request));
		}
		byte[] body = reply.getBytes("US-ASCII");
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	String answer(InputStream request) {
		Map<String, String> f = new HashMap<String, String>(), search = new HashMap<String, String>();
		try {
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				f.put(n.getNodeName(), n.getTextContent().trim());
				for (Node s = n.getFirstChild(); n.getNodeName().equals("SEARCHFIELDS") && s != null; s = s.getNextSibling())
					search.put(s.getNodeName(), s.getTextContent().trim());
			}
		} catch (Exception e) {
			return reply(status("ERROR", -2, "XML FORMAT INCORRECT"), "");
		}
		String command = get(f, "COMMAND");
		Account a = accounts.get(f.get("CLIENT_ID"));
		if (command.equals("SETUP_REQUEST_V4"))
			return register(a, f);
		if (a == null || !get(f, "DEVICEKEY").equals(a.devices.get(device(f))))
			return reply(status("ERROR", 2029999, "DEVICE NOT REGISTERED"), "");
		if (command.equals("LAST_TRAN"))
			return lastTransaction(a, f);
		if (command.equals("DAYSUMMARY"))
			return daySummary(a);
		if (command.equals("TRANSEARCH"))
			return transactionSearch(a, search);
		// SIGNATURE is part of a payment the account already took, not a transaction type of its own
		if (!command.equals("SIGNATURE") && !a.types.contains(command))
			return reply(status("ERROR", 2029999, "COMMAND NOT AUTHORIZED: " + command), "");
		boolean referenced = command.equals("CREDIT") && f.containsKey("CTROUTD");
		if (!referenced && Arrays.asList("SALE", "PRE_AUTH", "VOICE_AUTH", "CREDIT").contains(command))
			return pay(a, f);
		Txn t = find(a, get(f, "CTROUTD"));
		if (t == null)
			return reply(status("ERROR", 3705, "INVALID CTROUTD"), "");
		boolean captured = (t.status == 4 || t.status == 10 || t.status == 17) && !t.command.equals("CREDIT");
		BigDecimal amount = amount(command.equals("ADD_TIP") ? f.get("TIP_AMOUNT") : f.get("TRANS_AMOUNT"));
		Map<String, String> r;
		if (command.equals("VOID")) {
			if (t.status == 7)
				return reply(fields(t, "DECLINED", 6, "TRANSACTION ALREADY VOIDED"), "");
			t.status = 7;
			r = fields(t, "VOIDED", 7, "TRANSACTION VOIDED");
		} else if (command.equals("SIGNATURE")) {
			if (t.status == 7 || t.signed || !isPng(get(f, "SIGNATUREDATA")))
				return reply(fields(t, "ERROR", -2, "SIGNATURE NOT ACCEPTED"), "");
			t.signed = true;
			r = fields(t, "OK", -1, "SIGNATURE CAPTURED");
		} else if (amount == null) {
			return reply(fields(t, "ERROR", 1010, "INVALID AMOUNT"), "");
		} else if (command.equals("COMPLETION")) {
			if (t.status != 5)
				return reply(fields(t, "ERROR", 3745, "ONLY AN OPEN PRE_AUTH OR VOICE_AUTH CAN BE COMPLETED"), "");
			t.command = "COMPLETION";
			t.amount = amount;
			t.status = 10;
			r = fields(t, "COMPLETED", 10, "TRANSACTION COMPLETED");
		} else if (command.equals("ADD_TIP")) {
			if (!captured)
				return reply(fields(t, "DECLINED", 6, "TIP NOT ALLOWED ON THIS TRANSACTION"), "");
			t.amount = t.amount.subtract(t.tip).add(amount);
			t.tip = amount;
			t.status = 17;
			r = fields(t, "TIP MODIFIED", 17, "TIP ADDED");
		} else if (command.equals("CREDIT")) {
			if (!captured)
				return reply(fields(t, "ERROR", 3745, "TRANSACTION CANNOT BE REFUNDED"), "");
			BigDecimal refunded = amount;
			for (Txn c : store)
				if (c.parent == t.ctroutd && c.status != 7)
					refunded = refunded.add(c.amount);
			if (refunded.compareTo(t.amount) > 0 && !get(f, "FORCE_FLAG").equals("1"))
				return reply(fields(t, "DECLINED", 6, "REFUND EXCEEDS ORIGINAL AMOUNT"), "");
			Txn c = add(a, f, "CREDIT", t.pan, amount, 4);
			c.parent = t.ctroutd;
			c.media = t.media;
			return reply(fields(c, "CAPTURED", 4, "REFUND CAPTURED"), "");
		} else {
			return reply(status("ERROR", 2029999, "COMMAND NOT SUPPORTED: " + command), "");
		}
		r.put("COMMAND", command);
		return reply(r, "");
	}

	/** SALE, PRE_AUTH, VOICE_AUTH and CREDIT with card data: keyed, track 2 (TRACK_DATA, IDT_TD) or VF1_*. */
	private String pay(Account a, Map<String, String> f) {
		String command = f.get("COMMAND"), pan = get(f, "ACCT_NUM"), exp = get(f, "EXP_YEAR") + get(f, "EXP_MONTH");
		Matcher m = TRACK2.matcher(get(f, "TRACK_DATA") + get(f, "IDT_TD"));
		if (m.find()) {
			pan = m.group(1);
			exp = m.group(2);
		}
		if (pan.length() == 0)
			pan = get(f, "VF1_MASKPAN");
		String brand = "";
		for (String[] b : BRANDS)
			if (brand.length() == 0 && pan.matches("(" + b[1] + ").*"))
				brand = b[0];
		BigDecimal amount = amount(f.get("TRANS_AMOUNT"));
		if (amount == null)
			return reply(status("ERROR", 1010, "INVALID AMOUNT"), "");
		if (pan.indexOf('*') < 0 && !luhn(pan))
			return reply(status("DECLINED", 93, "INVALID CARD NUMBER"), "");
		if (exp.length() > 0 && a.declinesExpiredCards && (!exp.matches("[0-9]{2}(0[1-9]|1[0-2])")
				|| YearMonth.of(2000 + Integer.parseInt(exp.substring(0, 2)), Integer.parseInt(exp.substring(2))).isBefore(YearMonth.now())))
			return reply(status("DECLINED", 97, "CARD EXPIRED"), "");
		if (!a.cards.contains(brand))
			return reply(status("DECLINED", 6, "CARD TYPE NOT ACCEPTED"), "");
		if (command.equals("VOICE_AUTH") && get(f, "AUTH_CODE").length() == 0)
			return reply(status("DECLINED", 6, "AUTH CODE REQUIRED"), "");
		if (!get(f, "FORCE_FLAG").equals("TRUE"))
			for (Txn t : store)
				if (t.clientId.equals(a.clientId) && t.command.equals(command) && t.pan.equals(pan)
						&& t.amount.compareTo(amount) == 0 && t.status != 7) {
					Map<String, String> r = status("DECLINED", 6, "DUPLICATE TRANSACTION");
					r.put("DUP_CTROUTD", "" + t.ctroutd);
					return reply(r, "");
				}
		boolean capture = command.equals("SALE") || command.equals("CREDIT");
		Txn t = add(a, f, command, pan, amount, capture ? 4 : 5);
		t.media = brand;
		if (command.equals("VOICE_AUTH"))
			t.authCode = get(f, "AUTH_CODE");
		t.tip = amountOrZero(f.get("TIP_AMOUNT"));
		t.cashback = amountOrZero(f.get("CASHBACK_AMNT"));
		return reply(fields(t, capture ? "CAPTURED" : "APPROVED", t.status, capture ? "CAPTURED" : "APPROVED"), "");
	}

	private Txn add(Account a, Map<String, String> f, String command, String pan, BigDecimal amount, int status) {
		Txn t = new Txn();
		t.ctroutd = 1001 + store.size();
		t.clientId = a.clientId;
		t.serial = get(f, "SERIAL_NUM");
		t.command = command;
		t.pan = pan;
		t.amount = amount;
		t.tip = t.cashback = BigDecimal.ZERO;
		t.status = status;
		t.authCode = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
		t.invoice = get(f, "INVOICE");
		t.serverId = get(f, "SERVER_ID");
		LocalDateTime now = LocalDateTime.now();
		t.date = now.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
		t.time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		store.add(t);
		return t;
	}

	private String register(Account a, Map<String, String> f) {
		// a resync sends no credentials, only the key the device was registered with
		boolean resync = !f.containsKey("USER_ID") && a != null && get(f, "DEVICEKEY").equals(a.devices.get(device(f)));
		if (!resync && (a == null || !a.user.equals(f.get("USER_ID")) || !a.password.equals(f.get("USER_PW"))))
			return reply(status("ERROR", 3100, "INCORRECT CLIENT_ID, USER_ID OR USER_PW"), "");
		String key = a.devices.get(device(f));
		if (key == null)
			a.devices.put(device(f), key = UUID.randomUUID().toString().replace("-", "").toUpperCase());
		StringBuilder x = new StringBuilder();
		for (String c : a.cards)
			x.append("<CARD_TYPE ENABLED=\"1\">").append(c).append("</CARD_TYPE>");
		x.append("<SUPPORTED_FUNCTION ID=\"CREDIT\" PROCESSOR_ID=\"STANDIN\">");
		for (String t : a.types)
			x.append("<TRANSACTION_TYPE ENABLED=\"1\">").append(t).append("</TRANSACTION_TYPE>");
		Map<String, String> r = status("OK", -1, "DEVICE REGISTERED");
		r.put("DEVICEKEY", key);
		return reply(r, x.append("</SUPPORTED_FUNCTION>").toString());
	}

	private String lastTransaction(Account a, Map<String, String> f) {
		Txn last = null;
		for (Txn t : store)
			if (t.clientId.equals(a.clientId) && t.serial.equals(get(f, "SERIAL_NUM")))
				last = t;
		return reply(last == null ? status("OK", -1, "NO TRANSACTIONS") : fields(last, "OK", -1, "SUCCESS"), "");
	}

	/** Today's transactions per command (voided ones under VOID): count, sale, tip, cashback and total. */
	private String daySummary(Account a) {
		String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
		Map<String, BigDecimal[]> totals = new LinkedHashMap<String, BigDecimal[]>();
		for (Txn t : store)
			if (t.clientId.equals(a.clientId) && t.date.equals(today)) {
				String key = t.status == 7 ? "VOID" : t.command;
				if (!totals.containsKey(key))
					totals.put(key, new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
				BigDecimal[] s = totals.get(key);
				s[0] = s[0].add(BigDecimal.ONE);
				s[1] = s[1].add(t.amount.subtract(t.tip));
				s[2] = s[2].add(t.tip);
				s[3] = s[3].add(t.cashback);
			}
		StringBuilder x = new StringBuilder();
		for (Map.Entry<String, BigDecimal[]> e : totals.entrySet()) {
			BigDecimal[] s = e.getValue();
			Map<String, String> r = new LinkedHashMap<String, String>();
			r.put("COMMAND", e.getKey());
			r.put("ITEMCOUNT", s[0].toString());
			r.put("SALE_AMOUNT", money(s[1]));
			r.put("TIP_AMOUNT", money(s[2]));
			r.put("CASHBACK_AMNT", money(s[3]));
			r.put("CHARGE_TOTAL", money(s[1].add(s[2]).add(s[3])));
			x.append("<RECORD>").append(tags(r)).append("</RECORD>");
		}
		Map<String, String> r = status("OK", -1, "SUCCESS");
		r.put("COMMAND", "DAYSUMMARY");
		r.put("CLIENT_ID", a.clientId);
		return reply(r, x.toString());
	}

	/** The account's transactions that match every search field given (CTROUTD, amount and date/time range, INVOICE). */
	private String transactionSearch(Account a, Map<String, String> s) {
		StringBuilder x = new StringBuilder();
		int found = 0;
		BigDecimal from = amount(s.get("START_TRANS_AMOUNT")), to = amount(s.get("END_TRANS_AMOUNT"));
		String start = get(s, "START_TRANS_DATE") + " " + get(s, "START_TRANS_TIME"), end = get(s, "END_TRANS_DATE") + " " + get(s, "END_TRANS_TIME");
		for (Txn t : store) {
			String when = t.date + " " + t.time;
			if (t.clientId.equals(a.clientId) && fits(get(s, "CTROUTD"), "" + t.ctroutd) && fits(get(s, "INVOICE"), t.invoice)
					&& (from == null || t.amount.compareTo(from) >= 0) && (to == null || t.amount.compareTo(to) <= 0)
					&& (start.trim().length() == 0 || when.compareTo(start) >= 0) && (end.trim().length() == 0 || when.compareTo(end) <= 0)) {
				Map<String, String> r = fields(t, null, 0, null);
				r.put("RESULT_CODE", "" + t.status);
				x.append("<RECORD>").append(tags(r)).append("</RECORD>");
				found++;
			}
		}
		Map<String, String> r = status("OK", -1, "SUCCESS");
		r.put("COMMAND", "TRANSEARCH");
		r.put("CLIENT_ID", a.clientId);
		r.put("NUM_RECORDS_FOUND", "" + found);
		return reply(r, x.toString());
	}

	private Txn find(Account a, String ctroutd) {
		for (Txn t : store)
			if (t.clientId.equals(a.clientId) && ("" + t.ctroutd).equals(ctroutd))
				return t;
		return null;
	}

	/** The reply status, then the transaction's fields (all flat, as every reply parser of the app reads them). */
	private static Map<String, String> fields(Txn t, String result, int code, String text) {
		Map<String, String> r = result == null ? new LinkedHashMap<String, String>() : status(result, code, text);
		r.put("COMMAND", t.command);
		r.put("CTROUTD", "" + t.ctroutd);
		r.put("TROUTD", "" + (t.parent > 0 ? t.parent : t.ctroutd));
		r.put("ACCT_NUM", t.pan.replaceAll("(?<=.{6}).(?=.{4})", "*"));
		r.put("TRANS_AMOUNT", money(t.amount));
		r.put("TRANS_DATE", t.date);
		r.put("TRANS_TIME", t.time);
		r.put("STATUS_CODE", "" + t.status);
		r.put("PAYMENT_TYPE", "CREDIT");
		r.put("PAYMENT_MEDIA", t.media);
		r.put("AUTH_CODE", t.authCode);
		r.put("INVOICE", t.invoice);
		r.put("SERVER_ID", t.serverId);
		return r;
	}

	private static Map<String, String> status(String result, int code, String text) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("TERMINATION_STATUS", "SUCCESS");
		r.put("RESULT", result);
		r.put("RESULT_CODE", "" + code);
		r.put("RESPONSE_TEXT", text);
		return r;
	}

	/** Flat fields, then nested elements; markup characters in the text escaped. */
	private static String reply(Map<String, String> fields, String nested) {
		return "<RESPONSE>" + tags(fields) + nested + "</RESPONSE>";
	}

	private static String tags(Map<String, String> fields) {
		StringBuilder x = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet())
			x.append('<').append(e.getKey()).append('>').append(e.getValue().replaceAll("[^\\x20-\\x7e]", " ").replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(e.getKey()).append('>');
		return x.toString();
	}

	/** True when a search field is not given or equals the value. */
	private static boolean fits(String field, String value) {
		return field.length() == 0 || field.equals(value);
	}

	/** The device a request names: its client ID and serial number. */
	private static String device(Map<String, String> f) {
		return get(f, "CLIENT_ID") + " " + get(f, "SERIAL_NUM");
	}

	private static String get(Map<String, String> f, String name) {
		return f.containsKey(name) ? f.get(name) : "";
	}

	/** A positive amount with at most two decimals, else null. */
	private static BigDecimal amount(String s) {
		try {
			BigDecimal a = new BigDecimal(s).setScale(2);
			return a.signum() > 0 ? a : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static BigDecimal amountOrZero(String s) {
		BigDecimal a = amount(s);
		return a == null ? BigDecimal.ZERO : a;
	}

	private static String money(BigDecimal a) {
		return a.setScale(2).toPlainString();
	}

	private static boolean luhn(String pan) {
		if (!pan.matches("[0-9]{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}

	/** Base64 (line breaks allowed) of a PNG image. */
	private static boolean isPng(String data) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(data);
			return b.length > 8 && new String(b, 1, 3, "US-ASCII").equals("PNG");
		} catch (Exception e) {
			return false;
		}
	}
}
