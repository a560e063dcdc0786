/*
 * Static HTTP helpers over URL connections. doRequest performs a GET and returns the body, sendSMS
 * performs a GET to an SMS endpoint and reports whether any non-blank line came back, and
 * postRequest sends a JSON body by POST and returns whatever body the server sent. Exceptions are
 * caught and logged or printed, then turned into an empty string or false rather than thrown.
 * Responses are logged only when the DEBUG property is "1".
 */
package com.test.gcb.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class HttpPost{
	static Logger log = Logger.getLogger(HttpPost.class);
	public static String doRequest(String url) {
		
		URL urlObject = null;
		HttpURLConnection connection = null;
		String resp = "";
		try{
			urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    if (Utils.property.getProperty("DEBUG").equals("1"))
		    	log.info("HttpPost::proceed() - responseCode: " + responseCode);
		    // Any status but 200, e.g. 201 or 404, yields an empty string, the same as an empty
		    // body.
		    if (responseCode == HttpURLConnection.HTTP_OK){
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuffer buildStr = new StringBuffer();       
				// Lines are joined without separators, so a body "ok\ndone" comes back as
				// "okdone".
				while ((resp = in.readLine()) != null) {buildStr.append(resp);}
				if (Utils.property.getProperty("DEBUG").equals("1"))
					log.info("HttpPost::proceed() - response: " + buildStr.toString());
				resp = buildStr.toString();
			}else{ resp = ""; }
			
		}catch(Exception eee){log.info("HttpPost::proceed()::"+eee);	}
		return resp;
		
	}
	
	public static boolean sendSMS(String mobile, String msg) {
		String output = "";
		try{
			// URLEncoder turns spaces into '+', which then becomes %20, so "Hi there" is sent as
			// "Hi%20there"; a literal plus is already %2B and is left alone.
			String text = URLEncoder.encode(msg, "UTF-8").replace("+", "%20");
		    // SMS_URL overrides the default endpoint; only the message text is encoded, while
		    // mobile and the SMS_HEADER sender go in as given.
		    String url = Utils.property.getProperty("SMS_URL", "http://api.infobip.com/api/v3/sendsms/plain")+"?user=SMS_USER&password=SMS_PASSWORD&GSM="+mobile+"&sender="+Utils.property.getProperty("SMS_HEADER")+"&SMSText="+text;
			// Send data
			URL msgsender = new URL(url);
			URLConnection msgsenderconn = msgsender.openConnection();
			BufferedReader in = new BufferedReader( new InputStreamReader( msgsenderconn.getInputStream()));
			String inputLines = "";
			while ((inputLines = in.readLine()) != null) {
				output = inputLines;
				// The first non-blank line returns true without looking at its content, so any
				// reply text counts as sent.
				if(output.trim().length()>0){
					in.close();
					return true;
				}
			}
			in.close();
		}catch(Exception ex){
			ex.printStackTrace(System.out) ;   
		}
		return false;
		
	}
	
	public static String postRequest(String url,String data){
		String resp = "";
		HttpURLConnection conn = null;
		try{
			if(Utils.property.getProperty("DEBUG").equals("1")){
				log.info(" - Request Url: "+url);
				log.info(" - Request Data: "+data);
			}
			URL uri = new URL(url);
			//Making Http Connection To Url
			conn = (HttpURLConnection) uri.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(true);

			// making data output stream
			DataOutputStream output = new DataOutputStream(conn.getOutputStream());
			// writeBytes sends each char as its low eight bits, one byte per char.
			output.writeBytes(data);
			output.flush();
			output.close();
			StringBuffer sb = new StringBuffer();
			int responseCode = conn.getResponseCode();
			if(Utils.property.getProperty("DEBUG").equals("1"))
				log.info(" - HttpCode: "+responseCode);
			// On a non-200 code the error stream is read instead, so the caller receives the
			// server's error body and cannot tell it from a success body by value alone.
			if (responseCode == HttpURLConnection.HTTP_OK) {
					//Reading From Url When Http URL Connection is Successful
	                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));						
					while ((resp = in.readLine()) != null) {
						sb.append(resp);
					}
	                in.close();
				}else{
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));						
					while ((resp = in.readLine()) != null) {
						sb.append(resp);
					}
	                in.close();
				}
			resp = sb.toString();
			if(Utils.property.getProperty("DEBUG").equals("1"))
				log.info(" - Response: "+sb.toString());
		}catch (Exception ex) { 
			log.error(ex.toString());
		} finally {
			try{
				if(conn!=null) conn.disconnect();
				
			}catch (Exception exConn) { 
				// The response is cleared only when disconnect itself throws.
				resp = "";
				log.error(exConn.toString());
			}
	
		}
		return resp;
	}	
}
