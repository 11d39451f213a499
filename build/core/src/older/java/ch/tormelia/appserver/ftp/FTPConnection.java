/*
 * Serves one FTP control connection per thread. run reads each command line, uppercases the verb
 * and calls by reflection the public method of that name taking one String; the string it returns
 * is sent as the reply. Until PASS succeeds, only USER, PASS and QUIT are handled. PORT and EPRT
 * record a client address for an active data socket, while PASV and EPSV pick a server port and
 * mark the session passive, and whatever accepts on that port hands the socket in through
 * setPassiveConnection. NLST, STOR and RETR get their data socket from buildDataConnection, which
 * clears the mode it used.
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
import java.util.Enumeration;

public class FTPConnection extends Thread {
	public static final String DATA_ASCII = "ASCII";
	public static final String DATA_BIN = "Binary";

	/**
	 * common variables
	 */
	private static long connectId = 0;

	protected Socket socket;
	protected PrintWriter outgoing;
	protected BufferedReader incoming;

	/**
	 * Server data
	 */
	protected InetAddress remoteDataHost;
	/**
	 * Port from the last PORT or EPRT; it is only meaningful while remoteDataHost is non-null.
	 */
	protected int remoteDataPort;
	protected String user = null;
	protected String password = null;
	/**
	 * True from PASV or EPSV until the next data connection or a passive timeout; PORT and EPRT
	 * also clear it.
	 */
	private boolean passive = false;
	private int pport;
	/**
	 * Written by setPassiveConnection on another thread and awaited in getPassiveConnection under
	 * this object's monitor; PASV resets it to null.
	 */
	private Socket psocket = null;
	/**
	 * Text after the first space of the last command line, or null if it had none; run passes it
	 * as the only argument of the command method.
	 */
	protected String arguments;
	/**
	 * Created on the first SITE set param; maps parameter names to value strings.
	 */
	protected Map params;
	/**
	 * Taken from the shared static counter at each successful login; PASV uses it to spread
	 * sessions over the passive port range.
	 */
	protected long id = 0;

	/**
	 * server management variables
	 */
	private boolean connectionIsOpen = false;
	private boolean connectionDone = false;

	/**
	 * Standard FTP help messages
	 */
	public static final String USER_HELP = "USER username - identify yourself.";
	/**
	 * help_single reads these public fields by reflection under the name verb + "_HELP", so a new
	 * command's help text must follow that naming.
	 */
	public static final String PASS_HELP = "PASS password - specify login password.";
	public static final String PORT_HELP = "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
	public static final String EPRT_HELP = "EPRT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
	public static final String SITE_HELP = "SITE command - site specific commands.";
	public static final String NLST_HELP = "list all uploaded files.";
	public static final String LIST_HELP = "list all uploaded files.";
	public static final String PASV_HELP = "PASV - request a data port on the server.";
	public static final String EPSV_HELP = "EPSV - request a data port on the server.";
	public static final String STOR_HELP = "STOR name - store a file.";
	public static final String RETR_HELP = "RETR name - retrieve a file.";
	public static final String SYST_HELP = "SYST name - report system version.";
	public static final String HELP_HELP = "HELP command - information on a command.";
	public static final String NOOP_HELP = "NOOP - ignored.";
	public static final String TYPE_HELP = "TYPE - ignored.";
	public static final String PWD_HELP = "PWD - print working directory.";
	public static final String XPWD_HELP = "XPWD - print working directory.";
	public static final String HELP_QUIT = "QUIT - close the connection.";

	public void setPassivePort(int port) {
		pport = port;
	}

	public int getPassivePort() {
		return pport;
	}

	public String getRemoteHost() {
		return socket.getInetAddress().getHostAddress().toString();
	}

	/**
	 * Splits a control line at its first space: the verb is uppercased and returned, the rest is
	 * kept unchanged. Example: "retr a b.txt" returns RETR with arguments "a b.txt"; "NOOP"
	 * returns NOOP with arguments null.
	 */
	private String receiveCommand() throws IOException {
		String command;
		int pos;

		command = incoming.readLine();
		Log.debug("<<< " + command);
		pos = command.indexOf(' ');
		if (pos < 0) {
			this.arguments = null;
			return command.toUpperCase();
		}
		this.arguments = command.substring(pos + 1);
		return command.substring(0, pos).toUpperCase();
	}

	private void sendReply(String reply) {
		// The writer was created with autoflush in run, so println sends the reply at once.
		outgoing.println(reply);
		Log.debug(">>> " + reply);
	}

	/**
	 * Only stores the socket; the streams are opened in run, so nothing can be sent before the
	 * thread starts.
	 */
	public FTPConnection(Socket connected) {
		try {
			this.user = null;
			this.password = null;
			this.socket = connected;
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the data socket for one transfer and sends the 150 preliminary reply on the control
	 * connection before returning; the caller's return value then supplies the final reply.
	 * Passive mode waits for the handed-in socket, active mode connects out to the PORT or EPRT
	 * address.
	 */
	private Socket buildDataConnection(String name, String dname, String type)
			throws Exception {
		Socket sock;

		Log.debug("buildDataConnection (1)");
		if (passive) {
			Log.message("building passive socket for user " + user + " ...");
			sock = getPassiveConnection();
			Log.message("passive socket built for user " + user + " ("
					+ sock.getInetAddress().getHostAddress() + ":"
					+ sock.getPort() + " -> "
					+ sock.getLocalAddress().getHostAddress() + ":"
					+ sock.getLocalPort() + ")");
			// Clearing the flag ends passive mode after one transfer, so a later transfer takes
			// the active branch unless PASV is sent again.
			passive = false;
		} else {
			if (remoteDataHost == null)
				throw new FTPException(
						"Cannot build data connection: use PORT or PASV first.");
			Log.message("building active socket for user " + user + " on host "
					+ remoteDataHost.getHostAddress() + " ...");
			// First binds the local end to the configured FTP host and active port; if that bind
			// or connect fails, any free local port is used instead.
			try {
				Log.message("trying to use local port "
						+ ConfigDB.getFTPActivePort() + " ...");
				sock = new Socket(remoteDataHost, remoteDataPort, InetAddress
						.getByName(ConfigDB.getFTPHost()), ConfigDB
						.getFTPActivePort());
			} catch (Exception e) {
				Log.message("trying to use any available local port ...");
				sock = new Socket(remoteDataHost, remoteDataPort);
			}
			Log.message("active socket built for user " + user + " ("
					+ sock.getInetAddress().getHostAddress() + ":"
					+ sock.getPort() + " <- "
					+ sock.getLocalAddress().getHostAddress() + ":"
					+ sock.getLocalPort() + ")");
			// Clearing the host means a further active transfer needs a new PORT or EPRT, or it
			// fails with an FTPException.
			remoteDataHost = null;
		}
		// Reads and writes on the data socket time out after 15 * 60 * 1000 = 900000 ms.
		sock.setSoTimeout(15 * 60 * 1000);
		Log.debug(sock.toString());
		Log.debug("buildDataConnection (2)");
		sendReply("150 " + type + " data connection opened for " + dname + ".");
		Log.debug("buildDataConnection (3)");
		return sock;
	}

	/**
	 * The loop sends the reply computed in the previous pass, starting with the 220 greeting, then
	 * reads the next command; QUIT sets done so its 221 is sent before the loop breaks.
	 */
	public void run() {
		boolean done;
		String command;
		String reply;
		Method method;
		Object[] oargs;
		Throwable cause;
		Throwable p;
		// Every command method takes exactly one String, so methods are looked up with this
		// signature.
		Class[] argClass = { classForName("java.lang.String") };

		connectionIsOpen = true;
		try {
			socket.setSoTimeout(15 * 60 * 1000);
			outgoing = new PrintWriter(new OutputStreamWriter(socket
					.getOutputStream()), true);
			incoming = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));

			done = false;
			reply = "220 welcome to " + ConfigDB.getAppliName() + ".";
			while (true) {
				/**
				 * send reply
				 */
				this.sendReply(reply);
				if (done) {
					break;
				}

				/**
				 * receive next command
				 */
				command = receiveCommand();
				if (command == null)
					continue;
				if (command.equals("QUIT")) {
					if (user != null)
						Log.message("ftp session closed for user " + this.user
								+ " at " + socket.getInetAddress());
					reply = "221 Goodbye.";
					done = true;
					command = null;
					continue;
				}
				// Before PASS has set password, other verbs get 530 without running their method;
				// PASS clears password again on every failure.
				if ((password == null) && (!command.equals("USER"))
						&& (!command.equals("PASS"))) {
					reply = "530 Please login with USER and PASS.";
					continue;
				}

				/**
				 * performs command according to command reflexion object
				 */
				try {
					// The uppercased verb is the method name, so only all-uppercase public methods
					// with one String parameter are reachable; helpers like help_single cannot be
					// called by a client, and unknown verbs give 500.
					method = getClass().getMethod(command, argClass);
					oargs = new Object[] { arguments };
					reply = (String) method.invoke(this, oargs);
				} catch (InvocationTargetException e) {
					cause = e.getTargetException();
					// FTPException and IOException from a command become a 550 reply and the
					// session goes on; any other exception is rethrown and ends the session in the
					// outer handler.
					if (cause instanceof FTPException) {
						reply = "550 " + cause.getMessage();
					} else if (cause instanceof IOException) {
						reply = "550 I/O Error: " + cause.getMessage();
					} else {
						throw e;
					}
				} catch (NoSuchMethodException e) {
					reply = "500 '" + command + "': command not understood.";
				}
			}
		} catch (SocketException e) {
		} catch (Exception e) {
			// Other failures send a 555 reply with the cause flattened to one line before the
			// socket is closed.
			p = e;
			if (p instanceof InvocationTargetException)
				p = ((InvocationTargetException) p).getTargetException();
			sendReply("555 Error: " + p.toString().replace('\n', ' '));
		} finally {
			// Errors while closing are swallowed so that connectionIsOpen is still reset
			// afterwards.
			try {
				if (incoming != null) {
					incoming.close();
					incoming = null;
				}
				if (outgoing != null) {
					outgoing.close();
					outgoing = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception e) {
			}
		}
		connectionIsOpen = false;
	}

	public boolean connectionIsOpen() {
		return connectionIsOpen;
	}

	/**
	 * True while this session is in passive mode and no data socket has been handed in yet.
	 */
	public boolean isWaitingForPassiveConnection() {
		return connectionIsOpen && passive && (psocket == null);
	}

	public synchronized void setPassiveConnection(Socket connected) {
		psocket = connected;
		// Wakes the thread waiting in getPassiveConnection; both methods synchronize on this
		// connection.
		notify();
	}

	/**
	 * Waits up to 60 seconds for setPassiveConnection. The loop rechecks psocket after every
	 * wake-up and recomputes the remaining time; Math.max keeps the timeout at least 1 ms, since
	 * wait(0) would wait without limit.
	 */
	private synchronized Socket getPassiveConnection() throws Exception {
		// wait for listen at the passive port, as long as the passive port waits for a connection
		long end = System.currentTimeMillis() + 60000;
		while (psocket == null) {
			if (System.currentTimeMillis() >= end) {
				// On timeout passive mode is dropped and the FTPException becomes a 550 reply in
				// run.
				passive = false;
				throw new FTPException("no data connection on port " + pport + ".");
			}
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return psocket;
	}

	/**
	 * A new USER clears any earlier password, so commands are refused again until PASS succeeds.
	 * The name "(none)" is refused after a one-second pause.
	 */
	public String USER(String usr) {
		user = usr.trim();
		password = null;
		try {
			if (user == null) {
				Thread.sleep(1000);
				return "530 Login incorrect.";
			} else if (user.compareTo("(none)") == 0) {
				user = null;
				Thread.sleep(1000);
				return "530 empty user not allowed.";
			}
		} catch (InterruptedException e) {
		}
		return "331 ftp service ready, send your password.";
	}

	/**
	 * Each failed login pauses one second before replying. On success user and password stay set,
	 * which unlocks the other commands in run, and the session takes the next id.
	 */
	public String PASS(String passwd) throws InterruptedException {
		IServerUser u;

		password = passwd.trim();
		if (user == null) {
			password = null;
			Thread.sleep(1000);
			return "503 Login with USER first.";
		} else if (password == null) {
			user = null;
			Thread.sleep(1000);
			return "530 Login incorrect.";
		} else if (password.compareTo("") == 0) {
			user = null;
			password = null;
			Thread.sleep(1000);
			return "530 empty password not allowed.";
		}
		// no DEFAULT_USER stands in for a wrong password
		u = UserDB.loadUser(user, password);
		if (u == null) {
			ch.tormelia.appserver.util.Log.security("remote host for FTP request is "
							+ socket.getInetAddress().toString());
			user = null;
			password = null;
			Thread.sleep(1000);
			return "530 invalid user/password.";
		} else if (!u.canUpload() && (!u.canDownload())) {
			ch.tormelia.appserver.util.Log.security("remote host for FTP request is "
							+ socket.getInetAddress().toString());
			user = null;
			password = null;
			Thread.sleep(1000);
			return "530 invalid user/password.";
		}
		ch.tormelia.appserver.util.Log.message("ftp session opened for user " + user + " at "
				+ socket.getInetAddress());
		// The counter is static and shared by all sessions, so it is incremented under the class
		// lock.
		synchronized (FTPConnection.class) {
			id = connectId++;
		}
		return "230 user " + user + " logged in.";
	}

	public String PORT(String address) throws UnknownHostException {
		int i, j;

		passive = false;
		i = address.lastIndexOf(',');
		if (i < 0) {
			return "500 'PORT " + address + "': command not understood.";
		}
		j = address.lastIndexOf(',', i - 1);
		if (j < 0) {
			return "500 'PORT " + address + "': command not understood.";
		}
		try {
			remoteDataHost = InetAddress.getByName(address.substring(0, j)
					.replace(',', '.'));
			remoteDataPort = Integer.parseInt(address.substring(j + 1, i))
					* 256 + Integer.parseInt(address.substring(i + 1));
		} catch (NumberFormatException e) {
			return "500 'PORT " + address + "': command not understood.";
		}
		// data connections go only to the client's own host
		if (!remoteDataHost.equals(socket.getInetAddress())) {
			remoteDataHost = null;
			return "504 data connection to another host refused.";
		}
		return "200 PORT command successful (" + remoteDataHost + ":"
				+ remoteDataPort + ").";
	}

	public String EPRT(String address) throws UnknownHostException {
		String adr;
		String host;
		String port;
		int sep;

		passive = false;
		adr = new String(address);
		if (!adr.startsWith("|")) {
			return "500 'EPRT " + address + "': command not understood.";
		}
		adr = adr.substring(1);
		sep = adr.indexOf('|');
		if (sep < 0) {
			return "500 'EPRT " + address + "': command not understood.";
		}
		adr.substring(0, sep);
		adr = adr.substring(sep + 1);
		sep = adr.indexOf('|');
		if (sep < 0) {
			return "500 'EPRT " + address + "': command not understood.";
		}
		host = adr.substring(0, sep);
		adr = adr.substring(sep + 1);
		sep = adr.indexOf('|');
		if (sep < 0) {
			return "500 'EPRT " + address + "': command not understood.";
		}
		port = adr.substring(0, sep);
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
		return "200 EPRT command successful (" + remoteDataHost.getHostAddress()
				+ ":" + remoteDataPort + ").";
	}

	/**
	 * "set param" is matched in any case, "get params" only in lowercase. Example: "SITE set param
	 * color red" stores color = "red"; with no space after the name the value is empty.
	 */
	public String SITE(String command) throws IOException {
		String cmd;
		String assignment;
		int pos;
		String name;
		String value;

		cmd = command.trim();
		if (cmd.toLowerCase().startsWith("set param ")) {
			// 10 is the length of "set param ".
			assignment = cmd.substring(10).trim();
			pos = assignment.indexOf(" ");
			name = "";
			value = "";
			if (pos < 0) {
				name = assignment;
			} else {
				name = assignment.substring(0, pos);
				value = assignment.substring(pos + 1);
			}
			if (params == null)
				params = new Map(5);
			params.put(name, value);
			return "200 parameter " + name + " set to <" + value + ">.";
		} else if (cmd.startsWith("get params")) {
			String result;
			Enumeration e;

			result = "";
			if (params != null) {
				e = params.keys();
				while (e.hasMoreElements()) {
					name = (String) e.nextElement();
					value = (String) params.get(name);
					// Each parameter is one line placed before the closing 200 line.
					result = result + name + " = <" + value + ">\r\n";
				}
			}
			return result + "200 parameter list displayed.";
		}
		return "500 unknown command <" + command + ">.";
	}

	/**
	 * Sends the file names of the user's upload folder, one per CRLF line with an empty line
	 * before and after; the argument is ignored and the writer only serves to close the stream.
	 */
	public String NLST(String arg) throws Exception {
		Socket dataConnection;
		OutputStream out;
		PrintWriter writer;
		String[] files;
		int i;

		try {
			dataConnection = buildDataConnection("file list", "file list",
					DATA_ASCII);
			out = dataConnection.getOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(out));
			out.write("\r\n".getBytes());
			files = (new File(getOutputDir())).list();
			// list returns null when the folder cannot be read, which yields an empty listing.
			if (files != null) {
				for (i = 0; i < files.length; i++) {
					out.write((files[i] + "\r\n").getBytes());
				}
			}
			out.write("\r\n".getBytes());
			writer.close();
			dataConnection.close();
		} catch (IOException e) {
			return "550 " + e.getMessage().replace('\n', ' ');
		}
		return "226 " + DATA_ASCII + " transfer complete.";
	}

	public String LIST(String arg) throws Exception {
		return NLST(arg);
	}

	/**
	 * Port = configured base + id modulo pool size, so sessions rotate over the range. Example:
	 * base 5000, size 10, id 23 gives 5003, announced as 5003>>8 = 19 and 5003&0xFF = 139.
	 */
	public String PASV(String dummy) throws IOException {
		int pport;
		String addrStr;
		String r;

		passive = true;
		// Resetting psocket makes the wait in buildDataConnection accept only a socket handed in
		// after this PASV.
		psocket = null;

		pport = ConfigDB.getFTPPassivePort()
				+ (int) (id % ConfigDB.getFTPPassiveSize());
		setPassivePort(pport);
		addrStr = ConfigDB.getFTPHost().replace('.', ',');
		r = "227 Entering Passive Mode (" + addrStr + ',' + (pport >> 8) + ','
				+ (pport & 0xFF) + ")";
		Log.message(r);
		return r;
	}

	/**
	 * Answers in the 227 format of PASV rather than with a separate reply.
	 */
	public String EPSV(String dummy) throws IOException {
		return PASV(dummy);
	}

	/**
	 * Folder is the upload directory plus the user name; mkdir creates only the last level, so the
	 * upload directory itself must already exist.
	 */
	private String getOutputDir() {
		String output_dir;
		File f;

		output_dir = ConfigDB.getUploadDir() + "\\" + user;
		f = new File(output_dir);
		if (!f.exists())
			f.mkdir();
		return output_dir;
	}

	/**
	 * Keeps only the last path element of the name as parsed by File and stores the data under
	 * that name in the user's upload folder.
	 */
	public String STOR(String name) throws Exception {
		IServerUser u;
		File f;
		String fname;
		Socket dataConnection;
		InputStream in;
		FileOutputStream out;
		byte[] buffer = new byte[8192];
		int size;

		u = UserDB.getUser(user, password);
		if (!u.canUpload()) {
			return "426 user has no privilege to upload.";
		}
		f = new File(name);
		fname = f.getName().trim();
		if (fname.compareTo(".") == 0) {
			return "426 invalid file name " + fname;
		} else if (fname.indexOf("..") != -1) {
			return "426 invalid file name " + fname;
		}
		dataConnection = buildDataConnection(fname, fname, DATA_BIN);
		in = dataConnection.getInputStream();
		// The target file is opened before the transfer starts; an existing file of that name is
		// overwritten.
		out = new FileOutputStream(getOutputDir() + "\\" + fname);
		try {
			Log.message("receiving file " + fname + " from user " + user
					+ " ...");
			while (true) {
				size = in.read(buffer);
				if (size == -1)
					break;
				out.write(buffer, 0, size);
			}
			out.close();
			out = null;
			in.close();
			in = null;
			dataConnection.close();
			dataConnection = null;
			Log.message("file " + fname + " received from user " + user + ".");
			return "226 upload of " + fname + " complete.";
		} catch (Exception e) {
			// A file still open when the copy fails is deleted, and a 426 reply is returned
			// instead of throwing.
			if (out != null) {
				out.close();
				FileUtil.deleteFile(getOutputDir() + "\\" + fname);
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
	 * Resolves the name under the user's download directory; the checks run before the data
	 * connection opens, so their errors are sent without a 150.
	 */
	public String RETR(String name) throws Exception {
		IServerUser u;
		Socket dataConnection;
		String fname;
		File f;
		OutputStream out;
		byte[] buffer = new byte[8192];
		FileInputStream in;
		int r;

		u = UserDB.getUser(user, password);
		if (!u.canDownload())
			return "550 user has no privilige to download.";
		if (name.compareTo(".") == 0) {
			return "550 invalid file name " + name;
		} else if (name.indexOf("..") != -1) {
			return "550 invalid file name " + name;
		}
		fname = u.getDownloadDir() + "\\" + name;
		f = new File(fname);
		if (f.isDirectory())
			return "550 '" + name + "' is a directory.";
		if (!f.exists())
			return "553 '" + name + "' not found.";
		if (!f.canRead())
			return "553 '" + name + "': cannot read.";
		dataConnection = buildDataConnection(fname, name, DATA_BIN);
		out = dataConnection.getOutputStream();
		in = new FileInputStream(f);
		try {
			while ((r = in.read(buffer)) > 0) {
				out.write(buffer, 0, r);
			}
			out.flush();
		} finally {
			in.close();
			dataConnection.close();
		}
		return "226 " + DATA_BIN + " transfer complete.";
	}

	public String SYST(String name) throws IOException {
		// Fixed reply whatever the argument.
		return "215 Windows_NT version 4.0";
	}

	/**
	 * Looks up a public field named VERB_HELP; a missing field gives 502. Example: HELP stor reads
	 * STOR_HELP.
	 */
	protected String help_single(String name) {
		String field;
		Field f;

		name = name.toUpperCase();
		try {
			field = name + "_HELP";
			f = getClass().getField(field);
			return "214 " + f.get(this);
		} catch (Exception e) {
			return "502 '" + name + "': No help available.";
		}
	}

	/**
	 * Lists QUIT, which has no method, followed by every all-uppercase public method with one
	 * String parameter, in the order reflection returns them. Each name is padded to 8 characters
	 * and a row holds 8 names, QUIT counting as the first.
	 */
	protected String help_all(String name) {
		StringBuffer buffer;
		Method[] methods;
		int k;
		int col;
		Class[] param;
		String cmd;

		buffer = new StringBuffer();
		buffer
				.append("214-The following commands are implemented:\r\n   QUIT    ");
		col = 1;
		methods = getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			param = methods[i].getParameterTypes();
			cmd = methods[i].getName();
			if ((param.length == 1) && (param[0] == classForName("java.lang.String"))
					&& (cmd.equals(cmd.toUpperCase()))) {
				if (col == 0)
					buffer.append("\r\n   ");
				buffer.append(cmd);
				buffer.append(' ');
				for (k = cmd.length(); k < 7; k++) {
					buffer.append(' ');
				}
				col++;
				if (col == 8)
					col = 0;
			}
		}
		buffer.append("\r\n214 Use HELP command' for more information.");
		return buffer.toString();
	}

	public String HELP(String name) throws FTPException {
		// With no argument all commands are listed; with one, that command's help text.
		return (name != null) ? help_single(name) : help_all(name);
	}

	public String NOOP(String arg) {
		return "200 NOOP command successful.";
	}

	public String TYPE(String arg) {
		// Accepts any type and always reports I; STOR and RETR copy bytes unchanged in every case.
		return "200 Type set to I.";
	}

	public String PWD(String arg) {
		return "257 \"/\" is current directory.";
	}

	public String XPWD(String arg) {
		return "257 \"/\" is current directory.";
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so the lookup can be used in
	 * initializers and conditions.
	 */
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
