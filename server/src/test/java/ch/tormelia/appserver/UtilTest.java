package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.appserver.util.MD5;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.util.CgiUtil;
import ch.tormelia.util.Map;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The rules of the list, digest, query string and wildcard helpers. */
class UtilTest {

    @Test
    void listsSplitOnCommasAndBlanks() {
        assertEquals(Arrays.asList("a", "b"), StringUtil.toVector("a,b"));
        assertEquals(Arrays.asList("h2.jar", "org.h2.Driver"), StringUtil.toVector("h2.jar org.h2.Driver"));
        assertEquals(Arrays.asList("tools", "SIZE", "STRICT"), StringUtil.toVector(" tools, SIZE ,,STRICT "));
        assertTrue(StringUtil.toVector("").isEmpty());
    }

    @Test
    void wildcardsMatchTheWholeName() {
        assertTrue(StringUtil.matchesWithWildcards("ext_joe", "ext_*"));
        assertTrue(StringUtil.matchesWithWildcards("joe", "*"));
        assertTrue(StringUtil.matchesWithWildcards("ab", "a?"));
        assertFalse(StringUtil.matchesWithWildcards("abc", "a?"));
        assertFalse(StringUtil.matchesWithWildcards("xext_joe", "ext_*"));
        assertFalse(StringUtil.matchesWithWildcards("a+b", "a.b"));
    }

    @Test
    void digestsAreLowercaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getBufferDigest("abc".getBytes()));
        File f = File.createTempFile("md5", ".txt");
        Files.writeString(f.toPath(), "abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getFileDigest(f.getPath()));
        assertNull(MD5.getFileDigest(f.getPath() + ".missing"));
    }

    @Test
    void queryStringsAreDecoded() {
        Map m = CgiUtil.parseQueryString("a=1&name=x%20y+z&flag&e=");
        assertEquals("1", m.get("a"));
        assertEquals("x y z", m.get("name"));
        assertEquals("", m.get("flag"));
        assertEquals("", m.get("e"));
        assertEquals(4, m.size());
    }
}
