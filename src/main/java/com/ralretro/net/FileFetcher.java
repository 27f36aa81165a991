/*
 * Performs one GET per execute call on a new thread. fetch collects the requested headers and the
 * whole body only for a 200 response, then ends by calling the callback with what it gathered.
 */
package com.ralretro.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a URL with an HTTP GET on its own thread and hands the body and the named response
 * headers to a FetchCallback. A "savehttp://" address is fetched as "http://".
 */
public class FileFetcher {
    private final String address;
    private final FetchCallback callback;
    private final String[] headerNames;
    /**
     * Both timeouts start at 0, which HttpURLConnection takes as no limit. The setters return this
     * so they can be chained before execute.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;

    public FileFetcher(String address, FetchCallback callback, String... headerNames) {
        this.address = address;
        this.callback = callback;
        this.headerNames = headerNames;
    }

    /**
     * Milliseconds allowed for opening the connection; 0 waits without limit.
     */
    public FileFetcher connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    /**
     * Milliseconds allowed between bytes of the response; 0 waits without limit.
     */
    public FileFetcher readTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    /**
     * Starts the request and returns at once; the callback runs when it ends.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "FileFetcher").start();
    }

    private void fetch() {
        Map headers = new HashMap();
        byte[] body = null;
        HttpURLConnection connection = null;
        try {
            String location = address.startsWith("savehttp://") ? address.substring(4) : address;
            connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Any other status, including other 2xx codes, leaves headers empty and body null, the
            // same as a failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                for (String name : headerNames) {
                    String value = connection.getHeaderField(name);
                    // Absent headers are skipped, so the map holds only names from headerNames
                    // with non-null values.
                    if (value != null) {
                        headers.put(name, value);
                    }
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The body is copied in 4 KiB reads until end of stream, so the whole response
                    // is held in memory.
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    body = out.toByteArray();
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // After an IOException, any headers already collected are still passed on, but body is
            // forced to null.
            e.printStackTrace();
            body = null;
        } finally {
            // disconnect runs whether or not the request worked, and before the callback.
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onFetched(headers, body);
    }
}
