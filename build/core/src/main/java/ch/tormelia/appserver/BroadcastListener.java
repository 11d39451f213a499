package ch.tormelia.appserver;

import ch.tormelia.appserver.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
<p>Class BroadcastListener registers the servers whose Alive broadcasts "name;url;pathmap".</p>
 */
class BroadcastListener implements Runnable {

    public void run() {
        try {
            MulticastSocket s = new MulticastSocket(6789);
            s.joinGroup(InetAddress.getByName("228.5.6.7"));
            // The buffer is reused for every packet, and getLength bounds the string, so bytes
            // left over from a longer earlier packet are ignored.
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                s.receive(p);
                String msg = new String(p.getData(), 0, p.getLength());
                String[] f = msg.split(";", 3);
                // A message of only "name;url" registers an empty path map.
                ServerDB.registerServer(f[0], f[1], f.length > 2 ? f[2] : "");
            }
        } catch (Exception e) {Log.error("BroadcastListener Exception "+e.toString());}
    }

    public static void start() {
        try {new Thread(new BroadcastListener()).start();} catch (Exception e) {Log.syserr("Exception "+e);}
    }
}
