package ch.tormelia.service.appserver.patch;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * Interface for Patch service in Appserver
 *
 */
public class PatchSession {

    static final String service = "Internal";
    static final String port = "Patch2";
    static final String port3 = "Patch3";

    private HTTPCallClient getPatchesCall;
    private HTTPCallClient getPatchCall;
    private HTTPCallClient getPatchDirsCall3;
    private HTTPCallClient getPatchesCall3;
    private HTTPCallClient getPatchCall3;
    private Vector arguments;
    private Vector results;


    /**
     * Constructor with specification of the URL of the Appserver.
     *
     * @param server URL of the Appserver.
     */
    public PatchSession (String server) {
        // constructor with server
        getPatchesCall = new HTTPCallClient (server, service, port, 1, 0);
        // The two calls share server, service and port and differ only in the fourth argument: 1
        // fetches the patch list and 2 fetches a single patch.
        getPatchCall = new HTTPCallClient (server, service, port, 2, 0);
        // Patch3 serves the keys of a bundle (1), the entries of one key (2) and one file (3).
        getPatchDirsCall3 = new HTTPCallClient (server, service, port3, 1, 0);
        getPatchesCall3 = new HTTPCallClient (server, service, port3, 2, 0);
        getPatchCall3 = new HTTPCallClient (server, service, port3, 3, 0);
    }


    /**
     * Returns a list of available patches for a specified bundle.
     * If there are no patches available, the list is empty.
     *
     * @param bundle bundle identification in the form "name-type"
     *
     * @return list of available patches for requested bundle <Vector>
     *
     * @throws PatchException
     */
    public Vector getPatches (String bundle)
    throws PatchException {
        try {
            this.arguments = new Vector(1);
            this.arguments.add (bundle);
            this.results = getPatchesCall.execute (this.arguments);
            // The first result element must be a Vector. An empty result or another type throws
            // here and is reported below as code 1.
            return (Vector)this.results.elementAt (0);
        } catch (HTTPCallException e) {
            // convert HTTPCallException message to some kind of IGS Exception
            throw new PatchException (e.getErrorCode());
        } catch (Exception e) {
            // Any failure other than HTTPCallException, such as a bad cast or missing element, is
            // reported as code 1 with the exception text.
            throw new PatchException (1, e.toString());
        }
    }


    /**
     * Returns the specified patch.
     * If the patch does not exist, a zero length byte array is returned.
     *
     * @param patch specifies the patch zip file name
     *
     * @return bundle in byte array <byte[]>
     *
     * @throws PatchException
     */
    public byte[] getPatch (String patch)
    throws PatchException {
        try {
            this.arguments = new Vector(1);
            this.arguments.add (patch);
            this.results = getPatchCall.execute (this.arguments);
            byte[] b = (byte[])this.results.elementAt (0);
            // A null first element becomes an empty array, so a successful call never returns
            // null.
            if (b == null) {
                return new byte[0];
            } else {
                return b;
            }
        } catch (HTTPCallException e) {
            // convert HTTPCallException message to some kind of IGS Exception
            throw new PatchException (e.getErrorCode());
        } catch (Exception e) {
            throw new PatchException (1, e.toString());
        }
    }


    /**
     * Returns the directory keys of a bundle (Patch3).
     *
     * @param bundle bundle name, a section of the patch server's options
     *
     * @return list of directory keys <Vector>
     *
     * @throws PatchException
     */
    public Vector getPatchDirs (String bundle)
    throws PatchException {
        try {
            this.arguments = new Vector(1);
            this.arguments.add (bundle);
            this.results = getPatchDirsCall3.execute (this.arguments);
            return (Vector)this.results.elementAt (0);
        } catch (HTTPCallException e) {
            // convert HTTPCallException message to some kind of IGS Exception
            throw new PatchException (e.getErrorCode());
        } catch (Exception e) {
            throw new PatchException (1, e.toString());
        }
    }


    /**
     * Returns the entries of one directory key of a bundle (Patch3), four elements each:
     * name, hash method, hash and mode of a file, or name, "DIRECTORY", "" and mode.
     * If the key is unknown, null is returned.
     *
     * @param bundle bundle name, a section of the patch server's options
     * @param dir directory key of the bundle
     *
     * @return list of entries <Vector>
     *
     * @throws PatchException
     */
    public Vector getPatches (String bundle, String dir)
    throws PatchException {
        try {
            this.arguments = new Vector(2);
            this.arguments.add (bundle);
            this.arguments.add (dir);
            this.results = getPatchesCall3.execute (this.arguments);
            // An unknown key is answered with no result element.
            if (this.results.size () == 0) {
                return null;
            }
            return (Vector)this.results.elementAt (0);
        } catch (HTTPCallException e) {
            // convert HTTPCallException message to some kind of IGS Exception
            throw new PatchException (e.getErrorCode());
        } catch (Exception e) {
            throw new PatchException (1, e.toString());
        }
    }


    /**
     * Returns one file of a bundle (Patch3).
     * If the file does not exist or lies outside the server's root, null is returned.
     *
     * @param bundle bundle name, a section of the patch server's options
     * @param file file name relative to the server's root
     *
     * @return file content in byte array <byte[]>
     *
     * @throws PatchException
     */
    public byte[] getPatch (String bundle, String file)
    throws PatchException {
        try {
            this.arguments = new Vector(2);
            this.arguments.add (bundle);
            this.arguments.add (file);
            this.results = getPatchCall3.execute (this.arguments);
            return (byte[])this.results.elementAt (0);
        } catch (HTTPCallException e) {
            // convert HTTPCallException message to some kind of IGS Exception
            throw new PatchException (e.getErrorCode());
        } catch (Exception e) {
            throw new PatchException (1, e.toString());
        }
    }

}
