/*
 * Converts cookies between a name-to-value map and Apache HttpClient headers: one method writes a
 * single Cookie request header, and the other reads Set-Cookie response headers back into a map.
 */
package org.jaldevex.melospider.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Cookie处理工具类
 */
public class CookieHelper {

    /**
     * 设置Cookie
     */
    public static void setCookies(String uri, HttpMessage httpMessage, Map<String, String> cookies) {
        if (cookies == null || uri == null || httpMessage == null) {
            return;
        }
        // Each pair ends with "; ", so {a=1, b=2} becomes "a=1; b=2; " in the map's iteration
        // order, and an empty map gives an empty header value.
        StringBuilder cookieValue = new StringBuilder();
        for (Map.Entry<String, String> entry: cookies.entrySet()) {
            cookieValue.append(entry.getKey()+"="+entry.getValue()+"; ");
        }
        // setHeader replaces any Cookie header already on the message.
        httpMessage.setHeader("Cookie", cookieValue.toString());
    }

    /**
     * 获取Cookie
     */
    public static Map<String, String> getCookies(CloseableHttpResponse response) {
        Header[] headers = response.getHeaders("Set-Cookie");
        String[] values;
        // A null header array yields null, while an empty array yields an empty map.
        if (headers == null) {
            return null;
        }
        Map<String, String> cookies = new HashMap<>();
        for (Header header : headers) {
            // Splitting on ';' separates the pair from its attributes; for example, "sid=abc;
            // Path=/; HttpOnly" keeps sid=abc, skips Path as an attribute, and skips HttpOnly
            // because it has no '='.
            values = header.getValue().split(";");
            for (String value : values) {
                int pos = value.indexOf("=");
                if (pos == -1) {
                    continue;
                }
                // Only the first '=' splits the part, so a value that contains '=' is kept whole.
                String key = value.substring(0, pos).trim();
                String val = value.substring(pos + 1).trim();
                // 跳过cookie属性，只保留键值对
                if (!key.toLowerCase().equals("expires") && !key.toLowerCase().equals("path") && !key.toLowerCase().equals("domain")
                        && !key.toLowerCase().equals("max-age") && !key.toLowerCase().equals("samesite")) {
                    // A name that appears in several headers keeps the last value read.
                    cookies.put(key, val);
                }
            }
        }
        return cookies;
    }
}
