/*
 * Runs the last step of creating a new USSD PIN. It reads the JSON session map and checks the new
 * PIN against the PIN already supplied. It then sends both PINs, scrambled, to the mobile gateway,
 * and only after the gateway reports success does it update the subscriber's card row in the
 * database. Every outcome, failures included, becomes a JSON map with error "00" and a
 * property-driven message whose <NAME> placeholder is replaced by the first name.
 * processUssdResponse later pulls that message back out. The two verifyMatch helpers query an HTTP
 * account-verification service by account and phone.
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

import ecard.E_SECURE;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class CreateNewUssdPIN_DB extends UssdSessionTerminatorInterface {

    /**
     * Set in the static block by building a throwaway instance, because doLog relies on getLogger,
     * an instance method inherited from the superclass.
     */
    static Logger logger = null;
    static {
        logger = new CreateNewUssdPIN_DB().doLog();
    }
    
    private Logger doLog() {
        
        return getLogger("GCB422");
    }

    @Override
    public String processUssdRequest(String jsonReq) {
        // The DEBUG property must be present because this call sits outside the try: a missing key
        // makes getProperty return null, and equals then throws. Only when DEBUG is "1" is the raw
        // request, PINs included, written to the log; otherwise "***" is logged.
        logger.info("CreateNewUssdPIN:::Received:" + (!Utils.property.getProperty("DEBUG").equals("1") ? "***" : jsonReq));
        HashMap<String, String> reply = new HashMap<>();
        String mn, acct, oldPIN, newPIN2;
        String firstname;

        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonReq, Map.class);
            // Pattern.quote makes the asterisks literal, and only the text before the first "***"
            // is kept, so "12345***ab" becomes "12345".
            mn = map.get("MSISDN").split(Pattern.quote("***"))[0];

            acct = map.get("NEWUSERACCT");
            oldPIN = map.get("USERSMSPIN");
            newPIN2 = map.get("USERNEWPINCREATN");
            // DOESMOBACCTMATCH must hold at least six "::"-separated fields, since index 5 is
            // taken as the first name. Fewer fields throw, and the request falls to the generic
            // catch message.
            String[] acctRcd = map.get("DOESMOBACCTMATCH").split("::");

            firstname = acctRcd[5];

            String alias = map.get("OLDUSERACCT");
            String cardNum = "";
            String maskedAlias = "";
            // With "==" present, field 0 becomes the masked alias and field 2 the card number, so
            // at least three fields are required. Without "==", both stay empty and are passed on
            // as empty strings to the gateway payload and the card_number filter.
            if (alias.indexOf("==") > -1) {
                String[] uDetails = alias.split("==");
                cardNum = uDetails[2];
                maskedAlias = uDetails[0];
            }

            // The checks run in a fixed order: PIN differs from the current one, PIN is numeric,
            // gateway change succeeds, database row updated. Each branch answers with error "00",
            // so only the msg text tells the outcomes apart.
            if (!newPIN2.equals(oldPIN)) {

                if (isNumeric(newPIN2)) {

                    // The database is touched only after the gateway accepts the change. If the
                    // gateway succeeds but the update changes no rows, the user is told the PIN
                    // changed but the record was not updated.
                    if (doMGPINChangeRequest(oldPIN, newPIN2, mn, maskedAlias)) {
                        // The timing covers only the database update, logged in milliseconds.
                        long startTime = System.currentTimeMillis();

                        if (updateNewUssdUserRcd(mn, acct, firstname, cardNum)) {

                            long endTime = System.currentTimeMillis();
                            logger.info("->Time To Update MobileDB SX Reg Central:" + (endTime - startTime));
                            reply.put("error", "00");
                            reply.put("msg", Utils.property.getProperty("USSD_REG_SX_MSG").replaceAll("<NAME>", firstname));

                        } else {
                            reply.put("error", "00");
                            reply.put("msg", Utils.property.getProperty("USSD_PINSX_BUT_RCD_NOTUPDATED").replaceAll("<NAME>", firstname));
                        }
                    } else {
                        reply.put("error", "00");
                        reply.put("msg", Utils.property.getProperty("USSD_PINCHANGE_FAILED").replaceAll("<NAME>", firstname));
                    }
                } else {
                    reply.put("error", "00");
                    reply.put("msg", Utils.property.getProperty("USSD_PIN_NOT_NUM").replaceAll("<NAME>", firstname));
                }
            } else {
                reply.put("error", "00");
                reply.put("msg", Utils.property.getProperty("USSD_SMS_PIN_CANNOT_BE_SAME").replaceAll("<NAME>", firstname));
            }

        } catch (Exception e) {
            // Bad JSON, a missing key or a short split array all end here with a fixed English
            // message rather than a property text.
            logger.error(e,e);
            reply.put("error", "00");
            reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
        }

        return new Gson().toJson(reply, Map.class);
    }

    @Override
    public String processUssdResponse(String responseMessageFormatter,
            String messageToFormat) {
        Gson gson = new Gson();
        // messageToFormat is the JSON produced by processUssdRequest, and the formatter argument
        // is ignored. The result is null if the map has no "msg" key.
        Map<String, String> map = gson.fromJson(messageToFormat, Map.class);
        return map.get("msg");
    }

    /**
     * Returns true only when the service answers with a non-blank body whose "status" is "00". A
     * blank body, another status, a missing status (NullPointerException) or any I/O error yields
     * false. The account is URL-encoded; the phone is appended as is.
     */
    private boolean verifyMatch(String phoneNo, String acctNo) {
        boolean match = false;
        try {

            Gson gson = new Gson();
            String url = "http://172.16.30.8:7777/GCBAccountVerify/account/verify?account=" + URLEncoder.encode(acctNo, "UTF-8") + "&phone=" + phoneNo + "&isverify=true";
            String rslt = HttpPost.doRequest(url);
            if (rslt != null && !rslt.trim().equals("")) {
                Map<String, String> map = gson.fromJson(rslt, Map.class);
                if (map.get("status").equals("00")) {
                    match = true;
                    logger.info("verifyMatch()::" + phoneNo + "::[TRUE]");
                } else {
                    logger.info("verifyMatch()::" + phoneNo + "::[FALSE]");
                }
            }

        } catch (Exception e) {
            logger.error(e,e);
        }
        return match;
    }

    /**
     * Returns {flag, pin}. Both stay "" on a blank response or an early exception, and another
     * status gives {"false", ""}. On status "00" the card PIN is decoded with the card number,
     * then again without it if the result is null or the text "null". If it is still null the pin
     * slot gets "FPIN". An exception after the flag is set leaves {"true", ""}.
     */
    private String[] verifyMatch2(String phoneNo, String acctNo) {
        String[] match = {"", ""};
        try {

            Gson gson = new Gson();
            String url = "http://172.16.30.8:7777/GCBAccountVerify/account/verify?account=" + URLEncoder.encode(acctNo, "UTF-8") + "&phone=" + phoneNo + "&isverify=true";
            String rslt = HttpPost.doRequest(url);
            if (rslt != null && !rslt.trim().equals("")) {
                Map<String, String> map = gson.fromJson(rslt, Map.class);
                if (map.get("status").equals("00")) {
                    match[0] = "true";

                    String cardPin = map.get("cardPin");
                    String cardNumber = map.get("cardNumber");
                    String decodedPin = new E_SECURE().f_decode(cardPin, cardNumber);
                    if (decodedPin == null || decodedPin.equalsIgnoreCase("null")) {
                        decodedPin = new E_SECURE().f_decode(cardPin);
                    }
                    if (decodedPin != null) {
                        match[1] = decodedPin;
                    } else {
                        match[1] = "FPIN";
                        logger.info("verifyMatch()::" + phoneNo + "::[PIN DECODE FAILED]");
                    }

                    logger.info("verifyMatch()::" + phoneNo + "::[TRUE]");

                } else {
                    match[0] = "false";
                    logger.info("verifyMatch()::" + phoneNo + "::[FALSE]");
                }
            }

        } catch (Exception e) {
            logger.error(e, e);
        }
        return match;
    }
    
    /**
     * Accepts exactly what Integer.parseInt accepts. "0012" and "+12" pass, while "12a", "", null,
     * " 12" and "2147483648" (above Integer.MAX_VALUE) fail. Each failure logs a stack trace.
     */
    private boolean isNumeric(String newPIN2) {
        boolean numeric = true;
        try {
            Integer.parseInt(newPIN2);
        } catch (Exception e) {
            numeric = false;
            logger.error(e,e);
        }
        return numeric;
    }

    /**
     * Both PINs are scrambled with the mobile number, placed after the masked alias in the command
     * text, URL-encoded, and sent as msg with id=mobile. Success needs "success" to start at a
     * word boundary anywhere in the lower-cased reply, with (?s) letting it span lines. "Status:
     * SUCCESS\n" matches, but "unsuccessful" does not. A null reply throws and yields false.
     */
    private boolean doMGPINChangeRequest(String oldPIN, String newPIN, String mobile, String maskedAlias) {
        boolean pinDone = false;
        try {

            //encrypt pin
            String encryptedOldPin = scramblePin(oldPIN, mobile);
            String encryptedNewPin = scramblePin(newPIN, mobile);

            String payload = String.format("?=CP*GCBSMS %s CA %s %s", maskedAlias, encryptedOldPin, encryptedNewPin);
            String encode = URLEncoder.encode(payload, "UTF-8");
            String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + mobile + "&msg=" + encode;
            String pinRst = HttpPost.doRequest(url);
            if (pinRst.toLowerCase().matches("(?s).*\\bsuccess.*")) {
                pinDone = true;
                logger.info("doMGPINChangeRequest()::" + mobile + "::[SUCCEEDED]");
            } else {
                pinDone = false;
                logger.info("doMGPINChangeRequest()::" + mobile + "::[FAILED]");
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return pinDone;
    }

    /**
     * The AccessEncoder code derived from phone and PIN is passed through Base64Encoder.encode, so
     * the same PIN gives different output for different numbers.
     */
    public String scramblePin(String initpin, String phoneNo) {
        //invoke key generator
        String keygen = new AccessEncoder().getESACode(phoneNo, initpin);

        //encrypt the keygen
        return encryptData(keygen);

    }

    public String encryptData(String keygen) {
        return Base64Encoder.encode(keygen);

    }

    /**
     * Updates card rows matching the card number whose subscriber has this mobile number and appid
     * 68. The alias becomes the prefix plus Utils.mask(acctNo, 2), auth_by becomes 'V',
     * request_byip receives the first name, and modified is set to now(). Returns true if at least
     * one row changed. A SQL error, including a subquery returning more than one id, returns
     * false.
     */
    private boolean updateNewUssdUserRcd(String mn, String acctNo, String firstname, String cardNum) {
        Connection con = null;
        PreparedStatement ps = null;
        boolean updated = false;

        try {
            DataSource ds = DataPipe.setupDataSource("GCB422");
            con = ds.getConnection();
            String sql = "update m_mobile_subscriber_card set alias=?, auth_by='V', request_byip= ?, modified = now() where card_number = ? and "
                    + " subscriber_id = (select id from m_mobile_subscriber where mobile_no = ? and appid=68)";
            ps = con.prepareStatement(sql);
            ps.setString(1, "GCB-" + Utils.mask(acctNo, 2));
            ps.setString(2, firstname);
            ps.setString(3, cardNum);
            ps.setString(4, mn);
            int rowCount = ps.executeUpdate();

            if (rowCount > 0) {
                updated = true;
                logger.info("updateNewUssdUserRcd()::" + mn + " Upgraded");
            } else {
                logger.info("updateNewUssdUserRcd()::" + mn + " Not Upgraded");
            }

        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            // Close errors are swallowed so they cannot change the returned result.
            try {
                if (ps != null) ps.close();
                if (con != null) con.close();
            } catch (Exception ee) {
            }
        }

        return updated;
    }
}
