package ch.tormelia.gps;

/**
 * A point of a GPS transformation: WGS84 latitude and longitude in radians with height, or Swiss
 * easting, northing and height in metres.
 */
public class GPSPoint {

    public double x;
    public double y;
    public double z;

    public GPSPoint (double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
