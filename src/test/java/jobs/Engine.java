/*
 * Gives the tests three entry points. call turns alternating name/value arguments into a JSON
 * object and runs the named class through UssdEngineExample.call. lastSms finds the newest text
 * recorded for a mobile number. query reads one value from a named data source.
 */
package jobs;

import com.fnm.ussd.engine.UssdEngineExample;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandIns;

// Calls the classes as the engine example does, with the stand-ins started once for the whole run
public class Engine {

	static {
		// A failure here becomes ExceptionInInitializerError, so every later use of Engine in the
		// same JVM fails with NoClassDefFoundError.
		try {
			StandIns.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String call(String className, String... fields) throws Exception {
		// LinkedHashMap keeps the argument order in the JSON, and a repeated name overwrites the
		// earlier value. An odd number of arguments throws ArrayIndexOutOfBoundsException.
		Map<String, String> json = new LinkedHashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) json.put(fields[i], fields[i + 1]);
		return UssdEngineExample.call(className, new Gson().toJson(json));
	}

	public static String lastSms(String mobile) {
		// Holds the list's monitor while scanning backward from the newest entry. Each entry is
		// read as [mobile, text], and null is returned when the number has none.
		synchronized (StandIns.SMS) {
			for (int i = StandIns.SMS.size() - 1; i >= 0; i--) {
				if (StandIns.SMS.get(i)[0].equals(mobile)) return StandIns.SMS.get(i)[1];
			}
		}
		return null;
	}

	public static String query(String datasource, String sql, String... params) throws Exception {
		// Closes both the connection and the statement on return. Parameters are bound as strings
		// in order, and only the first column of the first row is returned, or null when there are
		// no rows.
		try (Connection con = DataPipe.setupDataSource(datasource).getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
