// Stand-in for the USSD engine's part: reads lines "<class name> <json>" from standard input, creates that
// class as the engine does, calls it and prints the options (action classes) or the closing text (terminators).
package com.fnm.ussd.engine;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class UssdEngineExample {

	public static String call(String className, String json) throws Exception {
		Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
		if (plugin instanceof UssdActionClassInterface) {
			StringBuilder out = new StringBuilder();
			for (Map.Entry<String, String> option : ((UssdActionClassInterface) plugin).processIntermediateAction(json).entrySet()) {
				out.append(option.getKey()).append(" => ").append(option.getValue()).append('\n');
			}
			return out.toString();
		}
		UssdSessionTerminatorInterface terminator = (UssdSessionTerminatorInterface) plugin;
		return terminator.processUssdResponse("", terminator.processUssdRequest(json)) + "\n";
	}

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int space = line.indexOf(' ');
			System.out.println("== " + line.substring(0, space));
			System.out.print(call(line.substring(0, space), line.substring(space + 1).trim()));
		}
		// MsgStore's cleaner thread never ends, so the engine example ends the process itself
		System.exit(0);
	}
}
