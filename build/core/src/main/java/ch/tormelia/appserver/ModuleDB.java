/*
 * Holds the process-wide list of modules and runs their life cycle. initialize fills the shared
 * static list in a fixed order: the internal module first, then the jars that the service file
 * assigns to this server. Only after all modules are loaded does it call init on each, grouped by
 * ascending load order. terminate calls terminate on every module in list order, while getModule
 * and getVersions only read the list.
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

/**
* ModuleDB
*
*/
public class ModuleDB {

	private static Vector modules = new Vector(10);

	/**
	* getModule
	*/
	public static Module getModule(String name) {
		// Linear search by exact name that returns the first match, or null when none matches.
		for (int i=0; i<modules.size(); i++) {
			Module m = (Module) modules.elementAt(i);
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

  /**
	* getVersions
	*/
  public static Hashtable getVersions() {
		// The Map is returned as a Hashtable, so it must extend it. The internal module is left
		// out, which leaves the fixed AppServer entry plus one entry per external module.
		Map versions = new Map(10);
		versions.put("AppServer", "2025.0a");
    for (int i=0; i<modules.size(); i++) {
			Module m = (Module) modules.elementAt(i);
      if (!m.getName().equals(InternalModule.ModuleName)) {
        versions.put(m.getName(), m.getVersion());
      }
    }
    return versions;
  }

	/**
	* loadServices
	*/
	private static Vector loadServices() {
		String sfile = ConfigDB.getServiceFile();
		return (Vector) SerialInputStream.loadObject(sfile);
	}

	/**
	* isInStringList
	*/
	private static boolean isInStringList(String s, String sl) {
		if (sl == null)
			return false;
		Vector v = StringUtil.toVector(sl);
		boolean found = false;
		for (int j=0; j<v.size(); j++) {
			if (v.elementAt(j).equals(s))
				return true;
		}
		return false;
	}

	/**
	* loadInternalModule
	*/
	private static void loadInternalModule() {
		modules.add(new InternalModule());
	}

	/**
	* loadExternalModules
	*/
	private static void loadExternalModules() {
		Vector services = loadServices();
		if (services == null) {
			Log.syserr("unable to load service file");
			System.exit(1);
		}

		// collects modules
		Hashtable mods = new Hashtable(10);
		for (int i=0; i<services.size(); i++) {
			Hashtable s = (Hashtable) services.elementAt(i);
			Vector server_names = ConfigDB.getRegisterAs();

			boolean registered = false;
			for (int j=0; j<server_names.size(); j++) {
				String server_name = (String) server_names.elementAt(j);
				// A service counts when any of this server's registered names appears in its
				// "server" list. A service without a "module" entry adds nothing.
				if (isInStringList(server_name, (String) s.get("server"))) {
					registered = true;
					break;
				}
			}

			if (registered) {
				if (s.get("module") != null) {
					Vector ms = StringUtil.toVector((String) s.get("module"));
					for (int j=0; j<ms.size(); j++) {
						mods.put(ms.elementAt(j), "");
					}
				}
			}
		}

		// try to load the module
		Enumeration e = mods.keys();
		while (e.hasMoreElements()) {
			String m = (String) e.nextElement();
			String fname = m + ".jar";
			// The bin folder under the user directory is checked before the bin directory. A jar
			// found in neither place is skipped without a log message.
			if (FileUtil.fileExists(ConfigDB.getUserDir() + "/bin/" + fname)) {
				fname = ConfigDB.getUserDir() + "/bin/" + fname;
			}
			else if (FileUtil.fileExists(ConfigDB.getBinDir() + "/" + fname)) {
				fname = ConfigDB.getBinDir() + "/" + fname;
			}
			else {
				continue;
			}
			Log.message("load module " + fname);
			try {
				URL[] urls = new URL[1];
				urls[0] = new URL("file", null, fname);
				// Each jar gets its own loader whose parent is AppServerMain's loader, so module
				// classes can resolve core classes. A failure here only skips this module.
				SimpleClassLoader cl = new SimpleClassLoader(urls, Class.forName("ch.tormelia.appserver.AppServerMain").getClassLoader());
				Module mod = (Module) cl.loadClass(FileUtil.getFileNameKeepingCase(fname), true).newInstance();
				modules.add(mod);
			}
			catch (Exception ex) {
				Log.error("unable to load module", ex);
			}
		}
	}


	/**
	* initModules
	*/
	private static void initModules(int loadorder) {
		for (int i=0; i<modules.size(); i++) {
			Module m = (Module) modules.elementAt(i);
			if (m.getLoadOrder() == loadorder) {
				Log.message("--------------------------------------");
				Log.message("module " + m.getName() + " " + m.getVersion());
				Log.message("--------------------------------------");

				// init the module with its own class loader as context class loader
				ClassLoader tcl = Thread.currentThread().getContextClassLoader();
				// During init the module's own loader is the context loader, so lookups through it
				// reach the module jar. The previous loader is restored afterwards.
				Thread.currentThread().setContextClassLoader(m.getClass().getClassLoader());
				m.init(AppServerMain.getAppServer());
				Thread.currentThread().setContextClassLoader(tcl);
			}
		}
	}

	/**
	* initModules
	*/
	private static void initModules() {
		// find max loadorder
		int max_loadorder = 0;
		// Passes run from 0 up to the highest load order. For example, orders 0 and 2 give passes
		// 0, 1 and 2, with pass 1 empty. A negative load order is never initialized.
		for (int i=0; i<modules.size(); i++) {
			Module m = (Module) modules.elementAt(i);
			if (m.getLoadOrder() > max_loadorder) {
				max_loadorder = m.getLoadOrder();
			}
		}

		// initialize modules in loadorder
		for (int j=0; j<=max_loadorder; j++) {
			initModules(j);
		}

		if (modules.size() > 0) {
			Log.message("--------------------------------------");
		}
	}

	/**
	* initialize
	*/
	public static void initialize() {
		Log.message("initializing ModuleDB ...");
		Log.incNestLevel();
		loadInternalModule();
		loadExternalModules();
		initModules();
		Log.decNestLevel();

		// dump info
		HttpDB.displayGETServers();
		HttpDB.displayPOSTServers();
	}

	/**
	* terminate
	*/
	public static void terminate() {
		for (int i=0; i<modules.size(); i++) {
			Module m = (Module) modules.elementAt(i);
			m.terminate();
		}
	}
}
