/*
 * Keeps the servers registered with this one, keyed by name, with their URL and path map. It
 * answers service queries by reading the service file again on each call. getServers turns a
 * service's server names into registered URLs, grantFreeServer marks the first ungranted one as
 * granted for that service, and revokeServer clears the mark. testServers drops servers whose call
 * fails with a network error.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* ServerDB
*
* The servers registered with this one (name, URL and path map) and the services of the service
* file, each an entry with "service", its "server" list and its "module" list.
*/
public class ServerDB {

	private static Hashtable urls = new Hashtable(10);
	private static Hashtable pathMaps = new Hashtable(10);
	/** service + " " + url of the servers granted */
	private static Hashtable granted = new Hashtable(10);

	public static synchronized void registerServer(String name, String url, String pathmap) {
		// A log line appears only for a new name or a changed URL, so the repeated registrations
		// of each alive cycle stay quiet.
		if (!url.equals(urls.get(name))) {
			Log.message("server " + name + " registered at " + url + ".");
		}
		urls.put(name, url);
		// A null path map is stored as an empty string, because Hashtable rejects null values.
		pathMaps.put(name, pathmap == null ? "" : pathmap);
	}

	public static synchronized void removeServer(String name) {
		urls.remove(name);
		pathMaps.remove(name);
	}

	public static String getURL(String name) {
		return (String) urls.get(name);
	}

	public static String getServerURLByName(String name) {
		return getURL(name);
	}

	/**
	 * If several names share a URL, the first one in hash order is returned.
	 */
	public static synchronized String getServerNameByURL(String url) {
		for (Enumeration e = urls.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (urls.get(name).equals(url)) {
				return name;
			}
		}
		return null;
	}

	private static Vector getServiceEntries() {
		Object services = SerialInputStream.loadObject(ConfigDB.getServiceFile());
		// Any result other than a Vector, such as null, becomes an empty list, so queries then
		// find nothing.
		return services instanceof Vector ? (Vector) services : new Vector(0);
	}

	/**
	* getService: the entry of the service file for this service whose server list names server
	*/
	public static Hashtable getService(String service, String server, long size) {
		Vector services = getServiceEntries();
		for (int i=0; i<services.size(); i++) {
			Hashtable s = (Hashtable) services.elementAt(i);
			// A null server matches the first entry for the service, whatever its server list.
			if (service.equals(s.get("service")) && (server == null ||
					(s.get("server") != null && StringUtil.toVector((String) s.get("server")).contains(server)))) {
				return s;
			}
		}
		return null;
	}

	/**
	* getServers: the URLs of the registered servers that the service names
	*/
	public static synchronized Vector getServers(String service) {
		Vector servers = new Vector(5);
		Vector services = getServiceEntries();
		for (int i=0; i<services.size(); i++) {
			Hashtable s = (Hashtable) services.elementAt(i);
			if (service.equals(s.get("service")) && s.get("server") != null) {
				Vector names = StringUtil.toVector((String) s.get("server"));
				for (int j=0; j<names.size(); j++) {
					String url = getURL((String) names.elementAt(j));
					// Duplicates are dropped; the order follows the service file and then each
					// server list.
					if (url != null && !servers.contains(url)) {
						servers.add(url);
					}
				}
			}
		}
		return servers;
	}

	public static synchronized String getFreeServer(String service, long size) {
		Vector servers = getServers(service);
		for (int i=0; i<servers.size(); i++) {
			if (granted.get(service + " " + servers.elementAt(i)) == null) {
				return (String) servers.elementAt(i);
			}
		}
		return null;
	}

	public static synchronized String grantFreeServer(String service, long size) {
		String url = getFreeServer(service, size);
		if (url != null) {
			granted.put(service + " " + url, "on");
		}
		return url;
	}

	public static synchronized void revokeServer(String service, String url) {
		granted.remove(service + " " + url);
	}

	/**
	* getMappedPathByURL: applies the first "from=to" prefix pair of the server's path map
	*/
	public static String getMappedPathByURL(String url, String path) {
		String name = getServerNameByURL(url);
		// For an unknown URL the path comes back unchanged, and a null path becomes "".
		if (name == null || path == null) {
			return path == null ? "" : path;
		}
		Vector map = StringUtil.toVector((String) pathMaps.get(name));
		for (int i=0; i<map.size(); i++) {
			String pair = (String) map.elementAt(i);
			int index = pair.indexOf('=');
			// Example: with the pair "/data=/mnt/d", index is 5, so "/data/x.txt" starts with
			// "/data" and becomes "/mnt/d" + "/x.txt" = "/mnt/d/x.txt". This works because the
			// prefix length equals index.
			if (index > 0 && path.startsWith(pair.substring(0, index))) {
				return pair.substring(index + 1) + path.substring(index);
			}
		}
		return path;
	}

	/**
	* testServers: drops the registered servers that no longer answer
	*/
	public static void testServers() {
		// Iterating over a clone lets removeServer change urls during the loop.
		Enumeration e = ((Hashtable) urls.clone()).keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			try {
				new HTTPCallClient(getURL(name), InternalModule.InternalService, InternalModule.RegistryPort, 0, 0).execute(new Vector(0));
			} catch (HTTPCallException ex) {
				// Only network errors remove a server. Other call errors leave it registered.
				if (ex.getErrorCode() == HTTPCallException.NETWORK_ERROR) {
					removeServer(name);
					Log.message("server " + name + " is not available and removed.");
				}
			}
		}
	}
}
