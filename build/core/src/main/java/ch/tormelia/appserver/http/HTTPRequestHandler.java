package ch.tormelia.appserver.http;

/**
 * Answers one HTTP request on the connection it was made for.
 */
public interface HTTPRequestHandler {

    public void executeRequest();
}
