/*
 * Stand-in for the GIF encoder that RasterUtil calls: the called members, writing through the GIF
 * writer of javax.imageio.
 */
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

class GifEncoder
{
  private Image image;
  private OutputStream out;
  private Integer transparent;

  public GifEncoder(Image image, OutputStream out)
  {
    this.image = image;
    this.out = out;
  }

  /**
   * Pixels of the colour transparent (RGB, e.g. -1 = white) become transparent.
   */
  public GifEncoder(Image image, OutputStream out, int transparent)
  {
    this(image, out);
    this.transparent = Integer.valueOf(transparent);
  }

  public void encode() throws IOException
  {
    ImageCodecUtil.write(ImageCodecUtil.toARGB(image, transparent), "gif", null, null, out);
  }
}
