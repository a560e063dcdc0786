/*
 * Handles the USSD step that sets a new PIN. processUssdRequest parses the JSON session map and
 * rejects a new PIN equal to the SMS PIN or not parseable as an int. It then sends a PIN-change
 * command to the mobile gateway, with both PINs scrambled against the mobile number, and on
 * gateway success updates the subscriber's card row in the database. Each outcome becomes a JSON
 * reply whose msg comes from a property with <NAME> replaced by the first name, and
 * processUssdResponse later pulls that msg back out.
 */
package com.test.gcb;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import ecard.E_SECURE;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ZCreateNewUssdPIN extends UssdSessionTerminatorInterface{
	static Logger log = new ZCreateNewUssdPIN().doLog();
	private Logger doLog() {
		return getLogger("GCB422");
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		// The raw request, which holds PINs, is logged only when the DEBUG property is "1";
		// otherwise "***" is written.
		log.info("CreateNewUssdPIN:::Received:"+(Utils.property.getProperty("DEBUG").equals("1")?jsonReq:"***"));
		HashMap<String,String> reply = new HashMap<String,String>();
		try{
			Gson gson = new Gson();
			Map<String,String> map = gson.fromJson(jsonReq, Map.class);
			// Pattern.quote is needed because * is a regex metacharacter; "12345***x" yields
			// "12345".
			String mobileNo = map.get("MSISDN").split(Pattern.quote("***"))[0];
			String acctNo = map.get("NEWUSERACCT");
			String oldSMSPIN = map.get("USERSMSPIN");
			String newPIN2 = map.get("USERNEWPINCREATN");
			// The match record is "::"-delimited and field 5 is the first name, so it needs at
			// least six fields; fewer throw, and the catch below sends the generic retry message.
			String [] acctRcd = map.get("DOESMOBACCTMATCH").split("::");
			String firstname = acctRcd[5];
			String alias = map.get("OLDUSERACCT");
			String cardNum = "";
			String maskedAlias = "";
			// OLDUSERACCT of the form "masked==x==card" gives the masked alias from part 0 and the
			// card number from part 2; without "==" both stay empty strings.
			if(alias.indexOf("==")>-1){
				String [] uDetails = alias.split("==");
				cardNum = uDetails[2];
				maskedAlias = uDetails[0];
			}
			// Checks run in this order, and the database is touched only after the gateway accepts
			// the change; a failed update then still reports the PIN change, with a separate
			// message.
			if(!newPIN2.equals(oldSMSPIN)){
				if(isNumeric(newPIN2)){
					if(doMGPINChangeRequest(oldSMSPIN,newPIN2,mobileNo,maskedAlias)){
						long startTime = System.currentTimeMillis();
						if(updateNewUssdUserRcd(mobileNo,acctNo,firstname,cardNum)){
							long endTime = System.currentTimeMillis();
							log.info("->Time To Update MobileDB SX Reg Central:"+(endTime-startTime));
							// Every branch, including the catch, sets error to "00", so callers
							// tell outcomes apart only by the msg text.
							reply.put("error","00");
							reply.put("msg", Utils.property.getProperty("USSD_REG_SX_MSG").replaceAll("<NAME>",firstname));
						}else{
							reply.put("error", "00");
							reply.put("msg", Utils.property.getProperty("USSD_PINSX_BUT_RCD_NOTUPDATED").replaceAll("<NAME>",firstname));
						}
					}else{
						reply.put("error", "00");
						reply.put("msg", Utils.property.getProperty("USSD_PINCHANGE_FAILED").replaceAll("<NAME>",firstname));
					}
				}else{
					reply.put("error", "00");
					reply.put("msg", Utils.property.getProperty("USSD_PIN_NOT_NUM").replaceAll("<NAME>",firstname));
				}
			}else{
				reply.put("error", "00");
				reply.put("msg", Utils.property.getProperty("USSD_SMS_PIN_CANNOT_BE_SAME").replaceAll("<NAME>",firstname));
			}
		}catch(Exception e){
			log.error(e,e);
			reply.put("error", "00");
			reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
		}
		return new Gson().toJson(reply, Map.class);
	}

	@Override
	public String processUssdResponse(String responseMessageFormatter,
			String messageToFormat) {

		// The formatter argument is not used; the text shown is the msg field of the JSON built by
		// processUssdRequest.
		Gson gson = new Gson();
		Map<String,String> map = gson.fromJson(messageToFormat, Map.class);
		return map.get("msg");
	}

	@SuppressWarnings("unused")
	private boolean verifyMatch(String phoneNo,String acctNo) {
		boolean match=false;
		try{
			Gson gson = new Gson();
			String url = "http://accountverify.example:7777/GCBAccountVerify/account/verify?account="+acctNo+"&phone="+phoneNo+"&isverify=true";
			String result =  HttpPost.doRequest(url);
			if(result!=null && !result.trim().equals("")){
				Map<String,String> map = gson.fromJson(result, Map.class);
				if(map.get("status").equals("00")){
					match=true;
					log.info("verifyMatch()::"+phoneNo+"::[TRUE]");
				}else{
					log.info("verifyMatch()::"+phoneNo+"::[FALSE]");
				}
			}
		}catch(Exception e){
			log.error(e,e);
		}
		return match;
	}
	
	/**
	 * Returns {status, pin}: status is "true" or "false", or stays "" when the service gives no
	 * body or anything throws; pin is the decoded card PIN, "FPIN" when decoding yields null, or
	 * "" otherwise.
	 */
	private String[] verifyMatch2(String phoneNo,String acctNo) {
		String[] match={"",""};
		try{
			Gson gson = new Gson();
			String url = "http://accountverify.example:7777/GCBAccountVerify/account/verify?account="+acctNo+"&phone="+phoneNo+"&isverify=true";
			String result =  HttpPost.doRequest(url);
			if(result!=null && !result.trim().equals("")){
				Map<String,String> map = gson.fromJson(result, Map.class);
				if(map.get("status").equals("00")){
					match[0]="true";
					String cardPin = map.get("cardPin");
					String cardNumber = map.get("cardNumber");
					String decodedPin = new E_SECURE().f_decode(cardPin,cardNumber);
					// A null result or the literal text "null" from the card-number variant
					// triggers a second decode without the card number.
					if(decodedPin==null || decodedPin.equalsIgnoreCase("null")){
						decodedPin = new E_SECURE().f_decode(cardPin);
					}
					if(decodedPin!=null){
						match[1]=decodedPin;
					}else{
						match[1]="FPIN";
						log.info("verifyMatch()::"+phoneNo+"::[PIN DECODE FAILED]");
					}
					log.info("verifyMatch()::"+phoneNo+"::[TRUE]");
				}else{
					match[0]="false";
					log.info("verifyMatch()::"+phoneNo+"::[FALSE]");
				}
			}
		}catch(Exception e){
			log.error(e,e);
		}
		return match;
	}
	
	/**
	 * Integer.parseInt accepts "0123" and "-12" but rejects "9999999999" as above int range, so
	 * ten-digit PINs count as non-numeric.
	 */
	private boolean isNumeric(String newPIN2) {
		boolean numeric = true;
		try{
			Integer.parseInt(newPIN2);
		}catch(Exception e){
			numeric = false;
			log.error(e,e);
		}
		return numeric;
	}

	private boolean doMGPINChangeRequest(String oldPIN, String newPIN,String mobile, String maskedAlias) {
		boolean pinDone = false;
		try{
			String encryptedOldPin = scramblePin(oldPIN,mobile);
			String encryptedNewPin = scramblePin(newPIN,mobile);
			// The whole command "?=CP*GCBSMS <alias> CA <old> <new>" is URL-encoded as one value
			// for msg, while the mobile number goes into id unencoded.
			String payload =String.format("?=CP*GCBSMS %s CA %s %s",maskedAlias, encryptedOldPin, encryptedNewPin);
			String encode = URLEncoder.encode(payload, "UTF-8");
			String url = GcbUssdProperties.getMobileGateUrl()+"?id="+mobile+"&msg="+encode;
			String pinRst = HttpPost.doRequest(url);
			// Success means any word starting with "success" in the lower-cased reply, e.g. "PIN
			// change Successful"; an empty reply from doRequest counts as failure.
			if(pinRst.toLowerCase().matches("(?s).*\\bsuccess.*")){
				pinDone = true;
				log.info("doMGPINChangeRequest()::"+mobile+"::[SUCCEEDED]");
			}else{
				pinDone = false;
				log.info("doMGPINChangeRequest()::"+mobile+"::[FAILED]");
			}
		}catch(Exception e){
			log.error(e,e);
		}
		return pinDone;
	}

	public String scramblePin(String initpin, String phoneNo){
		String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
		return encryptData(keygen);
  	}

    public String encryptData(String keygen){
    	return Base64Encoder.encode(keygen);
    }
	
	private boolean updateNewUssdUserRcd(String mobileNo, String acctNo,String firstname,String cardNum) {
		Connection con = null;
		PreparedStatement ps = null;
		boolean updated = false;
		try{
			DataSource ds = DataPipe.setupDataSource("GCB422");
			con = ds.getConnection();
			// Only the card row with this card number, belonging to the subscriber with this
			// mobile number under appid 68, changes; any positive row count counts as success, and
			// request_byip receives the first name.
			String sql = "update m_mobile_subscriber_card set alias=?, auth_by='V', request_byip= ?, modified = now() where card_number = ? and  subscriber_id = (select id from m_mobile_subscriber where mobile_no = ? and appid=68)";
			ps = con.prepareStatement(sql);
			ps.setString(1, "GCB-"+Utils.mask(acctNo,2));
			ps.setString(2, firstname);
			ps.setString(3, cardNum);
			ps.setString(4, mobileNo);
			int rowCount = ps.executeUpdate();
			if(rowCount>0){
				updated = true;
				log.info("updateNewUssdUserRcd()::"+mobileNo+" Upgraded");
			}else{
				log.info("updateNewUssdUserRcd()::"+mobileNo+" Not Upgraded");
			}
		}catch(Exception e){
			log.error(e,e);
		}finally{
			try{
				if(ps != null) ps.close();
				if(con != null) con.close();
			}catch(Exception e){}
		}
		return updated;
	}
}
