/*
 * Runs server-level requests chosen by request id: 1 restarts a server, either a remote one
 * through its ServerSession or this process after an admin login, and 2 relays an email for a
 * caller that knows the email proxy option. execute stores the request's arguments in fields that
 * both handlers read by position, and sendEMail leaves its answer in results, which execute passes
 * back to the request.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.EMail;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.appserver.server.ServerSession;

import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/** implements a server.
*/
public class ServerImpl {

    private Request r;
    private Vector arguments;
    /**
     * Filled only by sendEMail; restartServer leaves it as it was, so execute returns whatever it
     * held, which is null on a fresh instance.
     */
    private Vector results;
    private Hashtable env;

    /** run a request. */
    public void execute(Request r) {
        this.r = r;
        arguments = r.getArguments();
        env = r.getEnv();

        int reqid = r.getRequestId();

        switch (reqid) {
        case 1:
            restartServer();
            break;

        case 2:
            sendEMail();
            break;

        // Unknown ids report an interface error and return before setResults.
        default:
            r.setError(HTTPServer.INTERFACE_ERROR, "invalid function id " + reqid);
            return;
        }

        r.setResults(results);
    }

    /** restart the whole server. */
    public void restartServer() {
        // Arguments by position: user, password, server name.
        String user = (String) arguments.elementAt(0);
        String password = (String) arguments.elementAt(1);
        String server = ((String) arguments.elementAt(2)).trim();
        String serverURL = ServerDB.getURL(server);

        // The request is forwarded when the name is not appserver, ServerDB has a URL for it, and
        // that URL is not this server's register URL in lower case; otherwise this process
        // restarts itself.
        if (!server.equals("appserver") && (serverURL != null) &&
                !serverURL.equals(ConfigDB.getRegisterURL().toLowerCase())) {
            Log.message("executing remote restart for " + server + " ...");

            try {
                ServerSession s = new ServerSession(serverURL);
                // Failures of the remote call are ignored, and the server is removed from ServerDB
                // either way.
                s.restartServer(server, user, password);
            } catch (Exception e) {}

            ServerDB.removeServer(server);
            Log.message("remote server " + server + " restarted.");
        } else {
            Log.message("executing local restart ...");

            // the password is checked without falling back to DEFAULT_USER, and only an admin may restart
            IServerUser u = (password == null) ? null : UserDB.loadUser(user, password);

            // loadUser skips the password check for a null password, so a null password is refused
            // above; the user must also hold the admin privilege.
            if ((u != null) && u.hasAdminPrivilege()) {
                SysUtil.exit();
            } else {
                Log.security("inalid user/password for server restart");
            }
        }
    }

    /** send email. */
    public void sendEMail() {
        // Arguments by position: proxy password, destination, subject, and the body as bytes.
        String password = (String) arguments.elementAt(0);
        String destination = ((String) arguments.elementAt(1)).trim();
        String subject = ((String) arguments.elementAt(2)).trim();
        byte content[] = (byte[]) arguments.elementAt(3);

        results = new Vector(1);

        // The email proxy option acts as both switch and password: OFF turns relaying off, and any
        // other value must equal the given password.
        if (ConfigDB.getEMailProxy().equals("OFF")) {
            Log.security("can not send proxy email, proxy is turned off");
            results.add(new Boolean(false));
            return;
        }

        if (!ConfigDB.getEMailProxy().equals(password)) {
            Log.security("can not send proxy email, invalid password");
            results.add(new Boolean(false));
            return;
        }

        // The body is passed to EMail.send through a file in a fresh temp directory, which is
        // removed after sending or after a failed write; results always ends with exactly one
        // Boolean.
        String email_dir = FileUtil.createTempDir();
        String email_file = email_dir + "/email.dat";

        try (FileOutputStream o = new FileOutputStream(email_file)) {
            o.write(content);
            o.flush();
        } catch (Exception e) {
            Log.error("unable to save email body to " + email_file);
            FileUtil.deleteDirectory(email_dir);
            results.add(new Boolean(false));
            return;
        }

        results.add(new Boolean(EMail.send(destination, subject, email_file)));
        FileUtil.deleteDirectory(email_dir);
    }
}
