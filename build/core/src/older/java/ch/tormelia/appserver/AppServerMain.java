/*
 * Starts the application server and exposes its services to modules. main picks an option file
 * from the command line, loads it into ConfigDB and installs a file logger. It then applies proxy
 * settings, checks the environment, starts modules and network services in a fixed order, and
 * finally waits for a TERMINATE line on standard input. ThisAppServer passes each module call on
 * to the static registries (ConfigDB, ServerDB, HttpDB, ModuleDB, Monitor), so all instances share
 * the same state. A shutdown hook stops the modules when the JVM exits.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.ftp.FTPServer;
import ch.tormelia.appserver.http.GETRequestHandler;
import ch.tormelia.appserver.http.HTTPAuthenticator;
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.DNSProxy;
import ch.tormelia.appserver.util.EMail;
import ch.tormelia.appserver.util.FileLogger;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.Logger;
import ch.tormelia.appserver.util.Statistics;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.util.Map;
import ch.tormelia.util.PropertyUtil;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Main class of AppServer
 */

public class AppServerMain {

  public static final String AppliName = "AppServer";       
  
  public static final String AppliVersion  = "1.11a";
  /**
   * Combined name and version, used in the start-up and started log messages.
   */
  public static final String APPLI         = AppliName + " " + AppliVersion;

  // -- registers the shutdown hook

  private static void registerShutdown() {
    // The hook is registered only after JdbcProxy.initialize succeeds, so a failure in that call
    // leaves no hook to run ModuleDB.terminate on shutdown.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        Log.message("processing shutdown request ...");
        ModuleDB.terminate();
        Log.message("server stopped.");
      }
    });
  }
  
  // -- start terminate listener
  
  private static void listenForTerminate() {
    
    // The reader runs on its own thread so main can return after start-up while commands are still
    // read from standard input.
    Thread t = new Thread() {
      public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
          try {
            // At end of input readLine returns null, command.equals then throws, and the catch
            // below ends the loop and the thread.
            String command = in.readLine();
            // Only an exact, case-sensitive "TERMINATE" line triggers the exit; any other line is
            // ignored and the loop reads again.
            if (command.equals("TERMINATE")) {
              SysUtil.exit();
            }
          } catch (Exception e) {
            break;
          }
        }
      }
    };
    t.start();
  }
  
  /**
   * Filled in main from ConfigDB.getHost() and used only in the start-up log messages.
   */
  private static String host  = "";    // actual host
  /**
   * Holds the expanded option file path once main has resolved it; testEnvironment logs it.
   */
  private static String options = "";  // path of the option file
  
  // -- set proxy parameters from ConfigDB options
  
  static void setProxyParameters() {
    
    String proxy = null;
    // HTTP proxy settings take precedence: when PROXY_HOST is set, the SOCKS_* options are never
    // read.
    if ((proxy = ConfigDB.getOption("PROXY_HOST")) != null) {
      
      System.setProperty("proxySet", "true");
      PropertyUtil.setProperty("http.proxyHost", proxy);
      // Without PROXY_PORT the method returns with only the host set, so no log line is written
      // and no authenticator is installed. For example, PROXY_HOST=gw with no port sets
      // http.proxyHost=gw and stops here.
      if ((proxy = ConfigDB.getOption("PROXY_PORT")) == null) return;
      PropertyUtil.setProperty("http.proxyPort", proxy);
      
      Log.message("http proxy server is " + 
        ConfigDB.getOption("PROXY_HOST") + ":" + ConfigDB.getOption("PROXY_PORT"));
      
      if ((proxy = ConfigDB.getOption("PROXY_TYPE")) != null) PropertyUtil.setProperty("http.proxyType", proxy);
      // A proxy user turns on a default Authenticator; a missing password becomes an empty string.
      if (ConfigDB.getOption("PROXY_USER") != null)
        Authenticator.setDefault(new HTTPAuthenticator(ConfigDB.getOptionNVL("PROXY_USER", ""),
                                                       ConfigDB.getOptionNVL("PROXY_PASSWORD", "")));
    
    } else if ((proxy = ConfigDB.getOption("SOCKS_PROXY_HOST")) != null) {
      
      System.setProperty("proxySet", "true");
      PropertyUtil.setProperty("socksProxyHost", proxy);
      // As in the HTTP branch, a missing SOCKS_PROXY_PORT ends the method before logging and
      // before any credentials are set.
      if ((proxy = ConfigDB.getOption("SOCKS_PROXY_PORT")) == null) return;
      PropertyUtil.setProperty("socksProxyPort", proxy);
      
      Log.message("socks proxy server is " + 
        ConfigDB.getOption("SOCKS_PROXY_HOST") + ":" + ConfigDB.getOption("SOCKS_PROXY_PORT"));
        
      // The SOCKS password is applied only when a SOCKS user is configured; a password given alone
      // is ignored.
      if ((proxy = ConfigDB.getOption("SOCKS_PROXY_USER")) != null) {
        PropertyUtil.setProperty("java.net.socks.username", proxy);
        if ((proxy = ConfigDB.getOption("SOCKS_PROXY_PASSWORD")) != null)
          PropertyUtil.setProperty("java.net.socks.password", proxy);
      }
    }
  }

  // -- static class giving access to all AppServer methods
  
  static class ThisAppServer implements AppServer {
    
    // -- create a logger
    
    public Logger getLogger(String module) {
      // Each call builds a new FileLogger tagged with the module name; unlike main's logger,
      // open() is not called on it here.
      FileLogger log = new FileLogger();
      log.setModule(module);
      return log;
    }
    
    // -- get messages of the log
    
    public Vector getLogTail() {
      // Reads the tail from whichever logger main installed on Log, so all modules see the
      // server's shared log.
      return Log.getLogger().getLogTail();
    }

    // -- get options
    
    public String getOption(String module, String option) {
      // Options are looked up per module; the proxy code above uses the single-argument
      // ConfigDB.getOption instead.
      return ConfigDB.getOption(module, option);
    }
    
    public Hashtable getOptions() {
      return ConfigDB.getOptions();
    }
    
    public Hashtable getOptions(String module) {
      return ConfigDB.getOptions(module);
    }
    
    // -- set an  option

    public void setOption(String module, String option, String value) {
      ConfigDB.setOption(module, option, value);
    }

    // -- set a set of  options

    public void setOptions(Hashtable options) {
      ConfigDB.setOptions(options);
    }

    // -- get an option

    public String getOptionNVL(String module, String option, String nvl) {
      return ConfigDB.getOptionNVL(module, option, nvl);
    }
    
    // -- service support methods
    
    public Hashtable getService(String service, String server, long size) {
      // Service and server allocation is left to ServerDB; this class keeps no state of its own.
      return ServerDB.getService(service, server, size);
    }

    public String getFreeServer(String service, long size) {
      return ServerDB.getFreeServer(service, size);
    }

    public String grantFreeServer(String service, long size) {
      return ServerDB.grantFreeServer(service, size);
    }
    
    public void revokeServer(String url, String module) {
      ServerDB.revokeServer(url, module);
    }
    
    // -- gets the servers of a module
    
    public Vector getServers(String module) {
      
      return ServerDB.getServers(module);
    }
    
    // -- register http servers
    
    public void registerHttpGETServer(RequestServer rs, String url) {
      // GET and POST handlers are registered separately in HttpDB, one RequestServer per URL.
      HttpDB.registerGETServer(rs, url);
    }
    
    public void registerHttpPOSTServer(RequestServer rs, String url) {
      HttpDB.registerPOSTServer(rs, url);
    }
    
    // -- file and directory support methods
    
    public String getRootDir() {
      return ConfigDB.getRootDir();
    }
    
    public String getSystemDir() {
      return ConfigDB.getSystemDir();
    }

    public String getBinDir() {
      return ConfigDB.getBinDir();
    }

    public String getUserDir() {
      return ConfigDB.getUserDir();
    }

    public String getDataDir() {
      return ConfigDB.getDataDir();
    }

    public String getTempDir() {
      return ConfigDB.getTempDir();
    }

    // -- host name of the server
    
    public String getHost() {
      return ConfigDB.getHost();
    }

    // -- sending emails

    public boolean sendEMail(String dest, String subject, String file) {
      return EMail.send(dest, subject, file);
    }
    
    public boolean sendEMail(String dest, String subject, String file, Vector attach) {
      return EMail.send(dest, subject, file, attach);
    }
    
    // -- server lookup
    
    public String getServerURLByName(String name) {
      return ServerDB.getServerURLByName(name);
    }

    public String getServerNameByURL(String url) {
      return ServerDB.getServerNameByURL(url);
    }
    
    public String getMappedPathByURL(String url, String path) {
      return ServerDB.getMappedPathByURL(url, path);
    }
    
    // -- application name
    
    public String getAppliName() {
      return ConfigDB.getAppliName();
    }
    
    // -- module versions
    
    public Hashtable getModuleVersions() {
      return ModuleDB.getVersions();
    }
    
    // -- url registration
    
    public void registerUrl(String url, String path) {
      // URL-to-path mappings go straight to the static GETRequestHandler, so they affect every
      // request handled after the call.
      GETRequestHandler.registerUrl(url, path);
    }
    
    public void unregisterUrl(String url) {
      GETRequestHandler.unregisterUrl(url);
    }
    
    // -- statistics
    
    public void logStatistics(String module, String tag, String data) {
      Statistics.log(module, tag, data);
    }
    
    // -- monitoring
    
    public void setMonitorValue(String name, String value) {
      // Monitor values are shared by name across modules; a later call with the same name passes
      // the new value to Monitor.setValue.
      Monitor.setValue(name, value);
    }

    public String getMonitorValue(String name) {
      return Monitor.getValue(name);
    }
    
    public Map getMonitorValues() {
      return Monitor.getValues();
    }
  }
  
  public static AppServer getAppServer() {
    // A new wrapper is returned on each call; since ThisAppServer has no fields, every instance
    // works on the same static registries.
    return new ThisAppServer();
  }
  
  private static void testDirectory(String dir, String text) {

    // A null path means the option was not configured; the name in text, such as SYSTEM_DIR, is
    // reported in the error.
    if (dir == null) {
      Log.syserr(text + " is null");
      SysUtil.exit();
    }
    
    File f = new File(dir);
    if (!f.isDirectory()) {
      Log.syserr("directory " + dir + " not found.");
      SysUtil.exit();
    }
    
    // The write check is skipped when ConfigDB is in read-only mode, so a read-only directory
    // passes there.
    if (!ConfigDB.readOnly() && !f.canWrite()) {
      Log.error("directory " + dir + " is write protected");
      SysUtil.exit();
    }
    
    Log.message(text + " is " + dir);
  }
  
  private static void testOrCreateDirectory(String dir, String text) {

    if (dir == null) {
      Log.syserr(text + " is null");
      SysUtil.exit();
    }
    
    File f = new File(dir);   
    if(!f.exists()) {
      // File.mkdir creates only the last path element, so a missing parent directory makes this
      // fail and leads to the exit call.
      if (f.mkdir()) {
        Log.message("directory " + dir + " created.");
      } else {
        Log.syserr("unable to create directory " + dir + ".");
        SysUtil.exit();
      }
    }
    
    if (!ConfigDB.readOnly() && !f.canWrite()) {
      Log.error("directory " + dir + " is write protected");
      SysUtil.exit();
    }
    
    Log.message(text + " is " + dir);
  }
  
  // -- test the environment
  
  private static void testEnvironment() {
    
    // Indents the environment report under "testing environment ..."; the matching decNestLevel is
    // at the end of the method.
    Log.incNestLevel();
    
    Log.message("java.version is " + System.getProperties().getProperty("java.version"));
    Log.message("java.home is " + System.getProperties().getProperty("java.home"));
    Log.message("java.class.path is " + System.getProperties().getProperty("java.class.path"));
    Log.message("option file is " + options); 
    Log.message("APPLI_NAME is " + ConfigDB.getAppliName());
    Log.message("SERVER_NAME is " + ConfigDB.getServerName());
    Log.message("MASTER is " + ConfigDB.getMaster());
    
    if (ConfigDB.getHost() != null) {
      Log.message("HOST is "         + ConfigDB.getHost());
      Log.message("HTTP_PORT is "    + ConfigDB.getHTTPPort());
    }
    
    // FTP details are logged only when the FTP_SERVER value is exactly "ON".
    if (ConfigDB.getFTPServer().equals("ON")) {
      if (ConfigDB.getFTPHost() != null) Log.message("FTP_HOST is "  + ConfigDB.getFTPHost());
      Log.message("FTP_PORT is "     + ConfigDB.getFTPPort());
    }

    String email = ConfigDB.getAdminEMail();
    // ADMIN_EMAIL is required, and a missing value leads to the exit call. APPSERVER_EMAIL below
    // is optional, and a null value is logged as "null".
    if (email == null) {
      Log.error("option ADMIN_EMAIL has to be defined");
      SysUtil.exit();
    } else Log.message("ADMIN_EMAIL is "  + email);
      
    email = ConfigDB.getAppServerEMail();
    Log.message("APPSERVER_EMAIL is "  + email);
    
    // Only these four directories are checked, and none is created; the root and bin directories
    // are not tested here.
    testDirectory(ConfigDB.getSystemDir(), "SYSTEM_DIR");
    testDirectory(ConfigDB.getUserDir(), "USER_DIR");
    testDirectory(ConfigDB.getDataDir(), "DATA_DIR");
    testDirectory(ConfigDB.getTempDir(), "TEMP_DIR");
       
    Log.decNestLevel();
  }
  
  // -- start the AppServer

  public static void main(String[] args) {
    
    // set default exit status
    
    SysUtil.setExitStatus(3500);
    
    // test arguments and get option filename
    
    if (args.length == 0)
      options = "\\options\\appserver.opt";
    else if (args.length == 1) 
      options = "\\options\\" + args[0];
    else {
      // More than one argument is rejected; zero arguments picks the default option file name and
      // one argument names a file in the options directory.
      System.out.println("usage: geoshop <options>");
      SysUtil.exit();
    }
    
    // expand file path
    
    options = FileUtil.expandPath(options);
    // expandPath resolves the relative backslash path first, so "x.opt" is looked for as the
    // expanded form of \options\x.opt.
    if (!FileUtil.fileExists(options)) {
      System.out.println("unable to find option file " + options);
      SysUtil.exit();
    }

    // initialize the option list
    
    if (!ConfigDB.initialize(options)) {
      System.out.println("unable to load option file " + options);
      SysUtil.exit();
    }

    // open logger for AppServer
    
    FileLogger appServerLogger = new FileLogger();
    // Failing to open the log file leads to the exit call before Log gets a logger.
    // setProxyParameters runs after setLogger because it writes through Log.
    if (!appServerLogger.open()) SysUtil.exit();
    appServerLogger.setModule("APP");
    Log.setLogger(appServerLogger);
    
    // setup proxy parameters
    
    setProxyParameters();

    // server initialization
    
    try {
      
      // initialize JDBC 
       
      JdbcProxy.initialize();
      registerShutdown();

      // start the services
      
      host = ConfigDB.getHost();
      Log.message("starting " + APPLI + " on host " + host + " ...");
      
      // This level is not closed by a matching decNestLevel; the setNestLevel(0) call near the end
      // of start-up resets it.
      Log.incNestLevel();
      
      // initialize DNS proxy
      
      DNSProxy.initialize();
      
      // test environment
      
      Log.message("testing environment ...");
      // Runs after DNSProxy.initialize and before ModuleDB.initialize, so a missing directory or
      // ADMIN_EMAIL is caught before any module starts.
      testEnvironment();

      // initialize modules
      
      ModuleDB.initialize();

      Log.message("starting network services ...");
      Log.incNestLevel();
      
      // initialize and start HTTP- and FTP-Server
      
      if (!HTTPServer.start()) {
        // A failed HTTP start is fatal, while a failed FTP start below is only logged.
        Log.syserr("unable to start HTTP Server on Port " + ConfigDB.getHTTPPort());
        SysUtil.exit();
      }
      
      // The && short-circuit means FTPServer.start is never called unless FTP_SERVER is "ON".
      if (ConfigDB.getFTPServer().equals("ON") && !FTPServer.start()) {
        Log.syserr("unable to start FTP Server on Port " + ConfigDB.getFTPPort());
        // don't exit but run without FTP
      }
      
      Log.decNestLevel();
      Log.message("starting alive service ...");
      Log.incNestLevel();

      // initialize Alive
       
      Alive.start();

      Log.decNestLevel();
      Log.message("starting gc process ...");
      Log.incNestLevel();
      
      // initialize and start GC
      
      GC.start();
      
      Log.decNestLevel();
      
      // start statistics logger
      
      Statistics.initialize();
      
      // start Broadcast Listener
      if (ConfigDB.getOptionNVL("AppServer", "BROADCAST_LISTENER", "OFF").equals("ON")) {
        // The broadcast listener starts only when the AppServer option BROADCAST_LISTENER is "ON";
        // a missing option counts as "OFF".
        Log.message("starting broadcast listener ...");
        Log.incNestLevel();
        BroadcastListener.start();
        Log.decNestLevel();
      }

      // end of init section
      
      Log.setNestLevel(0);
      // Reached only if every step above ran without an exception. An exception skips the
      // remaining steps, is logged by the catch below, and main still goes on to the terminate
      // listener.
      Log.message(APPLI + " started on host " + host + ".");
    
    } catch (Exception e) {
      
      // an error occurred somewhere in the initialization
      
      Log.syserr(e.toString(), e);
    }
    
    // set exit status for running AppServer
    
    SysUtil.setExitStatus(3501);

    // start terminate listener
    
    listenForTerminate();
    
    // The Patcher starts last, after the terminate listener, and only when a patch source is
    // configured.
    if (ConfigDB.getPatchSource() != null) Patcher.start();
  }
}
