/*
 * Finishes USSD onboarding by creating the customer's PIN and returning a JSON reply that holds
 * the screen text. processUssdRequest works out the account and first name, either from the MATCH
 * menu key or from the OTP_DELIVERED record kept in OLDUSERACCT. It checks that the two PIN
 * entries are equal and numeric, then creates the PIN through one of two back ends chosen by a
 * property. processUssdResponse later extracts the message text from that reply.
 */
package org.lorrinor.gcb422.ws.selfserv.onb;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

public class CreateNewUssdPIN extends UssdSessionTerminatorInterface {
	static Logger logger = Logger.getLogger(CreateNewUssdPIN.class);

	@Override
	public String processUssdRequest(String jsonReq) {
		HashMap<String, String> reply = new HashMap<String, String>();
		try {
			Gson gson = new Gson();
			Map<String, String> msgMap = gson.fromJson(jsonReq, Map.class);
			String msisdn = msgMap.get("MSISDN").split(Pattern.quote("***"))[0];
			String acct = msgMap.get("NEWUSERACCT") != null ? msgMap.get("NEWUSERACCT") : "";
			String newPIN1 = msgMap.get("NEWPIN1");
			String newPIN2 = msgMap.get("NEWPIN2");
			// The seven-part "xxx" fallback keeps acctRcd[5] valid when MATCH is absent.
			String[] acctRcd = msgMap.get("MATCH") != null ? msgMap.get("MATCH").split("::") : "xxx::xxx::xxx::xxx::xxx::xxx::xxx".split("::");
			String firstname = acctRcd[5];
			String cardNum = "";
			String maskedAlias = "";
			// On the OTP path the OTP_DELIVERED|account|firstname value overrides the account and
			// name taken above. For example, "OTP_DELIVERED|123|Ama" gives account "123" and name
			// "Ama".
			if (!(msgMap.get("OLDUSERACCT")==null)) {
			String alias = msgMap.get("OLDUSERACCT");
			if ((!(alias==null)) && (alias.startsWith("OTP_DELIVERED"))) {//use alias as criteria
			String[] otpRegDetails = alias.split("[|]");
			acct = otpRegDetails[1];
			firstname = otpRegDetails[2];
			 } 
		   }
			if (newPIN1.equals(newPIN2)) {
				if (isNumeric(newPIN2)) {
					// With ACTIVATE_USSDGATE_ENDPOINT set to "1", UssdGateWrapper both onboards
					// the customer and records them, so the local table update below is skipped
					// and treated as saved.
					boolean doneChange = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? UssdGateWrapper.onboardCust(msisdn, newPIN2, acct, firstname) : doMGPINCreation(newPIN2, msisdn, acct);
					if (doneChange) { 
						long startTime = System.currentTimeMillis();
						boolean newUserSaved = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? true : updateNewUssdUserRcd(msisdn, acct, firstname);
						if (newUserSaved) { 
							long endTime = System.currentTimeMillis();
							logger.info("->Time To Update MobileDB SX Reg Central:"+(endTime-startTime));
							// Every outcome uses error "00"; success and failure are told apart
							// only by the message, with "<NAME>" replaced by the first name.
							reply.put("error", "00"); reply.put("msg", Utils.property.getProperty("USSD_REG_SX_MSG").replaceAll("<NAME>", firstname));
							}
						else { 
							reply.put("error", "00"); reply.put("msg", Utils.property.getProperty("USSD_PINSX_BUT_RCD_NOTUPDATED").replaceAll("<NAME>", firstname));
						}
					} else {
						reply.put("error", "00"); reply.put("msg", Utils.property.getProperty("USSD_PINCHANGE_FAILED").replaceAll("<NAME>", firstname));
					}
				} else {
					reply.put("error", "00"); reply.put("msg", Utils.property.getProperty("USSD_PIN_NOT_NUM").replaceAll("<NAME>", firstname));
				}
			} else {
				reply.put("error", "00"); reply.put("msg", Utils.property.getProperty("USSD_SMS_PIN_CANNOT_BE_SAME").replaceAll("<NAME>", firstname));
			}
		} catch (Exception e) {
			logger.error(e,e);
			// A thrown exception still yields a well-formed reply, so processUssdResponse always
			// finds a msg field.
			reply.put("error", "00"); reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
		}
		return new Gson().toJson(reply, Map.class);
	}

	@Override
	public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {
		Gson gson = new Gson();
		Map<String, String> msgMap = gson.fromJson(messageToFormat, Map.class);
		return msgMap.get("msg");
	}
	
	private boolean isNumeric(String newPIN2) {
		boolean numeric = true;
		try {
			// Only the parse matters here; any text that Integer.parseInt rejects counts as
			// non-numeric.
			Integer.parseInt(newPIN2);
		} catch (Exception e) {
			numeric = false;
			logger.error(e,e);
		}
		return numeric;
	}


	private boolean doMGPINCreation(String newPIN, String mobile, String acctNo) {
		boolean pinDone = false;
		try {
			String timestamp = new SimpleDateFormat("MMddhhmm").format(new Date());//11131005
			// The mobile number, the account number and the fixed email are each only Base64
			// encoded, while the PIN is first passed through getESACode with the phone number.
			String otp = encryptData(mobile);
			String acctno = encryptData(acctNo);
			String enewpin = scramblePin(newPIN, mobile);
			String email = encryptData("info@bank.example");
			
			// The fields are space-separated inside one command string, which is then URL-encoded
			// whole so it can travel as the msg query parameter.
			String payload = String.format("?=ACCSYNCP*GCBSMS %s %s %s %s %s %s %s", otp, acctno, enewpin, "000000", "GCBMobile", timestamp, email);
			String encode = URLEncoder.encode(payload, "UTF-8");
			String url = GcbUssdProperties.getMobileGateUrl()+"?id="+mobile+"&msg="+encode;
			String pinRst = com.test.gcb.util.HttpPost.doRequest(url);
			// The check is case-insensitive and spans newlines; a word starting with "success"
			// anywhere counts, so "Status: SUCCESSFUL" passes. A null reply throws and leaves
			// pinDone false.
			if (pinRst.toLowerCase().matches("(?s).*\\bsuccess.*")) { pinDone = true;
				logger.info("doMG ACCSYNCP Creation()::"+mobile+"::[SUCCEEDED] MSG:["+pinRst+"]");
			} else {
				 pinDone = false; logger.info("doMG ACCSYNCP Creation()::"+mobile+"::[FAILED]");}
		} catch (Exception e) {
			logger.error(e,e);
		}
		return pinDone;
	}
	
	public String scramblePin(String initpin, String phoneNo) {
		String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
		return encryptData(keygen);
	}

	public String encryptData(String keygen) {
		return Base64Encoder.encode(keygen);
	}

	
	private boolean updateNewUssdUserRcd(String mn, String acctNo, String firstname) {
		java.sql.Connection con = null;
		java.sql.PreparedStatement ps = null;
		boolean updated = false;
		try {
			javax.sql.DataSource ds = DataPipe.setupDataSource("GCB422");
			con = ds.getConnection();
			// When no subscriber row exists, zero rows are updated and the method returns false,
			// which produces the "PIN set but record not updated" message.
			String sql = "update m_mobile_subscriber_card set alias=?, auth_by='V', request_byip= ?, modified = now() where subscriber_id = (select id from m_mobile_subscriber where mobile_no = ? and appid=68)";
				ps = con.prepareStatement(sql);
				// The alias is "GCB-" followed by the account number as masked by Utils.mask.
				ps.setString(1, "GCB-"+Utils.mask(acctNo, 2));
				ps.setString(2, firstname);
				ps.setString(3, mn);
				int rowCount = ps.executeUpdate();
				if (rowCount > 0) {updated = true; logger.info("updateNewUssdUserRcd-GCB()::"+mn+" Upgraded");}
				else 
				logger.info("updateNewUssdUserRcd-GCB()::"+mn+" Not Upgraded");
		} catch(Exception e) {
			logger.error(e,e);
		} finally {
			try {
				if (ps != null) ps.close(); if (con != null) con.close();
			} catch (Exception e) {}
		}
		return updated;
	}


}
