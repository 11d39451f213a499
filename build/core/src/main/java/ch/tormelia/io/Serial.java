package ch.tormelia.io;

/**
 * An object that writes itself to the serial format as "TAG { key value ... }" and reads its
 * keys and values back.
 */
public interface Serial {

    public void writeTo(SerialOutputStream o);

    /**
     * Called after the tag and "{" are read; reads up to and including "}".
     */
    public Object readFrom(SerialInputStream i);
}
