/*
 * Keeps an Opaque's bytes in the very array it is given, without copying; equality and hash
 * compare the contents.
 */
package ibm.nways.jdm.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An SNMP Opaque: bytes passed through unread.
 */
public class Opaque implements Serializable {

    public byte[] value;

    public Opaque(byte[] value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return (o instanceof Opaque) && Arrays.equals(value, ((Opaque) o).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        // Two lowercase hex digits per byte: bytes 0x0a, 0xff give "0aff".
        return Hex.toString(value);
    }
}
