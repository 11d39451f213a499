/*
 * Stand-in for the GeoShop map server, which can't be had: a module that serves the GET URL
 * "webclient" as WMSServer asks it. reqid=image1 answers an image of the size "res" (WxH) in
 * "image_format" (gif, png or jpg) filled with "background_color" ("r,g,b" or transparent);
 * reqid=link1 answers an XML naming the layers and the point "p".
 */
import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Defaults are png, 100x100 and white, and a transparent jpg background becomes opaque white; the
 * answer's header gets map.<type> and the body length. An unknown reqid sets an interface error,
 * and any exception, such as a res without x or a colour of fewer than three parts, a server
 * error.
 */
public class MapServer implements RequestServer
{
  public static final String ModuleName = "MapServer";
  public static final String ModuleVersion = "stand-in";

  public void init(AppServer app)
  {
    app.registerHttpGETServer(this, "webclient");
  }

  public void terminate()
  {}

  public String getName()
  {
    return ModuleName;
  }

  public String getVersion()
  {
    return ModuleVersion;
  }

  public int getLoadOrder()
  {
    return 1;
  }

  private static String param(Hashtable params, String name, String nvl)
  {
    String value = (String)params.get(name);
    return value == null ? nvl : value;
  }

  public void execute(Request r)
  {
    Hashtable params = r.getParams();
    String reqid = param(params, "reqid", "");
    try
    {
      byte[] answer;
      String type;
      if (reqid.equals("image1"))
      {
        type = param(params, "image_format", "png");
        answer = image(params, type);
      }
      else if (reqid.equals("link1"))
      {
        type = "xml";
        answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FeatureInfo layers=\""
          + param(params, "layers", "") + "\" point=\"" + param(params, "p", "") + "\"/>\n").getBytes("UTF-8");
      }
      else
      {
        r.setError(HTTPServer.INTERFACE_ERROR, "unknown reqid " + reqid);
        return;
      }
      OutputStream out = r.getOutputStream();
      HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, "map." + type, answer.length);
      out.write(answer);
      out.flush();
    }
    catch (Exception e)
    {
      r.setError(HTTPServer.SERVER_ERROR, e.toString());
    }
  }

  private static byte[] image(Hashtable params, String format) throws Exception
  {
    String res = param(params, "res", "100x100");
    int width = Integer.parseInt(res.substring(0, res.indexOf('x')));
    int height = Integer.parseInt(res.substring(res.indexOf('x') + 1));
    String bg = param(params, "background_color", "255,255,255");
    boolean jpg = format.equals("jpg");
    BufferedImage image = new BufferedImage(width, height,
      jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    Color color;
    if (bg.equals("transparent"))
      color = jpg ? Color.white : new Color(255, 255, 255, 0);
    else
    {
      String[] c = bg.split(",");
      color = new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
    }
    Graphics2D g = image.createGraphics();
    g.setBackground(color);
    g.clearRect(0, 0, width, height);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, jpg ? "jpeg" : format, out);
    return out.toByteArray();
  }
}
