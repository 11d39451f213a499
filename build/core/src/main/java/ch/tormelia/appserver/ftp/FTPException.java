package ch.tormelia.appserver.ftp;

/**
 * A failed FTP command; its message is sent to the client after "550".
 */
public class FTPException extends Exception {

    public FTPException(String message) {
        super(message);
    }
}
