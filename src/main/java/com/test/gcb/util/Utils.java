package com.test.gcb.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Utils {
	static Logger log = Logger.getLogger(Utils.class);

	public static Properties property = new Properties();

	static {
		try {
			property.load(new FileInputStream(new File("cfg/gcbmenu.properties")));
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
		try {
			String url = property.getProperty("OTP_API_URL") + "/send?msisdn=" + URLEncoder.encode(msisdn, "UTF-8") + "&scheme=" + URLEncoder.encode(scheme, "UTF-8");
			String rslt = HttpPost.doRequest(url);
			if (rslt != null && !rslt.trim().equals("")) {
				Map map = new Gson().fromJson(rslt, Map.class);
				return "00".equals(map.get("status"));
			}
		} catch (Exception e) {
			log.error(e, e);
		}
		return false;
	}

	// Gives VALID, <status>|<reason> when the OTP API refuses the OTP, or NORESPONSE when it does not answer
	public static String validateOtp(String msisdn, String otp) {
		try {
			String url = property.getProperty("OTP_API_URL") + "/validate?msisdn=" + URLEncoder.encode(msisdn, "UTF-8") + "&otp=" + URLEncoder.encode(String.valueOf(otp), "UTF-8");
			String rslt = HttpPost.doRequest(url);
			if (rslt != null && !rslt.trim().equals("")) {
				Map map = new Gson().fromJson(rslt, Map.class);
				return "00".equals(map.get("status")) ? "VALID" : map.get("status") + "|" + map.get("reason");
			}
		} catch (Exception e) {
			log.error(e, e);
		}
		return "NORESPONSE";
	}
}
