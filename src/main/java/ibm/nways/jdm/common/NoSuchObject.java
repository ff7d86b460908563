package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * The SNMP value noSuchObject: it carries no data, so all instances are equal.
 */
public class NoSuchObject implements Serializable {

    public boolean equals(Object o) {
        return o instanceof NoSuchObject;
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public String toString() {
        return "noSuchObject";
    }
}
