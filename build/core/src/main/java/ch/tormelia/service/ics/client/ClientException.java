package ch.tormelia.service.ics.client;

/**
 * A failed call to the ICS client service, with the error code of the call.
 */
public class ClientException extends Exception {

    public ClientException (int errorCode, String message) {
        super (errorCode + ": " + message);
    }
}
