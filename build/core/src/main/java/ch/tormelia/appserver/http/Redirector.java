/*
 * Forwards a request to another HTTP or HTTPS server and copies the answer back to the client. It
 * rebuilds an HTTP/1.0 request line and header lines from env and copies a body of the given
 * Content-Length. It then relays the response headers and a body delimited by Content-Length,
 * chunked encoding or the end of the connection. Its readln returns null at end of input and keeps
 * inner '\r' characters.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class Redirector {

   /**
    * Removes trailing '\n' chars, then trailing '\r' chars, e.g. "abc\r" gives "abc"; readln stops
    * before '\n', so only a final '\r' is removed in practice.
    */
   private static String eliminateNewLine(String s) {
      if (s==null) return s;
      int i=s.length();
      while(i>0 && s.charAt(i-1)=='\n') i--;
      while(i>0 && s.charAt(i-1)=='\r') i--;
      return s.substring(0, i);
   }

   /**
    * Decodes the bytes up to '\n' with the platform default charset; null at end of input with
    * nothing read or on IOException lets callers tell end of stream from a blank line "".
    */
   public static String readln(InputStream f) {
      try {
         byte[] buffer=new byte[1024];
         int ch=0,i=0;
         while(true) {
            ch=f.read();
            if (ch<0) {
               if (i>0) break;
               return (String)null;
            }
            if (ch=='\n') break;
            if (i==buffer.length) buffer=Arrays.copyOf(buffer, 2*i);  // a longer line
            buffer[i++]=(byte)ch;
         }
         return eliminateNewLine(new String(buffer, 0, i));
      } catch (IOException e) {
         Log.debug(e.toString());
         return (String)null;
      }
   }

   /**
    * Appends CRLF and encodes with the platform default charset; a write failure is dropped, so
    * the relay loops keep running.
    */
   private static void writeln(OutputStream o, String line) {
      try {
         o.write((line+"\r\n").getBytes());
      } catch (Exception e) {
      }
   }

   public static void redirectResource(String url, Hashtable env, InputStream in, OutputStream out) {
      Socket s=null;
      try {
         String buffer;
         int index;

         String method=(String)env.get("Request-Method");

         index=url.indexOf(":");
         String protocol=url.substring(0, index).toLowerCase();

         // Skips the "://" after the scheme.
         url=url.substring(index+3);

         index=url.indexOf("/");
         String server=url.substring(0, index).toLowerCase();
         url=url.substring(index);

         int port=80;
         index=server.indexOf(":");
         if (index>0) {
            port=Integer.parseInt(server.substring(index+1));
            server=server.substring(0, index);
         } else {
            if (protocol.equals("http")) {
               port=80;
            } else if (protocol.equals("https")) {
               port=443;
            } else {
               port=999;
            }
         }

         Log.debug("**************************");
         Log.debug("protocol="+protocol);
         Log.debug("server="+server);
         Log.debug("port="+port);
         Log.debug("relative url="+url);
         Log.debug("**************************");

         try {
            // A connection failure is logged and the method returns without writing anything to
            // the client.
            if (protocol.equals("https")) {
               SocketFactory f=SSLSocketFactory.getDefault();
               s=f.createSocket(server, port);
            } else {
               s=new Socket(server, port);
            }
         } catch (Exception e) {
            Log.error("Redirector: "+e);
            return;
         }

         String key, val;
         int rlength=-1;
         OutputStream rout=s.getOutputStream();
         Log.debug("redirect request "+method+" "+url+" HTTP/"+"1.0");
         writeln(rout, method+" "+url+(env.get("Query-String")!=null ? "?"+env.get("Query-String") : "")+" HTTP/"+"1.0");
         // Each env entry is sent as a header line, including entries the server itself added;
         // url, host and request-port values are replaced by the target's. Content-Length is read
         // from whichever key matches case-insensitively.
         Enumeration e=env.keys();
         while(e.hasMoreElements()) {
            key=(String)e.nextElement();
            val=(String)env.get(key);
            if (key.toLowerCase().equals("url")) {
               val=url;
            } else if (key.toLowerCase().equals("host")) {
               val=server;
            } else if (key.toLowerCase().equals("request-port")) {
               val=""+port;
            }
            writeln(rout, key+": "+val);
            if (key.toLowerCase().equals("content-length")) {
               try {
                  rlength=Integer.parseInt(val);
               } catch (Exception e2) {
                  rlength=-1;
               }
            }
         }
         writeln(rout, "");
         Log.debug("");

         // transfer content
         if (rlength>0) {
            int l;
            int lengthr=0;
            byte[] buffer2=new byte[Math.min(rlength, 8192)];
            do {
               l=in.read(buffer2, 0, Math.min(buffer2.length, rlength-lengthr));
               if (l<0) break;
               rout.write(buffer2, 0, l);
               lengthr+=l;
            } while (lengthr!=rlength);
            buffer2=null;
         }

         rout.flush();

         // Response headers go to the client unchanged until a blank line; the Content-Length
         // value starts two chars after the colon, so "Content-Length: 512" gives 512, and a parse
         // error ends the relay through the catch below.
         InputStream rin=s.getInputStream();
         int clength=-1;
         String encoding="";

         // read response
         while(true) {
            buffer=readln(rin);
            if (buffer==null || buffer.equals("")) break;
            // read content-length and transfer-encoding
            if (buffer.toLowerCase().startsWith("content-length:")) {
               index=buffer.indexOf(":");
               clength=Integer.parseInt(buffer.substring(index+2).trim());
            } else if (buffer.toLowerCase().startsWith("transfer-encoding:")) {
               index=buffer.indexOf(":");
               encoding=buffer.substring(index+1).trim().toLowerCase();
            }
            // copy to client
            writeln(out, buffer);
         }
         writeln(out, "");
         Log.debug("");

         // transfer content
         if (clength>0) {
            byte[] buffer2=new byte[Math.min(clength, 8192)];
            int len;
            while(clength>0) {
               len=rin.read(buffer2, 0, Math.min(buffer2.length, clength));
               if (len<0) break;
               out.write(buffer2, 0, len);
               clength-=len;
            }
         } else {
            // chunked
            if (encoding.equals("chunked")) {
               // Chunk size lines and data lines are copied line by line with CRLF re-added, until
               // the "0" size line, after which the closing empty line is written.
               while(true) {
                  buffer=readln(rin);
                  if (buffer==null) break;

                  // the last chunk and the empty line after it end the answer
                  if (buffer.trim().equals("0")) { writeln(out, buffer); writeln(out, ""); break; }

                  writeln(out, buffer);
               }
            } else if (clength<0) {
               // without a length the body ends with the connection
               byte[] buffer2=new byte[8192];
               int len;
               while((len=rin.read(buffer2))>=0) out.write(buffer2, 0, len);
            }
         }
         out.flush();
      } catch (Exception e) {
        Log.debug("Redirector: "+e);
      } finally {
         // Only the upstream socket is closed here; the client streams stay open for the caller.
         try { if (s!=null) s.close(); } catch (IOException e) {}
      }
   }
}
