/*
 * Parses the text format back into objects in two layers. readNextToken splits characters into
 * bare words, braces and quoted strings using one character of lookahead. value maps a token to
 * null, a Boolean, a number, a Vector, a Hashtable or Map, decoded bytes or a tagged Serial
 * object, recursing for nested values. The quoted flag from the latest token lets callers tell a
 * literal "}" in quotes from a real brace. Parse and I/O errors surface as RuntimeException; only
 * loadObject turns them into null.
 */
package ch.tormelia.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads objects in the serial format that SerialOutputStream writes.
 */
public class SerialInputStream {

    /**
     * The classes of the Serial objects' tags.
     */
    private static final String[][] TAGS = {
        {"MODEL", "ch.tormelia.geoshop.server.IServerModel"},
        {"PRODUCT", "ch.tormelia.geoshop.server.IServerProduct"},
        {"USER", "ch.tormelia.geoshop.server.IServerUser"}
    };

    private Reader in;
    /**
     * -2 means nothing is buffered; it differs from -1, which Reader.read returns at end of input.
     */
    private int next = -2;
    /**
     * Reset by every readNextToken call, so it describes only the latest token.
     */
    private boolean quoted;

    public SerialInputStream(InputStream in) {
        try {
            this.in = new InputStreamReader(in, "UTF-8");
        } catch (Exception e) {
            this.in = new InputStreamReader(in);
        }
    }

    private int peek() throws IOException {
        if (next == -2) next = in.read();
        return next;
    }

    private int take() throws IOException {
        int c = peek();
        next = -2;
        return c;
    }

    /**
     * Returns the next token: a bare word, "{", "}" or the text of a quoted string, or null at the
     * end of the input.
     */
    public String readNextToken() {
        try {
            int c = take();
            while (c >= 0 && Character.isWhitespace(c)) c = take();
            quoted = false;
            if (c < 0) return null;
            if (c == '{' || c == '}') return String.valueOf((char) c);
            StringBuffer b = new StringBuffer();
            if (c == '"') {
                quoted = true;
                // After a backslash, n, r and t become control characters and any other character
                // is kept as is, e.g. \" adds a quote.
                while ((c = take()) != '"') {
                    if (c < 0) throw new IOException("unterminated string");
                    if (c == '\\') {
                        c = take();
                        if (c == 'n') c = '\n';
                        else if (c == 'r') c = '\r';
                        else if (c == 't') c = '\t';
                    }
                    b.append((char) c);
                }
                return b.toString();
            }
            b.append((char) c);
            // peek leaves the delimiter unread for the next call, e.g. abc} yields abc and then }.
            while ((c = peek()) >= 0 && !Character.isWhitespace(c) && c != '{' && c != '}' && c != '"') {
                b.append((char) take());
            }
            return b.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void expect(String token) {
        String t = readNextToken();
        if (!token.equals(t) || quoted) throw new RuntimeException("'" + token + "' expected instead of " + t);
    }

    private Object readEntries(Hashtable h) {
        expect("{");
        while (true) {
            String t = readNextToken();
            if (t == null) throw new RuntimeException("'}' expected");
            if (t.equals("}") && !quoted) return h;
            Object key = value(t);
            Object value = read();
            // Entries with a null key or value are dropped, e.g. a key followed by null.
            if (key != null && value != null) h.put(key, value);
        }
    }

    private Object value(String t) {
        if (t == null) return null;
        // Quoted text is always a String, so "true" or "12" in quotes is not converted.
        if (quoted) return t;
        if (t.equals("null")) return null;
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("VECTOR")) {
            expect("{");
            Vector v = new Vector(10);
            while (true) {
                t = readNextToken();
                if (t == null) throw new RuntimeException("'}' expected");
                if (t.equals("}") && !quoted) return v;
                v.addElement(value(t));
            }
        }
        if (t.equals("HASHTABLE")) return readEntries(new Hashtable(10));
        if (t.equals("MAP")) return readEntries(new ch.tormelia.util.Map(10));
        if (t.equals("BYTES")) return Base64.getDecoder().decode(readNextToken());
        char c = t.charAt(0);
        // A leading digit, sign or dot marks a number: suffix L gives Long, suffix D gives Double,
        // a dot or exponent gives Double, and anything else gives Integer, e.g. 12L, 1.5 and 7.
        if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
            if (t.endsWith("L")) return Long.valueOf(t.substring(0, t.length() - 1));
            if (t.endsWith("D")) return Double.valueOf(t.substring(0, t.length() - 1));
            if (t.indexOf('.') >= 0 || t.indexOf('E') >= 0 || t.indexOf('e') >= 0) return Double.valueOf(t);
            return Integer.valueOf(t);
        }
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i][0].equals(t)) {
                expect("{");
                try {
                    // The tag's class needs a no-argument constructor; its readFrom consumes up to
                    // the closing brace, and its result becomes the value.
                    Serial s = (Serial) Class.forName(TAGS[i][1]).getDeclaredConstructor().newInstance();
                    return s.readFrom(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("unknown token " + t);
    }

    /**
     * Reads the next value; null for null or at the end of the input.
     */
    public Object read() {
        // The word null and end of input both give null.
        return value(readNextToken());
    }

    /**
     * Reads the object of a file; null when the file is missing or unreadable.
     */
    public static Object loadObject(String path) {
        try {
            InputStream f = new BufferedInputStream(new FileInputStream(path));
            try {
                return new SerialInputStream(f).read();
            } finally {
                // The file is closed even when parsing throws.
                f.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
