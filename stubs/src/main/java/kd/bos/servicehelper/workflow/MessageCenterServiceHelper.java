/* Stand-in for the host platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: builds the address a message links to, from the base address in system property "mc.url" (default http://127.0.0.1:8080/ierp). */
package kd.bos.servicehelper.workflow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /** {"data": url}; the url is null when formId is blank. The parameters follow in key order. */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (formId == null || formId.trim().isEmpty()) {
            result.put("data", null);
            return result;
        }
        Map<String, Object> query = new TreeMap<>();
        if (params != null) {
            query.putAll(params);
        }
        StringBuilder url = new StringBuilder(System.getProperty("mc.url", "http://127.0.0.1:8080/ierp"))
            .append("?formId=").append(encode(formId));
        if (mobFormId != null && !mobFormId.isEmpty()) {
            url.append("&mobFormId=").append(encode(mobFormId));
        }
        if (pkId != null) {
            url.append("&pkId=").append(pkId);
        }
        query.forEach((k, v) -> url.append('&').append(encode(k)).append('=').append(encode(v == null ? "" : v.toString())));
        result.put("data", url.toString());
        return result;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
