/*
 * Starts the application server from an option file and keeps it running: main loads the options,
 * installs the file logger, sets JVM proxy properties, then in order starts database access, the
 * shutdown hook, the DNS proxy, the environment checks, the modules, the HTTP and optional FTP
 * servers, the alive loop, the gc process, statistics and the optional broadcast listener. Failed
 * checks before the try block, and the checks inside it, call SysUtil.exit; an exception thrown
 * inside the try block is only logged. ThisAppServer is the AppServer handed out by getAppServer,
 * and each of its methods forwards to a static registry such as ConfigDB, ServerDB, HttpDB,
 * ModuleDB or Monitor, so it holds no state. After startup, standard input is watched for a
 * TERMINATE line.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
<p>App Server main program</p>
 */

public class AppServerMain {

    /**
     * Name and version are joined into APPLI, which appears in the start messages.
     */
    public static final String AppliName = "AppServer";
    public static final String AppliVersion = "2025.0a";
    public static final String APPLI = AppliName + " " + AppliVersion;
    /**
     * JVM data model from the sun.arch.data.model property, logged as the bit width; null when the
     * JVM does not set that property.
     */
    public static final String Architecture = System.getProperty("sun.arch.data.model");
    /**
     * Set from ConfigDB.getHost() in main and used only for the two start messages.
     */
    private static String host = "";
    /**
     * Path of the option file after expansion; main fills it and testEnvironment prints it.
     */
    private static String options = "";


    /**
     * Registered only after the logger and the database log are open, so an exit before that point
     * does not run ModuleDB.terminate.
     */
    private static void registerShutdown() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Log.message("processing shutdown request ...");
                ModuleDB.terminate();
                Log.message("server stopped.");
            }
        });
    }


    /**
     * Reads standard input on a thread of its own; a line exactly equal to TERMINATE ends the
     * server through SysUtil.exit, and any other line is ignored. Any exception while reading ends
     * the listener without a message.
     */
    private static void listenForTerminate() {
        Thread t = new Thread() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    while (true) {
                        String command = in.readLine();
                        if (command.equals("TERMINATE")) SysUtil.exit();
                    }
                } catch (Exception e) {}
            }
        };
        t.start();
    }


    /**
     * Maps option values onto the JVM networking system properties. An HTTP proxy takes
     * precedence: the SOCKS options are read only when PROXY_HOST is unset. Example:
     * PROXY_HOST=proxy and PROXY_PORT=8080 give http.proxyHost and https.proxyHost of proxy and
     * both proxyPort properties of 8080.
     */
    static void setProxyParameters() {
        String proxyHost = ConfigDB.getOption("PROXY_HOST");
        String socksProxyHost = ConfigDB.getOption("SOCKS_PROXY_HOST");
        if (proxyHost != null) {
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", proxyHost);
            System.setProperty("https.proxyHost", proxyHost);
            String proxyNonHosts = ConfigDB.getProxyNonHosts();
            System.setProperty("http.nonProxyHosts", proxyNonHosts);
            System.setProperty("https.nonProxyHosts", proxyNonHosts);
            String proxyPort = ConfigDB.getOption("PROXY_PORT");
            // Without a port the method returns here, so proxy type, authenticator and log lines
            // are skipped while host and non-proxy hosts stay set.
            if (proxyPort == null) return;
            System.setProperty("http.proxyPort", proxyPort);
            System.setProperty("https.proxyPort", proxyPort);
            String proxyType = ConfigDB.getOption("PROXY_TYPE");
            if (proxyType != null) System.setProperty("http.proxyType", proxyType);
            // The default Authenticator is installed only when PROXY_USER is set; a missing
            // PROXY_PASSWORD is passed as an empty string.
            if (ConfigDB.getOption("PROXY_USER") != null)
                Authenticator.setDefault(new HTTPAuthenticator(ConfigDB.getOptionNVL("PROXY_USER", ""), ConfigDB.getOptionNVL("PROXY_PASSWORD", "")));
            Log.message("http/https proxy server is "+proxyHost+":"+proxyPort);
            Log.message("nonProxyHosts are "+proxyNonHosts);
        } else if (socksProxyHost != null) {
            System.setProperty("proxySet", "true");
            System.setProperty("socksProxyHost", socksProxyHost);
            String socksProxyPort = ConfigDB.getOption("SOCKS_PROXY_PORT");
            // Same early return for SOCKS: without a port, user and password are never set.
            if (socksProxyPort == null) return;
            System.setProperty("socksProxyPort", socksProxyPort);
            Log.message("socks proxy server is "+socksProxyHost+":"+socksProxyPort);
            String socksProxyUser = ConfigDB.getOption("SOCKS_PROXY_USER");
            // The SOCKS password is set only together with a user.
            if (socksProxyUser != null) {
                System.setProperty("java.net.socks.username", socksProxyUser);
                String socksProxyPassword = ConfigDB.getOption("SOCKS_PROXY_PASSWORD");
                if (socksProxyPassword != null)
                    System.setProperty("java.net.socks.password", socksProxyPassword);
            }
        }

    }


/**
Implementation of the AppServer interface giving access to appserver functions
 */
    static class ThisAppServer implements AppServer {

        /**
         * Each call returns a new FileLogger tagged with the given module name; nothing is cached
         * between calls.
         */
        public Logger getLogger(String module) {
            FileLogger log = new FileLogger(); log.setModule(module); return log;
        }


        public Vector getLogTail() {
            return Log.getLogger().getLogTail();
        }


        public String getOption(String module, String option) {
            return ConfigDB.getOption(module, option);
        }


        public Hashtable getOptions() {
            return ConfigDB.getOptions();
        }


        public Hashtable getOptions(String module) {
            return ConfigDB.getOptions(module);
        }


        public void setOption(String module, String option, String value) {
            ConfigDB.setOption(module, option, value);
        }


        /**
         * Copies the entries into a Map sized for them and passes it to ConfigDB.setOptions, so
         * both overloads end in the same call; each key is cast to String, so a non-String key
         * throws ClassCastException.
         */
        public void setOptions(Hashtable options) {
            Map m = new ch.tormelia.util.Map(options.size());
            Enumeration e = options.keys(); while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                m.put(key, options.get(key));
            }
            ConfigDB.setOptions(m);
        }


        public void setOptions(Map options) {
            ConfigDB.setOptions(options);
        }


        public String getOptionNVL(String module, String option, String nvl) {
            return ConfigDB.getOptionNVL(module, option, nvl);
        }


        public Hashtable getService(String service, String server, long size) {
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


        public Vector getServers(String module) {
            return ServerDB.getServers(module);
        }


        public void registerHttpGETServer(RequestServer rs, String url) {
            HttpDB.registerGETServer(rs, url);
        }


        /**
         * Registers rs with HttpDB for POST requests on url; WMSAdapter.init calls this once for
         * each configured model name.
         */
        public void registerHttpPOSTServer(RequestServer rs, String url) {
            HttpDB.registerPOSTServer(rs, url);
        }


        public String getRootDir() {
            return ConfigDB.getRootDir();
        }


        public String getSystemDir() {
            return ConfigDB.getSystemDir();
        }


        public String getBinDir() {
            return ConfigDB.getBinDir();
        }


        public String getICSCommand() {
            return ConfigDB.getICSCommand();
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


        public String getHost()  {
            return ConfigDB.getHost();
        }


        public boolean sendEMail(String dest, String subject, String file) {
            return EMail.send(dest, subject, file);
        }


        public boolean sendEMail(String dest, String subject, String file, Vector attach) {
            return EMail.send(dest, subject, file, attach);
        }


        public boolean sendEMail(String dest, String cc, String subject, String file, Vector attach) {
            return EMail.send(dest, cc, subject, file, attach);
        }


        public boolean sendEMail(String dest, String cc, String subject, String file, Vector attach, String job) {
            return EMail.send(dest, cc, subject, file, attach, job);
        }


        public String getServerURLByName(String name) {
            return ServerDB.getServerURLByName(name);
        }


        public String getServerNameByURL(String url) {
            return ServerDB.getServerNameByURL(url);
        }


        public String getMappedPathByURL(String url, String path) {
            return ServerDB.getMappedPathByURL(url, path);
        }


        public String getAppliName() {
            return ConfigDB.getAppliName();
        }


        public Hashtable getModuleVersions() {
            return ModuleDB.getVersions();
        }


        public void registerUrl(String url, String path) {
            GETRequestHandler.registerUrl(url, path);
        }


        public void unregisterUrl(String url) {
            GETRequestHandler.unregisterUrl(url);
        }


        public void logStatistics(String module, String tag, String data) {
            Statistics.log(module, tag, data);
        }


        public void setMonitorValue(String name, String value) {
            Monitor.setValue(name, value);
        }

    
        public String getMonitorValue(String name) {
            return Monitor.getValue(name);
        }

    
        public ch.tormelia.util.Map getMonitorValues() {
            return Monitor.getValues();
        }

    }


    /**
     * Returns a fresh ThisAppServer on each call; as it has no fields, all instances behave the
     * same.
     */
    public static AppServer getAppServer() {
        return new ThisAppServer();
    }


    /**
     * Startup check that exits when the path is null, is not a directory, or is not writable while
     * the server is not read-only; in read-only mode an unwritable directory is accepted.
     */
    private static void testDirectory(String dir, String message) {
        if (dir==null) {
            Log.syserr(message+" is null"); SysUtil.exit();
        }
        File f = new File(dir); if (!f.isDirectory()) {
            Log.syserr("directory "+dir+" not found."); SysUtil.exit();
        }
        if (!ConfigDB.readOnly() && !f.canWrite()) {
            Log.error("directory "+dir+" is write protected"); SysUtil.exit();
        }
        Log.message(message+" is "+dir);
    }


    /**
     * Like testDirectory, but a missing path is created with File.mkdir, which makes only the last
     * level, so a missing parent directory also ends in exit.
     */
    private static void testOrCreateDirectory(String dir, String message) {
        if (dir==null) {
            Log.syserr(message+" is null"); SysUtil.exit();
        }
        File f = new File(dir); if (!f.exists()) {
            if (f.mkdir())
                 Log.message("directory "+dir+" created.");
            else {Log.syserr("unable to create directory "+dir+"."); SysUtil.exit();}
        }
        if (!ConfigDB.readOnly() && !f.canWrite()) {
            Log.error("directory "+dir+" is write protected"); SysUtil.exit();
        }
        Log.message(message+" is "+dir);
    }


    /**
     * Logs the runtime and configuration values one nesting level deeper, requires ADMIN_EMAIL,
     * and checks the four working directories; any failed requirement exits.
     */
    private static void testEnvironment() {
        Log.incNestLevel();

        Log.message("java.version is "+System.getProperty("java.version")+", "+Architecture+"bit");
        Log.message("java.home is "+System.getProperty("java.home"));
        Log.message("java.class.path is "+System.getProperty("java.class.path"));
        Log.message("option file is "+options);
        Log.message("APPLI_NAME is "+ConfigDB.getAppliName());
        Log.message("SERVER_NAME is "+ConfigDB.getServerName());
        Log.message("MASTER is "+ConfigDB.getMaster());
        if (ConfigDB.getHost()!=null) {
            Log.message("HOST is "+ConfigDB.getHost());
            Log.message("HTTP_PORT is "+ConfigDB.getHTTPPort());
        }
        // FTP host and port are shown only when the FTP server option is ON; the host line is
        // skipped when no FTP host is configured.
        if (ConfigDB.getFTPServer().equals("ON")) {
            if (ConfigDB.getFTPHost()!=null)
                Log.message("FTP_HOST is "+ConfigDB.getFTPHost());
            Log.message("FTP_PORT is "+ConfigDB.getFTPPort());
        }
        String adminEMail = ConfigDB.getAdminEMail();
        if (adminEMail == null) {
            Log.error("option ADMIN_EMAIL has to be defined");
            SysUtil.exit();
        } else
            Log.message("ADMIN_EMAIL is "+adminEMail);
        String appServerEMail = ConfigDB.getAppServerEMail();
        Log.message("APPSERVER_EMAIL is "+appServerEMail);

        // SYSTEM_DIR, USER_DIR, DATA_DIR and TEMP_DIR must already exist; none of them is created
        // here.
        testDirectory(ConfigDB.getSystemDir(), "SYSTEM_DIR");
        testDirectory(ConfigDB.getUserDir(), "USER_DIR");
        testDirectory(ConfigDB.getDataDir(), "DATA_DIR");
        testDirectory(ConfigDB.getTempDir(), "TEMP_DIR");
        Log.decNestLevel();
    }


    /**
     * The argument is a file name under /options/, expanded by FileUtil.expandPath: no argument
     * selects appserver.opt, one argument names the file, and more arguments print the usage text
     * and exit.
     */
    public static void main(String[] args) {
        SysUtil.setExitStatus(3500);
        if (args.length==0)
            options = "/options/appserver.opt";
        else if (args.length==1)
            options = "/options/"+args[0];
        else {
            System.out.println("usage: geoshop <options>");
            SysUtil.exit();
        }
        options = FileUtil.expandPath(options);
        if (!FileUtil.fileExists(options)) {
            System.out.println("unable to find option file "+options);
            SysUtil.exit();
        }
        // The options must load before anything else, since the logger, the proxy settings and
        // every later check read ConfigDB.
        if (!ConfigDB.initialize(options)) {
            System.out.println("unable to load option file "+options);
            SysUtil.exit();
        }
        // From here on Log writes through this file logger tagged APP; if the logger cannot open,
        // the server exits before any further step.
        FileLogger log = new FileLogger();
        if (!log.open()) SysUtil.exit();
        log.setModule("APP");
        Log.setLogger(log);
        // Proxy properties are set before the database, DNS proxy and modules are initialized, so
        // connections opened by them are made after the properties exist.
        setProxyParameters();
        // An exception anywhere in this block is logged with its stack trace; services started
        // before it keep running and main still reaches the terminate listener.
        try {
            JdbcProxy.initialize();
            // The database log is opened only after JdbcProxy is initialized.
            log.openDB();
            registerShutdown();
            host = ConfigDB.getHost();
            Log.message("starting "+APPLI+" on host "+host+" ...");
            Log.incNestLevel();
            DNSProxy.initialize();
            Log.message("testing environment ...");
            testEnvironment();
            ModuleDB.initialize();
            Log.message("starting network services ...");
            Log.incNestLevel();
            // The HTTP server is required and its failure exits; a failing FTP server below is
            // only logged.
            if (!HTTPServer.start()) {
                SysUtil.exit();
            }
            if (ConfigDB.getFTPServer().equals("ON")) {
                if (!FTPServer.start()) {
                    Log.syserr("unable to start FTP Server on Port "+ConfigDB.getFTPPort());
                }
            }
            Log.decNestLevel();
            Log.message("starting alive service ...");
            Log.incNestLevel();
            Alive.start();
            Log.decNestLevel();
            Log.message("starting gc process ...");
            Log.incNestLevel();
            GC.start();
            Log.decNestLevel();
            Statistics.initialize();
            // The broadcast listener starts only when option BROADCAST_LISTENER of module
            // AppServer is ON.
            if (ConfigDB.getOptionNVL("AppServer", "BROADCAST_LISTENER", "OFF").equals("ON")) {
                Log.message("starting broadcast listener ...");
                Log.incNestLevel();
                BroadcastListener.start();
                Log.decNestLevel();
            }
            // Nesting goes back to zero so the final start message is not indented.
            Log.setNestLevel(0);
            Log.message(APPLI+" started on host "+host+".");
        } catch (Exception e) {Log.syserr(e.toString(), e);}

        // Set after the startup block whether it completed or was cut short by a logged exception.
        SysUtil.setExitStatus(3501);
        // The listener thread is not a daemon, so the JVM keeps running after main returns.
        listenForTerminate();
        // Patcher starts only when a patch source is configured.
        if (ConfigDB.getPatchSource()!=null) Patcher.start();
    }

}
