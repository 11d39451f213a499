/*
 * Builds HTTP/1.0 response headers and writes them to an output stream: status-only replies with a
 * short HTML body, permanent redirects to HTTPS, and file replies with content type, length and an
 * optional byte range. Status codes become status lines through getStatusString, and, for the
 * status-only and redirect writers, HTML bodies through getStatusStringHTML. Two static date
 * formatters supply GMT timestamps and are only used inside synchronized methods. Each writer
 * builds the whole header as one string, writes it in a single call, flushes, and logs any
 * IOException instead of throwing it.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class HTTPMessage {

    //------------------------------------------------
	// Status codes
	//------------------------------------------------
	
	public static final int scOK = 200;
	public static final int scCreated = 201;
	public static final int scAccepted = 202;
	public static final int scNoContent = 204;
	public static final int scPartialContent = 206;
	public static final int scMultipleChoices = 300;
	public static final int scMovedPerm = 301;
	public static final int scMovedTemp = 302;
	public static final int scNotModified = 304;
	public static final int scBadRequest = 400;
	public static final int scUnauthorized = 401;
	public static final int scForbidden = 403;
	public static final int scNotFound = 404;
	public static final int scInternalError = 500;
	public static final int scNotImplemented = 501;
	public static final int scBadGateway = 502;
	public static final int scServiceUnavailable = 503;
	
    //------------------------------------------------
    // Expire date in the past.
    //------------------------------------------------
    public static final String EXPIRES = "Tue, 15 Nov 1994 08:12:31 GMT";
    
    //------------------------------------------------
	// GMT Date format.
    //------------------------------------------------
	private static SimpleDateFormat gmtFormat = null;
	
	//------------------------------------------------
	// Static initializer
	//------------------------------------------------
	
	static {
		
		// The pattern uses d, so day 5 prints as "5" here but as "05" in httpTime's dd pattern.
		// The zero-offset calendar keeps local time zone offsets out of the result.
		gmtFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		gmtFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
	}
	
    //------------------------------------------------
	// Returns a GMT date. Synchronized: request threads share the formatter.
    //------------------------------------------------
	public static synchronized String getGMTDate() {
		// A new Date on each call, so the value is the time the header is built.
		return gmtFormat.format(new Date());
	}
	
    //------------------------------------------------
	// Gets a descriptive status string from a status code.
    //------------------------------------------------
	private static String getStatusString(int status) {
		
		String scStr;
		
		// Every status constant of this class has a case here. Any other int, for example 418,
		// falls to the default and is answered as a 500 status line.
		switch (status) {
			case HTTPMessage.scOK:
				scStr = "200 OK";
				break;
			case HTTPMessage.scCreated:
				scStr = "201 Created";
				break;
			case HTTPMessage.scAccepted:
				scStr =  "202 Accepted";
				break;
			case HTTPMessage.scNoContent:
				scStr =  "204 No Content";
				break;
			case HTTPMessage.scPartialContent:
				scStr =  "206 Partial Content";
 				break;
			case HTTPMessage.scMultipleChoices:
				scStr =  "300 Multiple Choices";
				break;
			case HTTPMessage.scMovedPerm:
				scStr =  "301 Moved Permanently";
				break;
			case HTTPMessage.scMovedTemp:
				scStr =  "302 Moved Temporarily";
				break;
			case HTTPMessage.scNotModified:
				scStr =  "304 Not Modified";
				break;
			case HTTPMessage.scBadRequest:
				scStr =  "400 Bad Request";
				break;
			case HTTPMessage.scUnauthorized:
				scStr =  "401 Unauthorized";
				break;
			case HTTPMessage.scForbidden:
				scStr =  "403 Forbidden";
				break;
			case HTTPMessage.scNotFound:
				scStr =  "404 Not Found";
				break;
			case HTTPMessage.scInternalError:
				scStr =  "500 Internal Server Error";
				break;
			case HTTPMessage.scNotImplemented:
				scStr =  "501 Not Implemented";
				break;
			case HTTPMessage.scBadGateway:
				scStr =  "502 Bad Gateway";
				break;
			case HTTPMessage.scServiceUnavailable:
				scStr =  "503 Service Unavailable";
				break;
			default:
				scStr =  "500 Internal Server Error";
				break;
		}
        
		return scStr;
	}
    
    //------------------------------------------------
	// Gets a descriptive HTML status string from a status code.
    //------------------------------------------------
	private static String getStatusStringHTML(int status) {
		
		String  scHTML;
		
		// Same fallback as getStatusString, except that scPartialContent has no case here and so
		// also gets the default 500 page. scOK maps to an empty body, so a 200 from the
		// two-argument writer carries Content-Length 0 and no body.
		switch (status) {
			case HTTPMessage.scOK:
				scHTML =  "";
                break;
			case HTTPMessage.scCreated:
				scHTML =  "<html><body><h1>201 Created</h1><hr>The file was created successfully.</body></html>";
                break;
			case HTTPMessage.scAccepted: 
				scHTML =  "<html><body><h1>202 Accepted</h1><hr>The request was accepted.</body></html>";
                break;
			case HTTPMessage.scNoContent: 
				scHTML =  "<html><body><h1>204 No Content</h1><hr>Document contains no data.</body></html>";
                break;
			case HTTPMessage.scMultipleChoices: 
				scHTML =  "<html><body><h1>300 Multiple Choices</h1><hr>The are mutiple choices of the requested file.</body></html>";
                break;
			case HTTPMessage.scMovedPerm: 
				scHTML =  "<html><body><h1>301 Moved Permanently</h1><hr>The file has been permanently moved.</body></html>";
                break;
			case HTTPMessage.scMovedTemp: 
				scHTML =  "<html><body><h1>302 Moved Temporarily</h1><hr>The file has been temporarily moved.</body></html>";
                break;
			case HTTPMessage.scNotModified: 
				scHTML =  "<html><body><h1>304 Not Modified</h1><hr>The file was not modified.</body></html>";
                break;
			case HTTPMessage.scBadRequest: 
				scHTML =  "<html><body><h1>400 Bad Request</h1><hr>Bad HTTP request type received.</body></html>";
                break;
			case HTTPMessage.scUnauthorized: 
				scHTML =  "<html><body><h1>401 Unauthorized</h1><hr>You are not authorized to access the requested data.</body></html>";
                break;
			case HTTPMessage.scForbidden: 
				scHTML =  "<html><body><h1>403 Forbidden</h1><hr>Access forbidden.</body></html>";
                break;
			case HTTPMessage.scNotFound: 
				scHTML =  "<html><body><h1>404 Not Found</h1><hr>The file was not found on this server.</body></html>";
                break;
			case HTTPMessage.scInternalError: 
				scHTML =  "<html><body><h1>500 Internal Server Error</h1><hr>The server has encountered an internal error.</body></html>";
                break;
			case HTTPMessage.scNotImplemented: 
				scHTML =  "<html><body><h1>501 Not Implemented</h1><hr>The requested action is not implemented by this server.</body></html>";
                break;
			case HTTPMessage.scBadGateway: 
				scHTML =  "<html><body><h1>502 Bad Gateway</h1><hr>Bad gateway encountered.</body></html>";
                break;
			case HTTPMessage.scServiceUnavailable: 
				scHTML =  "<html><body><h1>503 Service Unavailable</h1><hr>The requested service is unavailable.</body></html>";
                break;
			default:
				scHTML =  "<html><body><h1>500 Internal Server Error</h1><hr>Internal Error.</body></html>";
                break;
        }
        
		return scHTML;
	}
    
    //------------------------------------------------
	// Writes the header of response message to an outputstream.
    //------------------------------------------------
	public static void writeResponseHeader(OutputStream out, int status) {
		
		// An unknown code such as 418 gets the 500 status line and the 500 page together, so the
		// line and the body agree.
		String scStr = getStatusString(status);
		String scHTML = getStatusStringHTML(status);
		String scAuthenticate = "";
		
		// Only a 401 adds the Basic authentication challenge, which makes clients ask for
		// credentials.
		if (status == HTTPMessage.scUnauthorized) {
			scAuthenticate = "WWW-Authenticate: Basic realm=\"GeoShop\"\r\n";
		}
		
		// Content-Length counts the characters of scHTML. All the bodies are ASCII, so this equals
		// the bytes written. The "\r\n" after scAuthenticate is the blank line that ends the
		// headers, whether or not the challenge line is present.
		String header = "HTTP/1.0 " + scStr + "\r\n" +
					 	"MIME-Version: 1.0\r\n" +		
						"Server: AppServer 2025.0a" +
						"\r\n" +
						"Content-Type: text/html\r\n" +
						"Content-Length: " + scHTML.length() + "\r\n" +
						"Date: " + getGMTDate() + "\r\n" + 
						"Expires: " + HTTPMessage.EXPIRES + "\r\n" +
						"Access-Control-Allow-Origin: *\r\n" +
						"X-Content-Type-Options: nosniff\r\n" +
						scAuthenticate + "\r\n" +
						scHTML;

		try {
			// getBytes uses the platform default charset. The single write followed by flush sends
			// headers and body together at once.
			out.write(header.getBytes());
			out.flush();
		}
		catch (IOException e) {
			// The failure is only logged at debug level and is not rethrown, so the caller cannot
			// tell that the client got nothing.
			Log.debug("writeResponseHeader(1): " + e.toString());
		}

	}
	
    //------------------------------------------------
	// Writes the header of redirect message to an outputstream.
    //------------------------------------------------
	public static void writeResponseHeaderRedirect(OutputStream out, Hashtable env) {
		
	    // The redirect is always a 301, so clients may cache the HTTPS location.
	    int status = HTTPMessage.scMovedPerm;
	    
		String scStr = getStatusString(status);
		String scHTML = getStatusStringHTML(status);

		// Leading slashes are stripped so that the Location joins host and path with exactly one
		// slash. For example, "//docs/a" becomes "docs/a".
		String url = (String) env.get("URL");

		// remove all leading slashes
		while (url.startsWith("/")) url = url.substring(1);

		// append query string if present
		if (env.get("Query-String") != null) {
			// With Query-String "x=1", "docs/a" becomes "docs/a?x=1".
			url = url + "?" + env.get("Query-String");
		}
		
		String reqHost = (String) env.get("Host");
		
		int http_port = ConfigDB.getHTTPPort();
		int ssl_port = ConfigDB.getSslPort();
		// This is a plain substring replace on the Host header. With HTTP port 8080 and SSL port
		// 8443, "srv:8080" becomes "srv:8443". If the SSL port is 443, "srv:8080" becomes
		// "srv:443" and then "srv", since the default HTTPS port is left implicit. A Host without
		// a port passes through unchanged.
		reqHost = reqHost.replace(":" + Integer.toString(http_port), ":" + Integer.toString(ssl_port));
		reqHost = reqHost.replace(":443","");

		// The redirect header has no Content-Type or Content-Length. The blank line after Expires
		// ends the headers, and the 301 HTML page follows.
		String header = "HTTP/1.0 " + scStr + "\r\n" +
		 	"Location: https://" + reqHost + "/" + url + "\r\n" +
			"Date: " + getGMTDate() + "\r\n" + 
			"Expires: " + HTTPMessage.EXPIRES + "\r\n\r\n" + 
			scHTML;
		
		try {
			out.write(header.getBytes());
			out.flush();
		}
		catch (IOException e) {
			Log.debug("writeResponseHeader(1): " + e.toString());
		}

	}
	
	/**
	 * Created lazily on the first httpTime call and reused after that.
	 */
	static SimpleDateFormat dateFormat = null;
	
	//------------------------------------------------
	// httpTime        returns a Date in HTTP format (synchronized
	//                 like getGMTDate: the formatter is shared)
	//------------------------------------------------
	private static synchronized String httpTime(long time) {

		
		// The null check runs inside the synchronized method, so concurrent first calls still
		// build only one formatter.
		if (dateFormat == null) {    
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		// format(Object) accepts the boxed long as a Number of milliseconds since the epoch.
		return dateFormat.format(time);
	}


	//------------------------------------------------
	// Writes the header of response message to an outputstream.
    //------------------------------------------------
	public static void writeResponseHeader(OutputStream out, int status, String fileName, long fileLength, long rangeFrom, long rangeTo, 
	                                       long lastModified, String igs_mime_type) {
		
		// Unlike the status-only writer, no HTML body is looked up. This method writes headers
		// only.
		String scStr = getStatusString(status);
		
		String scAuthenticate = "";		
		
		// Suffix checks run top to bottom on the lowercased name, and the first match wins, so
		// "Photo.JPG" gives image/jpeg. Names ending in .igs take the caller's igs_mime_type. Only
		// the exact, case-sensitive name "monitor" gets text/plain. Any other name falls through
		// to text/html.
		String c_type;
		
		if (status == HTTPMessage.scUnauthorized) {
			scAuthenticate = "WWW-Authenticate: Basic realm=\"GeoShop\"\r\n";
		}
		
		// Detect content type based on filename
		if (    fileName.toLowerCase().endsWith(".jpg")
			 || fileName.toLowerCase().endsWith(".jpeg")
			 || fileName.toLowerCase().endsWith(".jpe")) {
			c_type = "image/jpeg";
		} else if (fileName.toLowerCase().endsWith(".gif")) {
			c_type = "image/gif";
		} else if (fileName.toLowerCase().endsWith(".png")) {
			c_type = "image/png";
		} else if (fileName.toLowerCase().endsWith(".tif")) {
			c_type = "image/tiff";
		} else if (    fileName.toLowerCase().endsWith(".htm")
					|| fileName.toLowerCase().endsWith(".html")) {
			c_type = "text/html";			
		} else if (    fileName.toLowerCase().endsWith(".js")
				    || fileName.toLowerCase().endsWith(".html")) {
			c_type = "application/javascript";			
		} else if (fileName.toLowerCase().endsWith(".css")) {
			c_type = "text/css";			
		} else if (fileName.toLowerCase().endsWith(".igs")) {
			c_type = igs_mime_type;	
		} else if (    fileName.toLowerCase().endsWith(".qt")
					|| fileName.toLowerCase().endsWith(".mov")) {
			c_type = "video/quicktime";	
		} else if (fileName.toLowerCase().endsWith(".class")) {
			c_type = "application/octet-stream";	
		} else if (fileName.toLowerCase().endsWith(".jar")) {
			c_type = "application/x-zip-compressed";	
		} else if (fileName.toLowerCase().endsWith(".zip")) {
			c_type = "application/x-zip-compressed";	
		} else if (fileName.toLowerCase().endsWith(".pdf")) {
			c_type = "application/pdf";	
		} else if (    fileName.toLowerCase().endsWith(".mpg")
					|| fileName.toLowerCase().endsWith(".mpeg")
					|| fileName.toLowerCase().endsWith(".mpe")) {
			c_type = "video/mpeg";	
		} else if (    fileName.toLowerCase().endsWith(".au")
					|| fileName.toLowerCase().endsWith(".snd")) {
			c_type = "audio/basic";	
		} else if (fileName.toLowerCase().endsWith(".wav")) {
			c_type = "audio/x-wav";	
		} else if (fileName.toLowerCase().endsWith(".xml")) {
			c_type = "text/xml";	
		} else if (fileName.toLowerCase().endsWith(".txt")) {
			c_type = "text/plain";		
		} else if (fileName.toLowerCase().endsWith(".itf")) {
			c_type = "text/plain";		
		} else if (fileName.toLowerCase().endsWith(".log")) {
			c_type = "text/plain";		
		} else if (fileName.toLowerCase().endsWith(".appcache")) {
			c_type = "text/cache-manifest";	
	    } else if (fileName.toLowerCase().endsWith(".json")) {
	    	c_type = "application/json";	
	    } else if (fileName.toLowerCase().endsWith(".blat")) {
	    	c_type = "application/octet-stream";	
	    } else if (fileName.toLowerCase().endsWith(".dll")) {
	    	c_type = "application/octet-stream";	
	    } else if (fileName.toLowerCase().endsWith(".dat")) {
	    	c_type = "application/octet-stream";	
		} else if (fileName.toLowerCase().endsWith(".wasm")) {
			c_type = "application/wasm";	
		} else if (fileName.toLowerCase().endsWith(".woff")) {
			c_type = "application/font-woff";	
		} else if (fileName.toLowerCase().endsWith(".woff2")) {
			// ".woff2" does not end with ".woff", so it needs its own branch to get the font type.
			c_type = "application/font-woff";
		} else if (fileName.equals("monitor")) {
			c_type = "text/plain";
		} else {
			c_type = "text/html";
		}
		
		// For a 206 the length is the inclusive range size: rangeFrom 100 and rangeTo 199 give 199
		// - 100 + 1 = 100. Every other status sends the full fileLength.
		String header = "HTTP/1.0 " + scStr + "\r\n" +
						"Allow: GET, HEAD\r\n" +
					 	"MIME-Version: 1.0\r\n" +		
						"Server: AppServer 2025.0a" +
						"\r\n" +
						"Content-Type: " + c_type + "\r\n" +
						"Content-Length: " + (status == HTTPMessage.scPartialContent ? rangeTo - rangeFrom + 1 : fileLength) + "\r\n" +
						"Date: " + getGMTDate() + "\r\n";
						
		// Partial content
		if (status == HTTPMessage.scPartialContent) {
			// With the numbers above and a 5000-byte file, this emits "Content-Range: bytes
			// 100-199/5000".
			header = header + "Content-Range: bytes " + rangeFrom + "-" + rangeTo + "/" + fileLength + "\r\n" +
				"Accept-Ranges: bytes\r\n";	
		} else {
			// Non-206 replies advertise that byte ranges are not offered.
			header = header +  "Accept-Ranges: none\r\n";
		}
					
		// Last-Modified goes through httpTime. The header ends with the blank line, and no body is
		// written here.
		header = header + "Expires: " + HTTPMessage.EXPIRES + "\r\n" +
			"Last-Modified: " + httpTime(lastModified) + "\r\n" +
			"Access-Control-Allow-Origin: *\r\n" +
			"X-Content-Type-Options: nosniff\r\n" +
		    "Set-Cookie: SSOSessionId=\r\n" +
			scAuthenticate + 
			"\r\n";
		
	
		try {
			out.write(header.getBytes());
			out.flush();
		}
		catch (IOException e) {
			// The tag "(2)" separates this writer's failures in the log from the other two
			// writers, which both log "(1)".
			Log.debug("writeResponseHeader(2): " + e.toString());
		}

	}	
	
	/**
	 * The argument order differs from the full method: here lastModified comes before fileLength.
	 * The -1 range values are only read when the status is 206.
	 */
	public static void writeResponseHeader(OutputStream out, int status, String fileName, long lastModified, long fileLength) {
		
		writeResponseHeader(out, status, fileName, fileLength, -1,-1,lastModified, "");
	}	
	
	public static void writeResponseHeader(OutputStream out, int status, String fileName, long fileLength) {
		
		// The Last-Modified header carries the current time, because no file timestamp is given.
		writeResponseHeader(out, status, fileName, fileLength, -1,-1,System.currentTimeMillis(), "");
	}	
}
