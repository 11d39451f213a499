/*
 * Runs a POST whose URL names a registered request server. It checks that the service exists and
 * that the query string carries a port, a session id and a request id, builds a SerialRequest from
 * these, env and the request body, executes it and writes the marshalled result to the client.
 * Each failure before execution is answered with an interface error in the same SerialRequest
 * output format, and an exception during execution becomes a server error on the same request.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.HttpDB;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.module.SerialRequest;
import ch.tormelia.appserver.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class POSTRequestHandler implements HTTPRequestHandler {
   private Hashtable env;
   private InputStream in;
   private OutputStream out;

   private POSTRequestHandler() {
   }

   public POSTRequestHandler(Hashtable env, InputStream in, OutputStream out) {
      this.env=env;
      this.in=in;
      this.out=out;
   }

   /**
    * Uses a fresh SerialRequest holding only env and the error, so the client decodes errors with
    * the same format as normal answers.
    */
   public void sendError(int state, String message) {
      SerialRequest r=new SerialRequest();
      r.setEnv(env);
      r.setError(state, message);
      r.marshalOutput(out);
   }

   @Override
   public void executeRequest() {

      env.put("SERVER_SOFTWARE", "AppServer 1.11a");

      String url = (String) env.get("URL");
      String queryString=(String) env.get("Query-String");
      // normalize
      while (url.startsWith("../")) url=url.substring(3);
      if (url.startsWith("/")) url=url.substring(1);

      Log.debug("POST");
      Log.debug("   from: " + env.get("Remote-Host"));
      Log.debug("   url: " + url);
      if (queryString != null) {
         Log.debug("   query: " + queryString);
      }

      RequestServer rs=HttpDB.getPOSTServer(url);

      if (rs==null) {
         sendError(HTTPServer.INTERFACE_ERROR, "unknown service " + url);
         Log.debug("not done 1.");
         return;
      }

      /* query string contains <port>:<sessid>:<reqid>:<time> */
      String port;
      int sessionid, reqid;
      if (queryString == null) {
         sendError(HTTPServer.INTERFACE_ERROR, "invalid query string null");
         Log.debug("not done 2.");
         return;
      }
      try {
         StringTokenizer t=new StringTokenizer(queryString, ":");
         // E.g. "8080:0x1F:7:1700000000" gives port "8080", session 31 (decode accepts hex) and
         // request 7; the fourth token only has to parse as a long, extra tokens are ignored and a
         // missing one throws into the catch below.
         port=t.nextToken();
         sessionid=Integer.decode(t.nextToken()).intValue();
         reqid=Integer.decode(t.nextToken()).intValue();
         Long.parseLong(t.nextToken());
      } catch (Exception e) {
         sendError(HTTPServer.INTERFACE_ERROR, "invalid query string " + queryString);
         Log.debug("not done 3.");
         return;
      }

      // Code that uses the thread context class loader while parsing and executing then finds
      // classes of the request server's own loader; the setting stays on this thread after return.
      ClassLoader cl = rs.getClass().getClassLoader();
      Thread.currentThread().setContextClassLoader(cl);

      SerialRequest r=new SerialRequest();
      r.setService(url);
      r.setPort(port);
      r.setRequestId(reqid);
      r.setSessionId(sessionid);
      r.setEnv(env);
      // The body is parsed from the client stream before execution, so the service sees the
      // complete input.
      r.parseInput(in);
      try {
         rs.execute(r);
      } catch (Exception e) {
         Log.error("server error (post): " + e.toString(), e);
         r.setError(HTTPServer.SERVER_ERROR, e.toString());
      }
      r.marshalOutput(out);
      Log.debug("done.");
   }
}
