/*
 * Checks that the server's TLS listeners use the key pair named by SSL_ALIAS from a PKCS12 store
 * that holds more than one pair. keytool fills user/certs/ssl.pfx with two self-signed pairs. The
 * server then starts with both SSL_PORT and ADMIN_PORT. connect opens a TLS socket to each port,
 * fetches the status page and reads the peer certificate.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

/** HTTPS on SSL_PORT and ADMIN_PORT with the configured alias of the pkcs12 store. */
class HTTPSTest {

    /**
     * Runs the JDK's own keytool, so each call adds one RSA pair under alias to the same store; a
     * non-zero exit fails the test.
     */
    static void keytool(TestServer s, String alias) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", s.file("user/certs/ssl.pfx").getPath(), "-storetype", "pkcs12", "-storepass", "storepw",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-alias", alias, "-dname", "CN=" + alias)
            .inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static SSLSocket connect(int port) throws Exception {
        SSLContext c = SSLContext.getInstance("TLS");
        // The trust manager accepts any server chain, because the keytool certificates are
        // self-signed and no truststore holds them.
        c.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return (SSLSocket) c.getSocketFactory().createSocket("localhost", port);
    }

    @Test
    void answersOverTlsWithTheConfiguredAlias() throws Exception {
        try (TestServer s = new TestServer()) {
            // keytool does not create missing directories, so the store's folder is made first.
            s.file("user/certs").mkdirs();
            keytool(s, "first");
            keytool(s, "second");
            int ssl = TestServer.freePort(), admin = TestServer.freePort();
            s.option("SSL_PORT", "" + ssl).option("ADMIN_PORT", "" + admin)
                .option("SSL_STORE_PASSWORD", "storepw").option("SSL_ALIAS", "second").start();
            for (int port : new int[] {ssl, admin}) {
                try (SSLSocket socket = connect(port)) {
                    OutputStream o = socket.getOutputStream();
                    o.write("GET /geoshop/index.html HTTP/1.0\r\n\r\n".getBytes());
                    o.flush();
                    TestServer.Answer a = new TestServer.Answer(TestServer.readAnswer(socket.getInputStream()));
                    assertEquals(200, a.status());
                    assertTrue(a.text().contains("The server is running."));
                    X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                    // CN=second shows the configured alias was chosen over first, the other entry
                    // in the store.
                    assertEquals("CN=second", cert.getSubjectX500Principal().getName());
                }
            }
        }
    }
}
