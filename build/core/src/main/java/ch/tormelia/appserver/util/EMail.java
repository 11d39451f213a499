/*
 * Sends an email either through a configured proxy server or by launching mailer.jar once per SMTP
 * host, stopping at the first run that exits with status 0. The public static send overloads fill
 * in null for a missing cc, attachment list or job, then create a fresh instance and call
 * sendMail. Before the SMTP attempts, an optional SEND_EMAIL_SCRIPT runs on a free igs server
 * through executeMailScript, and the map it returns may replace the recipients, subject, body file
 * and attachments, or end the send early. Each attempt builds an argument array for exec and a
 * matching command string, which is logged with secrets masked by hideSecrets.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.appserver.AppServerMain;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.appserver.server.ServerSession;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class EMail {

  /**
   * Shared application server handle, fetched once when the class loads; executeMailScript asks it
   * for a free igs server.
   */
  private static AppServer app=AppServerMain.getAppServer();

  /**
   * Instances are created only by the static send overloads.
   */
  private EMail () { }

  // Masks the SMTP password and client secret before a command line is logged
  private String hideSecrets (String text) {
    if (text==null) return null;
    // Missing or empty secrets are skipped. Only the exact quoted form that sendMail appends, such
    // as ' -password "value"', is replaced.
    String password=ConfigDB.getSMTPPassword();
    if (password!=null&&!password.isEmpty()) {
      text=text.replace(" -password \""+password+"\""," -password \"***\"");
    }
    String secret=ConfigDB.getSMTPClientSecret();
    if (secret!=null&&!secret.isEmpty()) {
      text=text.replace(" -clientsecret \""+secret+"\""," -clientsecret \"***\"");
    }
    return text;
  }

  /**
   * Passing null args makes the other exec split the command string on whitespace.
   */
  private int exec (String command, Vector logv) {
    return exec(null,command,logv);
  }

  // Runs the given argument list (or the command line if no list is given); the command line is used for logging
  private int exec (String[] args, String command, Vector logv) {
    // Returns the child's exit status, or -1 if the process cannot be started, reading fails or
    // the wait is interrupted. Every output line is appended to logv, which the caller must
    // supply.
    try {
      InputStream log;
      String buffer;
      Process p;
      int     status=0;

      // Echoes the command, with secrets masked, only when the DEBUG_EMAIL option is ON.
      if (ConfigDB.getOptionNVL("DEBUG_EMAIL","OFF").equals("ON")) {
        Log.message(">>> "+hideSecrets(command));
      }

      // The array form passes each argument unsplit, so values with spaces, such as the subject,
      // reach mailer.jar whole. The single-string form is split on whitespace instead.
      // Standard error joins standard output, so a full error pipe cannot stop the child while
      // its output is read.
      p=new ProcessBuilder(args!=null?args:command.trim().split("\\s+")).redirectErrorStream(true).start();
      try {
        // Lines from standard output and error are collected into logv, so the caller can log
        // them on failure.
        if (p.getInputStream()!=null) {
          // Reads until FileUtil.readln returns null, which is taken as end of stream, and then
          // closes the stream.
          log=p.getInputStream();
          while (true) {
            buffer=FileUtil.readln(log);
            if (buffer==null) {
              log.close();
              break;
            }
            logv.add(buffer);
          }
        }

        // Closes the child's standard input, which this code never writes to.
        if (p.getOutputStream()!=null) {
          p.getOutputStream().close();
        }

        // Because standard error is redirected, this stream is empty, so this loop ends at once.
        if (p.getErrorStream()!=null) {
          log=p.getErrorStream();
          while (true) {
            buffer=FileUtil.readln(log);
            if (buffer==null) {
              log.close();
              break;
            }
            logv.add(buffer);
          }
        }

        // Blocks until the child exits; its exit code becomes the result, and sendMail treats 0 as
        // sent.
        status=p.waitFor();
        p=null;
      } catch (InterruptedException e) {
        Log.error(e.toString());
        status=-1;
      }
      return status;
    } catch (IOException e) {
      Log.error(e.toString());
      return -1;
    }
  }

  /**
   * Adds the optfile entry first, then writes each option as a "name value" line, or the bare name
   * when the value is empty, ending in CRLF. A null value throws at trim, which leads to the
   * logged false result. executeMailScript ignores the returned flag.
   */
  private boolean createOptionFile (String tempDir,Hashtable options) {
    String optfile=tempDir+"/igs.opt";
    options.put("optfile",optfile);
    try {
      FileOutputStream f=new FileOutputStream(optfile);
      Enumeration e=options.keys();
      while (e.hasMoreElements()) {
        String name=(String)e.nextElement();
        String value=((String)options.get(name)).trim();
        f.write(name.getBytes());
        if (value!=null&&!value.equals("")) {
          f.write((" "+value).getBytes());
        }
        f.write("\r\n".getBytes());
      }
      f.close();
      return true;
    } catch (Exception e) {
      Log.error("unable to create option file "+optfile,e);
      return false;
    }
  }

  /**
   * Writes an option file and a serialized input map into a work directory, runs the igs service
   * on a free server, then loads the serialized output map. Returns the output map, or the input
   * map when nothing was loaded. Returns null when no server is free, when the service returns
   * nonzero or when anything throws.
   */
  private Hashtable executeMailScript (String script,
                                         String dest,String cc,String subject,String file,
                                         Vector attach,
                                         String job) {
    try {

      String service="igs";
      String server=app.getFreeServer(service,0L);
      if (server==null) return null;

      // Executing script on the designated server
      //
      String tempDir;
      // With IGS_DEBUG ON, the shared temp directory is used and kept for inspection; otherwise a
      // fresh directory is created and later removed.
      if (ConfigDB.getOptionNVL(null,"IGS_DEBUG","OFF").equals("ON")) {
        tempDir=ConfigDB.getTempDir();
      } else {
        tempDir=FileUtil.createTempDir();
      }
      String logfile=tempDir+"/email.log";

      Map options=new Map(100);
      options.put("silent","");
      options.put("success","3501");
      options.put("system_dir",ConfigDB.getSystemDir());
      options.put("user_dir",ConfigDB.getUserDir());
      options.put("data_dir",ConfigDB.getDataDir());
      options.put("temp_dir",tempDir);
      options.put("script",script);
      options.put("log",   logfile);
      
      String input_file=tempDir+"/input.map";
      options.put("input",input_file);
      String output_file=tempDir+"/output.map";
      options.put("output",output_file);

      // The option file has to exist before executeService runs; the returned flag is not checked.
      createOptionFile(tempDir,options);

      // Create input map
      //
      Map input=new Map(10);
      // Only non-null fields become entries, so the script sees an absent key rather than a null
      // value.
      if (dest!=null) input.put("dest",dest);
      if (cc!=null) input.put("cc",cc);
      if (subject!=null) input.put("subject",subject);
      if (file!=null) input.put("content",file);
      if (attach!=null) input.put("attach",attach);
      if (job!=null) input.put("job",job);
      SerialOutputStream.saveObject(input_file,input);

      if (ConfigDB.getOptionNVL("DEBUG_EMAIL","OFF").equals("ON")) {
        Log.message("email> executing script "+script+" ...");
      }
      if (new ClientSession(server).executeService(service,options)!=0) {
        // On failure the script log is copied to the shared temp directory, and the work directory
        // is left in place.
        FileUtil.copyFile(logfile,ConfigDB.getTempDir());
        return null;
      }
      // In debug mode the log is copied only when the work directory is not already the shared
      // temp directory.
      if (ConfigDB.getOptionNVL("DEBUG_EMAIL","OFF").equals("ON")&&
          !tempDir.equals(ConfigDB.getTempDir()))  {
        FileUtil.copyFile(logfile,ConfigDB.getTempDir());
      }

      // Retrieve output map
      //
      Map output=(Map)SerialInputStream.loadObject(output_file);
      // The work directory is deleted only when it differs from the shared temp directory.
      if (!tempDir.equals(ConfigDB.getTempDir())) {
        FileUtil.deleteDirectory(tempDir);
      }
      // Falling back to input lets sendMail keep its original values when the script wrote no
      // output.
      if (output!=null) {
        return output;
      } else {
        return input;
      }
    } catch (Exception e) {
      Log.error("executeMailScript()",e);
      return null;
    }
  }

  /**
   * Reads the whole body file into memory and hands it to the proxy server's sendEMail, so cc,
   * attachments and job are not used on this path. The proxy config vector holds the server at
   * index 0 and the password at index 1. Any exception is logged and reported as false.
   */
  private boolean sendMailByProxy (String dest,String subject,String file) {
    try {
      Vector v=ConfigDB.getEMailProxyServer();
      String server=(String)v.elementAt(0);
      String password=(String)v.elementAt(1);

      ServerSession s=new ServerSession(server);
      BufferedInputStream f=new BufferedInputStream(new FileInputStream(file));
      byte[] content=new byte[(int)FileUtil.getFileSize(file)];
      f.read(content);
      f.close();
      return s.sendEMail(password,dest,subject,content);
    } catch (Exception e) {
      Log.error("unable to send email by proxy",e);
      return false;
    }
  }

  /**
   * Takes the proxy path whenever a proxy server is configured. Otherwise it looks up SMTP hosts
   * for dest, runs the optional script and tries each host in order, stopping at the first exit
   * status 0.
   */
  private boolean sendMail (String dest,String cc,String subject,String file,Vector attach,String job) {

    // Send Mail by Proxy
    //
    if (ConfigDB.getEMailProxyServer()!=null) {
      return sendMailByProxy(dest,subject,file);
    }

    // Send Mail by SMTP server
    //
    Vector hosts=ConfigDB.getSMTPHosts(dest);
    // An address with no SMTP host is rejected as invalid before anything runs.
    if (hosts.size()==0) {
      Log.error("invalid email address "+dest);
      return false;
    }
    String                host=null;
    String                command=null;
    String                source=ConfigDB.getAppServerEMail();
    String                mailtype="";
    String                charset="";

    // HTML files are sent as html; anything else goes as mime with the ISO-8859-1 charset, and the
    // -charset flag is added only in that case.
    if (FileUtil.isHTMLFile(file)) {
      mailtype="html";            // html
    } else {
      mailtype="mime";      // text
      charset="ISO-8859-1";
    }
    Vector                logv=new Vector(0);

    String                tempfile=null;
    // In debug mode, each attempt's masked command and output lines are appended to a fresh temp
    // file with the .email suffix.
    if (ConfigDB.getOptionNVL("DEBUG_EMAIL","OFF").equals("ON")) {
      tempfile=FileUtil.createTempFile()+".email";
    }

    // Execute SEND_EMAIL_SCRIPT
    //
    String script=ConfigDB.getOption("SEND_EMAIL_SCRIPT");
    if (script!=null) {
      // Returned values override the arguments key by key; a key missing from the map leaves that
      // argument unchanged.
      Hashtable values=executeMailScript(script,dest,cc,subject,file,attach,job);
      if (values==null) {
        Log.error("unable to execute SEND_EMAIL_SCRIPT "+script+", see email.log file for details");
        return false;
      }
      if (values.get("dest")!=null) {
        dest=(String)values.get("dest");
      }
      if (values.get("cc")!=null) {
        cc=(String)values.get("cc");
      }
      if (values.get("subject")!=null) {
        subject=(String)values.get("subject");
      }
      if (values.get("content")!=null) {
        file=(String)values.get("content");
      }
      if (values.get("attach")!=null) {
        attach=(Vector)values.get("attach");
      }
      // Any non-null abort_email value ends the send and reports success without contacting a
      // host.
      if (values.get("abort_email")!=null) {
        return true;
      }
    }

    for (int i=0; i<hosts.size(); i++) {
      host=(String)hosts.elementAt(i);
      // Both are rebuilt for each host: args is what exec runs, and command is used only for
      // logging.
      List<String> args=new ArrayList<String>();
      command=ConfigDB.getJavaExecutable()+" -jar "+ConfigDB.getBinDir()+"/mailer.jar";
      args.add(String.valueOf(ConfigDB.getJavaExecutable()));
      args.add("-jar");
      args.add(ConfigDB.getBinDir()+"/mailer.jar");
      command+=" -body "+file;
      args.add("-body");
      args.add(String.valueOf(file));
      command+=" -try 3";
      args.add("-try");
      args.add("3");
      command+=" -ti 120";
      args.add("-ti");
      args.add("120");
      command+=" -hostname "+ConfigDB.getHost();
      args.add("-hostname");
      args.add(String.valueOf(ConfigDB.getHost()));
      command+=" -server "+host;
      args.add("-server");
      args.add(String.valueOf(host));
      command+=" -from \""+source+"\"";
      args.add("-from");
      args.add(String.valueOf(source));
      command+=" -subject \""+subject+"\"";
      args.add("-subject");
      args.add(String.valueOf(subject));
      if (cc!=null) {
        command+=" -cc \""+cc+"\"";
        args.add("-cc");
        args.add(cc);
      }
      if (ConfigDB.getBccEMail()!=null) {
        command+=" -bcc \""+ConfigDB.getBccEMail()+"\"";
        args.add("-bcc");
        args.add(ConfigDB.getBccEMail());
      }
      command+=" -to \""+dest+"\"";
      args.add("-to");
      args.add(String.valueOf(dest));
      command+=" -mailtype "+mailtype;
      args.add("-mailtype");
      args.add(mailtype);
      if (!charset.isEmpty()) {
        command+=" -charset "+charset;
        args.add("-charset");
        args.add(charset);
      }
      // Attachments are joined with commas into one argument; for example, a.pdf and b.txt become
      // "a.pdf,b.txt". An empty vector still adds -attach with an empty value.
      if (attach!=null) {
        String attachSeparated = "";
        for(int j = 0; j < attach.size(); j++){  
          if( attachSeparated == ""){
            attachSeparated = (String)attach.elementAt(j);
          } else {
            attachSeparated = attachSeparated + "," + attach.elementAt(j);
          }
        }
        command+=" -attach \""+attachSeparated+"\"";
        args.add("-attach");
        args.add(attachSeparated);
      }
      // Settings access to remote SMTP server (need to provide encryption, user, password)
      if (ConfigDB.getSMTPEncryption()!=null) {
        command+=" -encryption \""+ConfigDB.getSMTPEncryption()+"\"";
        args.add("-encryption");
        args.add(ConfigDB.getSMTPEncryption());
      }

      if (ConfigDB.getSMTPUser()!=null) {
        command+=" -user \""+ConfigDB.getSMTPUser()+"\"";
        args.add("-user");
        args.add(ConfigDB.getSMTPUser());
      }

      if (ConfigDB.getSMTPPassword()!=null) {
        command+=" -password \""+ConfigDB.getSMTPPassword()+"\"";
        args.add("-password");
        args.add(ConfigDB.getSMTPPassword());
      }

      // OAuth settings

      if (ConfigDB.getSMTPClientId()!=null) {
        command+=" -clientid \""+ConfigDB.getSMTPClientId()+"\"";
        args.add("-clientid");
        args.add(ConfigDB.getSMTPClientId());
      }

      if (ConfigDB.getSMTPClientSecret()!=null) {
        command+=" -clientsecret \""+ConfigDB.getSMTPClientSecret()+"\"";
        args.add("-clientsecret");
        args.add(ConfigDB.getSMTPClientSecret());
      }

      if (ConfigDB.getSMTPAuthUrl()!=null) {
        command+=" -authurl \""+ConfigDB.getSMTPAuthUrl()+"\"";
        args.add("-authurl");
        args.add(ConfigDB.getSMTPAuthUrl());
      }

      if (ConfigDB.getSMTPAuthScopes()!=null) {
        command+=" -authscopes \""+ConfigDB.getSMTPAuthScopes()+"\"";
        args.add("-authscopes");
        args.add(ConfigDB.getSMTPAuthScopes());
      }

      // A fresh vector for each attempt, so after the loop logv holds only the last host's output.
      logv=new Vector(0);
      int status=exec(args.toArray(new String[0]),command,logv);

      if (ConfigDB.getOptionNVL("DEBUG_EMAIL","OFF").equals("ON")) {
        FileUtil.appendLine(tempfile,hideSecrets(command));
        for (int j=0; j<logv.size(); j++) {
          FileUtil.appendLine(tempfile,"BLAT> "+logv.elementAt(j));
        }
      }

      // The first host that exits with 0 ends the loop with success.
      if (status==0) return true;
    }
    // Reached only when every host failed; command and logv describe just the last attempt.
    Log.error("unable to send email <"+hideSecrets(command)+">");
    for (int i=0; i<logv.size(); i++) {
      Log.message("BLAT> "+logv.elementAt(i));
    }
    return false;
  }

  /**
   * Each call uses a new instance; the shorter overloads pass null for cc, attach and job.
   */
  public static boolean send (String dest,String cc,String subject,String file,Vector attach,String job) {
     return (new EMail()).sendMail(dest,cc,subject,file,attach,job);
  }

  public static boolean send (String dest,String cc,String subject,String file,Vector attach) {
     return send(dest,cc,subject,file,attach,null);
  }

  public static boolean send (String dest,String subject,String file,Vector attach) {
     return send(dest,null,subject,file,attach,null);
  }

  public static boolean send (String dest,String subject,String file) {
    return send(dest,null,subject,file,null,null);
  }
}
