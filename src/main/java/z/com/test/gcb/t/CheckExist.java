/*
 * USSD action that answers every request with a single option "1" mapped to "Good day", after
 * printing the raw JSON to standard output. Two private helpers look a mobile number up in
 * different ways. checkCustExist queries the subscriber table in the database. getName asks the
 * HTTP account-verification service for the account name. Neither helper is called from
 * processIntermediateAction.
 */
package z.com.test.gcb.t;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.test.gcb.util.DataPipe;
import com.test.gcb.util.HttpPost;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class CheckExist extends UssdActionClassInterface {

    private Logger doLog() {

        return getLogger("GCB422");
    }

    @Override
    public TreeMap<String, String> processIntermediateAction(String jsonData) {

        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a").format(new Date());
        String hourOfDay = new SimpleDateFormat("HH").format(new Date());

        // Output goes to standard output rather than the logger.
        System.out.println("CheckExist:::Received:" + jsonData);
        TreeMap<String, String> result = new TreeMap<String, String>();
        try {

            String msg = "Good day";
            // The TreeMap orders keys as strings, so option "1" is the first and only entry.
            result.put("1", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when at least one m_mobile_subscriber row has this mobile number; only the first row is
     * examined. A SQL or connection failure yields false, indistinguishable from no match.
     */
    private boolean checkCustExist(String phoneNo) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean exist = false;

        try {
            DataSource ds = DataPipe.setupDataSource("GCB422");
            con = ds.getConnection();
            String sql = "select * from m_mobile_subscriber where mobile_no = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, phoneNo);

            rs = ps.executeQuery();
            if (rs.next()) {
                exist = true;
                System.out.println("checkCustExist()::" + phoneNo + " Exist");
            } else {
                System.out.println("checkCustExist()::" + phoneNo + " Do Not Exist");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set, statement and connection are released in reverse order of creation,
            // and close errors are swallowed.
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (con != null) con.close();
                if (con != null) con.close();
            } catch (Exception ee) {
            }
        }

        return exist;
    }

    /**
     * Sends a fixed account value with isverify=false and returns "accountName" when status is
     * "00". It returns "" on a blank reply, another status or an exception, and null if the name
     * key is absent.
     */
    private String getName(String phoneNo) {
        String name = "";
        try {

            Gson gson = new Gson();
            String url = "http://172.16.30.8:7777/GCBAccountVerify/account/verify?account=12345&phone=" + phoneNo + "&isverify=false";
            String rslt = HttpPost.doRequest(url);
            if (rslt != null && !rslt.trim().equals("")) {
                Map<String, String> map = gson.fromJson(rslt, Map.class);
                if (map.get("status").equals("00")) {
                   name = map.get("accountName");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

}
