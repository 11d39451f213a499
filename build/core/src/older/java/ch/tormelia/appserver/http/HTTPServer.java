/*
 * Starts up to three listeners, plain HTTP, SSL and admin, on ports read from ConfigDB. Each
 * listener runs in its own thread with a loop that accepts connections and passes each socket to a
 * shared thread pool. The SSL listener's socket comes from an SSLContext that is built from a
 * keystore under the user directory. start() tries all three listeners, logs each outcome and
 * returns whether all of them started without an exception.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.security.AppServerKeyManager;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.appserver.util.ThreadPool;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

public class HTTPServer implements Runnable {

  /**
   * These values go into the status line and the MIME-Version header that HTTPMessage writes.
   */
  public static final String HTTP_VERSION = "1.0";
  public static final String MIME_VERSION = "1.0";

  public static final int OK               = 0;
  public static final int UNKNOWN_ERROR    = 1;
  public static final int NETWORK_ERROR    = 2;
  public static final int INTERFACE_ERROR  = 3;
  public static final int SERVER_ERROR     = 4;

  private ServerSocket ss;
  private ThreadPool tp;

  /**
   * The pool size comes from ConfigDB, and the pool is given the HTTPRequest class object. If the
   * class cannot be loaded, the error is logged and the process exits.
   */
  public HTTPServer(final ServerSocket ss) {
    this.ss = ss;
    try { tp = new ThreadPool(ConfigDB.getThreadPoolSize(), Class.forName("ch.tormelia.appserver.http.HTTPRequest")); }
    catch (Exception e) {
      Log.error("class HTTPRequest not found.");
      Log.message(e.toString());
      SysUtil.exit();
    }
  }

  public void run() {
    // The loop never ends. An exception from accept or from doWork is logged, and the thread goes
    // on to accept the next connection.
    while (true) {
      try { Socket s = ss.accept(); tp.doWork(s); }
      catch (Exception e) {
        Log.error("HTTPServer exception", e);
      }
    }
  }

  /**
   * Loads a JKS keystore from the ssl folder under the user directory; the path is built with
   * backslash separators. It then wraps the first SunX509 key manager, together with the requested
   * alias, in AppServerKeyManager. Any failure logs the error and calls SysUtil.exit(), and null
   * is returned only after that call.
   */
  private static SSLContext createSSLContext(String serveralias) {
    try {
      SSLContext sc = SSLContext.getInstance("SSL");

      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      KeyStore ks = KeyStore.getInstance("jks");
      FileInputStream ksf = new FileInputStream(ConfigDB.getUserDir() + "\\ssl\\" + "keystore");
      ks.load(ksf,"KEYSTORE_PASSWORD".toCharArray());
      ksf.close();
      kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
      KeyManager[] aliasKeyManagers = new KeyManager[] { new AppServerKeyManager((X509KeyManager)kmf.getKeyManagers()[0],serveralias) };

      // default trust managers are used for peer certificates
      sc.init(aliasKeyManagers, null, new java.security.SecureRandom());
      return sc;
    } catch (Exception e) {
      Log.syserr("unable to create SSL context for alias " + serveralias + " " + e.toString());
      SysUtil.exit();
      return null;
    }
  }

  /**
   * Each listener has its own try block, so a failure in one does not stop the others from being
   * attempted. A plain or SSL port of zero or below disables that listener.
   */
  public static boolean start() {
    boolean status = true;
    int http_port = ConfigDB.getHTTPPort();
    int ssl_port = ConfigDB.getSslPort();
    int admin_port = ConfigDB.getAdminPort();

    // HTTP server

    try { if (http_port > 0) { new Thread(new HTTPServer(new ServerSocket(http_port))).start(); Log.message("HTTPServer started on port " + http_port + "."); } }
    catch (BindException e1) { Log.error("port " + http_port + " already in use on host " + ConfigDB.getHost()); status = false; }
    catch (Exception e2) { Log.error(e2.toString()); status = false; }

    // SSL server

    try {
      if (ssl_port > 0) {
        // The certificate alias comes from the SSL_CERT option and falls back to "default" when
        // the option is not set.
        String alias = ConfigDB.getOptionNVL("SSL_CERT","default");
        SSLContext sc = createSSLContext(alias);
        ServerSocket ss = sc.getServerSocketFactory().createServerSocket(ssl_port);
        new Thread(new HTTPServer(ss)).start();
        Log.message("SSLServer started on port " + ssl_port + " (cert=" + alias + ").");
      }
    }
    catch (BindException e1) { Log.error("SSL port " + ssl_port + " already in use on host " + ConfigDB.getHost()); status = false; }
    catch (Exception e2) { Log.error(e2.toString()); status = false; }

    // admin server, only if it has its own port

    try { if (admin_port != http_port && admin_port != ssl_port) { new Thread(new HTTPServer(new ServerSocket(admin_port))).start(); Log.message("AdminServer started on port " + admin_port + "."); } }
    catch (BindException e1) { Log.error("admin port " + admin_port + " already in use on host " + ConfigDB.getHost()); status = false; }
    catch (Exception e2) { Log.error(e2.toString()); status = false; }

    // True only if no block threw. A BindException also logs which port was already in use on the
    // configured host.
    return status;
  }

}
