package ibm.nways.jdm.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * An SNMP IpAddress: four bytes.
 */
public class IPAddress implements Serializable {

    private byte[] address = new byte[4];

    /** The four bytes of <code>buf</code> from <code>offset</code>. */
    public IPAddress(byte[] buf, int offset) {
        System.arraycopy(buf, offset, address, 0, 4);
    }

    /** An address in dotted form, such as "127.0.0.1". */
    public IPAddress(String dotted) {
        StringTokenizer st = new StringTokenizer(dotted, ".");
        for (int i = 0; i < 4; i++)
            address[i] = (byte) Integer.parseInt(st.nextToken().trim());
    }

    /** The dotted form. */
    public String getIpAddress() {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "."
                + (address[3] & 0xff);
    }

    public boolean equals(Object o) {
        return (o instanceof IPAddress) && Arrays.equals(address, ((IPAddress) o).address);
    }

    public int hashCode() {
        return Arrays.hashCode(address);
    }

    public String toString() {
        return getIpAddress();
    }
}
