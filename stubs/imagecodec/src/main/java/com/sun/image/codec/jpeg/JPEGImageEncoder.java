/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, which the JDK no longer has: encodes
 * through the JPEG writer of javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Each encode writes one JPEG at the param's quality through a new javax.imageio writer, flushing
 * but not closing the stream.
 */
public class JPEGImageEncoder {

    private OutputStream out;
    private JPEGEncodeParam param;

    JPEGImageEncoder(OutputStream out, JPEGEncodeParam param) {
        this.out = out;
        this.param = param;
    }

    public void encode(BufferedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = writer.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(param.quality);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(image, null, null), p);
        ios.flush();
        writer.dispose();
    }
}
