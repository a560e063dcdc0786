/*
 * Checks the one-time password a customer entered during self-service onboarding. It calls
 * Utils.validateOtp and returns a TreeMap of menu entries that the USSD engine uses for the next
 * screen. On success the key carries the OTP and a configured switch value. On failure a TMSG text
 * ending in ".END" is paired with an empty option "1". The stored message for the number is then
 * deleted; if an exception occurs earlier, it is not deleted and the map is returned empty.
 */
package org.lorrinor.gcb422.ws.selfserv.onb;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.MsgStore;
import com.test.gcb.util.Utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ValidateRegOTP extends UssdActionClassInterface {
    
    static Logger logger = Logger.getLogger(ValidateRegOTP.class);

    @Override
    public TreeMap<String, String> processIntermediateAction(String jsonData) {
        TreeMap<String, String> result = new TreeMap<String, String>();
        try {

            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonData, Map.class);
            String mn = map.get("MSISDN").split(Pattern.quote("***"))[0];
            String otp = map.get("REGOTP");//otp entered by customer
            
            
            String rst = Utils.validateOtp(mn, otp);
            // Null, empty or "NORESPONSE" means no answer and "VALID" passes. Any other value is a
            // rejection whose reason is the text after the first "|", so "INVALID|Expired" shows
            // "Reason: Expired.". With no "|", the reason is left blank.
            if(rst!=null && !rst.isEmpty() && !rst.equals("NORESPONSE")){
                if(rst.equals("VALID")){
                    result.put("OTP="+otp+"_FIDJ_"+Utils.property.getProperty("onboarding.selfservice.otp.success.validation.switch"), "OTP validated successfully");
                }else{
                    result.put("TMSG", "The provided OTP is invalid. Reason: "+(rst.contains("|") ? rst.split("[|]")[1] : "")+".END");
                    result.put("1", "");
                }
            }else{
                result.put("TMSG", "The provided OTP could not be validated. Please try again later.END");
                result.put("1", "");
            }
            
            MsgStore.getInstance().delete(mn);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return result;
    }
}
