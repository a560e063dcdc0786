/*
 * Answers a USSD balance request. It reads the engine's JSON for the mobile number, PIN and alias,
 * and gets the balance from UssdGateWrapper when ACTIVATE_USSDGATE_ENDPOINT is "1", or from
 * MobileGateProcessor otherwise. It then greets the customer by first name and wraps the text as
 * JSON. processUssdResponse pulls the "msg" field back out for display.
 */
package com.velsalin.gcbv2.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.Utils;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

public class AccountBalance2 extends UssdSessionTerminatorInterface {

    static Logger logger = null;
    static MobileGateProcessor mobileGateProcessor = null;

    static {
        // A throwaway instance supplies getLogger once at class load, and every request then
        // shares the logger and processor.
        logger = new AccountBalance2().getLogger("GCB422");
        mobileGateProcessor = new MobileGateProcessor(logger);
    }

    @Override
    public String processUssdRequest(String jsonReq) {

        String response = "";
        try {
            logger.info("AccountBalance terminator >>> Json Received from USSDEngine: " + (Utils.property.getProperty("DEBUG").equals("1") ? jsonReq : "***"));
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonReq, Map.class);

            // Keeps the text before the first "**", so "233200000001**x" gives "233200000001"; a
            // value with no "**" is kept whole.
            String mobile = map.get("MSISDN").split(Pattern.quote("**"))[0];
            String pin = map.get("PIN");
            String alias = map.get("OLDUSERACCT");
            String aliasUG = alias;
            String fname = "";
            // A missing OLDUSERACCT throws here and ends in the catch. "acct7==jo" gives alias
            // "acct7" and fname "jo", while aliasUG keeps the whole string for the UssdGate call.
            if (alias.indexOf("==") > -1) {
                String[] uDetails = alias.split("==");
                alias = uDetails[0];
                fname = uDetails[1];
            }
            response = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? UssdGateWrapper.balanceEnquiry(aliasUG, mobile, pin) : mobileGateProcessor.doBalance(alias, mobile, pin);
            // An empty reply is returned as is. "Hi, ..." gets the upper-cased name after "Hi",
            // and other text is prefixed with "Hi JO, ".
            if (response != null && !response.trim().equals("")) {
                if (response.startsWith("Hi,")) {
                    response = response.replaceFirst("Hi,", "Hi " + fname.toUpperCase() + ", ");
                } else {
                    response = "Hi " + fname.toUpperCase() + ", " + response;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response = "You request cannot be processed at the moment. Please try again in a few minutes";
            logger.error("Exception in AccountBalance >>>" + ex.getMessage());
        }
        System.out.println("Returning json to engine :: " + (Utils.property.getProperty("DEBUG").equals("1") ? response : "***"));
        logger.info("Returning response to engine :: " + (Utils.property.getProperty("DEBUG").equals("1") ? response : "***"));
        // error is "00" even on failure; Gson writes msg as a quoted, escaped JSON string.
        return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(response) + "}";
    }

    @Override
    public String processUssdResponse(String formatter, String msg2format) {

        String msg = "";
        try {

            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(msg2format, Map.class);
            // Any parse failure is logged and yields "".
            msg = map.get("msg");
        } catch (Exception e) {
            logger.error(e, e);
        }
        return msg;
    }

}
