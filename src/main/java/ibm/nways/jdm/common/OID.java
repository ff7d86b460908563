package ibm.nways.jdm.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * An SNMP object identifier: its components in <code>value</code>.
 */
public class OID implements Serializable {

    public int[] value;

    /**
     * Builds an OID from its dotted form, such as "1.3.6.1.2.1.1.1.0"; "" gives no components.
     */
    public OID(String dotted) {
        StringTokenizer st = new StringTokenizer(dotted, ".");
        value = new int[st.countTokens()];
        for (int i = 0; i < value.length; i++)
            value[i] = (int) Long.parseLong(st.nextToken().trim());
    }

    /**
     * Builds an OID on the given components: with <code>owned</code> true it keeps the array
     * itself (the caller hands over a fresh one), with false it keeps a copy.
     */
    public OID(int[] components, boolean owned) {
        value = owned ? components : components.clone();
    }

    /** Copies an OID, components included. */
    public OID(OID oid) {
        this(oid.value, false);
    }

    /**
     * Returns a new OID of these components followed by <code>suffix</code> (a copy when null).
     */
    public OID concatenate(int[] suffix) {
        if (suffix == null)
            return new OID(this);
        int[] v = new int[value.length + suffix.length];
        System.arraycopy(value, 0, v, 0, value.length);
        System.arraycopy(suffix, 0, v, value.length, suffix.length);
        return new OID(v, true);
    }

    /** True when the components of <code>prefix</code> begin this OID. */
    public boolean startsWith(OID prefix) {
        if (prefix.value.length > value.length)
            return false;
        for (int i = 0; i < prefix.value.length; i++)
            if (value[i] != prefix.value[i])
                return false;
        return true;
    }

    /**
     * Number of content bytes of the BER encoding: one for the first two components, then base
     * 128 groups for each further component, a negative one taking five bytes.
     */
    public int getBERlength() {
        int len = 1;
        for (int i = 2; i < value.length; i++) {
            int d = value[i];
            if (d < 0 || d >= 268435456) len += 5;
            else if (d >= 2097152) len += 4;
            else if (d >= 16384) len += 3;
            else if (d >= 128) len += 2;
            else len++;
        }
        return len;
    }

    public boolean equals(Object o) {
        return (o instanceof OID) && Arrays.equals(value, ((OID) o).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /** The dotted form, components as unsigned 32-bit numbers. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(value[i] & 0xffffffffL);
        }
        return sb.toString();
    }
}
