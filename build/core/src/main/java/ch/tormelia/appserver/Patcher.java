/*
 * Keeps files under the root directory in line with a remote patch source, on a background thread
 * that repeats every patch interval. Each round fetches the list of patch directories, then a flat
 * list of entries for each one, and downloads a file only when it is missing or its MD5 digest or
 * length differs from the entry; each download is checked against the same hash before it is
 * written. Entries in STRICT mode also mark what may stay, and after a directory's entries are
 * handled, anything inside a STRICT folder that no STRICT entry names is deleted. The static
 * counters and reboot flag are reset per round and read by run for its summary, and a replaced jar
 * leads to SysUtil.exit once all directories are installed.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.MD5;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.service.appserver.patch.PatchSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** implements patcher.

    Fetches the patch list from the server defined by the patch source. Each entry holds a file name
    relative to the root directory, a hash method (MD5 or file length), the hash and a mode.
    When a file is missing or its hash does not match, the patch is downloaded from the server.
*/
public class Patcher
  implements Runnable {

    /**
     * Set by start and cleared by stop; isEnabled reports whether this field is non-null, not
     * whether the thread is still running.
     */
    private static Thread patcherThread = null;
    /**
     * Shared by installPatches, installPatchesFromDir and deleteFiles and reported by run; reset
     * only after the patch directory list has been fetched.
     */
    private static int installCount = 0;
    private static int deleteCount = 0;
    /**
     * Set when a written file ends in .jar and checked once all directories are done.
     */
    private static boolean reboot = false;
    private static String STRICT_MODE = "STRICT";

    /** returns if patcher is enabled. */
    public static boolean isEnabled() {
        return (patcherThread != null);
    }

    /** returns patch directory list of all patches. */
    private Vector getPatchDirs() {

        try {
            // Each call opens its own PatchSession to the current patch source; any failure is
            // logged and turned into null, which installPatches treats as nothing to do.
            return (new PatchSession(ConfigDB.getPatchSource())).getPatchDirs(ConfigDB.getPatchBundle());
        } catch (Exception e) {
            Log.error("unable to get the patch directories from " + ConfigDB.getPatchSource(), e);
            return null;
        }
    }

    /** returns patch list of all patches. */
    private Vector getPatches(String dir) {

        try {
            // The result is a flat vector that installPatchesFromDir reads four elements per
            // entry.
            return (new PatchSession(ConfigDB.getPatchSource())).getPatches(ConfigDB.getPatchBundle(), dir);
        } catch (Exception e) {
            Log.error("unable to get the patches of " + dir + " from " + ConfigDB.getPatchSource(), e);
            return null;
        }
    }

    /** download single patch data. */
    private byte[] getPatch(String fname) {

        try {
            // Null on failure; the caller logs it and skips that entry.
            return (new PatchSession(ConfigDB.getPatchSource())).getPatch(ConfigDB.getPatchBundle(), fname);
        } catch (Exception e) {
            Log.error("getPatch()", e);
            return null;
        }
    }

    /** delete all files which are not part of the patch. */
    private void deleteFiles(String dir, Hashtable dirs, Hashtable files) {

        // Walks one STRICT directory. Keys in both tables are lower-cased full paths built as root
        // + "/" + name, so a path matches regardless of case but only if it is spelled the same
        // way. The tables hold only entries from the current patch directory.
        File f = new File(dir);
        String fs[] = f.list();

        // list returns null when dir cannot be listed, and then there is nothing to walk.
        if (fs == null) {
            return;
        }

        for (int i = 0; i < fs.length; i++) {
            String fname = dir + "/" + fs[i];

            if (FileUtil.directoryExists(fname)) {
                // A subdirectory that no STRICT entry names is removed with all its content; a
                // named one is searched recursively.
                if (dirs.get(fname.toLowerCase()) == null) {
                    FileUtil.deleteDirectory(fname);
                    Log.message("directory " + fname + " deleted.");
                    deleteCount++;
                } else {
                    deleteFiles(fname, dirs, files);
                }
            } else if (files.get(fname.toLowerCase()) == null) {
                FileUtil.deleteFile(fname);
                Log.message("file " + fname + " deleted.");
                deleteCount++;
            }
        }
    }

    /** install patches for a specific directory. */
    private synchronized void installPatchesFromDir(String dir) {
        byte buffer[];

        // Entries come in groups of four: relative name, hash method (DIRECTORY, MD5, or anything
        // else, which means length), the hash as a String for MD5 or a Long for length, and the
        // mode.
        Vector patches = getPatches(dir);

        if (patches == null) {
            return;
        }

        Hashtable delete_dirs = new Hashtable(100);
        Hashtable delete_files = new Hashtable(1000);

    patch_loop:
        for (int i = 0; i < patches.size(); i += 4) {
            String fname = (String) patches.elementAt(i);
            String hash_method = (String) patches.elementAt(i + 1);
            Object hash = patches.elementAt(i + 2);
            String mode = (String) patches.elementAt(i + 3);

            String filename = ConfigDB.getRootDir() + "/" + fname;

            // An existing directory needs no work whatever its hash method; with STRICT it still
            // joins delete_dirs so its content is checked after the loop.
            if (FileUtil.directoryExists(filename)) {
                if (mode.equals(STRICT_MODE)) {
                    delete_dirs.put(filename.toLowerCase(), filename);
                }

                continue;
            }

            if (hash_method.equals("DIRECTORY")) {
                FileUtil.createDirectory(filename);
                Log.message("patch directory " + filename + " created");
                installCount++;

                if (mode.equals(STRICT_MODE)) {
                    delete_dirs.put(filename.toLowerCase(), filename);
                }

                continue;
            }

            // A STRICT file is marked to keep before its hash is checked, so it survives cleanup
            // even if its download below fails.
            if (mode.equals(STRICT_MODE)) {
                delete_files.put(filename.toLowerCase(), "on");
            }

            // An existing file whose MD5 or size matches the entry is left alone; a missing or
            // differing file is fetched.
            if (FileUtil.fileExists(filename)) {
                if (hash_method.equals("MD5")) {
                    String md5_hash = MD5.getFileDigest(filename);

                    if (md5_hash.equals((String) hash)) {
                        continue;
                    }
                } else if (FileUtil.getFileSize(filename) == ((Long) hash).longValue()) {
                    continue;
                }
            }

            Log.message("downloading patch for " + filename + " ...");

            buffer = getPatch(fname);

            if (buffer == null) {
                Log.error("no patch data for " + fname + ".");
                continue patch_loop;
            }

            // The downloaded bytes are checked against the same hash before writing, so a bad
            // download leaves the old file untouched.
            if (hash_method.equals("MD5")) {
                String md5_hash = MD5.getBufferDigest(buffer);

                if (!md5_hash.equals((String) hash)) {
                    Log.error("corrupted md5 patch for " + fname + " ignored(" + md5_hash + "!=" + hash + ").");
                    continue patch_loop;
                }
            } else if (buffer.length != ((Long) hash).longValue()) {
                Log.error("corrupted size patch for " + fname + " ignored (" + buffer.length + "!=" + hash + ").");
                continue patch_loop;
            }

            try {
                try (FileOutputStream out = new FileOutputStream(filename)) {
                    out.write(buffer);
                    out.flush();
                }
                Log.message("patch downloaded to " + filename + ".");
                String filenameL = filename.toLowerCase();

                // A new jar needs a restart, so only the flag is set here; installPatches exits
                // after all directories are done.
                if (filenameL.endsWith(".jar")) {
                    reboot = true;
                } else if (filenameL.endsWith(".idx")) {
                    // PATCH_RELOAD counts as ON when unset; index files are then also copied, with
                    // the upload directory as target.
                    if (ConfigDB.getOptionNVL("PATCH_RELOAD", "ON").equals("ON")) {
                        FileUtil.copyFile(filename, ConfigDB.getUploadDir());
                    }
                } else if (filenameL.endsWith(".geo")) {

                    // reload shape files

                    int ind = filenameL.indexOf("/layers/");

                    // only a file in a layer's folder whose name has an index after '_'
                    if (ind >= 0 && filename.indexOf("/", ind + 8) >= 0 && filename.lastIndexOf("_") > filename.lastIndexOf("/")) {
                        // The offsets come from the lower-cased copy but are applied to filename,
                        // which has the same length. For root/layers/roads/streets_2.geo, ind + 8
                        // skips "/layers/", path is roads/streets_2.geo, layer is roads, file is
                        // streets and index_geo is 2.geo, so the copy goes to
                        // uploadDir/streets_roads_2.geo.
                        String path = filename.substring(ind + 8);
                        String layer = path.substring(0, path.indexOf("/"));
                        String file = path.substring(path.lastIndexOf("/") + 1);
                        file = file.substring(0, file.lastIndexOf("_"));
                        String index_geo = filename.substring(filename.lastIndexOf("_") + 1);

                        if (ConfigDB.getOptionNVL("PATCH_RELOAD", "ON").equals("ON")) {
                            FileUtil.copyFile(filename, ConfigDB.getUploadDir() + "/" + file + "_" + layer + "_" + index_geo);
                        }
                    }
                }

                // Counted only after the write and any copy have succeeded; a failure is logged
                // and the loop goes on with the next entry.
                installCount++;
            } catch (Exception e) {
                Log.error("unable to save patch for " + filename + " (" + e.toString() + ").");
            }
        }

        // delete files and dirs for STRICT mode

        Enumeration e = delete_dirs.elements();

        // Runs after every entry is handled, so all kept paths are known before anything is
        // deleted; nested STRICT directories are each walked from here as well.
        while (e.hasMoreElements()) {
            deleteFiles((String) e.nextElement(), delete_dirs, delete_files);
        }
    }

    /** install patches from all patch directories. */
    private synchronized void installPatches() {

        Vector dirs = getPatchDirs();

        if (dirs == null) {
            return;
        }

        // When the directory list cannot be fetched, the method returns above and these keep the
        // previous round's values, which run then reports.
        installCount = 0;
        deleteCount = 0;
        reboot = false;

        for (int i = 0; i < dirs.size(); i++) {
            String dir = (String) dirs.elementAt(i);

            Log.message("installing patches from " + ConfigDB.getPatchBundle() + ":" +
                dir + " ...");

            installPatchesFromDir(dir);
        }
        // Exiting only after the loop lets the files that follow a jar still be written in the
        // same round.
        if (reboot) {
            SysUtil.exit();
        }
    }

    /** main loop of thread. */
    public void run() {

        try {
            while (true) {
                try {
                    // The patcher option is read every round, so it can be switched on or off
                    // while the thread keeps running.
                    if (ConfigDB.getPatcher()) {
                        Log.message("installing patches from " + ConfigDB.getPatchSource() +
                            " ...");
                        installPatches();

                        if (installCount == 0) {
                            Log.message("no patches installed from " +
                                ConfigDB.getPatchSource() + " (" + deleteCount +
                                " deleted).");
                        } else {
                            Log.message(installCount + " patches installed from " +
                                ConfigDB.getPatchSource() + " (" + deleteCount +
                                " deleted).");
                        }
                    }
                } catch (Exception je) {
                    Log.error("Patcher exception", je);
                }

                // An interval of zero or less makes the thread run a single round and end;
                // otherwise it waits that many seconds.
                if (ConfigDB.getPatchInterval() <= 0) {
                    Log.message("patcher stopped.");
                    break;
                }

                // An interrupt, as sent by stop, is seen here and ends the thread without a log
                // message.
                Thread.sleep(ConfigDB.getPatchInterval() * 1000);
            }
        } catch (InterruptedException ie) {}
    }

    /** start thread. */
    public static void start() {
        // Each call creates a new thread and instance; calling it twice leaves only the newest
        // thread in patcherThread.
        patcherThread = new Thread(new Patcher());
        patcherThread.start();
    }

    /** stop thread. */
    public static void stop() {
        // The thread ends at its next sleep; clearing the field makes isEnabled false at once.
        patcherThread.interrupt();
        patcherThread = null;
    }
}
