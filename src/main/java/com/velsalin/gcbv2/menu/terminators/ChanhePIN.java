/*
 * Handles the last step of a USSD PIN change. processUssdRequest parses the engine's JSON and
 * checks that the new PIN matches its confirmation and parses as an integer. It then sends the
 * change through UssdGateWrapper or through doMGPINChangeRequest, chosen by the
 * ACTIVATE_USSDGATE_ENDPOINT property. The reply is prefixed with the upper-cased first name,
 * texted to the caller and returned as JSON with "error" and "msg" keys, which processUssdResponse
 * unpacks; scramblePin and encryptData prepare PINs for the HTTP path.
 */
package com.velsalin.gcbv2.menu.terminators;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

public class ChanhePIN extends UssdSessionTerminatorInterface {
	/**
	 * Class initialisation builds a throwaway instance only to reach the inherited getLogger.
	 */
	static Logger logger = new ChanhePIN().doLog();

	private Logger doLog() {
		return getLogger("GCB422");
	}

	@Override
	public String processUssdRequest(String jsonReq) {

		// Unless DEBUG is "1" the raw request, which carries PINs, is masked as "***"; a missing
		// DEBUG property throws here, outside the try block.
		logger.info("ChanhePIN:::Received:"+ (!Utils.property.getProperty("DEBUG").equals("1") ? "***": jsonReq));

		String rMsg = "";
		HashMap<String, String> reply = new HashMap<String, String>();
		try {
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);

			// Only the part before the first literal "***" is kept, so "233201234567***x" gives
			// "233201234567".
			String mobile = map.get("MSISDN").split(Pattern.quote("***"))[0];
			String oldPIN = map.get("OLDPIN");
			String newPIN = map.get("NEWPIN");
			String confirmNewPIN = map.get("CONFIRMNEWPIN");
			String oldUserAcct = map.get("OLDUSERACCT");
			
			// aliasUG keeps the whole "account==name" value for the gateway call, while the split
			// below leaves the bare account for the HTTP path.
			String aliasUG = oldUserAcct;
			String fname = "";

			if (oldUserAcct.indexOf("==") > -1) {
				String[] uDetails = oldUserAcct.split("==");
				oldUserAcct = uDetails[0];
				fname = uDetails[1];
			}
			
			// Only this comparison trims; isNumeric gets the untrimmed value, so " 1234" matches
			// "1234" here but then fails the numeric check.
			if (newPIN.trim().equals(confirmNewPIN.trim())) {
				if (this.isNumeric(confirmNewPIN)) {
					
					// "1" routes to UssdGateWrapper with the full alias; any other value uses the
					// HTTP request with the stripped account.
					String result = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1")? UssdGateWrapper.pinChange(aliasUG, mobile, oldPIN, confirmNewPIN) 
							: doMGPINChangeRequest(oldPIN, confirmNewPIN, mobile, oldUserAcct);
					
					if (result != null && !result.trim().equals("")) {
						// For name "abc", "Hi, done" becomes "Hi ABC,  done", and any other
						// non-empty reply gets "Hi ABC, " in front; an empty reply sends no SMS.
						if(result.startsWith("Hi,")){
							result = result.replaceFirst("Hi,", "Hi "+ fname.toUpperCase()+", ");
						}else{
							result = "Hi "+fname.toUpperCase()+", "+ result;
						}
						boolean sent = HttpPost.sendSMS(mobile, result);
						logger.info("Pin Change SMS Result-> " + sent);						
					}
					
					// Every branch reports "00", so the outcome travels only in the message text.
					reply.put("error", "00");
					reply.put("msg", result);
				} else {
					reply.put("error", "00");
					reply.put("msg", Utils.property.getProperty("USSD_PIN_NOT_NUM"));
				}
			} else {
				reply.put("error", "00");
				reply.put("msg",Utils.property.getProperty("USSD_PIN_CONFIRM_NOTMATCH"));
			}
		} catch (Exception e) {
			// After any exception reply is still empty, so the method returns "{}".
			logger.error(rMsg, e);
		}

		rMsg = new Gson().toJson(reply, Map.class);

		return rMsg;
	}
	
	@Override
	public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {
		Gson gson = new Gson();
		Map<String,String> map = gson.fromJson(messageToFormat, Map.class);
		return map.get("msg");
	}

	/**
	 * Integer.parseInt decides: "0123" and "-5" pass, while "12a4", null and out-of-range values
	 * such as "9999999999" fail and are logged.
	 */
	private boolean isNumeric(String value) {
		boolean numeric = true;
		try {
			Integer.parseInt(value);
		} catch (Exception e) {
			numeric = false;
			logger.error(e, e);
		}
		return numeric;
	}
	
	/**
	 * Returns the gateway's raw reply, or "" if scrambling, encoding or the request throws.
	 */
	private String doMGPINChangeRequest(String oldPIN, String newPIN, String mobile, String oldUserAcct) {
		String pinDone = "";
		try {
			String encryptedOldPin = scramblePin(oldPIN, mobile);
			String encryptedNewPin = scramblePin(newPIN, mobile);

			// Both PINs go out only in scrambled form; the payload and the mobile are URL-encoded
			// separately as the msg and id parameters.
			String payload = String.format("?=CP*GCBSMS %s CA %s %s",
					oldUserAcct, encryptedOldPin, encryptedNewPin);
			String encode = URLEncoder.encode(payload, "UTF-8");
			String url = GcbUssdProperties.getMobileGateUrl() + "?id="
					+ URLEncoder.encode(mobile, "UTF-8") + "&msg=" + encode;

			pinDone = HttpPost.doRequest(url);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return pinDone;
	}
	
	/**
	 * Passes phone and PIN to AccessEncoder.getESACode, then Base64-encodes that code through
	 * encryptData.
	 */
	public String scramblePin(String initpin, String phoneNo) {
		String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
		return encryptData(keygen);
	}

	public String encryptData(String keygen) {
		return Base64Encoder.encode(keygen);
	}

}
