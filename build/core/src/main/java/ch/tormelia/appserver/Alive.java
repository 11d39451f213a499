/*
 * Runs a background loop that, every configured number of seconds, reloads the configuration,
 * registers each configured name with the master server, optionally sends this server's name, URL
 * and path map to a multicast group, and, when this server's name is "appserver", tests the known
 * servers. Two flags make registration logging report only changes between a reachable and an
 * unreachable master, so a long outage writes one line instead of one per cycle. start() launches
 * the loop on its own thread and returns at once.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.service.appserver.registry.RegistryException;
import ch.tormelia.service.appserver.registry.RegistrySession;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

/**
<p>Class Alive periodically registers the server at the master, broadcasts its address and, on the master, tests the servers.</p>
 */

class Alive implements Runnable {

    /**
     * Pause between cycles; read from the configuration in seconds and stored in milliseconds, so
     * 30 becomes 30000.
     */
    private int interval;
    /**
     * Together with log_error, this logs only the first success and the first failure after each
     * switch: a success clears log_server and re-arms log_error, and a failure does the reverse.
     */
    private boolean log_server = true;
    private boolean log_error = true;


    public Alive() {
        interval = ConfigDB.getAliveInterval();
        Log.message("alive interval is "+interval+" seconds.");
        interval *= 1000;
    }


    /**
     * Registers every name from the register-as list with the same URL and path map in one
     * session; a RegistryException on any name skips the remaining names and counts as the master
     * being unavailable.
     */
    public void registerToMaster() {
        try {
            RegistrySession s = new RegistrySession(ConfigDB.getMaster());
            Vector names = ConfigDB.getRegisterAs();
            for (int i=0; i<names.size(); i++) {
                String name = (String)names.elementAt(i);
                s.registerServer(name, ConfigDB.getRegisterURL(), ConfigDB.getPathMap());
                if (log_server) {
                    Log.message("registered to "+ConfigDB.getMaster()+" as "+name+".");
                    // Cleared after the first logged name, so with several names only the first
                    // one is reported per switch.
                    log_server = false; log_error = true;
                }
            }
        } catch (RegistryException e1) {
            if (log_error) {
                Log.message("server "+ConfigDB.getMaster()+" is not available.");
                log_error = false; log_server = true;
            }
        } catch (Exception e2) {Log.error("Alive Exception "+e2.toString());}
    }


    public void broadcast() {
        // Does nothing unless option BROADCAST of module AppServer is exactly ON; the socket is
        // opened fresh for every cycle and closed in finally.
        if (!ConfigDB.getOptionNVL("AppServer", "BROADCAST", "OFF").equals("ON")) return;
        MulticastSocket s = null;
        try {
            InetAddress group = InetAddress.getByName("228.5.6.7");
            s = new MulticastSocket(6789);
            s.joinGroup(group);
            String msg = ConfigDB.getServerName()+";"+ConfigDB.getRegisterURL()+";"+ConfigDB.getPathMap();
            byte[] data = msg.getBytes();
            s.send(new DatagramPacket(data, data.length, group, 6789));
            s.leaveGroup(group);
        } catch (Exception e) {System.out.println("e="+e.toString());}
        finally {if (s != null) s.close();}
    }


    /**
     * Each failure in one cycle is logged and the next cycle still runs after the pause.
     */
    public void run() {
        while (true) {
            try {
                // Reloaded at the start of each cycle so changed options, including the master and
                // the interval-independent settings, apply without a restart.
                ConfigDB.reload();
                registerToMaster();
                broadcast();
                if (ConfigDB.getServerName().equals("appserver"))
                    ServerDB.testServers();
            } catch (Exception e) {Log.error("Alive Exception "+e.toString());}
            // An interrupt during the sleep ends the thread. All other failures above are
            // logged, and the loop keeps running.
            try {Thread.sleep(interval);} catch (Exception e3) {return;}
        }
    }


    public static void start() {
        try {new Thread(new Alive()).start();} catch (Exception e) {Log.syserr("Exception "+e);}
    }

}
