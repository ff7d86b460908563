package ibm.nways.jdm.common;

/**
 * Hexadecimal text of bytes, two digits per byte.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toString(byte b) {
        return new String(new char[] { DIGITS[(b >> 4) & 0xf], DIGITS[b & 0xf] });
    }

    public static String toString(byte[] b) {
        return toString(b, 0, b.length);
    }

    /** The <code>len</code> bytes from <code>off</code>, without separators. */
    public static String toString(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = off; i < off + len; i++)
            sb.append(DIGITS[(b[i] >> 4) & 0xf]).append(DIGITS[b[i] & 0xf]);
        return sb.toString();
    }
}
