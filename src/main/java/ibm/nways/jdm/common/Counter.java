/*
 * Holds a Counter32 in a long so unsigned values stay non-negative; equality and text use the
 * number alone.
 */
package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * An SNMP Counter (Counter32): an unsigned 32-bit value.
 */
public class Counter implements Serializable {

    public long value;

    public Counter(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public boolean equals(Object o) {
        return (o instanceof Counter) && ((Counter) o).value == value;
    }

    public int hashCode() {
        // The cast keeps the low 32 bits, so 4294967295 hashes to -1.
        return (int) value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
