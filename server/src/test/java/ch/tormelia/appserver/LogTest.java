/*
 * Checks what lands in data/logs/serverlogs/appserver.log, in the log database and in
 * statistics.log. Servers launched with start are stopped before their files or database are read.
 * The tail and statistics test instead calls configure and then uses FileLogger, Statistics and
 * the AppServer inside the test JVM.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.appserver.util.FileLogger;
import ch.tormelia.appserver.util.Statistics;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Log lines, CLEAR_LOG, the log tail, LOG_TO_DB, statistics.log and the GC thread. */
class LogTest {

    @Test
    void logLinesCarryTypeModuleTimeAndNesting() throws Exception {
        try (TestServer s = new TestServer()) {
            s.write("data/logs/serverlogs/appserver.log", "old line\r\n");
            // GC_INTERVAL 1 makes the gc thread run every second; waiting 1.5 s past the first run
            // yields a second line, checked by indexOf differing from lastIndexOf.
            s.option("GC_INTERVAL", "1").start();
            assertTrue(s.waitForLog("running gc (next run in 1 seconds)", 5));
            Thread.sleep(1500);
            s.stop();
            String log = Files.readString(s.file("data/logs/serverlogs/appserver.log").toPath());
            // With CLEAR_LOG at its default the old content is wiped at start; the second block
            // sets it OFF, and the old line stays first.
            assertFalse(log.contains("old line"));
            // A line holds the type, the module, a dd.MM.yyyy HH:mm:ss time and the message; the
            // run of spaces before "load module" is the nesting indent.
            assertTrue(log.matches("(?s).*MESSAGE, APP, \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d,       load module .*"));
            assertTrue(log.contains("MESSAGE, WMS, "));
            assertTrue(log.contains("ERROR, APP, ") && log.contains("unable to load jdbc:odbc bridge"));
            assertTrue(log.indexOf("running gc") != log.lastIndexOf("running gc"));
        }
        try (TestServer s = new TestServer()) {
            s.write("data/logs/serverlogs/appserver.log", "old line\r\n");
            s.option("CLEAR_LOG", "OFF").start();
            s.stop();
            assertTrue(Files.readString(s.file("data/logs/serverlogs/appserver.log").toPath()).startsWith("old line"));
        }
    }

    @Test
    void logLinesGoToTheDatabase() throws Exception {
        try (TestServer s = new TestServer()) {
            // The H2 driver jar is copied from the test classpath into system/bin, where
            // JDBC_DRIVER names it by file and class.
            File jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(jar.toPath(), s.file("system/bin/h2.jar").toPath());
            String url = "jdbc:h2:" + s.file("data/logdb");
            try (Connection c = DriverManager.getConnection(url)) {
                // The server's own schema script creates gs_appserver_log before start; the
                // connection is closed first because an embedded H2 file database is locked by the
                // process that holds it open.
                c.createStatement().execute(Files.readString(s.file("system/db/gs_appserver_log.sql").toPath()));
            }
            s.option("LOG_TO_DB", "ON").option("JDBC_DRIVER", "h2.jar org.h2.Driver")
                .option("JDBC_SOURCE", "jdbc:h2:%data_dir%/logdb").start();
            // Stopping the server releases the database lock before the test reads the table.
            s.stop();
            try (Connection c = DriverManager.getConnection(url)) {
                ResultSet r = c.createStatement().executeQuery(
                    "select type, module, event_time from gs_appserver_log where message like '%started on host%'");
                assertTrue(r.next());
                assertEquals("MESSAGE", r.getString(1));
                assertEquals("APP", r.getString(2));
            }
        }
    }

    @Test
    void theTailHoldsTheLastHundredLinesAndStatisticsAreWritten() throws Exception {
        try (TestServer s = new TestServer()) {
            s.option("STATISTICS_INTERVAL", "1").configure();
            FileLogger log = new FileLogger();
            assertTrue(log.open());
            log.clear();
            // On an empty log getLogTail must return an empty vector; the preemptive 5 s timeout
            // fails the test if the call blocks instead.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5), log::getLogTail).size());
            for (int i = 0; i < 105; i++) log.message("line " + i);
            Vector tail = log.getLogTail();
            assertEquals(100, tail.size());
            assertTrue(((String) tail.firstElement()).endsWith("line 5"));
            assertTrue(((String) tail.lastElement()).endsWith("line 104"));

            Statistics.initialize();
            AppServerMain.getAppServer().logStatistics("WMS", "GetMap", "200x100");
            File stats = s.file("data/logs/serverlogs/statistics.log");
            // Statistics are written in the background, so this polls up to 50 times at 100 ms
            // intervals.
            for (int i = 0; i < 50 && !(stats.exists() && Files.readString(stats.toPath()).contains("GetMap")); i++) Thread.sleep(100);
            // The whole file must be exactly one comma-separated line ending in CRLF.
            assertTrue(Files.readString(stats.toPath()).matches("WMS,GetMap,\\d\\d\\.\\d\\d\\.\\d{4} [0-9:]{8},200x100\r\n"));
        }
    }
}
