/*
 * Builds the login greeting for a USSD session by checking the caller against the subscriber table
 * and, when a row exists, putting a time-stamped greeting with the account name under key "1". The
 * caller's number comes from the JSON MSISDN field and drives both checkCustExist, a database
 * lookup, and getName, an HTTP account-verify call. An unknown number, or any exception, leaves
 * the returned map empty. If getName fails, the greeting is still sent with an empty name.
 */
package com.test.gcb;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class CheckExist extends UssdActionClassInterface {

	static Logger log = new CheckExist().doLog();
	private Logger doLog(){
		return getLogger("GCB422");
	}
	
	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonData)
	{
		// Date and hour come from two separate new Date() calls; the "HH" pattern gives a 24-hour
		// value.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a").format(new Date());
		String hourText = new SimpleDateFormat("HH").format(new Date());
		log.info("CheckExist:::Received:"+jsonData);
		TreeMap<String,String> result = new TreeMap<String, String>();
		
		
		try{
			int hour = Integer.parseInt(hourText);
			String greetings = "";
			
			Gson gson = new Gson();
			Map userDetails = gson.fromJson(jsonData, Map.class);
			
			// Only the text before the first "***" is kept, e.g. "233201234567***x" gives
			// "233201234567"; a missing MSISDN throws and the map stays empty.
			String mn = ((String)userDetails.get("MSISDN")).split(Pattern.quote("***"))[0];
			
			if(checkCustExist(mn))
			{
				// Hours 1 to 11 give morning and 12 to 16 give afternoon; every other hour,
				// including 0 and 17 to 23, falls to evening.
				if(hour > 0 && hour <= 11)
				greetings = "Morning, "+getName(mn);
				else if(hour >=12 && hour <= 16)
				greetings = "Afternoon, "+getName(mn);
				else 
				greetings = "Evening, "+getName(mn);
						
				String msg = "Logged in @ \n"+time+"\nGood "+greetings+"\n\nSelect 1 to proceed\n";
				result.put("1", msg);
			}
		
		}catch(Exception ex){
			log.error(ex,ex);
		}
		
		return result;
	}

	private boolean checkCustExist(String phoneNo)
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean exist = false;
		
		try{
				DataSource ds = DataPipe.setupDataSource("GCB422");
				con = ds.getConnection();
				
				String sql = "select * from m_mobile_subscriber where mobile_no = ?";
				ps = con.prepareStatement(sql);
				ps.setString(1, phoneNo);
				rs = ps.executeQuery();
				
				// Only the presence of a first row matters; no column is read.
				if(rs.next())
				{
					exist = true;
					log.info("checkCustExist()::"+phoneNo+" Exist");
				}
				else{
					log.info("checkCustExist()::"+phoneNo+" Do Not Exist");
				}
				
		}catch(Exception ex){
			log.error(ex,ex);
		}finally{
			// Close failures are swallowed, so the flag computed above is still returned.
			try{	
				if(rs != null) rs.close();
				if(ps != null) ps.close();
				if(con != null) con.close();
			}catch(Exception ex){}
		}
		return exist;
	}
	
	private String getName(String phoneNo)
	{
		String name = "";
		try{
			Gson gson = new Gson();
			
			// The host comes from the ACCOUNT_VERIFY_HOST property, with a built-in default; the
			// account parameter is fixed and only the phone number varies.
			String url = "http://"+Utils.property.getProperty("ACCOUNT_VERIFY_HOST", "203.0.113.8:7777")+"/AccountVerify/account/verify?account=12345&phone="+phoneNo+"&isverify=false";	
			String rslt = HttpPost.doRequest(url);
			
			if(rslt != null && !rslt.trim().equals(""))
			{
				Map map = gson.fromJson(rslt,Map.class);

				// Only status "00" yields a name; if status is absent, the equals call throws, the
				// exception is logged and "" is returned.
				if(((String)map.get("status")).equals("00")){
					name = (String)map.get("accountName");
				}
			}
			
		
		}catch(Exception ex)
		{
			log.error(ex,ex);
		}
		
		return name;
	}
}
