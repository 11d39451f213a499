/*
 * Exercises the coordinate transformations. Transform.EPSG computes locally for the supported
 * pairs of codes and returns null otherwise. TransformService.EPSG posts a SOAP request to the
 * endpoint set by init and reads x and y from the pointout reply. For the SOAP test, a JDK
 * HttpServer on a free loopback port records the request body and answers with a fixed reply.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.transform.Transform;
import ch.tormelia.transform.TransformPoint;
import ch.tormelia.transform.TransformService;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.Test;

/** The transformation libraries. */
class LibraryTest {

    @Test
    void transformsTheFourEpsgPairs() {
        TransformPoint p = Transform.EPSG(21780, 21781, 158000, 23000, 5);
        // Between 21780 and 21781 the shift is 600000 in x and 200000 in y: 158000 becomes 758000
        // and 23000 becomes 223000, while z passes through.
        assertEquals(758000, p.x, 1e-9);
        assertEquals(223000, p.y, 1e-9);
        assertEquals(5, p.z);
        p = Transform.EPSG(21781, 21780, p);
        assertEquals(158000, p.x, 1e-9);
        TransformPoint g = Transform.EPSG(4326, 3785, 0, 0, 0);
        assertEquals(0, g.x, 0.01);
        assertEquals(0, g.y, 0.01);
        g = Transform.EPSG(4326, 3785, 180, 45, 0);
        // These match spherical Mercator with radius 6378137: pi times 6378137 is 20037508.34, and
        // 6378137 times ln(tan(67.5 degrees)) is 5621521.49.
        assertEquals(20037508.34, g.x, 0.01);
        assertEquals(5621521.49, g.y, 0.01);
        TransformPoint w = Transform.EPSG(3785, 4326, Transform.EPSG(4326, 3785, 7.5, 46.9, 0));
        assertEquals(7.5, w.x, 1e-9);
        assertEquals(46.9, w.y, 1e-9);
        // The same code as source and target gives null, as does a pair outside the four supported
        // ones.
        assertNull(Transform.EPSG(4326, 4326, 1, 2, 3));
        assertNull(Transform.EPSG(21781, 4326, 1, 2, 3));
    }

    @Test
    void transformServiceAsksTheSoapEndpoint() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder request = new StringBuilder();
        server.createContext("/soap/TransformService.igs", x -> {
            request.append(new String(x.getRequestBody().readAllBytes()));
            byte[] answer = "<pointout>\n<x>600000.5</x>\n<y>200000.25</y>\n</pointout>\n".getBytes();
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        try {
            TransformService.init("http://127.0.0.1:" + server.getAddress().getPort());
            TransformPoint p = TransformService.EPSG(4326, 21781, 7.44, 46.95, 0);
            assertEquals(600000.5, p.x);
            assertEquals(200000.25, p.y);
            assertEquals(0.0, p.z);
            assertTrue(request.toString().contains("<epsgin xmlns=\"\">4326</epsgin>"));
            assertTrue(request.toString().contains("<x>7.44</x>"));
            TransformService.init("http://127.0.0.1:" + TestServer.freePort());
            // Nothing listens on the fresh port, so the failed call yields null instead of an
            // exception.
            assertNull(TransformService.EPSG(4326, 21781, 7.44, 46.95, 0));
        } finally {
            server.stop(0);
        }
    }
}
