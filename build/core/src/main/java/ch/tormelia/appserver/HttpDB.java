/*
 * Holds, in two static tables, the RequestServer that modules register for each GET or POST URL.
 * Lookups match the URL exactly, and registering a URL again replaces the earlier server. The
 * display methods log each table.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* HttpDB
*
* The request servers that modules register for GET and POST URLs.
*/
public class HttpDB {

	private static Hashtable getServers = new Hashtable(10);
	private static Hashtable postServers = new Hashtable(10);

	public static void registerGETServer(RequestServer rs, String url) {
		getServers.put(url, rs);
	}

	public static void registerPOSTServer(RequestServer rs, String url) {
		postServers.put(url, rs);
	}

	/**
	* getGETServer: the server registered for exactly this URL, or null
	*/
	public static RequestServer getGETServer(String url) {
		return (RequestServer) getServers.get(url);
	}

	public static RequestServer getPOSTServer(String url) {
		return (RequestServer) postServers.get(url);
	}

	/**
	 * Entries are logged in Hashtable enumeration order, not in registration order.
	 */
	private static void display(String method, Hashtable servers) {
		Log.message(method + " servers:");
		Log.incNestLevel();
		for (Enumeration e = servers.keys(); e.hasMoreElements();) {
			String url = (String) e.nextElement();
			Log.message(url + " -> " + ((RequestServer) servers.get(url)).getName());
		}
		Log.decNestLevel();
	}

	public static void displayGETServers() {
		display("GET", getServers);
	}

	public static void displayPOSTServers() {
		display("POST", postServers);
	}
}
