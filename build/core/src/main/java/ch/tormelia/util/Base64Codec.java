package ch.tormelia.util;

import java.util.Base64;

/**
 * Base64 decoding of text, as HTTP Basic authentication sends it.
 */
public class Base64Codec {

    /**
     * Returns the decoded text, or "" when the input is no Base64.
     */
    public static String decode(String s) {
        try {
            return new String(Base64.getDecoder().decode(s.trim()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
