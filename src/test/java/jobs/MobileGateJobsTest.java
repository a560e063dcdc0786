/*
 * Runs the terminator classes end to end through Engine.call while the gateway endpoint setting is
 * 0. kofi puts one customer's MSISDN, PIN and profile before the given fields, so a later field
 * with the same name, such as a wrong PIN, replaces the default in the JSON. balance reads the
 * amount out of a balance reply, so money tests can check the exact change. The tests share the
 * account, the PIN and the SMS list, so each one compares against values read at its start and
 * restores what it changes.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.test.gcb.util.Utils;
import com.velsalin.gcbv2.menu.terminators.SelfTopup2;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

// The terminators with ACTIVATE_USSDGATE_ENDPOINT=0, as the settings file has it: through MobileGate
public class MobileGateJobsTest {

	/**
	 * Package prefix that kofi adds to any class name without a dot.
	 */
	static final String T = "com.velsalin.gcbv2.menu.terminators.";
	static final String ONB = "org.lorrinor.gcb422.ws.selfserv.onb.";
	/**
	 * Expected reply for a refused PIN, including the two spaces after the comma that the replies
	 * contain.
	 */
	static final String REFUSED = "Hi KOFI,  the PIN you entered is wrong. Transaction refused.\n";

	static String kofi(String className, String... fields) throws Exception {
		// Six slots hold the three fixed name/value pairs, and the caller's fields follow them.
		String[] all = new String[fields.length + 6];
		System.arraycopy(new String[] {"MSISDN", "233241234567***4", "PIN", "4821", "OLDUSERACCT", "GCB-10*********45==Kofi==1"}, 0, all, 0, 6);
		System.arraycopy(fields, 0, all, 6, fields.length);
		// A name that contains a dot is used as a full class name, as the school-fees test does;
		// otherwise T is prefixed.
		return Engine.call(className.contains(".") ? className : T + className, all);
	}

	static double balance() throws Exception {
		// Matches an amount with two decimals before the closing dot, e.g. "is GHS 120.50." gives
		// 120.50. A refused PIN makes the assertTrue below fail.
		Matcher m = Pattern.compile("is GHS (\\d+\\.\\d\\d)\\.").matcher(kofi("AccountBalance2"));
		assertTrue(m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void balanceIsShownAndAWrongPinRefused() throws Exception {
		assertTrue(kofi("AccountBalance2").matches("Hi KOFI,  the balance of account 1021130012345 is GHS \\d+\\.\\d\\d\\.\n"));
		// This PIN overrides the default 4821 because later keys win in Engine.call's map.
		assertEquals(REFUSED, kofi("AccountBalance2", "PIN", "0000"));
	}

	@Test
	public void bankTransfersLeaveTheBalanceAndShowInTheStatement() throws Exception {
		// Read first, so the check below holds whatever earlier tests left on the account.
		double before = balance();
		assertTrue(kofi("FundsTransferBank2", "AMOUNT", "50", "ACCOUNT", "1021130067890").startsWith("Hi KOFI,  transfer to 1021130067890 at bank 004 of GHS 50.00 was successful. Ref:REF"));
		assertTrue(kofi("FundsTransferSavingsLoans2", "AMOUNT", "20", "ACCOUNT", "5550001", "SAVNLOANS", "140").startsWith("Hi KOFI,  transfer to 5550001 at bank 140 of GHS 20.00 was successful. Ref:"));
		// Both transfers come off, 50 + 20 = 70, compared within 0.001 because the amounts are
		// doubles.
		assertEquals(before - 70, balance(), 0.001);
		String statement = kofi("BankStatement2");
		assertTrue(statement, statement.contains(" DR 50.00 transfer to 1021130067890 at bank 004; ") && statement.contains(" DR 20.00 transfer to 5550001 at bank 140"));
		// An amount far above the balance is refused with a low-balance reply.
		assertTrue(kofi("FundsTransferBank2", "AMOUNT", "99999", "ACCOUNT", "1021130067890").contains("balance is too low"));
	}

	@Test
	public void walletTransferPaysTheFeeOnceTheDaysFreeTransfersAreUsed() throws Exception {
		// Counts today's wallet transfers from this number already in the database, so the free
		// limit can be set relative to it.
		String done = Engine.query("GCB422", "select count(*) from m_wallet_transfer where mobile_no = ? and trx_date = CURRENT_DATE", "233241234567");
		Utils.property.setProperty("trf.fee.waiver.stop.active", "1");
		// Setting the limit to done + 1 leaves exactly one free transfer. For example, done 3
		// gives a limit of 4, so the first Bank2Wallet below is free and the second pays the fee.
		Utils.property.setProperty("trf.fee.waiver.stop.max.free", String.valueOf(Integer.parseInt(done) + 1));
		try {
			double before = balance();
			assertTrue(kofi("Bank2Wallet", "AMOUNT", "10", "WALLETNO", "0241234567", "WLTYPE", "300591").startsWith("Hi KOFI,  transfer to wallet 0241234567 at 300591 of GHS 10.00 was successful."));
			assertEquals(before - 10, balance(), 0.001);
			assertTrue(kofi("Bank2Wallet", "AMOUNT", "10", "WALLETNO", "0241234567", "WLTYPE", "300591").contains("of GHS 10.00 with fee GHS 1.00 was successful."));
			// The first transfer costs 10, and the second costs 10 plus a 1.00 fee, so the balance
			// ends at before − 21.
			assertEquals(before - 21, balance(), 0.001);
		} finally {
			// Runs even when an assertion fails, so later tests see the waiver check turned off.
			Utils.property.setProperty("trf.fee.waiver.stop.active", "0");
		}
		// Without MSISDN and profile fields, the terminator answers with the try-again message.
		assertEquals("You request cannot be processed at the moment. Please try again in a few minutes\n",
				Engine.call(T + "Bank2Wallet", "PIN", "4821", "AMOUNT", "10", "WALLETNO", "0241234567", "WLTYPE", "300591"));
	}

	@Test
	public void billPaymentSendsTheBouquetKeepsTheReceiptAndCatchesARepeat() throws Exception {
		// a refused payment has no reference: its reply is shown and no receipt is kept
		assertEquals(REFUSED, kofi("BillPayment2", "PIN", "0000", "AMOUNT", "50=COMPACT", "BILLERID", "BP100", "BILLERCHOICE", "DSTV"));
		// Once the refusal is shown, the same payment with the right PIN succeeds.
		String paid = kofi("BillPayment2", "AMOUNT", "50=COMPACT", "BILLERID", "BP100", "BILLERCHOICE", "DSTV");
		assertTrue(paid, paid.startsWith("Hi KOFI,  payment of DSTV bill BP100#COMPACT of GHS 50.00 was successful. Ref:"));
		// Keeps the text from "Ref:" to the end, trimmed, to match it in the receipt SMS and in
		// the duplicate reply.
		String ref = paid.substring(paid.indexOf("Ref:")).trim();
		assertTrue(Engine.lastSms("233241234567").matches("(?s)Bill Receipt\n.*\nDSTV\nBP100\n50=COMPACTGHS\n" + ref));
		// Repeating the same payment is caught as a possible duplicate, and the reply ends with
		// the first payment's reference.
		String again = kofi("BillPayment2", "AMOUNT", "50=COMPACT", "BILLERID", "BP100", "BILLERCHOICE", "DSTV");
		assertTrue(again, again.startsWith("Hi KOFI, Are you sure this is not a duplicate transaction") && again.endsWith(ref + "\n"));
	}

	@Test
	public void pinChangeIsConfirmedNumericAndSentBySms() throws Exception {
		String change = T + "ChanhePIN";
		String[] kofi = {"MSISDN", "233241234567***4", "OLDUSERACCT", "GCB-10*********45==Kofi==1", "OLDPIN"};
		// Changes 4821 to 1234, so kofi's default PIN is refused until the next call changes it
		// back; the other tests need 4821 restored.
		assertEquals("Hi KOFI,  your PIN was changed successfully.\n", Engine.call(change, concat(kofi, "4821", "NEWPIN", "1234", "CONFIRMNEWPIN", "1234")));
		assertEquals("Hi KOFI,  your PIN was changed successfully.", Engine.lastSms("233241234567"));
		assertEquals(REFUSED, kofi("AccountBalance2"));
		assertEquals("Hi KOFI,  your PIN was changed successfully.\n", Engine.call(change, concat(kofi, "1234", "NEWPIN", "4821", "CONFIRMNEWPIN", "4821")));
		// A confirmation that differs from the new PIN gives the settings' not-match message.
		assertEquals(Utils.property.getProperty("USSD_PIN_CONFIRM_NOTMATCH") + "\n", Engine.call(change, concat(kofi, "4821", "NEWPIN", "1234", "CONFIRMNEWPIN", "1235")));
		// A new PIN containing a letter gives the settings' not-numeric message.
		assertEquals(Utils.property.getProperty("USSD_PIN_NOT_NUM") + "\n", Engine.call(change, concat(kofi, "4821", "NEWPIN", "12a4", "CONFIRMNEWPIN", "12a4")));
	}

	static String[] concat(String[] head, String... tail) {
		// Arrays.copyOf pads with nulls up to the full length, and arraycopy then fills those
		// slots with the tail.
		String[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	@Test
	public void selfTopupGoesToTheNetworkOfTheNumber() throws Exception {
		double before = balance();
		// Captures everything logged through the root logger while the top-up runs, until the
		// appender is removed in finally.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			assertTrue(kofi("SelfTopup2", "AMOUNT", "5", "PROVIDER", "MTN").startsWith("Hi KOFI,  MTN airtime of GHS 5.00 was successful. Ref:"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		// the scrambled PIN stays out of the log
		assertFalse(log.toString().contains(Base64Encoder.encode(new AccessEncoder().getESACode("233241234567", "4821")).substring(0, 20)));
		assertEquals(before - 5, balance(), 0.001);
		// a ported line: the prefix says MTN, the request the network it moved to
		assertEquals("VODAFONE", SelfTopup2.getProviderByMobile("233241234567", "VODAFONE MOBILE"));
		// This number gives NA even though a network is named in the request.
		assertEquals("NA", SelfTopup2.getProviderByMobile("233991234567", "MTN"));
	}

	@Test
	public void schoolFeesArePaidOnceWithAReceiptBySms() throws Exception {
		// STUDENTDETAILS carries the record in the same ::-separated form that the school-fees
		// lookup returns as its option key.
		String[] fee = {"FEEAMOUNT", "200.00", "SCHOOLCODE", "ACCA", "STUDENTID", "ST1002", "STUDENTDETAILS", "1::ST1002::Kwame::Addo::200.00"};
		String paid = kofi("com.test.gcb.PaySchoolFees", fee);
		assertTrue(paid, paid.startsWith("Hi KOFI,  school fees of ACCA student ST1002 of GHS 200.00 was successful. Ref:"));
		String receipt = Engine.lastSms("233241234567");
		assertTrue(receipt, receipt.startsWith("Bill Receipt\nDate: ") && receipt.endsWith("\nBill: ACCA\nBill ID: ST1002\nAmount: 200.00GHS\n" + paid.substring(paid.indexOf("Ref:")).trim()));
		// A second payment of the same fee returns the settings' duplicate message, with the first
		// receipt put in place of <RECEIPT>.
		assertEquals(Utils.property.getProperty("BILL_DUPLICATE_MSG").replace("<RECEIPT>", receipt) + "\n", kofi("com.test.gcb.PaySchoolFees", fee));
	}

	@Test
	public void newUssdPinIsCreatedByEachVariant() throws Exception {
		String welcome = "Dear Ama, welcome to GCB USSD banking. Dial *422# to transact.\n";
		// The match record in the form that the card-database check returns as its first option
		// key.
		String ama = "1::6039550000067890::1::0::K1234::Ama::_FIDJ_51";
		String[] base = {"MSISDN", "233201112223***5", "NEWUSERACCT", "1021130067890"};
		assertEquals(welcome, Engine.call(ONB + "CreateNewUssdPIN", concat(base, "NEWPIN1", "2580", "NEWPIN2", "2580", "MATCH", ama)));
		// The alias is GCB- followed by Utils.mask(account, 2): the 13 digits keep 10 and 90
		// around 9 stars.
		assertEquals("GCB-10*********90", Engine.query("GCB422", "select alias from m_mobile_subscriber_card where id = 2"));
		// On the OTP route, the account and name come in OLDUSERACCT separated by |, in place of
		// NEWUSERACCT and MATCH.
		assertEquals(welcome, Engine.call(ONB + "CreateNewUssdPIN", "MSISDN", "233201112223***5", "NEWPIN1", "2580", "NEWPIN2", "2580", "OLDUSERACCT", "OTP_DELIVERED|1021130067890|Ama"));
		// Two differing PIN entries give the SMS-PIN message here.
		assertEquals("Dear Ama, your new PIN cannot be the PIN sent by SMS. Please try again.\n", Engine.call(ONB + "CreateNewUssdPIN", concat(base, "NEWPIN1", "2580", "NEWPIN2", "2581", "MATCH", ama)));
		assertEquals(Utils.property.getProperty("USSD_PIN_NOT_NUM") + "\n", Engine.call(ONB + "CreateNewUssdPIN", concat(base, "NEWPIN1", "25a0", "NEWPIN2", "25a0", "MATCH", ama)));
		// MobileGate answers "unsuccessful" for an account the number does not hold
		assertEquals("Dear Ama, your PIN could not be created at the moment. Please try again.\n",
				Engine.call(ONB + "CreateNewUssdPIN", "MSISDN", "233201112223***5", "NEWUSERACCT", "1021130012345", "NEWPIN1", "2580", "NEWPIN2", "2580", "MATCH", ama));

		// Common fields for the card variants; each call appends the SMS PIN and then the new PIN.
		String[] card = concat(base, "DOESMOBACCTMATCH", ama, "OLDUSERACCT", "GCB-10*********90==Ama==6039550000067890", "USERSMSPIN");
		// Each call uses the PIN the previous call set as its SMS PIN: 2580 becomes 3690, then
		// 3690 becomes 1470. That is why 3690 fails next, since the PIN is now 1470.
		assertEquals(welcome, Engine.call("com.test.gcb.ZCreateNewUssdPIN", concat(card, "2580", "USERNEWPINCREATN", "3690")));
		assertEquals(welcome, Engine.call(ONB + "CreateNewUssdPIN_DB", concat(card, "3690", "USERNEWPINCREATN", "1470")));
		assertEquals("Dear Ama, your PIN could not be created at the moment. Please try again.\n", Engine.call(ONB + "CreateNewUssdPIN_DB", concat(card, "3690", "USERNEWPINCREATN", "2470")));
		// A new PIN equal to the SMS PIN is refused.
		assertEquals("Dear Ama, your new PIN cannot be the PIN sent by SMS. Please try again.\n", Engine.call("com.test.gcb.ZCreateNewUssdPIN", concat(card, "1470", "USERNEWPINCREATN", "1470")));
		assertEquals(Utils.property.getProperty("USSD_PIN_NOT_NUM") + "\n", Engine.call(ONB + "CreateNewUssdPIN_DB", concat(card, "1470", "USERNEWPINCREATN", "14x0")));

		String z = "z.com.test.gcb.t.CreateNewUssdPIN";
		String[] yaw = {"MSISDN", "233551234567***5", "NEWUSEROLDPIN", "2468"};
		// An account that does not match this number gets the visit-a-branch reply.
		assertEquals("Your details do not match our record,\n Please visit the nearest GCB branch to regularise. Thank you\n",
				Engine.call(z, concat(yaw, "NEWUSERACCT", "1021130012345", "NEWUSERNEWPIN1", "9753", "NEWUSERNEWPIN2", "9753")));
		assertEquals("Your new PIN was not reconfirmed correctly, Please try again..\n", Engine.call(z, concat(yaw, "NEWUSERACCT", "1021130099999", "NEWUSERNEWPIN1", "9753", "NEWUSERNEWPIN2", "9754")));
		assertEquals("Welcome to GCBMobile. You upgraded successfully to the USSD Platform.\nDial *422# to perform Transactions..\n",
				Engine.call(z, concat(yaw, "NEWUSERACCT", "1021130099999", "NEWUSERNEWPIN1", "9753", "NEWUSERNEWPIN2", "9753")));
		// This variant stores the alias with the full account number, unmasked.
		assertEquals("GCB-1021130099999", Engine.query("GCB422", "select alias from m_mobile_subscriber_card where id = 3"));
	}
}
