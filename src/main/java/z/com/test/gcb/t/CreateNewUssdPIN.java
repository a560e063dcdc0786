/*
 * Creates a PIN for a newly registering USSD user from two entries of the new PIN. It checks that
 * the trimmed entries match and are numeric, and that the HTTP account-verification service pairs
 * the phone with the account. It then sends the PIN change to the mobile gateway under the alias
 * "Default" and updates every card row of the subscriber. Each step runs only if the previous one
 * succeeds. Every reply uses error "00" and a hard-coded English message, which
 * processUssdResponse extracts.
 */
package z.com.test.gcb.t;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.Utils;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class CreateNewUssdPIN extends UssdSessionTerminatorInterface {

    private Logger doLog() {

        return getLogger("GCB422");
    }

    @Override
    public String processUssdRequest(String jsonReq) {
        System.out.println("CreateNewUssdPIN:::Received:" + jsonReq);
        HashMap<String, String> reply = new HashMap<String, String>();
        String mn, acct, oldPIN, newPIN1, newPIN2;

        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonReq, Map.class);
            // Only the text before the first literal "***" of MSISDN is kept as the mobile number.
            mn = map.get("MSISDN").split(Pattern.quote("***"))[0];

            acct = map.get("NEWUSERACCT");
            oldPIN = map.get("NEWUSEROLDPIN");
            newPIN1 = map.get("NEWUSERNEWPIN1");
            newPIN2 = map.get("NEWUSERNEWPIN2");

            // The confirmation compares trimmed values, but isNumeric receives the untrimmed
            // newPIN2. So " 1234" and "1234" confirm each other, yet the request then fails the
            // numeric check because parseInt rejects the space.
            if (newPIN1.trim().equals(newPIN2.trim())) {

                if (isNumeric(newPIN2)) {

                    // Account ownership is checked before the gateway call, so a mismatch never
                    // reaches the gateway or the database.
                    if (verifyMatch(mn, acct)) {
                        if (doMGPINChangeRequest(oldPIN, newPIN2, mn)) {
                            // A database failure after the gateway has accepted the PIN still gets
                            // a welcome message, just without the upgrade wording.
                            if (updateNewUssdUserRcd(mn, acct)) {
                                reply.put("error", "00");
                                reply.put("msg", "Welcome to GCBMobile. You upgraded successfully to the USSD Platform.\nDial *422# to perform Transactions..");
                            } else {
                                reply.put("error", "00");
                                reply.put("msg", "Welcome to GCBMobile. \nDial *422# to proceed..");
                            }
                        } else {
                            reply.put("error", "00");
                            reply.put("msg", "We are not able to create you on this service at the moment, \nPlease try again..");
                        }
                    } else {
                        reply.put("error", "00");
                        reply.put("msg", "Your details do not match our record,\n Please visit the nearest GCB branch to regularise. Thank you");
                    }
                } else {
                    reply.put("error", "00");
                    reply.put("msg", "Please ensure you enter a number as you PIN..");
                }
            } else {
                reply.put("error", "00");
                reply.put("msg", "Your new PIN was not reconfirmed correctly, Please try again..");
            }

        } catch (Exception e) {
            // A missing key, such as an absent PIN entry (NullPointerException on trim), or bad
            // JSON ends here with the generic message.
            e.printStackTrace();
            reply.put("error", "00");
            reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
        }

        return new Gson().toJson(reply, Map.class);
    }

    @Override
    public String processUssdResponse(String responseMessageFormatter,
            String messageToFormat) {
        Gson gson = new Gson();
        // Reads back the "msg" of the JSON built by processUssdRequest, ignoring the formatter
        // argument.
        Map<String, String> map = gson.fromJson(messageToFormat, Map.class);
        return map.get("msg");
    }

    private boolean verifyMatch(String phoneNo, String acctNo) {
        boolean match = false;
        try {

            Gson gson = new Gson();
            // The host comes from GCB_ACCOUNT_VERIFY_HOST, falling back to a built-in default. The
            // account is URL-encoded but the phone is not. A match requires a non-blank body with
            // status "00"; anything else, including exceptions, gives false.
            String url = "http://" + Utils.property.getProperty("GCB_ACCOUNT_VERIFY_HOST", "172.16.30.8:7777") + "/GCBAccountVerify/account/verify?account=" + URLEncoder.encode(acctNo, "UTF-8") + "&phone=" + phoneNo + "&isverify=true";
            String rslt = HttpPost.doRequest(url);
            if (rslt != null && !rslt.trim().equals("")) {
                Map<String, String> map = gson.fromJson(rslt, Map.class);
                if (map.get("status").equals("00")) {
                    match = true;
                    System.out.println("verifyMatch()::" + phoneNo + "::[TRUE]");
                } else {
                    System.out.println("verifyMatch()::" + phoneNo + "::[FALSE]");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return match;
    }
    
    /**
     * Same rule as Integer.parseInt: "007" passes, while "", null, "12.5" and values above
     * 2147483647 fail.
     */
    private boolean isNumeric(String newPIN2) {
        boolean numeric = true;
        try {
            Integer.parseInt(newPIN2);
        } catch (Exception e) {
            numeric = false;
            e.printStackTrace();
        }
        return numeric;
    }

    private boolean doMGPINChangeRequest(String oldPIN, String newPIN, String mobile) {
        boolean pinDone = false;
        try {
            
            //encrypt pin
            String encryptedOldPin = scramblePin(oldPIN, mobile);
            String encryptedNewPin = scramblePin(newPIN, mobile);
            
            // The alias slot of the gateway command is always the literal "Default", followed by
            // the scrambled old and new PINs.
            String payload = String.format("?=CP*GCBSMS Default CA %s %s", encryptedOldPin, encryptedNewPin);
            String encode = URLEncoder.encode(payload, "UTF-8");
            String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + mobile + "&msg=" + encode;
            String pinRst = HttpPost.doRequest(url);
            // "success" must begin at a word boundary, so "SUCCESS" passes and "unsuccessful"
            // fails. A null gateway reply throws inside the try and returns false.
            if (pinRst.toLowerCase().matches("(?s).*\\bsuccess.*")) {
                pinDone = true;
                System.out.println("doMGPINChangeRequest()::" + mobile + "::[SUCCEEDED]");
            } else {
                pinDone = false;
                System.out.println("doMGPINChangeRequest()::" + mobile + "::[FAILED]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinDone;
    }
    
    /**
     * Derives the AccessEncoder code from phone and PIN, then passes it through
     * Base64Encoder.encode.
     */
    public String scramblePin(String initpin, String phoneNo){
       
         //invoke key generator
         String keygen = new AccessEncoder().getESACode(phoneNo,initpin);
         
         //encrypt the keygen
         return encryptData(keygen);

    }
    
    public String encryptData(String keygen){
         return Base64Encoder.encode(keygen);

    }

    private boolean updateNewUssdUserRcd(String mn, String acctNo) {
        Connection con = null;
        PreparedStatement ps = null;
        boolean updated = false;

        try {
            DataSource ds = DataPipe.setupDataSource("GCB422");
            con = ds.getConnection();
            // With no card-number filter, every card row of the subscriber with this mobile and
            // appid 68 gets the same alias and auth_by 'V'.
            String sql = "update m_mobile_subscriber_card set alias=?, auth_by='V' where subscriber_id = (select id from m_mobile_subscriber where mobile_no = ? and appid=68)";
            ps = con.prepareStatement(sql);
            // The account number is stored unmasked after the prefix.
            ps.setString(1, "GCB-" + acctNo);
            ps.setString(2, mn);
            int rowCount = ps.executeUpdate();

            // Any positive count counts as upgraded, so one row or several give the same true.
            if (rowCount > 0) {
                updated = true;
                System.out.println("updateNewUssdUserRcd()::" + mn + " Upgraded");
            } else {
                System.out.println("updateNewUssdUserRcd()::" + mn + " Not Upgraded");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close failures are ignored so they cannot turn a successful update into false.
            try {
                if (ps != null) ps.close();
                if (con != null) con.close();
            } catch (Exception ee) {
            }
        }

        return updated;
    }

}
