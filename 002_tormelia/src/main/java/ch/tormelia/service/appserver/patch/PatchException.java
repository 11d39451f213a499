package ch.tormelia.service.appserver.patch;

/**
 * A failed call to the patch service, with the error code of the call.
 */
public class PatchException extends Exception {

    private int errorCode;

    public PatchException (int errorCode) {
        this (errorCode, "patch error " + errorCode);
    }

    public PatchException (int errorCode, String message) {
        super (message);
        this.errorCode = errorCode;
    }

    public int getErrorCode () {
        return errorCode;
    }
}
