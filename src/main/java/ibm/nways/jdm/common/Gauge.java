/*
 * Holds a Gauge32 in a long so unsigned values up to 4294967295 stay non-negative; two Gauges are
 * equal when their numbers match.
 */
package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * An SNMP Gauge (Gauge32, Unsigned32): an unsigned 32-bit value.
 */
public class Gauge implements Serializable {

    public long value;

    public Gauge(long value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return (o instanceof Gauge) && ((Gauge) o).value == value;
    }

    public int hashCode() {
        return (int) value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
