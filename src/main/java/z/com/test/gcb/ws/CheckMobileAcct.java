/*
 * Checks whether a USSD caller's mobile number and a submitted account number belong together by
 * sending a card query to a switch host and comparing the phone number derived from the reply.
 * processIntermediateAction parses the session JSON, checkCustMatch interprets the lookup, and
 * matchDetails makes the remote call, reducing any failure to NORESPONSE.
 */
package z.com.test.gcb.ws;

import com.velsalin.http.etc.HttpHost;
import com.velsalin.http.etc.TransCode;
import com.velsalin.http.etc.VCardRequest;
import com.velsalin.http.etc.XProcessor;
import com.velsalin.http.etc.XRequest;
import com.velsalin.http.etc.XResponse;
import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.Utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CheckMobileAcct extends UssdActionClassInterface {
	static Logger logger = Logger.getLogger(CheckMobileAcct.class);

	@Override
	public TreeMap<String, String> processIntermediateAction(String dataStr) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		try {
			Gson gson = new Gson();
			Map<String, String> data = gson.fromJson(dataStr, Map.class);
			// Only the text before a literal "***" is kept, so "233241234567***x" gives
			// "233241234567".
			String mobileNumber = data.get("MSISDN").split(Pattern.quote("***"))[0];
			String accountNumber = data.get("NEWUSERACCT");
			String reference = data.get("REFERENCE");

			long start = System.currentTimeMillis();
			String[] matchDetails = checkCustMatch(mobileNumber, accountNumber, reference);
			long end = System.currentTimeMillis();
			logger.info("->Time To Match GCB WS Phone-Account Check:" + (end - start));

			// A match yields one entry whose key joins "1" and the five detail fields with "::";
			// any exception is only logged, leaving the map empty.
			if (matchDetails[0].equals("true")) {
				map.put("1::" + matchDetails[1] + "::" + matchDetails[2] + "::" + matchDetails[3] + "::" + matchDetails[4] + "::"
						+ matchDetails[5] + "::_FIDJ_92", "Register Me");
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return map;
	}

	private String[] checkCustMatch(String mobileNO, String accountNo, String ref) {
		// Index 0 is the match flag; indexes 1 to 5 feed the menu key and stay single spaces when
		// nothing matches.
		String[] exist = new String[] { "false", " ", " ", " ", " ", " " };
		try {
			String details = matchDetails(mobileNO, accountNo, ref);
			if (details != null && !details.equals("NORESPONSE")) {
				String[] resParts = details.split("[|]");// MobileNo|CardNumber
				// Replaces the first character with 233, so "0241234567" becomes "233241234567";
				// the check below is an exact string comparison.
				String bankPhone = (resParts[0].startsWith("233")) ? resParts[0].trim() : "233" + resParts[0].substring(1).trim();
				if (mobileNO.equals(bankPhone)) {
					exist[0] = "true";
					exist[1] = "card_num";
					exist[2] = "default_pin";
					exist[3] = "change_pin";
					exist[4] = "card_pin";
					exist[5] = resParts[1];
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return exist;
	}

	private String matchDetails(String mn, String acct, String ref) {
		String respStr = "", beneficiary = "", responseCode = "-1";
		try {
			// Configured values override these defaults; a non-numeric port throws and ends as
			// NORESPONSE.
			String autoswitchIp = Utils.property.getProperty("AUTOSWITCH_IP", "172.16.30.6");
			String autoswitchPort = Utils.property.getProperty("AUTOSWITCH_PORT", "8080");
			XProcessor processor = new XProcessor();
			XRequest request = new XRequest();
			XResponse response = new XResponse();
			HttpHost host = new HttpHost();

			host.setServerAddress(autoswitchIp);
			host.setPort(Integer.parseInt(autoswitchPort));
			String secureKey = "YOUR_SECURE_KEY";
			host.setSecureKey(secureKey);
			VCardRequest vcardReq = new VCardRequest();
			vcardReq.setOtherReference(ref);
			String schemeCode = "004999095";
			vcardReq.setMobileNumber(mn);// phone number
			vcardReq.setAccountNumber(acct);// bankacct
			vcardReq.setRequestType(TransCode.CARDQUERY);
			vcardReq.setSchemeCode(schemeCode);

			VCardRequest vcardRs = processor.process(host, vcardReq);


			// Only response code 0 supplies a card number; every other code is recorded as "-1".
			if (vcardRs.getResponse() == 0) {
				beneficiary = vcardRs.getCardNumber();
				logger
				.info("AS mobile/acct check: " + acct + " RC:" + vcardRs.getResponse() + " Names: " + vcardRs.getFirstName()
						+ " " + vcardRs.getLastName());
			} else {
				logger.info("AS mobile/acct check: " + acct + " Failed With RC: " + vcardRs.getResponse());
				beneficiary = "-1";
			}

		} catch (Exception e) {
			logger.info(e);
		}
		
		logger.info("GCB Account Enquiry:" + beneficiary);
		// An empty value, left when the call threw, and "-1" both become NORESPONSE, which
		// checkCustMatch treats as no match.
		if (beneficiary.isEmpty() || beneficiary.equals("-1")) {
			respStr = "NORESPONSE";
		} else
			respStr = beneficiary;
		return respStr;
	}
}
