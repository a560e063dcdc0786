/*
 * Walks the onboarding checks in turn: matching a number to an account in the card database or at
 * the card switch, the optional OTP step, checking the PIN sent by SMS, and resetting a forgotten
 * or missed PIN. Replies are compared as Engine.call prints them, option key then => then text.
 * Where a step changes state, the test then reads the database or the last SMS to see the effect.
 * One test turns OTP on, and the @After method turns it off after every test.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.test.gcb.util.Utils;

import org.junit.After;
import org.junit.Test;

public class OnboardingJobsTest {

	/**
	 * The first option key of the card-database check; the PIN tests pass it as DOESMOBACCTMATCH.
	 */
	static final String AMA_MATCH = "1::6039550000067890::1::0::K1234::Ama::_FIDJ_51";
	/**
	 * Built from the settings when the class loads, so it follows whatever message the file holds.
	 */
	static final String NOT_MATCH = "1 => \nTMSG => " + Utils.property.getProperty("USSD_MOBILE_ACCT_NOT_MATCH") + "\n";

	@After
	public void otpOff() {
		// Runs after every test, so a failed OTP test does not leave OTP on for the rest of the
		// run.
		Utils.property.setProperty("onboarding.selfservice.otp.activate", "0");
	}

	@Test
	public void phoneAndAccountMatchInTheCardDatabase() throws Exception {
		assertEquals("1::6039550000067890::1::0::K1234::Ama::_FIDJ_51 => Use the PIN sent by SMS\n"
				+ "2::6039550000067890::1::0::K1234::Ama::_FIDJ_50 => Send me my PIN by SMS\n",
				Engine.call("org.lorrinor.gcb422.ws.selfserv.onb.CheckMobileAcct_DB", "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130067890"));
		assertEquals(NOT_MATCH, Engine.call("org.lorrinor.gcb422.ws.selfserv.onb.CheckMobileAcct_DB", "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130012345"));
	}

	@Test
	public void phoneAndAccountMatchAtTheCardSwitch() throws Exception {
		// The switch check returns a key made of literal field names rather than card values.
		String registerMe = "1::card_num::default_pin::change_pin::card_pin::Ama::_FIDJ_92 => Register Me\n";
		assertEquals(registerMe, Engine.call("org.lorrinor.gcb422.ws.selfserv.onb.CheckMobileAcct_WS", "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130067890", "REFERENCE", "R1"));
		assertEquals(NOT_MATCH, Engine.call("org.lorrinor.gcb422.ws.selfserv.onb.CheckMobileAcct_WS", "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130012345", "REFERENCE", "R1"));
		assertEquals(registerMe, Engine.call("z.com.test.gcb.ws.CheckMobileAcct", "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130067890", "REFERENCE", "R1"));
		// For this account, the z.com.test.gcb.ws variant returns no options at all.
		assertEquals("", Engine.call("z.com.test.gcb.ws.CheckMobileAcct", "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130000000", "REFERENCE", "R1"));
	}

	@Test
	public void matchedCustomerGetsAnOtpThatIsValidOnce() throws Exception {
		Utils.property.setProperty("onboarding.selfservice.otp.activate", "1");
		String sent = "1 => \nTMSG => " + Utils.property.getProperty("onboarding.selfservice.matched.record.msg") + "END\n";
		// Runs the same OTP sequence for both checks, and each check sends a fresh OTP to the
		// number.
		for (String check : new String[] {"CheckMobileAcct_DB", "CheckMobileAcct_WS"}) {
			assertEquals(sent, Engine.call("org.lorrinor.gcb422.ws.selfserv.onb." + check, "MSISDN", "233201112223***2", "NEWUSERACCT", "1021130067890", "REFERENCE", "R2"));
			// Keeping only the digits of the SMS leaves the OTP.
			String otp = Engine.lastSms("233201112223").replaceAll("\\D", "");
			String validate = "org.lorrinor.gcb422.ws.selfserv.onb.ValidateRegOTP";
			// Prefixing x makes the OTP wrong, and the API's reason appears in the message.
			assertEquals("1 => \nTMSG => The provided OTP is invalid. Reason: OTP does not match.END\n", Engine.call(validate, "MSISDN", "233201112223***2", "REGOTP", "x" + otp));
			assertEquals("OTP=" + otp + "_FIDJ_60 => OTP validated successfully\n", Engine.call(validate, "MSISDN", "233201112223***2", "REGOTP", otp));
			// Validating the same OTP a second time fails, so each OTP is valid once.
			assertTrue(Engine.call(validate, "MSISDN", "233201112223***2", "REGOTP", otp).contains("invalid. Reason: No OTP was sent"));
		}
	}

	@Test
	public void smsPinIsCheckedAndAWrongOneResetsTheCardAndResendsIt() throws Exception {
		assertEquals("VALIDPININREG_FIDJ_53 => \n", Engine.call("com.test.gcb.KnowPINVerify", "MSISDN", "233201112223***2", "USERSMSPIN", "1357", "DOESMOBACCTMATCH", AMA_MATCH));
		// A wrong SMS PIN resets the card and sends the PIN again.
		assertEquals("1 => \nTMSG => Dear Ama, the PIN you entered is wrong. Your PIN has been sent to you again by SMS.END\n",
				Engine.call("com.test.gcb.KnowPINVerify", "MSISDN", "233201112223***2", "USERSMSPIN", "1111", "DOESMOBACCTMATCH", AMA_MATCH));
		// After the wrong PIN, the card's control id in the card database reads NEWUSSD.
		assertEquals("NEWUSSD", Engine.query("GCB422BK", "select control_id from e_cardholder where card_num = ?", "6039550000067890"));
		assertTrue(Engine.lastSms("233201112223").contains("your GCB USSD PIN is 1357."));
	}

	@Test
	public void forgottenOrMissedPinIsResetAndSentBySms() throws Exception {
		// Yaw's card PIN is in the plain encoding, so the card-keyed decode fails and the plain one is used
		String yaw = "1::6039550000099999::1::1::P9135::Yaw::_FIDJ_50";
		assertEquals("1 => \nTMSG => Dear Yaw, your PIN has been sent to you by SMS. Dial *422# to continue.\n",
				Engine.call("com.test.gcb.ForgotUserPINResetNDispatchPIN", "MSISDN", "233551234567***2", "DOESMOBACCTMATCH", yaw));
		assertTrue(Engine.lastSms("233551234567").contains("your GCB USSD PIN is 2468."));
		assertEquals("Dear Yaw, your PIN has been sent to you by SMS. Dial *422# to continue.\n",
				Engine.call("com.test.gcb.MissedUserPINResetNDispatchPIN", "MSISDN", "233551234567***2", "DOESMOBACCTMATCH", yaw));
		assertEquals("NEWUSSD", Engine.query("GCB422BK", "select control_id from e_cardholder where card_num = ?", "6039550000099999"));
		// A card number absent from the card database cannot be reset.
		assertEquals("Dear Yaw, we could not reset your record. Please try again later.\n",
				Engine.call("com.test.gcb.MissedUserPINResetNDispatchPIN", "MSISDN", "233551234567***2", "DOESMOBACCTMATCH", yaw.replace("6039550000099999", "6039550000000000")));
	}
}
