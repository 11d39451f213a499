/*
 * Reads the WMSServer module's settings through the AppServer handle stored in WMSServer.app, so
 * the option getters work only after WMSServer.init has set it. Options map to typed values:
 * ON/OFF switches become booleans, OFF stands for null for the image directory and count, defaults
 * fill gaps for SRS, service names, DPI and the pixel limit, and the global URL is built from host
 * and port when HOST_URL is unset. It also hands out increasing request ids.
 */
import ch.tormelia.appserver.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public class ConfigDB
{
  /**
   * Metres per inch, used to turn DPI into a pixel size.
   */
  private static double inch = 0.0254d;
  /**
   * Shared counter behind getNextRequestId; it starts at 0, so the first id is 1.
   */
  private static int RequestId = 0;

  public static void initialize()
  {}
  
  
  public static String getOption(String s)
  {
    return WMSServer.app.getOption("WMSServer", s);
  }
  
  public static String getOptionNVL(String s, String def)
  {
    return WMSServer.app.getOptionNVL("WMSServer", s, def);
  }
  
  public static Hashtable getOptions()
  {
    return WMSServer.app.getOptions("WMSServer");
  }
  
  public static void setOption(String s, String v)
  {
    WMSServer.app.setOption("WMSServer", s, v);
  }
  
  public static String getUserDir()
  {
    return WMSServer.app.getUserDir();
  }
  
  public static String getWMSUser()
  {
    return getOption("USER");
  }
  
  
  public static String getSRS()
  {
    return getOptionNVL("SRS", "EPSG:21781");
  }
  
  
  public static String getWMSPassword()
  {
    return getOption("PASSWORD");
  }
  
  public static String getWMSgetCapabilitiesScript()
  {
    return getOption("GETCAPABILITIES_SCRIPT");
  }
  
  public static String getWMSgetFeatureInfoScript()
  {
    return getOption("GETFEATUREINFO_SCRIPT");
  }
  
  public static boolean saveWMSImage()
  {
    // Only the exact text ON enables this or any other switch here; on, yes or any other value
    // counts as off.
    String status = getOptionNVL("IMAGE_SAVE", "OFF");
    if (status.equals("ON"))
      return true;
    return false;
  }
  
  public static String getWMSImageAnnotation()
  {
    return getOptionNVL("IMAGE_ANNOTATION", "OFF").toUpperCase();
  }
  
  public static boolean getWMSImageLog()
  {
    String status = getOptionNVL("IMAGE_LOG", "OFF");
    if (status.equals("ON"))
      return true;
    return false;
  }

  
  public static String getWMSImageDir()
  {
    // OFF, which is also the default when the option is unset, means no directory and yields null.
    String dir = getOptionNVL("IMAGE_DIR", "OFF");
    if (dir.equals("OFF"))
      return null;
    return dir;
  }
  
  public static Integer getWMSImageMaxCount()
  {
    Integer count = null;
    // Any value other than OFF is parsed as an integer; non-numeric text makes the Integer
    // constructor throw NumberFormatException.
    String status = getOptionNVL("IMAGE_MAXCOUNT", "OFF");
    if (!status.equals("OFF"))
      count = new Integer(status);
    return count;
  }
  
  public static String getGlobalURL()
  {
    String globalurl = getOption("HOST_URL");
    if (globalurl == null)
    {
      if (getOption("HOST") != null)
        globalurl = "http://" + getOption("HOST") + ":" + getOption("HTTP_PORT");
      else
        globalurl = "http://localhost:" + getOption("HTTP_PORT");
    }
    return globalurl;
  }
  
  public static String getLocalURL()
  {
    return "http://localhost:" + getOption("HTTP_PORT");
  }
  
  public static Vector translateLayer(String wms_layer)
  {
    // Looks the layer up in the WMSLayerMapper section; an unmapped name passes through as a
    // one-element vector, and a mapped one expands into its listed layers.
    String layers = WMSServer.app.getOption("WMSLayerMapper", wms_layer);
    if (layers == null)
    {
      Vector result = new Vector(1);
      result.add(wms_layer);
      return result;
    }
    
    return StringUtil.toVector(layers);
  }

  public static boolean logWMSRequests()
  {
    String log = getOptionNVL("LOG_WMS_REQUESTS", "OFF");
    if (log.equals("ON"))
      return true;
    return false;
  }

  public static String getWMSService()
  {
    return getOptionNVL("WMS_URL", "WMS");
  }

  public static String getSecureWMSService()
  {
    return getOptionNVL("SWMS_URL", "SWMS");
  }

  public static boolean checkPrivilege()
  {
    String priv = getOptionNVL("CHECK_PRIVILEGE", "OFF");
    if (priv.equals("ON"))
      return true;
    return false;
  }

  public static double getPixelSize()
  {
    String dpi = getOption("DPI");
    if (dpi == null)
      dpi = "96";
    // Pixel size in metres: the default of 96 DPI gives 0.0254/96, about 0.000265 m.
    return inch/Integer.parseInt(dpi);
  }
  
  
  public static int getMaxPixels()
  {
    String pixels = getOption("MAX_PIXELS");
    if (pixels == null)
      pixels = "4000";
    return Integer.parseInt(pixels);
  }
  
  /**
   * Synchronized so that concurrent callers never receive the same id.
   */
  public static synchronized int getNextRequestId()
  {
    RequestId++;
    return RequestId;
  }
}
