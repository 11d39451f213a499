/*
 * Runs a background loop that, once per interval, reloads the configuration, registers this server
 * with the master registry under each of its configured names, optionally multicasts its name, URL
 * and path map, and, on the server named appserver, tests the other servers. Two log flags make
 * the registration-success and master-unavailable messages appear once per change of state instead
 * of on every pass. start() launches the loop on a new thread, and an exception during sleep ends
 * it.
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

class Alive implements Runnable
{
  private int interval;
  /**
   * log_server and log_error toggle each other: a successful registration clears log_server and
   * re-arms log_error, and a RegistryException does the reverse, so an outage followed by recovery
   * logs one message for each change.
   */
  private boolean log_server = true;
  private boolean log_error = true;

  public Alive()
  {
    interval = ConfigDB.getAliveInterval();
    Log.message("alive interval is "+interval+" seconds.");
    // The interval is kept in milliseconds for Thread.sleep, so a configured 60 becomes 60000,
    // while the log line above shows seconds.
    interval *= 1000;
  }


  public void registerToMaster()
  {
    try
    {
      RegistrySession s = new RegistrySession(ConfigDB.getMaster());

      Vector names = ConfigDB.getRegisterAs();
      for (int i=0; i<names.size(); i++)
      {
        String name = (String)names.elementAt(i);
        s.registerServer(name, ConfigDB.getRegisterURL(),
          ConfigDB.getPathMap());
        if (log_server)
        {
          Log.message("registered to "+ConfigDB.getMaster()+" as "+
            name+".");
          log_server = false;
          log_error = true;
        }
      }
    }
    catch (RegistryException e1)
    {
      if (log_error)
      {
        Log.message("server "+ConfigDB.getMaster()+
          " is not available.");
        log_error = false;
        log_server = true;
      }
    }
    catch (Exception e2)
    {
      Log.error("Alive Exception "+e2.toString());
    }
  }
  

  public void broadcast()
  {
    // A broadcast is sent only when the AppServer option BROADCAST is exactly ON; an unset option
    // defaults to OFF and returns at once.
    if (!ConfigDB.getOptionNVL("AppServer", "BROADCAST",
      "OFF").equals("ON"))
    {
      return;
    }
    
    MulticastSocket s = null;
    try
    {
      InetAddress group = InetAddress.getByName("228.5.6.7");
      s = new MulticastSocket(6789);
      s.joinGroup(group);
      
      // The message joins the server name, register URL and path map with semicolons, and its
      // bytes are sent to the joined group on the same port the socket is bound to.
      String msg = ConfigDB.getServerName()+";"+ConfigDB.getRegisterURL()+
        ";"+ConfigDB.getPathMap();
 
      // send DatagramPacket, as long as its bytes
      byte[] data = msg.getBytes();
      s.send(new DatagramPacket(data, data.length,
                  group, 6789));
      
      // free resources 
      s.leaveGroup(group);
      s.close();
    }
    catch (Exception e)
    {
      System.out.println("e="+e.toString());
      // On failure the socket is closed if it was created, without leaving the group.
      if (s != null) s.close();
    }
    
  }

  
  public void run()
  {
    while (true)
    {
      try
      {
        // The reload comes first so that registration, broadcast and the server-name check all see
        // the current configuration; any exception in this block is swallowed so the loop keeps
        // running.
        ConfigDB.reload();
        registerToMaster();
        broadcast();
        
        if (ConfigDB.getServerName().equals("appserver"))
        {
          // only run on the server named "appserver"
          ServerDB.testServers();
        }
        
      }
      catch (Exception e1)
      {}

      try
      {
        Thread.sleep(interval);
      }
      catch (Exception e2)
      {
        return;
      }
    }
  }


  public static void start()
  {
    try
    {
      new Thread(new Alive()).start();
    }
    catch (Exception e)
    {
      Log.syserr("Exception "+e);
    }
  }
}
