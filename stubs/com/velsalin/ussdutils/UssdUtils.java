// Stand-in for the USSD utility library: mobile numbers in the 233 form, and an HTTP POST of a URL.
package com.velsalin.ussdutils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UssdUtils {

	public static String formatMobile(String mobile) {
		String digits = mobile.replaceAll("\\D", "");
		if (digits.startsWith("00")) return digits.substring(2);
		if (digits.startsWith("0")) return "233" + digits.substring(1);
		return digits;
	}

	public static String postHttpRequest(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.getOutputStream().close();
			try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return body.toString(StandardCharsets.UTF_8).trim();
			}
		} catch (Exception e) {
			return "";
		}
	}
}
