/*
 * Computes MD5 digests of a whole file or a byte array and renders the 16 digest bytes as 32 hex
 * characters through hex; any exception yields null instead of being thrown.
 */
package ch.tormelia.appserver.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex strings.
 */
public class MD5 {

    /**
     * Two digits per byte, high nibble first; masking with 0xF removes sign extension, e.g. byte
     * -1 gives f and f.
     */
    private static String hex(byte[] digest) {
        StringBuffer s = new StringBuffer(32);
        for (int i = 0; i < digest.length; i++) {
            s.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
            s.append(Character.forDigit(digest[i] & 0xF, 16));
        }
        return s.toString();
    }

    /**
     * Returns null when the file can not be read.
     */
    public static String getFileDigest(String fname) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(fname);
            byte[] buffer = new byte[8192];
            int l;
            // Feeds the file in chunks of up to 8192 bytes until read signals end of file.
            while ((l = in.read(buffer)) > 0) {
                md.update(buffer, 0, l);
            }
            in.close();
            return hex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getBufferDigest(byte[] buffer) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(buffer));
        } catch (Exception e) {
            return null;
        }
    }
}
