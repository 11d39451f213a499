package ch.tormelia.gps;

/**
 * Transforms WGS84 points to the Swiss grid CH1903/LV03 with the approximate formulas that
 * swisstopo publishes (about 1 m accuracy).
 */
public class GPSTrans {

    /**
     * Nothing to prepare; kept for the callers that initialize first.
     */
    public static void init () {
    }

    /**
     * Transformation 0: p.x = latitude, p.y = longitude (radians), p.z = height gives x = easting
     * (about 600000), y = northing (about 200000) and z = height above sea level.
     */
    public static GPSPoint transkoord (int method, GPSPoint p) {
        // latitude and longitude in arc seconds, relative to Bern, in units of 10000"
        double phi = (Math.toDegrees(p.x) * 3600.0 - 169028.66) / 10000.0;
        double lambda = (Math.toDegrees(p.y) * 3600.0 - 26782.5) / 10000.0;

        double east = 600072.37
            + 211455.93 * lambda
            - 10938.51 * lambda * phi
            - 0.36 * lambda * phi * phi
            - 44.54 * lambda * lambda * lambda;
        double north = 200147.07
            + 308807.95 * phi
            + 3745.25 * lambda * lambda
            + 76.63 * phi * phi
            - 194.56 * lambda * lambda * phi
            + 119.79 * phi * phi * phi;
        double height = p.z - 49.55 + 2.73 * lambda + 6.94 * phi;

        return new GPSPoint (east, north, height);
    }
}
