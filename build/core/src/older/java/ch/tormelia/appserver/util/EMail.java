/*
 * Sends a mail file in one of two ways. If ConfigDB supplies an EMAIL_PROXY_SERVER entry, the file
 * goes through a ServerSession. Otherwise blat.exe from the bin directory is run once for each
 * mail server found for the recipient, and sending stops at the first exit status of zero.
 * Commands run blocking, and their output lines are gathered into a Vector that is logged only
 * when every host fails. Both send overloads are synchronized on the class, so one send runs at a
 * time.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.service.appserver.server.ServerSession;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * EMail utilities.
 */
public class EMail {

    /**
     * Run a command with system in blocking mode.
     */
    private static int exec(String command, Vector logv) {
        // Splitting is on whitespace only, so an argument that contains spaces becomes several
        // arguments; send avoids this by calling the array overload.
        StringTokenizer st = new StringTokenizer(command);
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
            cmdarray[i] = st.nextToken();
        return exec(cmdarray, logv);
    }

    /**
     * Run a command given as separate arguments with system in blocking mode.
     */
    private static int exec(String[] cmdarray, Vector logv) {

        try {
            int status = 0;
            // Stderr joins stdout, and both are read before the wait, so a full pipe cannot
            // stop the child while it is waited for.
            Process p = new ProcessBuilder(cmdarray).redirectErrorStream(true).start();

            try {
                if (p.getInputStream() != null) {

                    InputStream log = p.getInputStream();
                    String buffer;
                    while (true) {
                        buffer = FileUtil.readln(log);
                        if (buffer == null)
                            break;
                        logv.add(buffer);
                    }
                    log.close();
                }
                // The child's stdin is closed only after all of its output has been read.
                if (p.getOutputStream() != null)
                    p.getOutputStream().close();

                // With redirectErrorStream set, this stream is already at end of file, so the loop
                // below adds no lines.
                if (p.getErrorStream() != null) {

                    InputStream err = p.getErrorStream();
                    String buffer;
                    while (true) {
                        buffer = FileUtil.readln(err);
                        if (buffer == null)
                            break;
                        logv.add(buffer);
                    }
                    err.close();
                }
                // Callers treat only zero as success; an interrupted wait and a start failure both
                // give -1.
                status = p.waitFor();
                p = null;
            } catch (InterruptedException e) {
                Log.error(e.toString());
                status = -1;
            }

            return status;
        } catch (IOException e) {
            Log.error(e.toString());
            return -1;
        }

    }
    
    //
    // Send an email by proxy
    //
    private static boolean sendByProxy( String dest, String subject, String file ) {
        try {
        	// getEMailProxyServer returns a Vector only when it has exactly two elements, the
        	// server URL followed by the password.
        	Vector v = ConfigDB.getEMailProxyServer();
            String server = (String)v.elementAt(0);
            String password = (String)v.elementAt(1);
            ServerSession s = new ServerSession(server);
            // read ...
            BufferedInputStream f = new BufferedInputStream( new FileInputStream(file) );
            // The buffer is sized to the whole file, which becomes the mail content sent through
            // the session.
            byte[] content = new byte[(int)FileUtil.getFileSize(file)];
            f.read(content);
            f.close();
            return s.sendEMail(password, dest, subject, content);
        } catch ( Exception e ) {
            Log.error("unable to send email by proxy", e);
            return false;
        }
    }

    /**
     * Send an EMail with a subject and attachments ... synchronized
     * because of logging in the same file
     */
    public static synchronized boolean send( String dest, String subject, String file, Vector attach ) {
    	// The proxy branch passes no attachments, so attach is ignored whenever a proxy is set.
    	if ( ConfigDB.getEMailProxyServer() != null )
            return sendByProxy( dest, subject, file );
            
        Vector hosts = ConfigDB.getSMTPHosts(dest);

        // An empty host list means no mail server was found for the address, and nothing is run.
        if (hosts.size() == 0) {
            Log.error("invalid email address " + dest);
            return false;
        }
        String host = null;
        String command = null;
        String source = ConfigDB.getAppServerEMail();
        String mailtype = "";
        if (FileUtil.isHTMLFile(file))
            mailtype = " -html";

        Vector logv = new Vector(0);
        for (int i = 0; i < hosts.size(); i++) {

            host = (String) hosts.elementAt(i);
            Vector args = new Vector();
            args.addElement(ConfigDB.getBinDir() + "\\blat.exe");
            args.addElement(String.valueOf(file));
            args.addElement("-server");
            args.addElement(host);
            args.addElement("-f");
            args.addElement(String.valueOf(source));
            args.addElement("-s");
            // Double quotes in the subject become single quotes.
            args.addElement(String.valueOf(subject).replace('"', '\''));
            args.addElement("-t");
            args.addElement(String.valueOf(dest));
            // Trimming turns " -html" into the separate argument "-html".
            if (mailtype.length() > 0)
                args.addElement(mailtype.trim());

            // Each attachment adds an "-attach" and path pair, so attach must not be null.
            for ( int j = 0; j < attach.size(); j ++ ) {
                String a = (String)attach.elementAt(j);
                args.addElement("-attach");
                args.addElement(String.valueOf(a));
            }

            String[] cmdarray = new String[args.size()];
            args.copyInto(cmdarray);
            // This joined string is used only for the error log; the array is what gets run.
            StringBuffer cmd = new StringBuffer();
            for ( int j = 0; j < cmdarray.length; j ++ ) {
                if (j > 0)
                    cmd.append(' ');
                cmd.append(cmdarray[j]);
            }
            command = cmd.toString();
            
            // The log is reset for each host, so if hosts A and B both fail, only B's output is
            // logged.
            logv = new Vector(0);
            if (exec(cmdarray, logv) == 0) {
                return true;
            }
        }

        // command holds the last host's command line.
        Log.error("unable to send email <" + command + ">");
        for (int i = 0; i < logv.size(); i++) {
            Log.message("BLAT> " + logv.elementAt(i));
        }

        return false;
    }
    
    /**
     * Send an EMail with a subject and no attachments ... synchronized
     * because of logging in the same file
     */
    public static synchronized boolean send(String dest, String subject, String file) {
    	// The nested call on the same class lock is allowed because Java monitors are reentrant.
    	return send(dest, subject, file, new Vector(0) );
    }
    
}
