/*
 * Wraps a request's results or error message in a minimal HTTP/1.0 response without reading any
 * input.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class HttpRequest extends Request {
    
    public String toString() {
	return "HttpRequest "+arguments;
    }
    
    public void parseInput(InputStream in) {
	// The stream is ignored, and arguments is left empty.
	arguments=new Vector(0);
    }
    
    public void marshalOutput(OutputStream out) {
	try {
	    // The body is buffered first so that its byte count is known for Content-Length. For
	    // example, results ab and c give ab CRLF c CRLF, which is 7 bytes.
	    ByteArrayOutputStream o=new ByteArrayOutputStream();
	    // A nonzero error sends only the message, still with status 200.
	    if (error!=0) {
		o.write(message.getBytes());
	    } else {
		for (int i=0;i<results.size();i++) {
		    String s=(String)results.elementAt(i);
		    o.write(s.getBytes());
		    o.write("\r\n".getBytes());
		}
	    }
	    o.flush();
	    String header=
		"HTTP/1.0 200 OK\r\n"+
		"MIME-Version: 1.0\r\n"+
		"Server: "+env.get("APPLI")+"\r\n"+
		"Content-Type: text/html\r\n"+
		"Content-Length: "+o.size()+"\r\n"+
		"\r\n";
	    out.write(header.getBytes());
	    out.flush();
	    o.writeTo(out);
	    out.flush();
	    o.close();
	    o=null;
	} catch (Exception e) {
	    Log.error("HttpRequest.marshalOutput(): "+e.toString());
	    e.printStackTrace();
	}
    }
}
