/*
 * Performs one blocking HTTP request over HttpURLConnection. It sets the method, 30-second connect
 * and read timeouts and any headers, writes an optional body, and then reads the whole response as
 * UTF-8 text. An error status throws instead of returning.
 */
package com.lorvalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/** Plain HttpURLConnection calls. */
public final class HttpUtils {
    private HttpUtils() {}

    /** Sends the request and returns the response body; a status of 400 or more throws. */
    public static String invokeHttpRequest(URL url, String method, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length streaming sends the body without the connection buffering all of it
                // first, and it must be set before getOutputStream is called.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // This check comes before getInputStream, which itself throws for such statuses, so
            // the exception carries the code and the URL.
            if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toString(in, "UTF-8");
            }
        } finally {
            // Runs on every exit, the thrown status included, so the connection is released.
            conn.disconnect();
        }
    }
}
