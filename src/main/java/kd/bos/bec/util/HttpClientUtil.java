/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as UTF-8 text. get
 * builds the query string and turns IOException into UncheckedIOException, while postjson passes
 * IOException through. Both go through send, which sets the headers, writes any body, reads the
 * body of a success or an error, and always disconnects.
 */
package kd.bos.bec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * @Description HTTP请求工具类：发送请求并返回响应体
 */
public class HttpClientUtil {

    private HttpClientUtil() {
    }

    /**
     * @Description GET请求，参数编码后拼接到url的查询串；请求失败时抛出UncheckedIOException
     */
    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are form-encoded, and each value goes through String.valueOf. So
                // a value "a b" under key q becomes q=a+b, and a null value becomes the text null.
                query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
            }
        }
        // The url may already carry a query string, e.g. one built from the URL parameter grid.
        String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        try {
            return send("GET", fullUrl, headers, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * @Description POST请求，请求体为json（UTF-8）
     */
    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        return send("POST", url, headers, json);
    }

    /**
     * The response body as text, also for an error status; an empty body gives "".
     */
    private static String send(String method, String url, Map<String, String> headers, String body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            }
            // The caller's headers come last, so they replace the default content type.
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            if (body != null) {
                // Output must be enabled before getOutputStream is called, and the body is written
                // before the response code is read.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode throws when the connection fails. For status 400 and up the error
            // stream may be null, which the check below handles.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream response = in) {
                return new String(response.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnecting in finally releases the connection whether the method returns or
            // throws.
            conn.disconnect();
        }
    }
}
