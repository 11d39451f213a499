/*
 * Part of the stand-ins for the GIF, PNG and TIFF encoders that RasterUtil calls: draws any Image
 * into an ARGB BufferedImage and writes it through javax.imageio.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

class ImageCodecUtil
{
  /**
   * The image as ARGB; pixels of the transparent colour (its RGB part) become fully transparent.
   * A colour of null keeps every pixel.
   */
  static BufferedImage toARGB(Image image, Integer transparent)
  {
    BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null),
      BufferedImage.TYPE_INT_ARGB);
    b.getGraphics().drawImage(image, 0, 0, null);
    if (transparent != null)
    {
      int rgb = transparent.intValue() & 0xFFFFFF;
      for (int y = 0; y < b.getHeight(); y++)
        for (int x = 0; x < b.getWidth(); x++)
          if ((b.getRGB(x, y) & 0xFFFFFF) == rgb)
            b.setRGB(x, y, rgb);
    }
    return b;
  }

  static void write(BufferedImage image, String format, ImageWriteParam param,
    IIOMetadata metadata, OutputStream out) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    writer.setOutput(ios);
    writer.write(null, new IIOImage(image, null, metadata), param);
    ios.flush();
    writer.dispose();
  }

  static byte[] write(BufferedImage image, String format, ImageWriteParam param,
    IIOMetadata metadata)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream(100000);
      write(image, format, param, metadata, out);
      return out.toByteArray();
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
