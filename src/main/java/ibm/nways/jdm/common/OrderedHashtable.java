/*
 * A side Vector records keys in first-put order; put, remove and clear keep it in step with the
 * table.
 */
package ibm.nways.jdm.common;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable whose keys() come in the order the keys were first put.
 */
public class OrderedHashtable extends Hashtable {

    private final Vector order = new Vector();

    public synchronized Object put(Object key, Object value) {
        // Putting an existing key again keeps its first position.
        if (!containsKey(key))
            order.addElement(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        order.removeElement(key);
        return super.remove(key);
    }

    public synchronized void clear() {
        order.removeAllElements();
        super.clear();
    }

    public synchronized Enumeration keys() {
        // Enumerates a copy, so later changes don't disturb it.
        return ((Vector) order.clone()).elements();
    }
}
