package ch.tormelia.appserver.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of a jar, such as a module or a JDBC driver, with loadClass open to callers.
 */
public class SimpleClassLoader extends URLClassLoader {

    public SimpleClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }
}
