/*
 * Checks the text serial format by saving objects to a temporary file with
 * SerialOutputStream.saveObject and loading them with SerialInputStream.loadObject. One test
 * round-trips a vector holding each supported value type. One feeds a missing file and malformed
 * files and expects null. The last round-trips an IServerModel and an IServerProduct, checks their
 * fields, and then checks the IServerProduct copy constructor on the loaded product.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The serial format, and IServerModel and IServerProduct saved and loaded. */
class SerialTest {

    /**
     * Saves o to a fresh temporary file and loads it again; a false return from saveObject fails
     * the test before anything is loaded.
     */
    static Object roundTrip(Object o) throws Exception {
        File f = File.createTempFile("serial", ".dat");
        assertTrue(SerialOutputStream.saveObject(f.getPath(), o));
        return SerialInputStream.loadObject(f.getPath());
    }

    @Test
    void everyTypeComesBackAsItself() throws Exception {
        Vector v = new Vector();
        v.add("a \"quoted\" \\ text\nwith lines");
        v.add(null);
        v.add(42);
        v.add(42L);
        v.add(-1.5);
        v.add(Boolean.TRUE);
        v.add(new byte[] {0, 1, -1});
        Hashtable h = new Hashtable();
        h.put("k", 7);
        Map m = new Map(2);
        m.put("key", new Vector());
        v.add(h);
        v.add(m);
        Vector back = (Vector) roundTrip(v);
        // The first six elements cover a string with quotes, a backslash and a newline, then null,
        // Integer, Long, Double and Boolean, and they compare with equals; the byte array needs
        // assertArrayEquals because arrays compare by identity.
        assertEquals(v.subList(0, 6), back.subList(0, 6));
        assertArrayEquals(new byte[] {0, 1, -1}, (byte[]) back.get(6));
        // The class checks show a Hashtable and a Map each load as their own type, not as one
        // another.
        assertEquals(Hashtable.class, back.get(7).getClass());
        assertEquals(h, back.get(7));
        assertEquals(Map.class, back.get(8).getClass());
        assertEquals(m, back.get(8));
    }

    @Test
    void missingOrBrokenFilesLoadAsNull() throws Exception {
        File f = File.createTempFile("serial", ".dat");
        assertNull(SerialInputStream.loadObject(f.getPath() + ".missing"));
        // Each write gives one broken input: a map cut off after a key, a string with no closing
        // quote, and an unknown tag; all three load as null rather than throwing.
        Files.writeString(f.toPath(), "MAP { \"a\" ");
        assertNull(SerialInputStream.loadObject(f.getPath()));
        Files.writeString(f.toPath(), "\"unterminated");
        assertNull(SerialInputStream.loadObject(f.getPath()));
        Files.writeString(f.toPath(), "NOSUCHTAG { }");
        assertNull(SerialInputStream.loadObject(f.getPath()));
    }

    @Test
    void modelsAndProductsAreSavedAndLoaded() throws Exception {
        IServerModel model = new IServerModel("Roads");
        model.setINTERLISVersion("2.3");
        model.setModelFilePath("models/roads.ili");
        model.addTopic("Main");
        model.addTopic("Side");
        IServerModel m = (IServerModel) roundTrip(model);
        assertEquals("Roads", m.getModelName());
        assertEquals("2.3", m.getINTERLISVersion());
        assertEquals("Roads", m.getDisplayName());
        assertEquals("models/roads.ili", m.getModelFilePath());
        assertTrue(m.isTopic("Main") && m.isTopic("Side"));

        IServerProduct product = new IServerProduct();
        product.setName("plan");
        product.getDisplayNames().put("fr", "plan fr");
        product.setClient("web");
        // Read back as maxX 10, minY 5, minX 2 and maxY 8, so the arguments run max x, min y, min
        // x, max y.
        product.setRange(10, 5, 2, 8);
        product.addModel(model);
        product.getParams().put("scale", "500");
        product.getServices().put("order", "x");
        product.setPriceFunction("price.igs");
        IServerProduct p = (IServerProduct) roundTrip(product);
        assertEquals("plan", p.getName());
        assertEquals("plan fr", p.getDisplayNames().get("fr"));
        assertEquals("web", p.getClient());
        assertEquals(2.0, p.getMinX());
        assertEquals(10.0, p.getMaxX());
        assertEquals(5.0, p.getMinY());
        assertEquals(8.0, p.getMaxY());
        // After addModel(model), topic Side of model Roads reads as selected, and that survives
        // loading.
        assertTrue(p.topicIsSelected("Roads", "Side"));
        assertEquals("500", p.getParams().get("scale"));
        assertEquals("x", p.getServices().get("order"));
        assertEquals("price.igs", p.getPriceFunction());
        // The copy is made from the loaded product, so client and range must carry through both
        // loading and copying.
        IServerProduct copy = new IServerProduct(p);
        assertEquals("web", copy.getClient());
        assertEquals(2.0, copy.getMinX());
        assertEquals(8.0, copy.getMaxY());
    }
}
