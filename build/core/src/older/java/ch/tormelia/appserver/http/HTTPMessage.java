/*
 * Writes HTTP/1.0 response headers to a caller's output stream. The status-only overload writes
 * the headers and a short HTML page describing the status. The file overload writes only the
 * headers, picking Content-Type from the file name's suffix and taking Content-Length from the
 * caller, who then sends the body. Both overloads share the status-line table, one GMT date
 * formatter behind a class-level lock, and the fixed Expires value. Write failures are logged and
 * not thrown, so callers are never told that a header was lost.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class HTTPMessage {

  /**
   * Status codes that both lookup tables know; any other int passed to a writer is reported as
   * 500.
   */
  public static final int scOK = 200;
  public static final int scCreated = 201;
  public static final int scAccepted = 202;
  public static final int scNoContent = 204;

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

  /**
   * A fixed date in the past, sent as Expires on every response so clients treat each response as
   * already stale rather than reusing a cached copy.
   */
  public static final String EXPIRES = "Tue, 15 Nov 1994 08:12:31 GMT";

  private static SimpleDateFormat gmtFormat = null;
  static {
    // Locale.US keeps day and month names in English whatever the host's default locale is. The
    // pattern letter d means the day of month is not zero-padded.
    gmtFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",Locale.US);
    // A calendar in a zero-offset zone makes the formatted time UTC rather than server-local, and
    // makes z print GMT as the HTTP Date header expects.
    gmtFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
  }

  // synchronized: request threads share the formatter
  private static synchronized String getGMTDate() {
    return gmtFormat.format(new Date());
  }

  /**
   * Returns the code and reason phrase for the status line. Unlisted codes fall to the default, so
   * passing 418 sends "500 Internal Server Error" and not 418.
   */
  private static String getStatusString(int statusCode) {
    String scStr;
    switch (statusCode) {
      case scOK: scStr = "200 OK"; break;
      case scCreated: scStr = "201 Created"; break;
      case scAccepted: scStr = "202 Accepted"; break;
      case scNoContent: scStr = "204 No Content"; break;
      case scMultipleChoices: scStr = "300 Multiple Choices"; break;
      case scMovedPerm: scStr = "301 Moved Permanently"; break;
      case scMovedTemp: scStr = "302 Moved Temporarily"; break;
      case scNotModified: scStr = "304 Not Modified"; break;
      case scBadRequest: scStr = "400 Bad Request"; break;
      case scUnauthorized: scStr = "401 Unauthorized"; break;
      case scForbidden: scStr = "403 Forbidden"; break;
      case scNotFound: scStr = "404 Not Found"; break;
      case scInternalError: scStr = "500 Internal Server Error"; break;
      case scNotImplemented: scStr = "501 Not Implemented"; break;
      case scBadGateway: scStr = "502 Bad Gateway"; break;
      case scServiceUnavailable: scStr = "503 Service Unavailable"; break;
      default: scStr = "500 Internal Server Error";
    }
    return scStr;
  }

  /**
   * Returns the HTML body for the status-only writer. For 200 it is empty, which gives
   * Content-Length: 0. Unlisted codes get a generic 500 page, the same fallback as the status
   * line.
   */
  private static String getStatusStringHTML(int statusCode) {
    String scHTML;
    switch (statusCode) {
      case scOK: scHTML = ""; break;
      case scCreated: scHTML = "<html><body><h1>201 Created</h1><hr>The file was created successfully.</body></html>"; break;
      case scAccepted: scHTML = "<html><body><h1>202 Accepted</h1><hr>The request was accepted.</body></html>"; break;
      case scNoContent: scHTML = "<html><body><h1>204 No Content</h1><hr>Document contains no data.</body></html>"; break;
      case scMultipleChoices: scHTML = "<html><body><h1>300 Multiple Choices</h1><hr>The are mutiple choices of the requested file.</body></html>"; break;
      case scMovedPerm: scHTML = "<html><body><h1>301 Moved Permanently</h1><hr>The file has been permanently moved.</body></html>"; break;
      case scMovedTemp: scHTML = "<html><body><h1>302 Moved Temporarily</h1><hr>The file has been temporarily moved.</body></html>"; break;
      case scNotModified: scHTML = "<html><body><h1>304 Not Modified</h1><hr>The file was not modified.</body></html>"; break;
      case scBadRequest: scHTML = "<html><body><h1>400 Bad Request</h1><hr>Bad HTTP request type received.</body></html>"; break;
      case scUnauthorized: scHTML = "<html><body><h1>401 Unauthorized</h1><hr>You are not authorized to access the requested data.</body></html>"; break;
      case scForbidden: scHTML = "<html><body><h1>403 Forbidden</h1><hr>Access forbidden.</body></html>"; break;
      case scNotFound: scHTML = "<html><body><h1>404 Not Found</h1><hr>The file was not found on this server.</body></html>"; break;
      case scInternalError: scHTML = "<html><body><h1>500 Internal Server Error</h1><hr>The server has encountered an internal error.</body></html>"; break;
      case scNotImplemented: scHTML = "<html><body><h1>501 Not Implemented</h1><hr>The requested action is not implemented by this server.</body></html>"; break;
      case scBadGateway: scHTML = "<html><body><h1>502 Bad Gateway</h1><hr>Bad gateway encountered.</body></html>"; break;
      case scServiceUnavailable: scHTML = "<html><body><h1>503 Service Unavailable</h1><hr>The requested service is unavailable.</body></html>"; break;
      default: scHTML = "<html><body><h1>500 Internal Server Error</h1><hr>Internal Error.</body></html>";
    }
    return scHTML;
  }

  /**
   * Sends a complete small response: status line, fixed headers, then the HTML page for the status
   * as the body.
   */
  public static void writeResponseHeader(OutputStream out, int status) {
    String scStr = getStatusString(status);
    String scHTML = getStatusStringHTML(status);
    String scAuthenticate = "";
    // Only a 401 adds a Basic authentication challenge. The header line ends in CRLF of its own,
    // so it fits before the blank line that closes the headers.
    if (status == scUnauthorized) scAuthenticate = "WWW-Authenticate: Basic realm=\"GeoShop\"\r\n";
    // Content-Length is the character count of the HTML body. The lone CRLF before scHTML is the
    // blank line that separates headers from body.
    String header = "HTTP/" + HTTPServer.HTTP_VERSION + " " + scStr + "\r\n" +
                    "MIME-Version: " + HTTPServer.MIME_VERSION + "\r\n" +
                    "Server: " + "AppServer 1.11a" + "\r\n" +
                    "Content-Type: text/html\r\n" +
                    "Content-Length: " + scHTML.length() + "\r\n" +
                    "Date: " + getGMTDate() + "\r\n" +
                    "Expires: " + HTTPMessage.EXPIRES + "\r\n" + scAuthenticate +
                    "\r\n" + scHTML;
    // Header and body go out in one write and are flushed at once. An IOException is only logged,
    // so the caller carries on as if the write succeeded.
    try { out.write(header.getBytes()); out.flush(); }
    catch (IOException e) { Log.error("writeResponseHeader(1): " + e.toString());  }
  }

  /**
   * Writes headers only, with no body. The caller must send exactly fileLength bytes afterwards,
   * because that value becomes Content-Length. igs_mime_type is used only when the name ends in
   * .igs.
   */
  public static void writeResponseHeader(OutputStream out, int status, String fileName, long fileLength, String igs_mime_type) {
    String scStr = getStatusString(status);
    String scHTML = getStatusStringHTML(status);
    String scAuthenticate = "";
    if (status == scUnauthorized) scAuthenticate = "WWW-Authenticate: Basic realm=\"GeoShop\"\r\n";
    String contentType;
    // Suffixes are matched on the lower-cased name, so "PLAN.JPG" gives image/jpeg. The first
    // branch that matches wins. "monitor" must match the whole name exactly and with the same
    // case. Any other name gets text/html.
    if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".jpe"))
      contentType = "image/jpeg";
    else if (fileName.toLowerCase().endsWith(".gif"))
      contentType = "image/gif";
    else if (fileName.toLowerCase().endsWith(".png"))
      contentType = "image/png";
    else if (fileName.toLowerCase().endsWith(".tif"))
      contentType = "image/tiff";
    else if (fileName.toLowerCase().endsWith(".htm") || fileName.toLowerCase().endsWith(".html"))
      contentType = "text/html";
    else if (fileName.toLowerCase().endsWith(".igs"))
      contentType = igs_mime_type;
    else if (fileName.toLowerCase().endsWith(".qt") || fileName.toLowerCase().endsWith(".mov"))
      contentType = "video/quicktime";
    else if (fileName.toLowerCase().endsWith(".class"))
      contentType = "application/octet-stream";
    else if (fileName.toLowerCase().endsWith(".jar"))
      contentType = "application/x-zip-compressed";
    else if (fileName.toLowerCase().endsWith(".zip"))
      contentType = "application/x-zip-compressed";
    else if (fileName.toLowerCase().endsWith(".pdf"))
      contentType = "application/pdf";
    else if (fileName.toLowerCase().endsWith(".mpg") || fileName.toLowerCase().endsWith(".mpeg") || fileName.toLowerCase().endsWith(".mpe"))
      contentType = "video/mpeg";
    else if (fileName.toLowerCase().endsWith(".au") || fileName.toLowerCase().endsWith(".snd"))
      contentType = "audio/basic";
    else if (fileName.toLowerCase().endsWith(".wav"))
      contentType = "audio/x-wav";
    else if (fileName.toLowerCase().endsWith(".xml"))
      contentType = "text/xml";
    else if (fileName.toLowerCase().endsWith(".txt"))
      contentType = "text/plain";
    else if (fileName.toLowerCase().endsWith(".itf"))
      contentType = "text/plain";
    else if (fileName.toLowerCase().endsWith(".log"))
      contentType = "text/plain";
    else if (fileName.equals("monitor"))
      contentType = "text/plain";
    else
      contentType = "text/html";
    // Unlike the status-only writer, this header also has Allow: GET, HEAD. It ends at the blank
    // line and adds no body, because the file content follows from the caller.
    String header = "HTTP/" + HTTPServer.HTTP_VERSION + " " + scStr + "\r\n" +
                    "Allow: GET" + ", HEAD\r\n" +
                    "MIME-Version: " + HTTPServer.MIME_VERSION + "\r\n" +
                    "Server: " + "AppServer 1.11a" + "\r\n" +
                    "Content-Type: " + contentType + "\r\n" +
                    "Content-Length: " + fileLength + "\r\n" +
                    "Date: " + getGMTDate() + "\r\n" +
                    "Expires: " + HTTPMessage.EXPIRES + "\r\n" + scAuthenticate +
                    "\r\n";
    try { out.write(header.getBytes()); out.flush(); }
    catch (IOException e) { Log.error("writeResponseHeader: " + e.toString()); }
  }

  /**
   * Passes an empty igs type, so under this overload a .igs file is sent with an empty
   * Content-Type value.
   */
  public static void writeResponseHeader(OutputStream out, int status, String fileName, long fileLength) {
    writeResponseHeader(out, status, fileName, fileLength, "");
  }

}
