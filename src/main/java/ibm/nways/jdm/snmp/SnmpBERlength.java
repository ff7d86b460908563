package ibm.nways.jdm.snmp;

/**
 * Reads and writes BER length fields. Lengths below 128 take one byte; longer ones take a byte
 * 0x80 + n followed by n bytes of the value, most significant first.
 */
public class SnmpBERlength {

    /**
     * Returns the number of bytes a length field holding length takes.
     */
    public static int size(int length) {
        if (length < 0x80) {
            return 1;
        } else if (length < 0x100) {
            return 2;
        } else if (length < 0x10000) {
            return 3;
        } else if (length < 0x1000000) {
            return 4;
        }
        return 5;
    }

    /**
     * Returns the number of bytes of the length field that starts at buf[offset].
     */
    public static int size(byte[] buf, int offset) {
        return buf[offset] >= 0 ? 1 : 1 + (buf[offset] & 0x7f);
    }

    /**
     * Returns the length held by the length field that starts at buf[offset].
     */
    public static int decode(byte[] buf, int offset) {
        if (buf[offset] >= 0) {
            return buf[offset];
        }
        int length = 0;
        for (int i = 1; i <= (buf[offset] & 0x7f); i++) {
            length = (length << 8) | (buf[offset + i] & 0xff);
        }
        return length;
    }

    /**
     * Writes a length field holding length at buf[offset] and returns the index after it.
     */
    public static int encode(int length, byte[] buf, int offset) {
        int n = size(length) - 1;
        if (n == 0) {
            buf[offset++] = (byte) length;
            return offset;
        }
        buf[offset++] = (byte) (0x80 | n);
        for (int shift = (n - 1) * 8; shift >= 0; shift -= 8) {
            buf[offset++] = (byte) (length >> shift);
        }
        return offset;
    }
}
