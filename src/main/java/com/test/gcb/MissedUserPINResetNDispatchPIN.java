/*
 * Performs the same reset-and-dispatch of a card PIN as a session-ending USSD step.
 * processUssdRequest returns a JSON object with "error" and "msg", and processUssdResponse parses
 * such JSON and returns only its "msg" value. The card number, encoded PIN and first name come
 * from fields 1, 4 and 5 of the "::"-separated DOESMOBACCTMATCH record. resetUserRecord must
 * change a row before retrievePIN decodes the PIN and the SMS is sent. "error" is "00" on every
 * path, including the exception path.
 */
package com.test.gcb;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import ecard.E_SECURE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class MissedUserPINResetNDispatchPIN extends UssdSessionTerminatorInterface {

	static Logger log = new MissedUserPINResetNDispatchPIN().doLog();
	private Logger doLog(){
		return getLogger("GCB422");
	}
	
	@Override
	public String processUssdRequest(String jsonData)
	{
		log.info("MissedUserPINResetNDispatchPIN:::Received:"+(Utils.property.getProperty("DEBUG").equals("1")?jsonData:"***"));
		HashMap<String,String> reply = new HashMap<String, String>();
		
		try{
			Gson gson = new Gson();
			Map userDetails = gson.fromJson(jsonData, Map.class);
			
			String mn = ((String)userDetails.get("MSISDN")).split(Pattern.quote("***"))[0];
			String[] acctRcd = ((String)userDetails.get("DOESMOBACCTMATCH")).split("::");
			
			String crdNum = acctRcd[1];
			String defaultPIN = acctRcd[2];
			String changePINStatus = acctRcd[3];
			String cardPIN = acctRcd[4];
			String firstname = acctRcd[5];
			// "error" is set before any work, so a failed reset still reports "00"; only "msg"
			// tells outcomes apart.
			reply.put("error", "00");
				int updated = resetUserRecord(crdNum);
				// A zero count from resetUserRecord covers both no matching card row and a
				// database error.
				if(updated > 0){
					log.info(">> "+mn+": User Bank Record Reset Done Successfully");
					
					String ms = Utils.property.getProperty("PIN_DISPATCH_SMS").replaceAll("<NAME>", firstname);
			
					String plainPin = retrievePIN(cardPIN, crdNum);
					
					if(!plainPin.trim().equals(""))
					{
						String endMsg = ms.replaceAll("<PIN>", plainPin);
						
						boolean sent = HttpPost.sendSMS(mn, endMsg);
						
						// If sending fails, "msg" is never set, so the JSON holds only "error" and
						// processUssdResponse returns null.
						if(sent){
							reply.put("msg", Utils.property.getProperty("USSD_SX_NEWUSER_PIN_SEND").replaceAll("<NAME>", firstname));
							log.info(">> "+mn+"Default PIN dispatched");
						}
					}else{
						reply.put("msg", Utils.property.getProperty("USSD_FAIL_NEWUSER_DEFAULT_PIN_GET").replaceAll("<NAME>", firstname));
					}
				
				}else{
					reply.put("msg", Utils.property.getProperty("USSD_FAIL_NEWUSER_PIN_SEND").replaceAll("<NAME>", firstname));
				}
		
		}catch(Exception ex)
		{
			log.error(ex,ex);
			// The exception path reuses "00" and replaces any earlier "msg" with a fixed generic
			// text.
			reply.put("error", "00");
			reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
		}
		
		// Consumers read the JSON by key; the HashMap gives no fixed field order.
		return new Gson().toJson(reply,Map.class);
	}
	
	@Override
	public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {
		Gson gson = new Gson();
		Map result = gson.fromJson(messageToFormat, Map.class);
		// responseMessageFormatter is not used; the message shown is whatever "msg" holds.
		return (String)result.get("msg");
	}
	
	private int resetUserRecord(String crdNum)
	{
		Connection con = null;
		PreparedStatement ps = null;
		int updated = 0;
		
		try{
			// The update runs against the "GCB422BK" data source and returns the affected-row
			// count, or 0 after a logged error.
			DataSource ds = DataPipe.setupDataSource("GCB422BK");
			con = ds.getConnection();
			
			String sql = "update e_cardholder set control_id = '"+Utils.property.getProperty("NEW_USSD_USER_CONTROL")+"' where card_num = ?";
			
			ps = con.prepareStatement(sql);
			ps.setString(1, crdNum);
			updated = ps.executeUpdate();
			
		}catch(Exception ex){
			log.error(ex,ex);
		}finally{
			try{	
				if(ps != null) ps.close();
				if(con != null) con.close();
			}catch(Exception ex){}
		}
		return updated;
	}
	

	private String retrievePIN(String cardPIN, String crdNum)
	{
		String pin = "";
		try{
		
		// Decode with the card number first, then fall back to the plain decode
		String decoded = (new E_SECURE()).f_decode(cardPIN, crdNum);	
		// A literal "null" result is treated like null before the single-argument decode is tried.
		if(decoded == null || decoded.equalsIgnoreCase("null"))
		{
			decoded = (new E_SECURE()).f_decode(cardPIN);
		}
		if(decoded != null){
			pin = decoded;
		}
		 
		}catch(Exception ex)
		{
			log.error(ex,ex);
		}
		return pin;
	}
	
}
