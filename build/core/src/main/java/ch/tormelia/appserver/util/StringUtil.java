package ch.tormelia.appserver.util;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Splits a list on commas and blanks: "a, b c" gives a, b and c. Empty entries are dropped.
     */
    public static Vector toVector(String list) {
        Vector v = new Vector(10);
        StringTokenizer t = new StringTokenizer(list, ", \t\r\n");
        while (t.hasMoreTokens()) {
            v.addElement(t.nextToken());
        }
        return v;
    }

    /**
     * Tests a whole string against a pattern where "*" stands for any text and "?" for one
     * character, e.g. "ext_*" matches "ext_joe".
     */
    public static boolean matchesWithWildcards(String s, String pattern) {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.matches(regex.toString(), s);
    }
}
