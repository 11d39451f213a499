package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
        this.passive_socket.setSoTimeout(60000);
        Log.message("FTP passive mode server started on port " + port + ".");
    }

    private void buildPassiveConnection() {
        try {
            Socket data_socket = this.passive_socket.accept();
            String remoteHost = data_socket.getInetAddress().getHostAddress().toString();
            Log.message(">>> passive mode connection accepted on port " + this.port);
            for (int i = 0; i < FTPServer.openConnections.size(); i++) {
                FTPConnection c = (FTPConnection)FTPServer.openConnections.elementAt(i);
                if (
                    c.isWaitingForPassiveConnection() &&
                    c.getRemoteHost().equals(remoteHost) &&
                    c.getPassivePort() == this.port
                ) {
                    Log.message("<<< waiting connection " + remoteHost + " found for port " + this.port);
                    c.setPassiveConnection(data_socket);
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized void run() {
        while (true) {
            buildPassiveConnection();
        }
    }

}
