/*
 * Starts a server whose Redirector section maps a first path segment to another base URL, and
 * checks what comes back. The prefix is stripped, the rest of the path, query included, is
 * requested from the target, and the target's status, headers and body are passed on.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

/** A Redirector entry proxies a path prefix to another server. */
class RedirectorTest {

    @Test
    void aPathPrefixIsAnsweredByTheOtherServer() throws Exception {
        try (TestServer other = new TestServer(); TestServer s = new TestServer()) {
            other.write("user/www/docs/remote.txt", "from the other server");
            other.start();
            s.section("Redirector").put("other", "http://127.0.0.1:" + other.port);
            s.start();
            // other serves /docs/remote.txt from its user/www, reached here under the prefix
            // other.
            TestServer.Answer a = s.get("/other/docs/remote.txt");
            assertEquals(200, a.status());
            assertEquals("text/plain", a.header("Content-Type"));
            assertEquals("from the other server", a.text());
            assertEquals(404, s.get("/other/docs/missing.txt").status());
            // Without the prefix the path is looked up locally, where no such file exists.
            assertEquals(404, s.get("/docs/remote.txt").status());
        }
    }

    @Test
    void longHeaderLinesAndABodyEndedByTheConnectionArePassedOn() throws Exception {
        AtomicReference<String> requestLine = new AtomicReference<>();
        try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); TestServer s = new TestServer()) {
            // The fake upstream reads the request line and headers, answers HTTP/1.0 with a
            // 2000-character header and no Content-Length, then closes the socket, which ends the
            // body.
            new Thread(() -> {
                try (Socket c = upstream.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    requestLine.set(r.readLine());
                    while (!r.readLine().isEmpty());
                    c.getOutputStream().write(("HTTP/1.0 200 OK\r\nX-Long: " + "x".repeat(2000) + "\r\n\r\nup to the end").getBytes());
                } catch (IOException e) {
                }
            }).start();
            s.section("Redirector").put("up", "http://127.0.0.1:" + upstream.getLocalPort());
            s.start();
            TestServer.Answer a = s.get("/up/any?a=1");
            // requestLine is set before the upstream replies, and get returns only after that
            // reply, so the value is present here.
            assertEquals("GET /any?a=1 HTTP/1.0", requestLine.get());
            assertEquals(2000, a.header("X-Long").length());
            assertEquals("up to the end", a.text());
        }
    }
}
