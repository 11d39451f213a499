/*
 * Tests the WMS side of a running server. GetMap requests are translated into a map server URL
 * that LOG_WMS_REQUESTS writes to the log, and the answered images are decoded to check size,
 * format and colour. Other tests cover boxes given in EPSG:4326 and EPSG:3785, saved and annotated
 * images, GetFeatureInfo and GetCapabilities, error reports, and /SWMS with Basic authentication.
 * The last drives WMSAdapter through HTTPCallClient. The class server has CHECK_PRIVILEGE on; the
 * image-saving test starts its own server.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WMSServer, with the map server stand-in, and WMSAdapter. */
class WMSTest {

    static TestServer s;
    /**
     * A 120 by 80 pixel request over a box 1200 by 800 units wide; tests append FORMAT and colour
     * parameters.
     */
    static final String MAP = "/WMS?REQUEST=GetMap&LAYERS=roads&WIDTH=120&HEIGHT=80&BBOX=600000,200000,601200,200800";

    /** A server whose WMS user is "wms" with the "wms" privilege. */
    static TestServer wmsServer() throws Exception {
        // WMSServer's USER and PASSWORD options name this user, and data/images is created for
        // saved images.
        TestServer t = new TestServer();
        t.write("user/users/wms.usr", "USER { name \"wms\" password \"secret\" privileges VECTOR { \"wms\" } }");
        t.file("data/images").mkdirs();
        t.section("WMSServer").put("USER", "wms");
        t.section("WMSServer").put("PASSWORD", "secret");
        return t;
    }

    @BeforeAll
    static void start() throws Exception {
        s = wmsServer();
        s.write("user/users/nowms.usr", "USER { name \"nowms\" password \"pw\" privileges VECTOR { \"download\" } }");
        // GetCapabilities is answered by this script, which writes the SERVICE parameter into the
        // XML.
        s.write("user/www/wms/getCapabilities.igs", "echo \"<WMT_MS_Capabilities service=\\\"$SERVICE\\\"/>\" > \"$output\"\n");
        s.section("WMSServer").put("LOG_WMS_REQUESTS", "ON");
        s.section("WMSServer").put("CHECK_PRIVILEGE", "ON");
        s.start();
        assertTrue(s.waitForLog("registered to", 10));
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static BufferedImage image(TestServer.Answer a, String type) throws Exception {
        assertEquals(200, a.status());
        assertEquals(type, a.header("Content-Type"));
        return ImageIO.read(new ByteArrayInputStream(a.body));
    }

    /**
     * Returns the log from the last " translated to " onward, so each call sees the most recent
     * translation; it throws if nothing has been translated yet.
     */
    static String lastTranslation() throws Exception {
        String log = s.log();
        return log.substring(log.lastIndexOf(" translated to "));
    }

    @Test
    void getMapAnswersImagesOfTheAskedSizeAndColour() throws Exception {
        BufferedImage png = image(s.get(MAP + "&FORMAT=image/png&BGCOLOR=0xFF0000"), "image/png");
        assertEquals(120, png.getWidth());
        assertEquals(80, png.getHeight());
        assertEquals(0xFF0000, png.getRGB(5, 5) & 0xFFFFFF);
        // BGCOLOR 0xFF0000 becomes background_color=255,0,0 in the map server URL, and pixel 5,5
        // is red.
        assertTrue(lastTranslation().contains("&background_color=255,0,0&"));
        assertEquals(120, image(s.get(MAP + "&FORMAT=image/gif&TRANSPARENT=TRUE"), "image/gif").getWidth());
        // TRANSPARENT=TRUE replaces the colour with transparent.
        assertTrue(lastTranslation().contains("&background_color=transparent&"));
        assertEquals(80, image(s.get(MAP + "&FORMAT=image/jpeg"), "image/jpeg").getHeight());
        // The configured password goes into the URL but is logged as ***.
        assertTrue(lastTranslation().contains("&password=***&"));
        // a BBOX value stays one value of the map server's URL
        s.get(MAP.replace("200800", "200800%26layers%3Dother") + "&FORMAT=image/png");
        // The encoded & and = stay encoded inside p2, so they cannot add a layers parameter to the
        // map server URL.
        assertTrue(lastTranslation().contains("&p2=601200/200800%26layers%3Dother&"));
    }

    /**
     * Parses the first corner from "&p1=x/y&"; the pattern allows signs, decimals and exponents,
     * as Double.toString may write them.
     */
    static double[] p1(String translation) {
        Matcher m = Pattern.compile("&p1=([-0-9.E]+)/([-0-9.E]+)&").matcher(translation);
        assertTrue(m.find(), translation);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    @Test
    void wgs84AndGoogleBoxesAreTransformedToTheServersSrs() throws Exception {
        // swisstopo's example: 46 02' 38.87" N, 8 43' 49.79" E is about 700000 / 100000
        String box = "8.730497222,46.044130556,8.74,46.05";
        s.get("/WMS?REQUEST=GetMap&SRS=EPSG:4326&LAYERS=a&WIDTH=10&HEIGHT=10&FORMAT=png&BBOX=" + box);
        double[] p = p1(lastTranslation());
        // Both boxes start at the same point, so p1 must come within one unit of 700000 / 100000
        // each time.
        assertEquals(700000, p[0], 1);
        assertEquals(100000, p[1], 1);
        // the same point in spherical mercator metres, origin at 0 / 0
        s.get("/WMS?REQUEST=GetMap&SRS=EPSG:3785&LAYERS=a&WIDTH=10&HEIGHT=10&FORMAT=png&BBOX="
            + "971874.505,5787423.995,971974.505,5787523.995");
        p = p1(lastTranslation());
        assertEquals(700000, p[0], 1);
        assertEquals(100000, p[1], 1);
    }

    @Test
    void savedImagesAreAnnotatedAndCounted() throws Exception {
        try (TestServer t = wmsServer()) {
            t.section("WMSServer").put("IMAGE_SAVE", "ON");
            t.section("WMSServer").put("IMAGE_ANNOTATION", "UPPER_LEFT");
            t.start();
            BufferedImage a = image(t.get(MAP + "&FORMAT=image/png&BGCOLOR=0x0000FF"), "image/png");
            assertEquals(120, a.getWidth());
            // Far from the upper left, the pixel keeps the blue background; near that corner the
            // annotation has changed it.
            assertEquals(0x0000FF, a.getRGB(100, 70) & 0xFFFFFF);
            assertNotEquals(0x0000FF, a.getRGB(3, 3) & 0xFFFFFF);
            assertTrue(t.file("data/images/wms0.png").exists());
            a = image(t.get(MAP + "&FORMAT=image/png&TRANSPARENT=TRUE"), "image/png");
            // The transparent PNG's corner pixel has alpha 0.
            assertEquals(0, a.getRGB(119, 79) >>> 24);
            image(t.get(MAP + "&FORMAT=image/jpeg"), "image/jpeg");
            // Saved images are numbered per request from 0, so the third is wms2.jpg and
            // wmslastimage holds 3.
            assertTrue(t.file("data/images/wms2.jpg").exists());
            assertEquals(3, SerialInputStream.loadObject(t.file("data/images/wmslastimage").getPath()));
        }
    }

    @Test
    void featureInfoAndCapabilities() throws Exception {
        TestServer.Answer a = s.get("/WMS?REQUEST=GetFeatureInfo&QUERY_LAYERS=roads&WIDTH=100&HEIGHT=100&X=50&Y=50"
            + "&BBOX=600000,200000,601000,201000");
        assertEquals("text/xml", a.header("Content-Type"));
        assertTrue(a.text().contains("layers=\"roads\" point=\"600500.0/200500.0\""));
        a = s.get("/WMS?REQUEST=GetCapabilities&SERVICE=WMS");
        assertEquals("<WMT_MS_Capabilities service=\"WMS\"/>\n", a.text());
    }

    static String basic(String user, String password) {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()) + "\r\n";
    }

    @Test
    void errorsAnswerAServiceExceptionReport() throws Exception {
        // A missing REQUEST or BBOX each gives an error naming the parameter.
        assertTrue(s.get("/WMS?LAYERS=a").text().contains("parameter REQUEST is missing"));
        assertTrue(s.get("/WMS?REQUEST=GetMap&LAYERS=a&WIDTH=1&HEIGHT=1&FORMAT=png").text().contains("parameter BBOX is missing"));
        // /SWMS takes the same query as /WMS, here MAP without its "/WMS", and checks Basic
        // credentials. A wrong password and a user without the wms privilege get exception
        // reports; the configured user gets the image.
        TestServer.Answer a = s.request("GET", "/SWMS" + MAP.substring(4) + "&FORMAT=png", basic("wms", "wrong"), null);
        assertTrue(a.text().contains("<ServiceExceptionReport") && a.text().contains("invalid user / password"));
        a = s.request("GET", "/SWMS" + MAP.substring(4) + "&FORMAT=png", basic("nowms", "pw"), null);
        assertTrue(a.text().contains("user has no privilege to access WMS"));
        a = s.request("GET", "/SWMS" + MAP.substring(4) + "&FORMAT=png", basic("wms", "secret"), null);
        assertEquals("image/png", a.header("Content-Type"));
    }

    @Test
    void theAdapterTurnsArgumentsIntoAWmsRequest() throws Exception {
        // The answer shows GEOSHOP_OFFSET 100,-50 taken out of the query and added to the box:
        // 600000 + 100 = 600100 and 200000 - 50 = 199950, with width 200 and height 100 appended.
        Vector args = new Vector(Arrays.asList("f.png", "roads", 0, 200, 100, 600000.0, 200000.0, 601000.0, 200500.0,
            "LAYERS=roads&GEOSHOP_OFFSET=100,-50&FORMAT=image/png"));
        Vector r = new HTTPCallClient(s.url(), "WMS", "Raster", 1, 0).execute(args);
        assertEquals("LAYERS=roads&FORMAT=image/png&BBOX=600100.0,199950.0,601100.0,200450.0&WIDTH=200&HEIGHT=100", r.get(0));
        // The same call with 2 in place of 1 in the client's arguments fails with error code 3.
        HTTPCallException e = assertThrows(HTTPCallException.class,
            () -> new HTTPCallClient(s.url(), "WMS", "Raster", 2, 0).execute(args));
        assertEquals(3, e.getErrorCode());
    }
}
