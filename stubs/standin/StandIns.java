// Stand-ins for the bank-side servers that cannot be had here, all on 127.0.0.1 at the addresses that
// cfg/gcbmenu.properties gives: an H2 TCP server with the two databases (GCB422 in MySQL mode, GCB422BK as
// telcodb in SQL Server mode, schema from sql/ and sample rows from stubs/standin/), and on one HTTP port the
// SMS gateway, the OTP API, the account-verify service, the card switch, MobileGate, UssdGate and VASGate.
// MobileGate and UssdGate are a plain bank, not a core banking system: each sample account starts with
// GHS 1000.00, kept in memory, and its PIN is the card PIN until the customer creates or changes it.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=standin.StandIns   (Ctrl-C stops it)
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.test.gcb.util.Utils;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.ussdutils.UssdUtils;

import ecard.E_SECURE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class StandIns {

	/** Every SMS the gateway took, as {mobile, text}. */
	public static final List<String[]> SMS = Collections.synchronizedList(new ArrayList<String[]>());
	static final double WALLET_FEE = 1.00;
	static final String REFUSED = "Hi, the PIN you entered is wrong. Transaction refused.";

	static Connection gcb422, telcodb;
	static HttpServer http;
	static final Map<String, Acct> accounts = new LinkedHashMap<String, Acct>();
	static final Map<String, String> otps = new HashMap<String, String>();
	static KeyPair vasKeys;
	static int refs = 0;

	static class Acct {
		String number, mobile, name, esa;
		double balance = 1000.00;
		List<String> lines = new ArrayList<String>();
	}

	interface Service {
		String answer(Map<String, String> q, String body) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins running on 127.0.0.1; Ctrl-C stops them.");
		Thread.currentThread().join();
	}

	public static synchronized void start() throws Exception {
		if (http != null) return;
		gcb422 = DriverManager.getConnection("jdbc:h2:mem:gcb422;MODE=MySQL;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
		RunScript.execute(gcb422, new FileReader("sql/gcb422.sql"));
		RunScript.execute(gcb422, new FileReader("stubs/standin/sample-gcb422.sql"));
		telcodb = DriverManager.getConnection("jdbc:h2:mem:telcodb;MODE=MSSQLServer;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
		RunScript.execute(telcodb, new FileReader("sql/gcb422bk.sql"));
		RunScript.execute(telcodb, new FileReader("stubs/standin/sample-gcb422bk.sql"));
		String tcpPort = Utils.property.getProperty("GCB422_DBURI").replaceAll(".*tcp://[^:/]+:(\\d+)/.*", "$1");
		Server.createTcpServer("-tcpPort", tcpPort).start();

		for (String[] row : rows(telcodb, "select card_account, phone, firstname, lastname, card_pin, card_num from e_cardholder")) {
			Acct a = new Acct();
			a.number = row[0];
			a.mobile = row[1];
			a.name = (row[2] + " " + row[3]).toUpperCase();
			String pin = new E_SECURE().f_decode(row[4], row[5]);
			a.esa = new AccessEncoder().getESACode(a.mobile, pin != null ? pin : new E_SECURE().f_decode(row[4]));
			accounts.put(a.number, a);
		}

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(3072);
		vasKeys = generator.generateKeyPair();
		File keyFile = new File(Utils.property.getProperty("VAS_PUBLIC_KEY"));
		if (keyFile.getParentFile() != null) keyFile.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(keyFile))) {
			out.writeUTF(Base64.getEncoder().encodeToString(vasKeys.getPublic().getEncoded()));
		}

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(Utils.property.getProperty("MOBILEGATE_URL")).getPort()), 0);
		route("/sms", (q, b) -> sms(q.get("GSM"), q.get("SMSText")));
		route("/otp/send", (q, b) -> otpSend(q.get("msisdn")));
		route("/otp/validate", (q, b) -> otpValidate(q.get("msisdn"), q.get("otp")));
		route("/AccountVerify/account/verify", StandIns::accountVerify);
		route("/GCBAccountVerify/account/verify", StandIns::accountVerify);
		route("/switch/", (q, b) -> cardQuery(q.get("account")));
		route("/mobilegate", (q, b) -> mobileGate(q.get("id"), q.get("msg")));
		route("/ussdgate/", (q, b) -> ussdGate(b));
		route("/vasgate", (q, b) -> vasGate(b));
		http.start();
	}

	static void route(String path, Service service) {
		http.createContext(path, exchange -> {
			Map<String, String> q = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 200;
			String reply;
			try {
				synchronized (StandIns.class) {
					reply = service.answer(q, body);
				}
			} catch (Exception e) {
				status = 500;
				reply = String.valueOf(e);
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	static List<String[]> rows(Connection con, String sql, Object... params) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++) row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	static String json(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return new Gson().toJson(map);
	}

	// SMS gateway: records the message and answers with its id
	static String sms(String mobile, String text) {
		SMS.add(new String[] {mobile, text});
		System.out.println("SMS to " + mobile + ": " + text);
		return "OK " + SMS.size();
	}

	// OTP API: an OTP is sent by SMS and is valid once
	static String otpSend(String msisdn) {
		String otp = String.format("%06d", new Random().nextInt(1000000));
		otps.put(msisdn, otp);
		sms(msisdn, "Your GCB registration OTP is " + otp);
		return json("status", "00", "message", "OTP sent");
	}

	static String otpValidate(String msisdn, String otp) {
		String sent = otps.get(msisdn);
		if (sent == null) return json("status", "02", "reason", "No OTP was sent to this number");
		if (!sent.equals(otp)) return json("status", "01", "reason", "OTP does not match");
		otps.remove(msisdn);
		return json("status", "00", "reason", "OTP valid");
	}

	// Account-verify service: with isverify=true phone and account must match, else the phone alone is looked up
	static String accountVerify(Map<String, String> q, String body) throws Exception {
		List<String[]> found = "true".equals(q.get("isverify"))
				? rows(telcodb, "select firstname, lastname, card_num, card_pin from e_cardholder where phone = ? and card_account = ?", q.get("phone"), q.get("account"))
				: rows(telcodb, "select firstname, lastname, card_num, card_pin from e_cardholder where phone = ?", q.get("phone"));
		if (found.isEmpty()) return json("status", "01", "message", "NO MATCH");
		String[] r = found.get(0);
		return json("status", "00", "accountName", (r[0] + " " + r[1]).toUpperCase(), "cardNumber", r[2], "cardPin", r[3]);
	}

	// Card switch: the card number of a known account is "<phone>|<firstname>"
	static String cardQuery(String account) throws Exception {
		List<String[]> found = rows(telcodb, "select phone, firstname, lastname from e_cardholder where card_account = ?", account);
		if (found.isEmpty()) return json("response", 25);
		String[] r = found.get(0);
		return json("response", 0, "cardNumber", r[0] + "|" + r[1], "firstName", r[1], "lastName", r[2]);
	}

	static Acct byCard(List<String[]> card) throws Exception {
		if (card.isEmpty()) return null;
		List<String[]> acct = rows(telcodb, "select card_account from e_cardholder where card_num = ?", card.get(0)[0]);
		return acct.isEmpty() ? null : accounts.get(acct.get(0)[0]);
	}

	static String b64(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}

	// MobileGate: msg is "?=TOKEN*APPID alias CA <fields> <scrambled PIN>" (ACCSYNCP has its own fields)
	static String mobileGate(String id, String msg) throws Exception {
		String token = msg.substring(2, msg.indexOf('*'));
		String[] w = msg.substring(msg.indexOf('*') + 1).split(" ");
		if (token.equals("ACCSYNCP")) return accSync(accounts.get(b64(w[2])), id, b64(w[3]));
		Acct a = byCard(rows(gcb422, "select c.card_number from m_mobile_subscriber_card c join m_mobile_subscriber s on s.id = c.subscriber_id"
				+ " where s.mobile_no = ? and (c.alias = ? or ? = 'Default') order by c.id", id, w[1], w[1]));
		if (a == null) return "Hi, no account of this number goes by " + w[1] + ".";
		String[] p = java.util.Arrays.copyOfRange(w, 3, w.length);
		String pin = token.equals("BILLSF") ? p[p.length - 2] : token.equals("CP") ? p[0] : p[p.length - 1];
		if (!b64(pin).equals(a.esa)) return REFUSED;
		switch (token) {
			case "B": return balance(a);
			case "L": return statement(a);
			case "CP": a.esa = b64(p[1]); return "Hi, your PIN was changed successfully.";
			case "TAM": return transfer(a, p[2], p[1], p[0]);
			case "TAMMC": case "TAMMCF": return wallet(a, token, p[3], p[1], p[0]);
			case "BILL": return pay(a, p[1], "payment of " + p[0] + " bill " + p[2], 0, null);
			case "BILLSF": return pay(a, p[1], "school fees of " + p[0] + " student " + p[2], 0, null);
			case "VL": return p[0].equals("NA") ? "Hi, the network of this number is not known." : pay(a, p[1], p[0] + " airtime", 0, null);
			default: return "Hi, " + token + " is not a known request.";
		}
	}

	// UssdGate: the body is {"id":msisdn,"msg":AES of the request}; the PINs are AES with the request's pCode as IV
	static String ussdGate(String body) throws Exception {
		String key = Utils.property.getProperty("AES_KEY");
		JsonObject r = JsonParser.parseString(aes(JsonParser.parseString(body).getAsJsonObject().get("msg").getAsString(), key, Utils.property.getProperty("AES_IV"))).getAsJsonObject();
		String msisdn = s(r, "msisdn"), token = s(r, "token");
		if (token.equals("GETPROFILE")) return profiles(msisdn);
		String esa = new AccessEncoder().getESACode(msisdn, aes(s(r, "pin"), key, s(r, "pCode")));
		if (token.equals("ACCSYNCP")) return json("message", accSync(accounts.get(s(r, "newUserAccount")), msisdn, esa));
		Acct a = byCard(rows(gcb422, "select card_number from m_mobile_subscriber_card where id = ?", s(r, "id")));
		if (a == null || !a.mobile.equals(msisdn)) return json("message", "Hi, your profile could not be found.");
		if (!esa.equals(a.esa)) return json("message", REFUSED);
		String text;
		switch (token) {
			case "B": text = balance(a); break;
			case "L": text = statement(a); break;
			case "CP": a.esa = new AccessEncoder().getESACode(msisdn, aes(s(r, "newPin"), key, s(r, "pCode"))); text = "Hi, your PIN was changed successfully."; break;
			case "VL": text = pay(a, s(r, "amount"), s(r, "vasType") + " airtime for " + s(r, "vasAccount"), 0, null); break;
			case "BILL": // an amount may carry the bouquet after '=' or '|', as BillPayment2 takes it
				String[] amount = s(r, "amount").split("[=|]");
				text = pay(a, amount[0], "payment of " + s(r, "vasType") + " bill " + s(r, "vasAccount") + (amount.length > 1 ? "#" + amount[1] : ""), 0, null);
				break;
			case "T": text = transfer(a, s(r, "amount"), s(r, "target"), "004"); break;
			case "TAM": text = transfer(a, s(r, "amount"), s(r, "target"), s(r, "targetBankCode")); break;
			case "TAMMC": text = wallet(a, token, s(r, "amount"), s(r, "target"), s(r, "targetBankCode")); break;
			case "TAMMD": text = fromWallet(s(r, "amount"), s(r, "source"), s(r, "sourceBankCode"), accounts.get(s(r, "target"))); break;
			default: text = "Hi, " + token + " is not a known request.";
		}
		return json("message", text);
	}

	static String s(JsonObject r, String name) {
		return r.has(name) && !r.get(name).isJsonNull() ? r.get(name).getAsString() : "";
	}

	static String aes(String encrypted, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	static String profiles(String msisdn) throws Exception {
		JsonArray list = new JsonArray();
		for (String[] c : rows(gcb422, "select c.id, c.alias, c.auth_by, c.card_number from m_mobile_subscriber_card c join m_mobile_subscriber s"
				+ " on s.id = c.subscriber_id where s.mobile_no = ? order by c.id", msisdn)) {
			String[] holder = rows(telcodb, "select firstname, change_pin from e_cardholder where card_num = ?", c[3]).get(0);
			JsonObject p = new JsonObject();
			p.addProperty("maskedAccount", c[1]);
			p.addProperty("active", "V".equals(c[2]));
			p.addProperty("id", Integer.parseInt(c[0]));
			p.addProperty("uSess", holder[0]);
			p.addProperty("pinChanged", "1".equals(holder[1]));
			p.addProperty("cardNumber", c[3]);
			list.add(p);
		}
		if (list.size() == 0) return json("error", "1", "message", "NO PROFILE FOUND FOR " + msisdn);
		JsonObject reply = new JsonObject();
		reply.addProperty("error", "0");
		reply.addProperty("message", "SUCCESSFUL");
		reply.add("mProfileList", list);
		return reply.toString();
	}

	// PIN creation at onboarding (ACCSYNCP), through either gateway
	static String accSync(Acct a, String mobile, String esa) {
		if (a == null || !a.mobile.equals(mobile)) return "ACCSYNCP unsuccessful: the account is not held by this number.";
		a.esa = esa;
		return "ACCSYNCP success: PIN created for " + a.name + ".";
	}

	static String balance(Acct a) {
		return "Hi, the balance of account " + a.number + " is GHS " + money(a.balance) + ".";
	}

	static String statement(Acct a) {
		List<String> last = a.lines.subList(Math.max(0, a.lines.size() - 5), a.lines.size());
		return "Hi, last transactions of " + a.number + ": " + (last.isEmpty() ? "none" : String.join("; ", last)) + ". Balance GHS " + money(a.balance) + ".";
	}

	static String transfer(Acct a, String amount, String target, String bankCode) throws Exception {
		return pay(a, amount, "transfer to " + target + " at bank " + bankCode, 0, bankCode.equals("004") ? accounts.get(target) : null);
	}

	// A wallet transfer is kept in m_wallet_transfer, which trf.fee.waiver.stop.sql counts; TAMMCF carries the fee
	static String wallet(Acct a, String token, String amount, String wallet, String walletBank) throws Exception {
		String reply = pay(a, amount, "transfer to wallet " + wallet + " at " + walletBank, token.equals("TAMMCF") ? WALLET_FEE : 0, null);
		if (reply.contains("success")) {
			try (PreparedStatement ps = gcb422.prepareStatement("insert into m_wallet_transfer (mobile_no, trx_date, token, amount) values (?, CURRENT_DATE, ?, ?)")) {
				ps.setString(1, a.mobile);
				ps.setString(2, token);
				ps.setDouble(3, Double.parseDouble(amount));
				ps.executeUpdate();
			}
		}
		return reply;
	}

	static String fromWallet(String amount, String wallet, String walletBank, Acct target) {
		if (target == null) return "Hi, the account to credit could not be found.";
		double amt = Double.parseDouble(amount);
		target.balance += amt;
		String ref = String.format("REF%06d", ++refs);
		target.lines.add(day() + " CR " + money(amt) + " from wallet " + wallet + " at " + walletBank);
		return "Hi, GHS " + money(amt) + " from wallet " + wallet + " at " + walletBank + " to account " + target.number + " was successful. Ref:" + ref;
	}

	static String pay(Acct a, String amount, String what, double fee, Acct credit) {
		double amt;
		try {
			amt = Double.parseDouble(amount);
		} catch (Exception e) {
			amt = -1;
		}
		if (amt <= 0) return "Hi, " + amount + " is not a valid amount.";
		if (a.balance < amt + fee) return "Hi, your balance is too low for this " + what + ". Transaction refused.";
		a.balance -= amt + fee;
		String ref = String.format("REF%06d", ++refs);
		a.lines.add(day() + " DR " + money(amt + fee) + " " + what);
		if (credit != null) {
			credit.balance += amt;
			credit.lines.add(day() + " CR " + money(amt) + " from " + a.number);
		}
		return "Hi, " + what + " of GHS " + money(amt) + (fee > 0 ? " with fee GHS " + money(fee) : "") + " was successful. Ref:" + ref;
	}

	// VASGate: the body is the RSA-encrypted request in Base64; the account name comes back in "fault"
	static String vasGate(String body) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, vasKeys.getPrivate());
		JsonObject r = JsonParser.parseString(new String(cipher.doFinal(Base64.getMimeDecoder().decode(body)), StandardCharsets.UTF_8)).getAsJsonObject();
		String[] account = s(r, "account").split("~");
		List<String[]> found = account.length > 1 && account[1].equals("004")
				? rows(telcodb, "select firstname, lastname from e_cardholder where card_account = ?", account[0])
				: rows(telcodb, "select firstname, lastname from e_cardholder where phone = ?", UssdUtils.formatMobile(account[0]));
		if (found.isEmpty()) return json("error", "25", "fault", "ACCOUNT NOT FOUND");
		return json("error", "00", "fault", (found.get(0)[0] + " " + found.get(0)[1]).toUpperCase());
	}

	static String money(double amount) {
		return String.format("%.2f", amount);
	}

	static String day() {
		return new SimpleDateFormat("dd/MM").format(new Date());
	}
}
