/*
 * Runs one HTTP request on an AsyncTask background thread, taking a URL, an optional form-encoded
 * body and an optional callback id. A body turns on output and is written as the request content;
 * without one the connection is opened without a body. The response is read only to decide the
 * outcome, which goes to StatsReporter when a callback id is given.
 */
package stuffs.share;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpPostTask extends AsyncTask {
    protected String sendRequest(String... params) {
        DataOutputStream wr = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(params[0]);
            URLConnection conn = url.openConnection();
            
            if (params.length > 1 && params[1] != null) {
                String data = params[1];
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // writeBytes sends one byte per char, so the character count equals the number of
                // bytes sent.
                conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
                wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);
            }
            
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
            String line;
            // Reports 0 when no line of the response contains "<error>", and 1 at the first line
            // that does; any exception, including an HTTP error status raised by getInputStream,
            // also reports 1.
            for (;;) {
                line = rd.readLine();
                if (line == null) {
                    reportResult(params, (byte)0);
                    break;
                } else if (line.contains("<error>")) {
                    reportResult(params, (byte)1);
                    break;
                }
            }
        } catch (Exception e) {
            reportResult(params, (byte)1);
            e.printStackTrace();
        } finally {
            try {
                if (wr != null) {
                    wr.flush();
                    wr.close();
                }
                if (rd != null) {
                    rd.close();
                }
            } catch (IOException i) {
                i.printStackTrace();
            }
        }
        return null;
    }
    
    // Requests sent without a callback id report no result
    private static void reportResult(String[] params, byte result) {
        // The callback id is the third parameter and is parsed back to an int with
        // Integer.valueOf.
        if (params.length > 2) {
            StatsReporter.report(Integer.valueOf(params[2]), result);
        }
    }
    
    @Override protected Object doInBackground(Object[] oParams) {
        // Callers must pass a String[], as both sessions do, or this cast throws.
        String[] params = (String[])oParams;
        return sendRequest(params);
    }
}
