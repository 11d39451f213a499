/*
 * Stand-in for the PNG encoder that RasterUtil calls: the called members, writing through the PNG
 * writer of javax.imageio.
 */
import java.awt.Image;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

class PngEncoder
{
  private Image image;
  private Integer transparent;
  private int compressionLevel = 6;

  public PngEncoder(Image image)
  {
    this.image = image;
  }

  /**
   * The alpha flag is kept for the callers; the image is always written with its alpha channel.
   */
  public PngEncoder(Image image, boolean alpha)
  {
    this(image);
  }

  /**
   * Pixels of this colour (RGB, e.g. -1 = white) become transparent.
   */
  public void setTransparentColor(int color)
  {
    transparent = Integer.valueOf(color);
  }

  /**
   * 0 (none) to 9 (best).
   */
  public void setCompressionLevel(int level)
  {
    compressionLevel = level;
  }

  /**
   * The encoded image, or null if it can not be written; the flag is not used.
   */
  public byte[] pngEncode(boolean encodeAlpha)
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
    ImageWriteParam p = writer.getDefaultWriteParam();
    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    p.setCompressionQuality(1.0f - compressionLevel / 9.0f);
    writer.dispose();
    return ImageCodecUtil.write(ImageCodecUtil.toARGB(image, transparent), "png", p, null);
  }
}
