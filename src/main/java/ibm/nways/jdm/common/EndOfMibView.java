package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * The SNMP value endOfMibView: it carries no data, so all instances are equal.
 */
public class EndOfMibView implements Serializable {

    public boolean equals(Object o) {
        return o instanceof EndOfMibView;
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public String toString() {
        return "endOfMibView";
    }
}
