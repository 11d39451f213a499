package ch.tormelia.transform;

public class Transform {

    private static final int EPSG_LI1903 = 21780;
    private static final int EPSG_CH1903 = 21781;
    private static final int EPSG_Google = 3785;
    private static final int EPSG_WGS84 = 4326;


    /**
     * Adds the false origin of 21781, e.g. (158000, 23000) becomes (758000, 223000). The z value
     * passes through unchanged.
     */
    private static TransformPoint EPSG_LI1903CH1903_forward (TransformPoint ip) { return new TransformPoint (ip.x + 600000.0, ip.y + 200000.0, ip.z); }
    /**
     * Subtracts the same offsets, so forward then reverse returns the input up to floating-point
     * rounding.
     */
    private static TransformPoint EPSG_LI1903CH1903_reverse (TransformPoint ip) { return new TransformPoint (ip.x - 600000.0, ip.y - 200000.0, ip.z); }


    private static long EPSG_Google_zoomlevel;
    private static double EPSG_Google_pixelwidth;
    private static double EPSG_Google_resolution;
    private static double EPSG_Google_semi_major_axis;

    /**
     * The constants are computed on first use and never change afterwards.
     */
    private static boolean EPSG_Google_initialized = false;


    private static void EPSG_Google_init() {
        EPSG_Google_semi_major_axis = 6378137.0;
        EPSG_Google_zoomlevel = 23;
        // 256 * 2^23 = 2147483648 pixels across the whole world.
        EPSG_Google_pixelwidth = 256.0 * Math.pow(2,EPSG_Google_zoomlevel);
        // 2π * 6378137 / 2147483648 ≈ 0.018661 metres per pixel.
        EPSG_Google_resolution = 2 * Math.PI * EPSG_Google_semi_major_axis / (256.0 * Math.pow(2,EPSG_Google_zoomlevel));
    }


    private static TransformPoint EPSG_WGS84Google_forward (TransformPoint ip) {
        double ilon, ilat;          /* WGS84 coordinates as degrees */
        double olon, olat;          /* Google coordinates as metres */
        double px, py;              /* temporary results */
        double s;                   /* temporary results */

        ilon = ip.x;
        ilat = ip.y;

        if (! EPSG_Google_initialized) {
            EPSG_Google_init();
            EPSG_Google_initialized = true;
        }

        // In pixels, longitude −180 maps to 0 and +180 maps to the full width.
        px = (ilon + 180.0) / 360.0 * EPSG_Google_pixelwidth;
        s = Math.sin(ilat * (Math.PI / 180.0));     /* convert from degrees to radians */
        // In pixels, latitude 0 gives half the width. Northern latitudes give smaller values. At
        // ±90° the log argument is infinite or 0, so y becomes infinite.
        py = (0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI)) * EPSG_Google_pixelwidth;

        // In metres the origin is longitude 0 / latitude 0 and y grows northwards: x runs from
        // about -20037508 m to 20037508 m.
        olon = (px - EPSG_Google_pixelwidth / 2.0) * EPSG_Google_resolution;
        olat = (EPSG_Google_pixelwidth / 2.0 - py) * EPSG_Google_resolution;

        return new TransformPoint(olon,olat,ip.z);
    }


    private static TransformPoint EPSG_WGS84Google_reverse (TransformPoint ip) {
        double ilon, ilat;          /* Google coordinates as metres */
        double olon, olat;          /* WGS84 coordinates as degrees */
        double px, py;              /* temporary results */
        double l, h, s;             /* temporary results */

        ilon = ip.x;
        ilat = ip.y;

        if (! EPSG_Google_initialized) {
            EPSG_Google_init();
            EPSG_Google_initialized = true;
        }

        px = ilon / EPSG_Google_resolution + EPSG_Google_pixelwidth / 2.0;
        py = EPSG_Google_pixelwidth / 2.0 - ilat / EPSG_Google_resolution;

        olon = px / EPSG_Google_pixelwidth * 360.0 - 180.0;
        // Undoes the forward log term: s = (e^l − 1)/(e^l + 1) recovers the sine of the latitude.
        l = (0.5 - py / EPSG_Google_pixelwidth) * (4.0 * Math.PI);
        h = Math.exp(l);
        s = (h - 1.0) / (1.0 + h);
        olat = Math.asin(s) * (180.0 / Math.PI);           /* convert from radians to degrees */

        return new TransformPoint(olon,olat,ip.z);
    }


    /**
     * Only these four pairs are handled. Any other pair, including identical input and output
     * codes, returns null.
     */
    public static TransformPoint EPSG (int epsgin, int epsgout, TransformPoint ip) {
        TransformPoint op = null;

        if ((epsgin == EPSG_LI1903) && (epsgout == EPSG_CH1903)) {
            op = EPSG_LI1903CH1903_forward(ip);
        } else if ((epsgin == EPSG_CH1903) && (epsgout == EPSG_LI1903)) {
            op = EPSG_LI1903CH1903_reverse(ip);
        } else if ((epsgin == EPSG_WGS84) && (epsgout == EPSG_Google)) {
            op = EPSG_WGS84Google_forward(ip);
        } else if ((epsgin == EPSG_Google) && (epsgout == EPSG_WGS84)) {
            op = EPSG_WGS84Google_reverse(ip);
        }

        return op;
    }


    public static TransformPoint EPSG (int epsgin, int epsgout, double x, double y, double z) {
        TransformPoint ip = new TransformPoint(x, y, z);
        return EPSG (epsgin, epsgout, ip);
    }


}
