package ch.tormelia.service.appserver.registry;

/**
 * A failed call to the registry of a server.
 */
public class RegistryException extends Exception {

    public RegistryException(String message) {
        super(message);
    }
}
