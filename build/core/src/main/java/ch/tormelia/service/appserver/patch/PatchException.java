package ch.tormelia.service.appserver.patch;

/**
 * A failed call to the patch service, with the error code of the call.
 */
public class PatchException extends Exception {

    public PatchException (int errorCode) {
        this (errorCode, "patch error " + errorCode);
    }

    public PatchException (int errorCode, String message) {
        super (errorCode + ": " + message);
    }
}
