package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * The SNMP value NULL: it carries no data, so all instances are equal.
 */
public class Null implements Serializable {

    public boolean equals(Object o) {
        return o instanceof Null;
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public String toString() {
        return "NULL";
    }
}
