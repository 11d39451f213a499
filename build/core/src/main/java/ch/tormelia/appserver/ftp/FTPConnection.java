/*
 * Runs one FTP control connection on its own thread. run sends a reply, reads a command line and
 * passes its argument to the public, all-upper-case method of the same name through reflection;
 * that method's returned string becomes the next reply. The user and password fields decide
 * whether a command other than USER, PASS or QUIT is accepted. Transfers (LIST, NLST, RETR, STOR)
 * need PORT, EPRT, PASV or EPSV first; buildDataConnection then either waits for the socket that
 * Passive hands over through setPassiveConnection or connects to the client's announced port.
 * Paths resolve against the user's download directory plus cwd, while uploads go to a per-user
 * folder under the upload directory.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.UserDB;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.util.Map;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * One instance serves one accepted control socket. Any public method with an all-upper-case name
 * and a single String parameter becomes a command, and a matching NAME_HELP constant supplies its
 * HELP text.
 */
public class FTPConnection extends Thread {
	
	public final static String DATA_ASCII = "ASCII";
	public final static String DATA_BIN = "Binary";
	
	/**
	 * Counter shared by all connections; PASS advances it under the class lock to give each login
	 * its id.
	 */
	private static long connectId = 0;
	
    protected Socket socket;
    protected PrintWriter outgoing;
    protected BufferedReader incoming;

    protected InetAddress remoteDataHost;
    protected int remoteDataPort;

    protected String user = null;
    protected String password = null;

    /**
     * Set by PASV and cleared once a passive data socket has been used or the wait for it timed
     * out; psocket is filled in by the Passive thread.
     */
    private boolean passive = false;
    private int pport;
    private Socket psocket = null;

    public void setPassivePort(int pport)	{ this.pport = pport; }
    public int getPassivePort()				{ return pport; }

    public String getRemoteHost()
    {
    	// Passive compares this textual address with the address of an incoming data connection to
    	// find the session it belongs to.
    	return socket.getInetAddress().getHostAddress().toString();
    }

    public static void debug(String message)
    {
    	// Logs only when the FTP_DEBUG option is "ON"; an unset option counts as "OFF".
    	if (ConfigDB.getOptionNVL("FTP_DEBUG", "OFF").equals("ON")) Log.message("FTP: " + message);
    }

    protected String arguments;

    protected Map params; // user extensible params for SITE SET command
    
    protected long id = 0; // connection id

    /**
     * Splits at the first space only, e.g. "RETR my file.txt" returns "RETR" and leaves "my
     * file.txt" in arguments, which run then passes to the command method. Returns null at end of
     * stream, which ends the session loop.
     */
    private String receiveCommand() throws IOException
    {
		String line = incoming.readLine();
		if (line == null)
		    return null;

		// never write the password to the log
		debug("<<< " + (line.toUpperCase().startsWith("PASS ") ? "PASS ****" : line));

		/* parse into command and arguments */
		int spaceIndex = line.indexOf(' ');
		// With no space the command gets a null argument; a command method that dereferences it
		// throws NullPointerException, which run turns into a 501 reply.
		if (spaceIndex < 0)
		{
		    arguments = null;
		    return line.toUpperCase();
		}
		else
		{
		    arguments = line.substring(spaceIndex+1);
		    return line.substring(0, spaceIndex).toUpperCase();
		}
    }

    private void sendReply(String message)
    {
		// FTP replies end in CR LF on every platform
		outgoing.print( message + "\r\n" );
		// The writer's auto-flush reacts only to println, not print, so the reply must be flushed
		// here to reach the client.
		outgoing.flush();
		debug(">>> " + message);
    }

    /**
     * Only the socket is stored; the streams are created in run, so no reply can be sent before
     * the thread starts.
     */
    public FTPConnection( Socket s)	{
		try
		{
			user = null;
			password = null;
			
	    	socket = s;
			
		}
		catch (Exception e)
		{
        }
    }

    /**
     * Each data connection is one-shot: passive mode is switched off and the active address
     * cleared, so every transfer needs a fresh PORT, EPRT, PASV or EPSV. The 150 reply names dname
     * and dataType and is sent before returning, so the caller only has to send the closing 226 or
     * error.
     */
    private Socket buildDataConnection(String name, String dname, String dataType) throws Exception
    {
    	Log.debug("buildDataConnection (1)");
		Socket sock;
		
		if (passive) {
			
		    debug("building passive socket for user " + user + " ...");
		    sock = getPassiveConnection();

		    debug("passive socket built for user " + user + " (" + sock.getInetAddress().getHostAddress() + ":" + sock.getPort() + " -> " + sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort() + ")");
		    passive = false;
		    
		} else {
			
		    // Without a prior PORT or EPRT this FTPException reaches run as a 550 reply, unless
		    // the calling command catches it.
		    if (remoteDataHost == null)
		    	throw new FTPException("Cannot build data connection: use PORT or PASV first.");
		    	
		    debug("building active socket for user " + user + " on host " + remoteDataHost.getHostAddress() + " ...");

		    try {
		    	// try to bind the configured fixed local port first
		    		
			    debug("trying to use local port " + ConfigDB.getFTPActivePort() + " ...");
			    // First tries to bind the configured FTP host and fixed active port as the local
			    // end.
			    sock = new Socket(remoteDataHost, remoteDataPort, InetAddress.getByName(ConfigDB.getFTPHost()), ConfigDB.getFTPActivePort());
			    
		    } catch (Exception e) {
			    
			    // if the binding fails then use an available port
			    
			    debug("trying to use any available local port ...");
			    // Fallback when that bind or connect fails: the system picks the local address and
			    // port.
			    sock = new Socket(remoteDataHost, remoteDataPort);
		    }
			    
		    debug("active socket built for user " + user + " (" + sock.getInetAddress().getHostAddress() + ":" + sock.getPort() + " <- " + sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort() + ")");
		    remoteDataHost = null;
		}

		// 900000 ms is 15 minutes without data before a read fails.
		sock.setSoTimeout(900000);
		Log.debug(sock.toString());
		
		Log.debug("buildDataConnection (2)");
		sendReply("150 " + dataType + " data connection opened for " + dname + ".");
		
		Log.debug("buildDataConnection (3)");
		return sock;
    }
    
    /**
     * Read by Passive through isWaitingForPassiveConnection so that closed sessions are never
     * handed a data socket.
     */
    private boolean connectionIsOpen = false;
    private boolean connectionDone = false;
    
    public void run() {
    	
		try
		{
		    String command;
		    String reply;
		    boolean done = false;
		    // Signature used for reflective lookup: every command method takes one String.
		    Class argClass[] = new Class[1];
		    argClass[0] = String.class;

		    connectionIsOpen = true;
		    // After 15 idle minutes the read throws a SocketTimeoutException; it is not a
		    // SocketException, so the generic handler below sends a 555 reply before the socket is
		    // closed.
		    socket.setSoTimeout(900000);
		    outgoing = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
		    incoming = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		    reply = "220 welcome to " + ConfigDB.getAppliName() + ".";
		    
		    // The loop sends the previous reply first (the 220 greeting on entry), then reads the
		    // next command, so each command's reply goes out at the start of the next pass.
		    while (true) {
				sendReply(reply);
				// Set only by QUIT, so 221 is still sent before the loop ends.
				if (done)
				    break;
				command = receiveCommand();
				/* exit loop if connection closed */
				if (command == null )
				    break;
				    
				if (command.equals("QUIT"))
				{
					if (user != null) Log.message("ftp session closed for user " + user + " at " + socket.getInetAddress());
					
				    reply = "221 Goodbye.";
				    done = true;
				    command = null;
				    continue;
				}
				    
				// password is non-null only after a successful PASS, since USER and every failed
				// PASS reset it to null.
				if (password == null && ! (command.equals("USER") || command.equals("PASS")))
				{
				    reply = "530 Please login with USER and PASS.";
				    continue;
				}
				
				try
				{
				    // The command was upper-cased, so only all-upper-case public methods can be
				    // reached; e.g. "retr x" finds RETR(String).
				    Method method = getClass().getMethod( command, argClass );
				    Object args[] = new Object[1];
				    args[0] = arguments;
				    reply = (String)method.invoke(this, args);
				}
				catch (InvocationTargetException e)
				{
				    // FTPException and IOException become 550 replies; a NullPointerException with
				    // no argument becomes 501, e.g. a bare "RETR"; any other failure is rethrown
				    // to the outer handler, which ends the session.
				    Throwable cause = e.getTargetException();
				    if (cause instanceof FTPException)
						reply = "550 " + cause.getMessage();
				    else if (cause instanceof IOException)
						reply = "550 I/O Error: " + cause.getMessage();
				    else if (arguments == null && cause instanceof NullPointerException)
						reply = "501 '" + command + "': argument missing.";
				    else
						throw e;
				}
				catch (NoSuchMethodException e)
				{
				    // No method of that name with a String parameter exists.
				    reply = "500 '" + command + "': command not understood.";
				}		
			}
		}
		catch (SocketException e)
		{
		}
		catch (Exception ex) {
		    Throwable p = (Throwable) ex;
		    if (p instanceof InvocationTargetException)
				p = ((InvocationTargetException)p).getTargetException();
		    // Newlines are replaced so the error stays a single reply line.
		    sendReply("555 Error: " + p.toString().replace('\n',' '));
		}
		finally {
		    try {
				// Each stream and the socket are closed and cleared in turn; failures while
				// closing are ignored.
				if (incoming != null) { incoming.close(); incoming = null; }
				if (outgoing != null) { outgoing.close(); outgoing = null; }
				if (socket != null) { socket.close(); socket = null; }
		
		    } catch (Exception e) {
		    }
		}
		
		connectionIsOpen = false;
    }
    
    public boolean connectionIsOpen() { return connectionIsOpen; }
    
    /**
     * True between a PASV reply and the arrival of the matching data socket.
     */
    public boolean isWaitingForPassiveConnection() {
    	return connectionIsOpen && passive && (psocket == null);
    }
    
    /**
     * Called from the Passive thread; notify wakes getPassiveConnection, which waits on this same
     * monitor.
     */
    public synchronized void setPassiveConnection(Socket psocket) {
    	this.psocket = psocket;
    	notify();
    }
    
    /**
     * Waits at most 60000 ms. wait releases the monitor so setPassiveConnection can enter, and the
     * loop re-checks psocket after each wake-up. Math.max keeps the timeout at least 1, because
     * wait(0) would wait without limit.
     */
    private synchronized Socket getPassiveConnection() throws Exception {
    	// the client has as long to connect as the passive port waits for a connection
    	long end = System.currentTimeMillis() + 60000;
    	while (psocket == null) {
    		if (System.currentTimeMillis() >= end) {
    			// On timeout passive is cleared, so Passive stops matching this session.
    			passive = false;
    			throw new FTPException("no data connection on port " + pport + ".");
    		}
    		wait(Math.max(1, end - System.currentTimeMillis()));
    	}
    	// psocket is left set here; the next PASV resets it to null.
    	return psocket;
    }

    public final static String USER_HELP = "USER username - identify yourself.";
    /**
     * Resets password, so a new USER ends the current login until the following PASS. "(none)" is
     * refused after a one-second pause and leaves no user set.
     */
    public String USER(String usr)
    {
		user = usr.trim();
		password = null;

		try	{
		    if (user == null) {
		    	sleep(1000);
				return "530 Login incorrect.";
				
		    } else if (user.compareTo("(none)") == 0) {
		    	user = null;
				sleep(1000);
				return "530 empty user not allowed.";
			}
		    
				return "331 ftp service ready, send your password.";
			}
		catch (InterruptedException e) {
		    return "331 ftp service ready, send your password.";
		}
    }
    
    public final static String PASS_HELP = "PASS password - specify login password.";
    /**
     * Checks run in order: USER given, password non-empty, user known, user holding a right. Every
     * failure clears the login fields and pauses one second before replying.
     */
    public String PASS(String passwd) throws InterruptedException
    {
		password = passwd.trim();
		if (user == null)
		{
			password = null;
			sleep(1000);
			return "503 Login with USER first.";
		}
		
		if (password == null)
		{
		    user = null;
		    sleep(1000);
		    return "530 Login incorrect.";
		}
		
		// An argument of only blanks trims to "" and is refused here, e.g. "PASS    ".
		if (password.compareTo("") == 0)
		{
		    user = null;
		    password = null;
		    sleep(1000);
		    return "530 empty password not allowed.";
		}
		
		IServerUser u = UserDB.getUser(user, password);
		if (u == null)
		{
			Log.security("remote host for FTP request is " + socket.getInetAddress().toString());
			
		    user = null;
		    password = null;
		    sleep(1000);
		    return "530 invalid user/password.";
		}
		
		// A user with neither upload nor download right gets the same reply as a wrong password.
		if ( !u.canUpload() && !u.canDownload() )
		{
			Log.security("remote host for FTP request is " + socket.getInetAddress().toString());

		    user = null;
		    password = null;
		    sleep(1000);
		    return "530 invalid user/password.";
		}
		
		Log.message("ftp session opened for user " + user + " at " + socket.getInetAddress());
		
		// Synchronized on the class because connectId is shared across connection threads.
		synchronized (FTPConnection.class) { id = connectId++; }
		return "230 user " + user + " logged in.";
    }

    public final static String PORT_HELP = "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
    public String PORT(String address) throws UnknownHostException
    {
		passive = false;
		int lastComma = address.lastIndexOf(',');
		if (lastComma < 0)
		    return "500 'PORT " + address + "': command not understood.";
		
		int secondComma = address.lastIndexOf(',', lastComma - 1);
		if (secondComma < 0)
		    return "500 'PORT " + address + "': command not understood.";
		
		try
		{
		    // Commas become dots so the host part reads as a dotted address.
		    remoteDataHost = InetAddress.getByName(address.substring(0, secondComma).replace(',', '.'));
		    remoteDataPort = Integer.parseInt(address.substring(secondComma + 1, lastComma)) * 256 + 
		    			Integer.parseInt(address.substring(lastComma + 1));
		}
		catch (NumberFormatException e)
		{
		    return "500 'PORT " + address + "': command not understood.";
		}
		
		// data connections go only to the client's own host
		if (!remoteDataHost.equals(socket.getInetAddress())) {
		    remoteDataHost = null;
		    return "504 data connection to another host refused.";
		}
		
		return "200 PORT command successful (" + remoteDataHost + ":" + remoteDataPort + ").";
    }

    /* str "|2|1.2.3.4|3020|" */
    public final static String EPRT_HELP = "EPRT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
    public String EPRT(String address) throws UnknownHostException
    {
		passive = false;
		
		/* get the host address and port from the address */
		String adr = new String(address);
		
		/* extract the port */
		int i;
		String host;
		String port;
		
		if ( !adr.startsWith("|") ) {
		    return "500 'EPRT " + address + "': command not understood.";
		}
		
		adr = adr.substring(1);
		i = adr.indexOf('|');
		
		if (i < 0) {
		    return "500 'EPRT " + address + "': command not understood.";
		}
		
		adr = adr.substring(i + 1);
		i = adr.indexOf('|');
		
		if (i < 0) {
		    return "500 'EPRT " + address + "': command not understood.";
		}
		
		host = adr.substring(0, i);
		adr = adr.substring(i + 1);
		
		// the port must be terminated by another |
		i = adr.indexOf('|');
		if (i < 0) {
		    return "500 'EPRT " + address + "': command not understood.";
		}
		
		port = adr.substring(0, i);
	
		try {
		    remoteDataHost = InetAddress.getByName(host);
		    remoteDataPort = Integer.parseInt(port);
		    
		} catch (NumberFormatException e) {
		    return "500 'EPRT " + address + "': command not understood.";
		}
		
		// data connections go only to the client's own host
		if (!remoteDataHost.equals(socket.getInetAddress())) {
		    remoteDataHost = null;
		    return "504 data connection to another host refused.";
		}
		
		return "200 EPRT command successful (" + remoteDataHost.getHostAddress() + ":" + remoteDataPort + ").";
    }
	
    /**
     * "set param NAME VALUE" (prefix matched in any case) stores VALUE, which is the rest after
     * the first space and may contain spaces, or "" when missing. "get params" (case-sensitive)
     * returns one CR LF ended line per parameter followed by the 200 line, all sent as one reply.
     */
    public String SITE(String command) throws IOException
    {
		String cmd = command.trim();
		
		if (cmd.toLowerCase().startsWith("set param ")) {
		    String assignment = cmd.substring(10).trim();
		    int pos = assignment.indexOf(" ");
		    String name = "";
		    String value = "";
	
		    if (pos < 0) {
			name = assignment;
	
		    } else {
			name = assignment.substring(0,pos);
			value = assignment.substring(pos + 1);
		    }
	
		    // The map is created on first use, so "get params" before any set only returns the 200
		    // line.
		    if (params == null) {
			params = new Map(5);
		    }
			
		    params.put(name, value);
	
		    return "200 parameter " + name + " set to <" + value + ">.";
	
		} else if (cmd.startsWith("get params")) {
		    String result = "";
	
		    if (params != null) {
	
				Enumeration e = params.keys();
					while (e.hasMoreElements()) {
					    String name = (String)e.nextElement();
					    String value = (String)params.get(name);
					    result += name + " = <" + value + ">\r\n";
					}
			    }
					return result + "200 parameter list displayed.";
					
		} else {
		    return "500 unknown command <" + command + ">.";
		}
    }

    /**
     * Opens and at once closes a data connection, so a client waiting for a listing gets the 150
     * reply and no data before message; failures are ignored and message is returned either way.
     */
    private String reply(String message)
    {
		try
		{
		    Socket dataConnection = buildDataConnection(cwd, cwd, DATA_ASCII);
		    dataConnection.close();
		    return message;
		}
		catch (Exception e)
		{
		    return message;
		}
    }

    /**
     * The size is right-aligned in ten characters, e.g. 1234 becomes six spaces then "1234";
     * directories show "<DIR>" instead.
     */
    private String formatDosListEntry(String dir, String fname)
    {
		String fullpath = dir + "/" + fname;
		Date d = FileUtil.getDate(fullpath);
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm");
		sdf.setTimeZone(java.util.Calendar.getInstance().getTimeZone());
		String fd = sdf.format(d);
		if (FileUtil.directoryExists(fullpath)) {
			return fd + "  <DIR>           " + fname;
		} else {
			long size = new File(fullpath).length();
			return fd + "        " + String.format("%10s", "" + size) + " " + fname;
		}
    }
    
    private String formatListEntry(String dir, String fname) {
		return formatDosListEntry(dir, fname);
    }

    /**
     * Lists downloadDir + cwd + "/" + arg, with formated choosing DOS-style lines (LIST) or bare
     * names (NLST). A "*" past the start of the path turns the last segment into a
     * case-insensitive pattern: "*.txt" matches names ending ".txt", and "ab*" matches names
     * starting "ab".
     */
    private String list(String arg, boolean formated)
    {
		try	{
			
		    IServerUser u = UserDB.getUser(user, password);
		    // A user without download right or directory gets an empty listing through reply, not
		    // an error.
		    if (!u.canDownload()) return reply("226 ASCII transfer complete.");
		    String download_dir = u.getDownloadDir();
		    if (download_dir == null) return reply("226 ASCII transfer complete.");

		    download_dir += cwd;

		    if (arg == null) {
				arg = "";
		    } else {
			    download_dir += ("/"+arg);
		    }

		    // "." and any argument containing ".." are refused before the file system is touched.
		    if (arg.compareTo(".") == 0) return "550 invalid directory name " + arg;
		    if (arg.indexOf("..") != -1) return "550 invalid directory name " + arg;
		    
		    String pattern = null;
		    if (download_dir.indexOf("*") > 0) {
		    	int i = download_dir.lastIndexOf("/");
		    	pattern = download_dir.substring(i + 1).toLowerCase();
		    	download_dir = download_dir.substring(0, i);
		    }

		    String files[] = new File(download_dir).list();
		    
		    // File.list gives null for a regular file and an empty array for an empty directory;
		    // if the path exists, a single entry named by arg is listed.
		    if (files == null || files.length == 0) {
				
				if ( !new File(download_dir).exists() )
				    return "550 file \"" + arg + "\" not found.";
				    
				files = new String[1];
				files[0] = arg;
		    }
		    
		    // Opened only after all checks pass, so a refused request does not use up the PASV or
		    // PORT setting.
		    Socket dataConnection = buildDataConnection("file list", "file list", DATA_ASCII);
		    OutputStream out = dataConnection.getOutputStream();
		    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
		    
		    for (int i = 0; i < files.length; i++) {
		    	
		    	if (pattern == null || (pattern.substring(0, 1).equals("*") ? files[i].toLowerCase().endsWith(pattern.substring(1)) : files[i].toLowerCase().startsWith(pattern.substring(0, pattern.length() - 1)))) {
					if (formated) {
					    // Entries go straight to the socket stream; closing writer below also
					    // closes that stream.
					    out.write((formatListEntry(download_dir, files[i]) + "\r\n").getBytes());
					    
					} else {
					    out.write((files[i] + "\r\n").getBytes());
					}
		    	}
		    }

		    writer.close();
		    dataConnection.close();
		    return "226 ASCII transfer complete.";
		}
		catch (Exception e) {
		    // Any failure, including a missing data connection, becomes a 550 reply.
		    return "550 " + e.getMessage().replace('\n',' ');
		}
    }

    public final static String LIST_HELP = "LIST - list directory.";
    public String LIST(String arg)
    {
		return list(arg, true);
    }

    public final static String NLST_HELP = "NLST - list directory.";
    public String NLST(String arg)
    {
		return list(arg, false);
    }

    /**
     * Shared by all connections so successive PASV replies rotate through the configured port
     * range.
     */
    private static int pasv_offset = 0;

    public final static String PASV_HELP = "PASV - request a data port on the server.";
    public final static String EPSV_HELP = "EPSV - request a data port on the server.";
    
    public String PASV(String dummy) throws IOException
    {
		// Clearing psocket makes isWaitingForPassiveConnection true until Passive hands over a
		// socket.
		passive = true;
		psocket = null;
		
		// e.g. base 50000, range size 10 and offset 23 give port 50003.
		int pport = ConfigDB.getFTPPassivePort() + (pasv_offset % ConfigDB.getFTPPassiveSize());
		setPassivePort(pport);
	
		pasv_offset++;
	
		// The reply carries the configured FTP host, dots turned into commas.
		String addrStr = ConfigDB.getFTPHost().replace('.',',');
	
		// The port is split into high and low bytes: 50003 gives 195 and 83, since 195*256+83 =
		// 50003.
		String r = "227 Entering Passive Mode (" + addrStr + "," + (pport>>8) + "," + (pport&0xFF) + ")";
		debug(r);
		return r;
    }

    /**
     * Answers with the same 227 reply as PASV.
     */
    public String EPSV(String dummy) throws IOException     {
	return PASV(dummy);
    }

    /**
     * Upload dir plus "/" plus user name; mkdir creates only this last level if it is missing.
     */
    private String getOutputDir() {
    	String output_dir = ConfigDB.getUploadDir() + "/" + user;
    	
    	File f = new File(output_dir);
    	if ( !f.exists() ) f.mkdir();
    	return output_dir;
    }
    
    public final static String STOR_HELP = "STOR name - store a file.";
    /**
     * Only the last path component is kept, so "a/b/c.txt" is stored as "c.txt" in the user's
     * upload folder; cwd plays no part. The upload right and name are checked before the data
     * connection is opened.
     */
    public String STOR(String name) throws Exception
    {
		IServerUser u = UserDB.getUser(user, password);
		if (!u.canUpload()) return "426 user has no privilege to upload.";
		
		File f = new File(name);
		String fname = f.getName().trim();
		
		if (fname.compareTo(".") == 0) return "426 invalid file name " + fname;
		if (fname.indexOf("..") != -1) return "426 invalid file name " + fname;

		Socket dataConnection = buildDataConnection(fname, fname, DATA_BIN);
		InputStream in = dataConnection.getInputStream();
		FileOutputStream out = null;
		
		try	{
			out = new FileOutputStream(getOutputDir() + "/" + fname);
	
			Log.message("receiving file " + fname + " from user " + user + " by ftp ...");
			byte[] buffer = new byte[8192];
			
			// Copies 8192-byte blocks until the client closes the data connection.
			while (true) {
			    int size = in.read(buffer);
			    if (size == -1) {
			    	break;
			    }
			    
			    out.write(buffer, 0, size);
			}
			
			out.close();
			out = null;
			in.close();
			in = null;
			dataConnection.close();
			dataConnection = null;
			
			Log.message("file " + fname + " received from user " + user + " by ftp.");
			return "226 upload of " + fname + " complete.";
		}
		catch (Exception e) {
		    // A partially written file is deleted so no truncated upload remains.
		    if (out != null)
		    {
		    	out.close();
		    	FileUtil.deleteFile(getOutputDir() + "/" + fname);
		    }
		    
		    if (in != null)
				in.close();
				
		    if (dataConnection != null)
				dataConnection.close();
				
		    Log.error("unable to receive input file " + fname);		    
		    return "426 unable to receive input file";
		}
    }

    /**
     * Always starts with "/" and is relative to the user's download directory; only the root keeps
     * a trailing slash.
     */
    private String cwd = "/";

    public final static String CWD_HELP = "CWD name - change working directory.";
    /**
     * ".." moves up one level ("/a/b" to "/a", "/a" to "/"), a name starting with "/" replaces cwd
     * and other names are appended. cwd changes only when the result is an existing directory.
     */
    public String CWD(String name) throws Exception
    {
		IServerUser u = UserDB.getUser(user, password);
		if (!u.canDownload()) return "226 ASCII transfer complete.";
		String download_dir = u.getDownloadDir();
		if (download_dir == null) return "226 ASCII transfer complete.";
		
		if (name.compareTo(".") == 0) return "550 invalid directory name " + name;
		String ncwd;
		
		if (name.equals("..")) {
		    if (cwd.equals("/")) {
			ncwd = cwd;
		
		    } else {
			ncwd = cwd.substring(0, cwd.lastIndexOf("/"));
			if (ncwd.equals("")) ncwd = "/";
		    }
		} else if (name.indexOf("..") != -1) {
		    return "550 directory may not contain ..";
		    
		} else if (name.substring(0,1).equals("/")) {
		    ncwd = name;
		} else {
		    if (cwd.equals("/")) {
			ncwd = "/" + name;
		    } else {
			ncwd = cwd + "/" + name;
		    }
		}
		
		String dname = download_dir + ncwd;
		File file = new File(dname);
		if ( !file.isDirectory() )
		    return "550 directory '" + name + "' not found";
		
		cwd = ncwd;
		return "226 working directory is \"" + cwd + "\".";
    }

    public final static String RETR_HELP = "RETR name - retrieve a file.";
    /**
     * Reads downloadDir + cwd + "/" + name. Checks run in order: directory gives 550, missing or
     * unreadable file gives 553; only then is the data connection opened.
     */
    public String RETR(String name) throws Exception
    {
		IServerUser u = UserDB.getUser(user, password);
		if (!u.canDownload()) return "550 user has no privilige to download.";
		if (name.compareTo(".") == 0) return "550 invalid file name " + name;
		if (name.indexOf("..") != -1) return "550 invalid file name " + name;
		String fname = u.getDownloadDir() + cwd + "/" + name;
		File file = new File(fname);
		
		if (file.isDirectory()) return "550 '" + name + "' is a directory.";
		
		if ( !file.exists() )
			return "553 '" + name + "' not found.";
		
		if ( !file.canRead() )
			return "553 '" + name + "': cannot read.";
		
		Socket dataConnection = buildDataConnection(fname, name, DATA_BIN);
		OutputStream out = dataConnection.getOutputStream();
		byte[] buffer = new byte[8192];
		FileInputStream in = new FileInputStream(file);
		
		try {
		    int r;
		    // Copies 8192-byte blocks until read returns -1.
		    while ((r = in.read(buffer)) > 0)
			out.write(buffer, 0, r);
		    
		    out.flush();
		} finally {
		    // The file and data socket are closed even when copying fails; the exception then
		    // reaches run as a 550 reply.
		    in.close();
		    
		    dataConnection.close();
		}
	
		return "226 " + DATA_BIN + " transfer complete.";
    }

    public final static String SYST_HELP = "SYST name - report system version.";
    public String SYST(String name) throws IOException
    {
		// A fixed system reply, independent of the host.
		return "215 Windows_NT version 4.0";
    }

    public final static String HELP_HELP = "HELP command - information on a command.";

    /**
     * Looks up the public field NAME_HELP by reflection, e.g. "HELP retr" returns "214 RETR name -
     * retrieve a file."; without that field the reply is 502.
     */
    protected String help_single(String name)
    {
		name = name.toUpperCase();
		try
		    {
				Field f = getClass().getField(name + "_HELP");
				return "214 " + f.get(this);
		    }
		catch (Exception e)
		    {
				return "502 '" + name + "': No help available.";
		    }
    }
    
    protected String help_all(String name)
    {
		int col = 1;
	
		StringBuffer buffer = new StringBuffer();
		buffer.append("214-The following commands are implemented:\r\n   " + "QUIT    ");
	
		Method methods[] = getClass().getMethods();
		for (int i = 0 ; i < methods.length ; ++i)
		    {
				// Extract all methods whose signature looks like
				// 'public String xxx(String)'
				Class param[] = methods[i].getParameterTypes();
				String cmd = methods[i].getName();
				
				// Same rule run uses for dispatch: one String parameter and an all-upper-case
				// name.
				if (param.length == 1 && param[0] == String.class &&
				    cmd.equals(cmd.toUpperCase()))
				    {
					if (col == 0)
					    buffer.append("\r\n   ");
					
					buffer.append(cmd);
					buffer.append(' ');
					for (int k = cmd.length() ; k < 7 ; ++k)
					    buffer.append(' ');
					
					// Eight names fill a row; col wraps to 0 so the next name starts a new row.
					if (++col == 8)
					    col = 0;
				    }
		    }
	
		buffer.append("\r\n214 Use HELP command' for more information.");
	
		return buffer.toString();
	}
	
    /**
     * With no argument all commands are listed.
     */
    public String HELP(String name) throws FTPException	    {
		if (name != null)
		    return help_single(name);
		else
		    return help_all(name);
    }

    public final static String NOOP_HELP = "NOOP - ignored.";
    public String NOOP(String arg)
    {
	return "200 NOOP command successful.";
    }

    public final static String TYPE_HELP = "TYPE - ignored.";
    /**
     * Always answers type I; every transfer sends bytes unchanged whatever the argument.
     */
    public String TYPE(String arg)
    {
	return "200 Type set to I.";
    }


    /**
     * cwd is shown relative to the user's download directory, not as a server path.
     */
    public final static String PWD_HELP = "PWD - print working directory.";    public String PWD(String arg)    {	return "257 \"" + cwd + "\" is current directory.";    }    

    public final static String XPWD_HELP = "XPWD - print working directory.";
    public String XPWD(String arg)
    {
	return "257 \"" + cwd + "\" is current directory.";
    }
    

    public final static String HELP_QUIT = "QUIT - close the connection.";

}
