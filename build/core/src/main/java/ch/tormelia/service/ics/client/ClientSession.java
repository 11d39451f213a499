package ch.tormelia.service.ics.client;

import ch.tormelia.net.HTTPCallClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface for Client service in ICS
 *
 */
public class ClientSession {

    private static final String service = "ICS";
    private static final String port = "Client";

    private HTTPCallClient executeServiceCall;
    private HTTPCallClient killServiceCall;
    private Vector arguments;
    private Vector results;


    /**
     * Constructor with specification of the URL of the local ICS server.
     * Use url of ICSServlet, e.g. "http://localhost:8080/igs/servlet/ch.tormelia.ics.servlet.ICSServlet".
     *
     * @param url URL of the ICS. e.g. "http://localhost:8080/igs/servlet/ch.tormelia.ics.servlet.ICSServlet"
     */
    public ClientSession (String url) {
        // Constructor with url
        executeServiceCall = new HTTPCallClient (url, service, port, 1, 0);
        killServiceCall = new HTTPCallClient (url, service, port, 2, 0);
    }


    /**
     * Executes specified service with arguments in data and returns exit status.
     *
     * @param name Name of service to be executed.
     * @param data Service arguments are specified in this Hashtable as key, value pairs.
     *
     * @return exit status of service <int>
     *
     * @throws ClientException
     */
    public int executeService (String name, Hashtable data)
    throws ClientException {
        try {
            // These locals shadow the arguments and results fields, so the fields stay untouched
            // by this method.
            Vector arguments = new Vector(2);
            arguments.addElement (name);
            arguments.addElement (data);
            Vector results = executeServiceCall.execute (arguments);
            // A null reply is turned into an exception so it gets wrapped below like any other
            // failure.
            if (results == null) {
                throw new Exception ("no results received from executeService("+name+"/"+data+")");
            }
            // The first element must be an Integer, or the cast fails and is reported as code 1.
            return ((Integer) results.elementAt (0)).intValue();
        } catch (Exception e) {
            // convert exception and its stack trace to some kind of IGS Exception
            String error = "StackTrace for " + e.toString() + "|";
            // Frames are joined with "|" into one message, e.g. "StackTrace for
            // java.lang.Exception: msg|frame1|frame2|".
            StackTraceElement s[] = e.getStackTrace();
            for (int i=0; i<s.length; i++) {
                error += s[i].toString() + "|";
            }
            // Every failure, including HTTP call errors with their own codes, is reported here as
            // code 1.
            throw new ClientException (1, error);
        }
    }


    /**
     * Terminate a service.
     *
     * @param server Service to terminate. Format: "[999] servicename/portname<[node]profile>@session".
     *
     * @throws ClientException
     */
    public void killService (String server)
    throws ClientException {
        try {
            Vector arguments = new Vector(1);
            arguments.add (server);
            // The reply is ignored. Only an exception signals that the kill failed.
            killServiceCall.execute (arguments);
        } catch (Exception e) {
            // convert HTTPCallException message to some kind of IGS Exception
            System.out.println (e.toString());
            throw new ClientException (1, e.toString());
        }
    }

}
