package ch.tormelia.transform;

/**
 * A point of a coordinate transformation.
 */
public class TransformPoint {

    public double x;
    public double y;
    public double z;

    public TransformPoint (double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
