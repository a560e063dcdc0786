// Stand-in for the USSD engine's base class of session terminators (the engine is the host and is not here).
// The engine calls processUssdRequest with the session's fields as JSON and ends the session with the text
// that processUssdResponse makes of its result.
package com.fnm.ussd.engine.util;

import org.apache.log4j.Logger;

public abstract class UssdSessionTerminatorInterface {

	public abstract String processUssdRequest(String jsonData);

	public abstract String processUssdResponse(String responseMessageFormatter, String messageToFormat);

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
