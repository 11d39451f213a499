/*
 * Serves a patch bundle's files through three request ids: 1 returns the bundle's configured
 * directory keys, 2 walks the directory for one key into a flat listing, and 3 returns one file's
 * bytes. execute copies the request's arguments into fields, dispatches on the id and then hands
 * the results to the request. An unknown id sets an error and returns before that step. All paths
 * are resolved against the configured root directory.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.MD5;
import ch.tormelia.appserver.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
* PatchImpl3
*
*/
public class PatchImpl3 {

	// Common Errors
	public static final int INVALID_USER_PASSWORD    = 1000;
	public static final int INSUFFICIENT_PRIVILEGE   = 1001;
	public static final int NO_ACTIVE_SESSION        = 1002;
	public static final int NO_ACTIVE_GRAPHIC_VIEW   = 1003;
	public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;
	public static final int INVALID_USER             = 1005;
	public static final int INTERNAL_ERROR           = 1006;

	public static final String STRICT_MODE = "STRICT";
  public static final String LAZY_MODE   = "LAZY";
	public static final String MD5_HASH    = "MD5";
	public static final String SIZE_HASH   = "SIZE";

	/**
	 * Per-call state that execute writes and the private handlers read.
	 */
	private Request r;
	private Vector arguments;
	private Vector results;
	private Hashtable env;


	/**
	* execute
	*
	*/
	public void execute(Request r) {
		this.r = r;
		arguments = r.getArguments();
		env       = r.getEnv();

		int reqid = r.getRequestId();

		switch (reqid) {

			case 1  : {
				getPatchDirs();
				break;
			}

			case 2  : {
				getPatches();
				break;
			}

			case 3  : {
				getPatch();
				break;
			}

			// Returning here skips setResults, so the error is the whole reply.
			default : {
				r.setError(HTTPServer.INTERFACE_ERROR, "unknown or depricated function");
				return;
			}
		}

		// return result
		r.setResults(results);

	}

	//
	// PRIVATE METHODS
	//
	private void getPatchDirs() {
		// get bundle name
		String bundle = (String) arguments.elementAt(0);
		// The bundle name is argument 0, and an empty argument list makes elementAt throw.
		Vector dirs = ConfigDB.getPatchKeys(bundle);
		Log.message("Patch3 request for bundle " + bundle + " received.");
		results = new Vector(1);
		results.addElement(dirs);
	}

	/*
	* iterate recursively over sub directories and build Vector with patch information
	* Vector contains following entries:
	* relpath DIRECTORY "" STRICT|LAZY
	* name MD5|SIZE hash STRICT|LAZY
	*/
	private void getPatches(String bundle, String reldir, Vector patches, String mode, String hash_method) {

		// Edge slashes are trimmed, so "/tools/" becomes "tools" and a child entry reads
		// "tools/a.dll" without a leading slash.
		while (reldir.startsWith("/")) {
			reldir = reldir.substring(1);
		}
		while (reldir.endsWith("/")) {
			reldir = reldir.substring(0, reldir.length() - 1);
		}
		String dir = ConfigDB.getRootDir() + "/" + reldir;
		File f = new File(dir);
		String[] files = f.list();
    // list returns null when the path is not a readable directory, and then not even the directory
    // entry is added.
    if (files == null) {
      Log.error("directory " + reldir + " not found");
      return;
    }
		// Each entry is four elements, and a directory's entry comes before its contents. The
		// empty third slot gives directory entries the same length as file entries.
		patches.addElement(reldir);
		patches.addElement("DIRECTORY");
		patches.addElement("");
		patches.addElement(mode);
		for (int i=0; i<files.length; i++) {
			if (FileUtil.directoryExists(dir + "/" + files[i])) {
				getPatches(bundle, reldir + "/" + files[i], patches, mode, hash_method);
			}
			else {
				// Paths keep disk case here.
				patches.addElement(reldir + "/" + files[i]);
				// Any hash method other than MD5 produces a size entry, with the file length boxed
				// as a Long.
				if (hash_method.equals(MD5_HASH)) {
					patches.addElement(MD5_HASH);
					patches.addElement(MD5.getFileDigest(dir + "/" + files[i] ));
				}
				else {
					patches.addElement(SIZE_HASH);
					patches.addElement(new Long(FileUtil.getFileSize(dir + "/" + files[i] )));
				}
        patches.addElement(mode);
			}
		}
	}

	/**
	* getPatches
	*
	* returns Vector with following format
	* filename HASHMETHOD HASH MODE | dirname DIRECTORY "" MODE
	*/
	private void getPatches() {
		Vector patches = new Vector(300);

		// get bundle and directory key
		String bundle = (String) arguments.elementAt(0);
		String d = (String) arguments.elementAt(1);
		Hashtable dirs = ConfigDB.getPatchMap(bundle);
		String values = (String) dirs.get(d);

		// A key missing from the bundle's map is answered with an empty Vector, not an error.
		if (values == null) { 
			results = new Vector(0);
			return;
		}

    	if (bundle.equals(ConfigDB.getPatchDebug()))
		  	Log.message("Patch3 request for " + bundle + ":" + values + " received.");

		// The first token is the directory, and up to two more tokens each set either the mode or
		// the hash method, in any order. For example, [tools, size] gives LAZY with SIZE.
		// Unmatched tokens are ignored, and a later mode token wins.
		Vector v = StringUtil.toVector(values);
		String dir = (String) v.elementAt(0);

      	String mode = LAZY_MODE;
		String hash_method = MD5_HASH;
      	if (v.size() > 1) {
        	String value = ((String) v.elementAt(1)).toUpperCase();
			if (value.equals(STRICT_MODE)) 
				mode = STRICT_MODE;
			else if (value.equals(LAZY_MODE))
				mode = LAZY_MODE;
			else if (value.equals(MD5_HASH))
				hash_method = MD5_HASH;		
			else if (value.equals(SIZE_HASH))
				hash_method = SIZE_HASH;
			if (v.size() > 2) {
				value = ((String) v.elementAt(2)).toUpperCase();
				if (value.equals(STRICT_MODE)) 
					mode = STRICT_MODE;
				else if (value.equals(LAZY_MODE))
					mode = LAZY_MODE;
				else if (value.equals(MD5_HASH))
					hash_method = MD5_HASH;		
				else if (value.equals(SIZE_HASH))
					hash_method = SIZE_HASH;
			}
      	}

		getPatches(bundle, dir, patches, mode, hash_method);
		results = new Vector(1);
		results.addElement(patches);
	} 

	/**
	* getPatch
	*
	* returns Vector with the content of the requested file, or null
	*/
	private void getPatch() {
		String bundle = (String) arguments.elementAt(0);

		// The file path is argument 1, relative to the root directory; fewer than two arguments
		// make elementAt throw.
		String fname = (String) arguments.elementAt(1);
		results = new Vector(1);
		fname = ConfigDB.getRootDir() + "/" + fname;
		// A missing file, or one whose canonical path leaves the root such as "../x", is answered
		// with a single null element.
		if (!FileUtil.fileExists(fname) || !isInsideRootDir(fname)) {
			results.addElement(null);
			return;
		}

		try (BufferedInputStream requestedPatch = new BufferedInputStream(new FileInputStream(fname))) {
			long fileLength = FileUtil.getFileSize(fname);
			// The buffer is sized from the file size read before reading begins.
			// try-with-resources closes the stream on both paths.
			byte[] buffer = new byte[(int) fileLength];
			fileLength = requestedPatch.read(buffer,0,(int) fileLength);
			results.addElement(buffer);
		} catch (Exception e) {
			// A read failure gives the same null element as a missing file, but it is logged.
			Log.error("getPatch()", e);
			results.addElement(null);
		}
	}

	/**
	* checks that the file lies inside the root directory
	*/
	private static boolean isInsideRootDir(String fname) {
		try {
			// The appended separator keeps a sibling from matching, so root "/srv/app" does not
			// match "/srv/app2/x". A path that cannot be resolved counts as outside.
			String root = new File(ConfigDB.getRootDir()).getCanonicalPath() + File.separator;
			return new File(fname).getCanonicalPath().startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}
}
