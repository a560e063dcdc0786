/*
 * Checks the school-fees lookup. A student who is found gives a Proceed option whose key carries
 * the id, names and fee, and the message lists them with the GHC prefix. An unknown school or an
 * unknown student ends with a not-found message whose trailing marker tells the two cases apart.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SchoolFeesJobsTest {

	@Test
	public void studentOfAKnownSchoolIsFoundWithTheFee() throws Exception {
		// typed in lower case: the bank's databases compare text without regard to case
		assertEquals("1::ST1001::Esi::Asante::150.00 => Proceed\n2_FIDJ_999 => Exit\nTMSG => ST1001\nEsi\nAsante\nGHC150.00\n",
				Engine.call("com.test.gcb.RetrieveSchlFeesDetails", "MSISDN", "233241234567***3", "SCHOOLCODE", "acca", "STUDENTID", "st1001"));
		assertEquals("1 => \nTMSG => The school fees details could not be found. Please check and try again.INVALIDSCHOOLEND\n",
				Engine.call("com.test.gcb.RetrieveSchlFeesDetails", "MSISDN", "233241234567***3", "SCHOOLCODE", "NOPE", "STUDENTID", "ST1001"));
		assertEquals("1 => \nTMSG => The school fees details could not be found. Please check and try again.INVALIDSTUDENTEND\n",
				Engine.call("com.test.gcb.RetrieveSchlFeesDetails", "MSISDN", "233241234567***3", "SCHOOLCODE", "ACCA", "STUDENTID", "ST9999"));
	}
}
