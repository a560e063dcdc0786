/*
 * Pays a student's school fee over USSD by sending a bill-pay command to an HTTP gateway and
 * texting a receipt. processUssdRequest gathers amount, alias, PIN and student details from the
 * session JSON. It first checks MsgStore for a receipt saved under phone-school-student-alias, and
 * a stored receipt returns the duplicate message instead of paying again. Otherwise paySchoolFees
 * builds the command with a scrambled PIN, stores and texts a receipt on a success reply, and
 * prefixes the reply with the user's first name. The text is wrapped as JSON with "error" and
 * "msg", and processUssdResponse extracts "msg".
 */
package com.test.gcb;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.MsgStore;
import com.test.gcb.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PaySchoolFees extends UssdSessionTerminatorInterface {
	
	static Logger log = new PaySchoolFees().doLog();
	
	private Logger doLog(){
		return getLogger("GCB422");
	}
	
	@Override
	public String processUssdRequest(String jsonReq){
		
		String response = "";
		HashMap<String,String> reply = new HashMap<String, String>();
		
		try{
			
			Gson gson = new Gson();
			Map userDetails = gson.fromJson(jsonReq, Map.class);
			
			String mn = ((String)userDetails.get("MSISDN")).split(Pattern.quote("***"))[0];
			String billch = (String)userDetails.get("BILLERCHOICE");
			String amt = (String)userDetails.get("FEEAMOUNT");
			// The fallback applies only when FEEAMOUNT is present but blank: PROJECTEDINPUT is
			// used if non-blank, otherwise "1". A null FEEAMOUNT stays null and is formatted as
			// "null".
			if(amt != null && amt.trim().equals("")){
				String projectedAmount = (String)userDetails.get("PROJECTEDINPUT");
				if(projectedAmount != null && !projectedAmount.trim().equals(""))
				{
					amt = projectedAmount;
				}else{
					amt = "1";
				}
			}
			String alias = (String)userDetails.get("OLDUSERACCT");
			
			String fname = "";
			
			// OLDUSERACCT may carry "alias==firstname", e.g. "main==first" gives alias "main" and
			// fname "first"; without "==", fname stays "".
			if(alias == null)
				alias = "Default";
			else
			if(alias.indexOf("==") > -1)
			{
				String[] uDetails = alias.split("==");
				alias = uDetails[0];
				fname = uDetails[1];
			}
			
			String pin = (String)userDetails.get("PIN");
			String ref = (String)userDetails.get("REFERENCE");
			
			String billalias = (String)userDetails.get("SCHOOLCODE");
			// STUDENTDETAILS is "::"-separated, and paySchoolFees reads its fields 2 and 3 for the
			// description.
			String[] studentDetails = ((String)userDetails.get("STUDENTDETAILS")).split("::");
			String studentId = (String)userDetails.get("STUDENTID");
			
			String billerchoice = billalias.toLowerCase();
			
			// This key must match the one paySchoolFees saves under: same order, with the school
			// code lowercased.
			String rId = mn+"-"+billerchoice+"-"+studentId+"-"+alias;
			String receipt = MsgStore.getInstance().get(rId);
			
			// An empty string means no stored receipt; a null from get would throw and give the
			// generic error reply.
			if(!receipt.equals(""))
			{
				String dupMsg = Utils.property.getProperty("BILL_DUPLICATE_MSG");
				response = dupMsg.replaceAll("<RECEIPT>", receipt);
			}else{				
				response = paySchoolFees(amt, studentId, alias, mn, pin, billalias,fname,studentDetails);
			
			}
			reply.put("error", "00");
			reply.put("msg", response);
		}catch(Exception ex)
		{
			log.error(ex,ex);
			reply.put("error", "00");
			reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
		}
		
		return new Gson().toJson(reply,Map.class);
	}
	
	@Override
	public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {
		Gson gson = new Gson();
		Map result = gson.fromJson(messageToFormat, Map.class);
		return (String)result.get("msg");
	}
	
	public String paySchoolFees(String amount, String studentId, String userMGAlias, String phoneNo, String pin, String schCode, String fname,String[] studentSetails)
    {
       String rst = "";
       
       // E.g. fields "X" and "Y", school "ABC" and student "S1" give "X/Y/ABC/S1", which is
       // URL-encoded here and so carries "%2F" for each slash.
       String description = studentSetails[2]+"/"+studentSetails[3]+"/"+schCode+"/"+studentId;
       try{
       description = URLEncoder.encode(description, "UTF-8");
       }catch(UnsupportedEncodingException ex){}
       
       try{
          String encryptedPin = scramblePin(pin, phoneNo);
          
          String appid = "GCBSMS";
         
          // Seven placeholders are filled in order: app id, alias, school code, amount, student
          // id, scrambled PIN and description; the whole string is URL-encoded again below.
          String payload = String.format("?=BILLSF*%s %s CA %s %s %s %s %s", appid, userMGAlias, schCode, amount, studentId, encryptedPin, description);
          log.info("MobileGate Payload >>>"+String.format("?=BILLSF*%s %s CA %s %s %s %s %s", appid, userMGAlias, schCode, amount, studentId, "***", description));
          
          String encode = URLEncoder.encode(payload,"UTF-8");
          String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + phoneNo + "&msg=" + encode;
          
          rst = HttpPost.doRequest(url);
          
          // "(?s)" lets "." span newlines, so a word starting with "success" anywhere in a
          // multi-line reply counts as success.
          if(rst != null && !rst.trim().equals("") && rst.matches("(?s).*\\bsuccess.*")){
        	  String sf = Utils.property.getProperty("BILL_PAYMENT_SMS");
        	  String time = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(new Date());
        		
        	  // "~" in the template becomes a line break, and <REF> takes the reply from the first
        	  // "Ref:" to its end; with no "Ref:", substring throws and the raw reply is returned
        	  // without the name prefix.
        	  String endMsg = "Bill Receipt\n"+sf.replaceAll("<DATE>", time)
        			  .replaceAll("<BILLNAME>", schCode.toUpperCase())
        			  .replaceAll("<BILLID>", studentId)
        			  .replaceAll("<AMT>", amount+"GHS")
        			  .replaceAll("~", "\n")
        			  .replaceAll("<REF>", rst.substring(rst.indexOf("Ref:")) );
        	  
        	  String key = phoneNo+"-"+schCode.toLowerCase()+"-"+studentId+"-"+userMGAlias;
        	  log.info("->Saving Receipt ["+key+"] In Queue");
        	  
        	  // The receipt is stored before the SMS attempt, so a repeat request finds it even
        	  // when sending fails.
        	  MsgStore.getInstance().add(key, endMsg);
        	  
        	  boolean sent = HttpPost.sendSMS(phoneNo, endMsg);
        	  
        	  if(sent){
        	  	log.info(phoneNo+">>>>>>>School Fees SMS Sent...");
        	  }else{
        		  log.info(phoneNo+">>>>>>>School Fees SMS Failed...");
        	  }
          }
          
          // E.g. reply "Hi, paid" with fname "first" becomes "Hi FIRST,  paid", with two spaces; a
          // null reply throws here, and null is returned.
          if(rst.startsWith("Hi,"))
          {
        	  rst = rst.replaceFirst("Hi,", "Hi "+fname.toUpperCase()+", ");
          }else{
        	  rst = "Hi "+fname.toUpperCase()+", "+rst;
          }
         
          
          log.info("School Fees Result: "+rst);
	   }catch (Exception e){
	       log.error(e,e);
	   }
       
       return rst;
    
    }
	
	
	// The PIN is turned into an access code for the phone number and then Base64 encoded
	public String scramblePin(String initpin, String phoneNo)
    {
       // The access code depends on both phone number and PIN, so the same PIN scrambles
       // differently for different numbers.
       String keygen = (new AccessEncoder()).getESACode(phoneNo, initpin);
       return encryptData(keygen);
    }

    public String encryptData(String keygen)
    {
       // Base64 encoding is applied to the access code and the encoded text returned, with no
       // further key.
       return Base64Encoder.encode(keygen);
    }
    

}
