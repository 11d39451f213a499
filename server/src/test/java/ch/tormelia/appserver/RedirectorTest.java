package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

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
            TestServer.Answer a = s.get("/other/docs/remote.txt");
            assertEquals(200, a.status());
            assertEquals("text/plain", a.header("Content-Type"));
            assertEquals("from the other server", a.text());
            assertEquals(404, s.get("/other/docs/missing.txt").status());
            assertEquals(404, s.get("/docs/remote.txt").status());
        }
    }
}
