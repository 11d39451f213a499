/*
 * Runs System.gc() in an endless loop on its own thread, logging each run and then sleeping for
 * the configured interval; start() launches the thread, and any exception while sleeping, such as
 * an interrupt, ends the loop.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

class GC implements Runnable
{
  public GC()
  {
    Log.message("gc interval is "+ConfigDB.getGCInterval()+" seconds.");
  }
  
  
  public void run()
  {
    while (true)
    {
      Log.message("running gc (next run in "+
        ConfigDB.getGCInterval()+" seconds) ...");
      System.gc();
      
      try
      {
        // The interval is read anew on every pass and is given in seconds, so a setting of 30
        // becomes a 30000 ms sleep.
        Thread.sleep(ConfigDB.getGCInterval()*1000);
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
      new Thread(new GC()).start();
    }
    catch (Exception e)
    {
      Log.syserr("Exception "+e);
    }
  }
}
