package ch.tormelia.util;

import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * Helpers for CGI style requests.
 */
public class CgiUtil {

    /**
     * Splits a query string "a=1&b=x%20y" into its URL-decoded names and values. A name without
     * "=" gets the empty value.
     */
    public static Map parseQueryString(String query) {
        Map params = new Map(10);
        StringTokenizer t = new StringTokenizer(query, "&");
        while (t.hasMoreTokens()) {
            String pair = t.nextToken();
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                params.put(name, value);
            }
        }
        return params;
    }
}
