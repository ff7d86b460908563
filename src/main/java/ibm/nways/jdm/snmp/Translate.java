package ibm.nways.jdm.snmp;

import java.nio.charset.Charset;

/**
 * Character translation for hosts whose platform encoding is EBCDIC (code page 037).
 */
class Translate {
    private static final byte[] toAscii = new byte[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String s = new String(all, Charset.forName("Cp037"));
        for (int i = 0; i < 256; i++) {
            toAscii[i] = (byte) s.charAt(i);
        }
    }

    /** The ASCII (ISO 8859-1) byte of an EBCDIC byte. */
    static byte toAscii(byte b) {
        return toAscii[b & 0xff];
    }
}
