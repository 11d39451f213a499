/*
 * Answers WMS requests (GetMap, GetFeatureInfo, GetCapabilities) by checking the caller's
 * credentials, rewriting the WMS parameters into a URL on the local web client at
 * ConfigDB.getLocalURL(), and relaying that server's response to the HTTP client. execute must run
 * first: it stores the request and copies the environment and parameters with upper-cased keys,
 * then dispatches to one handler. Each handler calls checkWMSAccess, builds its URL, lets
 * getURLContent fill the shared contentbuffer, and passes it to sendURLContent. Any failure goes
 * to the client through sendError as an XML ServiceExceptionReport. In getMap, saveImage may
 * annotate and re-encode the image, and those bytes replace the ones that are sent.
 */
import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.gps.GPSPoint;
import ch.tormelia.gps.GPSTrans;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.transform.Transform;
import ch.tormelia.transform.TransformPoint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WMSServerImpl {

    private static class Global {
        public static int WMSRequestCount = 0;
    }

    private static class WMSServerImplGlobal {
        public static int WMSRequestCount = 0;
    }

    // Spatial Reference Systems

    private static int SRS_WGS84 = 4326;
    /**
     * EPSG codes, compared with the values parseSRS returns. getMap accepts all four as a client
     * SRS; getFeatureInfo accepts all but SRS_GOOGLE.
     */
    private static int SRS_LI_LV03 = 21780;
    private static int SRS_CH_LV03 = 21781;
    private static int SRS_GOOGLE = 3785;

    // Instance variables

    private Request request = null;
    /**
     * Taken from ConfigDB in execute; getMap puts it in its log lines so a received request can be
     * matched with its translated URL.
     */
    private int RequestId = 0;
    /**
     * Copy of the request environment with upper-cased keys, so lookups such as "USER" or
     * "QUERY-STRING" work whatever case the client sent.
     */
    private Hashtable env = null;
    /**
     * Copy of the request parameters with upper-cased keys. When two keys differ only in case, the
     * one enumerated last overwrites the other.
     */
    private Hashtable params = null;
    /**
     * Response body shared between methods. getURLContent fills it, saveImage may replace it with
     * the annotated image, sendURLContent writes it, and the handlers set it to null afterwards.
     */
    private byte[] contentbuffer = null;

    /**
     * A USER entry in the request environment wins. Otherwise the configured WMS account is used,
     * and getPassword falls back the same way.
     */
    private String getUser() {
        if (env.get("USER") != null) {
            return (String) env.get("USER");
        } else {
            return ConfigDB.getWMSUser();
        }
    }

    /** a value URL encoded for the map server's URL. */
    private static String encode(String value) {
        // A null value stays null, and string concatenation in the URL builders turns it into the
        // text "null".
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private String getPassword() {
        if (env.get("PASSWORD") != null) {
            return (String) env.get("PASSWORD");
        } else {
            return ConfigDB.getWMSPassword();
        }
    }

    /**
     * check if user has WMS access
     * return:
     *    true   access granted (wms privilege, or privileges are not checked)
     *    false  invalid user or not wms privilege
     */
    private boolean checkWMSAccess() {
        // The user name becomes part of a file path below, so names containing a slash or
        // backslash are refused before any file is read.
        String user = getUser();
        if (user == null || user.indexOf('/') >= 0 || user.indexOf('\\') >= 0) {
            sendError("invalid user / password");
            return false;
        }
        // Users are stored as serialized IServerUser objects under <userDir>/users/<name>.usr. A
        // missing or unreadable file yields null and is reported as a bad login.
        IServerUser u = (IServerUser) SerialInputStream.loadObject(ConfigDB.getUserDir() + "/users/" + user + ".usr");
        if (u == null) {
            sendError("invalid user / password");
            return false;
        }
        // Each failure sends the same message, so the client cannot tell an unknown user from a
        // wrong password.
        if (!u.getPassword().equals(getPassword())) {
            sendError("invalid user / password");
            return false;
        }
        // When privilege checking is turned off in the configuration, any user with a correct
        // password gets access.
        if (!ConfigDB.checkPrivilege()) {
            return true;
        }
        if (u.hasPrivilege("wms")) {
            return true;
        } else {
            sendError("user has no privilege to access WMS");
            return false;
        }
    }

    /**
     * Send error response.
     */
    private void sendError(String message) {
        // The report is assembled in memory first so its length is known for the response header.
        // It goes out with HTTP status OK, and any write failure is swallowed.
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("<?xml version =\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
            b.write("<ServiceExceptionReport version=\"1.3.0\"\n".getBytes());
            b.write("  xmlns=\"http://www.opengis.net/ogc\"\n".getBytes());
            b.write("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n".getBytes());
            b.write("  xsi:SchemaLocation=\"http://schemas.opengis.net/wms/1.3.0/exceptions_1_3_0.xsd\">\n".getBytes());
            b.write("  <ServiceException>\n".getBytes());
            // a CDATA terminator inside the message must not end the section early
            b.write(("    <![CDATA[" + String.valueOf(message).replace("]]>", "]]]]><![CDATA[>") + "]]>").getBytes());
            b.write("  </ServiceException>\n".getBytes());
            b.write("</ServiceExceptionReport>".getBytes());

            OutputStream out = request.getOutputStream();
            byte buffer[] = b.toByteArray();
            // The ".xml" argument is the same extension-style format key that sendURLContent
            // receives, and it selects the content type.
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, ".xml", buffer.length);
            out.write(buffer);
            out.flush();
            Log.error(message);
        } catch (Exception e) {
        }
    }

    /**
     * Get contents of URL
     * parameter:
     *     url = URL
     * return:
     *     true, if ok
     *     false, if error occurred
     */
    private boolean getURLContent(String url, String format) {
        // Cleared first, so a failed fetch never leaves the previous request's bytes behind.
        contentbuffer = null;
        try {

            URLConnection uc = new URL(url).openConnection();
            // The client's Authorization header is forwarded, so the backend sees the same HTTP
            // credentials.
            String authorization = (String) env.get("AUTHORIZATION");
            if (authorization != null) {
                uc.setRequestProperty("Authorization", authorization);
            }
            InputStream in = uc.getInputStream();
            int length = uc.getContentLength();
            String type = uc.getContentType();
            // Only map requests (reqid=image1) check the content type. A text reply there means
            // the backend answered with a message instead of an image. A null content type throws
            // and ends up as "no data found".
            if (url.toLowerCase().indexOf("reqid=image1") >= 0) {
                if (type.toLowerCase().startsWith("text")) {
                    in.close();
                    sendError("no map generated");
                    return false;
                }
            }
            // The buffer is sized from Content-Length. A response that declares no length (-1) or
            // zero length is treated as empty.
            if (length <= 0) {
                in.close();
                sendError("no data found");
                return false;
            }

            int lengthr = 0;
            contentbuffer = new byte[length];
            // read may return fewer bytes than asked. The loop keeps filling at offset lengthr
            // until the declared length is reached, since a request for zero bytes returns 0, or
            // until end of stream.
            while (true) {
                int l = in.read(contentbuffer, lengthr, length - lengthr);
                if (l <= 0) {
                    break;
                }
                lengthr += l;
            }
            in.close();


            return true;
        } catch (Exception e) {
            sendError("no data found");
            return false;
        }
    }

    /**
     * Send contents of URL
     */
    private void sendURLContent(String format) {
        try {
            OutputStream out = request.getOutputStream();
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, format, contentbuffer.length);
            out.write(contentbuffer);
            out.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Parse Spatial Reference System
     */
    private int parseSRS(String srs, int default_srs) {
        // Only values starting with "epsg:" in any case are parsed: "EPSG:21781" gives 21781.
        // "CRS:84", a non-numeric code or null leaves default_srs.
        int coordsys = default_srs;
        if (srs != null) {
            if (srs.toLowerCase().startsWith("epsg:")) {
                try {
                    coordsys = Integer.parseInt(srs.substring(srs.indexOf(":") + 1));
                } catch (Exception e) {
                }
            }
        }
        return coordsys;
    }

    /**
     * Check if geoshop IGS file exists
     */
    private boolean IGSFileExists(String file) {
        // The path is expanded by FileUtil before the existence test. The callers pass "/www" plus
        // the script path from the configuration.
        String f = ch.tormelia.appserver.util.FileUtil.expandPath(file);
        if (ch.tormelia.appserver.util.FileUtil.fileExists(f)) {
            return true;
        }
        return false;
    }

    /**
     * Each requested name is mapped by ConfigDB to zero or more backend layers, and duplicates are
     * dropped in first-seen order. For example, A→[x,y] and B→[y,z] give "x,y,z". If nothing maps,
     * the result is "".
     */
    private String translateLayers(String layers) {
        Vector ls = StringUtil.toVector(layers);
        Vector translated_layers = new Vector(ls.size());
        Hashtable tls = new Hashtable(ls.size());
        for (int i = 0; i < ls.size(); i++) {
            Vector tl = ConfigDB.translateLayer((String) ls.elementAt(i));
            for (int j = 0; j < tl.size(); j++) {
                String layer = (String) tl.elementAt(j);
                // tls only records names already added. The value "on" is never read.
                if (tls.get(layer) == null) {
                    translated_layers.add(layer);
                    tls.put(layer, "on");
                }
            }
        }
        // Builds the comma-separated list. The first element is not prefixed, so there is no
        // leading comma.
        String result = "";
        for (int i = 0; i < translated_layers.size(); i++) {
            if (result.equals("")) {
                result = (String) translated_layers.elementAt(i);
            } else {
                result = result + "," + translated_layers.elementAt(i);
            }
        }
        return result;
    }

    /**
     * Extend Component class for MediaTracker
     */
    final Component mComponent = new TrackerComponent();

    /**
     * MediaTracker for loading stored image
     */
    final MediaTracker mTracker = new MediaTracker(mComponent);

    /**
     * Save image on hard disk.
     * parameter:
     *     format = image format ( ".png", ".gif", ".jpg" or ".jpeg")
     *     width = width of image
     *     height = height of image
     */
    public void saveImage(String format, int width, int height) {
        // get image directory

        String dir = ConfigDB.getWMSImageDir();
        // With no configured directory the default is <dataDir>/images. A configured directory
        // that does not exist as given is appended to the data dir with no separator added, so it
        // needs a leading "/".
        if (dir == null) {
            dir = WMSServer.app.getDataDir() + "/images";
        } else {
            if (!ch.tormelia.appserver.util.FileUtil.directoryExists(dir)) {
                dir = WMSServer.app.getDataDir() + dir;
            }
        }
        if (!ch.tormelia.appserver.util.FileUtil.directoryExists(dir)) {
            Log.error("WMS Image directory " + dir + " exists not.");
            Log.error("Image can not be created.");
            return;
        }

        // get next image number

        Integer imageid = new Integer(0);
        // The last used image number is kept as a serialized Integer in wmslastimage. A missing or
        // unreadable file starts at 0.
        if (ch.tormelia.appserver.util.FileUtil.fileExists(dir + "/wmslastimage")) {
            imageid = (Integer) SerialInputStream.loadObject(dir + "/wmslastimage");
            if (imageid == null) imageid = new Integer(0);
        }

        // if image count exceeds maximum image number then reset the image number

        Integer imageidmax = ConfigDB.getWMSImageMaxCount();
        if (imageidmax != null) {
            // The reset happens only when the id is greater than the maximum, so the maximum
            // itself is still used. With a max of 3 the files are wms0 to wms3, then wms0 again.
            if (imageid.intValue() > imageidmax.intValue()) {
                imageid = new Integer(0);
            }
        }

        // get file extension

        String fmt = ".png";
        // ".jpeg" from getMap becomes ".jpg", and any unknown format falls back to ".png". The
        // chosen extension decides both the file name and the encoder below.
        if (format.equals(".gif")) {
            fmt = format;
        } else if (format.equals(".jpg")) {
            fmt = format;
        } else if (format.equals(".jpeg")) {
            fmt = ".jpg";
        }

        // create filename

        String fname = "wms" + Integer.toString(imageid.intValue()) + fmt;

        // create date and time of annotation

        String fdate = "";
        // Each field is zero-padded to two digits, so an hour of 7 becomes "07". The year comes
        // from the deprecated Date getters as 1900 + getYear().
        String ftime = "";
        Date d = new Date();
        String s = "" + d.getDate();
        if (s.length() < 2) s = "0" + s;
        fdate = s;
        s = "" + (1 + d.getMonth());
        if (s.length() < 2) s = "0" + s;
        fdate = fdate + "." + s;
        s = "" + (1900 + d.getYear());
        fdate = fdate + "." + s;
        s = "" + d.getHours();
        if (s.length() < 2) s = "0" + s;
        ftime = s;
        s = "" + d.getMinutes();
        if (s.length() < 2) s = "0" + s;
        ftime = ftime + ":" + s;
        s = "" + d.getSeconds();
        if (s.length() < 2) s = "0" + s;
        ftime = ftime + ":" + s;

        // create buffered image
        Image img = null;
        // TYPE_INT_RGB has no alpha channel, so the saved and returned image is opaque even when
        // the backend rendered with transparency.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) image.getGraphics();

        // load image
        try {
            // Toolkit decodes images asynchronously. Waiting on the MediaTracker, built on the
            // TrackerComponent instance because Component cannot be instantiated directly, makes
            // sure the image is loaded before it is drawn. Errors while waiting are ignored.
            img = Toolkit.getDefaultToolkit().createImage(contentbuffer);
            mTracker.addImage(img, 1);
            mTracker.waitForID(1);
        } catch (Exception e) {
        }
        // The fetched image is scaled to width × height, and any transparent pixels are painted
        // white.
        g.drawImage(img, 0, 0, width, height, Color.white, null);
        // annotate image

        String annotation = ConfigDB.getWMSImageAnnotation();
        // Any value other than OFF and the three named corners puts the box in the lower right.
        if (!annotation.equals("OFF")) {

            int ath = 12;             // annotation text height
            g.setFont(new Font("Arial", Font.PLAIN, ath));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1.0));
            String atext = fname + " " + fdate + " " + ftime; // annotation text
            int atw = g.getFontMetrics().stringWidth(atext);  // annotation text width
            int abw = atw + 4;                                // annotation box width
            int abh = ath + 4;                                // annotation box height
            int abx, aby;
            if (annotation.equals("UPPER_LEFT") || annotation.equals("UPPERLEFT")) {
                abx = 0;
                aby = 0;
            } else if (annotation.equals("UPPER_RIGHT") || annotation.equals("UPPERRIGHT")) {
                // A right-aligned box starts abw pixels from the edge. For example, text 200 px
                // wide in a 500 px image gives abw 204 and abx 296.
                abx = width - abw;
                aby = 0;
            } else if (annotation.equals("LOWER_LEFT") || annotation.equals("LOWERLEFT")) {
                abx = 0;
                aby = height - abh;
            } else {
                abx = width - abw;
                aby = height - abh;
            }
            // The text sits 2 px inside the box, and its baseline is 2 px above the box's bottom
            // edge, so the 12 px font fits the 16 px box.
            int atx = abx + 2;
            int aty = aby + abh - 2;
            g.setColor(new Color(250, 250, 250));
            g.fillRect(abx, aby, abw, abh);
            g.setColor(Color.black);
            g.drawString(atext, atx, aty);
        }

        // create image in contentbuffer (overwrite now the previous)

        if (fmt.equals(".gif")) {
            // contentbuffer now holds the annotated re-encoding, and getMap sends these bytes
            // rather than the ones fetched from the backend. GIF and PNG use RasterUtil with true,
            // JPEG uses quality 0.75.
            contentbuffer = RasterUtil.saveGIF(image, true);
        } else if (fmt.equals(".jpg")) {
            contentbuffer = RasterUtil.saveJPEG(image, 0.75f);
        } else {
            contentbuffer = RasterUtil.savePNG(image, true);
        }

        // write image

        try {
            // A failed disk write is ignored, but the counter below is still advanced.
            FileOutputStream out = new FileOutputStream(dir + "/" + fname);
            out.write(contentbuffer);
            out.flush();
            out.close();
        } catch (Exception e) {
        }
        if (ConfigDB.getWMSImageLog()) {
            String rhost = (String) request.getEnv().get("Remote-Host");
            Log.message("WMS Image saved: " + fname + " " + fdate + " " + ftime + " by remote host " + rhost);
        }
        // The next number is saved only after the file is written, so the next call continues from
        // it.
        imageid = new Integer(imageid.intValue() + 1);
        SerialOutputStream.saveObject(dir + "/wmslastimage", imageid);
    }

    /**
     * Processing of WMS request. Entry point for the request.
     */
    public void execute(Request request) {
        // The fields set here (request, RequestId, env, params) are read by every later method, so
        // this must run before any handler.
        this.request = request;
        RequestId = ConfigDB.getNextRequestId();
        Hashtable en = request.getEnv();
        env = new Hashtable(en.size());
        Enumeration e = en.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            env.put(key.toUpperCase(), en.get(key));
        }
        Hashtable p = request.getParams();
        params = new Hashtable(p.size());
        Enumeration e1 = p.keys();
        while (e1.hasMoreElements()) {
            String key = (String) e1.nextElement();
            params.put(key.toUpperCase(), p.get(key));
        }
        if (ConfigDB.logWMSRequests()) {
            Log.message("WMS request " + RequestId + " " + ConfigDB.getGlobalURL() + "/" + env.get("URL") + "?" + env.get("QUERY-STRING") + " received.");
        }
        // REQUEST is matched without regard to case. "capabilities" is accepted as an alias for
        // "getcapabilities".
        String wmsrequest = (String) params.get("REQUEST");
        if (wmsrequest == null) {
            sendError("parameter REQUEST is missing !");
            return;
        }
        if (wmsrequest.toLowerCase().equals("getmap")) {
            getMap();
        } else if (wmsrequest.toLowerCase().equals("getfeatureinfo")) {
            getFeatureInfo();
        } else if (wmsrequest.toLowerCase().equals("getcapabilities")) {
            getCapabilities();
        } else if (wmsrequest.toLowerCase().equals("capabilities")) {
            getCapabilities();
        } else {
            sendError("unsupported REQUEST " + wmsrequest);
        }
    }

    /**
     * Submit GeoShop request for image and return result.
     */
    public void getMap() {

        // The access check runs before any parameter is read. A failed check has already sent its
        // error.
        if (!checkWMSAccess()) return;

        // Get spatial reference system

        int ssrs = parseSRS(ConfigDB.getSRS(), SRS_CH_LV03);
        // The server SRS comes from the configuration and defaults to SRS_CH_LV03. The client SRS
        // defaults to the server's, and an unsupported client code is replaced by it.
        int csrs = parseSRS((String) params.get("SRS"), ssrs);
        if (csrs != SRS_CH_LV03 && csrs != SRS_LI_LV03 && csrs != SRS_WGS84 && csrs != SRS_GOOGLE) {
            if (ConfigDB.logWMSRequests()) {
                Log.message("unsupported client SRS " + csrs + ", SRS " + ssrs + " will be used for request.");
            }
            csrs = ssrs;
        }

        // Get bounding box

        String bbox = (String) params.get("BBOX");
        if (bbox == null) {
            sendError("parameter BBOX is missing !");
            return;
        }

        // Get width

        String width = (String) params.get("WIDTH");
        if (width == null) {
            sendError("parameter WIDTH is missing !");
            return;
        }
        // parseInt throws on non-numeric input, which is not caught in this method. Only the upper
        // bound from ConfigDB is checked here.
        if (Integer.parseInt(width) > ConfigDB.getMaxPixels()) {
            sendError("WIDTH is > " + ConfigDB.getMaxPixels() + "!");
            return;
        }

        // Get height

        String height = (String) params.get("HEIGHT");
        if (height == null) {
            sendError("parameter HEIGHT is missing !");
            return;
        }
        if (Integer.parseInt(height) > ConfigDB.getMaxPixels()) {
            sendError("HEIGHT is > " + ConfigDB.getMaxPixels() + "!");
            return;
        }

        // Get layers

        String layers = (String) params.get("LAYERS");
        if (layers == null) {
            sendError("parameter LAYERS is missing !");
            return;
        }
        // The translated list is put into the URL as built, without encode().
        layers = translateLayers(layers);

        // Get format

        String format = (String) params.get("FORMAT");
        if (format == null) {
            sendError("parameter FORMAT is missing !");
            return;
        }
        format = format.toLowerCase();

        // Get transparent setting

        String transparent = (String) params.get("TRANSPARENT");
        // Only the exact text TRUE, in any case, asks for a transparent background, and that
        // choice overrides BGCOLOR.
        if (transparent == null) {
            transparent = "FALSE";
        } else {
            transparent = transparent.toUpperCase();
        }

        // Get bgcolor

        String bgcolor = (String) params.get("BGCOLOR");

        // Decode bounding box

        String p1_x = bbox.substring(0, bbox.indexOf(","));
        bbox = bbox.substring(bbox.indexOf(",") + 1);
        String p1_y = bbox.substring(0, bbox.indexOf(","));
        bbox = bbox.substring(bbox.indexOf(",") + 1);
        String p2_x = bbox.substring(0, bbox.indexOf(","));
        bbox = bbox.substring(bbox.indexOf(",") + 1);
        String p2_y = bbox;

        // Transform bounding box

        if (csrs != ssrs) {
            // Coordinates are converted only when client and server SRS differ, and combinations
            // not listed leave them unchanged.
            try {
                if (csrs == SRS_LI_LV03) {
                    p1_x = "" + (Double.parseDouble(p1_x) + 600000.0);
                    p1_y = "" + (Double.parseDouble(p1_y) + 200000.0);
                    p2_x = "" + (Double.parseDouble(p2_x) + 600000.0);
                    p2_y = "" + (Double.parseDouble(p2_y) + 200000.0);
                } else if (csrs == SRS_CH_LV03) {
                    // A client in SRS_CH_LV03 with the server in SRS_LI_LV03 gets 600000/200000
                    // subtracted, the reverse of the branch above. For example, 600100,200050
                    // becomes 100,50.
                    p1_x = "" + (Double.parseDouble(p1_x) - 600000.0);
                    p1_y = "" + (Double.parseDouble(p1_y) - 200000.0);
                    p2_x = "" + (Double.parseDouble(p2_x) - 600000.0);
                    p2_y = "" + (Double.parseDouble(p2_y) - 200000.0);
                } else if (csrs == SRS_WGS84 && ssrs == SRS_CH_LV03) {
                    // In WGS84 the BBOX order is longitude,latitude, so the second value
                    // (latitude) goes first into GPSPoint. Both are converted from degrees to
                    // radians.
                    GPSTrans.init();
                    double x1 = Double.parseDouble(p1_y) / 180.0 * Math.PI;
                    double y1 = Double.parseDouble(p1_x) / 180.0 * Math.PI;
                    GPSPoint p1 = GPSTrans.transkoord(0, new GPSPoint(x1, y1, 600.0));
                    p1_x = "" + p1.x;
                    p1_y = "" + p1.y;
                    double x2 = Double.parseDouble(p2_y) / 180.0 * Math.PI;
                    double y2 = Double.parseDouble(p2_x) / 180.0 * Math.PI;
                    GPSPoint p2 = GPSTrans.transkoord(0, new GPSPoint(x2, y2, 600.0));
                    p2_x = "" + p2.x;
                    p2_y = "" + p2.y;
                } else if (csrs == SRS_WGS84 && ssrs == SRS_LI_LV03) {
                    double x = Double.parseDouble(p1_y) / 180.0 * Math.PI;
                    double y = Double.parseDouble(p1_x) / 180.0 * Math.PI;
                    GPSPoint p = GPSTrans.transkoord(0, new GPSPoint(x, y, 600.0));
                    // Same conversion as the SRS_CH_LV03 case, then shifted by -600000/-200000
                    // into SRS_LI_LV03 values.
                    p1_x = "" + (p.x - 600000.0);
                    p1_y = "" + (p.y - 200000.0);
                    x = Double.parseDouble(p2_y) / 180.0 * Math.PI;
                    y = Double.parseDouble(p2_x) / 180.0 * Math.PI;
                    p = GPSTrans.transkoord(0, new GPSPoint(x, y, 600.0));
                    p2_x = "" + (p.x - 600000.0);
                    p2_y = "" + (p.y - 200000.0);
                } else if (csrs == SRS_GOOGLE && ssrs == SRS_CH_LV03) {
                    // Web Mercator corners are first converted to WGS84 degrees by Transform, then
                    // handled like the WGS84 case with x and y swapped. The constant is π/180.
                    TransformPoint tp = Transform.EPSG(SRS_GOOGLE, SRS_WGS84, Double.parseDouble(p1_x), Double.parseDouble(p1_y), 0.0);
                    double x1 = tp.x;
                    double y1 = tp.y;
                    tp = Transform.EPSG(SRS_GOOGLE, SRS_WGS84, Double.parseDouble(p2_x), Double.parseDouble(p2_y), 0.0);
                    double x2 = tp.x;
                    double y2 = tp.y;
                    GPSTrans.init();
                    // degrees to radians
                    GPSPoint p = GPSTrans.transkoord(0, new GPSPoint(y1 * 0.017453292519943295, x1 * 0.017453292519943295, 600.0));
                    p1_x = "" + p.x;
                    p1_y = "" + p.y;
                    p = GPSTrans.transkoord(0, new GPSPoint(y2 * 0.017453292519943295, x2 * 0.017453292519943295, 600.0));
                    p2_x = "" + p.x;
                    p2_y = "" + p.y;
                }
            } catch (Exception e) {
                sendError("unable to transform BBOX to the server's SRS");
                return;
            }
        }

        // Setup request to GeoShop

        // values from the request are URL encoded, so none adds a parameter of its own
        String geoshopurl = ConfigDB.getLocalURL() + "/webclient?reqid=image1";
        geoshopurl = geoshopurl + "&user=" + encode(getUser());
        geoshopurl = geoshopurl + "&password=" + encode(getPassword());
        geoshopurl = geoshopurl + "&layers=" + layers;
        geoshopurl = geoshopurl + "&res=" + width + "x" + height;
        geoshopurl = geoshopurl + "&p1=" + encode(p1_x) + "/" + encode(p1_y);
        geoshopurl = geoshopurl + "&p2=" + encode(p2_x) + "/" + encode(p2_y);
        if (format.endsWith("gif")) {
            geoshopurl = geoshopurl + "&image_format=gif";
            format = ".gif";
        } else if (format.endsWith("png")) {
            geoshopurl = geoshopurl + "&image_format=png";
            format = ".png";
        } else {
            geoshopurl = geoshopurl + "&image_format=jpg";
            format = ".jpeg";
        }
        if (transparent.equals("TRUE")) {
            geoshopurl = geoshopurl + "&background_color=transparent";
        } else if (bgcolor != null) {
            int value = 0;
            try {
                // The first two characters are skipped, then the rest is read as hex, as in
                // 0xRRGGBB. For example, 0xFF8000 gives 16744448 and then red 255, green 128, blue
                // 0. Too short or non-hex input is reported as an error.
                value = Integer.parseInt(bgcolor.substring(2), 16);
            } catch (Exception e) {
                sendError("unable to parse parameter BGCOLOR <" + bgcolor + ">");
                return;
            }
            int blue = value % 256;
            value = (value - blue) / 256;
            int green = value % 256;
            value = (value - green) / 256;
            int red = value;
            geoshopurl = geoshopurl + "&background_color=" + red + "," + green + "," + blue;
        }
        geoshopurl = geoshopurl + "&no_annotations&scale_height";
        // Ground units per output pixel divided by the configured pixel size. For example, a BBOX
        // 1000 units wide at WIDTH 500 with pixel size 0.001 gives scale 2000. The fraction is
        // truncated.
        int scale = (int) Math.abs((Double.parseDouble(p2_x) - Double.parseDouble(p1_x)) / (Integer.parseInt(width) * ConfigDB.getPixelSize()));
        geoshopurl = geoshopurl + "&scale=" + scale;
        if (ConfigDB.logWMSRequests()) {
            // The password is logged as *** by replacing its encoded form. This works because the
            // URL carries exactly that encoded text.
            Log.message("WMS request " + RequestId + " translated to " + geoshopurl.replace("&password=" + encode(getPassword()), "&password=***"));
        }

        // get image and send it back

        contentbuffer = null;
        // getURLContent has already sent an error when it returns false, so nothing more is
        // written.
        if (!getURLContent(geoshopurl, format)) return;

// save image (only if requested)

        if (ConfigDB.saveWMSImage()) {
            int w = Integer.valueOf(width);
            int h = Integer.valueOf(height);
            saveImage(format, w, h);
        }

        // Cleared afterwards so the image bytes are not kept past this request.
        sendURLContent(format);
        contentbuffer = null;
    }

    /**
     * Submit and process feature info request and return result.
     */
    public void getFeatureInfo() {

        if (!checkWMSAccess()) return;

        // Check spatial reference system

        int ssrs = parseSRS(ConfigDB.getSRS(), SRS_CH_LV03);
        // Unlike getMap, SRS_GOOGLE is not accepted here and falls back to the server SRS without
        // conversion.
        int csrs = parseSRS((String) params.get("SRS"), ssrs);
        if (csrs != SRS_CH_LV03 && csrs != SRS_LI_LV03 && csrs != SRS_WGS84) {
            if (ConfigDB.logWMSRequests()) {
                Log.message("unsupported client SRS " + csrs + ", SRS " + ssrs + " will be used for request.");
            }
            csrs = ssrs;
        }

        // Get bounding box

        String bbox = (String) params.get("BBOX");
        if (bbox == null) {
            sendError("parameter BBOX is missing !");
            return;
        }

        // Get width

        String widths = (String) params.get("WIDTH");
        if (widths == null) {
            sendError("parameter WIDTH is missing !");
            return;
        }
        int width = Integer.parseInt(widths);

        // Get height

        String heights = (String) params.get("HEIGHT");
        if (heights == null) {
            sendError("parameter HEIGHT is missing !");
            return;
        }
        int height = Integer.parseInt(heights);

        // Get layers

        String layers = (String) params.get("LAYERS");
        if (layers == null) {
            layers = (String) params.get("QUERY_LAYERS");
            if (layers == null) {
                sendError("parameter QUERY_LAYERS or LAYERS is missing !");
                return;
            }
        }
        layers = translateLayers(layers);

        // Get X and Y

        String xs = (String) params.get("X");
        if (xs == null) {
            sendError("parameter X is missing !");
            return;
        }
        double x = Double.parseDouble(xs);
        // The click position is clamped to the image, so X=-5 becomes 0 and X greater than WIDTH
        // becomes WIDTH.
        if (x < 0.0) {
            x = 0.0;
        } else if (x > width){
            x = width;
        }
        String ys = (String) params.get("Y");
        if (ys == null) {
            sendError("parameter Y is missing !");
            return;
        }
        double y = Double.parseDouble(ys);
        if (y < 0.0) {
            y = 0.0;
        } else if (y > height){
            y = height;
        }

        // Decode bounding box

        double p1_x = Double.parseDouble(bbox.substring(0, bbox.indexOf(",")));
        bbox = bbox.substring(bbox.indexOf(",") + 1);
        double p1_y = Double.parseDouble(bbox.substring(0, bbox.indexOf(",")));
        bbox = bbox.substring(bbox.indexOf(",") + 1);
        double p2_x = Double.parseDouble(bbox.substring(0, bbox.indexOf(",")));
        bbox = bbox.substring(bbox.indexOf(",") + 1);
        double p2_y = Double.parseDouble(bbox);

        // Transform bounding box

        if (csrs != ssrs) {
            try {
                if (csrs == SRS_LI_LV03) {
                    p1_x = p1_x + 600000.0;
                    p1_y = p1_y + 200000.0;
                    p2_x = p2_x + 600000.0;
                    p2_y = p2_y + 200000.0;
                } else if (csrs == SRS_CH_LV03) {
                    p1_x = p1_x - 600000.0;
                    p1_y = p1_y - 200000.0;
                    p2_x = p2_x - 600000.0;
                    p2_y = p2_y - 200000.0;
                } else if (csrs == SRS_WGS84 && ssrs == SRS_CH_LV03) {
                    GPSTrans.init();
                    double xr = p1_y / 180.0 * Math.PI;
                    double yr = p1_x / 180.0 * Math.PI;
                    GPSPoint p = GPSTrans.transkoord(0, new GPSPoint(xr, yr, 600.0));
                    p1_x = p.x;
                    p1_y = p.y;
                    xr = p2_y / 180.0 * Math.PI;
                    yr = p2_x / 180.0 * Math.PI;
                    p = GPSTrans.transkoord(0, new GPSPoint(xr, yr, 600.0));
                    p2_x = p.x;
                    p2_y = p.y;
                } else if (csrs == SRS_WGS84 && ssrs == SRS_LI_LV03) {
                    double xr = p1_y / 180.0 * Math.PI;
                    double yr = p1_x / 180.0 * Math.PI;
                    GPSPoint p = GPSTrans.transkoord(0, new GPSPoint(xr, yr, 600.0));
                    p1_x = p.x - 600000.0;
                    p1_y = p.y - 200000.0;
                    xr = p2_y / 180.0 * Math.PI;
                    yr = p2_x / 180.0 * Math.PI;
                    p = GPSTrans.transkoord(0, new GPSPoint(xr, yr, 600.0));
                    p2_x = p.x - 600000.0;
                    p2_y = p.y - 200000.0;
                }
            } catch (Exception e) {
                sendError("unable to transform BBOX to the server's SRS");
                return;
            }
        }

        // Setup request to GeoShop

        String geoshopurl = ConfigDB.getLocalURL() + "/webclient?reqid=link1";
        geoshopurl = geoshopurl + "&user=" + encode(getUser());
        geoshopurl = geoshopurl + "&password=" + encode(getPassword());
        geoshopurl = geoshopurl + "&layers=" + layers;
        geoshopurl = geoshopurl + "&res=" + width + "x" + height;
        geoshopurl = geoshopurl + "&p1=" + p1_x + "/" + p1_y;
        geoshopurl = geoshopurl + "&p2=" + p2_x + "/" + p2_y;
        // The pixel is mapped linearly into the BBOX, with y flipped because pixel rows grow
        // downwards. For example, BBOX 0,0,100,50 at 200×100 with X=50 and Y=25 gives p = 25/37.5.
        geoshopurl = geoshopurl + "&p=" + (p1_x + (x / width * (p2_x - p1_x))) + "/" + (p1_y + ((height - y) / height * (p2_y - p1_y)));
        geoshopurl = geoshopurl + "&oclass=*";
        geoshopurl = geoshopurl + "&all";

        // use a configured getFeatureInfo script as an option

        String igs = ConfigDB.getWMSgetFeatureInfoScript();
        // When the configured script exists under /www, the whole backend URL becomes that
        // script's query string, followed by getFeatureInfo and the client's original query
        // string.
        if (IGSFileExists("/www" + igs)) {
            geoshopurl = ConfigDB.getLocalURL() + igs + "?" + geoshopurl + "&getFeatureInfo&" + env.get("QUERY-STRING");
        }

        // compute scale value

        int scale = (int) Math.abs((p2_x - p1_x) / (width * ConfigDB.getPixelSize()));
        geoshopurl = geoshopurl + "&scale=" + scale;

        if (ConfigDB.logWMSRequests()) {
            Log.message("WMS request translated to " + geoshopurl.replace("&password=" + encode(getPassword()), "&password=***"));
        }

        // get result of request and send it back

        getURLContent(geoshopurl, ".xml");
        // The result of getURLContent is not checked here. After a failed fetch, sendError has
        // already replied and this write is attempted as well.
        sendURLContent(".xml");
        contentbuffer = null;
    }

    /**
     * Submit and process capabilities request and return result.
     */
    public void getCapabilities() {

        if (!checkWMSAccess()) return;

        String geoshopurl = null;

        // check if user specific getCapabilities script is available

        String igs = ConfigDB.getWMSgetCapabilitiesScript();
        // Falls back from the configured script to /wms/getCapabilities.igs, then to
        // /wms/capabilities.igs. Only a file that exists gets a URL.
        if (!IGSFileExists("/www" + igs)) {
            igs = "/wms/getCapabilities.igs";
            if (!IGSFileExists("/www" + igs)) {
                igs = "/wms/capabilities.igs";
            }
        }
        // The client's query string is passed to the script unchanged. If no script exists,
        // geoshopurl stays null.
        if (IGSFileExists("/www" + igs)) {
            geoshopurl = ConfigDB.getLocalURL() + igs + "?" + env.get("QUERY-STRING");
        }

        if (ConfigDB.logWMSRequests()) {
            Log.message("WMS request translated to " + geoshopurl);
        }

        // get result of request and send it back

        getURLContent(geoshopurl, ".xml");
        // Always sends ".xml", whatever the script produced, and clears the buffer afterwards as
        // the other handlers do.
        sendURLContent(".xml");
        contentbuffer = null;
    }

}
