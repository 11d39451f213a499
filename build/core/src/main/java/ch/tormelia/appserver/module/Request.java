/*
 * Holds the routing data, HTTP environment, parameters, arguments and outcome of one call. A
 * subclass decodes the body with parseInput and writes the reply with marshalOutput. Between the
 * two, a RequestServer receives the request through execute.
 */
package ch.tormelia.appserver.module;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One request to a RequestServer: where it goes (service, port, request and session id), its
 * HTTP environment and parameters, its arguments and, once executed, its results or error.
 */
public abstract class Request {

    protected String service;
    protected String port;
    protected int requestId;
    protected int sessionId;
    protected Hashtable env;
    protected Hashtable params;
    /**
     * Only a getter is defined here, so this stays null until a subclass fills it, as
     * SerialRequest.parseInput does.
     */
    protected Vector arguments;
    /**
     * Only a setter is defined here; SerialRequest.marshalOutput reads the field directly when it
     * builds the answer.
     */
    protected Vector results;
    protected OutputStream outputStream;
    /** 0 when the request succeeded. */
    protected int error = 0;
    /**
     * Starts as an empty string rather than null, so an answer marshalled without setError still
     * carries a message.
     */
    protected String message = "";

    public abstract void parseInput(InputStream in);

    public abstract void marshalOutput(OutputStream out);

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public Hashtable getEnv() {
        return env;
    }

    public void setEnv(Hashtable env) {
        this.env = env;
    }

    public Hashtable getParams() {
        return params;
    }

    public void setParams(Hashtable params) {
        this.params = params;
    }

    public Vector getArguments() {
        return arguments;
    }

    public void setResults(Vector results) {
        this.results = results;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * The code and its text are replaced together. In SerialRequest, a nonzero code makes the
     * answer carry null in place of the results.
     */
    public void setError(int error, String message) {
        this.error = error;
        this.message = message;
    }

    public int getErrorId() {
        return error;
    }

    public String getErrorMessage() {
        return message;
    }
}
