/*
 * Turns one remote call into a single HTTP POST. execute serializes the argument Vector in memory,
 * sends it with the fields kept from the constructor, and parses the reply with SerialInputStream.
 * The reply must be a Vector of error code, message and result Vector. Failures in transport or
 * parsing, and malformed replies, throw NETWORK_ERROR; a nonzero server code throws that code with
 * the server's message.
 */
package ch.tormelia.net;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Client side of the call protocol: POSTs the arguments in the serial format to
 * server/service?port:sessionId:requestId:time and reads back error id, message and results.
 */
public class HTTPCallClient {

    private String server;
    private String service;
    private String port;
    private int requestId;
    private int sessionId;

    public HTTPCallClient(String server, String service, String port, int requestId, int sessionId) {
        this.server = server;
        this.service = service;
        this.port = port;
        this.requestId = requestId;
        this.sessionId = sessionId;
    }

    /**
     * Returns the results of the call; an error answer or a failed connection throws.
     */
    public Vector execute(Vector arguments) throws HTTPCallException {
        Object answer;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new SerialOutputStream(body).write(arguments);
            // The current time in milliseconds is appended, so repeated calls with the same
            // session and request ids still differ in their query string.
            URL url = new URL(server + "/" + service + "?" + port + ":" + sessionId + ":" + requestId + ":" + System.currentTimeMillis());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // Fixed-length streaming needs the exact byte count, which is known only because the
            // body was serialized into memory first.
            c.setFixedLengthStreamingMode(body.size());
            OutputStream out = c.getOutputStream();
            body.writeTo(out);
            out.close();
            InputStream in = c.getInputStream();
            answer = new SerialInputStream(in).read();
            in.close();
        } catch (Exception e) {
            throw new HTTPCallException(HTTPCallException.NETWORK_ERROR, e.toString());
        }
        if (!(answer instanceof Vector) || ((Vector) answer).size() < 3) {
            throw new HTTPCallException(HTTPCallException.NETWORK_ERROR, "invalid answer from " + server);
        }
        Vector v = (Vector) answer;
        int error = ((Integer) v.elementAt(0)).intValue();
        // Zero means success; any other code is passed on as the exception's error code.
        if (error != 0) {
            throw new HTTPCallException(error, (String) v.elementAt(1));
        }
        return (Vector) v.elementAt(2);
    }
}
