package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/** The passive server class for the FTP protocol
 */

public class Passive
  extends Thread {

  /** My port number.
    */
  private int port;

  /** My server socket.
    */
  private ServerSocket passive_socket;

  /** Object constructor.
    * @param port The port number to listen on for connections.
    * @exception IOException Thrown if there is a socket error.
    */

  Passive(int port) throws IOException {

    // Store the port number.

    this.port = port;

    // Create the passive socket.

    passive_socket = new ServerSocket(port, 1, 
				      InetAddress.getByName(ConfigDB.getHost()));
    passive_socket.setSoTimeout(60000);

    // Log that we started a service

    Log.message("FTP passive mode server started on port "+port+".");
  }

  /** Build a passive connection for an open session.
    */
  private void buildPassiveConnection() {
    Socket data_socket = null;
    boolean handed = false;
    try {

      // Wait for a connection.
    
      data_socket = passive_socket.accept();

      // Remember where the connection came from.

      String remoteHost = data_socket.getInetAddress().
	getHostAddress().toString();
      
      FTPConnection.debug("passive mode connection accepted on port "+port);
      
      // Look at all connections to find the one from the same host
      // that is waiting for a passive connection on this port.

      // FTPServer replaces the list when a client connects: loop over the one read here
      Vector connections = FTPServer.openConnections;
      for(int i=0; i<connections.size(); i++) {
	FTPConnection c = (FTPConnection)connections.elementAt(i);
	if(c.isWaitingForPassiveConnection() && 
	   c.getRemoteHost().equals(remoteHost) && 
	   c.getPassivePort()==port) {
	  FTPConnection.debug("waiting connection "+remoteHost+" found for port "+port);
	  c.setPassiveConnection(data_socket);
	  handed = true;
	}
      }
    } catch (SocketTimeoutException e) {
      // no connection within the timeout; wait again
    } catch (Exception e) {
      Log.error("FTP passive mode connection on port "+port+" failed", e);
    } finally {
      // a connection that no session waits for is closed
      if (data_socket != null && !handed) {
        try { data_socket.close(); } catch (IOException e) {}
      }
    }
  }

  /** Running method.
    */

  public synchronized void run() {
    while(true) {
      buildPassiveConnection();
    }
  }
}
