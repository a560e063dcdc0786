/*
 * Checks the replies of the account-name lookup through Engine.call. A known account or wallet
 * gives a Proceed option whose key carries the number and the name. An unknown one gives Proceed
 * with a blank name, or only Exit for the wallet type in the second case.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// RetrieveDestAcctNameInfo asks VASGate for the name of a destination account or wallet
public class AccountNameJobsTest {

	static final String CLASS = "com.test.gcb.RetrieveDestAcctNameInfo";

	@Test
	public void nameOfAnAccountOrWallet() throws Exception {
		assertEquals("1::1021130067890::AMA OWUSU => Proceed\n2_FIDJ_999 => Exit\nTMSG => 1021130067890~AMA OWUSU~~\n",
				Engine.call(CLASS, "MSISDN", "233241234567***6", "REFERENCE", "N1", "ACCOUNT", "1021130067890"));
		assertEquals("1::0241234567::KOFI MENSAH => Proceed\n2_FIDJ_999 => Exit\nTMSG => 0241234567~KOFI MENSAH~~\n",
				Engine.call(CLASS, "MSISDN", "233201112223***6", "REFERENCE", "N2", "WALLETNO", "0241234567", "WLTYPE", "300591"));
	}

	@Test
	public void unknownAccountMayProceedUnlessItsBankForcesTheEnd() throws Exception {
		// An unknown account still offers Proceed, but with a blank name and a warning in the
		// message.
		assertEquals("1::999:: " + " => Proceed\n2_FIDJ_999 => Exit\nTMSG => 999~Account name could not be retrieved. Sure of Account? ~~\n",
				Engine.call(CLASS, "MSISDN", "233241234567***6", "REFERENCE", "N3", "DESTACCOUNT", "999"));
		// For this wallet number and type no Proceed option appears, only Exit and a request for
		// valid details.
		assertEquals("0_FIDJ_999 => Exit\nTMSG => 0209999999~Account name could not be retrieved to proceed. Please provide a valid detail. ~~\n",
				Engine.call(CLASS, "MSISDN", "233241234567***6", "REFERENCE", "N4", "WALLETNO", "0209999999", "WLTYPE", "300311"));
	}
}
