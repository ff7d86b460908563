package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * The SNMP value noSuchInstance: it carries no data, so all instances are equal.
 */
public class NoSuchInstance implements Serializable {

    public boolean equals(Object o) {
        return o instanceof NoSuchInstance;
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public String toString() {
        return "noSuchInstance";
    }
}
