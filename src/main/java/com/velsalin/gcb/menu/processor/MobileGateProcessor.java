/*
 * Each public method builds a space-separated command holding the application id and the account
 * alias. It then hands the command to doRequest, which appends the PIN scrambled together with the
 * mobile number and URL-encodes the whole message. The message is sent to the configured URL with
 * the mobile number as id, and the reply text is returned unchanged. An exception is logged and
 * gives an empty string, so callers should treat "" as no answer.
 */
package com.velsalin.gcb.menu.processor;

import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.test.gcb.util.HttpPost;

import java.net.URLEncoder;

import org.apache.log4j.Logger;

// Sends the balance, statement and bank transfer requests to MobileGate and returns its reply
public class MobileGateProcessor {

	private Logger logger;

	public MobileGateProcessor(Logger logger) {
		this.logger = logger;
	}

	public String doBalance(String alias, String mobile, String pin) {
		return doRequest(mobile, String.format("?=B*%s %s CA", GcbUssdProperties.getAppId(), alias), pin);
	}

	public String doStatement(String alias, String mobile, String pin) {
		return doRequest(mobile, String.format("?=L*%s %s CA", GcbUssdProperties.getAppId(), alias), pin);
	}

	public String doFundsTransferToBank(String amount, String sourceMobile, String destAcct, String bankCode, String alias, String mobile, String pin) {
		return doRequest(mobile, String.format("?=TAM*%s %s CA %s %s %s", GcbUssdProperties.getAppId(), alias, bankCode, destAcct, amount), pin);
	}

	// the scrambled PIN goes last, after the request's fields
	private String doRequest(String mobile, String fields, String pin) {
		// Starts empty, so an exception thrown while building or sending gives "" to the caller.
		String rst = "";
		try {
			// Only the fields are logged here, because the scrambled PIN is appended after this
			// step and stays out of this log line.
			logger.info("MobileGate Payload >>>" + fields + " ***");
			// For example, fields "?=B*APP ALIAS CA" become "?=B*APP ALIAS CA <scrambled>" before
			// encoding, with the PIN as the last space-separated field.
			String encode = URLEncoder.encode(fields + " " + scramblePin(pin, mobile), "UTF-8");
			String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + URLEncoder.encode(mobile, "UTF-8") + "&msg=" + encode;
			rst = HttpPost.doRequest(url);
			logger.info("MobileGate Result: " + rst);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return rst;
	}

	/**
	 * Passes the phone number and the PIN to AccessEncoder, then Base64-encodes the code it
	 * returns.
	 */
	private String scramblePin(String initpin, String phoneNo) {
		String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
		return Base64Encoder.encode(keygen);
	}
}
