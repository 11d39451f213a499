/*
 * Dispatches registry requests by id. Id 1 registers a server in ServerDB from three arguments:
 * name, URL and path map.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;

import java.util.Vector;

/** implements the registry of servers.
*/
public class RegistryImpl {

    /** run a request. */
    public void execute(Request r) {
        Vector arguments = r.getArguments();
        int reqid = r.getRequestId();

        switch (reqid) {
        case 1:
            ServerDB.registerServer((String) arguments.elementAt(0), (String) arguments.elementAt(1),
                (String) arguments.elementAt(2));
            break;

        // Any other id sets an interface error and returns before results are set, so only a
        // successful call gets the empty result vector.
        default:
            r.setError(HTTPServer.INTERFACE_ERROR, "invalid function id " + reqid);
            return;
        }

        r.setResults(new Vector(0));
    }
}
