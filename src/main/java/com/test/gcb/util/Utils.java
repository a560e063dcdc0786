package com.test.gcb.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Utils {
	static Logger log = Logger.getLogger(Utils.class);

	public static Properties property = new Properties();

	static {
		try (FileInputStream in = new FileInputStream(new File("cfg/gcbmenu.properties"))) {
			property.load(in);
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	// Keeps the first and last n characters and masks the rest, e.g. mask("1021130012345", 2) is "10*********45"
	public static String mask(String value, int n) {
		if (value == null || value.length() <= 2 * n) return value;
		return value.substring(0, n) + "*".repeat(value.length() - 2 * n) + value.substring(value.length() - n);
	}

	// Asks the OTP API to make an OTP for the number and send it to it by SMS
	public static boolean sendViaOTPApi(String msisdn, String scheme) {
		Map reply = otpApi("/send?msisdn=" + encode(msisdn) + "&scheme=" + encode(scheme));
		return reply != null && "00".equals(reply.get("status"));
	}

	// Gives VALID, <status>|<reason> when the OTP API refuses the OTP, or NORESPONSE when it does not answer
	public static String validateOtp(String msisdn, String otp) {
		Map reply = otpApi("/validate?msisdn=" + encode(msisdn) + "&otp=" + encode(otp));
		if (reply == null) return "NORESPONSE";
		return "00".equals(reply.get("status")) ? "VALID" : reply.get("status") + "|" + reply.get("reason");
	}

	// The OTP API's JSON reply, or null when it does not answer
	private static Map otpApi(String path) {
		try {
			String rslt = HttpPost.doRequest(property.getProperty("OTP_API_URL") + path);
			if (rslt != null && !rslt.trim().equals("")) return new Gson().fromJson(rslt, Map.class);
		} catch (Exception e) {
			log.error(e, e);
		}
		return null;
	}

	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
