/*
 * Collects tagged statistics lines in memory and writes them out from a background thread. log
 * formats each entry as module, tag, date and time, and message, separated by commas. initialize
 * starts the writer thread. Each cycle the thread opens statistics.log in the server log directory
 * in append mode, writes the buffered lines oldest first, closes the file, and then sleeps for the
 * configured interval.
 */
package ch.tormelia.appserver.util;

import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Logs data in a separate log file. All data is logged using a tag.
 */
public class
  Statistics
  implements Runnable
{
    /**
     * Static buffer shared by all callers and the writer thread; it also serves as the lock.
     */
    private static Vector buffer = new Vector(0);

    // -------------------------------------------------------------------------

    public static void initialize()
    {
        new Thread(new Statistics()).start();
    }

    /**
     * Adds a message to the buffer that will be written periodically.
     */
    public static void log(String module, String tag, String message)
    {
        synchronized(buffer)
        {
            // For example, log("db","query","ok") buffers "db,query," followed by the current date
            // and time, then ",ok".
            buffer.add(module+","+tag+","+SysUtil.getDateAndTime()+","+message);
        }
    }

    // -------------------------------------------------------------------------

    public void
      run()
    {
        while(true)
        {
            try
            {
                // Opened in append mode, so lines from earlier cycles and runs are kept.
                FileOutputStream log = new FileOutputStream(ConfigDB.getServerLogDir()+"/statistics.log",true);

                while(buffer.size()>0)
                {
                    String message = (String)buffer.elementAt(0);
                    synchronized(buffer)
                    {
                        buffer.remove(0);
                    }

                    // Each line ends with CR LF and is encoded in the platform default charset.
                    log.write((message+"\r\n").getBytes());
                }

                log.flush();
                log.close();
            }
            catch(Exception e)
            {
                Log.error("Statistics: "+e);
            }
            
            try
            {
                // The interval is configured in seconds, so 60 sleeps 60000 ms; an interrupt ends
                // the thread.
                Thread.sleep(ConfigDB.getStatisticsInterval()*1000);
            }
            catch(InterruptedException  i)
            {
                return;
            }
        }
    }
}
