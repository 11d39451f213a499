/*
 * Wraps one JDBC connection to run update statements and a single select whose rows are returned
 * one at a time as Maps. initialize must run before connect. It loads either the JDBC-ODBC bridge
 * or a driver class from the jar named in the JDBC_DRIVER option, registers it with DriverManager
 * and sets the shared driverLoaded flag. An instance then calls connect, then executeSelect, then
 * readNextRecord until it returns null, and finally disconnect. SQL errors are logged and turned
 * into false or null returns instead of being thrown.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.util.Map;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

public class JdbcProxy {

  /**
   * Shared by all instances; it is written only by initialize and read by connect.
   */
  private static boolean driverLoaded = false;

  private Connection con = null;
  private Statement stmt  = null;
  private ResultSet rs = null;
  private ResultSetMetaData rsmd = null;
   
  /**
   * A single static lock, so executeUpdate calls are serialised across all instances.
   */
  private static Boolean mutex = new Boolean(false);

  public static void initialize() {
    String jdbc_driver_s = ConfigDB.getOption("JDBC_DRIVER");
    if (jdbc_driver_s == null) {
            // --> JDBC/ODBC bridge
            Log.message("loading jdbc odbc bridge ...");
            try {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                Log.message("jdbc odbc bridge loaded.");
                driverLoaded = true;
            } catch(Exception ex) {
                Log.error("unable to load jdbc:odbc bridge", ex);
                driverLoaded = false;
            }
    } else {
        // option format: "<driver jar> <driver class>"
        Vector v = StringUtil.toVector(jdbc_driver_s);
        String jdbc_driver = (String)v.elementAt(0);
        String jdbc_driver_jar = FileUtil.expandPath("/bin/"+jdbc_driver);
        String jdbc_class = (String)v.elementAt(1) ;
        Log.message("loading jdbc driver from " + jdbc_driver_jar + " ...");
        try {
            URL[] urls = new URL[1];
            urls[0] = new URL("file", null, jdbc_driver_jar);
            ClassLoader cl = null;
            // The prefix match on the jar name ignores case.
            if ( jdbc_driver.toLowerCase().startsWith("sqlite") ) {
                cl = new URLClassLoader(urls, JdbcProxy.class.getClassLoader());
            } else {
               cl = new SimpleClassLoader(urls , ClassLoader.getSystemClassLoader());
            }
            Driver d = (Driver) Class.forName(jdbc_class, true, cl).newInstance();
            DriverManager.registerDriver(new JdbcDriver(d));
            Log.message("jdbc driver " + jdbc_class + " loaded.");
            driverLoaded = true;
        } catch(Exception ex) {
            Log.error("unable to load driver " + jdbc_driver, ex);
            driverLoaded = false;
        }
      }
  }
    
  public boolean connect(String source, String user, String password) {
    try {
        if ( !driverLoaded ) {
            Log.error("no jdbc driver is loaded, install driver and specify JDBC_DRIVER option");
            return false;
        }

        // source is the JDBC URL. Connection warnings are logged only when
        // ConfigDB.databaseWarnings() is true.
        con = DriverManager.getConnection(source, user, password);
        checkForWarning( con.getWarnings() );
        return true;
    } catch( SQLException e ) {
      displaySQLException( e );
      return false;
    } catch(Exception e) {
        e.printStackTrace();
        return false;
    }
  }

  public void disconnect() {
    try {
      if ( rs != null ) {
        rs.close();
        rs = null;
      }   
      if ( stmt != null ) {
        stmt.close();
        stmt = null;
      }
      if ( con != null ) {
        con.close();   
        con = null;
      }
    } catch( Exception e ) {}
  }

  @Override
  public void finalize() {

  }

  public boolean execSQL(String s) {
    // A local Statement, closed by try-with-resources, shadows the field, so an update does not
    // close a select that is still being read.
    try (Statement stmt = con.createStatement()) {
      synchronized (mutex) { 	
        stmt.executeUpdate(s);
      }
      return true;
    } catch( SQLException e ) {
      displaySQLException( e );
      Log.message(s);
      return false;
    } catch(Exception e) {
        e.printStackTrace();
        return false;
    }
  }

  /**
   * Only one open query per instance: a new call closes and replaces stmt and rs.
   */
  public boolean executeSelect(String select) {
    try {
      if (stmt != null) stmt.close();   // closes rs too
      stmt = con.createStatement(); 
      rs   = stmt.executeQuery( select );
      // The metadata is kept for extractRecord, which reads each column's name and type from it
      // for every row.
      rsmd = rs.getMetaData();
      return true;
    } catch( SQLException e ) {
      displaySQLException( e );
      return false;
    } catch(Exception e) {
        e.printStackTrace();
        return false;
    }
  }

  private String encodeUTF8String(String s) {
        return s;
  }

  /**
   * Column names are lower-cased and types upper-cased. TEXT and VARCHAR columns become Strings
   * and are left out when NULL. DOUBLE, DOUBLE PRECISION and the columns x, y, x1, y1, x2, y2
   * become Doubles. LONG, NUMBER and the column objid become Longs, and INTEGER is read as an int
   * and stored as a Long. Any other type is logged and left out. The checks run in order: an
   * INTEGER column named "OBJID" becomes the key "objid" holding a Long, while a VARCHAR column
   * named x stays a String. A numeric SQL NULL comes back from JDBC as 0.
   */
  private Map extractRecord(ResultSet rs) {
    try {    
      if ( rs == null ) return null;
      // When the rows run out, both rs and stmt are closed and null is returned; the fields still
      // hold the closed objects.
      if ( !rs.next() ) { 
        rs.close();  
        stmt.close();
        return null;
      }
      // numCols = number common fields for all records 
      int numCols = rsmd.getColumnCount();
      Map rec = new Map(20);
      String col = "";
      String type = "";
      String sval = "";
      // JDBC column indexes start at 1.
      for (int i = 1; i <= numCols; i++) {
        col = rsmd.getColumnName(i);    
        type = rsmd.getColumnTypeName(i);
        col = col.toLowerCase(); 
        type = type.toUpperCase();
        if ( type.equals("TEXT") ) {
            sval = rs.getString(i);
            if( sval != null  ) {
                rec.put(col, sval);
            }            
        }   else if ( type.startsWith("VARCHAR") ) {
            sval = rs.getString(i);
            if( sval != null  ) {
                rec.put(col, sval);
            }
        }   else if ( type.equals("DOUBLE") || col.equals("x") || col.equals("y") || col.equals("x1") || col.equals("y1") || col.equals("x2") || col.equals("y2") ) {
            rec.put(col, new Double(rs.getDouble(i)));
        }   else if ( type.equals("DOUBLE PRECISION") || col.equals("x") || col.equals("y") || col.equals("x1") || col.equals("y1") || col.equals("x2") || col.equals("y2") ) {
            rec.put(col, new Double(rs.getDouble(i)));
        }   else if ( type.equals("LONG") || col.equals("objid") ) {
            rec.put(col, new Long(rs.getLong(i)));
        }   else if ( type.equals("NUMBER") ) {
            rec.put(col, new Long(rs.getLong(i)));
        }   else if ( type.equals("INTEGER") ) {
            rec.put(col, new Long(rs.getInt(i)));
        } else {
            Log.message("unknown DB type " + type);
        }
      }
      return rec;
    } catch( SQLException e ) {
      displaySQLException( e );
      return null;
    } catch(Exception e) {
        e.printStackTrace();
        return null;
    }
  }

  public Map readNextRecord() {
    try {  
      Map rec = extractRecord(rs);
      // Also reached after an error inside extractRecord. Under JDBC, closing an already closed
      // Statement has no effect.
      if ( rec == null ) stmt.close();
      return rec;  
    } catch( SQLException e ) {
      displaySQLException( e );
      return null;
    } catch(Exception e) {
        e.printStackTrace();
        return null;
    }
  }

  /**
   * Returns true only when warnings are enabled and at least one warning in the chain was logged.
   */
  static private boolean  checkForWarning (SQLWarning warn)
   
    throws SQLException
  {
        boolean rc = false;
    if (!ConfigDB.databaseWarnings()) {
        return rc;
    }
    // If a SQLWarning object was given, display the
    // warning messages.  Note that there could be
    // multiple warnings chained together
    if (warn != null)
    {
      rc = true;
      while (warn != null) {
         Log.warning("SQLState: " + warn.getSQLState ());
         Log.warning("Message:  " + warn.getMessage ());
         Log.warning("Vendor:   " + warn.getErrorCode ());
         Log.warning("");
         warn = warn.getNextWarning ();
      }
    }
    return rc;
  }


  /**
   * Follows getNextException, logging the state and message of each chained exception.
   */
  static private void displaySQLException(SQLException e) {   
    Log.error("SQLException caught");
    while (e != null )   {
        Log.error("SQLState: " + e.getSQLState ());
        Log.error("Message:  " + e.getMessage ());
        e = e.getNextException ();
    }
  }
}
