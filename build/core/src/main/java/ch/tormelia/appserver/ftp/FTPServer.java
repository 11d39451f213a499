/*
 * Runs an FTP control listener on the configured port in its own thread and starts a block of
 * Passive threads on consecutive ports; the listener accepts each client, drops closed connections
 * from the shared static list, then registers and starts a new FTPConnection.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class FTPServer implements Runnable {
  public static Vector openConnections = new Vector(10); 

  private static ServerSocket ssock; 
  
  public void run() {
    while (true) {
      try {
        Socket s = ssock.accept();
        // Copies only the connections that are still open into a fresh Vector, so the list is
        // pruned before each new client is added.
        Vector oc = new Vector(openConnections.size());
        for (int i = 0; i < openConnections.size(); i++) {
          FTPConnection cc = (FTPConnection) openConnections.elementAt(i);
          if (cc.connectionIsOpen()) oc.add(cc);
        }
        openConnections = oc;
        oc = null;

        FTPConnection c = new FTPConnection (s);
        openConnections.add(c);
        
        c.start();
      } 
      catch (Exception e) {
      	// Errors are logged and the loop keeps accepting.
      	ch.tormelia.appserver.util.Log.error("FTPServer exception ", e);
      }
    }
  }

  public static boolean start() {
    int port = ConfigDB.getFTPPort();
    try {
	    port = ConfigDB.getFTPPort(); 
      // The socket must be bound before the thread starts, because run accepts on it.
      ssock = new ServerSocket (port);
      (new Thread (new FTPServer ())).start ();
      ch.tormelia.appserver.util.Log.message("FTP control server started on port " + port + ".");
    
      // With passive port 5000 and size 3, this starts Passive threads on 5000, 5001 and 5002.
      for (int i = 0; i < ConfigDB.getFTPPassiveSize(); i++) {
        (new Passive (ConfigDB.getFTPPassivePort() + i)).start ();
      }  
      return true;
    } 
    catch (BindException e1) {
	    ch.tormelia.appserver.util.Log.error("port " + port + " already in use on host " + ConfigDB.getHost());
    } 
    catch (Exception e2) {
	    ch.tormelia.appserver.util.Log.error(e2.toString());
    }
    return false;
  }
}
