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
     * Returns the patch directory keys of a bundle (Patch3).
     */
    public Vector getPatchDirs (String bundle)
    throws PatchException {
        Vector arguments = new Vector(1);
        arguments.add (bundle);
        return (Vector) call3 (getPatchDirsCall3, arguments);
    }


    /**
     * Returns the entries "name hash_method hash mode" of one directory key of a bundle (Patch3).
     */
    public Vector getPatches (String bundle, String dir)
    throws PatchException {
        Vector arguments = new Vector(2);
        arguments.add (bundle);
        arguments.add (dir);
        return (Vector) call3 (getPatchesCall3, arguments);
    }


    /**
     * Returns the content of one file of a bundle, or null if the server has none (Patch3).
     */
    public byte[] getPatch (String bundle, String file)
    throws PatchException {
        Vector arguments = new Vector(2);
        arguments.add (bundle);
        arguments.add (file);
        return (byte[]) call3 (getPatchCall3, arguments);
    }


    /**
     * Returns the first result of a Patch3 call; an unknown directory key gives null.
     */
    private Object call3 (HTTPCallClient call, Vector arguments)
    throws PatchException {
        try {
            Vector results = call.execute (arguments);
            return results.size () > 0 ? results.elementAt (0) : null;
        } catch (HTTPCallException e) {
            throw new PatchException (e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            throw new PatchException (1, e.toString());
        }
    }

}
