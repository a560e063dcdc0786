// Stand-in for the card switch client library: sends a card request to the switch at the host's address and
// port as an HTTP GET with the request's fields, and reads the switch's JSON reply into a request object.
package com.velsalin.http.etc;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class XProcessor {

	public VCardRequest process(HttpHost host, VCardRequest request) throws Exception {
		String url = "http://" + host.getServerAddress() + ":" + host.getPort() + "/switch/" + request.getRequestType()
				+ "?scheme=" + enc(request.getSchemeCode()) + "&mobile=" + enc(request.getMobileNumber())
				+ "&account=" + enc(request.getAccountNumber()) + "&reference=" + enc(request.getOtherReference());
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("X-Secure-Key", host.getSecureKey());
		try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(in, VCardRequest.class);
		}
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
}
