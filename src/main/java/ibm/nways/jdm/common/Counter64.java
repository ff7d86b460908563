package ibm.nways.jdm.common;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * An SNMP Counter64: an unsigned 64-bit value.
 */
public class Counter64 implements Serializable {

    private final BigInteger value;

    public Counter64(BigInteger value) {
        this.value = value;
    }

    /** The value's two's-complement bytes, big-endian, as BER writes an INTEGER's contents. */
    public byte[] byteValue() {
        return value.toByteArray();
    }

    public boolean equals(Object o) {
        return (o instanceof Counter64) && ((Counter64) o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }
}
