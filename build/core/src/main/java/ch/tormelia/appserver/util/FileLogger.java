/*
 * Writes log lines to the console, to a file in append mode named by ConfigDB and, optionally, to
 * a database table, and keeps the last 100 formatted lines in a ring buffer. Nearly all state is
 * static, so every instance shares one file stream, buffer, nesting depth and error count, while
 * module belongs to each instance. open sets up the file stream that writeMsg uses, and openDB
 * turns on the database copy when LOG_TO_DB is ON and the connection succeeds. syserr also mails
 * the buffered tail to an address, by default the admin.
 */
package ch.tormelia.appserver.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileLogger implements Logger {

  /**
   * Capacity of the ring buffer that getLogTail reads.
   */
  final static int buffer_size=100;

  static String           logFile;
  static FileOutputStream log;
  /**
   * Each level indents a message by three spaces.
   */
  static int nestLevel=0;
  /**
   * Counts the error and syserr calls made through all instances; nothing here resets it.
   */
  static int errorCount=0;
  static boolean          logToDB=false;
  static String           odbcSource=null;
  static JdbcProxy        db=new JdbcProxy();

  static String[]         buffer=new String[buffer_size];
  /**
   * Next slot to write; after 100 messages it wraps around and overwrites the oldest line.
   */
  static int              buffer_pos=0;

  String                  module="";

  public FileLogger() {
  }

  public void setModule (String module) {
    this.module=module;
  }

  public String getModule () {
    return module;
  }

  public int getErrorCount () {
    return errorCount;
  }

  /**
   * Opens a new read stream on each call, which the caller has to close; returns null if the file
   * cannot be opened.
   */
  public FileInputStream getLogFile () {
    try {
      return new FileInputStream(logFile);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Opens the file in append mode, then truncates it and empties the ring buffer when CLEAR_LOG is
   * ON, which is the default.
   */
  public boolean open () {
    logFile=ConfigDB.getAppServerLog();
    try {
      log=new FileOutputStream(logFile,true);
      if (ConfigDB.getOptionNVL("","CLEAR_LOG","ON").compareTo("ON")==0) {
        clear();
      }
      return true;
    } catch (Exception e) {
      System.out.println("unable to open log file "+logFile);
      return false;
    }
  }

  /**
   * Returns true even when LOG_TO_DB is off or the connection fails; only logToDB records whether
   * rows will be written.
   */
  public boolean openDB () {
    try {
      if (ConfigDB.getOptionNVL("","LOG_TO_DB","").equals("ON")) {
        odbcSource=ConfigDB.getJdbcSource();
        if ((odbcSource!=null)&&(db.connect(odbcSource,ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword()))) {
          logToDB=true;
        }
      }
      return true;
    } catch (Exception e) {
      System.out.println("unable to open log file "+logFile);
      return false;
    }
  }

  /**
   * Closes the current streams, including any database connection, then reopens the file
   * truncated.
   */
  public void clear () {
    try {
      close();
      log=new FileOutputStream(logFile,false);
      for (int i=0; i<buffer_size; i++) {
        buffer[i]=null;
      }
      buffer_pos=0;
    } catch (Exception e) {
      log=null;
      System.out.println("unable to clear log file "+logFile);
    }
  }

  private void close () {
    try {
      log.close();
      if (logToDB) {
        db.disconnect();
      }
    } catch (Exception e) { }
  }

  private void write (String s) {
    try {
      System.out.print(s);
      log.write(s.getBytes());
    } catch (Exception e) {
    }
  }

  public void setNestLevel (int level) {
    nestLevel=level;
  }

  public int getNestLevel () {
    return nestLevel;
  }

  public void incNestLevel () {
    nestLevel++;
  }

  public void decNestLevel () {
    nestLevel--;
  }

  // Doubles single quotes so the value can be used inside an SQL string literal
  private static String sqlQuote (String value) {
    return value==null?null:value.replace("'","''");
  }

  /**
   * Builds "type, module, time, indent text" and leaves out the module part when it is empty. For
   * example, type ERROR, module main and nestLevel 1 give "ERROR, main, <time>,    text". The
   * method is synchronized because the buffer, buffer_pos and the stream are shared.
   */
  private static synchronized void writeMsg (String module,String t,String s) {
    String message=t+", ";
    if (!module.equals("")) {
      message+=module+", ";
    }
    String time=SysUtil.getDateAndTime();
    message+=time+", ";
    for (int i=0; i<nestLevel; i++) {
      message+="   ";
    }
    message+=s;
    try {
      // Wraps before storing, so buffer_pos stays within 0 to buffer_size.
      if (buffer_pos>=buffer_size) {
        buffer_pos=0;
      }
      buffer[buffer_pos]=message;
      buffer_pos++;
      System.out.println(message);
      log.write((message+"\r\n").getBytes());
      log.flush();
    } catch (IOException e) {
      try {
        // Try to reconnect to logfile
        log.close();
        log=new FileOutputStream(ConfigDB.getAppServerLog(),true);
        log.write((message+"\r\n").getBytes());
        log.flush();
      } catch (Exception e1) { }
    } catch (Exception e) { }
    if (logToDB) {
      String insert="insert into gs_appserver_log (type,module,event_time,message) "+
        "values ('"+sqlQuote(t)+"','"+sqlQuote(module)+"','"+sqlQuote(time)+"','"+sqlQuote(s)+"');";
      db.execSQL(insert);
    }
  }

  /**
   * Walks the ring from buffer_pos, which is the oldest slot once the buffer is full, and skips
   * empty slots, so lines come out oldest first. For example, after 103 messages buffer_pos is 3,
   * and the loop reads slots 3 to 99, then 0 to 2.
   */
  public Vector getLogTail () {
    Vector l=new Vector(buffer_size);
    int i=buffer_pos;

    do {
      if (i>=buffer_size) {
        i=0;
      }
      if (buffer[i]!=null) {
        l.add(buffer[i]);
      }
      i++;
    } while (i%buffer_size!=buffer_pos%buffer_size);  // buffer_pos runs from 0 to buffer_size
    return l;
  }

  /**
   * Written only when the ConfigDB debug setting is ON.
   */
  public void debug (String message) {
    if (ConfigDB.getDebug().compareTo("ON")==0) {
      writeMsg(module,"DEBUG",message);
    }
  }

  public void message (String message) {
    writeMsg(module,"MESSAGE",message);
  }

  public void warning (String message) {
    writeMsg(module,"WARNING",message);
  }

  public void error (String message) {
    errorCount++;
    writeMsg(module,"ERROR",message);
  }

  /**
   * Each stack frame is logged as its own ERROR line, so each frame also increments errorCount.
   */
  private void logStackTrace (Exception e) {
    StackTraceElement[] s=e.getStackTrace();
    for (int i=0; i<s.length; i++) {
      error("   at "+s[i].toString());
    }
  }

  public void error (String message,Exception e) {
    error(message+": "+e.toString());
    logStackTrace(e);
  }

  /**
   * After logging, copies the ring tail to the log path plus "2", mails that file and deletes it.
   * A null email skips the mail, and any failure is swallowed.
   */
  public void syserr (String message,String email) {
    errorCount++;
    writeMsg(module,"SYSERR",message);
    if (email==null) return;
    try {
      String copy=ConfigDB.getAppServerLog()+"2";
      FileOutputStream out=new FileOutputStream(copy);
      Vector l=getLogTail();
      for (int i=0; i<l.size(); i++) {
        out.write(((String)l.elementAt(i)+"\r\n").getBytes());
        out.flush();
      }
      out.close();
      EMail.send(email,
                 ConfigDB.getAppliName()+": syserr on AppServer "+ConfigDB.getHostURL(),
                 copy);
      FileUtil.deleteFile(copy);
    } catch (Exception e) { }
  }

  public void syserr (String message) {
    syserr(message,ConfigDB.getAdminEMail());
  }

  /**
   * The stack trace is logged after the mail goes out, so the mailed tail does not contain these
   * frames.
   */
  public void syserr (String message,String email,Exception e) {
    syserr(message+": "+e.toString(),email);
    logStackTrace(e);
  }

  public void syserr (String message,Exception e) {
    syserr(message,ConfigDB.getAdminEMail(),e);
  }

  public void security (String message) {
    writeMsg(module,"SECURITY",message);
  }
}
