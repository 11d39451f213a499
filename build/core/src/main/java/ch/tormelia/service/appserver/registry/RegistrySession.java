package ch.tormelia.service.appserver.registry;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * Interface for Registry service in Appserver
 *
 */
public class RegistrySession {

    static final String service = "Internal";
    static final String port = "Registry";

    private HTTPCallClient registerServerCall;

    /**
     * @param server URL of the Appserver that keeps the registry.
     */
    public RegistrySession (String server) {
        registerServerCall = new HTTPCallClient (server, service, port, 1, 0);
    }

    /**
     * Registers a server by name with its URL and path map.
     */
    public void registerServer (String name, String url, String pathmap)
    throws RegistryException {
        try {
            Vector arguments = new Vector(3);
            arguments.add (name);
            arguments.add (url);
            arguments.add (pathmap);
            registerServerCall.execute (arguments);
        } catch (HTTPCallException e) {
            throw new RegistryException (e.getMessage());
        }
    }
}
