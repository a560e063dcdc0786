// Stand-in for the USSD engine's base class of action classes (the engine is the host and is not here).
// The engine loads a subclass by name, hands it the session's fields as JSON and shows the options it returns.
package com.fnm.ussd.engine.util;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class UssdActionClassInterface {

	public abstract TreeMap<String, String> processIntermediateAction(String jsonData);

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
