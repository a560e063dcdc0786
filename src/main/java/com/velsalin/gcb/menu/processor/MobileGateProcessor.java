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
		return doRequest(mobile, String.format("?=B*%s %s CA %s", GcbUssdProperties.getAppId(), alias, "%s"), pin);
	}

	public String doStatement(String alias, String mobile, String pin) {
		return doRequest(mobile, String.format("?=L*%s %s CA %s", GcbUssdProperties.getAppId(), alias, "%s"), pin);
	}

	public String doFundsTransferToBank(String amount, String sourceMobile, String destAcct, String bankCode, String alias, String mobile, String pin) {
		return doRequest(mobile, String.format("?=TAM*%s %s CA %s %s %s %s", GcbUssdProperties.getAppId(), alias, bankCode, destAcct, amount, "%s"), pin);
	}

	// payload carries %s where the scrambled PIN goes
	private String doRequest(String mobile, String payload, String pin) {
		String rst = "";
		try {
			logger.info("MobileGate Payload >>>" + String.format(payload, "***"));
			String encode = URLEncoder.encode(String.format(payload, scramblePin(pin, mobile)), "UTF-8");
			String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + URLEncoder.encode(mobile, "UTF-8") + "&msg=" + encode;
			rst = HttpPost.doRequest(url);
			logger.info("MobileGate Result: " + rst);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return rst;
	}

	private String scramblePin(String initpin, String phoneNo) {
		String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
		return Base64Encoder.encode(keygen);
	}
}
