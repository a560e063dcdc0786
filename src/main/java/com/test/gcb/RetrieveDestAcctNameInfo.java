/*
 * Looks up the account holder's name for a destination bank account or wallet during a USSD flow
 * and turns the outcome into a menu map. processIntermediateAction picks the account number and
 * bank code from the JSON, then goes through getDetails and getAccountDetails to vasGateCall.
 * vasGateCall builds a JSON query, RSA-encrypts it with the public key that the static block loads
 * once at class load, and posts it with postRequest, which pulls the name out of the reply. A
 * separate SOAP path (fgNE, post2XtrnProcessor and the DOM helpers) parses replies through the
 * static DocumentBuilder and InputSource that every call shares.
 */
package com.test.gcb;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RetrieveDestAcctNameInfo extends UssdActionClassInterface {
    /**
     * log is declared before the static block because static initializers run in text order; placed
     * after it, log would still be null when the block logs a failure.
     */
    static Logger log = new RetrieveDestAcctNameInfo().doLog();
    /**
     * db and is are built once and reused by every fgNE call; the InputSource gets a new character
     * stream before each parse instead of being recreated.
     */
    static DocumentBuilder db = null;
    static InputSource is = null;
    /**
     * pubKey holds Base64 text of an X.509-encoded RSA public key; it is written only by the
     * static block and read by rsaEncrypt.
     */
    public static String pubKey = null;

    static {
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            is = new InputSource();
        } catch (Exception e) {
            // If parser setup fails, db stays null, so db.parse in fgNE throws; fgNE catches that
            // and returns its default array.
            log.error(e.toString());
        }

        // The key file must hold a string written with ObjectOutputStream.writeUTF, since readUTF
        // expects that stream header and length prefix. If loading fails, pubKey stays null and
        // rsaEncrypt returns null.
        String PUBLIC_KEY_FILE = Utils.property.getProperty("VAS_PUBLIC_KEY");
        try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(PUBLIC_KEY_FILE))) {
            pubKey = inputStream.readUTF();
        } catch (Exception e) {
            log.error(e.toString());
        }

    }

    /**
     * doLog is an instance method, so the static log field is built through a throwaway instance;
     * getLogger comes from UssdActionClassInterface.
     */
    private Logger doLog() {
        return getLogger("GCB422");
    }

    @Override
    public TreeMap<String, String> processIntermediateAction(String jsonData) {
        // The DEBUG property must be present: a missing one makes equals throw here, outside the
        // try, so the exception leaves the method; only the exact value "1" logs the raw JSON.
        log.info("RetrieveDestAcctNameInfo:::Received:" + (!Utils.property.getProperty("DEBUG").equals("1") ? "***" : jsonData));
        TreeMap<String, String> result = new TreeMap<String, String>();
        try {
            Gson gson = new Gson();
            // Values must be JSON strings, because Gson returns a numeric field as a Double and
            // the String assignments below then throw; a missing MSISDN makes split throw, and the
            // catch returns an empty map.
            Map<String, String> map = gson.fromJson(jsonData, Map.class);
            // mn is the MSISDN text before the first literal "***", e.g. "12345***x" gives
            // "12345".
            String mn = map.get("MSISDN").split(Pattern.quote("***"))[0];
            String ref = map.get("REFERENCE");
            String bankCode = "004";
            String acctNo = map.get("ACCOUNT");
            // Lookup order is ACCOUNT, then DESTACCOUNT, both with bank code "004"; only when both
            // are absent are WALLETNO and WLTYPE used as account and bank code.
            if (acctNo == null)
                acctNo = map.get("DESTACCOUNT");
            if (acctNo != null)
                bankCode = "004";
            else {
                acctNo = map.get("WALLETNO");
                bankCode = map.get("WLTYPE");
            }
            // rst is {status, account number, name, " ", " "}, where status is "OK" only when a
            // non-empty name came back.
            String[] rst = getDetails(bankCode, acctNo, ref);
            // Example: account 123 with name NAME gives the option key "1::123::NAME" and TMSG
            // "123~NAME~~".
            if (rst[0].equals("OK")) {
                result.put("1::" + rst[1] + "::" + rst[2], "Proceed");
                result.put("2_FIDJ_999", "Exit");
                result.put("TMSG", rst[1] + "~" + rst[2] + "~~");
            } else if (bankCode.matches(Utils.property.getProperty("ACCTNAME_FAILURE_FORCE_TERMINATE_BANKS", ""))) {
                result.put("0_FIDJ_999", "Exit");
                // rst[1] is the account number, so it is null only when no account field was sent;
                // TMSG is then empty.
                result.put("TMSG", rst[1] == null ? "" : rst[1] + "~Account name could not be retrieved to proceed. Please provide a valid detail. ~~");
            } else {
                result.put("1::" + rst[1] + "::" + rst[2], "Proceed");
                result.put("2_FIDJ_999", "Exit");
                result.put("TMSG", rst[1] == null ? "" : rst[1] + "~Account name could not be retrieved. Sure of Account? ~~");
            }
        } catch (Exception e) {
            // Entries put before the exception stay in the returned map, which may be empty.
            log.error(e, e);
        }
        return result;
    }

    private String[] getAccountDetails(String bCode, String acctNo, String ref) {
        // The default keeps the account number so callers can still show it. A null name from
        // vasGateCall makes isEmpty throw, and the catch returns this default.
        String[] exist = new String[]{"INVALIDACCT", acctNo, " ", " ", " "};
        try {
            String name = RetrieveDestAcctNameInfo.vasGateCall(acctNo, ref, bCode);
            if (!name.isEmpty()) {
                exist[0] = "OK";
                exist[1] = acctNo;
                exist[2] = name;
            }

        } catch (Exception e) {
            log.error(e, e);
        }
        return exist;
    }

    private String[] getDetails(String bankCode, String acctNo, String ref) {
        String[] dt = new String[]{"false", " ", " ", " ", " "};
        try {
            dt = getAccountDetails(bankCode, acctNo, ref);
        } catch (Exception e) {
            log.error(e, e);
        }
        return dt;
    }

    /**
     * Sends a zero-amount SOAP request and returns {error, message, reference} from the first
     * response element. The {"68", ...} default stays when the reply is empty or has no response
     * element; the elapsed time is logged only when nothing throws.
     */
    private String[] fgNE(String bankCode, String acctNo, String ref) {
        long s = System.currentTimeMillis();
        String[] fgr = new String[]{"68", "Response Receieved Too Late", ""};
        String url = "https://webpay.etranzactgh.com/FundGate3.0/ws";
        try {
            // Each caller value goes through xmlText, so markup characters cannot change the
            // envelope; the bankCode element gets "999" before the code, while the destination is
            // plain, e.g. "123~004".
            String m =
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.fundgate.etranzact.com/\">\n" +
                            "   <soapenv:Header/>\n" +
                            "   <soapenv:Body>\n" +
                            "      <ws:process>\n" +
                            "         <request>\n" +
                            "            <action>PB</action>\n" +
                            "            <terminalId>TERMINAL_ID</terminalId>\n" +
                            "            <transaction>\n" +
                            "               <id>1</id>\n" +
                            "               <pin>PIN_PLACEHOLDER</pin>\n" +
                            "               <bankCode>999" + xmlText(bankCode) + "</bankCode>\n" +
                            "               <amount>0.0</amount>\n" +
                            "               <lineType>GIP</lineType>\n" +
                            "               <destination>" + xmlText(acctNo) + "~" + xmlText(bankCode) + "</destination>\n" +
                            "               <reference>" + xmlText(ref) + "</reference>\n" +
                            "               <terminalCard>false</terminalCard>\n" +
                            "            </transaction>\n" +
                            "         </request>\n" +
                            "      </ws:process>\n" +
                            "   </soapenv:Body>\n" +
                            "</soapenv:Envelope>";
            String response = post2XtrnProcessor(url, m);
            if (!(response == null || response.equals(""))) {
                // Setting a fresh reader lets the shared InputSource be parsed again; a concurrent
                // fgNE call sets the same field.
                is.setCharacterStream(new StringReader(response));
                Document doc = db.parse(is);
                NodeList nodes = doc.getElementsByTagName("response");
                // only the first response element is read
                if (nodes.getLength() > 0) {
                    Element ele = (Element) nodes.item(0);
                    // elementVal returns " " when the child element is missing or has no character
                    // data as its first child.
                    fgr[0] = elementVal(ele, "error");
                    fgr[1] = elementVal(ele, "message");
                    fgr[2] = elementVal(ele, "reference");
                }
            }
            long e = System.currentTimeMillis();
            log.info("fgNE.prox.tat: " + (e - s));
        } catch (Exception e) {
            log.error(e, e);
        }
        return fgr;
    }



    /**
     * Escapes the five XML special characters so a value cannot end its element early, e.g. "A&B"
     * becomes "A&amp;B". String.valueOf turns null into "null".
     */
    private static String xmlText(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Posts req over HTTPS and returns the body lines joined without newlines. Any exception gives
     * "", including the one getInputStream throws for a status of 400 or more. writeBytes keeps
     * only the low eight bits of each char, so only Latin-1 text is sent intact.
     */
    private String post2XtrnProcessor(String url, String req) {
        String rsp = "";
        try {
            URL target = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) target.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(req);
            wr.flush();
            wr.close();

            con.getResponseCode();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            rsp = response.toString();

        } catch (Exception e) {
            log.error("post2XtrnProcessor()", e);
        }
        return rsp;
    }

    /**
     * Serializes the DOM to a string with two-space indentation and no XML declaration.
     */
    private static String prettyPrint(Document document) throws TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty("omit-xml-declaration", "yes");
        DOMSource source = new DOMSource(document);
        StringWriter strWriter = new StringWriter();
        StreamResult result = new StreamResult(strWriter);
        transformer.transform(source, result);
        return strWriter.getBuffer().toString();
    }

    /**
     * Reads attribute aName from the first eName descendant; item(0) is null when there is none,
     * and getElementAttr then returns " ".
     */
    private String elementAttr(Element ele, String eName, String aName) {
        NodeList nl = ele.getElementsByTagName(eName);
        return getElementAttr((Element) nl.item(0), aName);
    }

    private static String elementVal(Element ele, String name) {
        NodeList nl = ele.getElementsByTagName(name);
        return getElementValue((Element) nl.item(0));
    }

    /**
     * Returns the data of the first child when that child is character data (text, CDATA or a
     * comment), otherwise " "; an empty element has no child and gives " ".
     */
    private static String getElementValue(Element e) {
        try {
            if (e == null)
                return " ";
            Node child = e.getFirstChild();
            if (child instanceof CharacterData) {
                CharacterData cd = (CharacterData) child;
                return cd.getData();
            }
        } catch (Exception e1) {
            e1.printStackTrace(System.out);
        }
        return " ";
    }

    private String getElementAttr(Element e, String attrNm) {
        try {
            if (e == null || attrNm == null)
                return " ";
            // An absent attribute gives "" from getAttribute, not " ".
            return e.getAttribute(attrNm);

        } catch (Exception e1) {
            e1.printStackTrace(System.out);
        }
        return " ";
    }

    /**
     * acct joins the account number with the bank code, e.g.
     * "123~004". LinkedHashMap keeps the JSON fields in insertion order.
     */
    public static String vasGateCall(String acctNo, String reference, String bankCode) {
        // The result stays "" when any step throws; postRequest itself returns "" on failure.
        String result = "";
        try {
            String amt = "0";
            String telco = "GIP";
            String acct = acctNo + "~" + bankCode;
            String mac = "";
            String vgurl = Utils.property.getProperty("VASGATE_URL");

            Map<String, Object> req = new LinkedHashMap<String, Object>();
            // String.valueOf turns a null reference, account or bank code into the text "null"
            // rather than dropping the field.
            req.put("reference", String.valueOf(reference));
            // amount is a Double, so Gson writes it as 0.0.
            req.put("amount", Double.valueOf(amt));
            req.put("alias", telco);
            req.put("action", "query");
            req.put("account", acct);
            req.put("mobile", String.valueOf(acctNo));
            req.put("merchant", acct);
            req.put("name", String.valueOf(acctNo));
            req.put("type", "0");
            req.put("type2", "02");
            req.put("mac", mac);
            req.put("mode", "0");
            req.put("bank", String.valueOf(bankCode));
            req.put("client", String.valueOf(Utils.property.getProperty("CLIENT_APP_NAME")));
            req.put("otherinfo", "");
            String json = new Gson().toJson(req);

            log.info("VASGate Call [" + vgurl + "] :: " + json);
            // The JSON is sent RSA-encrypted, so a null from rsaEncrypt makes postRequest fail and
            // return "".
            result = postRequest(vgurl, rsaEncrypt(json));
            log.info("VASGate Call Response ::" + result);
        } catch (Exception e) {
            log.error(e, e);
        }
        return result;
    }

    public static String rsaEncrypt(String data) {
        String encData = null;
        try {
            // "RSA" uses the provider's default mode and padding. With PKCS#1 v1.5 padding the
            // plaintext can be at most the key size minus 11 bytes, e.g. 245 bytes for a 2048-bit
            // key; a longer JSON makes doFinal throw, and the method returns null.
            Cipher cipher = Cipher.getInstance("RSA");

            Base64.Decoder decoder = Base64.getMimeDecoder();
            // The MIME decoder skips line breaks, so a key with wrapped lines still decodes; a
            // null pubKey throws here, and the method returns null.
            byte[] keyBytes = decoder.decode(pubKey);

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFact.generatePublic(x509KeySpec);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // getBytes uses the platform default charset; the MIME encoder wraps its output with
            // CRLF every 76 characters.
            byte[] cipherText = cipher.doFinal(data.getBytes());
            encData = Base64.getMimeEncoder().encodeToString(cipherText);
            log.info("To VASGate>>: \n" + encData);
        } catch (Exception e) {
            log.error(e.toString());

        }
        return encData;
    }

    /**
     * Turns the JSON reply into the account name. Only a 200 reply whose "error" is "00" yields a
     * value, its "fault" field; every other outcome ends as "".
     */
    public static String postRequest(String url, String data) {
        String resp = "";
        HttpURLConnection conn = null;
        Gson gson = new Gson();
        try {
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("CLIENT_APP", Utils.property.getProperty("CLIENT_APP_NAME"));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(true);

            // The Base64 payload is ASCII, so writeBytes loses nothing here.
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            output.writeBytes(data);
            output.flush();
            output.close();

            StringBuffer sb = new StringBuffer();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // resp doubles as the line buffer and is null after the loop; every later path
                // assigns it again before it is returned.
                while ((resp = in.readLine()) != null) {
                    sb.append(resp);
                }
                in.close();
                if (Utils.property.getProperty("DEBUG", "0").equals("1"))
                    log.info("VASGate - response: " + sb.toString());
            } else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                // "error:503" is not a JSON object, so fromJson throws on it and the catch sets
                // "".
                resp = "error:503";
                sb.append(resp);
            } else {
                log.info("VASGate - Connection Failed: ");
            }

            String fault = sb.toString();

            // the account name is carried in "fault" when "error" is "00"
            // Gson returns null for an empty body, so reply.get throws and the result becomes "".
            HashMap<String, String> reply = gson.fromJson(fault, HashMap.class);
            // A reply without "error" makes get return null and equals throw, which also gives "".
            if (reply.get("error").equals("00")) {
                resp = reply.get("fault");
            } else if (fault.indexOf("error:503") > -1) {
                resp = "";
            } else {
                resp = "";
            }

        } catch (Exception ex) {
            resp = "";
            log.error(ex.toString());
        } finally {
            // disconnect sits in finally so it runs after success and failure alike; a failure
            // there also resets the result to "".
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception cex) {
                resp = "";
                log.error(cex.toString());
            }
        }
        log.info("%%%%%%%Returned vasgate name:::" + resp);
        return resp;
    }


}
