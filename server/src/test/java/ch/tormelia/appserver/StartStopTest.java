/*
 * Starts the assembled server as a separate process through TestServer and checks its log, exit
 * codes and option handling. Some tests then load the options file into this JVM's ConfigDB and
 * read or change options through AppServerMain.getAppServer(). Another loads modules through
 * ModuleDB to read their versions. Each test builds its own root, which try-with-resources closes
 * and removes.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.util.Map;

import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** Start and stop, options and modules. */
class StartStopTest {

    @Test
    void startsWithItsModulesAndStopsOnTerminate() throws Exception {
        try (TestServer s = new TestServer()) {
            s.start();
            String log = s.log();
            // Each module jar must be logged as loaded from system/bin, and each handler mapping
            // must appear in the log.
            for (String m : new String[] {"WMSServer", "WMSAdapter", "ICS", "MapServer"}) {
                assertTrue(log.contains("load module " + s.file("system/bin/" + m + ".jar")), m);
            }
            for (String h : new String[] {"/WMS -> WMSServer", "webclient -> MapServer", "WMS -> WMSAdapter", "ICS -> ICS"}) {
                assertTrue(log.contains(h), h);
            }
            assertTrue(log.contains("HTTPServer started on port " + s.port));
            assertEquals(200, s.get("/geoshop/index.html").status());
            // A process exit status keeps only its low eight bits, so the server's code is
            // compared masked: 3501 & 0xFF is 173.
            assertEquals(3501 & 0xFF, s.stop());
            assertTrue(s.log().contains("server stopped."));
        }
    }

    @Test
    void startupStopsWithoutAdminEmailOrWithAMissingDirectory() throws Exception {
        try (TestServer s = new TestServer()) {
            s.section("AppServer").remove("ADMIN_EMAIL");
            s.start();
            // Failed startup ends the process without TERMINATE, with status 3500 & 0xFF, which is
            // 172; the wait allows up to 20 seconds.
            assertEquals(3500 & 0xFF, s.waitForExit(20));
            assertTrue(s.log().contains("option ADMIN_EMAIL has to be defined"));
        }
        try (TestServer s = new TestServer()) {
            // A TEMP_DIR that does not exist stops startup the same way a missing ADMIN_EMAIL
            // does.
            s.option("TEMP_DIR", "/nonexistent/temp").start();
            assertEquals(3500 & 0xFF, s.waitForExit(20));
            assertTrue(s.log().contains("directory /nonexistent/temp not found."));
        }
    }

    @Test
    void proxyOptionsAreApplied() throws Exception {
        try (TestServer s = new TestServer()) {
            s.option("PROXY_HOST", "proxy.localhost").option("PROXY_PORT", "8080").start();
            assertTrue(s.log().contains("http/https proxy server is proxy.localhost:8080"));
        }
        try (TestServer s = new TestServer()) {
            s.option("SOCKS_PROXY_HOST", "socks.localhost").option("SOCKS_PROXY_PORT", "1080").start();
            assertTrue(s.log().contains("socks proxy server is socks.localhost:1080"));
        }
    }

    @Test
    void aSystemPropertyOverridesTheOptionsFile() throws Exception {
        int port = TestServer.freePort();
        try (TestServer s = new TestServer()) {
            // The options file holds s.port as HTTP_PORT, so the log showing this other free port
            // proves the -D property took precedence.
            s.jvmArg("-DHTTP_PORT=" + port).start();
            assertTrue(s.log().contains("HTTPServer started on port " + port + "."));
        }
    }

    @Test
    void optionsFallBackToAppServerAndAreWrittenBack() throws Exception {
        try (TestServer s = new TestServer()) {
            s.section("WMSServer").put("SRS", "EPSG:4326");
            s.start();
            String opt = s.optionsFile();
            // The options file is loaded into this JVM only after the server process has stopped.
            s.stop();
            ConfigDB.initialize(opt);
            AppServer app = AppServerMain.getAppServer();
            assertEquals("EPSG:4326", app.getOption("WMSServer", "SRS"));
            // The test options give WMSServer no HTTP_PORT, so the value comes from the AppServer
            // section; a module with no section gives null.
            assertEquals("" + s.port, app.getOption("WMSServer", "HTTP_PORT"));
            assertNull(app.getOption("NoSuchModule", "HTTP_PORT"));
            app.setOption("WMSServer", "SRS", "EPSG:21781");
            // setOption writes the file at once, since reading it from disk shows the new SRS.
            Map saved = (Map) SerialInputStream.loadObject(opt);
            assertEquals("EPSG:21781", ((Map) saved.get("WMSServer")).get("SRS"));
            // The options are changed on a copy and handed back through setOptions; after
            // ConfigDB.reload the new DEBUG value is read.
            Hashtable all = new Hashtable(app.getOptions());
            ((Map) all.get("AppServer")).put("DEBUG", "ON");
            app.setOptions(all);
            ConfigDB.reload();
            assertEquals("ON", app.getOption("AppServer", "DEBUG"));
        }
    }

    @Test
    void modulesComeFromUserBinFirstAndReportTheirVersions() throws Exception {
        try (TestServer s = new TestServer()) {
            s.file("user/bin").mkdirs();
            Files.copy(s.file("system/bin/MapServer.jar").toPath(), s.file("user/bin/MapServer.jar").toPath());
            s.start();
            assertTrue(s.log().contains("load module " + s.file("user/bin/MapServer.jar")));
            assertFalse(s.log().contains("load module " + s.file("system/bin/MapServer.jar")));
            s.stop();
            // configure loads the options into this JVM, so ModuleDB.initialize reads the root's
            // module jars with no server running.
            s.configure();
            ModuleDB.initialize();
            Hashtable v = AppServerMain.getAppServer().getModuleVersions();
            // The versions map has entries for AppServer, WMSServer and WMSAdapter, and none for
            // Internal.
            assertEquals("2025.0a", v.get("AppServer"));
            assertEquals("1.1c", v.get("WMSServer"));
            assertEquals("2025.0a", v.get("WMSAdapter"));
            assertNull(v.get("Internal"));
        }
    }
}
