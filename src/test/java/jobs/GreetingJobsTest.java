/*
 * Checks two checker classes: one returns a fixed greeting, while the other greets a known caller
 * by name with a time-of-day word and returns no options for an unknown number.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GreetingJobsTest {

	@Test
	public void fixedGreetingOfTheTestCheckExist() throws Exception {
		assertEquals("1 => Good day\n", Engine.call("z.com.test.gcb.t.CheckExist", "MSISDN", "233241234567***1"));
	}

	@Test
	public void registeredCallerIsGreetedByTheNameFromAccountVerify() throws Exception {
		String options = Engine.call("com.test.gcb.CheckExist", "MSISDN", "233241234567***1");
		assertTrue(options, options.matches("(?s)1 => Logged in @ \n.*\nGood (Morning|Afternoon|Evening), KOFI MENSAH\n\nSelect 1 to proceed\n\n"));
		assertEquals("", Engine.call("com.test.gcb.CheckExist", "MSISDN", "233209999999***1"));
	}
}
