/*
 * Answers POST requests for the "Internal" service by choosing a handler from the request's port
 * name. init stores the server in a static field, registers this object for the service and then
 * calls the empty initialize hook. An unknown service or port is logged and answered with an
 * interface error instead of a result.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Log;

/**
* InternalModule
*
*/
public class InternalModule implements RequestServer {

	public static final String ModuleName                   = "Internal";
	public static final String ModuleVersion                = "1.0b";

	public static final String InternalService              = "Internal";
	public static final String ServerPort                   = "Server";
	public static final String RegistryPort                 = "Registry";
	public static final String PatchPort                    = "Patch";
	public static final String PatchPort2                   = "Patch2";
	public static final String PatchPort3                   = "Patch3";

	private static AppServer app;

	public void init(AppServer app) {
		InternalModule.app = app;
		app.registerHttpPOSTServer(this, InternalService);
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

	/**
	 * Load order 0 puts this module in ModuleDB's first initialization pass.
	 */
	public int getLoadOrder() {
		return 0;
	}

	public void execute(Request r) {
		if (r.getService().equals(InternalService)) {
			if (r.getPort().equals(ServerPort)) {
				new ServerImpl().execute(r);
			}
			else if (r.getPort().equals(RegistryPort)) {
				new RegistryImpl().execute(r);
			}
      else if (r.getPort().equals(PatchPort2)) {
				new PatchImpl2().execute(r);
      }
			else if (r.getPort().equals(PatchPort3)) {
				// Each call builds a new handler. PatchImpl3 keeps the request, arguments and
				// results in instance fields, so one shared handler would mix concurrent calls.
				new PatchImpl3().execute(r);
      }
			else {
				String message = "unknown port " + r.getPort();
				Log.error(message);
				r.setError(HTTPServer.INTERFACE_ERROR, message);
			}
		}
		else {
			String message = "unknown service " + r.getService();
			Log.error(message);
			r.setError(HTTPServer.INTERFACE_ERROR, message);
		}
	}

	public static void initialize() {
	}
}
