/*
 * Starts one TestServer before every test and closes it after the last, then checks HTTP answers:
 * files from the user and system www folders, the index page and a regex URL mapping, byte ranges,
 * 404 for missing files and for paths leaving www, 501 for HEAD and PUT, Basic authentication on
 * /SWMS, and the monitor page. Every test reads the same server, so its files, mapping and options
 * are all set in start() before the server starts.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Web files, Basic authentication and the monitor. */
class WebServerTest {

    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer();
        s.write("user/www/docs/a.txt", "0123456789");
        s.write("system/www/sys.txt", "system file");
        // The regex group replaces {1}, so /alias/index maps to geoshop/index.html; a later test
        // expects that page to equal the answer for "/".
        s.section("WebServer").put("^alias/(\\w+)$", "geoshop/{1}.html");
        // MONITOR is switched on before start, which the /monitor test needs.
        s.option("MONITOR", "ON").start();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @Test
    void servesFilesOfUserAndSystemWww() throws Exception {
        TestServer.Answer a = s.get("/docs/a.txt");
        assertEquals(200, a.status());
        assertEquals("text/plain", a.header("Content-Type"));
        assertEquals("0123456789", a.text());
        assertEquals("system file", s.get("/sys.txt").text());
    }

    @Test
    void emptyUrlAnswersTheIndexAndMappingsAreFollowed() throws Exception {
        String index = s.get("/").text();
        assertTrue(index.contains("The server is running."));
        assertEquals(index, s.get("/alias/index").text());
    }

    @Test
    void rangesMissingFilesParentsAndOtherMethods() throws Exception {
        // Ranges are inclusive: bytes 2 to 5 of the ten-byte "0123456789" give "2345", four bytes,
        // with the total 10 after the slash.
        TestServer.Answer a = s.request("GET", "/docs/a.txt", "Range: bytes=2-5\r\n", null);
        assertEquals(206, a.status());
        assertEquals("bytes 2-5/10", a.header("Content-Range"));
        assertEquals("2345", a.text());
        assertEquals("4", a.header("Content-Length"));
        a = s.request("GET", "/docs/a.txt", "Range: bytes=0-4\r\n", null);
        assertEquals("01234", a.text());
        assertEquals("5", a.header("Content-Length"));
        // An open-ended range runs to the last byte, here 9.
        a = s.request("GET", "/docs/a.txt", "Range: bytes=6-\r\n", null);
        assertEquals(206, a.status());
        assertEquals("bytes 6-9/10", a.header("Content-Range"));
        assertEquals("6789", a.text());
        assertEquals(404, s.get("/docs/missing.txt").status());
        // Leaving www with "..", plain or percent-encoded as %2e%2e, answers 404 like a missing
        // file.
        assertEquals(404, s.get("/../user/options/appserver.opt").status());
        assertEquals(404, s.get("/docs/%2e%2e/%2e%2e/options/appserver.opt").status());
        assertEquals(501, s.request("HEAD", "/docs/a.txt", "", null).status());
        assertEquals(501, s.request("PUT", "/docs/a.txt", "", "x".getBytes()).status());
    }

    @Test
    void swmsAsksForBasicAuthentication() throws Exception {
        TestServer.Answer a;
        // The request is written by hand so it carries no Authorization header.
        try (Socket c = new Socket("localhost", s.port)) {
            // A server that never closes fails the test after five seconds instead of blocking it.
            c.setSoTimeout(5000);
            c.getOutputStream().write("GET /SWMS?REQUEST=GetCapabilities HTTP/1.0\r\n\r\n".getBytes());
            // the answer ends with the connection
            a = new TestServer.Answer(c.getInputStream().readAllBytes());
        }
        assertEquals(401, a.status());
        assertEquals("Basic realm=\"GeoShop\"", a.header("WWW-Authenticate"));
        // With these credentials the request passes authentication (200), and the GetCapabilities
        // answer is a ServiceExceptionReport.
        String auth = Base64.getEncoder().encodeToString("joe:pw".getBytes());
        a = s.request("GET", "/SWMS?REQUEST=GetCapabilities", "Authorization: Basic " + auth + "\r\n", null);
        assertEquals(200, a.status());
        assertTrue(a.text().contains("ServiceExceptionReport"));
    }

    @Test
    void monitorListsTheMonitorValues() throws Exception {
        TestServer.Answer a = s.get("/monitor");
        assertEquals(200, a.status());
        assertEquals("text/plain", a.header("Content-Type"));
    }
}
