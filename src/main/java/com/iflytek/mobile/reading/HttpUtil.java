/*
 * Builds a URL-encoded form body from the params, sends it over a single HttpURLConnection and
 * reads the whole reply as UTF-8 text, disconnecting in the finally block whether the exchange
 * succeeds or throws.
 */
package com.iflytek.mobile.reading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts params as a UTF-8 form, with the given headers, and returns the response body, that of an
 * error status included.
 */
public class HttpUtil {
    public static String post(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The '&' goes only between pairs, so an empty map sends an empty body; for example,
            // {a=1, b="x y"} gives "a=1&b=x+y", in the map's iteration order.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The caller's headers are set after this one, so a Content-Type entry among them
            // replaces it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // A status of 400 or more is read from the error stream so that the server's error
            // body still comes back, as the class comment promises; that stream can be null when
            // there is no body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A null stream skips the loop and yields an empty string rather than throwing.
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
