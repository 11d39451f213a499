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
* PatchImpl2
*
*/
public class PatchImpl2 {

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

	private Request r;
	private Vector arguments;
	private Vector results;
	private Hashtable env;


	/**
	* execute
	*
	*/
	public void execute(Request r) {
		// Request 1 lists the patch entries of a bundle and request 2 returns one file. Any other
		// id sets error 3 and returns no results.
		this.r = r;
		arguments = r.getArguments();
		env       = r.getEnv();

		int reqid = r.getRequestId();

		switch (reqid) {

			case 1  : {
				getPatches();
				break;
			}

			case 2  : {
				getPatch();
				break;
			}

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

	/*
	* iterate recursively over sub directories and build Vector with patch information
	* Vector contains following entries:
	* relpath DIRECTORY STRICT|LAZY
	* name MD5 STRICT|LAZY
	*/
	private void getPatches(String bundle, String reldir, Vector patches, String mode) {
    // Debug output is written only for the bundle configured as the patch debug bundle.
    if (bundle.equals(ConfigDB.getPatchDebug()))
		  Log.message("get patches for " + bundle + ":" + reldir);

    // Any mode other than STRICT is treated as LAZY.
    if (!mode.equals(STRICT_MODE))
      mode = LAZY_MODE;

		// Stripping leading and trailing backslashes makes "\tools\" and "tools" produce the same
		// entries.
		while (reldir.startsWith("/")) {
			reldir = reldir.substring(1);
		}
		while (reldir.endsWith("/")) {
			reldir = reldir.substring(0, reldir.length() - 1);
		}
		String dir = ConfigDB.getRootDir() + "/" + reldir;
		File f = new File(dir);
		String[] files = f.list();
    // A missing directory is logged and adds nothing, not even its own entry.
    if (files == null) {
      Log.error("directory " + reldir + " not found");
      return;
    }
		// Each entry is three elements, with a directory before its contents. For example:
		// "tools", "DIRECTORY", "LAZY", then "tools\a.dll", its MD5, "LAZY". Paths keep disk case.
		patches.addElement(reldir);
		patches.addElement("DIRECTORY");
		patches.addElement(mode);
		for (int i=0; i<files.length; i++) {
			if (FileUtil.directoryExists(dir + "/" + files[i])) {
				getPatches(bundle, reldir + "/" + files[i], patches, mode);
			}
			else {
				patches.addElement(reldir + "/" + files[i]);
				patches.addElement(MD5.getFileDigest(dir + "/" + files[i] ));
        patches.addElement(mode);
			}
		}
	}

	/**
	* getPatches
	*
	* returns Vector with following format
	* filename MD5 MODE | dirname DIRECTORY MODE
	*/
	private void getPatches() {
		Vector patches = new Vector(300);

		// get bundle name
		String bundle = "PatchServer";
		// With no arguments, the bundle "PatchServer" is used.
		if (arguments.size() > 0) {
			bundle = (String) arguments.elementAt(0);
		}
		Vector dirs = ConfigDB.getPatchDirs(bundle);
		Log.message("Patch2 request for bundle " + bundle + " received.");

		for (int i=0; i<dirs.size(); i++) {
			Vector v = StringUtil.toVector((String) dirs.elementAt(i));
			String dir = (String) v.elementAt(0);

      String mode = null;
      // The optional second token sets the mode. It is upper-cased, so "strict" also counts.
      if (v.size() > 1) {
        mode = ((String) v.elementAt(1)).toUpperCase();
      }
      else {
        mode = LAZY_MODE;
      }

			getPatches(bundle, dir, patches, mode);
		}
		results = new Vector(1);
		// The whole flat list is returned as the single result element.
		results.addElement(patches);
	}

	/**
	* getPatch
	*
	* returns Vector with the content of the requested file, or null
	*/
	private void getPatch() {	
		// Argument 0 is a path relative to the root directory.
		String fname = ConfigDB.getRootDir() + "/" + (String) arguments.elementAt(0);

		results = new Vector(1);
		// The file must exist and resolve inside the root directory. Otherwise the single result
		// is null.
		if (!FileUtil.fileExists(fname) || !isInsideRootDir(fname)) {
			results.addElement(null);
			return;
		}

		try {
			BufferedInputStream requestedPatch = new BufferedInputStream(new FileInputStream(fname));
			long fileLength = FileUtil.getFileSize(fname);
			byte[] buffer = new byte[(int) fileLength];
			fileLength = requestedPatch.read(buffer,0,(int) fileLength);
			requestedPatch.close();
			results.addElement(buffer);
		} catch (Exception e) {
			results.addElement(null);
		}
	}

	/**
	* checks that the file lies inside the root directory
	*/
	private static boolean isInsideRootDir(String fname) {
		try {
			// Appending the separator rejects sibling folders that share a prefix. With root
			// "C:\p", the prefix becomes "C:\p\", so "C:\p2\x" fails. Canonical paths resolve ".."
			// first.
			String root = new File(ConfigDB.getRootDir()).getCanonicalPath() + File.separator;
			return new File(fname).getCanonicalPath().startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}
}
