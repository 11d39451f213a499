/*
 * A server with PATCH_SERVER on publishes the Bundle section, whose entries t and l each name a
 * directory, optionally followed by a check method and a mode. PatchSession lists and fetches
 * those patches over HTTP. A second server given PATCH_SOURCE installs them at start. Patch lists
 * are flat vectors of four items per path: the path, the check method or DIRECTORY, the value, and
 * the mode.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.appserver.util.MD5;
import ch.tormelia.service.appserver.patch.PatchSession;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Patches served by one server and installed by another. */
class PatchTest {

    static String read(TestServer s, String path) throws Exception {
        return Files.readString(s.file(path).toPath());
    }

    static TestServer patchServer() throws Exception {
        TestServer s = new TestServer();
        s.write("tools/a.txt", "new tool");
        s.write("tools/sub/b.txt", "bee");
        s.write("Lib/c.txt", "library");
        // t checks tools by SIZE in STRICT mode; l gives only the directory and gets MD5 checks in
        // LAZY mode.
        s.section("Bundle").put("t", "tools, SIZE, STRICT");
        s.section("Bundle").put("l", "Lib");
        s.option("PATCH_SERVER", "ON");
        return s;
    }

    @Test
    void patchServicesListAndServeTheBundle() throws Exception {
        try (TestServer s = patchServer()) {
            s.start();
            PatchSession p = new PatchSession(s.url());
            Vector v2 = p.getPatches("Bundle");
            assertTrue(v2.containsAll(Arrays.asList("tools", "DIRECTORY", "tools/sub/b.txt", MD5.getBufferDigest("bee".getBytes()), "Lib/c.txt")));
            assertEquals("library", new String(p.getPatch("Lib/c.txt")));

            assertEquals(Arrays.asList("l", "t"), p.getPatchDirs("Bundle").stream().sorted().toList());
            Vector t = p.getPatches("Bundle", "t");
            int i = t.indexOf("tools/a.txt");
            // 8L is the byte length of "new tool".
            assertEquals(Arrays.asList("tools/a.txt", "SIZE", 8L, "STRICT"), t.subList(i, i + 4));
            Vector l = p.getPatches("Bundle", "l");
            assertEquals(Arrays.asList("Lib", "DIRECTORY", "", "LAZY", "Lib/c.txt", "MD5", MD5.getBufferDigest("library".getBytes()), "LAZY"), l);
            assertNull(p.getPatches("Bundle", "unknown"));
            assertEquals("new tool", new String(p.getPatch("Bundle", "tools/a.txt")));
            java.io.File outside = new java.io.File(s.root.getParentFile(), s.root.getName() + "-outside.txt");
            Files.writeString(outside.toPath(), "outside");
            outside.deleteOnExit();
            // A path that climbs out of the served tree, whether directly or through tools,
            // returns null even though the file exists beside the root.
            assertNull(p.getPatch("Bundle", "../" + outside.getName()));
            assertNull(p.getPatch("Bundle", "tools/../../" + outside.getName()));
        }
    }

    @Test
    void aPatchSourceInstallsChangedFilesAndDeletesOthers() throws Exception {
        try (TestServer source = patchServer(); TestServer client = new TestServer()) {
            source.start();
            client.write("tools/a.txt", "old tool, longer");
            client.write("tools/Extra.txt", "extra");
            client.write("Lib/c.txt", "library");
            client.write("Lib/own.txt", "kept");
            // The value is the source URL and the section name, separated by a comma.
            client.option("PATCH_SOURCE", source.url() + ",Bundle").start();
            assertTrue(client.waitForLog("patcher stopped.", 20));
            assertEquals("new tool", read(client, "tools/a.txt"));
            assertEquals("bee", read(client, "tools/sub/b.txt"));
            // Under the STRICT tools entry a file the source lacks is deleted, while Lib, checked
            // LAZY, keeps own.txt.
            assertFalse(client.file("tools/Extra.txt").exists());
            assertEquals("kept", read(client, "Lib/own.txt"));
            assertTrue(client.isAlive());
            client.stop();

            source.write("tools/new.jar", "jar");
            client.start();
            // The second run finds tools/new.jar, and the process then ends by itself. Only the
            // low byte of an exit status reaches the parent, so 3501 is compared as 3501 & 0xFF,
            // which is 173.
            assertEquals(3501 & 0xFF, client.waitForExit(20));
            assertEquals("jar", read(client, "tools/new.jar"));
        }
    }
}
