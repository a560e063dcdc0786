// Stand-in for the mobile banking security library's Base64 helper; hands on to java.util.Base64.
package com.velsalin.mobile.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
