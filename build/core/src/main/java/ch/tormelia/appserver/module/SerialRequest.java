/*
 * Implements the call protocol over HTTP. parseInput reads exactly Content-Length bytes of the
 * body and deserializes them into the argument Vector. marshalOutput serializes [error, message,
 * results] and sends it behind an HTTP header. Both methods log failures instead of throwing.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Log;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A request of the call protocol: its body holds the arguments Vector in the serial format, and
 * its answer the Vector of error id, error message and results.
 */
public class SerialRequest extends Request {

    /**
     * The header name is matched ignoring case. If it is missing, the result is 0 and the body is
     * empty. A non-numeric value throws, and parseInput catches it.
     */
    private int getContentLength() {
        Enumeration e = env.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase("Content-Length")) {
                return Integer.parseInt(((String) env.get(key)).trim());
            }
        }
        return 0;
    }

    public void parseInput(InputStream in) {
        // Set before the read, so a failed read or a non-Vector body leaves an empty argument list
        // rather than null.
        arguments = new Vector(0);
        try {
            byte[] body = new byte[getContentLength()];
            // readFully blocks until the whole body has arrived, and reads nothing past it.
            new DataInputStream(in).readFully(body);
            Object o = new SerialInputStream(new ByteArrayInputStream(body)).read();
            if (o instanceof Vector) arguments = (Vector) o;
        } catch (Exception e) {
            Log.error("SerialRequest.parseInput(): " + e.toString());
        }
    }

    public void marshalOutput(OutputStream out) {
        try {
            Vector answer = new Vector(3);
            answer.add(Integer.valueOf(error));
            answer.add(message);
            answer.add(error != 0 ? null : results);
            // The answer is buffered first so its size is known for the Content-Length header.
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new SerialOutputStream(o).write(answer);
            // The status is always 200; an error travels only inside the answer Vector.
            String header =
                "HTTP/1.0 200 OK\r\n" +
                "MIME-Version: 1.0\r\n" +
                "Server: " + env.get("SERVER_SOFTWARE") + "\r\n" +
                "Content-Type: text/plain; charset=UTF-8\r\n" +
                "Content-Length: " + o.size() + "\r\n" +
                "\r\n";
            out.write(header.getBytes());
            o.writeTo(out);
            out.flush();
        } catch (Exception e) {
            Log.error("SerialRequest.marshalOutput(): " + e.toString());
        }
    }
}
