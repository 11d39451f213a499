package ch.tormelia.util;

import java.util.Hashtable;

/**
 * The table of names and values that options, query parameters and monitor values are kept in.
 * It is a Hashtable, so callers may cast it to one and back.
 */
public class Map extends Hashtable {

    public Map(int size) {
        super(size);
    }
}
