package ch.tormelia.net;

/**
 * A call that the server answered with an error, or that did not reach it (NETWORK_ERROR).
 */
public class HTTPCallException extends Exception {

    public static final int NETWORK_ERROR = 2;

    private int errorCode;

    public HTTPCallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
