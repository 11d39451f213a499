package ch.tormelia.service.ics.client;

/**
 * A failed call to the ICS client service.
 */
public class ClientException extends Exception {

    private int errorCode;

    public ClientException (int errorCode, String message) {
        super (message);
        this.errorCode = errorCode;
    }

    public int getErrorCode () {
        return errorCode;
    }
}
