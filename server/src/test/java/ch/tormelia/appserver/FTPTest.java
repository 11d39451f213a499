/*
 * Drives one shared FTP server through Apache Commons Net and through raw sockets. start writes a
 * download tree and two .usr users, then turns FTP on with fixed control and passive ports, so
 * tests can also reach the passive port directly. Every test except the fresh-server one talks to
 * that shared instance. login opens a session as joe, whose download_dir is the tree's root. Each
 * test opens its own session, so the working directory does not carry over between tests.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The FTP server, with a user of a .usr file logging in. */
class FTPTest {

    static TestServer s;
    static int ftpPort;
    static int passivePort;

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer();
        ftpPort = TestServer.freePort();
        passivePort = TestServer.freePort();
        s.write("data/download/a.txt", "hello");
        s.write("data/download/sub/b.txt", "bee");
        // joe holds both download and upload privileges and sees data/download as "/"; viewer
        // holds only wms and is used to show a refused login.
        s.write("user/users/joe.usr", "USER { name \"joe\" password \"pw\" privileges VECTOR { \"download\" \"upload\" }"
            + " download_dir \"" + s.file("data/download") + "\" }");
        s.write("user/users/viewer.usr", "USER { name \"viewer\" password \"pw\" privileges VECTOR { \"wms\" } }");
        s.option("FTP_SERVER", "ON").option("FTP_PORT", "" + ftpPort)
            .option("FTP_PASSIVE_PORT", "" + passivePort).start();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static FTPClient login() throws Exception {
        FTPClient ftp = new FTPClient();
        // SYST_NT makes the client parse listings in the Windows DIR layout instead of picking a
        // parser from the SYST reply, which is how listFiles gets names and sizes from this
        // server.
        ftp.configure(new FTPClientConfig(FTPClientConfig.SYST_NT));
        ftp.connect("localhost", ftpPort);
        assertTrue(ftp.login("joe", "pw"));
        return ftp;
    }

    @Test
    void listsChangesDirectoryRetrievesAndStoresInPassiveMode() throws Exception {
        FTPClient ftp = login();
        ftp.enterLocalPassiveMode();
        FTPFile[] files = ftp.listFiles();
        // The root holds a.txt and the sub directory, and a.txt's size of 5 is the length of
        // "hello".
        assertEquals(2, files.length);
        assertTrue(Arrays.stream(files).anyMatch(f -> f.getName().equals("a.txt") && f.getSize() == 5));
        assertEquals(Arrays.asList("a.txt", "sub"), Arrays.asList(ftp.listNames()).stream().sorted().toList());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("a.txt", out));
        // 226 is the closing reply sent after the data connection finished.
        assertEquals(226, ftp.getReplyCode());
        assertEquals("hello", out.toString());
        assertTrue(ftp.changeWorkingDirectory("sub"));
        assertEquals("/sub", ftp.printWorkingDirectory());
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(ftp.listNames()));
        assertFalse(ftp.changeWorkingDirectory("missing"));
        // The second ".." also succeeds but stays at "/", so the client cannot climb above
        // download_dir.
        assertTrue(ftp.changeWorkingDirectory(".."));
        assertTrue(ftp.changeWorkingDirectory(".."));
        assertEquals("/", ftp.printWorkingDirectory());
        assertTrue(ftp.changeWorkingDirectory("sub"));
        // Although the session is in /sub, the upload lands flat in data/upload/joe, named after
        // the user.
        assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("uploaded".getBytes())));
        assertEquals("uploaded", Files.readString(s.file("data/upload/joe/up.txt").toPath()));
        // EPSV is answered with the PASV code 227, not 229.
        assertEquals(227, ftp.sendCommand("EPSV"));
        ftp.logout();
    }

    @Test
    void transfersInActiveModeWithPortAndEprt() throws Exception {
        FTPClient ftp = login();
        ftp.enterLocalActiveMode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("a.txt", out));
        assertEquals("hello", out.toString());
        // data connections go to the client's own host only
        assertEquals(504, ftp.sendCommand("PORT", "10,1,2,3,4,5"));
        assertEquals(504, ftp.sendCommand("EPRT", "|1|10.1.2.3|1029|"));
        // A backlog of 1 on the loopback is enough for the single data connection the server
        // opens.
        try (ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(200, ftp.sendCommand("EPRT", "|1|127.0.0.1|" + data.getLocalPort() + "|"));
            // 150 arrives before the data, so the test must read the accepted socket and then call
            // completePendingCommand to consume the final transfer reply.
            assertEquals(150, ftp.sendCommand("RETR", "a.txt"));
            try (Socket d = data.accept()) {
                assertEquals("hello", new String(d.getInputStream().readAllBytes()));
            }
            assertTrue(ftp.completePendingCommand());
        }
        ftp.logout();
    }

    @Test
    void controlCommandsAndBadLogins() throws Exception {
        try (Socket c = new Socket("localhost", ftpPort)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            PrintWriter out = new PrintWriter(c.getOutputStream(), true);
            // The 220 greeting comes before any command is sent.
            assertTrue(in.readLine().startsWith("220"));
            out.println("LIST");
            // LIST before login is refused with 530.
            assertTrue(in.readLine().startsWith("530"));
            out.println("USER");
            // USER without a name is a 501 syntax error.
            assertTrue(in.readLine().startsWith("501"));
            out.println("USER joe");
            assertTrue(in.readLine().startsWith("331"));
            out.println("PASS wrong");
            assertEquals("530 invalid user/password.", in.readLine());
            out.println("USER viewer");
            // viewer's privileges list only wms, and its correct password gets the same 530 text
            // as a wrong one.
            in.readLine();
            out.println("PASS pw");
            assertEquals("530 invalid user/password.", in.readLine());
            out.println("USER joe");
            in.readLine();
            out.println("PASS pw");
            assertTrue(in.readLine().startsWith("230"));
            out.println("SITE set param color red");
            // SITE set stores a session parameter; SITE get params lists each parameter on its own
            // line before the closing 200 line.
            assertEquals("200 parameter color set to <red>.", in.readLine());
            out.println("SITE get params");
            assertEquals("color = <red>", in.readLine());
            assertEquals("200 parameter list displayed.", in.readLine());
            out.println("HELP USER");
            assertEquals("214 USER username - identify yourself.", in.readLine());
            out.println("HELP");
            // HELP without an argument gives a multi-line reply: "214-" first, each continuation
            // line indented by three spaces, and "214 " last.
            assertTrue(in.readLine().startsWith("214-"));
            String line;
            while (!(line = in.readLine()).startsWith("214 ")) assertTrue(line.startsWith("   "));
            out.println("NOOP");
            assertTrue(in.readLine().startsWith("200"));
            out.println("TYPE I");
            assertTrue(in.readLine().startsWith("200"));
            out.println("SYST");
            assertTrue(in.readLine().startsWith("215"));
            out.println("XYZ");
            assertTrue(in.readLine().startsWith("500"));
            out.println("QUIT");
            assertEquals("221 Goodbye.", in.readLine());
        }
    }

    @Test
    void anUnknownUserLogsInAsTheDefaultUser() throws Exception {
        try (TestServer d = new TestServer()) {
            int port = TestServer.freePort();
            d.write("user/users/guest.usr", "USER { name \"guest\" password \"gpw\" privileges VECTOR { \"download\" }"
                + " download_dir \"" + d.file("data/download") + "\" }");
            d.write("data/download/g.txt", "guest");
            // DEFAULT_USER maps an unknown name onto guest, so "nobody" with password "x" gets
            // guest's view even though guest's password is gpw.
            d.option("FTP_SERVER", "ON").option("FTP_PORT", "" + port).option("DEFAULT_USER", "guest").start();
            FTPClient ftp = new FTPClient();
            ftp.connect("localhost", port);
            assertTrue(ftp.login("nobody", "x"));
            assertEquals(230, ftp.getReplyCode());
            ftp.enterLocalPassiveMode();
            assertEquals(Arrays.asList("g.txt"), Arrays.asList(ftp.listNames()));
            // guest's privileges list only download, and the store is refused.
            assertFalse(ftp.storeFile("up.txt", new ByteArrayInputStream("no".getBytes())));
            ftp.logout();
        }
    }

    @Test
    void aPassiveDataConnectionThatNoSessionWaitsForIsClosed() throws Exception {
        // This connects straight to the fixed passive port with no session waiting on it; the
        // server closes the connection, so read sees end of stream as -1, and the 5 s timeout
        // turns a hang into a failure.
        try (Socket d = new Socket("localhost", passivePort)) {
            d.setSoTimeout(5000);
            assertEquals(-1, d.getInputStream().read());
        }
    }

    @Test
    void aTransferWhosePassiveDataConnectionNeverComesFailsAfterAMinute() throws Exception {
        FTPClient ftp = login();
        // A 75 s read timeout outlasts the server's wait for the data connection, so the client
        // reads the 550 instead of timing out first.
        ftp.setSoTimeout(75000);
        assertEquals(227, ftp.sendCommand("PASV"));
        // No data connection is opened after PASV, so NLST waits and then fails with 550.
        assertEquals(550, ftp.sendCommand("NLST"));
        // The control session still answers after the failed transfer.
        assertEquals(200, ftp.sendCommand("NOOP"));
        ftp.logout();
    }
}
