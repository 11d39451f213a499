package ch.tormelia.appserver.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Configuration table for the application server.
 *
 * @see     ch.tormelia.appserver.util.Options
 */

public class ConfigDB {

    /**
     * Name of configuration file
     */
    private static String optfile = null;

    /**
     * Table storing configuration values
     */
    private static Options options = null;

    /**
     * Read the configuration file and load it into memory.
     */
    public static boolean reload() {
        // Before initialize() has set a file there is nothing to read, so the current table is
        // left untouched.
        if (optfile == null) 
            return false;
        
        // The whole table is replaced, so values changed through setOption() since the last load
        // are discarded unless they were saved.
        options = Options.loadOptions( optfile );
        // SERVER_NAME gets a default in memory only; setOptionNoSave leaves the configuration file
        // unchanged.
        if ( options.getOption( null, "SERVER_NAME") == null)
            options.setOptionNoSave( null, "SERVER_NAME", "appserver" );
        return (options != null);
    }

    /**
     * Load the configuration file into memory.
     * <pre>
     * Features :: reloadable :: Each time the <code>reload()</code> method
     * will be called from the outside, the ConfigDB will update its values.
     * One could change the options file etc.
     * </pre>
     * @param opts name of options file
     */
    public static boolean initialize(String opts) {
        // The file name is kept so that later reload() calls re-read the same file.
        optfile = opts;
        return reload();
    }

    /**
     * Retrieve the value for an <tt>AppServer</tt> specific parameter.
     *
     * <pre>
     * name        module     .        option      property on DOS command line
     * value      "AppServer"               "-DAppServer." + property
     * </pre>
     *
     * @see getOption(String, String)
     * @param option name of the parameter
     */
    public static String getOption(String option) {
        // AppServer options use the module "AppServer", so -DAppServer.<option> overrides them.
        return getOption("AppServer", option);
    }

    /**
     * Looks the option up in the "AppServer" module and returns nvl when it is not found.
     */
    public static String getOptionNVL( String option, String nvl ) {
        return getOptionNVL( "AppServer", option, nvl );
    }
    
    /**
     * Retrieve the value for a module specific parameter. The value
     * can be overwritten by the corresponding system property.
     *
     * <pre>
     *
     * name        module     .        option      property on DOS command lin
     * value      "http"                       "-DhTtp." + option
     * </pre>
     *
     * @param module name of the module sharing the parameter
     * @param option name of the parameter
     */
    public static String getOption(String module, String option) {
        // Lookup order: the system property "<module>.<option>", then the bare system property
        // "<option>", then the loaded table. For module "http" and option "PORT", -Dhttp.PORT
        // beats -DPORT, which beats the file.
        if (module != null) {
        	String opt = System.getProperty( new StringBuffer(module)
        		.append(".").append(option).toString());
        	if ( opt != null ) return opt;
        }
        // With a null module, only the bare property and the table are consulted.
        String opt = System.getProperty( option );
        if ( opt != null ) return opt;
        
        // Before a successful load this returns null, so callers fall back to their built-in
        // defaults.
        if (options == null)
            return null;

        return options.getOption(module, option);
    }

    /**
     * This path goes straight to the table and skips the System.getProperty checks done in
     * getOption(), so -D properties do not override these values.
     */
    public static String getOptionNVL( String module, String option, String nvl ) {
        return options.getOptionNVL( module, option, nvl );
    }
    
    /**
     * Retrieve the table of all global options.
     */
    public static Hashtable getOptions() {
        return options.getOptions();
    }

    /**
     * Retrieve all options relative to a specific module.
     */
    public static Hashtable getOptions(String module) {
        return options.getOptions(module);
    }

    /**
     * Retrieve all local options relative to a specific module.
     */
    public static Hashtable getLocalOptions(String module) {
        return options.getLocalOptions(module);
    }

    /**
     * Set all options.
     */
    public static void setOptions(Hashtable newoptions) {
        options.setOptions(newoptions);
    }

    /**
     * Set a single option.
     */
    public static void setOption(String module, String option, String value) {
        options.setOption(module, option, value);
    }

    /**
     * Save options into their configuration file.
     */
    private static void save() {
        options.saveOptions();
    }

    /**
     * Find system-dir.
     *
     * Taken in this order from
     * - the SYSTEM_DIR option
     * - the APPSERVER_DIR option
     * - the class path
     */
    public static String getSystemDir() {
        // The first source that is set wins: SYSTEM_DIR, then APPSERVER_DIR, then a path derived
        // from the runtime.
        String dir = getOption(null, "SYSTEM_DIR");

        if (dir != null)
            return dir;

        dir = getOption(null, "APPSERVER_DIR");
        if (dir != null)
            return dir;

        // Two levels up from the class path, e.g. "C:\app\system\bin\server.jar" gives
        // "C:\app\system".
        File path1 = new File(System.getProperties().getProperty("java.class.path"));
        if (path1.getParent() == null) {
            // A class path with no parent directory, such as a bare "server.jar", falls back to
            // the parent of the working directory, e.g. user.dir "C:\app\system\bin" gives
            // "C:\app\system".
            path1 = new File(System.getProperties().getProperty("user.dir"));
            return path1.getParent();
        } else {
            File path2 = new File(path1.getParent());
            return path2.getParent();
        }

    }

    /**
     * Retrieve absolute path of the server. The <tt>system-dir</tt> should always
     * contain the <tt>bin</tt> directory and use `<tt>\bin</tt>' for the actual
     * root directory, i.e. the parent. This value should be used to form
     * full path names etc.
     *
     * @return absolute path for system application.
     */
    public static String getRootDir() {
        // The root is the parent of the system dir, e.g. "C:\app\system" gives "C:\app".
        return new File(getSystemDir()).getParent();
    }

    /**
     * Retrieve absolute path for user application. The <tt>user-dir</tt>
     * should be located at the same level as the <tt>system-dir</tt>.
     *
     * @return absolute path for user application.
     */
    public static String getUserDir() {
        String user_dir = getOption(null, "USER_DIR");
        if (user_dir == null) {
            user_dir = getSystemDir();
            user_dir = user_dir.substring(0, user_dir.lastIndexOf("\\"));
            user_dir = user_dir + "\\user";
        }

        return user_dir;
    }

    /**
     * Retrieve absolute path for var application.
     *
     * @return absolute path for var application.
     */
    public static String getDataDir() {
    	String dir = getOption(null, "DATA_DIR");
    	if (dir != null)
            return dir;

        // Default, e.g. root "C:\app" gives "C:\app\data".
        return getRootDir() + "\\data";
    }

    /**
     * Retrieve host name of the server.
     *
     * @return local host name.
     */
    public static String getHost() {
        String host = getOption(null, "HOST");
        if (host != null)
            return host;

        try {
            // If the local host name cannot be resolved the result is null, and URLs built from it
            // contain "null".
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Retrieve server name.
     *
     * @return server name.
     */
    public static String getServerName() {
        String n = getOption(null, "SERVER_NAME");
        // Same default that reload() puts into the table.
        if (n == null)
            n = "appserver";
        return n;
    }

    /**
     * Retrieve server names.
     *
     * @return server names.
     */
    public static Vector getRegisterAs() {
        String r = getOption(null,"REGISTER_AS");
        // Without REGISTER_AS the server registers under its own name only, as a single-element
        // vector.
        if (r == null) {
            Vector names = new Vector(1);
            names.addElement(getServerName());
            return names;
        } else {
            return StringUtil.toVector(r);
        }
    }

   /**
     * Retrieve path mapping.
     *
     * @return path-map.
     */
    public static String getPathMap() {
        String pm = getOption(null,"PATH_MAP");
        if (pm == null)
            pm = "";
        return pm;
   }

    /**
     * Retrieve value for ftp host.
     *
     * @return ftp-host.
     */
    public static String getFTPHost() {
    	String ftphost = getOption(null, "FTP_HOST");
        if (ftphost != null)
            return ftphost;

        try {
            // Resolves the host name to a numeric address; any failure yields null.
            return InetAddress.getByName(getHost()).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Retrieve passive ports for ftp server.
     */
    public static int getFTPPassivePort() {
        // Read through the "AppServer" module, unlike most getters here, which use a null module.
        String ports = getOption("FTP_PASSIVE_PORT");
        if (ports == null)
            return 20;

        try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            return 20;
        }
    }

    /**
     * Retrieve passive number of ports for ftp server.
     */
    public static int getFTPPassiveSize() {
        String sizes = getOption("FTP_PASSIVE_SIZE");
        if (sizes == null)
            return 1;

        try {
            return Integer.parseInt(sizes);
        } catch (NumberFormatException e) {
            Log.syserr("invalid passive size "+sizes);
            return 1;
        }
    }

    /**
     * Retrieve active port for ftp server.
     */
    public static int getFTPActivePort() {
        // Unset gives 20.
        String ports = getOption("FTP_ACTIVE_PORT");
        if (ports == null)
            return 20;

        try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            return 0;
        }
    }

    /**
     * Retrieve absolute path for license storage.
     *
     * @return absolute path for license directory.
     */
    public static String getLicenseDir() {
        return getUserDir() + "\\license";

    }

    /**
     * Retrieve absolute path for upload.
     *
     * @return absolute path for upload directory.
     */
    public static String getUploadDir() {
        String upload_dir = getOption(null,"UPLOAD_DIR");
        if (upload_dir == null)
            upload_dir = getDataDir() + "\\upload";

        return upload_dir;
    }

    /**
     * Retrieve server log filename.
     *
     * @return server log path.
     */
    public static String getAppServerLog() {
        // E.g. data dir "C:\app\data" and name "appserver" give
        // "C:\app\data\logs\serverlogs\appserver.log".
        return getServerLogDir() + "\\" + getServerName() + ".log";
    }

    /**
     * Application bin directory.
     *
     * @return absolute path for bin application.
     */
    public static String getBinDir() {
        return getSystemDir() + "\\bin";

    }

    /**
     * Application users files directory.
     *
     * @return absolute path for users application directory.
     */
    public static String getUsersDir() {
        return getUserDir() + "\\users";

    }

    /**
     * Determine whether the system is in read-only mode, i.e. no update
     * of the database should be possible. By default, this mode is OFF
     */
    public static boolean readOnly() {
        String value = getOption(null, "READ_ONLY");
        if (value == null)
            return false;

        // Only an exact, case-sensitive "ON" after trimming enables read-only mode; "on" or "YES"
        // leave it off.
        return value.trim().equals("ON");
    }

    /**
     * Get String for application Name
     */
    public static String getAppliName() {
        String appli_name = getOption(null, "APPLI_NAME");
        if (appli_name != null)
            return appli_name;

        return "GeoShop";
    }

    /**
     * Get String for temp Dir
     */
    public static String getTempDir() {
        String temp_dir = getOption(null, "TEMP_DIR");
        if (temp_dir == null)
            return getDataDir() + "\\temp";

        return temp_dir;
    }

    /**
     * Get String for application log Dir
     */
    public static String getServerLogDir() {
        return getDataDir() + "\\logs\\serverlogs";
    }

    /**
     * Get the mail servers for an e-mail address
     */
    public static Vector getSMTPHosts(String mail) {
        return DNSProxy.getMailServers(mail);
    }

    /**
     * Get String for Service File
     */
    public static String getServiceFile() {
    	String sfile = getOption(null, "SERVICE_FILE");
        if (sfile == null)
            sfile = "services.srv";

        // Unset gives "\services\services.srv", which FileUtil.expandPath turns into the final
        // path.
        return FileUtil.expandPath("\\services\\" + sfile);
    }

    /**
         * Get first SMTP Host.
         */
    public static String getSMTPHost(String mail) {
        Vector hosts = getSMTPHosts(mail);
        // Null when DNSProxy finds no mail server for the address.
        if (hosts.size() == 0)
            return null;

        return (String) hosts.elementAt(0);
    }

    /**
     * Get String for debug mode
     */
    public static String getDebug() {
        String debug;
        debug = getOption(null, "DEBUG");
        if (debug == null) {
            debug = "OFF";
        }
        return debug;
    }

    /**
     * Get String for administration e-mail address
     */
    public static String getAdminEMail() {
        return getOption(null, "ADMIN_EMAIL");
    }

    /**
     * Get String for the an appserver e-mail address
     */
    public static String getAppServerEMail() {
        String email = getOption(null, "APPSERVER_EMAIL");
        if (email == null)
            return getAdminEMail();

        return email;
    }

    /**
     * http server port
     *
     */
    public static int getHTTPPort() {
        String ports = getOption(null,"HTTP_PORT");
        // HTTP_PORT takes precedence over PORT; if neither is set the port is 3501.
        if (ports == null) ports = getOption(null, "PORT");
        if (ports == null)
            return 3501;

        try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            return 3501;
        }
    }

    /**
     * SSL server port
     *
     */
    public static int getSslPort() {
        String ports = getOption(null,"SSL_PORT");
        // -1 means no SSL port is configured, both when unset and when unparsable.
        if (ports == null)
            return -1;

        try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
            Log.syserr("invalid ssl port "+ports);
            return -1;
        }
    }

    /**
     * http admin server port
     *
     */
    public static int getAdminPort() {
        String ports = getOption(null,"ADMIN_PORT");
        // Unset means the admin interface shares the HTTP port.
        if (ports == null)
            return getHTTPPort();

        try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            return 3501;
        }
    }

    /**
     * Whether an FTP server must be started
     *
     */
    public static String getFTPServer() {
        String ftp = getOption(null,"FTP_SERVER");
        // Returned as a string; callers do their own comparison.
        if (ftp == null)
            return "OFF";
        else return ftp;
    }

    /**
     * ftp server port
     *
     */
    public static int getFTPPort() {
        String ports = getOption(null,"FTP_PORT");
        if (ports == null)
            return 21;

        try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
            Log.syserr("invalid ftp port "+ports);
            return 21;
        }
    }

    /**
     * Name of the administrator user. It is used to log
     * on the appserver site in Appserver->sites.
     *
     * @return user's name
     */
    public static String getAdminUser() {
        // Read through the "AppServer" module, so -DAppServer.ADMIN_USER applies.
        String admin_user = getOption("ADMIN_USER");
        if (admin_user == null)
            admin_user = "Administrator";
        return admin_user;
    }

    /**
     * default redirection URL between servers
     *
     */
    public static String getHostURL() {
        String url = getOption("HOST_URL");
        if (url != null)
            return url;

        return "http://" + getHost() + ":" + getHTTPPort();
    }
    
    /**
     * default registration URL
     *
     */
    public static String getRegisterURL() {
        String url = getOption(null, "REGISTER_URL");
        if (url != null)
            return url;

        // we use a master server ...
        String master = getOption(null, "MASTER");
        // When a master is configured, this server registers under its own host name rather than
        // localhost.
        if (master != null)
            return "http://" + getHost() + ":" + getHTTPPort();

        // we are a master server ...
        return "http://localhost:" + getHTTPPort();
    }

    /**
     * default master server URL
     *
     */
    public static String getMaster() {
        String master = getOption(null, "MASTER");
        // Without MASTER this server acts as its own master on localhost.
        if (master == null)
            master = "http://localhost:" + getHTTPPort();

        return master;
    }

    /**
     * default alive interval
     *
     */
    public static int getAliveInterval() {
        String interval = getOption(null, "ALIVE_INTERVAL");
        if (interval == null)
            return 30;

        try {
            return Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            Log.syserr("invalid ALIVE_INTERVAL "+interval );
            return 30;
        }
    }
    
    /**
     * default server timeout
     *
     */
    public static int getServerTimeout() {
        String timeout = getOption(null, "SERVER_TIMEOUT");
        if (timeout == null)
            return 30 * 2;
        
        try {
            return Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            Log.syserr("invalid server timeout "+timeout );
            return 60;
        }
    }
    
    public static boolean getPatcher() { 
    	String m = getOption(null,"PATCHER");
        if ( m == null )
            return true; // default ...
        
        // Case-insensitive: "off" or "Off" disable the patcher, and any other value enables it.
        if ( m.toUpperCase().equals("OFF") )
            return false; 
        else
            return true;
    }
    
    public static String getPatchSource() { 
    	// PATCH_SOURCE is a list whose first element is the source and whose optional second
    	// element is the bundle.
    	Vector args = StringUtil.toVector(getOption("PATCH_SOURCE"));
        return (String)args.elementAt(0);
    }
    
    public static String getPatchBundle() { 
			    	Vector args = StringUtil.toVector( getOption("PATCH_SOURCE") );
        if ( args.size() > 1 )
        	return (String)args.elementAt(1);
        
        // Default bundle when PATCH_SOURCE has only one element.
        return "PatchServer";
    }
    
    public static Vector getPatchFilter() { 
			        String filter = getOption("PATCH_FILTER");
        if ( filter == null )
            return new Vector( 0 );
        else
            return StringUtil.toVector( filter );
    }
    
    public static int getPatchInterval() { 
			    	String s = getOptionNVL("PATCH_INTERVAL", "0");
    	// Unlike the getters that log and default, a non-numeric value here propagates
    	// NumberFormatException to the caller.
    	return Integer.parseInt(s); 
    }
    
    public static int getStatisticsInterval() {
    	String s = getOptionNVL("STATISTICS_INTERVAL", "60");
    	return Integer.parseInt(s); 
    }
    
    public static Vector getPatchDirs( String bundle ) { 
    	String m = getOptionNVL("PATCH_SERVER", "OFF");
        // Only an exact "ON" enables patch directories; otherwise the result is an empty vector,
        // never null.
        if ( !m.equals("ON") )
            return new Vector(0);
            
        Hashtable p = getLocalOptions( bundle );
        if ( p == null )
            return new Vector(0);
            
        // The values of the bundle's local options, in Hashtable enumeration order, which is not
        // defined.
        Vector results = new Vector(p.size());
        Enumeration e = p.keys();
        while ( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            results.add( p.get(key) );
        }
        return results;
    }
    
    //
    // Redirector options
    //
    /**
     * Retrive redirector configuration.
     *
     */
    public static String getRedirector( String name ) {
        Hashtable r = getLocalOptions("Redirector");
        // Null when there is no Redirector section or the name is absent from it.
        if (r == null) {
            return null;
        } else
            return (String)r.get(name);
    }
    
    public static int getGCInterval() {
    	String interval = getOption(null, "GC_INTERVAL");
        if (interval == null)
            return 3600;

        try {
            return Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            Log.syserr("invalid GC_INTERVAL "+interval );
            return 3600;
        }
    }
    
    public static String getEMailProxy() {
    	return getOptionNVL("EMAIL_PROXY", "OFF");
    }
    
    public static Vector getEMailProxyServer() {
    	String email_proxy_server = getOption(null, "EMAIL_PROXY_SERVER");
        if (email_proxy_server == null)
            return null;
            
        Vector v = StringUtil.toVector(email_proxy_server);
        // Must hold exactly the URL and the password; any other shape is logged and treated as
        // unset, so EMail.send uses SMTP instead.
        if ( v.size() != 2 ) {
            Log.error("format for EMAIL_PROXY_SERVER is <URL>,<password>");
            return null;
        }
        return v;
    }
    
    public static int getThreadPoolSize() {
        String threads = getOption("THREAD_POOL_SIZE");
        // Unset or unparsable gives 100.
        if (threads == null)
            return 100;
            
        try {
            return Integer.parseInt(threads);
        } catch (NumberFormatException e) {
            Log.syserr("invalid THREAD_POOL_SIZE "+threads);
            return 100;
        }
    }
    
    //
    // Authentication domains
    //
    public static Vector getHTTPAuthentify() {
    	String url = getOptionNVL("WMSServer", "SWMS_URL", "SWMS");
    	// AUTHENTIFY defaults to the WMSServer module's SWMS_URL, which itself defaults to "SWMS";
    	// the value is lowercased before it is split.
    	return StringUtil.toVector(getOptionNVL("AUTHENTIFY", url).toLowerCase());
    }

    public static boolean getMonitor() {
    	// Exact "ON" required; unset means off.
    	String m = getOptionNVL(null, "MONITOR", "OFF");
        if ( m.equals("ON") )
            return true;
        else
            return false;
    }

    public static boolean databaseWarnings() {
    	// Unset means on; any value other than an exact "ON" turns warnings off.
    	String m = getOptionNVL(null, "DATABASE_WARNINGS", "ON");
        if ( m.equals("ON") )
            return true;
        else
            return false;
    }
}
