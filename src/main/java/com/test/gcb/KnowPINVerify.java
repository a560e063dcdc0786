/*
 * Compares the PIN the user typed with the card's stored PIN and, on a mismatch, resets the card
 * record and texts the decoded stored PIN to the user. The typed value comes from USERSMSPIN; the
 * card number, encoded PIN and first name come from fields 1, 4 and 5 of the "::"-separated
 * DOESMOBACCTMATCH record. A match adds the marker key VALIDPININREG_FIDJ_53. The reset path adds
 * "TMSG" and "1" only when the SMS is sent, so every other outcome returns an empty map.
 */
package com.test.gcb;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import ecard.E_SECURE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class KnowPINVerify extends UssdActionClassInterface {

	static Logger log = new KnowPINVerify().doLog();
	private Logger doLog(){
		return getLogger("GCB422");
	}
	
	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonData)
	{
		log.info("KnowPINVerify:::Received:"+(Utils.property.getProperty("DEBUG").equals("1")?jsonData:"***"));
		
		TreeMap<String,String> result = new TreeMap<String, String>();
		
		try{
			Gson gson = new Gson();
			Map userDetails = gson.fromJson(jsonData, Map.class);
			
			String mn = ((String)userDetails.get("MSISDN")).split(Pattern.quote("***"))[0];
			String oldUserSMSPin = ((String)userDetails.get("USERSMSPIN"));
			String[] bankRcd = ((String)userDetails.get("DOESMOBACCTMATCH")).split("::");
			
			String cardNum = bankRcd[1];
			String knownPIN = bankRcd[2];
			String changePINStatus = bankRcd[3];
			String cardPIN = bankRcd[4];
			String firstname = bankRcd[5];
			
			String decodedPin = retrievePIN(cardPIN, cardNum);
			// A null USERSMSPIN throws here; retrievePIN returns "" on failure, so a failed decode
			// matches only an empty typed PIN.
			if(oldUserSMSPin.equals(decodedPin)){
				result.put("VALIDPININREG_FIDJ_53", "");
			}else{
				// The mismatch path resets control_id on the card row before any SMS is attempted,
				// so the reset stands even if the send fails.
				int updated = resetUserRecord(cardNum);
				if(updated > 0){
					log.info(">> "+mn+": User Bank Record Reset Done Successfully");
					
					String ms = Utils.property.getProperty("PIN_DISPATCH_SMS").replaceAll("<NAME>", firstname);			
					// The reset changes only control_id, so this second decode gets the same
					// inputs as the comparison above.
					String plainPin = retrievePIN(cardPIN,cardNum);
					
					if(!plainPin.trim().equals("")){
						String endMsg = ms.replaceAll("<PIN>", plainPin);
						boolean sent = HttpPost.sendSMS(mn, endMsg);
						if(sent){
							result.put("TMSG", Utils.property.getProperty("USSD_SX_NEWUSER_PIN_SEND2").replaceAll("<NAME>", firstname));
							result.put("1", "");
						}else{
							 log.info(">>> "+mn+": COULD NOT SEND PIN");
						}
					}else{
						log.info(">>> "+mn+": PIN IS EMPTY");
					}
				}else{
					log.info(">>> "+mn+": COULD RESET RECORD");
				}
			
			}
			
			
		}catch(Exception ex){
			log.error(ex,ex);
		}
		
		return result;
	}

	/**
	 * Any exception from either decode leaves the result as "", which both callers treat as
	 * failure.
	 */
	private String retrievePIN(String ipin, String crdNum)
	{
		String pin = "";
		try{
			
			// Decode with the card number first, then fall back to the plain decode
			String decoded = (new E_SECURE()).f_decode(ipin, crdNum);	
			if(decoded == null || decoded.equalsIgnoreCase("null"))
			{
				decoded = (new E_SECURE()).f_decode(ipin);
			}
			if(decoded != null){
				pin = decoded;
			}
		
		}catch(Exception ex){
			log.error(ex,ex);
		}
		return pin;
	}
	
	private int resetUserRecord(String crdNum)
	{
		Connection con = null;
		PreparedStatement ps = null;
		int updated = 0;
		
		try{
			DataSource ds = DataPipe.setupDataSource("GCB422BK");
			con = ds.getConnection();
			
			// Only the card number is bound; the control value is spliced into the text from
			// NEW_USSD_USER_CONTROL.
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
			}catch(Exception ex){
				// Close failures are logged but do not change the returned count.
				log.error(ex,ex);
			}
		}
		return updated;
	}
	
}
