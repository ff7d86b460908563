package ibm.nways.jdm.common;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An SNMP OCTET STRING: its bytes in <code>value</code>.
 */
public class OctetString implements Serializable {

    public byte[] value;

    /** The text's bytes in the platform's encoding. */
    public OctetString(String s) {
        this(s, false);
    }

    /**
     * The text's bytes; with <code>ascii</code> true one byte per character whatever the
     * platform's encoding, the form community names take on the wire.
     */
    public OctetString(String s, boolean ascii) {
        value = ascii ? s.getBytes(StandardCharsets.ISO_8859_1) : s.getBytes();
    }

    /** Holds the array itself. */
    public OctetString(byte[] b) {
        value = b;
    }

    /** Copies <code>len</code> bytes of <code>buf</code> from <code>off</code>. */
    public OctetString(byte[] buf, int off, int len) {
        value = new byte[len];
        System.arraycopy(buf, off, value, 0, len);
    }

    /** Copies the bytes of another OctetString. */
    public OctetString(OctetString os) {
        value = os.value.clone();
    }

    /** The bytes read as text, one character per byte. */
    public String toDisplayString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    public boolean equals(Object o) {
        return (o instanceof OctetString) && Arrays.equals(value, ((OctetString) o).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /**
     * The text when every byte is a printable character (tab, CR and LF included), else the
     * bytes in hex.
     */
    public String toString() {
        for (int i = 0; i < value.length; i++) {
            int c = value[i] & 0xff;
            if ((c < 0x20 || c > 0x7e) && c != '\t' && c != '\r' && c != '\n')
                return Hex.toString(value);
        }
        return toDisplayString();
    }
}
