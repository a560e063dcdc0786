/*
 * Checks whether the caller's phone number and the account number they typed belong to the same
 * row of the e_cardholder table, then builds the next USSD screen. processIntermediateAction
 * parses the JSON request, times a call to checkCustMatch and branches on the first element of the
 * array it returns. On a match it either sends an OTP and parks the pending registration in
 * MsgStore, or offers two menu options whose keys carry the matched card fields. Without a match
 * it returns a not-matched message instead.
 */
package org.lorrinor.gcb422.ws.selfserv.onb;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.MsgStore;
import com.test.gcb.util.Utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CheckMobileAcct_DB extends UssdActionClassInterface {
	/**
	 * A throwaway instance is built during class initialisation so that the instance method doLog
	 * can supply the single shared logger.
	 */
	static Logger logger = new CheckMobileAcct_DB().doLog();
	private Logger doLog() {
		return getLogger("GCB422");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonData) {
		// The raw payload is logged only when DEBUG is "1"; otherwise it is masked as "***".
		logger.info("CheckMobileAcct:::Received:"+(Utils.property.getProperty("DEBUG", "0").equals("1") ? jsonData : "***"));
		TreeMap<String, String> result = new TreeMap<String, String>();
		try {
			Gson gson = new Gson();
			Map<String, String> msgMap = gson.fromJson(jsonData, Map.class);
			// Pattern.quote is needed because "*" is a regex metacharacter; index 0 is the part
			// before the first "***".
			String msisdn = msgMap.get("MSISDN").split(Pattern.quote("***"))[0];//MSISDN+Session
			String newUserAcct = msgMap.get("NEWUSERACCT");
			long startTime = System.currentTimeMillis();
			String[] matchResult = checkCustMatch(msisdn, newUserAcct);
			long endTime = System.currentTimeMillis();
			logger.info("->Time To Match Phone-Account Bank:"+(endTime-startTime));
			if (matchResult[0].equals("true")) {
				if (Utils.property.getProperty("onboarding.selfservice.otp.activate", "0").equals("1")) {
					boolean sent = Utils.sendViaOTPApi(msisdn, "004");//customerId:Scheme
					if (sent) {
						result.put("TMSG", Utils.property.getProperty("onboarding.selfservice.matched.record.msg")+"END");
						result.put("1", "");
						// CreateNewUssdPIN reads the same layout back from OLDUSERACCT: it splits
						// on "|" and takes the account from index 1 and the first name from index
						// 2.
						MsgStore.getInstance().add(msisdn, "OTP_DELIVERED"+"|"+newUserAcct+"|"+matchResult[5]);//stored Alias|accountNo|Name
					} else {
						result.put("TMSG", Utils.property.getProperty("onboarding.selfservice.send.otp.api.error.msg")+"END");
						result.put("1", "");
					}
				} else {
					// TreeMap sorting keeps option "1..." ahead of "2...". Split on "::", each key
					// yields seven parts with the first name at index 5, which is the index
					// CreateNewUssdPIN reads from MATCH.
					result.put("1"+"::"+matchResult[1]+"::"+matchResult[2]+"::"+matchResult[3]+"::"+matchResult[4]+"::"+matchResult[5]+"::_FIDJ_51", Utils.property.getProperty("USSD_MENUOPTION_1"));
					result.put("2"+"::"+matchResult[1]+"::"+matchResult[2]+"::"+matchResult[3]+"::"+matchResult[4]+"::"+matchResult[5]+"::_FIDJ_50", Utils.property.getProperty("USSD_MENUOPTION_2"));
				}
			} else {
				result.put("TMSG", Utils.property.getProperty("USSD_MOBILE_ACCT_NOT_MATCH"));
				result.put("1", "");
			}
		} catch(Exception e) {
			// Any failure, such as a missing MSISDN, leaves the map empty.
			logger.error(e,e);
		}
		
		return result;
	}
	
	private String[] checkCustMatch(String phoneNo, String acct) {
		java.sql.Connection con = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		// The single-space placeholders let callers index elements 1 to 5 without null checks when
		// nothing matches.
		String[] exist = new String[]{"false", " ", " ", " ", " "," "};
		try {
			javax.sql.DataSource ds = DataPipe.setupDataSource("GCB422BK");
			con = ds.getConnection();
			String sql = "select * from e_cardholder where phone = ? and card_account = ?";
				ps = con.prepareStatement(sql);
				ps.setString(1, phoneNo);
				ps.setString(2, acct);
				rs = ps.executeQuery();
				// Only the first matching row is used.
				if (rs.next()) { exist[0] = "true"; 
				exist[1] = rs.getString("card_num");
				exist[2] = rs.getString("default_pin");
				exist[3] = rs.getString("change_pin");
				exist[4] = rs.getString("card_pin");
				exist[5] = rs.getString("firstname");
				logger.info("checkCustMatch()::"+(Utils.property.getProperty("DEBUG", "0").equals("1") ? phoneNo+"/"+acct : "***")+" Match");}
				else 
				logger.info("checkCustMatch()::"+(Utils.property.getProperty("DEBUG", "0").equals("1") ? phoneNo+"/"+acct : "***")+" Do Not Match");
		} catch(Exception e) {
			logger.error(e,e);
		} finally {
			try {
				if (rs != null) rs.close(); if (ps != null) ps.close(); if (con != null) con.close();
			} catch (Exception e) {}
		}
		return exist;
	}

}
