/*
 * Module entry point for the WMS service. init stores the AppServer handle in the static app
 * field, reads the service names from the configuration, installs the WMS logger and registers
 * this object as the HTTP GET handler under each name, then logs the environment. Each request is
 * handled by a new WMSServerImpl, and load order 2 places it after modules with lower orders.
 */
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

public class WMSServer implements RequestServer
{
  public static final String ModuleName    = "WMSServer";
  public static final String ModuleVersion = "1.1c";

  public static final String LogID = "WMS";
  
  
  public static String WMSService = "WMS";
  public static String SecureWMSService = "SWMS";

  public static AppServer app;

  
  
  
  public void init (AppServer app)
  {
    // app must be set before the ConfigDB calls below, since they read their options through it.
    WMSServer.app = app;
    
    WMSService = ConfigDB.getWMSService();
    SecureWMSService = ConfigDB.getSecureWMSService();

    Log.setLogger(app.getLogger(LogID));

    // Four registrations cover the plain and the secure service name, each with and without a
    // leading slash, for example WMS and /WMS.
    app.registerHttpGETServer(this, WMSService);
    app.registerHttpGETServer(this, SecureWMSService);
    app.registerHttpGETServer(this, "/"+WMSService);
    app.registerHttpGETServer(this, "/"+SecureWMSService);
    
    initialize();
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
    return 2;
  }
  

  public void execute (Request r)
  {
    // A fresh WMSServerImpl is created for every request, so no state held by that object carries
    // over between requests.
    new WMSServerImpl().execute(r);
  }
  
  
  private static void testEnvironment()
  {
    Log.incNestLevel();

    Log.message("USER is "+ConfigDB.getWMSUser());
    Log.message("SRS is "+ConfigDB.getSRS());

    Log.decNestLevel();
  }

  private static void initialize()
  {
    try
    {
      ConfigDB.initialize();
      Log.message("testing environment ...");
      testEnvironment();
    }
    catch (Exception e)
    {
      Log.syserr(e.toString());
    }
  }
}
