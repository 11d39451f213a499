/*
 * Stand-in for the TIFF encoder that RasterUtil calls: the called members, writing through the
 * TIFF writer of javax.imageio, with the resolution and, for a GeoTIFF, the pixel scale and tie
 * point of the upper left corner.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

/**
 * Draws the image into ARGB and writes it as TIFF with a resolution of dpi per inch; given a box,
 * it adds a GeoTIFF pixel scale (box size over pixel count) and a tie point putting pixel 0,0 at
 * the box's least x and greatest y. Any exception gives null.
 */
class TiffEncoder
{
  private static final int ModelPixelScaleTag = 33550;
  private static final int ModelTiepointTag = 33922;

  private Image image;
  private int dpi;
  private double[] box;

  public TiffEncoder(Image image, int dpi)
  {
    this.image = image;
    this.dpi = dpi;
  }

  public TiffEncoder(Image image, double x1, double y1, double x2, double y2, int dpi)
  {
    this(image, dpi);
    box = new double[] {x1, y1, x2, y2};
  }

  private static TIFFField field(int number, int type, Object data)
  {
    return new TIFFField(new TIFFTag("tag" + number, number, 1 << type), type,
      java.lang.reflect.Array.getLength(data), data);
  }

  /**
   * The encoded image, or null if it can not be written.
   */
  public byte[] encode()
  {
    try
    {
      BufferedImage b = ImageCodecUtil.toARGB(image, null);
      ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
      IIOMetadata m = writer.getDefaultImageMetadata(new ImageTypeSpecifier(b), null);
      writer.dispose();
      TIFFDirectory dir = TIFFDirectory.createFromMetadata(m);
      long[][] resolution = {{dpi, 1}};
      dir.addTIFFField(field(BaselineTIFFTagSet.TAG_X_RESOLUTION, TIFFTag.TIFF_RATIONAL, resolution));
      dir.addTIFFField(field(BaselineTIFFTagSet.TAG_Y_RESOLUTION, TIFFTag.TIFF_RATIONAL, resolution));
      dir.addTIFFField(field(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT, TIFFTag.TIFF_SHORT,
        new char[] {(char)BaselineTIFFTagSet.RESOLUTION_UNIT_INCH}));
      if (box != null)
      {
        double sx = Math.abs(box[2] - box[0]) / b.getWidth();
        double sy = Math.abs(box[3] - box[1]) / b.getHeight();
        dir.addTIFFField(field(ModelPixelScaleTag, TIFFTag.TIFF_DOUBLE, new double[] {sx, sy, 0.0}));
        dir.addTIFFField(field(ModelTiepointTag, TIFFTag.TIFF_DOUBLE, new double[] {
          0.0, 0.0, 0.0, Math.min(box[0], box[2]), Math.max(box[1], box[3]), 0.0}));
      }
      return ImageCodecUtil.write(b, "tiff", null, dir.getAsMetadata());
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
