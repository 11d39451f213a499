/*
 * Wraps a single ODBC database connection for running updates and reading select results row by
 * row. connect loads the JDBC-ODBC bridge driver once per JVM and opens a connection to the named
 * data source. execSQL runs each update on its own short-lived statement. executeSelect keeps one
 * statement, result set and metadata in fields, and readNextRecord then turns one row per call
 * into a Hashtable until it returns null. Errors are printed to standard output and reported as
 * false or null rather than thrown, and disconnect releases whatever is still open.
 */
package ch.tormelia.appserver.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;

/**
 *  A proxy to a relational database
 */
public class
  ODBCProxy
{
  /**
   * Static, so the driver class is loaded once for all instances; it is set only after
   * Class.forName succeeds, so a failed load is tried again on the next connect.
   */
  private static boolean driverLoaded = false;

  /**
   * Set by connect; execSQL and executeSelect before a successful connect hit a null connection,
   * and the generic catch then returns false.
   */
  private Connection con = null;
  /**
   * Shared state of the current select, filled by executeSelect and consumed by readNextRecord and
   * extractRecord.
   */
  private Statement stmt = null;
  private ResultSet rs = null;
  private ResultSetMetaData rsmd = null;
  
  /**
   * create a new interface to the relation db
   */
  public boolean
    connect(String source, String user, String password)
  {
    try
    {
      if(!driverLoaded)
      {
        // Loading the class registers the bridge with DriverManager, which the getConnection call
        // below relies on.
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        driverLoaded=true;
      }
        
      // source is the ODBC data source name, so "sales" becomes the URL "jdbc:odbc:sales".
      con = DriverManager.getConnection("jdbc:odbc:" + source, user,
      password);
      
      // Warnings are only printed; the connection still counts as a success.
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

      // Closed in the order result set, statement, connection; each field is nulled so a second
      // disconnect does nothing.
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

  /**
   * Empty, so garbage collection releases nothing; callers must call disconnect themselves.
   */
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
    // The local stmt shadows the field, so an update does not disturb an open select;
    // try-with-resources closes it afterwards.
    try (Statement stmt = con.createStatement())
    {
      // The returned row count is dropped; success means only that no exception was thrown.
      stmt.executeUpdate (s);
      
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
  
  public boolean
    executeSelect(String select)
  {
    try
    {
      // One select per instance at a time: a new call closes and replaces rs, stmt and rsmd.
      if (stmt != null) stmt.close ();   // closes rs too
      stmt = con.createStatement ();
      rs = stmt.executeQuery (select);
      // Cached because extractRecord reads column names and type names from it for every row.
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
  
  private Hashtable
    extractRecord(ResultSet rs)
  {
    try
    {
      if (rs == null)
        return null;
      
      // At the end of the rows the result set and statement are closed here, and null tells the
      // caller there are no more records.
      if(!rs.next())
      {
         rs.close();
         stmt.close();
         return null;
      }
      
      int numCols = rsmd.getColumnCount();
      Hashtable rec = new Hashtable(20);
      String col="";
      String type="";
      String sval="";
      int i=1;
      
      // iterate through all columns
      for (;i<=numCols;i++)
      {
        // Keys are lower-case column names, so a column "Name" is stored under "name"; type names
        // are upper-cased before the comparisons.
        col=rsmd.getColumnName(i).toLowerCase();
        type=rsmd.getColumnTypeName(i).toUpperCase();
        
        // TEXT and VARCHAR become String, DOUBLE becomes Double, and LONG and INTEGER both become
        // Long; any other type is printed and that column is left out of the record.
        if (type.compareTo ("TEXT")==0)
        {
          sval=rs.getString(i);
          
          // A SQL NULL string leaves the key absent, because Hashtable does not accept null
          // values.
          if (sval!=null)
            rec.put(col,sval);
        }
        else if (type.compareTo ("VARCHAR")==0)
        {
          sval=rs.getString(i);
          
          if (sval!=null)
            rec.put(col,sval);
        }
        else if(type.compareTo ("DOUBLE")==0)
          rec.put(col,(Object)new Double(rs.getDouble(i)));
        else if(type.compareTo ("LONG")==0)
          rec.put(col,(Object)new Long(rs.getLong(i)));
        else if(type.compareTo ("INTEGER")==0)
          rec.put(col,(Object)new Long(rs.getInt(i)));
        else
          System.out.println("unknown DB type "+type);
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
  
  public Hashtable
    readNextRecord()
  {
    try
    {
      // extractRecord returns null both at the end of the rows and after an error, so the
      // statement is closed in either case.
      Hashtable rec = extractRecord(rs);
      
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
    // Returns true only when warnings are enabled and the chain is not empty; connect ignores the
    // result.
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
        System.out.println ("SQLState: " + warn.getSQLState ());
        System.out.println ("Message:  " + warn.getMessage ());
        System.out.println ("Vendor:   " + warn.getErrorCode ());
        System.out.println ("");
        
        warn = warn.getNextWarning ();
      }
    }
    return rc;
  }
  
  private static void
    displaySQLException (SQLException e)
  {
    System.out.println("SQLException caught");
    
    // Follows the chain of linked exceptions so every SQLState and message is printed.
    while (e != null)
    {
      System.out.println ("SQLState: " + e.getSQLState ());
      System.out.println ("Message:  " + e.getMessage ());
      
      e = e.getNextException ();
    }
      
  }
}
