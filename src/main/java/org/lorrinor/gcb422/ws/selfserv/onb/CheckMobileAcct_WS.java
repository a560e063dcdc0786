/*
 * Performs the same phone-to-account onboarding check as the database variant, but asks a remote
 * card switch instead of querying a table. processIntermediateAction parses the request, calls
 * checkCustMatch and, on a match, either sends an OTP and stores the pending registration in
 * MsgStore or offers a single registration option. checkCustMatch relies on matchDetails, which
 * sends a CARDQUERY request and collapses every failure into the string "NORESPONSE".
 * checkCustMatch then compares the phone number in the reply with the caller's own number before
 * it reports a match.
 */
package org.lorrinor.gcb422.ws.selfserv.onb;

import com.velsalin.http.etc.HttpHost;
import com.velsalin.http.etc.TransCode;
import com.velsalin.http.etc.VCardRequest;
import com.velsalin.http.etc.XProcessor;
import com.velsalin.http.etc.XRequest;
import com.velsalin.http.etc.XResponse;
import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.MsgStore;
import com.test.gcb.util.Utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CheckMobileAcct_WS extends UssdActionClassInterface {
	static Logger logger = Logger.getLogger(CheckMobileAcct_WS.class);

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonData) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		try {
			Gson gson = new Gson();
			Map<String, String> msgMap = gson.fromJson(jsonData, Map.class);
			String msisdn = msgMap.get("MSISDN").split(Pattern.quote("***"))[0];//MSISDN+Session
			String newUserAcct = msgMap.get("NEWUSERACCT");
			String ref = msgMap.get("REFERENCE");
			long startTime = System.currentTimeMillis();
			String[] matchResult = checkCustMatch(msisdn, newUserAcct, ref);
			long endTime = System.currentTimeMillis();
			logger.info("->Time To Match GCB WS Phone-Account Check:"+(endTime-startTime));
			// Index 0 becomes "true" only when the phone number returned by the switch equals the
			// caller's MSISDN.
			if (matchResult[0].equals("true")) {
				if (Utils.property.getProperty("onboarding.selfservice.otp.activate", "0").equals("1")) {
					boolean sent = Utils.sendViaOTPApi(msisdn, "004");//customerId:Scheme
					if (sent) {
						result.put("TMSG", Utils.property.getProperty("onboarding.selfservice.matched.record.msg")+"END");
						result.put("1", "");
						MsgStore.getInstance().add(msisdn, "OTP_DELIVERED"+"|"+newUserAcct+"|"+matchResult[5]);//stored Alias|accountNo|Name
					} else {
						result.put("TMSG", Utils.property.getProperty("onboarding.selfservice.send.otp.api.error.msg")+"END");
						result.put("1", "");
					}
				} else {
					// Only one option is offered here, and its key keeps the same "::" layout as
					// the database variant, so the first name sits at index 5.
					result.put("1"+"::"+matchResult[1]+"::"+matchResult[2]+"::"+matchResult[3]+"::"+matchResult[4]+"::"+matchResult[5]+"::_FIDJ_92", "Register Me");
				}
			} else {
				result.put("TMSG", Utils.property.getProperty("USSD_MOBILE_ACCT_NOT_MATCH"));
				result.put("1", "");
			}
		} catch(Exception e) {
			logger.error(e,e);
		}
		
		return result;
	}
	
	private String[] checkCustMatch(String phoneNo, String acct, String ref) {
		// The result keeps the database variant's six-slot shape, so both classes drive
		// processIntermediateAction identically.
		String[] exist = new String[]{"false", " ", " ", " ", " "," "};
		try {
			String details = matchDetails(phoneNo,acct,ref);
			if (!(details==null)) {
				if (!details.equals("NORESPONSE")) { 
					// The reply is split on "|". Part 0 is taken as the bank's phone number and
					// part 1 as the first name.
					String[] parts = details.split("[|]");//mn|firstname
					// A number without a 233 prefix has its first character replaced, so
					// "0201112222" becomes "233201112222" before it is compared with the caller's
					// MSISDN.
					String bankPhone = parts[0].startsWith("233") ? parts[0].trim() : "233"+parts[0].substring(1).trim();
					if (phoneNo.equals(bankPhone)) {
						exist[0] = "true";
						exist[1] = "card_num";
						exist[2] = "default_pin";
						exist[3] = "change_pin";
						exist[4] = "card_pin";
						exist[5] = parts[1];//firstname
					}
				} 
			}
		} catch(Exception e) {
			logger.error(e,e);
		}
		
		return exist;
	}
	
	private String matchDetails(String mn, String acct, String ref) {
		String respStr = "";
		String beneficiary = "";
		String responseCode = "-1";
		try {
			// The host and port come from properties and fall back to defaults; a port that does
			// not parse throws, is caught below and ends as "NORESPONSE".
			String autoswitch_ip = Utils.property.getProperty("AUTOSWITCH_IP", "172.16.30.6");
			String autoswitch_port = Utils.property.getProperty("AUTOSWITCH_PORT", "8080");

			XProcessor processor = new XProcessor();
			XRequest request = new XRequest();
			XResponse response = new XResponse();				
			
			HttpHost host = new HttpHost();
			host.setServerAddress(autoswitch_ip);
			host.setPort(Integer.parseInt(autoswitch_port));
			String key = "<SECURE_KEY>";
			host.setSecureKey(key);

			VCardRequest vcardReq = new VCardRequest();
			vcardReq.setOtherReference(ref);
			String schemeCode = "004999095";
			vcardReq.setMobileNumber(mn);
			vcardReq.setAccountNumber(acct);
			vcardReq.setRequestType(TransCode.CARDQUERY);
			vcardReq.setSchemeCode(schemeCode);

			VCardRequest vcardRs = processor.process(host, vcardReq);
			// A response code of 0 counts as success, and the card number from the reply becomes
			// the return value. Any other code is recorded as "-1".
			if (vcardRs.getResponse() == 0) {
				beneficiary = vcardRs.getCardNumber();
				logger.info("AS mobile/acct check: "+acct+" RC:"+vcardRs.getResponse()+" Names: "+vcardRs.getFirstName()+" "+vcardRs.getLastName());
			} else {
				logger.info("AS mobile/acct check: "+acct+" Failed With RC: "+vcardRs.getResponse());
				beneficiary ="-1";
			}
		} catch (Exception e) {
			logger.info(e);
		}
		logger.info("GCB Account Enquiry:" + beneficiary);
		// An exception leaves beneficiary empty, so a thrown error and a non-zero response code
		// both reach the caller as "NORESPONSE".
		if ((beneficiary.isEmpty()) || (beneficiary.equals("-1"))) {
			respStr = "NORESPONSE";
		} else {
			respStr = beneficiary;
		}
		return respStr;
	}

}
