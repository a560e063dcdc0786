package jobs;

import static org.junit.Assert.assertEquals;

import com.fnm.ussd.engine.UssdEngineExample;

import org.junit.Test;

public class GreetingJobsTest {

	@Test
	public void fixedGreetingOfTheTestCheckExist() throws Exception {
		assertEquals("1 => Good day\n", UssdEngineExample.call("z.com.test.gcb.t.CheckExist", "{\"MSISDN\":\"233241234567***1\"}"));
	}
}
