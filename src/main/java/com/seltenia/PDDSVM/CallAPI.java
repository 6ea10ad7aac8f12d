package com.seltenia.PDDSVM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request to the school server; the body comes back as it came, framing included.
 */
public class CallAPI {

    public StringBuilder Call(String url) throws Exception {
        return Call(url, null);
    }

    /** With a form body ("Params=…") the request is a POST, so that what the body holds stays out of the URL. */
    public StringBuilder Call(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder result = new StringBuilder();
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        return result;
    }
}
