package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.appserver.util.EMail;
import ch.tormelia.service.appserver.server.ServerSession;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import java.net.ServerSocket;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** E-mail through mailer.jar to an SMTP server on port 25 of this machine. */
class EMailTest {

    GreenMail smtp;

    @BeforeAll
    static void dns() {
        // mail hosts are looked up at a closed port of this machine and fall back to the domain
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:1");
    }

    @BeforeEach
    void startSmtp() {
        // A new GreenMail per test keeps the received-message counts of one test from carrying
        // into the next.
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    /**
     * Assumes a multipart message and returns the text of its first part, the body before any
     * attachment.
     */
    static String content(MimeMessage m) throws Exception {
        return GreenMailUtil.getBody(((Multipart) m.getContent()).getBodyPart(0));
    }

    @Test
    void textAndHtmlMailsWithAttachmentArrive() throws Exception {
        try (TestServer s = new TestServer()) {
            // configure applies the options without starting the server, because EMail.send is
            // called in this process.
            s.option("APPSERVER_EMAIL", "server@localhost").option("BCC_EMAIL", "archive@localhost").configure();
            String text = s.write("data/temp/text.txt", "plain text").getPath();
            assertTrue(EMail.send("joe@localhost", "Text mail", text));
            String html = s.write("data/temp/mail.htm", "<html><body>hi</body></html>").getPath();
            Vector attach = new Vector();
            attach.add(s.write("data/temp/report.txt", "report").getPath());
            assertTrue(EMail.send("ann@localhost", "cc@localhost", "Html mail", html, attach));

            // each mail is delivered once a recipient, BCC_EMAIL included: 2 + 3
            MimeMessage[] m = smtp.getReceivedMessages();
            assertEquals(5, m.length);
            assertEquals("Text mail", m[0].getSubject());
            assertEquals("server@localhost", m[0].getFrom()[0].toString());
            assertEquals("joe@localhost", m[0].getRecipients(Message.RecipientType.TO)[0].toString());
            assertTrue(content(m[0]).contains("plain text"));
            // Index 2 is the first of the three copies of the HTML mail, since the text mail takes
            // indexes 0 and 1.
            MimeMessage h = m[2];
            assertEquals("Html mail", h.getSubject());
            assertEquals("cc@localhost", h.getRecipients(Message.RecipientType.CC)[0].toString());
            Multipart parts = (Multipart) h.getContent();
            assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
            assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        }
    }

    @Test
    void mailGoesThroughAProxyServerWithItsPasswordAndScript() throws Exception {
        try (TestServer proxy = new TestServer(); TestServer s = new TestServer()) {
            // The script gets the request in $input and writes its answer map to $output: a
            // request containing "stop" gets abort_email, any other gets its subject replaced with
            // "changed".
            proxy.write("user/www/mail.igs", "if grep -q '\"stop\"' \"$input\"; then\n"
                + "  echo 'MAP { \"abort_email\" \"yes\" }' > \"$output\"\n"
                + "else\n  echo 'MAP { \"subject\" \"changed\" }' > \"$output\"\nfi\n");
            // EMAIL_PROXY sets the password the proxy accepts, and it must equal the part after
            // the comma in EMAIL_PROXY_SERVER.
            proxy.option("EMAIL_PROXY", "secret").option("SEND_EMAIL_SCRIPT", proxy.file("user/www/mail.igs").getPath()).start();
            assertTrue(proxy.waitForLog("registered to", 10));
            String body = s.write("data/temp/body.txt", "by proxy").getPath();
            s.option("EMAIL_PROXY_SERVER", proxy.url() + ",secret").configure();
            assertTrue(EMail.send("joe@localhost", "original", body));
            assertEquals(1, smtp.getReceivedMessages().length);
            assertEquals("changed", smtp.getReceivedMessages()[0].getSubject());
            // An aborted mail still counts as sent, yet nothing is delivered, which the count of 1
            // later confirms.
            assertTrue(EMail.send("joe@localhost", "stop", body));
            s.option("EMAIL_PROXY_SERVER", proxy.url() + ",wrong").configure();
            // A wrong password is refused both by a direct ServerSession call and by EMail.send,
            // and the proxy log records the refusal.
            assertFalse(new ServerSession(proxy.url()).sendEMail("wrong", "joe@localhost", "x", "x".getBytes()));
            assertFalse(EMail.send("joe@localhost", "original", body));
            assertEquals(1, smtp.getReceivedMessages().length);
            assertTrue(proxy.log().contains("can not send proxy email, invalid password"));
        }
    }

    @Test
    void aSyserrMailsTheLogTailToTheAdmin() throws Exception {
        // Holding the port open makes the FTP server fail to bind, which raises a syserr; the test
        // then waits up to 20 seconds for the resulting mail.
        try (ServerSocket busy = new ServerSocket(0); TestServer s = new TestServer()) {
            s.option("FTP_SERVER", "ON").option("FTP_PORT", "" + busy.getLocalPort()).start();
            assertTrue(smtp.waitForIncomingEmail(20000, 1));
            MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("admin@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("GeoShop: syserr on AppServer " + s.url(), m.getSubject());
            assertTrue(content(m).contains("unable to start FTP Server on Port " + busy.getLocalPort()));
        }
    }
}
