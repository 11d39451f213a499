/*
 * Converts a point between two EPSG-coded reference systems by posting a SOAP getPoint request to
 * a remote service and reading x, y and z back from the reply. init must run first, since it sets
 * the endpoint URL that EPSGService posts to. Both EPSG overloads only forward to EPSGService, and
 * the reply is parsed line by line with parseDoubleValue.
 */
package ch.tormelia.transform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class TransformService {

    private static String ServiceURL = null;
    private static String ServiceBaseURL = null;
    private static String ServiceSuffixURL = "/soap/TransformService.igs";


    /**
     * Returns null unless both tags are found on the line with the closing tag after the opening
     * one; non-numeric text between them throws NumberFormatException.
     */
    public static Double parseDoubleValue (String code, String line) {

        Double d = null;

        String s1 = "<"+code+">";
        String s2 = "</"+code+">";

        // The opening and closing tags must be on the same line. The value is the text between
        // them; the opening tag may carry attributes, e.g. <x xsi:type="xsd:double">.
        int i0 = line.indexOf(s1) >= 0 ? line.indexOf(s1) : line.indexOf("<"+code+" ");
        // Example: in "<x xsi:type="xsd:double">758000.0</x>" there is no "<x>", so i0 falls back
        // to "<x ", i1 points just past the first ">" after it, and "758000.0" is parsed.
        int i1 = i0 < 0 ? -1 : line.indexOf(">", i0)+1;
        int i2 = line.indexOf(s2);

        if ((i1 > 0) & (i2 > i1)) {              // normal case with successful result
            String s = line.substring(i1,i2);
            d = new Double(Double.parseDouble(s));
        }

        return d;
    }


    /**
     * Holds the class lock, so only one request runs at a time; any exception while sending,
     * reading or parsing makes the result null.
     */
    public synchronized static TransformPoint EPSGService (int epsgin, int epsgout, TransformPoint ip) {

        URLConnection uc;
        OutputStreamWriter wr;
        BufferedReader rd;

        Double x = null;
        Double y = null;
        Double z = null;

        String r = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
        "<soap:Envelope\n"+
        "   xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"+
        "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
        "   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"+

        "   <soap:Body>\n"+
        "      <getPoint xmlns=\"http://www.vendor.example/geoshop/user/\">\n"+

        "         <epsgin xmlns=\"\">"+epsgin+"</epsgin>\n"+
        "         <epsgout xmlns=\"\">"+epsgout+"</epsgout>\n"+

        "         <pointin xmlns=\"\">\n"+

        "            <x>"+ip.x+"</x>\n"+
        "            <y>"+ip.y+"</y>\n"+
        "            <z>"+ip.z+"</z>\n"+

        "         </pointin>\n"+
        "     </getPoint>\n"+
        "   </soap:Body>\n"+
        "</soap:Envelope>\n";

        try {
            // Send data
            uc = new URL(ServiceURL).openConnection();
            uc.setDoOutput(true);
            wr = new OutputStreamWriter(uc.getOutputStream());
            wr.write(r);
            wr.flush();

            //Get Response
            rd = new BufferedReader (new InputStreamReader(uc.getInputStream()));

            String s;
            // Every line is checked for all three tags; a later match replaces an earlier one, so
            // the last value found for each coordinate wins.
            while((s = rd.readLine()) != null) {    // loop through all response lines

                Double d = parseDoubleValue ("x",s);
                if (d != null) { x = new Double (d.doubleValue()); }

                d = parseDoubleValue ("y",s);
                if (d != null) { y = new Double (d.doubleValue()); }

                d = parseDoubleValue ("z",s);
                if (d != null) { z = new Double (d.doubleValue()); }

            }
            wr.close();
            rd.close();
        }
        catch (Exception e) {
            return null;
        }

        // x and y are required, while a reply without z yields z = 0.
        if ((x==null) || (y==null)) { return null; }
        if (z==null) { z = new Double(0); }

        return new TransformPoint (x.doubleValue(), y.doubleValue(), z.doubleValue());
    }


    public static void init (String baseurl) {
        ServiceBaseURL = new String(baseurl);
        ServiceURL = ServiceBaseURL + ServiceSuffixURL;
    }


    public static String getServiceURL() {
        return ServiceURL;
    }


    public static TransformPoint EPSG (int epsgin, int epsgout, TransformPoint ip) {
        return EPSGService (epsgin,epsgout,ip);
    }


    public static TransformPoint EPSG (int epsgin, int epsgout, double x, double y, double z) {
        TransformPoint ip = new TransformPoint (x, y, z);
        return EPSG (epsgin, epsgout, ip);
    }


}
