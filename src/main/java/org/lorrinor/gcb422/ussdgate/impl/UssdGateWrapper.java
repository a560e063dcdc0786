/*
 * Builds JSON requests for mobile banking operations, encrypts the customer PIN and then the whole
 * request with AES, and posts the result over HTTP. The key, IV, endpoint URL and debug switch
 * come from a properties file that is read once when the class loads. Each operation method reads
 * an id and a session value from a delimited profile string and adds a fixed token naming the
 * operation. It then hands the request to postUGPayload, which wraps it in an encrypted envelope,
 * posts it to "/process" and reduces a JSON reply to its message field. Profile lookup instead
 * goes through postUGProfilePayload and "/query", turning the reply into string-array rows. Every
 * public method catches and logs its own exceptions instead of throwing them.
 */
package org.lorrinor.gcb422.ussdgate.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.test.gcb.util.HttpPost;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class UssdGateWrapper {
 static Logger log = Logger.getLogger(UssdGateWrapper.class);

    /**
     * Shared configuration for every call in this class, filled by the static block below;
     * getProps is the null-safe way to read it.
     */
    public static final Properties property = new Properties();

    static {
         // Runs once at class load, with the path resolved against the process working directory.
         // If the file is missing or unreadable the error is only logged, the properties stay
         // empty, and getProps then yields "" for every key, including AES_KEY and UG_URL.
         try (FileInputStream in = new FileInputStream(new File("cfg/gcbmenu.properties"))) {
             System.out.println("Loading properties...");
             property.load(in);
         } catch (Exception e) {
             log.error(e, e);
         }
    }

//Balance Enquiry *******************************************************************
//**************************************
    public static String balanceEnquiry(String profile, String msisdn, String pin) 
    {
    // Stays "" if anything below throws, for example when the profile has fewer than three
    // "=="-separated parts, so callers see an empty reply rather than an exception.
    String resp = "";
        try {         
            // The padded MSISDN doubles as the PIN's IV and is sent as pCode, so the receiver can
            // decrypt the PIN with the same 16 characters.
            String iv = padIV16(msisdn);
            // Unlike the other operations, only the literal "==" delimiter is handled here; a
            // profile with escaped or URL-encoded delimiters yields a single part and parts[2]
            // throws.
            String [] parts = profile.split("==");
            // parts[2] is inserted without quoting or escaping, so it must already be a valid JSON
            // literal such as a number. All other caller values pass through jsonValue.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"B\", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Change Pin *************************************************************************
//**************************************
    public static String pinChange(String profile, String msisdn, String pin, String nPin) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);
            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // Token "CP" marks a PIN change. The old and new PINs are encrypted separately with
            // the same key and IV.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"CP\", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"newPin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), nPin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Mini Statement Enquiry *************************************************************
//**************************************
    public static String statement(String profile, String msisdn, String pin) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // Token "L" selects the statement request; apart from the token, the fields are the
            // same as in the balance enquiry.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"L\", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Virtual Top-Up **********************************************************************
//**************************************
    public static String virtualTopup(String profile, String msisdn, String pin, String vType, String amount, String vAcct, String eLevyId) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // The VAS type, amount and account are passed through jsonValue, so they arrive as
            // JSON strings even when numeric; eLevyId becomes clientTransactionID.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"VL\", \n" +
                                " \"vasType\": " + jsonValue(vType) + ", \n" +
                                " \"amount\": " + jsonValue(amount) + ", \n" +
                                " \"vasAccount\": " + jsonValue(vAcct) + ", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"clientTransactionID\": " + jsonValue(eLevyId) + ", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Bill Payments **********************************************************************
//**************************************
    public static String billPayment(String profile, String msisdn, String pin, String vType, String amount, String vAcct, String eLevyId) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // Same shape as the virtual top-up; only the token "BILL" differs.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"BILL\", \n" +
                                " \"vasType\": " + jsonValue(vType) + ", \n" +
                                " \"amount\": " + jsonValue(amount) + ", \n" +
                                " \"vasAccount\": " + jsonValue(vAcct) + ", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"clientTransactionID\": " + jsonValue(eLevyId) + ", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Account Transfers, Intra Bank *******************************************************
//**************************************
    public static String moneyToCard(String profile, String msisdn, String pin, String amount, String target, String eLevyId) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // Intra-bank transfer: the amount and target account are sent as JSON strings, with
            // the token "T".
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"T\", \n" +
                                " \"amount\": " + jsonValue(amount) + ", \n" +
                                " \"target\": " + jsonValue(target) + ", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"clientTransactionID\": " + jsonValue(eLevyId) + ", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Money Transfers to Bank***********************************************************************
//**************************************
    public static String moneyToBank(String profile, String msisdn, String pin, String bankCode, String amount, String target, String eLevyId) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // The caller supplies the destination bank code here, unlike moneyFromMobileMoney,
            // where the target bank code is fixed.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"TAM\", \n" +
                                " \"targetBankCode\": " + jsonValue(bankCode) + ", \n" +
                                " \"amount\": " + jsonValue(amount) + ", \n" +
                                " \"target\": " + jsonValue(target) + ", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"clientTransactionID\": " + jsonValue(eLevyId) + ", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Money Transfers to Mobile Money***************************************************************
//**************************************
    public static String moneyToMobileMoney(String profile, String msisdn, String pin, String bankCode, String amount, String target, String purpose, String eLevyId) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // parts[1] of the profile is forwarded as uSess, so this call also needs at least
            // three profile parts. The purpose text travels as description.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"TAMMC\", \n" +
                                " \"targetBankCode\": " + jsonValue(bankCode) + ", \n" +
                                " \"amount\": " + jsonValue(amount) + ", \n" +
                                " \"target\": " + jsonValue(target) + ", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"uSess\": " + jsonValue(parts[1]) + ", \n" +
                                " \"description\": " + jsonValue(purpose) + ", \n" +
                                " \"clientTransactionID\": " + jsonValue(eLevyId) + ", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }

//Money Transfers FROM Mobile Money***************************************************************
//**************************************
    public static String moneyFromMobileMoney(String profile, String msisdn, String pin, String srcBankCode, String amount, String targetAcct, String eLevyId) 
    {
    String resp = "";
        try {         
            String iv = padIV16(msisdn);

            String [] parts;
            if (!profile.contains("==")) { if (profile.contains("u003d")) { parts = profile.split("\\\\?u003d\\\\?u003d"); } else { parts = URLDecoder.decode(profile, "UTF-8").split("==");} }
            else { parts = profile.split("==");}
            // The target bank code is fixed at "004" and the caller's own MSISDN is sent as the
            // source, with srcBankCode naming the source institution.
            String payload = "{ \n" +
                                " \"id\": " + parts[2] + ", \n" +
                                " \"msisdn\": " + jsonValue(msisdn) + ", \n" +
                                " \"token\": \"TAMMD\", \n" +
                                " \"targetBankCode\": \"004\", \n" +
                                " \"sourceBankCode\": " + jsonValue(srcBankCode) + ", \n" +
                                " \"amount\": " + jsonValue(amount) + ", \n" +
                                " \"target\": " + jsonValue(targetAcct) + ", \n" +
                                " \"source\": " + jsonValue(msisdn) + ", \n" +
                                " \"pCode\": " + jsonValue(iv) + ", \n" +
                                " \"pin\": \"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\", " +
                                "\"appName\": \"GCBSMS\", \n" +
                                " \"uSess\": " + jsonValue(parts[1]) + ", \n" +
                                " \"clientTransactionID\": " + jsonValue(eLevyId) + ", \n" +
                                " \"isActive\": true \n" +
                                "}";
            resp = postUGPayload(msisdn, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return resp;
    }



//Load Customer Profile **************************************************************************
//**************************************
    public static ArrayList<String[]> getCustRcd(String phoneNo)
    {
    // An empty list is returned when no profile rows are produced; the caller cannot tell this
    // apart from a failed request.
    ArrayList<String[]> rows = new ArrayList<String[]>();
        try {         

            // The profile query carries no PIN, and so no IV or pCode. It is still encrypted as a
            // whole by postUGProfilePayload.
            String payload = "{ \n" + 
                                " \"msisdn\": " + jsonValue(phoneNo) + ", \n" +
                                " \"sourceBankCode\": \"004\", \n" + 
                                " \"token\": \"GETPROFILE\", \n" +
                                " \"appName\": \"GCBSMS\" \n" +
                                "}";
            // Uses the "/query" variant, which returns parsed rows instead of a message string.
            rows = postUGProfilePayload(phoneNo, payload);
        } catch (Exception e) {
            log.error(e,e);
        }
    return rows;
    }

//Onboard New Account **************************************************************************
//**************************************
    public static boolean onboardCust(String msisdn, String pin, String acct, String name) 
    {
    boolean onboarded = false;
        try {         
            String iv = padIV16(msisdn);

            // The id is 0 and isActive is false for a new account. The customer name is carried in
            // the uSess field, and the account number in newUserAccount.
            String onboardPayload = "{\n" +
                       " \"id\":0," +
                       "\n \"msisdn\":" + jsonValue(msisdn) + "," +
                       "\n \"token\":\"ACCSYNCP\"," +
                       "\n \"pCode\":" + jsonValue(iv) + "," +
                       "\n \"pin\":\"" + encryptWithNodeAES(getProps("AES_KEY"), pin , iv ) + "\"," +
                       "\n \"appName\":\"GCBSMS\"," +
                       "\n \"newUserAccount\":" + jsonValue(acct) + "," +
                       "\n \"uSess\":" + jsonValue(name) + "," +
                       "\n \"isActive\":false\n }";

            // The response here is already reduced to the message field when the reply was JSON,
            // or is the raw body otherwise.
            String resp = postUGPayload(msisdn, onboardPayload);      
            // Lower-cases the reply and requires "success" at the start of a word anywhere in it;
            // (?s) lets the match span newlines. "Successful" matches, while "unsuccessful" does
            // not, because "n" before "success" leaves no word boundary.
            if (resp != null && resp.toLowerCase().matches("(?s).*\\bsuccess.*")) { onboarded = true; }
        } catch (Exception e) {
            log.error(e,e);
        }
    return onboarded;
    }


//Encrypt pin or payload for UG or Node Server **************************************************************************
//**************************************

public static String encryptWithNodeAES(String key, String value, String initVector)  
    {
  // Returns "" when encryption fails, for example when the key length is invalid, and that empty
  // string then lands in the request unchanged.
  String encoded = "";
  try {
      // Same random padding as padIV16. An IV with a random tail differs on every call, which
      // matters for the outer envelope, whose IV is not sent alongside it.
      if (initVector.length()!=16) { 
          initVector = initVector + "" + (Math.random() + "").substring(3, (16 - initVector.length()) + 3); //Pad IV
      }

      // AES/CBC needs exactly 16 IV bytes; UTF-8 characters outside ASCII would make the byte
      // length differ from the character count.
      IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
      // The key's UTF-8 bytes are used directly, so AES_KEY must be 16, 24 or 32 bytes long; an
      // empty or missing key makes init throw.
      SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

      // PKCS5 padding rounds the plaintext up to a 16-byte multiple. A 4-digit PIN therefore
      // encrypts to one 16-byte block, or 24 Base64 characters.
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

      // The plaintext is encoded with the platform default charset, unlike the key and IV, which
      // use UTF-8.
      byte[] encrypted = cipher.doFinal(value.getBytes());
      // Base64 output contains only letters, digits, '+', '/' and '=', so callers can embed it
      // between quotes without escaping.
      encoded = DatatypeConverter.printBase64Binary(encrypted);

    } catch (Exception ex) {
        log.error(ex,ex);
    }
  return encoded;
    }


public static String getProps(String key) 
    {
    // Every path returns a non-null string, which lets callers compare the result with equals
    // without a null check.
    String value = "";
        try {         
            value = property.getProperty(key);
            if (value==null) { value = ""; }
         } catch (Exception e) {
            log.error(e, e);
         }
  return value;
    }


//HTTP post utility method
 private static String postUGPayload(String msisdn, String plainTxn)
   {
    // Starts empty so a failure before the post returns ""; a failure after the post keeps
    // whatever resp held at that point.
    String resp = "";
        // The envelope's id is the MSISDN in clear; msg is the whole plain request encrypted with
        // AES_KEY and AES_IV from the configuration.
        try {         
            //Encrypt UG PayLoad
            String signedPayload = "{ \n" + 
                                " \"id\": " + jsonValue(msisdn) + ", \n" +
                                " \"msg\": \"" + encryptWithNodeAES(getProps("AES_KEY"), plainTxn, getProps("AES_IV")) + "\" \n" + 
                                "}";

            // The plain request is logged only when UG_DEBUG is exactly "1", since it contains the
            // encrypted PIN and the account details.
            if (getProps("UG_DEBUG").equals("1")) {
                log.info("UG Plain Request: " + plainTxn); 
                log.info("UG Encryt Request: " + signedPayload); 
            }

            // The configured base URL gets "/process" appended; an empty UG_URL leaves only
            // "/process".
            resp = HttpPost.postRequest(getProps("UG_URL") + "/process", signedPayload);
            if (getProps("UG_DEBUG").equals("1")) { log.info("UG Response: " + resp); }

            // Only a reply whose trimmed text starts with "{" is parsed; any other body, including
            // an empty one, is returned unchanged.
            if (resp != null && !resp.isEmpty() && resp.trim().startsWith("{") ){
                 // The reply is read as a raw map and its message field is returned, which is null
                 // when the field is absent.
                 HashMap<String, String> jsonMap = new Gson().fromJson(resp, HashMap.class);
                 resp = jsonMap.get("message");
            }
          
         } catch (Exception e) {
            log.error(e,e);
         }
        return resp;
    }

 private static ArrayList<String[]> postUGProfilePayload(String msisdn, String plainTxn)
   {
    // Rows added before an exception are still returned, so a failure on the third profile entry
    // yields the first two.
    ArrayList<String[]> profileRows = new ArrayList<String[]>();
        try {         
            //Encrypt UG PayLoad
            String signedPayload = "{ \n" + 
                                " \"id\": " + jsonValue(msisdn) + ", \n" +
                                " \"msg\": \"" + encryptWithNodeAES(getProps("AES_KEY"), plainTxn, getProps("AES_IV")) + "\" \n" + 
                                "}";

            if (getProps("UG_DEBUG").equals("1")) {
                log.info("UG Plain Request: " + plainTxn);
                log.info("UG Encryt Request: " + signedPayload);
            }

            // Profile lookups go to "/query" and, unlike postUGPayload, keep the raw reply local
            // and return only parsed rows.
            String resp = HttpPost.postRequest(getProps("UG_URL") + "/query", signedPayload);
            
            // A non-JSON or empty reply produces an empty list; the debug log of the reply is
            // written only inside this branch.
            if (resp != null && !resp.isEmpty() && resp.trim().startsWith("{") ){
            if (getProps("UG_DEBUG").equals("1")) { log.info("UG Response: " + resp); }

                JsonElement profileResponse = new JsonParser().parse(resp);
                if (profileResponse!=null && profileResponse.isJsonObject()) {
                    // Both fields are read unconditionally, so a reply without "error" throws and
                    // returns the rows gathered so far. Success is either error "0" or message
                    // "SUCCESSFUL".
                    if (profileResponse.getAsJsonObject().get("error").getAsString().equals("0") 
                        || profileResponse.getAsJsonObject().get("message").getAsString().equals("SUCCESSFUL")) 
                    {
                        // A success reply without mProfileList, or with an empty one, gives an
                        // empty list, just as a non-JSON reply does.
                        JsonArray profileArray = profileResponse.getAsJsonObject().getAsJsonArray("mProfileList");
                        if (profileArray != null && profileArray.size()>0) { 
                            for (int i = 0; i < profileArray.size(); i++) {
                                // A success row has six cells: masked account, active flag, id,
                                // uSess, pinChanged text and card number. Each entry must carry
                                // every one of these fields, or the loop stops there.
                                String [] row = {" ", " ", " ", " ", " ", " "};
                                row[0] = profileArray.get(i).getAsJsonObject().get("maskedAccount").getAsString();
                                // Active profiles are marked "V" and inactive ones "N".
                                row[1] = profileArray.get(i).getAsJsonObject().get("active").getAsBoolean() ? "V" : "N"; //active
                                row[2] = profileArray.get(i).getAsJsonObject().get("id").getAsInt() + ""; // id
                                row[3] = profileArray.get(i).getAsJsonObject().get("uSess").getAsString(); // uSess
                                row[4] = profileArray.get(i).getAsJsonObject().get("pinChanged").getAsBoolean() ? "true" : "false"; // pinChanged
                                row[5] = profileArray.get(i).getAsJsonObject().get("cardNumber").getAsString();
                                profileRows.add(row);
                                // The log line shows only the first four cells, leaving out
                                // pinChanged and the card number.
                                log.info("getCustRcdUG()::" + msisdn + "::" + "[" + row[0] + "|" + row[1] + "|" + row[2] + "|" + row[3] +"]");
                          }  
                        }
                    }
                    else { 
                      // An error row has five cells, not six. Callers can tell it apart by row[1]
                      // starting with "E-", as in "E-12" for error code 12, and by "xxx" in the
                      // remaining cells.
                      String [] row = {" ", " ", " ", " ", " "};
                      row[0] = profileResponse.getAsJsonObject().get("message").getAsString();
                      row[1] = "E-" + profileResponse.getAsJsonObject().get("error").getAsString();
                      row[2] = "xxx";
                      row[3] = "xxx";
                      row[4] = "xxx";
                      profileRows.add(row);
                      log.info("getCustRcdUG(error)::" + msisdn + "::" + "[" + row[0] + "|" + row[1] + "|" + row[2] + "|" + row[3] +"]");
                    }
                }
            }
          
         } catch (Exception e) {
            log.error(e,e);
         }
        return profileRows;
    }


//Helpers **************************************************************************
//**************************************
    private static String jsonValue(String s) {
     // Serialising through Gson quotes the text and escapes quotes, backslashes and control
     // characters. With HTML escaping off, '=' and '<' stay literal. A null input becomes the
     // quoted text "null", not a JSON null.
     return new GsonBuilder().disableHtmlEscaping().create().toJson(String.valueOf(s));
  }

    /**
     * Returns the value unchanged when it is exactly 16 characters. Otherwise it appends
     * characters taken from position 3 of a random number's text: a 12-digit MSISDN gets four such
     * characters, giving 16.
     */
    private static String padIV16(String s) {
    String padded = s;
     // A value longer than 16 characters makes the substring end fall below its start, which
     // throws; the calling method catches this and returns its empty result.
     if (s.length()!=16) { 
        padded = s + "" + (Math.random() + "").substring(3, (16 - s.length()) + 3); //Pad IV
     }
     return padded;
  }

}
