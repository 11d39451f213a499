/*
 * Turns an image request of the raster service into WMS query parameters: execute accepts only
 * request id 1, getImage reads ten positional arguments, applies an optional coordinate offset to
 * the bounding box, and returns one string with BBOX, WIDTH and HEIGHT appended. Any other id sets
 * an interface error on the request instead of results.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;

import java.util.Vector;

/**
Adapter implementation.
 */

public class WMSImpl {

    private double f;
    private double modelLeft, modelRight, modelBottom, modelTop;
    private double modelWidth, modelHeight;
    /**
     * Filled by execute for the current request and read by error and getImage, so one instance
     * serves one request at a time.
     */
    private Request r;
    private Vector arguments, results;
    private int reqid;


    /**
     * Reports through the request rather than by exception; the id is reduced to letters and
     * digits, so id -7 gives the prefix WMSImpl(7).
     */
    private void error(String message) {
        String requestId = Integer.toString(reqid);
        if (requestId!=null) requestId = requestId.replaceAll("[^A-Za-z0-9]", "");
        r.setError (HTTPServer.INTERFACE_ERROR, "WMSImpl("+requestId+"): "+message);
    }


    /**
    Execute a request.
    @param r the request.
    */
    public void execute(Request r) {
        this.r = r; reqid = r.getRequestId();
        arguments = r.getArguments();

        switch (reqid) {
        case 1: // get image
            // getImage assigns results before they are set on the request.
            getImage(r); r.setResults(results);
            return;
        default:
            error("unknown or depricated function");
            return;
        }
    }


    /**
     * Expected argument order: file name, layer, an Integer, width, height, minX, minY, maxX,
     * maxY, parameter string; each cast throws if its slot holds another type.
     */
    public void getImage(Request r) {
        String fname;
        int x_op,width,height;
        double minX,minY,maxX,maxY;
        String params;
        String layer;

        fname = (String)arguments.elementAt(0);
        layer = (String)arguments.elementAt(1); // layer name
        x_op = (Integer)arguments.elementAt(2);
        width = (Integer)arguments.elementAt(3); // image width
        height = (Integer)arguments.elementAt(4); // image height
        minX = (Double)arguments.elementAt(5);
        minY = (Double)arguments.elementAt(6);
        maxX = (Double)arguments.elementAt(7);
        maxY = (Double)arguments.elementAt(8);
        params = (String)arguments.elementAt(9); // other parameters

        // process GEOSHOP_OFFSET
        int ob=params.indexOf("&GEOSHOP_OFFSET");
        // Example: params LAYERS=a&GEOSHOP_OFFSET=100,-50&FORMAT=png gives ox 100 and oy -50,
        // shifts both box corners by them, and leaves LAYERS=a&FORMAT=png. On a parse failure the
        // error is logged and box and params stay unchanged, as the shift happens only after both
        // values are parsed.
        if (ob>=0) { try {
            int oe = params.indexOf("&",ob+1); if (oe<0) oe = params.length();
            String offset = params.substring(params.indexOf("=",ob)+1, oe);
            double ox = Double.parseDouble(offset.substring(0,offset.indexOf(",")));
            offset = offset.substring(offset.indexOf(",")+1);
            double oy = Double.parseDouble(offset);
            minX += ox; minY += oy; maxX += ox; maxY += oy;
            params = params.substring(0, ob) + params.substring(oe);
        } catch (Exception e) {Log.error("can not process parameter GEOSHOP_OFFSET", e);} }

        // Example: params LAYERS=a, box 0,0 to 10,20, size 256 by 256 gives
        // LAYERS=a&BBOX=0.0,0.0,10.0,20.0&WIDTH=256&HEIGHT=256, since doubles print with a decimal
        // point.
        String response = params+"&BBOX="+minX+","+minY+","+maxX+","+maxY+"&WIDTH="+width+"&HEIGHT="+height;
    
        // Logged as a message when LOG_WMS_REQUESTS is ON, and also at debug level when DEBUG is
        // ON.
        if (ConfigDB.logWmsRequests())
            Log.message("WMS request is "+response);

        if (ConfigDB.getDebug()) {
            Log.debug("WMS request is "+response);
        }

        // The result list always holds exactly this one string.
        results = new Vector(1);
        results.add(response);
    }

}
