/*
 * Plugs into the application server as a request module: init stores the AppServer in the static
 * app field, through which the ConfigDB wrapper reads every option under module name WMSAdapter,
 * then registers this object as the POST handler for each name in option MODEL, default WMS. Each
 * request is then handled by a new WMSImpl. The directory checks repeat those of the main server,
 * and testEnvironment only opens and closes one log nesting level.
 */
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.appserver.util.SysUtil;

import java.io.File;
import java.util.Vector;

/**
WMS Server adapter to map a raster service engine call into a WMS request.
 */

public class WMSAdapter implements RequestServer {

    public static final String ModuleName = "WMSAdapter";
    public static final String ModuleVersion = "2025.0a";
    public static final String APPLI = ModuleName + " " + ModuleVersion;
    public static final String RasterService = "WMS";

    /**
     * Set by init; until then it is null, and every ConfigDB call fails with a
     * NullPointerException.
     */
    public static AppServer app;


    /**
     * Order matters: app and the logger are set before ConfigDB reads MODEL, and the model names
     * are registered before initialize runs.
     */
    public void init(AppServer app) {
        WMSAdapter.app = app;
        Log.setLogger(app.getLogger("WMA"));
        ConfigDB.initialize();
        // MODEL is split into a list by StringUtil.toVector, and each entry becomes a POST path
        // handled by this adapter.
        Vector models = StringUtil.toVector(ConfigDB.getModel());
        for (int i=0; i<models.size(); i++)
            app.registerHttpPOSTServer(this, (String)models.elementAt(i));
        initialize();
    }


    public void terminate() {
    }


    public String getName() {
        return ModuleName;
    }


    public String getVersion() {
        return ModuleVersion;
    }


    public int getLoadOrder() {
        return 3;
    }


    /**
     * A new WMSImpl per request, because WMSImpl keeps the request, its arguments and its results
     * in instance fields.
     */
    public void execute(Request r) {
        new WMSImpl().execute(r);
    }


    private static void testDirectory(String dir, String message) {
        if (dir==null) {
            Log.syserr(message+" is null"); SysUtil.exit();
        }
        File f = new File(dir); if (!f.isDirectory()) {
            Log.syserr("directory "+dir+" not found."); SysUtil.exit();
        }
        // In read-only mode an unwritable directory is accepted.
        if (!ConfigDB.readOnly() && !f.canWrite()) {
            Log.error("directory "+dir+" is write protected"); SysUtil.exit();
        }
        Log.message(message+" is "+dir);
    }


    private static void testOrCreateDirectory(String dir, String message) {
        if (dir==null) {
            Log.syserr(message+" is null"); SysUtil.exit();
        }
        File f = new File(dir); if (!f.exists()) {
            if (f.mkdir())
                 Log.message("directory "+dir+" created.");
            else {Log.syserr("unable to create directory "+dir+"."); SysUtil.exit();}
        }
        if (!ConfigDB.readOnly() && !f.canWrite()) {
            Log.error("directory "+dir+" is write protected"); SysUtil.exit();
        }
        Log.message(message+" is "+dir);
    }


    private static void testEnvironment() {
        Log.incNestLevel();
        Log.decNestLevel();
    }


    /**
     * Any exception from the checks is logged and init still completes.
     */
    public static void initialize() {
        try {
            Log.message("testing environment ...");
            testEnvironment();
        } catch (Exception e) {Log.syserr(e.toString());}
    }

}
