/*
 * Encodes AWT images into JPEG, GIF, PNG, TIFF and GeoTIFF byte arrays, and loads images from a
 * URL or a file into ARGB BufferedImages. Loading goes through waitForImage, which blocks on a
 * MediaTracker until the image is complete, and then makeBufferedImage draws the image onto a new
 * buffer. The JPEG and GIF paths return null on any exception, while the PNG and TIFF paths hand
 * the encoder's result straight back.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;

class RasterUtil
{
  /**
   * An empty anonymous Component, present only because MediaTracker needs one.
   */
  private final static Component sComponent = new Component()
  { };


  /**
   * The image must actually be a BufferedImage; anything else fails the cast and, like any encoder
   * error, returns null. The quality value is passed with forceBaseline set to false.
   */
  public static byte[] saveJPEG(Image image, float quality)
  {
    ByteArrayOutputStream fo = null;
    try
    {
      // The buffer starts at 100000 bytes and grows as needed.
      fo = new ByteArrayOutputStream(100000);
      JPEGEncodeParam p =
        JPEGCodec.getDefaultJPEGEncodeParam((BufferedImage)image);
      p.setQuality(quality, false);
      JPEGImageEncoder jenc = JPEGCodec.createJPEGEncoder(fo, p);
      jenc.encode((BufferedImage)image);
      byte[] b = fo.toByteArray();
      // Clearing fo after the close keeps the catch block from closing it again.
      fo.close(); fo = null;
      return b;
    }
    catch (Exception e)
    {
      try
      {
        if (fo != null)
          fo.close();
      }
      catch (Exception ee)
      {}
      return null;
    }
  }

  public static byte[] saveGIF(Image image, boolean transparent_background)
  {
    ByteArrayOutputStream fo = null;
    try
    {
      fo = new ByteArrayOutputStream(100000);
      GifEncoder genc = null;
      if (transparent_background)
        genc = new GifEncoder(image, fo, -1);
      else
        genc = new GifEncoder(image, fo);
      genc.encode();
      byte[] b = fo.toByteArray();
      fo.close(); fo = null;
      return b;
    }
    catch (Exception e)
    {
      try
      {
        if (fo != null)
          fo.close();
      }
      catch (Exception ee)
      {}
      return null;
    }
  }

  public static byte[] savePNG(Image image, boolean transparent_background)
  {
    PngEncoder penc = null;
    if (transparent_background)
    {
      penc = new PngEncoder(image, true);
      penc.setTransparentColor(-1);
    }
    else
    {
      penc = new PngEncoder(image);
    }
    penc.setCompressionLevel(9);
    return penc.pngEncode(false);
  }
  
  public static byte[] saveTIFF(Image image, int dpi)
  {
    TiffEncoder tenc = new TiffEncoder(image, dpi);
    return tenc.encode();
  }

  public static byte[] saveGeoTIFF(Image image, double x1, double y1, double x2, double y2, int dpi)
  {
    TiffEncoder tenc = new TiffEncoder(image, x1, y1, x2, y2, dpi);
    return tenc.encode();
  }
  
  /**
   * Returns null if the image fails to load; otherwise it returns a buffer of the image's size and
   * the given type, with the image drawn at the origin. blockingLoad calls it after its own
   * waitForImage check, so the image is waited for twice.
   */
  private static BufferedImage makeBufferedImage(Image image, int imageType)
  {
    if (!waitForImage(image))
      return null;
    BufferedImage bimage = new BufferedImage(
      image.getWidth(null), image.getHeight(null), imageType);
    Graphics2D g2 = bimage.createGraphics();
    g2.drawImage(image, null, null);
    g2.dispose();
    return bimage;
  }

  private static boolean waitForImage(Image image)
  {
    // A new tracker is made on each call; waitForID(0) blocks until the image has loaded or
    // failed, and an interrupt or a load error gives false.
    MediaTracker sTracker = new MediaTracker(sComponent);
    sTracker.addImage(image, 0);
    try
    {
      sTracker.waitForID(0);
    }
    catch (InterruptedException e)
    {
      Log.debug("waitForImage: "+e);
      return false;
    }
    if (sTracker.isErrorID(0))
    {
      Log.debug("waitForImage: errorID");
      return false;
    }
    return true;
  }
  
  
  public static BufferedImage blockingLoad(String url)
  {
    Image image;

    // Only the http: and https: prefixes are treated as URLs; anything else, including file: URLs,
    // is taken as a local path that must exist as a regular file.
    if (url.startsWith("http:") || url.startsWith("https:"))
    {
      try
      {
        image = Toolkit.getDefaultToolkit().getImage(new URL(url));
      }
      catch (Exception e)
      {
        Log.debug("blockingLoad: "+e);
        return null;
      }
    }
    else
    {
      if (!FileUtil.fileExists(url))
      {
        Log.debug("blockingLoad: file "+url+" does not exist");
        return null;
      }
      image = Toolkit.getDefaultToolkit().getImage(url);
    }

    if (!waitForImage(image))
      return null;

    BufferedImage result =
      makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);

    // flush releases the source image's resources once its pixels have been copied into result.
    image.flush();

    return result;
  }

}
