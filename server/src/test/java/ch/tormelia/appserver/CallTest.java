/*
 * Exercises the HTTP call protocol and the server restart request against live TestServer
 * instances started per test. errorOf turns a call into a number, 0 on success or the
 * HTTPCallException code, so each failure case is one assertion. user writes the account file for
 * joe, who holds the admin privilege and is the only user whose restart succeeds; the third test
 * uses a second server that registers with a master, so the restart is routed by server name.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.appserver.server.ServerSession;

import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The call protocol and the restart request. */
class CallTest {

    /**
     * Returns 0 when execute completes and the exception's error code otherwise, so protocol
     * errors and network failures can be compared as plain numbers.
     */
    static int errorOf(String url, String service, String port, int id, Vector args) {
        try {
            new HTTPCallClient(url, service, port, id, 0).execute(args);
            return 0;
        } catch (HTTPCallException e) {
            return e.getErrorCode();
        }
    }

    static void user(TestServer s) throws Exception {
        s.write("user/users/joe.usr", "USER { name \"joe\" password \"pw\" privileges VECTOR { \"admin\" } }");
    }

    @Test
    void callsReachTheInternalModuleAndErrorsComeBack() throws Exception {
        try (TestServer s = new TestServer()) {
            s.start();
            Vector args = new Vector(Arrays.asList("other", "http://localhost:1", ""));
            // The registry call answers with an empty vector, and registration shows up in the log
            // asynchronously, hence the wait of up to 5 seconds.
            assertEquals(0, new HTTPCallClient(s.url(), "Internal", "Registry", 1, 0).execute(args).size());
            assertTrue(s.waitForLog("server other registered at http://localhost:1.", 5));
            // An unknown service, an unknown port and an unknown call id each give code 3, while a
            // known call with too few arguments gives code 4.
            assertEquals(3, errorOf(s.url(), "NoService", "Registry", 1, args));
            assertEquals(3, errorOf(s.url(), "Internal", "NoPort", 1, args));
            assertEquals(3, errorOf(s.url(), "Internal", "Registry", 9, args));
            assertEquals(4, errorOf(s.url(), "Internal", "Registry", 1, new Vector()));
            // A freshly chosen free port has no listener, so the client reports NETWORK_ERROR
            // instead of a protocol code.
            assertEquals(HTTPCallException.NETWORK_ERROR, errorOf("http://localhost:" + TestServer.freePort(), "Internal", "Registry", 1, args));
        }
    }

    @Test
    void aValidUserRestartsTheServer() throws Exception {
        try (TestServer s = new TestServer()) {
            user(s);
            s.write("user/users/guest.usr", "USER { name \"guest\" password \"g\" privileges VECTOR { \"admin\" } }");
            s.write("user/users/clerk.usr", "USER { name \"clerk\" password \"pw\" }");
            // a wrong password gets no DEFAULT_USER, and a user without the admin privilege can't restart
            s.option("DEFAULT_USER", "guest").start();
            try {
                new ServerSession(s.url()).restartServer("appserver", "joe", "wrong");
                new ServerSession(s.url()).restartServer("appserver", "clerk", "pw");
            } catch (HTTPCallException e) {
                fail(e);
            }
            // Splitting with limit -1 keeps trailing empty parts, so the piece count minus one is
            // the number of matches, which must be 2, one per refused restart; the text matches
            // the log as written.
            assertEquals(2, s.log().split("inalid user/password for server restart", -1).length - 1);
            assertTrue(s.isAlive());
            try {
                new ServerSession(s.url()).restartServer("appserver", "joe", "pw");
            } catch (HTTPCallException e) {
                // the server ends while it answers
            }
            // The process exit status keeps only the low 8 bits, so the restart status 3501 is
            // checked as 3501 & 0xFF, which is 173.
            assertEquals(3501 & 0xFF, s.waitForExit(20));
        }
    }

    @Test
    void anotherServersNameRestartsThatServer() throws Exception {
        try (TestServer master = new TestServer(); TestServer second = new TestServer()) {
            master.start();
            user(second);
            second.option("MASTER", master.url()).option("SERVER_NAME", "second").start();
            assertTrue(master.waitForLog("server second registered at " + second.url(), 10));
            try {
                new ServerSession(master.url()).restartServer("second", "joe", "pw");
            } catch (HTTPCallException e) {
                fail(e);
            }
            // The master forwards the request to the server registered under that name, so the
            // second server exits while the master keeps running.
            assertEquals(3501 & 0xFF, second.waitForExit(20));
            assertTrue(master.log().contains("remote server second restarted."));
            assertTrue(master.isAlive());
        }
    }
}
