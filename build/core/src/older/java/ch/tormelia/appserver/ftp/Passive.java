/*
 * Listens on one port for FTP passive-mode data connections and hands each accepted socket to the
 * FTP session that is waiting on that port from the same remote host. The constructor binds the
 * server socket to the configured host with a backlog of one. run then loops forever, and each
 * pass calls buildPassiveConnection, which blocks in accept until a client connects or the timeout
 * passes.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class Passive extends Thread {

    private int port = 0;
    private ServerSocket passive_socket;

    Passive(int port) throws IOException {
        this.port = port;
        this.passive_socket = new ServerSocket(
            this.port,
            1,
            InetAddress.getByName(ConfigDB.getHost())
        );
        // After 60000 ms without a client, accept throws SocketTimeoutException, so each pass of
        // run returns and the next pass starts a new accept.
        this.passive_socket.setSoTimeout(60000);
        Log.message("FTP passive mode server started on port " + port + ".");
    }

    private void buildPassiveConnection() {
        Socket data_socket = null;
        boolean handed = false;
        try {
            data_socket = this.passive_socket.accept();
            String remoteHost = data_socket.getInetAddress().getHostAddress().toString();
            Log.message(">>> passive mode connection accepted on port " + this.port);
            // FTPServer replaces the list when a client connects: loop over the one read here
            Vector connections = FTPServer.openConnections;
            // Every session that matches receives the same socket. handed becomes true if at least
            // one matched, and then the finally block leaves the socket open.
            for (int i = 0; i < connections.size(); i++) {
                FTPConnection c = (FTPConnection)connections.elementAt(i);
                if (
                    c.isWaitingForPassiveConnection() &&
                    c.getRemoteHost().equals(remoteHost) &&
                    c.getPassivePort() == this.port
                ) {
                    Log.message("<<< waiting connection " + remoteHost + " found for port " + this.port);
                    c.setPassiveConnection(data_socket);
                    handed = true;
                }
            }
        } catch (SocketTimeoutException e) {
            // no connection within the timeout; wait again
        } catch (Exception e) {
            Log.error("FTP passive mode connection on port " + this.port + " failed", e);
        } finally {
            // a connection that no session waits for is closed
            if (data_socket != null && !handed) {
                try { data_socket.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * The loop has no exit, so this thread keeps serving the port for as long as it runs.
     */
    public synchronized void run() {
        while (true) {
            buildPassiveConnection();
        }
    }

}
