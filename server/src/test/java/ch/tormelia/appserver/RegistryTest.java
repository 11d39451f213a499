/*
 * Covers how servers find each other. A server registers at a MASTER, and ALIVE_INTERVAL drives
 * the checks that drop it when it stops. The AppServer module calls answer from services.srv and
 * the ServerDB registrations. A server can also register through broadcast. The module API test
 * configures the server in the test JVM, registers servers directly in ServerDB and removes them
 * at the end; the other tests start real servers.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.appserver.module.AppServer;

import java.util.Arrays;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The registry and broadcast. */
class RegistryTest {

    @Test
    void serversRegisterAtTheirMasterAndAreDroppedWhenTheyStop() throws Exception {
        try (TestServer master = new TestServer(); TestServer second = new TestServer()) {
            master.option("ALIVE_INTERVAL", "1").start();
            // A master registers itself under the default name appserver.
            assertTrue(master.waitForLog("server appserver registered at " + master.url(), 10));
            second.option("MASTER", master.url()).option("SERVER_NAME", "second").start();
            assertTrue(second.waitForLog("registered to " + master.url() + " as second.", 10));
            assertTrue(master.waitForLog("server second registered at " + second.url(), 10));
            second.stop();
            // The stopped server fails the alive check and is dropped, while the master keeps its
            // own entry.
            assertTrue(master.waitForLog("server second is not available and removed.", 10));
            assertFalse(master.log().contains("server appserver is not available"));
        }
    }

    @Test
    void theModuleApiAnswersFromTheServiceFileAndTheRegistrations() throws Exception {
        try (TestServer s = new TestServer()) {
            s.write("user/services/services.srv", "VECTOR {"
                + " HASHTABLE { \"service\" \"render\" \"server\" \"one, two\" \"module\" \"MapServer\" }"
                + " HASHTABLE { \"service\" \"render\" \"server\" \"three\" \"queue\" \"slow\" } }");
            s.configure();
            AppServer app = AppServerMain.getAppServer();
            // The third argument maps path prefixes: "C:/data=/data" turns a leading C:/data into
            // /data.
            ServerDB.registerServer("one", "http://one:1", "C:/data=/data, C:/x=/x");
            ServerDB.registerServer("two", "http://two:2", "");
            // Only registered servers count: three is named in services.srv but never registered,
            // so the list holds one and two in file order.
            assertEquals(Arrays.asList("http://one:1", "http://two:2"), app.getServers("render"));
            assertTrue(app.getServers("other").isEmpty());
            assertEquals("http://one:1", app.getServerURLByName("one"));
            assertEquals("two", app.getServerNameByURL("http://two:2"));
            assertEquals("slow", app.getService("render", "three", 0).get("queue"));
            // A server named in the comma list "one, two" matches that entry.
            assertEquals("one, two", app.getService("render", "two", 0).get("server"));
            assertNull(app.getService("render", "four", 0));

            assertEquals("http://one:1", app.grantFreeServer("render", 0));
            // getFreeServer only looks and does not grant, so two can still be granted next; once
            // both are granted, grantFreeServer returns null until revokeServer frees one.
            assertEquals("http://two:2", app.getFreeServer("render", 0));
            assertEquals("http://two:2", app.grantFreeServer("render", 0));
            assertNull(app.grantFreeServer("render", 0));
            app.revokeServer("render", "http://one:1");
            assertEquals("http://one:1", app.getFreeServer("render", 0));

            assertEquals("/data/maps/a.png", app.getMappedPathByURL("http://one:1", "C:/data/maps/a.png"));
            assertEquals("D:/y", app.getMappedPathByURL("http://one:1", "D:/y"));
            // two has an empty map and D:/y matches no prefix, so both paths come back unchanged.
            assertEquals("C:/data/a", app.getMappedPathByURL("http://two:2", "C:/data/a"));
            // ServerDB keeps its entries in the test JVM, so they are removed before later tests
            // run.
            ServerDB.removeServer("one");
            ServerDB.removeServer("two");
        }
    }

    @Test
    void aBroadcastListenerRegistersTheSender() throws Exception {
        String ns = "appserver" + ProcessHandle.current().pid();
        // Multicast is tested in an isolated network namespace made with ip netns; if that command
        // fails, the test is skipped, not failed.
        Assumptions.assumeTrue(run("ip", "netns", "add", ns), "network namespaces are not available");
        try (TestServer listener = new TestServer(); TestServer sender = new TestServer()) {
            assertTrue(run("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up", "multicast", "on"));
            assertTrue(run("ip", "netns", "exec", ns, "ip", "route", "add", "224.0.0.0/4", "dev", "lo"));
            // The prefix runs both servers inside the namespace, so they share its loopback.
            listener.prefix.addAll(Arrays.asList("ip", "netns", "exec", ns));
            sender.prefix.addAll(listener.prefix);
            listener.option("BROADCAST_LISTENER", "ON").start();
            sender.option("BROADCAST", "ON").option("SERVER_NAME", "caster").option("MASTER", "http://localhost:1")
                .option("ALIVE_INTERVAL", "1").start();
            assertTrue(listener.waitForLog("server caster registered at " + sender.url(), 10));
        } finally {
            // The namespace is deleted even when the test fails.
            run("ip", "netns", "del", ns);
        }
    }

    static boolean run(String... cmd) throws Exception {
        try {
            return new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
