/*
 * Looks up a student's fee record for a USSD school-fees flow. processIntermediateAction reads
 * SCHOOLCODE and STUDENTID from the JSON. getDetails maps the school alias to a merchant code
 * through the GCB422 data source, then fetches the student row by merchant code and ID through
 * GCB422BK. The outcome becomes either a proceed/exit menu or a failure message, and each lookup
 * opens and closes its own connection.
 */
package com.test.gcb;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class RetrieveSchlFeesDetails extends UssdActionClassInterface {
    static Logger log = new RetrieveSchlFeesDetails().doLog();

    private Logger doLog() {
        return getLogger("GCB422");
    }

    @Override
    public TreeMap<String, String> processIntermediateAction(String jsonData) {
        // As in the account lookup, a missing DEBUG property throws here before the try.
        log.info("RetrieveSchlFeesDetails:::Received:" + (!Utils.property.getProperty("DEBUG").equals("1") ? "***" : jsonData));
        TreeMap<String, String> result = new TreeMap<String, String>();
        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(jsonData, Map.class);
            String mn = map.get("MSISDN").split(Pattern.quote("***"))[0];
            String schlCode = map.get("SCHOOLCODE");
            String studId = map.get("STUDENTID");
            // rst is {status, ID, first name, last name, amount}; status is "OK", "INVALIDSTUDENT"
            // or "INVALIDSCHOOL".
            String[] rst = getDetails(schlCode, studId);
            if (rst[0].equals("OK")) {
                // Example: ID S1, names A and B and amount 50 give the key "1::S1::A::B::50" and a
                // TMSG with the lines S1, A, B and GHC50.
                result.put("1::" + rst[1] + "::" + rst[2] + "::" + rst[3] + "::" + rst[4], "Proceed");
                result.put("2_FIDJ_999", "Exit");
                result.put("TMSG", rst[1] + "\n" + rst[2] + "\n" + rst[3] + "\n" + "GHC" + rst[4]);
            } else {
                // The status goes before every "END" in the template, e.g. "Failed END" becomes
                // "Failed INVALIDSCHOOLEND"; a missing template throws and leaves result empty.
                result.put("TMSG", Utils.property.getProperty("USSD_SCHL_FEES_FAILED").replaceAll("END", rst[0] + "END"));
                result.put("1", "");
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        return result;
    }

    private String getMerchantCode(String schCode) {
        Connection con = null; PreparedStatement ps = null; ResultSet rs = null; String mc = "";
        try {
            DataSource ds = DataPipe.setupDataSource("GCB422");
            con = ds.getConnection();
            String sql = "SELECT  merchant_code FROM  MOBILEDB.m_b2b_merchants where  alias=?";
            ps = con.prepareStatement(sql);
            ps.setString(1, schCode);
            rs = ps.executeQuery();
            // Only the first row is read, so a duplicate alias resolves to whichever row the query
            // returns first.
            if (rs.next()) {
                mc = rs.getString("merchant_code");
                log.info("getMerchantCode()::OK::"+mc);
            } else log.info("getMerchantCode()::NOK");
        } catch (Exception e) {
            log.error(e, e);
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (con != null) con.close();
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        return mc;
    }

    private String[] getStudentDetails(String merchantCode, String studentId) {
        Connection con = null; PreparedStatement ps = null; ResultSet rs = null;
        // The default marks the student invalid; it changes only when a row matches both merchant
        // code and student ID.
        String [] exist = new String[]{"INVALIDSTUDENT", " ", " ", " ", " "};
        try {
            DataSource ds = DataPipe.setupDataSource("GCB422BK");
            con = ds.getConnection();
            String sql = "select * from telcodb..t_subscriber_3d where merchant_code=? and SUBSCRIBER_ID=?";
            ps = con.prepareStatement(sql);
            ps.setString(1, merchantCode);
            ps.setString(2, studentId);
            rs = ps.executeQuery();
            if (rs.next()) {
                exist[0] = "OK";
                exist[1] = rs.getString("SUBSCRIBER_ID");
                exist[2] = rs.getString("FIRSTNAME");
                exist[3] = rs.getString("LASTNAME");
                exist[4] = rs.getString("AMOUNT");
                log.info("getStudentDetails()::OK");
            } else log.info("getStudentDetails()::NOK");
        } catch (Exception e) {
            log.error(e, e);
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (con != null) con.close();
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        return exist;
    }

    private String[] getDetails(String schlCode, String studId) {
        String[] dt = new String[]{"false", " ", " ", " ", " "};
        try {
            String mc = getMerchantCode(schlCode);
            // A blank merchant code, which is also what a failed query returns, skips the student
            // lookup and reports INVALIDSCHOOL.
            if (!(mc == null || mc.trim().equals("")))
                dt = getStudentDetails(mc, studId);
            else dt[0] = "INVALIDSCHOOL";
        } catch (Exception e) {
            log.error(e, e);
        }
        return dt;
    }

}
