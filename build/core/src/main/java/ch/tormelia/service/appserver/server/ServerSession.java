package ch.tormelia.service.appserver.server;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * Interface for Server service in Appserver
 *
 */
public class ServerSession {

    static final String service = "Internal";
    static final String port = "Server";

    private HTTPCallClient restartServerCall;
    private HTTPCallClient sendEMailCall;

    /**
     * @param server URL of the Appserver.
     */
    public ServerSession (String server) {
        restartServerCall = new HTTPCallClient (server, service, port, 1, 0);
        sendEMailCall = new HTTPCallClient (server, service, port, 2, 0);
    }

    /**
     * Restarts the server of that name, if user and password are valid there.
     */
    public void restartServer (String server, String user, String password)
    throws HTTPCallException {
        Vector arguments = new Vector(3);
        arguments.add (user);
        arguments.add (password);
        arguments.add (server);
        restartServerCall.execute (arguments);
    }

    /**
     * Sends an e-mail through the server, whose EMAIL_PROXY must equal the password.
     */
    public boolean sendEMail (String password, String destination, String subject, byte[] content)
    throws HTTPCallException {
        Vector arguments = new Vector(4);
        arguments.add (password);
        arguments.add (destination);
        arguments.add (subject);
        arguments.add (content);
        Vector results = sendEMailCall.execute (arguments);
        return ((Boolean) results.elementAt (0)).booleanValue();
    }
}
