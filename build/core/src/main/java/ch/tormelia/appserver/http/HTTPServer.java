/*
 * Starts up to three listening servers (plain HTTP, TLS and admin TLS), each running an endless
 * accept loop on its own thread that hands accepted sockets to a thread pool built from the
 * HTTPRequest class. Before a TLS socket is created, the key store is prepared. An existing
 * keystore is converted to a PKCS12 file by running the JRE's keytool. If no store exists after
 * that, a self-signed key pair is generated from the MetaInfo options. The store is then loaded
 * with the configured passwords, and its key manager is wrapped in an AppServerKeyManager bound to
 * one alias. The static path and password fields are read from ConfigDB once, when the class
 * loads.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.security.AppServerKeyManager;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.appserver.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Each instance owns one server socket and one thread pool; start() creates one instance for each
 * enabled port.
 */
public class HTTPServer implements Runnable {
	
    public final static String HTTP_VERSION = "1.0";
    public final static String MIME_VERSION = "1.0";
    
	public static final int OK = 0;
	public static final int UNKNOWN_ERROR = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int INTERFACE_ERROR = 3;
	public static final int SERVER_ERROR = 4;
	
	/**
	 * These four values are read once at class load, so later configuration changes are not seen
	 * by them.
	 */
	private static final String ssl_dir =  ConfigDB.getSslDir();
	private static final String ssl_store = HTTPServer.ssl_dir + "/" +  ConfigDB.getSslStore();
	private static final String ssl_store_password = ConfigDB.getSslStorePassword();
	private static final String ssl_key_password = ConfigDB.getSslKeyPassword();
	
	private ServerSocket ss;
	private ThreadPool tp;
	
	//------------------------------------------------
	// Constructor
	//------------------------------------------------
	public HTTPServer(ServerSocket ss) {
		
		this.ss = ss;
		
		try {
			// The pool receives the HTTPRequest Class object rather than an instance; if
			// Class.forName fails, the error is logged and SysUtil.exit is called.
			tp = new ThreadPool(ConfigDB.getThreadPoolSize(), Class.forName("ch.tormelia.appserver.http.HTTPRequest"));
		} catch (Exception e) {
			Log.error("class HTTPRequest not found.");
			Log.message(e.toString());
			SysUtil.exit();
		}
		
	}
	
	//------------------------------------------------
	// run  thread method for handling requests
	//------------------------------------------------
	public void run() {
		
		// An exception from accept or doWork is logged and the loop keeps accepting, so one failed
		// connection does not stop the server.
		while (true) {
			try {
				Socket s = ss.accept();			
				tp.doWork(s);
			} catch(Exception e) {
				Log.error("HTTPServer exception", e);
			}
		}	
	}

    //------------------------------------------------
    // Convert keystore to (pfx file format) 
    // Converting is only done if file is not already converted.
    //------------------------------------------------
    private static void convertKeystoreToPfx() {
    	
    	// if file has already been converted, don't do it again
		if (new File(ssl_store).exists()) return;
		
		// Returns early when the PKCS12 store already exists, so conversion happens at most once;
		// the source is the keystore file in the ssl folder under the user dir.
		String keystore = ConfigDB.getUserDir() + "/ssl/keystore";
		
		// if file does not exist, don't try to convert it
		if (!new File(keystore).exists()) return;
			
    	// Builds a keytool -importkeystore command that copies one alias from the source keystore
    	// into a new PKCS12 file at ssl_store; the source password and alias come from options,
    	// with defaults when unset.
    	String command = ConfigDB.getJreDir() + "/bin/keytool.exe -importkeystore -srckeystore " + keystore + " -srcstorepass " + ConfigDB.getOptionNVL("SSL_KEYSTORE_PASS", "tormelia") + " -srcalias " + ConfigDB.getOptionNVL("SSL_CERT", "geoshop") + " -destkeystore " + ssl_store + " -deststoretype pkcs12 -deststorepass tormelia -destalias geoshop";
    	Process p;
    	
		try {
			Log.message("converting " + keystore + " to " + ssl_store + " ...");
			p = Runtime.getRuntime().exec(command);
	   	    // waitFor blocks until keytool finishes, so the converted file is in place before
	   	    // createSslStore checks for it.
	   	    p.waitFor();
	   	    // The three process pipes are closed after the process ends to release their handles.
	   	    if (p.getInputStream() != null) p.getInputStream().close();
	   	    if (p.getOutputStream() != null) p.getOutputStream().close();
	   	    if (p.getErrorStream() != null) p.getErrorStream().close();
	   	 	Log.message("done.");
		}
		catch (Exception e) {
			Log.error("convertKeystoreToPfx() " + e);
		}
    	
    }
 	
 	private static String getMetaInfo(String key) {
		
		// Looks up key in the MetaInfo option group and gives an empty string when it is missing.
		return ConfigDB.getOptionNVL("MetaInfo", key, "");
	}
    
    //------------------------------------------------
    // Create the pfx file with a self-signed key pair if it doesn't exist yet.
    //------------------------------------------------
    private static void createSslStore() {
    	
    	// The SSL directory is created first so keytool can write the store into it; mkdirs does
    	// nothing if the directory already exists.
    	new File(ssl_dir).mkdirs();
    	
		// Returns when a store already exists, whether converted or generated earlier, so the key
		// pair is generated only once.
		if (new File(ssl_store).exists()) return;
	
		String host = "";
		// The host of the MetaInfo URL becomes the certificate CN; a missing or malformed URL
		// leaves host empty.
		try {
			URL url = new URL(getMetaInfo("URL"));
			host = url.getHost();
		}
		catch(Exception e) {
		}
		
		// For example, a URL with host shop.local, Unit IT, Provider P, City Bern, State BE and
		// Country CH gives CN=shop.local,OU=IT,O=P,L=Bern,S=BE,C=CH.
		String dname = "CN=" + host + ",OU=" + getMetaInfo("Unit") + ",O=" + getMetaInfo("Provider") +",L=" + getMetaInfo("City") + ",S=" +  getMetaInfo("State") + ",C=" + getMetaInfo("Country");
    	// Generates a self-signed RSA 2048-bit pair, valid for 3600 days, under the configured
    	// alias, in a PKCS12 store protected by the store password.
    	String command = ConfigDB.getJreDir() + "/bin/keytool.exe -genkeypair -keystore " + ssl_store + " -storetype pkcs12 -storepass " + ssl_store_password + " -keyalg RSA -keysize 2048 -validity 3600 -alias " +  ConfigDB.getSslAlias() + " -dname \"" + dname + "\"";
    	Process p;
    	    	
		try {
			p = Runtime.getRuntime().exec(command);
		   	p.waitFor();
		   	if (p.getInputStream() != null) p.getInputStream().close();
		    if (p.getOutputStream() != null) p.getOutputStream().close();
		    if (p.getErrorStream() != null) p.getErrorStream().close();
		}
		catch (Exception e) {
			Log.error("createSslStore() " + e);
		}
    	
    }	
		
    //------------------------------------------------
    // Get ssl context for ssl communication (with https)
    //------------------------------------------------
	private static SSLContext createSSLContext() {
		
		// Declared outside the try so the error message can name the alias; it is reassigned if
		// the fallback below picks another.
		String ssl_alias = ConfigDB.getSslAlias();
		
		try {
			//protocol e.g. "TLSv1.2" or "SSL"; only protocols supported on the server will work.
			SSLContext sc = SSLContext.getInstance(ConfigDB.getSslProtocol()); 
			
			// Order matters: conversion runs first, so a converted store stops createSslStore from
			// generating a self-signed one.
			convertKeystoreToPfx();
			createSslStore();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			//KeyManagers decide which key material to use
			
			KeyStore ks = KeyStore.getInstance("pkcs12");
			FileInputStream ksf = new FileInputStream(ssl_store);
			// The store is loaded with the store password and the factory is initialised with the
			// key password; a wrong password or missing file throws and leads to the null return.
			ks.load(ksf, ssl_store_password.toCharArray());
			ksf.close();
			kmf.init(ks, ssl_key_password.toCharArray());
			
			// fall back to the first alias of the store if the configured one is missing
			X509Certificate c = (X509Certificate) ks.getCertificate(ssl_alias);
			if (c == null) {
				// The first alias listed by the store replaces the configured one and is written
				// back to ConfigDB, so start() logs it; an empty store makes nextElement throw.
				ssl_alias = ks.aliases().nextElement();
				ConfigDB.setSslAlias(ssl_alias);
			}
			
			//wrap the X509KeyManager together with the selected alias
			KeyManager[] aliasKeyManagers = new KeyManager[]{new AppServerKeyManager((X509KeyManager) kmf.getKeyManagers()[0], ssl_alias)};
			
			// default trust managers are used
			sc.init(aliasKeyManagers, null, new SecureRandom());
			return sc;
		}
		catch (Exception e) {
			// On any failure this logs and returns null, and start() then fails at
			// getServerSocketFactory and reports that server as not started.
			Log.syserr("unable to create SSL context for alias " + ssl_alias + " " + e.toString());
		}
		
		return null;
	}
	
	//------------------------------------------------
	// start the http, ssl and admin servers.
	//------------------------------------------------
	public static boolean start() {
		
		// Each server is attempted on its own; a failure sets status to false, but the remaining
		// servers are still tried.
		boolean status = true;
		
		int http_port = ConfigDB.getHTTPPort();
		int ssl_port = ConfigDB.getSslPort();
		int admin_port = ConfigDB.getAdminPort();
		
			try {
				// A port of zero or less disables that server.
				if (http_port > 0) {
					new Thread(new HTTPServer(new ServerSocket(http_port))).start();
					Log.message("HTTPServer started on port " + http_port + ".");
				}
			} catch (Exception e) {
				Log.error("unable to start HTTP server on port " + http_port);
				status = false;
			}
			
			try {
				if (ssl_port > 0) {
					// Each TLS server builds its own SSLContext; only the first call creates the
					// store files, because later calls find them present.
					SSLContext sc = HTTPServer.createSSLContext();
					SSLServerSocketFactory sssf = sc.getServerSocketFactory();
					ServerSocket ss = sssf.createServerSocket(ssl_port);
					new Thread(new HTTPServer(ss)).start();
					Log.message("SSLServer started on port " + ssl_port + " (cert=" + ConfigDB.getSslStore() + "/" + ConfigDB.getSslAlias() + ").");
				}		
			} catch (Exception e) {
				Log.error("unable to start SSL server on port " + ssl_port);
				status = false;
			}
			
			try {
				// The admin server is skipped only when its port equals the SSL port, which avoids
				// binding the same port twice.
				if (admin_port != ssl_port) {
					SSLContext sc = HTTPServer.createSSLContext();
					SSLServerSocketFactory sssf = sc.getServerSocketFactory();
					ServerSocket ss = sssf.createServerSocket(admin_port);
					new Thread(new HTTPServer(ss)).start();
					Log.message("AdminServer started on port " + admin_port + ". (HTTPS)");
				}
			} catch (BindException e) {
				Log.error("admin port " + admin_port + " already in use on host " + ConfigDB.getHost());
				status = false;
			} catch (Exception e) {
				Log.error(e.toString());
				status = false;
			}
		
		// True only when none of the attempted servers failed to start.
		return status;
	}
}
