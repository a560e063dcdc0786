/*
 * Moves money from a bank account to a mobile wallet over USSD. processUssdRequest reads the
 * engine's JSON. When the fee-waiver property is on, it counts the number's transfers for today
 * through checkMoreThan1Txn to choose between the waiver and no-waiver MobileGate commands. When
 * ACTIVATE_USSDGATE_ENDPOINT is "1", UssdGateWrapper handles the transfer instead. The MobileGate
 * senders build a command line with a PIN from scramblePin, send it over HTTP and greet the
 * customer by first name. Every outcome goes back as JSON with error "00".
 */
package com.velsalin.gcbv2.menu.terminators;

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
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

public class Bank2Wallet extends UssdSessionTerminatorInterface {

    /**
     * doLog needs an instance, so one is built at class load just to obtain the logger shared by
     * all requests.
     */
    static Logger logger = new Bank2Wallet().doLog();

    private Logger doLog() {
        return getLogger("GCB422");
    }

    @Override
    public String processUssdRequest(String jsonReq) {

        String response = "";
        HashMap<String, String> reply = new HashMap<String, String>();

        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonReq, Map.class);
            // Splits on "***" here, and the part before it is the mobile number.
            String mn = map.get("MSISDN").split(Pattern.quote("***"))[0];
            String amt = map.get("AMOUNT");
            String alias = map.get("OLDUSERACCT");
            String aliasUG = alias;
            String fname = "";
            // Without OLDUSERACCT the MobileGate alias falls back to "Default" with an empty first
            // name. "acct7==jo" splits into alias "acct7" and fname "jo", while aliasUG keeps the
            // full string.
            if (alias == null) {
                alias = "Default";
            } else if (alias.indexOf("==") > -1) {
                String[] uDetails = alias.split("==");
                alias = uDetails[0];
                fname = uDetails[1];
            }
            String pin = map.get("PIN");
            String ref = map.get("REFERENCE");
            String mmBC = map.get("WLTYPE");
            String wn = map.get("WALLETNO");
            String purpose = map.get("PURPOSE") == null ? "NA" : map.get("PURPOSE");
            String eLevyId = map.get("ELEVYID") == null ? "" : map.get("ELEVYID");

            /**
             * Implementing transfer waiver
             */
            String active = Utils.property.getProperty("trf.fee.waiver.stop.active", "0");

            // The waiver logic runs only when the property is "1"; otherwise every MobileGate
            // transfer goes through processMM.
            if (active.equals("1")) {

                String maxFree = Utils.property.getProperty("trf.fee.waiver.stop.max.free", "1");

                // With max.free at its default "1", a count of 0 picks processMM and a count of 1
                // or more picks processMMNoWaiver. A non-numeric max.free throws, and the catch
                // returns the generic message.
                if (checkMoreThan1Txn(mn) >= Integer.parseInt(maxFree)) {
                    // In both branches a UssdGate setting of "1" sends the transfer through
                    // UssdGateWrapper whatever today's count is.
                    response = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? UssdGateWrapper.moneyToMobileMoney(aliasUG, mn, pin, mmBC, amt, wn, purpose, eLevyId) : processMMNoWaiver(amt, wn, alias, mn, pin, ref, fname, mmBC, purpose, eLevyId);
                } else {
                    response = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? UssdGateWrapper.moneyToMobileMoney(aliasUG, mn, pin, mmBC, amt, wn, purpose, eLevyId) : processMM(amt, wn, alias, mn, pin, ref, fname, mmBC, purpose, eLevyId);
                }
            } else {
                response = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? UssdGateWrapper.moneyToMobileMoney(aliasUG, mn, pin, mmBC, amt, wn, purpose, eLevyId) : processMM(amt, wn, alias, mn, pin, ref, fname, mmBC, purpose, eLevyId);
            }

            reply.put("error", "00");
            reply.put("msg", response);

        } catch (Exception e) {
            logger.error(e, e);
            // Failures still report error "00"; only the message tells the customer the request
            // failed.
            reply.put("error", "00");
            reply.put("msg", "You request cannot be processed at the moment. Please try again in a few minutes");
        }
        return new Gson().toJson(reply, Map.class);
    }

    @Override
    public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {

        Gson gson = new Gson();
        // There is no catch here, so input that does not parse as a JSON object throws to the
        // caller.
        Map<String, String> map = gson.fromJson(messageToFormat, Map.class);
        return map.get("msg");

    }

    public String processMM(String amount, String destAcct, String userMGAlias, String phoneNo, String pin, String reference, String fname, String mmBankCode, String purpose, String eLevyID) {
        String rst = "";
        try {
            String encryptedPin = scramblePin(pin, phoneNo);
            String appid = "GCBSMS";

            // Fills the TAMMC command with the app id, alias, "CA", bank code, the destination
            // wallet twice, the amount and the scrambled PIN, separated by spaces. The whole line
            // is URL-encoded before it goes into the msg parameter.
            String payload = String.format("?=TAMMC*%s %s CA %s %s %s %s %s", appid, userMGAlias, mmBankCode, destAcct, destAcct, amount, encryptedPin);

            String encode = URLEncoder.encode(payload, "UTF-8");
            purpose = URLEncoder.encode(purpose, "UTF-8");
            // purpose is URL-encoded. eLevyID is appended as given and is empty when the request
            // had no ELEVYID.
            String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + phoneNo + "&msg=" + encode + "&purpose=" + purpose + "&clientTransactionID=" + eLevyID;
            if (Utils.property.getProperty("DEBUG").equals("1")) {
                logger.info("MG ->>>" + url);
            }
            rst = HttpPost.doRequest(url);
            // A non-empty reply gets the first name: "Hi, ..." becomes "Hi JO, ..." and other text
            // is prefixed with "Hi JO, ". An exception leaves rst as "".
            if (rst != null && !rst.trim().equals("")) {
                if (rst.startsWith("Hi,")) {
                    rst = rst.replaceFirst("Hi,", "Hi " + fname.toUpperCase() + ", ");
                } else {
                    rst = "Hi " + fname.toUpperCase() + ", " + rst;
                }
            }
            if (Utils.property.getProperty("DEBUG").equals("1")) {
                logger.info("B2W Result: " + rst);
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return rst;
    }

    public String processMMNoWaiver(String amount, String destAcct, String userMGAlias, String phoneNo, String pin, String reference, String fname, String mmBankCode, String purpose, String eLevyId) {
        String rst = "";

        try {

            String encryptedPin = scramblePin(pin, phoneNo);

            String appid = "GCBSMS";

            // Same layout as processMM but with the TAMMCF command, chosen once today's count
            // reaches trf.fee.waiver.stop.max.free.
            String payload = String.format("?=TAMMCF*%s %s CA %s %s %s %s %s", appid, userMGAlias, mmBankCode, destAcct, destAcct, amount, encryptedPin);

            String encode = URLEncoder.encode(payload, "UTF-8");
            purpose = URLEncoder.encode(purpose, "UTF-8");
            String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + phoneNo + "&msg=" + encode + "&purpose=" + purpose + "&clientTransactionID=" + eLevyId;
            if ("1".equals(Utils.property.getProperty("DEBUG"))) {
                logger.info("MG >>>" + url);
            }
            rst = HttpPost.doRequest(url);

            if (rst != null && !rst.trim().equals("")) {
                if (rst.startsWith("Hi,")) {
                    rst = rst.replaceFirst("Hi,", "Hi " + fname.toUpperCase() + ", ");
                } else {
                    rst = "Hi " + fname.toUpperCase() + ", " + rst;
                }
            }
            // Unlike processMM, the result is logged whatever the DEBUG setting.
            logger.info("B2W Result: " + rst);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return rst;
    }

    public String scramblePin(String initpin, String phoneNo) {
        // AccessEncoder combines the phone number and PIN, and encryptData Base64-encodes the
        // result before it goes into the payload.
        String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
        return encryptData(keygen);
    }

    public String encryptData(String keygen) {

        return Base64Encoder.encode(keygen);

    }

    // Counts today's transfers for the given mobile number using the configured query
    private int checkMoreThan1Txn(String phoneNo) {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Stays 0 when the query returns no row or anything fails, which sends the caller down the
        // waiver path through processMM.
        int count = 0;

        try {
            DataSource ds = DataPipe.setupDataSource("GCB422");
            con = ds.getConnection();
            String csql = Utils.property.getProperty("trf.fee.waiver.stop.sql");
            // The SQL text comes from trf.fee.waiver.stop.sql. :DATE: becomes today's date as
            // yyyy-MM-dd and :MOBILE: becomes the number with single quotes doubled, so the query
            // is complete before prepareStatement.
            csql = csql.replaceAll(":DATE:", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            csql = csql.replaceAll(":MOBILE:", phoneNo.replace("'", "''"));
            logger.info("checkMoreThan1Txn sql::" + csql);
            ps = con.prepareStatement(csql);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Only the first row is read, and it must expose a column named txnCnt.
                count = rs.getInt("txnCnt");
                logger.info("checkMoreThan1Txn():: Done " + count + " transfer earlier");
            }

        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            // Closes in reverse order of opening; close errors are swallowed so the count is still
            // returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e2) {
            }
        }

        return count;
    }
}
