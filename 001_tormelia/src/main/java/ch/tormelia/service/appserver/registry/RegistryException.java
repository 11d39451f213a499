package ch.tormelia.service.appserver.registry;

/**
 * A failed call to the registry of a server.
 */
public class RegistryException extends Exception {

    private int errorCode;

    public RegistryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
