/*
 * Runs .igs scripts through the server's script module and checks how each script's files become
 * the HTTP answer. The output file is the body, and the mime_type and http_status files set the
 * header and status. A POST body arrives in the input file, and the option file lists server
 * options. One server with a mapped data path serves the class; the last two tests start their own
 * servers with other options.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** .igs scripts run through the ICS stand-in. */
class ScriptTest {

    static TestServer s;

    /**
     * Writes the same five scripts into any server root, so the class server and the per-test
     * servers serve identical scripts; each script uses the files named by the variables the
     * server sets.
     */
    static void scripts(TestServer t) throws Exception {
        t.write("user/www/hello.igs", "echo \"a is $a\" > \"$output\"\nprintf '\"text/plain\"' > \"$mime_type\"\n"
            + "printf 202 > \"$http_status\"\n");
        t.write("user/www/echo.igs", "cat \"$input\" > \"$output\"\n");
        t.write("user/www/fail.igs", "echo went wrong\nexit 1\n");
        t.write("user/www/opt.igs", "grep '^data_dir ' \"$optfile\" > \"$output\"\n");
        t.write("user/www/env.igs", "grep -E '^(HOST|user|Remote-Host|a) ' \"$optfile\" > \"$output\"\n");
    }

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer();
        scripts(s);
        // PATH_MAP maps the local data folder to /mapped/data, which opt.igs later reads back as
        // its data_dir line.
        s.option("PATH_MAP", s.file("data") + "=/mapped/data").start();
        // Scripts are answered only after the script module has registered, so the tests wait for
        // that log line.
        assertTrue(s.waitForLog("registered to", 10));
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @Test
    void answersTheScriptsOutputMimeTypeAndStatus() throws Exception {
        TestServer.Answer a = s.get("/hello.igs?a=1");
        assertEquals(202, a.status());
        assertEquals("text/plain", a.header("Content-Type"));
        assertEquals("a is 1\n", a.text());
    }

    @Test
    void aPostBodyIsTheScriptsInput() throws Exception {
        TestServer.Answer a = s.request("POST", "/echo.igs", "", "posted body".getBytes());
        assertEquals(200, a.status());
        assertEquals("posted body", a.text());
    }

    @Test
    void aFailingScriptAnswersItsLog() throws Exception {
        assertEquals("went wrong\n", s.get("/fail.igs").text());
    }

    @Test
    void optionPathsAreMappedForTheServer() throws Exception {
        // Option file lines end in CRLF, hence the trailing \r\n.
        assertEquals("data_dir /mapped/data\r\n", s.get("/opt.igs").text());
    }

    @Test
    void neitherQueryNorHeadersReplaceTheServersOptionsOrAddLines() throws Exception {
        // The query tries to set HOST and to add a line to a through an encoded newline, and the
        // headers try to set user and Remote-Host; the server's own values must win, and the
        // newline comes back as a space.
        String text = s.request("GET", "/env.igs?HOST=elsewhere&a=1%0Ascript%20x", "user: forged\r\nRemote-Host: forged\r\n", null).text();
        assertTrue(text.contains("HOST localhost\r\n"), text);
        assertTrue(text.contains("a 1 script x\r\n"), text);
        assertTrue(text.contains("Remote-Host /127.0.0.1\r\n"), text);
        assertFalse(text.contains("elsewhere") || text.contains("forged"), text);
    }

    @Test
    void withoutAFreeIgsServerTheAnswerIs404() throws Exception {
        try (TestServer t = new TestServer()) {
            scripts(t);
            // MASTER points at a free port where nothing listens, so no script server registers
            // and the request ends in 404.
            t.option("MASTER", "http://localhost:" + TestServer.freePort()).start();
            assertEquals(404, t.get("/hello.igs?a=1").status());
        }
    }

    @Test
    void igsDebugKeepsTheFilesInTheTempDir() throws Exception {
        try (TestServer t = new TestServer()) {
            scripts(t);
            // With IGS_DEBUG on, the script's output and option files stay in data/temp after the
            // request.
            t.option("IGS_DEBUG", "ON").start();
            assertTrue(t.waitForLog("registered to", 10));
            assertEquals("a is 2\n", t.get("/hello.igs?a=2").text());
            assertTrue(t.file("data/temp/igs_output.dat").exists());
            assertTrue(t.file("data/temp/igs.opt").exists());
        }
    }
}
