package ch.tormelia.appserver.util;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class storing all relevant information for the appserver.
 */
public class ConfigDB {
    /// name of all optfiles seperated by commas
    private static String optfile = null;
    /// stored options
    private static Options options = null;

    /**
     * Reloads the settings.
     */
    public static boolean reload() {
	if(optfile == null)
	    return false;
	options = Options.loadOptions(optfile);
	// This checks the loaded options only, not system properties, and seeds the default so later
	// reads of the options table find a server name.
	if(options.getOption(null, "SERVER_NAME") == null)
	    options.setOptionNoSave(null, "SERVER_NAME", "appserver");
	// This must follow the options load, because getOption and getRootDir read the new options.
	// When REFERRER_ACCESS is set, the table is deserialized from that file under the root
	// directory; otherwise it comes from the local "ReferrerAccess" options.
	String referrerfile = getOption("REFERRER_ACCESS");
	if(referrerfile != null)
            referrerAccess = (Map)SerialInputStream.loadObject(getRootDir() + "/" + referrerfile);
	else
            referrerAccess = getLocalOptions("ReferrerAccess");
        return options != null;
    }

    /**
     * ConfigDB initialization
     * @param opts the set of options files separated by commas.
     */
    public static boolean initialize(String opts) {
	// This is stored before reload, since reload reads it and returns false while it is null.
	optfile = opts;
	return reload();
    }

    /**
     * Returns an option.
     * @param option the name of the option.
     * @return the value of the option.
     */
    public static String getOption(String option) {
	// The module "AppServer" means the system property "AppServer.X" overrides "X" for these
	// options.
	return getOption("AppServer", option);
    }

    /**
     * return the option or the default value when no option is found
     */
    public static String getOptionNVL(String option, String nvl) {
        // Unlike getOption, the NVL variants read only the loaded options and never consult system
        // properties, so a -D setting does not override these values. They also need initialize to
        // have run.
        return getOptionNVL("AppServer", option, nvl);
    }

    /**
     * return the option or the default value when no option is found
     */
    public static String getOptionNVL(String module, String option, String nvl) {
	return options.getOptionNVL(module, option, nvl);
    }

    /**
     * Returns an option.
     * @param module the name of the module holding the option.
     * @param option the name of the option.
     * @return the value of the option.
     */
    public static String getOption(String module, String option) {
	// Lookup order is the system property "module.option", then the bare system property "option",
	// then the loaded options. A null module skips the first step. Before initialize has run, only
	// system properties can answer and the result is otherwise null.
	if(module != null) {
	    String opt = System.getProperty(module + "." + option);
	    if(opt != null)
		return opt;
	}
	String opt = System.getProperty(option);
	if(opt != null)
	    return opt;
	if(options == null)
	    return null;
	return options.getOption(module, option);
    }

    /**
     * The global options list.
     */
    public static Hashtable getOptions() {
	// This needs initialize to have run, since options is used without a null check.
	return options.getOptions();
    }

    /**
     * Returns a set of module options. 
     * @param module the name of the module.
     * @return a set of options.
     */
    public static Map getOptions(String module) {
	return options.getOptions(module);
    }

    /**
     * Returns a set of module options. 
     * @param module the name of the module.
     * @return a set of options.
     */
    public static Map getLocalOptions(String module) {
	return options.getLocalOptions(module);
    }

    /**
     * Set the values of the options table.
     * This method is used from the administration module.
     * @param options the new options values.
     */
    public static void setOptions(Map options) {
	// This is applied to the loaded options object, so initialize must have run first.
	ConfigDB.options.setOptions(options);
    }

    /**
     * Set the value of an option.
     */
    public static void setOption(String module, String option, String value) {
	options.setOption(module, option, value);
    }

    /**
     * Save the options in the optfile.
     */
    private static void save() {
	options.saveOptions();
    }

    /**
     * Return the root directory of this module.
     */
    public static String getSystemDir() {
	String dir = getOption(null, "SYSTEM_DIR");
	if(dir != null)
	    return dir;
	dir = getOption(null, "APPSERVER_DIR");
	if(dir != null)
	    return dir;
	// The class path string is treated as one path, and the system dir is its grandparent. For
	// example, "C:\app\lib\appserver.jar" gives "C:\app". A bare name with no parent falls back to
	// the parent of user.dir, so "C:\app\bin" gives "C:\app".
	File classFile = new File(System.getProperties().
				  getProperty("java.class.path"));
	if(classFile.getParent() == null) {
	    classFile = new File(System.getProperties().
				 getProperty("user.dir"));
	    return classFile.getParent();
	}
	File classDir = new File(classFile.getParent());
	return classDir.getParent();
    }

    public static String getRootDir() {
	String root_dir = getOption(null, "ROOT_DIR");
	if(root_dir == null)
            root_dir = new File(getSystemDir()).getParent();
	return root_dir;
    }

    public static String getUserDir() {
	String user_dir = getOption(null, "USER_DIR");
	if(user_dir == null)
	    user_dir = getRootDir() + "/user";
	return user_dir;
    }

    public static String getDataDir() {
	String data_dir = getOption(null, "DATA_DIR");
	if(data_dir == null)
	    data_dir = getRootDir() + "/data";
	return data_dir;
    }

    public static String getHost() {
	String host = getOption(null, "HOST");
	if(host != null)
	    return host;
	// Without HOST, this uses the local host name, or null if it cannot be resolved.
	try {
	    return InetAddress.getLocalHost().getHostName();
	} catch(UnknownHostException e) {
	    return null;
	}
    }

    /** 
     * Get server name.
     */
    public static String getServerName() {
	String n = getOption(null, "SERVER_NAME");
	// This repeats the default seeded by reload, so a name exists even before initialize.
	if(n == null)
	    n = "appserver";
	return n;	
    }

    /** 
     * Get server names.
     */
    public static Vector getRegisterAs() {
	String r = getOption(null, "REGISTER_AS");
	// Without REGISTER_AS, the server registers under its server name alone.
	if(r == null) {
	    Vector names = new Vector(1);
	    names.addElement(getServerName());
	    return names;
	}
	return StringUtil.toVector(r);	
    }

    /** 
     * Get path map.
     */
    public static String getPathMap() {
	String pm = getOption(null, "PATH_MAP");
	if(pm == null)
	    pm = "";
	return pm;	
    }

    /**
     * Get FTP Host address.
     */
    public static String getFTPHost() {
	String ftphost = getOption(null, "FTP_HOST");
	if(ftphost != null)
	    return ftphost;
	try {
	    // This resolves the configured or local host name to an address. Any failure yields null.
	    return InetAddress.getByName(getHost()).getHostAddress();
	} catch(Exception e) {
	    return null;
	}
    }

    /**
     * Get the first port for passive FTP connections.
     * @return the configured port number.
     */
    public static int getFTPPassivePort() {
	String ports = getOption("FTP_PASSIVE_PORT");
	if(ports == null)
	    return 2100;
	try {
	    return Integer.parseInt(ports);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid port " + ports);
	    return 2100;
	}
    }

    /**
     * Get the size of the block of ports for passive FTP connections.
     * @return the configured size.
     */
    public static int getFTPPassiveSize() {
	String sizes = getOption("FTP_PASSIVE_SIZE");
	if(sizes == null)
	    return 1;
	try {
	    return Integer.parseInt(sizes);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid passive size " + sizes);
	    return 1;
	}
    }

    /**
     * Get the first port for active FTP connections.
     * @return the configured port number.
     */
    public static int getFTPActivePort() {
	String ports = getOption("FTP_ACTIVE_PORT");
	// A missing option yields 20, but an unparseable one yields 0.
	if(ports == null)
	    return 20;
	try {
	    return Integer.parseInt(ports);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid port " + ports);
	    return 0;
	}
    }

    public static String getLicenseDir() {
	return getUserDir() + "/" + "license";
    }

    public static String getUploadDir() {
	String upload_dir = getOption(null, "UPLOAD_DIR");
	if(upload_dir == null)
	    upload_dir = getDataDir() + "/" + "upload";
	return upload_dir;
    }

    public static String getAppServerLog() {
	// With data dir "C:\app\data" and the default name, this gives
	// "C:\app\data\logs\serverlogs\appserver.log".
	return getServerLogDir() + "/" + getServerName() + ".log";
    }

    public static String getBinDir() {
	return getSystemDir() + "/" + "bin";
    }

    public static String getICSCommand() {
	String command = getOption("ICS_COMMAND");
	// A configured command is always taken from the user bin directory, with no existence check.
	// Otherwise the user copy of ics.exe wins over the system copy when it exists.
	if(command != null)
	    return getUserDir() + "/" + "bin" + "/" + command;
	command = getUserDir() + "/" + "bin" + "/" + "ics.exe";
	if(FileUtil.fileExists(command))
	    return command;
	return getSystemDir() + "/" + "bin" + "/" + "ics.exe";
    }

    public static String getUsersDir() {
	return getUserDir() + "/" + "users";
    }

    public static String getJreDir() {
	String dir = getRootDir() + "/" + "jre";
	// The fallback JRE path is returned without checking that it exists.
	if(FileUtil.directoryExists(dir))
	    return dir;
	return getRootDir() + "/" + "redist" + "/" + "jre_x64";
    }

    public static boolean readOnly() {
	String value = getOption(null, "READ_ONLY");
	if(value == null)
	    return false;
	// The value is trimmed, then must equal "ON" exactly; case matters.
	return value.trim().equals("ON");
    }

    /** 
     * Get application name.
     */
    public static String getAppliName() {
	String appli_name = getOption(null, "APPLI_NAME");
	if(appli_name != null)
	    return appli_name;
	return "GeoShop";
    }

    public static String getTempDir() {
	String temp_dir = getOption(null, "TEMP_DIR");
	if(temp_dir == null)
	    return getDataDir() + "/" + "temp";
	return temp_dir;
    }

    public static String getJdbcSource() {
	String source = getOption("JDBC_SOURCE");
	// JDBC_SOURCE wins over ODBC_SOURCE, and only the ODBC form gets the "jdbc:odbc:" prefix. With
	// data dir "C:\app\data", "%data_dir%\db" becomes "jdbc:odbc:C:\app\data\db". This returns
	// null when neither option is set.
	if(source != null) {
	    source = source.replace("%data_dir%", getDataDir());
	    return source;
	}
	source = getOption("ODBC_SOURCE");
	if(source != null) {
	    source = source.replace("%data_dir%", getDataDir());
	    return "jdbc:odbc:" + source;
	}
	return source;
    }

    public static String getJdbcUser() {
	String user = getOption("JDBC_USER");
	if(user != null)
	    return user;
	return getOptionNVL("ODBC_USER", "");
    }

    public static String getJdbcPassword() {
	String password = getOption("JDBC_PASSWORD");
	if(password != null)
	    return password;
	return getOptionNVL("ODBC_PASSWORD", "");
    }

    public static String getServerLogDir() {
	return getDataDir() + "/logs" + "/" + "serverlogs";
    }

    /**
     * Get the host names of the SMTP Servers.
     * @return the names of the SMTP Servers.
     * @param mail the email of the recipient.
     * @see #getSMTPHost
     */
    public static Vector getSMTPHosts(String mail) {
	return DNSProxy.getMailServers(mail);
    }

    /**
     * The name of the service definition file.
     */
    public static String getServiceFile() {
	String sfile = getOption(null, "SERVICE_FILE");
	if(sfile == null)
	    sfile = "services.srv";
	return FileUtil.expandPath("/services/" + sfile);
    }

    /**
     * Get the name of the SMTP Server.
     * @return the name of the SMTP Server.
     * @param mail the email of the recipient.
     * @see #getSMTPHosts
     */
    public static String getSMTPHost(String mail) {
	Vector hosts = getSMTPHosts(mail);
	// The first server returned by DNSProxy is used. This returns null when there is none.
	if(hosts.size() == 0) return null;
	return (String)hosts.elementAt(0);
    }

    /**
     * Get the optional user authentication name for sending emails.
     */
    public static String getSMTPUser() {
	return getOption(null, "SMTP_USER");
    }

    /**
     * Get the optional user authentication password for sending emails.
     */
    public static String getSMTPPassword() {
	return getOption(null, "SMTP_PASSWORD");
    }

    /**
     * Get the optional encryption for sending emails.
     */
    public static String getSMTPEncryption() {
	return getOption(null, "SMTP_ENCRYPTION");
    }

    public static String getSMTPClientId() {
	return getOption(null, "SMTP_CLIENTID");
    }

    public static String getSMTPClientSecret() {
	return getOption(null, "SMTP_CLIENTSECRET");
    }

    public static String getSMTPAuthUrl() {
	return getOption(null, "SMTP_AUTHURL");
    }

    public static String getSMTPAuthScopes() {
	return getOption(null, "SMTP_AUTHSCOPES");
    }

    public static String getDebug() {
	String debug = getOption(null, "DEBUG");
	if(debug == null)
	    return "OFF";
	return debug;
    }

    public static String getAdminEMail() {
	return getOption(null, "ADMIN_EMAIL");
    }

    public static String getAppServerEMail() {
	String email = getOption(null, "APPSERVER_EMAIL");
	if(email == null)
	    return getAdminEMail();
	return email;
    }

    public static String getBccEMail() {
	return getOption(null, "BCC_EMAIL");
    }

    public static int getHTTPPort() {
	// HTTP_PORT wins over the older PORT option. A missing or unparseable value gives 3501.
	String ports = getOption(null, "HTTP_PORT");
	if(ports == null)
	    ports = getOption(null, "PORT");
	if(ports == null)
	    return 3501;
	try {
	    return Integer.parseInt(ports);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid port " + ports);
	    return 3501;
	}
    }

    /**
     * Get the ssl http port.
     * @return the ssl http port.
     */
    public static int getSslPort() {
	String ports = getOption(null, "SSL_PORT");
	// -1 means no SSL port is configured.
	if(ports == null)
	    return -1;
	try {
	    return Integer.parseInt(ports);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid ssl port " + ports);
	    return -1;
	}
    }

    /**
     * Get the admin http port.
     * @return the admin http port.
     */
    public static int getAdminPort() {
	String ports = getOption(null, "ADMIN_PORT");
	// Without ADMIN_PORT, the SSL port is used, and it is -1 when none is configured. An
	// unparseable value also gives -1.
	if(ports == null)
	    return getSslPort();
	try {
	    return Integer.parseInt(ports);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid port " + ports);
	    return -1;
	}
    }

    public static String getFTPServer() {
	String ftp = getOption(null, "FTP_SERVER");
	if(ftp == null)
	    return "OFF";
	return ftp;
    }

    public static int getFTPPort() {
	String ports = getOption(null, "FTP_PORT");
	if(ports == null)
	    return 21;
	try {
	    return Integer.parseInt(ports);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid ftp port " + ports);
	    return 21;
	}
    }

    public static String getAdminUser() {
	String admin_user = getOption("ADMIN_USER");
	if(admin_user == null)
	    admin_user = "Administrator";
	return admin_user;
    }

    public static String getHostURL() {
	String url = getOption("HOST_URL");
	if(url != null)
	    return url;
	// HTTP_REDIRECT=ON, case-insensitive, selects https with the SSL port instead of http with the
	// HTTP port.
	if(getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON"))
	    return "https://" + getHost() + ":" + getSslPort();
	else
	    return "http://" + getHost() + ":" + getHTTPPort();
    }

    public static String getRegisterURL() {
	String url = getOption(null, "REGISTER_URL");
	if(url != null)
	    return url;
	String master = getOption(null, "MASTER");
	if(master != null) {
	    // With MASTER set, this server registers under its own host name; otherwise it uses
	    // "localhost". HTTP_REDIRECT=ON switches to https on the SSL port.
	    if(getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON"))
		return "https://" + getHost() + ":" + getSslPort();
	    else
		return "http://" + getHost() + ":" + getHTTPPort();
	} else {
	    if(getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON"))
		return "https://" + "localhost" + ":" + getSslPort();
	    else
		return "http://" + "localhost" + ":" + getHTTPPort();
	}
    }

    /** 
     * Get the host url for the master server.
     * @return the url of the master server.
     *         if not specified : return the local host server
     */
    public static String getMaster() {
	String master = getOption(null, "MASTER");
	// Without MASTER, this server is its own master, reached through localhost.
	if(master == null) {
	    master = "http://" + "localhost" + ":" + getHTTPPort();
	    if(getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON"))
		master = "https://" + "localhost" + ":" + getSslPort();
	}
	return master;
    }

    /**
     * Get the interval between two alive messages.
     * @return the interval length in seconds (default = 30 sec)
     */
    public static int getAliveInterval() {
	String interval = getOption(null, "ALIVE_INTERVAL");
	if(interval == null)
	    return 30;
	try {
	    return Integer.parseInt(interval);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid ALIVE_INTERVAL " + interval);
	    return 30;
	}
    }

    /**
     * Get the timeout value for remote server connections.
     * @return The timeout in seconds.
     */
    public static int getServerTimeout() {
	String timeout = getOption(null, "SERVER_TIMEOUT");
	if(timeout == null)
	    return 60;
	try {
	    return Integer.parseInt(timeout);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid server timeout " + timeout);
	    return 60;
	}
    }

    /** 
     * Patcher accessor 
     */
    public static boolean getPatcher() {
	// PATCH_CLIENT takes precedence over PATCHER. Only "OFF", compared case-insensitively,
	// disables patching; anything else or no setting enables it.
	String m = getOption(null, "PATCH_CLIENT");
	if(m == null) {
	    m = getOption(null, "PATCHER");
	    if(m == null)
		return true;
	}
	if(m.toUpperCase().equals("OFF"))
	    return false;
	return true;
    }

    /**
     * get patch source
     */
    public static String getPatchSource() {
	String patch_source = getOption("PATCH_SOURCE");
	if(patch_source == null)
	    return null;
	Vector args = StringUtil.toVector(patch_source);
	// The first list element is the patch source. An empty list would make elementAt throw.
	return (String)args.elementAt(0);
    }

    /**
     * get patch Bundle
     */
    public static String getPatchBundle() {
	String patch_source = getOption("PATCH_SOURCE");
	if(patch_source == null)
	    return null;
	Vector args = StringUtil.toVector(patch_source);
	// The second list element names the bundle, and "PatchServer" is used when it is absent.
	if(args.size() > 1)
	    return (String)args.elementAt(1);
	return "PatchServer";
    }

    /**
     * get patch interval value
     */
    public static int getPatchInterval() {
        // Unlike the other numeric getters, a non-numeric value is not caught here, and
        // NumberFormatException reaches the caller.
        String s = getOptionNVL("PATCH_INTERVAL", "0");
	return Integer.parseInt(s);
    }       

    /**
     * get statistics interval value
     */
    public static int getStatisticsInterval() {
        // A non-numeric value throws NumberFormatException to the caller.
        String s = getOptionNVL("STATISTICS_INTERVAL", "60");
	return Integer.parseInt(s);
    }

    /**
     * get patch directories
     */
    public static Vector getPatchDirs(String bundle) {
	// PATCH_SERVER must be exactly "ON", case-sensitive; otherwise, or when the bundle has no
	// options, the result is an empty vector.
	if(!getOptionNVL("PATCH_SERVER", "OFF").equals("ON"))
	    return new Vector(0);
	Hashtable p = getLocalOptions(bundle);
	if(p == null)
	    return new Vector(0);
	Vector results = new Vector(p.size());
	// Order follows Hashtable key enumeration and is not sorted.
	for (Enumeration e = p.keys(); e.hasMoreElements();)
	    results.add(p.get((String)e.nextElement()));
        return results;
    }

    /**
     * get patch keys
     */
    public static Vector getPatchKeys(String bundle) {
	if(!getOptionNVL("PATCH_SERVER", "OFF").equals("ON"))
	    return new Vector(0);
	Hashtable p = getLocalOptions(bundle);
	if(p == null)
	    return new Vector(0);
	Vector results = new Vector(p.size());
	// Keys come in Hashtable enumeration order, not sorted.
	for (Enumeration e = p.keys(); e.hasMoreElements();)
	    results.add((String)e.nextElement());
        return results;
    }

    /**
     * get patch map
     */
    public static Map getPatchMap(String bundle) {
	if(!getOptionNVL("PATCH_SERVER", "OFF").equals("ON"))
	    return new Map(0);
	Map p = getLocalOptions(bundle);
	if(p == null)
	    return new Map(0);
	return p;
    }

    private static Map referrerAccess = null;
    public static Map getReferrerAccess() {
	return referrerAccess;
    }

    /**
     * get patch debug
     */
    public static String getPatchDebug() {
	return getOptionNVL("PATCH_DEBUG", "");
    }

    /**
     * get servers list for one Redirector
     */
    public static Vector getRedirector(String name) {
	Hashtable r = getLocalOptions("Redirector");
	if(r == null)
	    return null;
	String rs = (String)r.get(name);
	if(rs == null)
	    return null;
	return StringUtil.toVector(rs);
    }

    /**
     * get redirector debug
     */
    public static boolean redirectorDebug() {
	return getOptionNVL("REDIRECTOR_DEBUG", "OFF").equals("ON");
    }

    /**
     * get redirector extended debug
     */
    public static boolean redirectorXDebug() {
	return getOptionNVL("REDIRECTOR_XDEBUG", "OFF").equals("ON");
    }

    public static int getGCInterval() {
	String interval = getOption(null, "GC_INTERVAL");
	if(interval == null)
	    return 3600;
	try {
	    return Integer.parseInt(interval);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid GC_INTERVAL " + interval);
	    return 3600;
	}
    }

    /**
     * get email_proxy option
     */
    public static String getEMailProxy() {
	return getOptionNVL("EMAIL_PROXY", "OFF");
    }

    /**
     * get email_proxy server
     * @return the URL and password, or null if not set or malformed
     */
    public static Vector getEMailProxyServer() {
	String email_proxy_server = getOption(null, "EMAIL_PROXY_SERVER");
	if(email_proxy_server == null)
	    return null;
	Vector v = StringUtil.toVector(email_proxy_server);
	// Exactly two entries, URL and password, are accepted; any other count logs an error and
	// yields null.
	if(v.size() != 2) {
	    Log.error("format for EMAIL_PROXY_SERVER is "
			  + "<URL>,<password>");
	    return null;
	}
	return v;
    }

    public static int getThreadPoolSize() {
	String threads = getOption("THREAD_POOL_SIZE");
	if(threads == null)
	    return 100;
	try {
	    return Integer.parseInt(threads);
	} catch(NumberFormatException e) {
	    Log.syserr("invalid THREAD_POOL_SIZE " + threads);
	    return 100;
	}
    }

    /**
     * Get http authentification
     */
    public static Vector getHTTPAuthentify() {
	// By default, authentication follows the WMSServer module's SWMS_URL option, or "SWMS" if that
	// is unset. The whole value is lowercased before it is split into a list.
	String url = getOptionNVL("WMSServer", "SWMS_URL", "SWMS");
	return StringUtil.toVector(getOptionNVL("AUTHENTIFY", url).toLowerCase());
    }

    public static boolean getMonitor() {
	String m = getOptionNVL(null, "MONITOR", "OFF");
        if(m.equals("ON"))
            return true;
        return false;
    }

    public static boolean databaseWarnings() {
	String m = getOptionNVL(null, "DATABASE_WARNINGS", "ON");
	if(m.equals("ON"))
	    return true;
	return false;
    }

    /**
     * Get list of proxy nonhosts.
     */
    public static String getProxyNonHosts() {
	String n = getOption(null, "PROXY_NONHOST");
	if(n == null)
	    n = "localhost|127.0.0.1|" + getHost();
	return n;
    }

    /**
     * Get proxy host.
     */
    public static String getProxyHost() {
	return getOption(null, "PROXY_HOST");
    }

    /**
     * Get proxy host for a specific host.
     */
    public static String getRedirectorProxyHost(String server) {
	if(("|" + getProxyNonHosts() + "|").indexOf("|" + server + "|") >= 0)
	    return null;
	String h = getOption(null, "REDIRECTOR_PROXY_HOST");
	if(h == null)
	    h = getProxyHost();
	return h;
    }

    /**
     * Get proxy port.
     */
    public static int getProxyPort() {
	String p = getOption(null, "PROXY_PORT");
	if(p == null)
	    return 8080;
	try {
	    return Integer.parseInt(p);
	} catch(Exception e) {
	    return 8080;
	}
    }

    /**
     * Get redirector proxy port.
     */
    public static int getRedirectorProxyPort() {
	String p = getOption(null, "REDIRECTOR_PROXY_PORT");
	// Without its own setting, this follows the general proxy port. An unparseable value gives
	// 8080 regardless of the general proxy port.
	if(p == null)
	    return getProxyPort();
	try {
	    return Integer.parseInt(p);
	} catch(Exception e) {
	    return 8080;
	}
    }

    /**
     * Get proxy user.
     */
    public static String getProxyUser() {
	return getOption(null, "PROXY_USER");
    }

    /**
     * Get redirector proxy user.
     */
    public static String getRedirectorProxyUser() {
	String h = getOption(null, "REDIRECTOR_PROXY_USER");
	if(h == null)
	    h = getProxyUser();
	return h;
    }

    /**
     * Get proxy password.
     */
    public static String getProxyPassword() {
	return getOption(null, "PROXY_PASSWORD");
    }

    /**
     * Get redirector proxy password.
     */
    public static String getRedirectorProxyPassword() {
	String h = getOption(null, "REDIRECTOR_PROXY_PASSWORD");
	if(h == null)
	    h = getProxyPassword();
	return h;
    }

    /**
     * Get SSL root directory.
     */
    public static String getSslDir() {
	return getUserDir() + "/" + "certs";
    }

    /**
     * Get SSL keystore file.
     */
    public static String getSslStore() {
	return getOptionNVL("SSL_STORE", "ssl.pfx");
    }

    /**
     * Get SSL keystore password.
     */
    public static String getSslStorePassword() {
	// SSL_STORE_PASSWORD wins over SSL_KEYSTORE_PASS. Only the second falls back to a fixed
	// default.
	String p = getOption("SSL_STORE_PASSWORD");
	if(p != null)
	    return p;
	return getOptionNVL("SSL_KEYSTORE_PASS", "CHANGE_ME");
    }

    private static String ssl_alias = null;

    /**
     * get SSL alias.
     */
    public static String getSslAlias() {
	// The first lookup is cached, so a later reload does not change the alias. Only setSslAlias
	// replaces it, and setting null forces a fresh lookup.
	if(ssl_alias != null)
	    return ssl_alias;
	ssl_alias = getOption("SSL_ALIAS");
	if(ssl_alias == null) {
	    ssl_alias = getOption("SSL_CERT");
	    if(ssl_alias == null)
		ssl_alias = "geoshop";
	}
	return ssl_alias;
    }

    public static void setSslAlias(String ssl_alias) {
	ConfigDB.ssl_alias = ssl_alias;
    }

    /**
     * Get SSL private key password.
     */
    public static String getSslKeyPassword() {
	// The key password falls back from SSL_KEY_PASSWORD to SSL_CERT_PASS, then to the keystore
	// password.
	String p = getOption("SSL_KEY_PASSWORD");
	if(p != null)
	    return p;
	p = getOption("SSL_CERT_PASS");
	if(p != null)
	    return p;
	return getSslStorePassword();
    }

    /**
     * Get SSL protocol version.
     */
    public static String getSslProtocol() {
	return getOptionNVL("SSL_PROTOCOL", "TLSv1.2");
    }

    /**
     * Get referrer debug.
     * @return true if referrer is debugged.
     */
    public static boolean referrerDebug() {
	String value = getOptionNVL(null, "REFERRER_DEBUG", "OFF");
	if(value.equals("ON"))
	    return true;
	return false;
    }

    /**
     * Gets java executable.
     * 
     * @return java executable path
     */
    public static String getJavaExecutable() {
	String s = System.getProperty("java.home");
	// With java.home "C:\jre", this gives "C:\jre\bin\java", with no ".exe" suffix.
	s += "/bin/java";
	return s;
    }
}
