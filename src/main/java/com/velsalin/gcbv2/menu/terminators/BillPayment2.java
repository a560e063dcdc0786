/*
 * Pays a bill over USSD and guards against repeats. processUssdRequest reads the engine's JSON. If
 * MsgStore already holds a receipt for the same mobile, biller, bill id and alias, it returns that
 * receipt with a duplicate warning instead of paying. Otherwise it pays through UssdGateWrapper or
 * payBills, chosen by a property. When the reply contains "Ref:", it builds a receipt, stores it
 * under that key and texts it to the customer. The reply is greeted by first name and returned as
 * JSON with error "00".
 */
package com.velsalin.gcbv2.menu.terminators;

import com.velsalin.gcb.menu.processor.GcbUssdProperties;
import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.test.gcb.util.HttpPost;
import com.test.gcb.util.MsgStore;
import com.test.gcb.util.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.lorrinor.gcb422.ussdgate.impl.UssdGateWrapper;

public class BillPayment2 extends UssdSessionTerminatorInterface {

    static MobileGateProcessor mobileGateProcessor = null;
    static Logger logger = new BillPayment2().doLog();

    private Logger doLog() {
        return getLogger("GCB422");
    }

    @Override
    public String processUssdRequest(String jsonReq) {
        String response = "";
        try {
            logger.info("bill: " + ("1".equals(Utils.property.getProperty("DEBUG")) ? jsonReq : "***"));
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonReq, Map.class);

            String mobile = map.get("MSISDN").split(Pattern.quote("**"))[0];
            String amount = map.get("AMOUNT");
            // A blank AMOUNT is replaced by PROJECTEDINPUT, or by "1" if that is blank too; a null
            // AMOUNT is left as is.
            if (amount != null && amount.trim().equals("")) {
                String projectedAmount = map.get("PROJECTEDINPUT");
                amount = (projectedAmount == null || projectedAmount.trim().equals("")) ? "1" : projectedAmount;
            }
            String billerid = map.get("BILLERID");
            String billerchoice2 = map.get("BILLERCHOICE");
            String pin = map.get("PIN");
            String eLevyId = map.get("ELEVYID") == null ? "" : map.get("ELEVYID");
            String alias = map.get("OLDUSERACCT");
            String aliasUG = alias;
            String fname = "";
            if (alias == null) {
                alias = "Default";
            } else if (alias.indexOf("==") > -1) {
                String[] uDetails = alias.split("==");
                alias = uDetails[0];
                fname = uDetails[1];
            }
            // Without BILLERCHOICE nothing is paid and response stays "", so the customer sees
            // only the greeting.
            if (billerchoice2 != null) {

                String billerchoice = billerchoice2.toLowerCase();

                String dm = "Are you sure this is not a duplicate transaction of the receipt shown below? If not, please try a little later.<RECEIPT>";
                // Same key format as the one the receipt is saved under below, so a later request
                // for the same bill finds the stored receipt.
                String rId = mobile + "-" + billerchoice2 + "-" + billerid + "-" + alias;
                String r = MsgStore.getInstance().get(rId);
                if (!(r.equals(""))) {
                    response = dm.replaceAll("<RECEIPT>", r);
                } else {
                    // UssdGate gets the full alias string; payBills gets the alias before "==" and
                    // no fname or details.
                    response = UssdGateWrapper.getProps("ACTIVATE_USSDGATE_ENDPOINT").equals("1") ? UssdGateWrapper.billPayment(aliasUG, mobile, pin, billerchoice2, amount, billerid, eLevyId) : payBills(amount, billerid, alias, mobile, pin, billerchoice2, null, null, eLevyId);
                    if (response.indexOf("Ref:") > -1) {
                        // The receipt is built from the template by replacing each placeholder and
                        // then each "~" with a newline. The amount gets the suffix "GHS", and the
                        // reference is everything in the reply from "Ref:" onward.
                        String time = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(new Date());
                        String sf = "<DATE>~<BILLNAME>~<BILLID>~<AMT>~<REF>";
                        String endMsg = "Bill Receipt\n" + sf.replaceAll("<DATE>", time).replaceAll("<BILLNAME>", billerchoice.toUpperCase())
                                .replaceAll("<BILLID>", billerid).replaceAll("<AMT>", amount + "GHS").replaceAll("~", "\n").replaceAll("<REF>", response.substring(response.indexOf("Ref:")));
                        String key = mobile + "-" + billerchoice2 + "-" + billerid + "-" + alias;
                        logger.info("->Saving Receipt [" + key + "] In Queue");
                        MsgStore.getInstance().add(key, endMsg);// add receipt
                        boolean b = HttpPost.sendSMS(mobile, endMsg); //send sms
                        if (b) {
                            logger.info(mobile + ">>>>>>>Bill Payment SMS Sent...");
                        } else {
                            logger.info(mobile + ">>>>>>>Bill Payment SMS Failed...");
                        }
                    }
                }
            }

            // Unlike the other terminators, the greeting is added even when response is empty.
            if (response.startsWith("Hi,")) {
                response = response.replaceFirst("Hi,", "Hi " + fname.toUpperCase() + ", ");
            } else {
                response = "Hi " + fname.toUpperCase() + ", " + response;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            response = "You request cannot be processed at the moment. Please try again in a few minutes";
            logger.error("Exception in DstvPayment >>>" + ex.getMessage());

        }
        return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(response) + "}";
    }

    @Override
    public String processUssdResponse(String formatter, String msg2format) {

        String msg = "";
        try {

            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(msg2format, Map.class);
            msg = map.get("msg");
        } catch (Exception e) {
            logger.error(e, e);
        }
        return msg;
    }

    public String payBills(String amount, String billerId, String userMGAlias, String phoneNo, String pin, String billerChoice, String fname, String[] details, String eLevyId) {
        String rst = "";
        try {
            String encryptedPin = scramblePin(pin, phoneNo);
            String appid = "GCBSMS";
            String bouq = "";
            // amount may carry a bouquet code after '=' or '|'
            if (amount.contains("=") || amount.contains("|")) {
                // "50=BQ1" or "50|BQ1" gives amount "50" and bouq "BQ1", with "=" checked first. A
                // separator with nothing after it, as in "50=", throws and returns "".
                String amtAry[] = amount.contains("=") ? amount.split("=") : amount.split("[|]");
                amount = amtAry[0];
                bouq = amtAry[1];

                // The bouquet is appended to the bill id, as in "123#BQ1", except for VFDATA,
                // whose bill id stays as entered; the comparison is case-sensitive.
                billerId = billerChoice.equals("VFDATA") ? billerId : billerId + "#" + bouq;
                logger.info("MobileGate New Bouqet Bills >>>" + bouq + ", new subscriberId: " + billerId);
            }
            // The BILL command fields are app id, alias, "CA", biller choice, amount, bill id and
            // scrambled PIN, separated by spaces.
            String payload = String.format("?=BILL*%s %s CA %s %s %s %s", appid, userMGAlias, billerChoice, amount, billerId, encryptedPin);
            if ("1".equals(Utils.property.getProperty("DEBUG"))) {
                logger.info("MobileGate Payload >>>" + payload);
            }
            String encode = URLEncoder.encode(payload, "UTF-8");
            // eLevyId is sent as clientTransactionID and is empty when the request had none.
            String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + phoneNo + "&msg=" + encode + "&clientTransactionID=" + eLevyId;
            // Any exception from encoding or the HTTP call is logged and leaves rst as "".
            rst = HttpPost.doRequest(url);
            logger.info("Other Bills Result: " + rst);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return rst;
    }

    public String scramblePin(String initpin, String phoneNo) {
        // AccessEncoder output from the phone number and PIN is Base64-encoded by encryptData.
        String keygen = new AccessEncoder().getESACode(phoneNo, initpin);
        return encryptData(keygen);
    }

    public String encryptData(String keygen) {

        return Base64Encoder.encode(keygen);

    }
}
