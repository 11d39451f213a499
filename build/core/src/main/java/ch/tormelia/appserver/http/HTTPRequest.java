/*
 * Serves one accepted client socket per run call. It reads the request line and header lines into
 * a string map, checks the request path against the configured protected path prefixes, and then
 * either refuses with an unauthorized status or hands the request to a redirector, a GET handler
 * or a POST handler. The env map is the shared state: parseRequestHeader fills it, authentified
 * reads it and adds user and password, dispatchRequest may rewrite URL, and the handlers receive
 * it with the same socket streams. run must set socket and env before the other methods are
 * called, since each of them uses those fields.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.Worker;
import ch.tormelia.util.Base64Codec;
import ch.tormelia.util.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The run data argument is the client socket, and the fields hold per-connection state that each
 * run call overwrites, so an instance handles one connection at a time.
 */
public class HTTPRequest implements Worker {

   /**
    * Method codes stay rUNK when no line starts with a known method; dispatchRequest handles only
    * rGET and rPOST and answers every other code with not implemented.
    */
   static final int rUNK=0;
   static final int rGET=1;
   static final int rPOST=2;
   static final int rHEAD=3;
   static final int rPUT=4;

   private Socket socket;
   private int reqMethod;
   private Hashtable env;
   private InputStream in;
   private OutputStream out;
   /**
    * Line buffer reused by every readln call; once it has grown by doubling it keeps the larger
    * size for later lines.
    */
   private char[] buffer=new char[2048];

   /**
    * Reads bytes up to a '\n', storing each byte as one char and dropping every '\r' anywhere in
    * the line. At end of input it returns the partial line if any, otherwise "", and it also
    * returns "" on IOException, so the header loop sees a dropped connection as the blank line
    * that ends the headers.
    */
   private String readln() {
      try {
         int ch=0,i=0;
         while(true) {
            ch=in.read();
            if (ch < 0) {
               if (i > 0) break;
               return "";
            }
            if (ch == '\n') break;
            if (ch != '\r') {
               // When full the buffer doubles, e.g. 2048 chars held and one more arriving gives a
               // 4096 array with the 2048 copied; the log shows only the first 100 chars.
               if (i == buffer.length) {
                  Log.error("increasing buffer for " + new String(buffer, 0, 100) + " from " + socket.getInetAddress().toString() + " ...");
                  char[] b = new char[2 * buffer.length];
                  int j;
                  for (j=0; j<i; j++) b[j] = buffer[j];
                  buffer = b;
               }
               buffer[i]=(char)ch;
               i++;
            }
         }
         return new String(buffer, 0, i);
      } catch (IOException e) {
         return "";
      }
   }

   /**
    * No URL means allowed. Without an Authorization header, the request is refused if the
    * lower-cased URL starts with any configured entry, where only the text before a ':' counts, so
    * an entry ":x" refuses every such request. With the header, the request must use Basic with
    * "user:password"; the password is not compared here but stored in env with the user.
    */
   private boolean authentified() {
      String url=(String)env.get("URL");
      if (url==null) return true;
      String auth=(String)env.get("Authorization");
      // Both spellings are tried because the header name is stored exactly as the client sent it.
      if (auth==null) auth=(String)env.get("authorization");
      if (auth==null) {
         Vector paths=ConfigDB.getHTTPAuthentify();
         for (int i=0; i<paths.size(); i++) {
            String path=((String)paths.elementAt(i)).toLowerCase();
            int ind=path.indexOf(":");
            if (ind>=0) path=path.substring(0, ind);
            if (url.toLowerCase().startsWith(path)) {
               return false;
            }
         }
      } else {
         // "Basic " is 6 chars, so substring(6) is the encoded credential part.
         if (!auth.startsWith("Basic ")) return false;
         String decode = Base64Codec.decode(auth.substring(6));
         int index = decode.indexOf(":");
         if (index < 0) return false;
         // The split is at the first colon, so decoded "u1:x:y" gives user "u1" and password
         // "x:y".
         String user=decode.substring(0, decode.indexOf(":"));
         String password=decode.substring(decode.indexOf(":")+1);

         Vector paths=ConfigDB.getHTTPAuthentify();
         for (int i=0; i<paths.size(); i++) {
            String path=(String)paths.elementAt(i);
            int ind=path.indexOf(":");
            // Only entries of the form "path:filter" with a non-empty path restrict authenticated
            // users; entries without a filter let any user through.
            if (ind>0) {
               String filter=path.substring(ind+1).toLowerCase();
               path=path.substring(0, ind).toLowerCase();
               if (url.toLowerCase().startsWith(path)) {
                  // E.g. entry "admin/:ops" and URL "Admin/page": the path matches
                  // case-insensitively, so user "opsuser" passes and "guest" is refused.
                  if (!user.toLowerCase().startsWith(filter)) return false;
               }
            }
         }
         env.put("user", user);
         env.put("password", password);
      }
      return true;
   }

   /**
    * Drops the first character of the target, which is the leading '/', and splits at the first
    * '?': "/a/b?x=1" gives URL "a/b" and Query-String "x=1", while "/a?" gives an empty
    * Query-String.
    */
   private void putURL(String url) {
      int index=url.indexOf('?');
      if (index>=0) {
         env.put("URL", url.substring(1, index));
         if (index<url.length()) {
            env.put("Query-String", url.substring(index+1));
         }
      } else {
         env.put("URL", url.substring(1));
      }
   }

   /** env entries that come from the server, never from a header line. */
   private static final List SERVER_KEYS=Arrays.asList("Remote-Host", "Request-Method", "URL", "Query-String",
      "Request-Port", "user", "password");

   /**
    * Loops until a blank line or end of input. A line whose first token is GET, POST, HEAD or PUT
    * sets the method and URL, and the version token is ignored. Other lines are split at the first
    * colon into name and trimmed value, and a line with no colon at a position above 0 is stored
    * whole with an empty value. A repeated header keeps its last value. An exception is logged and
    * leaves env partly filled.
    */
   private void parseRequestHeader() {
      try {
         String buffer, reqMethodStr;
         int index;
         reqMethod=rUNK;
         env.put("Remote-Host", socket.getInetAddress().toString());
         while(true) {
            buffer=this.readln();
            StringTokenizer tok=new StringTokenizer(buffer);
            if (!tok.hasMoreTokens()) break;
            reqMethodStr=tok.nextToken();
            if (reqMethodStr.equals("GET")) { reqMethod=rGET; env.put("Request-Method", reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
            else if (reqMethodStr.equals("POST")) { reqMethod=rPOST; env.put("Request-Method", reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
            else if (reqMethodStr.equals("HEAD")) { reqMethod=rHEAD; env.put("Request-Method", reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
            else if (reqMethodStr.equals("PUT")) { reqMethod=rPUT; env.put("Request-Method", reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
            else {
               index=buffer.indexOf(":");
               // a header cannot replace what the server itself puts into env
               if (SERVER_KEYS.contains(index>0 ? buffer.substring(0, index) : buffer)) continue;
               if (index>0) {
                  env.put(buffer.substring(0, index), buffer.substring(index+1).trim());
               } else {
                  env.put(buffer, "");
               }
            }
         }
         // The local port the client connected to, set after the loop so no header line can
         // replace it.
         env.put("Request-Port", "" + socket.getLocalPort());
      } catch (Exception e) {
         Log.error("Exception parseRequestHeader", e);
      }
   }

   /**
    * Leading slashes are stripped from a local copy of URL. For an empty URL the fixed index page
    * is looked up under the user dir, then the system dir, and env URL is rewritten if found,
    * while the local url stays empty. A first path segment with a redirector entry forwards the
    * request to that entry's first server and ends here.
    */
   private void dispatchRequest() {
      HTTPRequestHandler req=null;
      String indexurl="";
      String url=(String)env.get("URL");
      if (url != null) {
         while (url.startsWith("/")) { url=url.substring(1); }
      }
      // check index
      if (url==null || url.length()<=0) {
         boolean indexfound=false;
         // check user
         indexurl = "geoshop/index.html";
         if (!indexfound) {
            String indexfile=ConfigDB.getUserDir() + "/www/" + indexurl;
            // Backslash separators in the configured dirs are turned into '/' so the lookup uses
            // one separator style.
            indexfile=indexfile.replace('\\', '/');
            indexfound = FileUtil.fileExists(indexfile);
         }
         // check system
         if (!indexfound) {
            String indexfile=ConfigDB.getSystemDir() + "/www/" + indexurl;
            indexfile=indexfile.replace('\\', '/');
            indexfound = FileUtil.fileExists(indexfile);
         }
         if (indexfound) {
            env.put("URL", indexurl);
         }
      }

      if (url!=null) {
         int index=url.indexOf("/");
         if (index>0) {
            // E.g. URL "maps/tile/1" looks up key "maps" and forwards to base + "/tile/1"; index>0
            // needs a non-empty first segment followed by a slash.
            Vector redirect_servers=ConfigDB.getRedirector(url.substring(0, index));
            String redirect_base=redirect_servers==null ? null : (String)redirect_servers.elementAt(0);
            if (redirect_base!=null) {
               Redirector.redirectResource(redirect_base + "/" + url.substring(index+1), env, in, out);
               return;
            }
         }
      }

      switch (reqMethod) {
         case rGET:
            req=new GETRequestHandler(env, in, out);
            break;
         case rPOST:
            // POSTs to paths ending in ".igs" are served by the GET handler instead of the
            // serialized-request handler.
            if (url.endsWith(".igs")) {
               req=new GETRequestHandler(env, in, out);
            } else {
               req=new POSTRequestHandler(env, in, out);
            }
            break;
      }
      if (req!=null) {
         req.executeRequest();
      } else {
         HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotImplemented);
      }
   }

   /**
    * Order: streams, header parse, authentication, dispatch, flush, then a 100 ms pause before the
    * streams and socket are closed.
    */
   @Override
   public void run(Object data) {
      try {
         socket=(Socket)data;
         // A fresh env per connection, so no entry from an earlier request on this worker remains.
         env=new Map(10);

         in=socket.getInputStream();
         out=socket.getOutputStream();

         parseRequestHeader();
         if (!authentified()) {
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scUnauthorized);
         } else {
            dispatchRequest();
         }
         out.flush();

         try { Thread.sleep(100); } catch (Exception e) {}
         out.close();
         in.close();
         socket.close();
      } catch (Exception e) {
         Log.error("IOException in ClientRequest",e);
      } finally {
         // closes the connection also when an answer failed
         try { socket.close(); } catch (Exception e) {}
      }
   }
}
