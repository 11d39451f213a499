/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, which the JDK no longer has: the
 * members that RasterUtil calls, for the JPEG writer of javax.imageio.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    float quality = 0.75f;

    /**
     * The quality from 0 (smallest) to 1 (best); the baseline flag is not used.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
