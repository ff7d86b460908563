package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;

/**
 * BER helpers for SNMPv3 messages held in an SnmpMsgBuffer.
 */
class SnmpAsn1 {

    /** Writes a tag and a BER length at the buffer's index and moves the index past them. */
    static void asnEncodeHeader(SnmpMsgBuffer msg, byte tag, int len) {
        msg.buf[msg.index++] = tag;
        msg.index = SnmpBERlength.encode(len, msg.buf, msg.index);
    }

    /**
     * Prints the BER elements of <code>len</code> bytes of the buffer from <code>off</code>,
     * one per line, constructed ones with their contents indented below them. Bytes that do
     * not parse as BER (encrypted data, say) are printed in hex.
     */
    static void prettyPrint(SnmpMsgBuffer msg, int off, int len) {
        print(msg.buf, off, Math.min(off + len, msg.buf.length), "");
    }

    private static void print(byte[] b, int i, int end, String indent) {
        while (i < end) {
            int start = -1;
            int len = -1;
            if (i + 1 < end) {
                start = i + 1 + SnmpBERlength.size(b, i + 1);
            }
            if (start > 0 && start <= end) {
                len = SnmpBERlength.decode(b, i + 1);
            }
            if (len < 0 || len > end - start) {
                System.out.println(indent + Hex.toString(b, i, end - i));
                return;
            }
            if ((b[i] & SnmpV3PDU.ASN_CONSTRUCTOR) != 0) {
                System.out.println(indent + Hex.toString(b[i]) + " len=" + len);
                print(b, start, start + len, indent + "  ");
            } else {
                System.out.println(indent + Hex.toString(b[i]) + " len=" + len + " "
                        + Hex.toString(b, start, len));
            }
            i = start + len;
        }
    }
}
