/*
 * Holds the list of loaded modules and drives their startup. initialize() adds the built-in
 * internal module, then loads one jar per module named by those services whose server field lists
 * one of this server's registered names, then calls init on each module in ascending load order,
 * and finally prints the HTTP GET and POST servers. getModule, getVersions and terminate all read
 * the same static list.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.Module;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SimpleClassLoader;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.util.Map;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ModuleDB
{
  /**
   * Filled by initialize(): the internal module comes first, followed by the external modules in
   * the key order of the hashtable of names.
   */
  private static Vector modules = new Vector(10);
  

  public static Module getModule(String name)
  {
    for (int i=0; i<modules.size(); i++)
    {
      Module m = (Module)modules.elementAt(i);
      if (m.getName().equals(name))
        return m;
    }
    return null;
  }


  public static Hashtable getVersions()
  {
    Map versions = new Map(10);
    // The AppServer entry is fixed here, and the module named Internal is skipped when the module
    // versions are added.
    versions.put("AppServer", "1.11a");
    for (int i=0; i<modules.size(); i++)
    {
      Module m = (Module)modules.elementAt(i);
      if (!m.getName().equals("Internal"))
        versions.put (m.getName(), m.getVersion());
    }
    
    return versions;
  }


  /**
   * Reads a serialized Vector of Hashtables from the configured service file; a null result makes
   * the caller exit.
   */
  private static Vector loadServices()
  {
    String sfile = ConfigDB.getServiceFile();
    
    return (Vector)SerialInputStream.loadObject(sfile);
  }
  
  
  /**
   * Splits sl with StringUtil.toVector and looks for an element equal to s; a null sl gives false.
   */
  private static boolean isInStringList (String s, String sl)
  {
    if (sl == null)
      return false;
    
    Vector v = StringUtil.toVector(sl);
    boolean found = false;
    for (int j=0; j<v.size(); j++)
    {
      if (v.elementAt(j).equals(s))
      {
        return true;
      }
    }
    return false;
  }


  private static void loadInternalModule()
  {
    modules.add(new InternalModule());
  }
  
  
  private static void loadExternalModules()
  {
    Vector services = loadServices();
    // Without the service file no module can be selected, so the process exits with status 1.
    if (services == null)
    {
      Log.syserr("unable to load service file");
      System.exit(1);
    }

    // ermittle die momentan auf diesem Server benoetigen Module
    Hashtable mods = new Hashtable(10);
    // mods serves as a set, with module names as keys and empty values, so a module listed by
    // several services is loaded only once.
    for (int i=0; i<services.size(); i++)
    {
      Hashtable s = (Hashtable)services.elementAt(i);
      
      Vector server_names = ConfigDB.getRegisterAs();
      boolean registered = false;
      for (int j=0; j<server_names.size(); j++)
      {
        String server_name = (String)server_names.elementAt(j);
        if (isInStringList(server_name, (String)s.get("server")))
        {
          registered = true;
          break;
        }
      }
      
      if (registered) // dieser service laeuft auf diesem Server
      {
        if (s.get("module") != null)
        {
          // ermittle die Module dieses Services
          Vector ms = StringUtil.toVector ((String)s.get("module"));
          for (int j=0; j<ms.size(); j++)
            mods.put(ms.elementAt(j), "");
        }
      }
    }

    // lade die benoetigten Module
    for (Enumeration e = mods.keys(); e.hasMoreElements(); )
    {
      String m = (String)e.nextElement();
      // The jar is looked for first in the bin folder of the user directory, then in the bin
      // directory; if neither holds it, the module is skipped without a log entry. Paths are
      // joined with backslashes.
      String fname = m+".jar";

      // vollstaendige filename inkl. Verzeichnis
      if (FileUtil.fileExists(ConfigDB.getUserDir()+"\\bin\\"+fname))
        fname = ConfigDB.getUserDir()+"\\bin\\"+fname;
      else if (FileUtil.fileExists(ConfigDB.getBinDir()+"\\"+fname))
        fname = ConfigDB.getBinDir()+"\\"+fname;
      else
        continue;
      
      Log.message("load module "+fname);
      try
      {
        URL[] urls = new URL[1];
        urls[0] = new URL("file", null, fname);
        // Each jar gets its own loader whose parent is the loader of AppServerMain, so module
        // classes can resolve the server's classes.
        SimpleClassLoader cl =
          new SimpleClassLoader(urls, 
            Class.forName("ch.tormelia.appserver.AppServerMain").
              getClassLoader());
        // The class to instantiate is named after the jar file as returned by
        // getFileNameKeepingCase and must implement Module; any failure is logged and that module
        // is left out of the list.
        Module mod = (Module)
          cl.loadClass(FileUtil.getFileNameKeepingCase(fname), true).
            newInstance();
        modules.add(mod);
      }
      catch (Exception ex)
      {
        Log.error("unable to load module", ex);
      }
    }
  }


  private static void initModules(int loadorder)
  {
    for (int i=0; i<modules.size(); i++)
    {
      Module m = (Module)modules.elementAt(i);
      if (m.getLoadOrder() == loadorder)
      {
        Log.message("--------------------------------------");
        Log.message("module "+m.getName()+" "+
          m.getVersion());
        Log.message("--------------------------------------");
        // During init the module's own loader is the thread's context loader, and the previous
        // loader is put back afterwards.
        ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(m.getClass().getClassLoader());
        m.init(AppServerMain.getAppServer());
        Thread.currentThread().setContextClassLoader(tcl);
      }
    }
  }


  private static void initModules()
  {
    // Passes run from 0 up to the largest load order found. Modules with orders 0, 2 and 2 give
    // passes 0, 1 and 2, with pass 1 doing nothing; a module with a negative order is never
    // initialized.
    int max_loadorder = 0;
    for (int i=0; i<modules.size(); i++)
    {
      Module m = (Module)modules.elementAt(i);
      if (m.getLoadOrder() > max_loadorder)
        max_loadorder = m.getLoadOrder();
    }

    for (int j=0; j<=max_loadorder; j++)
    {
      initModules(j);
    }
    if (modules.size() > 0)
      Log.message("--------------------------------------");
  }
  
  

  public static void initialize()
  {
    Log.message("initializing ModuleDB ...");
    Log.incNestLevel();
    
    // All modules must be in the list before initModules runs, and the HTTP server listings are
    // printed only after module init.
    loadInternalModule();
    loadExternalModules();
    initModules();
    
    Log.decNestLevel();

    HttpDB.displayGETServers();
    HttpDB.displayPOSTServers();
  }

  
  public static void terminate()
  {
    for (int i=0; i<modules.size(); i++)
    {
      Module m = (Module)modules.elementAt(i);
      m.terminate();
    }
  }
}
