/*
 * Serves one HTTP GET request. executeRequest first looks for an in-process RequestServer
 * registered for the URL, then the monitor page, and otherwise resolves the URL to a local path
 * through getResource. getResource decodes the URL, refuses segments made only of dots, maps the
 * URL's prefix through urlMap or the WebServer options (falling back to "www/"), and then either
 * runs a .igs script on an external igs server or opens the file. Both routes leave
 * requestedResource, fileLength, httpStatus and igsMimeType set on the instance, and
 * executeRequest uses them to write the header and then stream the body. A script run works in a
 * temp directory, which executeRequest deletes at the end unless it is the shared one.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.AppServerMain;
import ch.tormelia.appserver.HttpDB;
import ch.tormelia.appserver.Monitor;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.HttpRequest;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.CgiUtil;
import ch.tormelia.util.Map;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class GETRequestHandler implements HTTPRequestHandler {

    /**
     * Shared by all handlers; supplies free igs servers, the AppServer options and the URL-to-path
     * mapping for option values.
     */
    private static AppServer app = AppServerMain.getAppServer();
    private static Random r = new Random();
    private static URLDecoder urlDecoder = new URLDecoder();

    /**
     * Request values keyed by name; this class reads "URL", "Query-String", "Content-Length" (or
     * its lowercase form) and "Remote-Host", and the whole table is also passed to scripts as
     * options.
     */
    private Hashtable env;
    private InputStream in;
    private OutputStream out;
    /**
     * Opened by getFile or executeScript and closed by sendFile.
     */
    private InputStream requestedResource;
    private String url;
    /**
     * Byte count announced in Content-Length and copied by sendFile, so it must match the stream
     * opened into requestedResource.
     */
    private long fileLength;
    /**
     * Stays null unless executeScript runs; executeRequest deletes it at the end when it differs
     * from the shared temp dir.
     */
    private String tempDir;
    /**
     * Only reaches the Content-Type header when the resolved name ends in .igs; otherwise the
     * extension table in HTTPMessage decides.
     */
    private String igsMimeType = "text/xml";
    private int httpStatus = HTTPMessage.scOK;
    /**
     * URL prefix to path, checked before the WebServer options; static, so registrations affect
     * every request.
     */
    public static Map urlMap = new Map(10);

    public static void registerUrl(String url, String path) {
        urlMap.put(url, path);
    }
    public static void unregisterUrl(String url) {
        urlMap.remove(url);
    }

    private GETRequestHandler() {
    }

    public GETRequestHandler (Hashtable env, InputStream in, OutputStream out) {
        this.env = env;
        this.in = in;
        this.out = out;
    }

    /**
     * Yields an empty Map when the request has no query string, so callers can merge or pass it
     * without a null check.
     */
    private Map parseQueryParams() {

        String qstring = (String)this.env.get("Query-String");
        if (qstring == null) {
            return new Map(0);
        }

        return CgiUtil.parseQueryString(qstring);

    }

    private void setFileLength(String url) {

        // File.length gives 0 for a missing file, so a missing file leads to an empty body.
        this.fileLength = new File(url).length();

    }

    /**
     * If the path does not exist and HTTP_DEFAULT is set, the default file is served in its place.
     * If opening fails and the name ends in .jar, the file is looked up in the bin dir by its last
     * "/" segment, e.g. "www/lib/x.jar" becomes binDir + "/x.jar". A name with no "/" makes
     * substring(-1) throw, which returns false.
     */
    private boolean getFile() {

        try {

            if (!FileUtil.fileExists(this.url) && ConfigDB.getOption("HTTP_DEFAULT") != null) {
                this.url = FileUtil.expandPath(ConfigDB.getOption("HTTP_DEFAULT"));
            }

            this.requestedResource = new DataInputStream(
                new BufferedInputStream(
                     new FileInputStream(
                         this.url
                     )
                )
            );
            setFileLength(this.url);
            return true;
        } catch (FileNotFoundException e) {
            try {
                if (this.url.toLowerCase().endsWith(".jar")) {
                    this.url = ConfigDB.getBinDir() +
                        this.url.substring(
                            this.url.lastIndexOf("/")
                        );

                    this.requestedResource = new DataInputStream(
                        new BufferedInputStream(
                             new FileInputStream(
                                 this.url
                             )
                        )
                    );
                    setFileLength(this.url);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ee) {
                return false;
            }
        } catch (IOException e) {
            Log.error("file " + url + " not found", e);
            return false;
        }

    }

    /**
     * Copies every entry of in into out, so later merges overwrite earlier keys; a null table on
     * either side makes this a no-op.
     */
    public void mergeHashtables(Hashtable out, Hashtable in) {
        if (out == null) return;
        if (in == null) return;
        Enumeration e = in.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            out.put(key, in.get(key));
        }
    }

    /**
     * Writes one line per option as "name value" ending in CRLF, or just "name" when the value is
     * empty. Each value is first passed through getMappedPathByURL for the chosen server. optfile
     * and temp_dir are added first so they appear in the file too.
     */
    private boolean createOptionFile(String server_url, Hashtable options) {

        String optfile = this.tempDir + "\\igs.opt";
        options.put("optfile", optfile);
        options.put("temp_dir", this.tempDir);
        try {
            FileOutputStream f = new FileOutputStream(optfile);
            Enumeration e = options.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                // one line an option: line breaks in a name or value become spaces
                String value = app.getMappedPathByURL(server_url, (String)options.get(name)).trim().replaceAll("[\r\n]+", " ");
                f.write(name.replaceAll("[\r\n]+", " ").getBytes());
                if (value != null && !value.equals("")) {
                    f.write((" " + value).getBytes());
                }
                f.write("\r\n".getBytes());
            }
            f.close();
            return true;
        } catch (Exception e) {
            Log.error("unable to create option file " + optfile, e);
            return false;
        }

    }

    /**
     * A non-numeric length throws NumberFormatException out of this method, which executeScript's
     * catch turns into a failed request. A missing or zero length writes no file and leaves
     * "input" unset.
     */
    private void saveIgsInput(String tempDir, Hashtable options) {

        String cl = "Content-Length";

        if (this.env.get(cl) == null) {
            cl = cl.toLowerCase();
            if (this.env.get(cl) == null) {
                return;
            }
        }

        int content_length = Integer.parseInt((String)this.env.get(cl));

        if (content_length == 0) {
            return;
        }

        String igsin = tempDir + "\\igs_input.dat";
        try {
            int l = 2000000;
            byte[] buffer = new byte[l];
            int r;
            FileOutputStream body = new FileOutputStream(igsin);
            // Reads at most 2,000,000 bytes a pass and shrinks the last read to what is left: for
            // 4,500,000 bytes the limits are 2,000,000, 2,000,000, then 500,000; a shorter read
            // only advances i by what arrived.
            for (int i = 0; i < content_length; i += r) {
                if (content_length - i < l) {
                    l = content_length - i;
                }
                r = this.in.read(buffer, 0, l);
                if (r < 0) break;   // the body is shorter than its Content-Length
                body.write(buffer, 0, r);
                body.flush();
            }
            body.flush();
            body.close();
            // Set only when the copy finishes without an exception, so the script sees "input"
            // only for a complete file.
            options.put("input", igsin);
        } catch (Exception e) {
            Log.error("unable to write input file " + igsin, e);
        }

    }

    /**
     * Runs the .igs script at this.url on a free igs server and points requestedResource at the
     * script's output, or at its log when there is no output. Returns false when no server is
     * free, when the call fails with no log written, or on any exception; each of these ends in a
     * 404.
     */
    private boolean executeScript() {

        try {
            String service = "igs";

            //
            // find free server
            //
            String server = app.getFreeServer(service, 0L);
            if (server == null) return false;

            //
            // set temp_dir and log
            //

            if (ConfigDB.getOptionNVL(null, "IGS_DEBUG", "OFF").equals("ON")) {
                this.tempDir = ConfigDB.getTempDir();
            } else {
                this.tempDir = FileUtil.createTempDir();
            }
            String logfile = this.tempDir + "\\igs.log";
            String igs_output = this.tempDir + "\\igs_output.dat";
            String igs_mime_type = tempDir + "\\igs_mime_type.dat";
            String igs_http_status = tempDir + "\\igs_http_status.dat";
            //
            // translate script name
            //
            String script = this.url.replace('/','\\');

            //
            // clean up old files (debug mode uses the shared temp dir)
            //
            if (ConfigDB.getOptionNVL(null, "IGS_DEBUG", "OFF").equals("ON")) {
                FileUtil.deleteFile(logfile);
                FileUtil.deleteFile(igs_output);
                FileUtil.deleteFile(igs_mime_type);
                FileUtil.deleteFile(igs_http_status);
            }

            Map options = new Map(100);
            // the server's options come last: no query parameter or header replaces them
            mergeHashtables(options, this.env);
            mergeHashtables(options, parseQueryParams());
            mergeHashtables(options, app.getOptions("AppServer"));
            // These keys are put after all merges, so they win over headers, query parameters and
            // server options alike.
            options.put("cgi", "");
            options.put("silent", "");
            options.put("success", "3501");
            options.put("system_dir", ConfigDB.getSystemDir());
            options.put("user_dir", ConfigDB.getUserDir());
            options.put("data_dir", ConfigDB.getDataDir());
            options.put("script", script);
            options.put("log", logfile);
            options.put("output", igs_output);
            options.put("mime_type", igs_mime_type);
            options.put("http_status", igs_http_status);

            //
            // save input
            //
            saveIgsInput(this.tempDir, options);

            //
            // create option file for igs
            //
            createOptionFile(server, options);

            //
            // execute script
            //

            int rc = new ClientSession(server).executeService(service, options);

            // A nonzero return code still returns true when the log exists; the log is then
            // usually served as the response body.
            if (rc != 0) {
                // copy log file to static temp dir if it hasn't been already
                if (!this.tempDir.equals(ConfigDB.getTempDir())) {
                    FileUtil.copyFile(logfile, ConfigDB.getTempDir());
                }
                // check if igs has written log file
                if (!FileUtil.fileExists(logfile)) return false;
            }

            //
            // get mime type
            //

            if (FileUtil.fileExists(igs_mime_type)) {
                // The file holds a serialized String; a null object keeps the text/xml default.
                String mime_type = (String)SerialInputStream.loadObject(igs_mime_type);
                if (mime_type != null) {
                    this.igsMimeType = mime_type;
                }
            }

            //
            // get http status
            //

            if (FileUtil.fileExists(igs_http_status)) {
                // Anything but an Integer here throws ClassCastException, which the catch below
                // turns into false.
                this.httpStatus = ((Integer)SerialInputStream.loadObject(igs_http_status)).intValue();
            }

            //
            // set return file
            //

            if (FileUtil.fileExists(igs_output)) {
                // file from server
                this.requestedResource = new DataInputStream(
                    new BufferedInputStream(
                        new FileInputStream(
                            igs_output
                        )
                    )
                );
                // Output written by the script wins; the log file is the body only when no output
                // file exists.
                setFileLength(igs_output);
            } else {
                // log file
                this.requestedResource = new DataInputStream(
                    new BufferedInputStream(
                        new FileInputStream(
                            logfile
                        )
                    )
                );
                setFileLength(logfile);
            }

            return true;

        } catch (Exception e) {
            Log.error("unable to execute script " + this.url, e);
            return false;
        }
    }

    /**
     * Returns true only after a stream has been opened into requestedResource; the first matching
     * prefix the enumeration yields decides the path.
     */
    private boolean getResource() {

        try {

            // Cleared so that a plain file request leaves executeRequest no directory to delete.
            this.tempDir = null;
            //
            // decode url
            //
            this.url = URLDecoder.decode(url, "UTF-8");
            if (hasParentSegment(this.url)) {
                return false;
            }

            boolean found = false;

            //
            // compare url with mapping table
            //
            Enumeration e = urlMap.keys();
            while (e.hasMoreElements()) {
                String path = (String)e.nextElement();
                if (!this.url.startsWith(path)) continue;
                // Example: key "docs" to "manual" with url "docs/a.html" gives "manual/a.html",
                // which becomes rootDir + "\manual/a.html" when that file exists, otherwise stays
                // relative. The match is plain startsWith, so "docs" also matches "docsx/b.html".
                String f = (String)urlMap.get(path) + this.url.substring(path.length());
                if (FileUtil.fileExists(ConfigDB.getRootDir() + "\\" + f)) {
                    this.url = ConfigDB.getRootDir() + "\\" + f;
                } else {
                    this.url = f;
                }
                found = true;
                break;
            }

            //
            // compare url with web server mapping table
            //
            if (!found) {
                // Consulted only when no urlMap key matched, using the same prefix and root-dir
                // rule.
                Hashtable ws = ConfigDB.getLocalOptions("WebServer");
                e = ws.keys();
                while (e.hasMoreElements()) {
                    String path = (String)e.nextElement();
                    if (!this.url.startsWith(path)) continue;
                    String f = (String)ws.get(path) + this.url.substring(path.length());
                    if (FileUtil.fileExists(ConfigDB.getRootDir() + "\\" + f)) {
                        this.url = ConfigDB.getRootDir() + "\\" + f;
                    } else {
                        this.url = f;
                    }
                    found = true;
                    break;
                }
            }
            //
            // set prefix
            //
            if (!found) {
                this.url = FileUtil.expandPath("www/" + this.url);
            }

            //
            // igs support
            //
            if (this.url.toLowerCase().endsWith(".igs")) {
                return executeScript();
            }

            //
            // anything else
            //
            return getFile();
        } catch (Exception e) {
            Log.error("Exception in GETRequestHandler::getResource",e);
            return false;
        }

    }

    /**
     * A segment counts when, after trimming, it has two or more characters and all are dots:
     * "a/../b" and "a/.../b" give true, while "a/./b" and "a/..x/b" give false. Both "/" and "\"
     * separate segments.
     */
    private static boolean hasParentSegment(String path) {
        String[] parts = path.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.replace('.', ' ').trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false on a write error; callers here ignore the result.
     */
    private boolean sendMessage(String message) {

         // send message
        try {
            this.out.write(message.getBytes());
            this.out.flush();
            return true;
        } catch (IOException e) {
            Log.error("Exception in ClientRequest::sendMessage: " + e);
            return false;
        }

    }

    /**
     * Copies the stream to the client in 200,000-byte reads until fileLength bytes are sent, e.g.
     * 450,000 bytes take reads of up to 200,000, 200,000 and 50,000. The stream is closed whether
     * the copy succeeds or fails.
     */
    private boolean sendFile() {

        try {

            // 200K buffer size
            int buffersize = 200000;
            byte[] buffer = new byte[buffersize];
            long bytes_sent = 0;
            int bytes_read;
            while (bytes_sent < this.fileLength) {
               bytes_read = this.requestedResource.read(buffer, 0, buffersize);
               this.out.write(buffer, 0, bytes_read);
               bytes_sent += bytes_read;
            }
            this.out.flush();
            buffer = null;
            this.requestedResource.close();
            return true;

        } catch (IOException e) {
            try {
               this.requestedResource.close();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    public void executeRequest() {

        this.url = (String)this.env.get("URL");

        // With no URL, a complete 404 response with its HTML body is written.
        if (this.url == null) {
            HTTPMessage.writeResponseHeader(this.out, HTTPMessage.scNotFound);
            return;
        }

        // is it a registered url (inprocess)
        RequestServer rs = HttpDB.getGETServer(this.url);
        // A registered server writes its own response to out; only when it throws or records an
        // error does this code send the error text as a 200 response.
        if (rs != null) {
            Request r = new HttpRequest();
            r.setService(this.url);
            r.setPort(this.url);
            this.env.put("SERVER_SOFTWARE", "AppServer 1.11a"); // server version
            r.setEnv(this.env);
            r.setParams(parseQueryParams());
            r.setOutputStream(this.out);
            try {
                rs.execute(r);
            } catch (Exception e) {
                Log.error("server error (get)",e);
                // Recording the exception as an error makes the check below send its text to the
                // client.
                r.setError(HTTPServer.SERVER_ERROR, e.toString());
            }
            if (r.getErrorId() != 0) {
                String error = r.getErrorMessage();
                HTTPMessage.writeResponseHeader(
                    this.out,
                    200,
                    this.url,
                    error.length(),
                    this.igsMimeType
                );
                sendMessage(error);
            }
            return;
        }

        // otherwise serve the monitor, a file or an igs script
        while (this.url.startsWith("../")) this.url = this.url.substring(3);
        // The leading "/" is removed so urlMap and WebServer prefixes match without it and "www/"
        // + url forms a relative path.
        if (this.url.startsWith("/")) this.url = this.url.substring(1);
        Log.debug("GET");
        Log.debug("   from: " + this.env.get("Remote-Host"));
        Log.debug("   file: " + this.url);
        // Only when the monitor is switched on; otherwise "monitor" is resolved like any other
        // path.
        if (
            this.url.equals("monitor") &&
            ConfigDB.getMonitor()
        ) {
            String values = "";
            Map vals = Monitor.getValues();
            Enumeration e = vals.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = (String)vals.get(name);
                // One "name=[value]" line per entry, each ending in CRLF.
                values += name + "=[" + value + "]\r\n";
            }
            HTTPMessage.writeResponseHeader(this.out, HTTPMessage.scOK, this.url, values.length(), "text");
            sendMessage(values);
            Log.debug("done.");
        } else
        if (getResource()) {
            Log.debug("   local : " + this.url);
            HTTPMessage.writeResponseHeader(
                this.out,
                this.httpStatus,
                this.url,
                this.fileLength,
                this.igsMimeType
            );
            sendFile();
            Log.debug("done.");
        } else {
            Log.debug("   local : " + this.url);
            // Every failure in getResource, including a refused dot segment or a failed script, is
            // reported as 404.
            HTTPMessage.writeResponseHeader(this.out, HTTPMessage.scNotFound);
            Log.debug("not done.");
        }
        // Runs after the response is sent in the monitor, file and 404 branches; the in-process
        // branch returns earlier, before any temp dir exists.
        if (this.tempDir != null && !this.tempDir.equals(ConfigDB.getTempDir())) {
            FileUtil.deleteDirectory(this.tempDir);
        }


    }

}
