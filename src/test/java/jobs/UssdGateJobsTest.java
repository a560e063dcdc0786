/*
 * Repeats the terminator flows with the UssdGate endpoint turned on, reusing kofi, balance, T,
 * ONB, REFUSED and concat from MobileGateJobsTest. It also calls UssdGateWrapper directly for
 * profiles and for the card and mobile-money transfers. @Before sets ACTIVATE_USSDGATE_ENDPOINT to
 * 1 in UssdGateWrapper.property and @After sets it back to 0, so the other tests see 0 whichever
 * order JUnit uses. Balance checks compare against a value read at each test's start, because
 * other tests move money on the same account.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

// The terminators with ACTIVATE_USSDGATE_ENDPOINT=1: through UssdGateWrapper to UssdGate
public class UssdGateJobsTest {

	/**
	 * The profile field that kofi sends: the alias and two more fields joined by ==.
	 */
	static final String KOFI = "GCB-10*********45==Kofi==1";

	@Before
	public void throughUssdGate() {
		UssdGateWrapper.property.setProperty("ACTIVATE_USSDGATE_ENDPOINT", "1");
	}

	@After
	public void backToMobileGate() {
		UssdGateWrapper.property.setProperty("ACTIVATE_USSDGATE_ENDPOINT", "0");
	}

	@Test
	public void balanceAndStatementAndARefusedPin() throws Exception {
		assertTrue(MobileGateJobsTest.kofi("AccountBalance2").matches("Hi KOFI,  the balance of account 1021130012345 is GHS \\d+\\.\\d\\d\\.\n"));
		assertTrue(MobileGateJobsTest.kofi("BankStatement2").startsWith("Hi KOFI,  last transactions of 1021130012345: "));
		// Passing PIN 1111 overrides kofi's default, and the statement is refused.
		assertEquals(MobileGateJobsTest.REFUSED, MobileGateJobsTest.kofi("BankStatement2", "PIN", "1111"));
		// a profile whose equals signs came through as escaped text
		assertTrue(UssdGateWrapper.statement("GCB-10*********45\\u003d\\u003dKofi\\u003d\\u003d1", "233241234567", "4821").startsWith("Hi, last transactions of 1021130012345: "));
	}

	@Test
	public void paymentsLeaveTheBalance() throws Exception {
		double before = MobileGateJobsTest.balance();
		assertTrue(MobileGateJobsTest.kofi("FundsTransferBank2", "AMOUNT", "10", "ACCOUNT", "1021130067890").startsWith("Hi KOFI,  transfer to 1021130067890 at bank 004 of GHS 10.00 was successful. Ref:"));
		assertTrue(MobileGateJobsTest.kofi("FundsTransferSavingsLoans2", "AMOUNT", "20", "ACCOUNT", "5550001", "SAVNLOANS", "140").contains("transfer to 5550001 at bank 140 of GHS 20.00 was successful."));
		assertTrue(MobileGateJobsTest.kofi("Bank2Wallet", "AMOUNT", "5", "WALLETNO", "0241234567", "WLTYPE", "300591").contains("transfer to wallet 0241234567 at 300591 of GHS 5.00 was successful."));
		// Here the bouquet is joined to the amount with | rather than the = used in the MobileGate
		// bill test.
		assertTrue(MobileGateJobsTest.kofi("BillPayment2", "AMOUNT", "30|COMPACT", "BILLERID", "UG100", "BILLERCHOICE", "DSTV").contains("payment of DSTV bill UG100#COMPACT of GHS 30.00 was successful."));
		assertTrue(MobileGateJobsTest.kofi("BillPayment2", "AMOUNT", "30", "BILLERID", "UG101", "BILLERCHOICE", "ECG").contains("payment of ECG bill UG101 of GHS 30.00 was successful."));
		// A lower-case provider name with a suffix is still accepted, and the reply shows the
		// network in upper case.
		assertTrue(MobileGateJobsTest.kofi("SelfTopup2", "AMOUNT", "5", "PROVIDER", "mtn gh").contains("MTN airtime for 233241234567 of GHS 5.00 was successful."));
		// The payments add up to 10 + 20 + 5 + 30 + 30 + 5 = 100.
		assertEquals(before - 100, MobileGateJobsTest.balance(), 0.001);
	}

	@Test
	public void pinChangeThroughUssdGate() throws Exception {
		String[] kofi = {"MSISDN", "233241234567***4", "OLDUSERACCT", KOFI, "OLDPIN"};
		String change = MobileGateJobsTest.T + "ChanhePIN";
		assertEquals("Hi KOFI,  your PIN was changed successfully.\n", Engine.call(change, MobileGateJobsTest.concat(kofi, "4821", "NEWPIN", "5555", "CONFIRMNEWPIN", "5555")));
		assertEquals(MobileGateJobsTest.REFUSED, MobileGateJobsTest.kofi("AccountBalance2"));
		// Restores PIN 4821, which kofi and the other tests send.
		assertEquals("Hi KOFI,  your PIN was changed successfully.\n", Engine.call(change, MobileGateJobsTest.concat(kofi, "5555", "NEWPIN", "4821", "CONFIRMNEWPIN", "4821")));
	}

	@Test
	public void onboardingCreatesThePinAtUssdGate() throws Exception {
		String create = MobileGateJobsTest.ONB + "CreateNewUssdPIN";
		assertEquals("Dear Ama, welcome to GCB USSD banking. Dial *422# to transact.\n",
				Engine.call(create, "MSISDN", "233201112223***5", "NEWUSERACCT", "1021130067890", "NEWPIN1", "2580", "NEWPIN2", "2580", "MATCH", "1::c::1::0::p::Ama::_FIDJ_51"));
		assertEquals("Dear Ama, your PIN could not be created at the moment. Please try again.\n",
				Engine.call(create, "MSISDN", "233201112223***5", "NEWUSERACCT", "1021130012345", "NEWPIN1", "2580", "NEWPIN2", "2580", "MATCH", "1::c::1::0::p::Ama::_FIDJ_51"));
	}

	@Test
	public void customerProfilesFromUssdGate() {
		// A known number gives one row of six fields, starting with the masked alias and ending
		// with the card number.
		ArrayList<String[]> rows = UssdGateWrapper.getCustRcd("233241234567");
		assertEquals(1, rows.size());
		assertArrayEquals(new String[] {"GCB-10*********45", "V", "1", "Kofi", "true", "6039550000012345"}, rows.get(0));
		rows = UssdGateWrapper.getCustRcd("233209999999");
		// An unknown number gives a row of five fields instead: a not-found text, a code and xxx
		// placeholders.
		assertArrayEquals(new String[] {"NO PROFILE FOUND FOR 233209999999", "E-1", "xxx", "xxx", "xxx"}, rows.get(0));
	}

	@Test
	public void moneyToCardAndFromMobileMoney() throws Exception {
		double before = MobileGateJobsTest.balance();
		assertTrue(UssdGateWrapper.moneyToCard(KOFI, "233241234567", "4821", "15", "1021130067890", "").startsWith("Hi, transfer to 1021130067890 at bank 004 of GHS 15.00 was successful. Ref:"));
		assertTrue(UssdGateWrapper.moneyFromMobileMoney(KOFI, "233241234567", "4821", "300591", "25", "1021130012345", "")
				.startsWith("Hi, GHS 25.00 from wallet 233241234567 at 300591 to account 1021130012345 was successful. Ref:"));
		// 15 goes out to another account and 25 comes in from the wallet, so the balance rises by
		// 10 net.
		assertEquals(before + 10, MobileGateJobsTest.balance(), 0.001);
		// The wrapper's refusal has no trailing newline, unlike terminator replies, which
		// UssdEngineExample ends with \n.
		assertEquals("Hi, the PIN you entered is wrong. Transaction refused.", UssdGateWrapper.moneyToCard(KOFI, "233241234567", "0000", "15", "1021130067890", ""));
	}
}
