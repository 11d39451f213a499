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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Handler for HTTP GET requests.
  */
public class GETRequestHandler
    implements HTTPRequestHandler {

    private static AppServer app = AppServerMain.getAppServer();

    /** Random generator.
     */
    private static Random r = new Random();

    /** The HTTP environment variables.
      */
    private Hashtable env;

    /** My source input stream.
      */
    private InputStream in;

    /** My destination output stream.
      */
    private OutputStream out;

    /** The file that was requested.
      */
    private RandomAccessFile requestedResource;

    /** The URL of requested file.
      */
    private String url;

    /** The length of the file as sent to the client.
      */
    private long fileLength;

    /** Range of data to be sent.
      */
    private long rangeFrom, rangeTo;

    /** Last modified of the file as sent to the client.
      */
    private long lastModified;

    /** Temporary directory (for HTTP requests)
      */
    private String tempDir;

    /** The mime type of the igs output
      */
    private String igsMimeType = "text/xml";

    /** The http Status.
     */
    private int httpStatus = HTTPMessage.scOK;

    /** Mapped URLs.
      */
    public static Map urlMap    = new Map(10);

    public static void registerUrl(String url,String path) {
	urlMap.put(url, path);
    }

    public static void unregisterUrl(String url ) {
	urlMap.remove(url);
    }

    private GETRequestHandler() {
    }
    /** Object constructor.
      * @param env The HTTP environment variables.
      * @param in The source input stream.
      * @param out The destination output stream.
      */

    public GETRequestHandler(Hashtable env,
                              InputStream in,
                              OutputStream out) {

	this.env        = env;
	this.in         = in;
	this.out        = out;
    }

    /** Parse request query parameters into a hashtable.
     */
    private Map parseQueryParams() {
        String qstring = (String)env.get("Query-String");
        if(qstring==null)
            return new Map(0);
        return CgiUtil.parseQueryString(qstring);
    }

    /** Set the file properties from the given file path.
      */
    private void setFileProperties(String url) {

	File f= new File(url);

	fileLength = f.length();
	lastModified  = f.lastModified();

	// is there a range statement?

	String range = (String)env.get("Range");

	if(range != null && ConfigDB.getOptionNVL(null,"ACCEPT_RANGES","ON").equals("ON")) {
	    rangeFrom = Integer.parseInt(range.substring(6,range.indexOf("-")));
	    // an open range such as "bytes=5-" runs to the end of the file
	    String to = range.substring(range.indexOf("-")+1).trim();
	    rangeTo = to.equals("") ? fileLength - 1 : Integer.parseInt(to);
	}else{
	    rangeFrom = -1;
	    rangeTo   = -1;
	}
    }

    /** Open the requested file.
      * @return True if the file was successfully opened.
      */
    private boolean getFile() {
        try{
            if(!FileUtil.fileExists(url) && ConfigDB.getOption("HTTP_DEFAULT")!=null)
                url = FileUtil.expandPath(ConfigDB.getOption("HTTP_DEFAULT"));
            // the properties first, so that a bad Range header leaves no file open
            setFileProperties(url);
            requestedResource = new RandomAccessFile(url,"r");
            return true;
        }catch(FileNotFoundException e) {
            return false;
        }catch(IOException e) {
            Log.error("file "+url+" not found",e);
            return false;
        }
    }

    public void mergeHashtables(Hashtable out,Hashtable in) {

	if(out==null)
	    return;
	if(in==null)
	    return;

	Object key;

	for(Enumeration e = in.keys(); e.hasMoreElements(); ) {

	    key = e.nextElement();
	    out.put(key,in.get(key));
	}
    }

    private boolean createOptionFile(String server_url,Hashtable options) {

	String optfile = tempDir+"/igs.opt";

	options.put("optfile",optfile);
	options.put("temp_dir",tempDir);

	try{
	    FileOutputStream f=new FileOutputStream(optfile);

	    for(Enumeration e=options.keys(); e.hasMoreElements(); ) {

		// write the name
		String name =(String)e.nextElement();
		// one line an option: line breaks in a name or value become spaces
		String value=app.getMappedPathByURL(server_url,(String)options.get(name)).trim().replaceAll("[\r\n]+"," ");

		f.write(name.replaceAll("[\r\n]+"," ").getBytes());

		// write the value
		if(value!=null && !value.equals(""))
		    f.write(" ".concat(value).getBytes());

		// write a new line for the next option
		f.write("\r\n".getBytes());
	    }
	    f.close();

	} catch(Exception e) {
	    Log.error("unable to create option file "+optfile,e);
	    return false;
	};
	return true;
    }

    private void saveIgsInput(String tempDir,Hashtable options) {

	String cl="Content-Length";
	if(env.get(cl)==null) {
	    // fall back to the lower case header name
	    cl=cl.toLowerCase();
	    if(env.get(cl)==null)
		return;
	}
	int content_length = Integer.parseInt((String)env.get(cl));
	if (content_length == 0) {
	    // there is nothing to store
	    return;
	}

	String igsin=tempDir+"/igs_input.dat";
	FileOutputStream body;
	try{
	    int l=2000000;

	    byte[] buffer = new byte[l];
	    body=new FileOutputStream(igsin);


	    for(int i=0,r;i<content_length;i+=r) {

		if(content_length-i<l) l=content_length-i;
		r=in.read(buffer,0,l);
		if(r<0) break;	// the body is shorter than its Content-Length
		body.write(buffer,0,r);
		body.flush();
	    }
	    body.flush();
	    body.close();
	    options.put("input",igsin);
	    return;
	} catch(Exception e) {
	    Log.error("unable to write input file "+igsin,e);
	};
    }

    private boolean executeScript() {

	try{
	    String service="igs";

	    String server = app.getFreeServer(service,0L);

	    if(server==null) {
		return false;
	    }

	    if(ConfigDB.getOptionNVL(null,"IGS_DEBUG","OFF").equals("ON"))
		tempDir=ConfigDB.getTempDir();
	    else
		tempDir=FileUtil.createTempDir();

	    String logfile       = tempDir+"/igs.log";
	    String igs_output    = tempDir+"/igs_output.dat";
	    String igs_mime_type = tempDir+"/igs_mime_type.dat";
	    String igs_http_status = tempDir+"/igs_http_status.dat";
	    String script        = url.replace('\\','/');

	    if(ConfigDB.getOptionNVL(null,"IGS_DEBUG","OFF").equals("ON")) {

		FileUtil.deleteFile(logfile);
		FileUtil.deleteFile(igs_output);
		FileUtil.deleteFile(igs_mime_type);
		FileUtil.deleteFile(igs_http_status);
	    }

	    Map options = new Map(100);

	    // the server's options come last: no query parameter or header replaces them
	    mergeHashtables(options, env);
	    mergeHashtables(options, parseQueryParams());
	    mergeHashtables(options, app.getOptions("AppServer"));

	    options.put("cgi","");
	    options.put("silent","");
	    options.put("success","3501");

	    options.put("system_dir",ConfigDB.getSystemDir());
	    options.put("user_dir",  ConfigDB.getUserDir());
	    options.put("data_dir",  ConfigDB.getDataDir());

	    options.put("script",script);
	    options.put("log",logfile);
	    options.put("output",igs_output);
	    options.put("mime_type",igs_mime_type);
	    options.put("http_status",igs_http_status);

	    // store the request body as script input
	    saveIgsInput(tempDir,options);

	    createOptionFile(server,options);

	    ClientSession c = new ClientSession(server);

	    if(c.executeService(service,options)!=0) {

		if(!tempDir.equals(ConfigDB.getTempDir()))
		    FileUtil.copyFile(logfile,ConfigDB.getTempDir());

		if(!FileUtil.fileExists(logfile))
		    return false;
	    }

	    if(FileUtil.fileExists(igs_mime_type)) {
		String mime_type = (String)SerialInputStream.loadObject(igs_mime_type);
		if(mime_type != null) igsMimeType = mime_type;
	    }

	    if(FileUtil.fileExists(igs_http_status)) {
		httpStatus = ((Integer)SerialInputStream.loadObject(igs_http_status)).intValue();
	    }

	    if(FileUtil.fileExists(igs_output)) {

		requestedResource = new RandomAccessFile(igs_output,"r");
		setFileProperties(igs_output);

	    }else{

		requestedResource = new RandomAccessFile(logfile,"r");
		setFileProperties(logfile);
	    }

	}catch(Exception e){
	    Log.error("unable to execute script "+url,e);
	    return false;
	}

	return true;
    }

    /** Try to get the resource defined by the URL of our request.
      * @return True if the file was successfully opened.
      */
    private boolean getResource() {
        try {
            tempDir=null;
            url=URLDecoder.decode(url,"UTF-8");
            if(hasParentReference(url))
                return false;
            boolean found=false;
            for(Enumeration e = urlMap.keys(); e.hasMoreElements();) {
                String path = (String)e.nextElement();
                if(url.startsWith(path)) {
                    String f=(String)urlMap.get(path) + url.substring(path.length());
                    if(FileUtil.fileExists(ConfigDB.getRootDir()+"/"+f))
                        url=ConfigDB.getRootDir()+"/"+f;
                    else
                        url=f;
                    found=true;
                    break;
                }
            }

            // look up the mappings of the web server configuration
            if(!found) {
                Hashtable ws = ConfigDB.getLocalOptions("WebServer");
                for(Enumeration e = ws.keys(); e.hasMoreElements();) {
                    String path = (String)e.nextElement();
                    Pattern pattern = Pattern.compile(path);
                    Matcher matcher = pattern.matcher(url);
                    if(matcher.find()) {
                        String f=(String)ws.get(path);
                        for(int i=1;i<=matcher.groupCount();i++) {
                            f=f.replace("{"+i+"}",matcher.group(i));
                        }
                        if(FileUtil.fileExists(ConfigDB.getRootDir()+"/"+f)) {
                            url=ConfigDB.getRootDir()+"/"+f;
                            found=true;
                            break;
                        }
                        String wwwUrl=FileUtil.expandPath("www/"+f);
                        if(FileUtil.fileExists(wwwUrl)) {
                            url=wwwUrl;
                            found=true;
                            break;
                        }
                        found=false;
                    }
                    // use the first mapped path that is a prefix of the url
                    if(!found && url.startsWith(path)) {
                        String f=(String)ws.get(path) + url.substring(path.length());
                        if(FileUtil.fileExists(ConfigDB.getRootDir()+"/"+f))
                            url=ConfigDB.getRootDir()+"/"+f;
                        else
                            url=f;
                        found=true;
                        break;
                    }
                }
            }
            if(!found)
                url=FileUtil.expandPath("www/"+url);
            Log.debug("GETRequestHandler::getResource final URL: "+url);
            if (url.toLowerCase().endsWith(".igs")) {
                // igs script!
                return executeScript();
            } else {
                return getFile();	// plain file ...
            }
        }catch (Exception e){
            Log.error("Exception in GETRequestHandler::getResource", e);
        }
        return false;
    }

    /** Check whether a path contains a parent directory segment.
      * @param path The decoded request path.
      * @return True if any segment refers to a parent directory.
      */
    private static boolean hasParentReference(String path) {
        String[] parts = path.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith("..") && part.replace(".", "").trim().length() == 0)
                return true;
        }
        return false;
    }

    /** Writes a message to the output stream.
      * @param message The message.
      * @return False if an exception was thrown.
      */
    private boolean sendMessage(String message) {
        try {
            out.write(message.getBytes());
            out.flush();
            return true;
        }
        catch (IOException e) {
            Log.error("Exception in ClientRequest::sendMessage: "+e);
            return false;
        }
    }

    /** Send the requested resource (or its requested range) to the connection.
      * @return False if an I/O error occurred.
      */
    private boolean sendFile() {
        try {
            int buffersize = 200000;
            long bytes_sent = 0L;
            byte[] buffer = new byte[buffersize];

            long range = 0L;
            if(rangeFrom>=0) {
                requestedResource.seek(rangeFrom);
                range = rangeTo - rangeFrom + 1L;
            }
            else {
                range = fileLength;
            }

            int bytes_read=0;
            while ( bytes_sent < range) {
                if (bytes_sent + buffersize > range) {
                    bytes_read = requestedResource.read(buffer,0,(int)(range - bytes_sent));
                } else {
                    bytes_read = requestedResource.read(buffer,0,buffersize);
                }
                if (bytes_read < 0)
                    break;	// the file ends before the range
                out.write(buffer,0,bytes_read);
                bytes_sent += bytes_read;
            }
            out.flush();
            buffer = null;
            requestedResource.close();
            return true;
        } catch (IOException e) {	
            try { requestedResource.close(); } catch(Exception e1) { }
        }
        return false;
    }

    /** Main executing method of the connection.
      */
    public void executeRequest() {

        url = (String)env.get("URL");
        if(url==null) {
            HTTPMessage.writeResponseHeader(out,HTTPMessage.scNotFound);
            return;
        }

        // is the url mapped to a java object?
        RequestServer rs = HttpDB.getGETServer(url);
        if(rs!=null) {
            Request r = new HttpRequest();
            r.setService(url);
            r.setPort(url);
            env.put("SERVER_SOFTWARE","AppServer 2025.0a");
            r.setEnv(env);
            r.setParams(parseQueryParams());
            r.setOutputStream(out);

            try {
                rs.execute(r);
            }catch(Exception e) {
                Log.error("server error (get)",e);
                r.setError(HTTPServer.SERVER_ERROR,e.toString());
            }
            if(r.getErrorId()!=0) {
                String error = r.getErrorMessage();
                HTTPMessage.writeResponseHeader(out,HTTPMessage.scOK,url,error.length(),0L,0L,System.currentTimeMillis(),igsMimeType);
                sendMessage(error);
            }
            return;
        }

        while (url.startsWith("../")) {
            url = url.substring(3);	// strip leading parent directory references
        }

        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        if (url.equals("monitor") && ConfigDB.getMonitor()) {

            String values = "";

            Map vals = Monitor.getValues();
            for (Enumeration e = vals.keys(); e.hasMoreElements();) {
                String name  = (String)e.nextElement();
                String value = (String)vals.get(name);
                values += name+"=["+value+"]\r\n";
            }

            HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, url, values.length(), 0L, 0L, System.currentTimeMillis(), "text");
            sendMessage(values);	
        } else if (getResource()) {

            if((httpStatus == HTTPMessage.scOK) && 
                    (env.get("Range") != null) && ConfigDB.getOptionNVL(null,"ACCEPT_RANGES","ON").equals("ON"))
                httpStatus = HTTPMessage.scPartialContent;

            HTTPMessage.writeResponseHeader(out,httpStatus,url,fileLength,rangeFrom,rangeTo,lastModified,igsMimeType);
            sendFile (); 
        } else {
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotFound);
        }
        if(tempDir != null &&
                !tempDir.equals(ConfigDB.getTempDir()) && ConfigDB.getOptionNVL("IGS_DELETE_TEMP_DIR","ON").equals("ON")) {
            FileUtil.deleteDirectory(tempDir);
        }
    }
}
