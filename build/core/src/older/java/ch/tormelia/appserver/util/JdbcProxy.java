/*
 * Wraps a single JDBC connection for running updates and reading select results row by row, with
 * the driver chosen by the JDBC_DRIVER option. The static initialize loads the driver and must
 * succeed before connect, which takes a complete JDBC URL. execSQL runs each update on its own
 * statement and serializes updates across all instances on a static lock. executeSelect keeps one
 * statement, result set and metadata in fields, and readNextRecord then turns one row per call
 * into a Map until it returns null. Errors are logged and reported as false or null rather than
 * thrown.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.util.Map;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 *  A proxy to a relational database
 */
public class
  JdbcProxy
{
  /**
   * Set only by initialize; connect refuses to connect while it is false.
   */
  private static boolean driverLoaded = false;
  /**
   * Used only as a monitor, so updates from every instance run one at a time.
   */
  private static Boolean mutex = new Boolean(false);

  private Connection con = null;
  private Statement stmt = null;
  private ResultSet rs = null;
  private ResultSetMetaData rsmd = null;

  
  /**
   * some JDBC initialisations
   */
  public static void
    initialize()
  {
    // Without the option the ODBC bridge is loaded; otherwise the option holds a driver jar name
    // and a driver class name.
    String jdbc_driver_s = ConfigDB.getOption("JDBC_DRIVER");
    
    if (jdbc_driver_s==null)
    {
      Log.message("loading jdbc odbc bridge ...");
      
      try
      {
	Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
	Log.message("jdbc odbc bridge loaded.");
        driverLoaded=true;
      }
      catch(Exception ex)
      {
        Log.error("unable to load jdbc:odbc bridge",ex);
        driverLoaded=false;
      }
    }
    else
    {
      // Element 0 is the jar file name and element 1 the driver class name.
      Vector v = StringUtil.toVector(jdbc_driver_s);
      String jdbc_driver = (String)v.elementAt(0);
      // The jar is looked up under the bin directory, as resolved by FileUtil.expandPath.
      String jdbc_driver_jar = FileUtil.expandPath("\\bin\\"+jdbc_driver);
      String jdbc_class = (String)v.elementAt(1);
      
      Log.message("loading jdbc driver from "+jdbc_driver_jar+" ...");
      
      try
      {
        URL[] urls = new URL[1];
        urls[0]=new URL("file",null,jdbc_driver_jar);
        // Class loader for the driver jar, with the system class loader as its parent.
        SimpleClassLoader cl = new SimpleClassLoader(urls,ClassLoader.getSystemClassLoader());
        
        Driver d = (Driver)Class.forName(jdbc_class,true,cl).newInstance();
        // DriverManager only hands out drivers whose class the caller's loader can see, so the
        // driver loaded through cl is registered inside a JdbcDriver wrapper.
        DriverManager.registerDriver(new JdbcDriver(d));
        Log.message("jdbc driver "+jdbc_class+" loaded.");
        driverLoaded=true;
      }
      catch(Exception ex)
      {
          Log.error("unable to load driver "+jdbc_driver,ex);
        // After a failure, connect logs an error and returns false until initialize is run again.
        driverLoaded=false;
      }
    }
  }
  /**
   * create a new interface to the relation db
   */
  public boolean
    connect(String source, String user, String password)
  {
    try
    {
      // connect never loads a driver itself, so initialize must have succeeded first.
      if(!driverLoaded)
      {
        Log.error("no jdbc driver is loaded, install driver and specify JDBC_DRIVER option");
        return false;
      }
        
      // Unlike the ODBC path, source must already be a full JDBC URL.
      con = DriverManager.getConnection(source, user, password);
      
      checkForWarning (con.getWarnings ());
      
      return true;
    }
    catch (SQLException e)
    {
      displaySQLException (e);
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  /**
   * close the interface to the relation db
   */
  public void
    disconnect()
  {
    try
    {
      // clean up if `disconnect' is called before the select statements are closed normally
      if (rs != null)
      {
        rs.close();
        rs = null;
      }

      if (stmt != null)
      {
        stmt.close();
        stmt = null;
      }

      if (con != null)
      {
        con.close();
        con = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  public void
    finalize()
  {
  }
  
  /**
    * execute an SQL statement
    */
  public boolean
    execSQL(String s)
  {
    // The local stmt shadows the field, so an update leaves the current select's result set open.
    try (Statement stmt = con.createStatement())
    {
      
      synchronized(mutex)
      {
        stmt.executeUpdate (s);
      }
      
      return true;
    }
    catch (SQLException e)
    {
      displaySQLException (e);
      // The failing SQL text is logged after the exception chain.
      Log.message(s);
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  public boolean
    executeSelect(String select)
  {
    try
    {
      // One select per instance at a time: a new call closes and replaces rs, stmt and rsmd.
      if (stmt != null) stmt.close ();   // closes rs too
      stmt = con.createStatement ();
      rs = stmt.executeQuery (select);
      rsmd = rs.getMetaData ();
      
      return true;
    }
    catch (SQLException e)
    {
      displaySQLException (e);
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  private Map
    extractRecord(ResultSet rs)
  {
    try
    {
      if (rs == null)
        return null;
      
      if(!rs.next())
      {
         rs.close();
         stmt.close();
         return null;
      }
      
      int numCols = rsmd.getColumnCount();
      Map rec = new Map(20);
      String col="";
      String type="";
      String sval="";
      int i=1;
      
      // iterate through all columns
      for (;i<=numCols;i++)
      {
        // Keys are lower-case column names; type names are upper-cased before the comparisons.
        col=rsmd.getColumnName(i).toLowerCase();
        type=rsmd.getColumnTypeName(i).toUpperCase();
        
        // The checks run in order, so a TEXT or VARCHAR column named x, y, x1, y1, x2 or y2 still
        // comes back as a String.
        if (type.equals("TEXT"))
        {
          sval=rs.getString(i);
          
          if (sval!=null)
            rec.put(col,sval);
        }
        else if(type.equals("VARCHAR"))
        {
          sval=rs.getString(i);
          
          if (sval!=null)
            rec.put(col,sval);
        }
        else if(type.equals("DOUBLE") ||  col.equals("x") || col.equals("y") || col.equals("x1") || col.equals("y1") || col.equals("x2") || col.equals("y2"))
        {
          // Columns named x, y, x1, y1, x2 or y2 of any other type become Double; for example an
          // INTEGER column "x" holding 3 gives 3.0.
          rec.put(col,(Object)new Double(rs.getDouble(i)));
        }
        else if(type.equals("DOUBLE PRECISION") || col.equals("x") || col.equals("y") || col.equals("x1") || col.equals("y1") || col.equals("x2") || col.equals("y2"))
        {
          rec.put(col,(Object)new Double(rs.getDouble(i)));
        }
        else if(type.equals("LONG") || col.equals("objid"))
        {
          // A column named objid becomes Long unless an earlier branch already matched it.
          rec.put(col,(Object)new Long(rs.getLong(i)));
        }
        else if(type.equals("NUMBER"))
        {
          rec.put(col,(Object)new Long(rs.getLong(i)));
        }
        else if(type.equals("INTEGER"))
        {
          // The value is read as an int and widened to Long, so callers see Long for NUMBER, LONG
          // and INTEGER alike.
          rec.put(col,(Object)new Long(rs.getInt(i)));
        }
        else
          Log.message("unknown DB type "+type);
      }
      
      return rec;
    }
    catch (SQLException e)
    {
      displaySQLException (e);
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
  * returns a single record from the last select and stores it in a Map
  * values are stored as string, double or long
  * @return null after the last record
  */
  public Map
    readNextRecord()
  {
    try
    {
      // A null record means either the end of the rows or an error, and the statement is closed in
      // both cases.
      Map rec = extractRecord(rs);
      
      if (rec == null)
        stmt.close();
      
      return rec;
    }
    catch (SQLException e)
    {
      displaySQLException (e);
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  
  private static boolean
  checkForWarning (SQLWarning warn)
  throws SQLException
  {
    // Returns true only when warnings are enabled and the chain is not empty.
    boolean rc = false;
    
    // show nothing if warnings are disabled in the settings
    if (!ConfigDB.databaseWarnings())
      return rc;
    
    // print all warnings of the chain
    if (warn != null)
    {
      rc = true;
      while (warn != null)
      {
        // Each warning in the chain is logged with its state, message and vendor code, followed by
        // a blank line.
        Log.warning ("SQLState: " + warn.getSQLState ());
        Log.warning ("Message:  " + warn.getMessage ());
        Log.warning ("Vendor:   " + warn.getErrorCode ());
        Log.warning ("");
        
        warn = warn.getNextWarning ();
      }
    }
    return rc;
  }
  
  private static void
    displaySQLException (SQLException e)
  {
      // Logs every exception in the linked chain at error level.
      Log.error("SQLException caught");
    
    while (e != null)
    {
      Log.error ("SQLState: " + e.getSQLState ());
      Log.error ("Message:  " + e.getMessage ());
      
      e = e.getNextException ();
    }
      
  }
}
