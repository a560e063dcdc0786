// Stand-in for the mobile banking security library: the access code of a PIN is the hex SHA-256 of
// "<phone>:<pin>", so a gateway that knows the PIN can check it without the PIN being sent.
package com.velsalin.mobile.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AccessEncoder {

	public String getESACode(String phone, String pin) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((phone + ":" + pin).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
