/*
 * Stand-in for the ICS script engine, which can't be had: a module that serves the call of
 * ClientSession (service ICS, port Client, request 1 executeService(name, options)). It runs the
 * options' "script" with /bin/sh in "temp_dir", with every String option in its environment,
 * appends its output to the file "log" and answers its exit status.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Logger;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ICS implements RequestServer
{
  public static final String ModuleName = "ICS";
  public static final String ModuleVersion = "stand-in";

  private Logger log;

  public void init(AppServer app)
  {
    log = app.getLogger(ModuleName);
    app.registerHttpPOSTServer(this, ModuleName);
  }

  public void terminate()
  {}

  public String getName()
  {
    return ModuleName;
  }

  public String getVersion()
  {
    return ModuleVersion;
  }

  public int getLoadOrder()
  {
    return 1;
  }

  public void execute(Request r)
  {
    if (!r.getPort().equals("Client") || r.getRequestId() != 1)
    {
      r.setError(HTTPServer.INTERFACE_ERROR, "unknown port or function " + r.getPort() + "/" + r.getRequestId());
      return;
    }
    Hashtable options = (Hashtable)r.getArguments().elementAt(1);
    Vector results = new Vector(1);
    results.add(Integer.valueOf(executeService((String)r.getArguments().elementAt(0), options)));
    r.setResults(results);
  }

  /**
   * Runs the script and returns its exit status; -1 when it can not be started.
   */
  private int executeService(String name, Hashtable options)
  {
    String script = (String)options.get("script");
    try
    {
      ProcessBuilder pb = new ProcessBuilder("/bin/sh", script);
      Map env = pb.environment();
      for (Enumeration e = options.keys(); e.hasMoreElements();)
      {
        Object key = e.nextElement();
        if (options.get(key) instanceof String)
          env.put(key, options.get(key));
      }
      if (options.get("temp_dir") != null)
        pb.directory(new File((String)options.get("temp_dir")));
      pb.redirectErrorStream(true);
      if (options.get("log") != null)
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File((String)options.get("log"))));
      else
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      int status = pb.start().waitFor();
      log.debug("service " + name + " script " + script + " ended with status " + status);
      return status;
    }
    catch (Exception e)
    {
      log.error("unable to run script " + script, e);
      return -1;
    }
  }
}
