/*
 * Completes an airtime top-up of the caller's own number. processUssdRequest parses the engine's
 * JSON and, by the ACTIVATE_USSDGATE_ENDPOINT property, calls UssdGateWrapper.virtualTopup with a
 * code from getNtwk or runs doSelfTopup. doSelfTopup resolves the network through
 * getProviderByMobile, scrambles the PIN and builds a payload that doPosRequest URL-encodes via
 * encodePayload and posts. Either reply is greeted with the first name and wrapped in JSON for
 * processUssdResponse to unpack; DEBUG set to "1" turns on logging of raw URLs and responses.
 */
package com.velsalin.gcbv2.menu.terminators;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.velsalin.ussdutils.UssdUtils;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

public class SelfTopup2 extends UssdSessionTerminatorInterface{
    static  Logger logger = null;
    static MobileGateProcessor mobileGateProcessor;
    static{
		logger = new SelfTopup2().getLogger("GCB422");
		mobileGateProcessor =  new MobileGateProcessor(logger);
	}
	@Override
	public String processUssdRequest(String jsonReq) {
		String response ="";
		try {
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			// Only the part before the first "**" is used as the number to top up.
			String mobile = map.get("MSISDN").split(Pattern.quote("**"))[0];
			String amount = map.get("AMOUNT");
			String pin = map.get("PIN");			
			String alias = map.get("OLDUSERACCT");
			String aliasUG = alias;
			String provider = map.get("PROVIDER");
            String eLevyId = (map.get("ELEVYID") == null ? "" : map.get("ELEVYID"));
			String fname = "";
			
			if(alias.indexOf("==") > -1){
				String uDetails[] = alias.split("==");
				alias = uDetails[0];
				fname  = uDetails[1];
			}
			// The gateway gets the full alias, the network code from getNtwk, the mobile as both
			// account and target, and eLevyId; the other path gets the stripped alias.
			response =  UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1")? 
			        UssdGateWrapper.virtualTopup(aliasUG, mobile, pin, getNtwk(provider), amount, mobile, eLevyId)
			        : 
			        doSelfTopup(alias, amount, mobile, pin, provider, eLevyId);
			
			if (response != null && !response.trim().equals("")) {
				if(response.startsWith("Hi,")){
					response = response.replaceFirst("Hi,", "Hi "+ fname.toUpperCase()+", ");
				}else{
					response = "Hi "+fname.toUpperCase()+", "+ response;
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			response ="You request cannot be processed at the moment. Please try again in a few minutes";
			logger.error("Exception in SelfTopup >>>"+ex.getMessage());
		}
		// Errors surface only through the message; the code stays "00".
		return "{\"error\":\"00\",\"msg\":"+new Gson().toJson(response)+"}";
	}
	@Override
	public String processUssdResponse(String formatter, String msg2format) {
		String result = "";
		try{
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(msg2format, Map.class);
			result = map.get("msg"); 
		}catch(Exception e){
			logger.error(e,e);
		}
		return result;			
	}
	
	/**
	 * The network lookup uses the formatted mobile, while the PIN is scrambled with the number as
	 * received.
	 */
	private String doSelfTopup(String alias, String amount, String accountMobile, String pin, String providerReal, String eLevyId){
		String formattedMobile = UssdUtils.formatMobile(accountMobile);
		String provider = getProviderByMobile(formattedMobile,providerReal);
		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		// alias is spliced into the pattern rather than passed as an argument, so a '%' in it
		// would be read as a format specifier; the log masks the PIN by text replacement.
		String payload = String.format("?=VL*%s "+alias+" CA %s %s 1 0 %s",appid,provider,amount,encryptedPin);		
		logger.info("MobileGate Payload >>>"+payload.replace(encryptedPin, "***"));
		return doPosRequest(accountMobile, payload, eLevyId);
	}
	
	  private  String scramblePin(String initpin,String phoneNo){
		    String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
		    return Base64Encoder.encode(keygen);
		}
	
	/**
	 * Maps the first five digits to a network name, returning "NA" for unknown prefixes. If
	 * realProvider does not contain the prefix's name, the line is treated as ported and the table
	 * is scanned for any name realProvider contains, again "NA" if none. A mobile under five
	 * characters throws, and processUssdRequest turns that into its fallback text.
	 */
	public static String getProviderByMobile(String mobile,String realProvider){
		String prov = "NA";
		String prefix = mobile.substring(0, 5);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("23320", "VODAFONE");
		hashMap.put("23350", "VODAFONE");
		hashMap.put("23324", "MTN");
		hashMap.put("23354", "MTN");
		hashMap.put("23355", "MTN");
		hashMap.put("23326", "AIRTEL");
		hashMap.put("23356", "AIRTEL");
		hashMap.put("23327", "TIGO");
		hashMap.put("23357", "TIGO");
		hashMap.put("23329", "TIGO");
		hashMap.put("23325", "SURFLINE");
		hashMap.put("23323", "GLO");
		
		if(hashMap.containsKey(prefix)){
			String fromPrefix = hashMap.get(prefix);
			
			if(!realProvider.contains(fromPrefix)){				
				logger.info("-----------------------> A Case of ported line topup| From Prefix:>>>"+fromPrefix+":::From ReqReceived:>>>"+realProvider);
				//****this is ported line. So get The telco from the request
				for(Map.Entry<String, String>entry: hashMap.entrySet()){					
					String val = entry.getValue();
					
					if(realProvider.contains(val)){
						prov  = val;
						logger.info("-----------------------> This is ported self topup. Real telco is "+prov);						
						break;
					}					
				}				
			}else{
				logger.info("Network From Prefix >>>"+fromPrefix);
				prov = fromPrefix;
			}
		}
		
		return prov;
	}
	
	private String doPosRequest(String id, String payload, String eLevyId){   
		String encodedPayload =  encodePayload(payload);	
		// id, msg and clientTransactionID are each encoded on their own; an empty eLevyId leaves
		// clientTransactionID empty.
		String url = GcbUssdProperties.getMobileGateUrl()+"?id="+encodePayload(id)+"&msg="+encodedPayload+"&clientTransactionID="+encodePayload(eLevyId);
		
		// The URL carries the scrambled PIN, so it is logged only under DEBUG.
		if(Utils.property.getProperty("DEBUG").equals("1")){
			logger.info("Final Mobile GateUrl >>>"+url);			
		}
		String response = UssdUtils.postHttpRequest(url);
		if(Utils.property.getProperty("DEBUG").equals("1")){
			logger.info("Response from Mobile Gate >>>"+response);
		}
		return response;
	}
	
	/**
	 * Returns "" if UTF-8 encoding fails, which leaves that URL parameter empty.
	 */
	private String encodePayload(String p){
		String payload = "";
		try{
			if(Utils.property.getProperty("DEBUG").equals("1")){
				logger.info("Raw before encode  >>"+p);
			}
			payload = URLEncoder.encode(p, "UTF-8");
			if(Utils.property.getProperty("DEBUG").equals("1")){
				logger.info("Encoded url >>"+payload);
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			logger.info("Error encoding payload >>"+e.getMessage());
			e.printStackTrace();				
		}		
		return payload;
	}
	
	/**
	 * Case-insensitive substring tests run in order and the first hit wins; the second and third
	 * tests yield the same code. No match gives "", and a null prov throws, is logged and also
	 * gives "".
	 */
	private String getNtwk(String prov){
		String provider = "";
		
		try{
			if(prov.toLowerCase().contains("mtn")){
				provider = "MTN";
			}
			else if(prov.toLowerCase().contains("airtel")){
				provider = "TIGO";
			}
			else if(prov.toLowerCase().contains("tigo")){
				provider = "TIGO";
			}
			else if(prov.toLowerCase().contains("voda")){
				provider = "VODA";
			}
		}catch(Exception e){
			logger.error(e, e);
		}
		
		return provider;
	}

}
