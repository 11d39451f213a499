/*
 * Static helpers wrapping java.io.File for callers holding path strings: reading modification
 * time, size and extension, checking existence, creating, renaming, appending, and deleting files
 * or whole directory trees. Most failures come back as false, an empty string or zero rather than
 * exceptions.
 */
package ch.tormelia.util;

import ch.tormelia.appserver.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;

public class FileUtil {

	static Random r = new Random();

	/**
	 * A missing file has lastModified of zero, so the result is the epoch date.
	 */
	public static Date getDate(String fname) {
		File f = new File(fname);
		if (f == null) {
			return null;
		}
		return new Date(f.lastModified());
	}

	@SuppressWarnings("deprecation")
	public static String getDateString(String fname) {
		Date d = getDate(fname);
		if (d == null) {
			return "";
		}
		// Day.month.year without zero padding, shifting the zero-based month and the year counted
		// from 1900.
		return "" + d.getDate() + "." + (1+d.getMonth()) + "." + (1900+d.getYear());
	}
	
	public static long getFileSize(String fname) {
		try {
			File file = new File(fname);
			return file.length();
		} catch (Exception ex) {
			return 0;
		}
	}

	public static boolean fileExists(String fname) {
		File f = new File(fname);
		return f.exists() && f.isFile();
	}

	public static boolean directoryExists(String fname) {
		File f = new File(fname);
		return f.exists() && f.isDirectory();
	}

	public static boolean rename(String input, String output) {
		File f1 = new File(input);
		File f2 = new File(output);
		return f1.renameTo(f2);
	}


	/**
	 * A path that does not exist counts as deleted, while a directory is refused and logged.
	 */
	public static boolean deleteFile(String fname) {
		File f = new File(fname);
		if (!f.exists()) {
			return true;
		}
		if (f.isFile()) {
			return f.delete();
		}
		Log.syserr("unable to delete file " + fname);
		return false;
	}

	public static boolean createFile(String fname) {
		try {
			// Opening without append truncates an existing file to empty.
			FileOutputStream f = new FileOutputStream(fname);
			f.close();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	public static boolean appendLine(String fname, String line) {
		try {
			FileOutputStream o = new FileOutputStream(fname, true);
			// Lines end in CRLF and are encoded with the platform default charset.
			o.write((line+"\r\n").getBytes());
			o.flush();
			o.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	

	public static boolean createDirectory(String dname) {
		File dir = new File(dname);
		// mkdir creates only the last level, so it fails when a parent is missing.
		return dir.mkdir();
	}

	public static boolean deleteDirectory(String dname) {
		File dir = new File(dname);
		if (!dir.exists()) {
			return true;
		}
		if (!dir.isDirectory()) {
			Log.error("unable to delete directory " + dname);
			return false;
		}
		String files[] = dir.list();

		// remove the contents recursively before deleting the directory itself
		for (int i = 0; i < files.length; i++) {
			String fname = dname + "/" + files[i];
			File f2 = new File(fname);
			if (f2.isDirectory()) {
				deleteDirectory(fname);
			} else {
				deleteFile(fname);
			}
		}
		// Results of the child deletions are ignored; this fails if any child remained.
		return dir.delete();
	}

	public static String getExtension(String fname) {
		File f = new File(fname);
		// Using only the name part keeps dots in parent directories out, so "a.b/c" has no
		// extension.
		String name = f.getName();
		int index = name.lastIndexOf(".");
		if (index < 0) {
			return "";
		}
		return name.substring(index + 1).toLowerCase();
	}


}
