package ch.tormelia.io;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes objects in the serial format, UTF-8 text that a person can read and write:
 * "text" (with backslash escapes), null, 12 (Integer), 12L (Long), 1.5D (Double), true, false,
 * BYTES "base64", VECTOR { v ... }, HASHTABLE { k v ... }, MAP { k v ... } and the Serial
 * objects' TAG { key value ... }.
 */
public class SerialOutputStream {

    private OutputStream out;
    private int depth = 0;
    private boolean lineStart = true;

    public SerialOutputStream(OutputStream out) {
        this.out = out;
    }

    private void put(String s) {
        try {
            if (lineStart) {
                for (int i = 0; i < depth; i++) out.write("  ".getBytes());
                lineStart = false;
            }
            out.write(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void newLine() {
        put("\n");
        lineStart = true;
    }

    private static String quote(String s) {
        StringBuffer b = new StringBuffer(s.length() + 2);
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * Writes raw text, such as a key "name ".
     */
    public void writeBuffer(String s) {
        put(s);
    }

    public void openComplexObject(String tag) {
        put(tag + " {");
        depth++;
        newLine();
    }

    public void closeComplexObject() {
        depth--;
        put("}");
        newLine();
    }

    /**
     * Writes a key as a bare word, or quoted where it has other characters, then its value.
     */
    public void write2(String key, Object value) {
        put(key.matches("[A-Za-z0-9_.-]+") ? key + " " : quote(key) + " ");
        write(value);
    }

    private void writeEntries(String tag, Hashtable h) {
        openComplexObject(tag);
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            Object k = e.nextElement();
            writeValue(k);
            put(" ");
            write(h.get(k));
        }
        closeComplexObject();
    }

    private void writeValue(Object o) {
        if (o == null) put("null");
        else if (o instanceof String) put(quote((String) o));
        else if (o instanceof Integer) put(o.toString());
        else if (o instanceof Long) put(o + "L");
        else if (o instanceof Double) put(o + "D");
        else if (o instanceof Boolean) put(o.toString());
        else if (o instanceof byte[]) put("BYTES \"" + Base64.getEncoder().encodeToString((byte[]) o) + "\"");
        else throw new IllegalArgumentException("no serial format for " + o.getClass().getName());
    }

    /**
     * Writes one value, followed by the end of its line.
     */
    public void write(Object o) {
        if (o instanceof Serial) {
            ((Serial) o).writeTo(this);
        } else if (o instanceof Vector) {
            openComplexObject("VECTOR");
            Enumeration e = ((Vector) o).elements();
            while (e.hasMoreElements()) write(e.nextElement());
            closeComplexObject();
        } else if (o instanceof ch.tormelia.util.Map) {
            writeEntries("MAP", (Hashtable) o);
        } else if (o instanceof Hashtable) {
            writeEntries("HASHTABLE", (Hashtable) o);
        } else {
            writeValue(o);
            newLine();
        }
    }

    /**
     * Writes the object to a file; false when that fails.
     */
    public static boolean saveObject(String path, Object o) {
        try {
            FileOutputStream f = new FileOutputStream(path);
            try {
                new SerialOutputStream(f).write(o);
            } finally {
                f.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
