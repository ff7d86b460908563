package ibm.nways.jdm.common;

import java.util.Hashtable;

/**
 * Hands out one shared instance per class name, made on first request with the class's
 * no-argument constructor.
 */
public class SingleInstanceFactory {

    private static final Hashtable instances = new Hashtable();

    public static synchronized Object getInstance(String className) {
        Object o = instances.get(className);
        if (o == null) {
            try {
                o = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot create " + className + ": " + e);
            }
            instances.put(className, o);
        }
        return o;
    }
}
