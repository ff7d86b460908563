package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The USM security parameters of a message (RFC 3414, 2.4):
 * <pre>
 * SEQUENCE { msgAuthoritativeEngineID OCTET STRING, msgAuthoritativeEngineBoots INTEGER,
 *            msgAuthoritativeEngineTime INTEGER, msgUserName OCTET STRING,
 *            msgAuthenticationParameters OCTET STRING, msgPrivacyParameters OCTET STRING }
 * </pre>
 * The MAC lives in the message it was encoded into or decoded from: the MAC methods work on
 * that message's bytes.
 */
class SnmpV3SecParams {
    private byte[] engineId;
    private SnmpV3Timers timers;
    private byte[] userName;
    private byte[] mac;
    private byte[] iv = new byte[0];

    private int boots;        // timers as last sized by computeLen, so encode writes
    private int time;         // the lengths computeLen gave
    private SnmpMsgBuffer msg; // message holding the MAC
    private int macPos;
    private byte[] savedMac;

    /** Parameters for outgoing messages of a user; a 12-byte MAC place when authenticated. */
    SnmpV3SecParams(User user, byte[] engineId, SnmpV3Timers timers, boolean auth) {
        this.engineId = engineId;
        this.timers = timers;
        userName = user.getName().getBytes(StandardCharsets.ISO_8859_1);
        mac = new byte[auth ? SnmpHmac.MAC_LENGTH : 0];
    }

    /** Decodes the parameters at the buffer's index (the SEQUENCE tag). */
    SnmpV3SecParams(SnmpMsgBuffer m) throws Exception {
        byte[] b = m.buf;
        int i = m.index;
        if (b[i] != SnmpMetaPDU.SEQUENCE_TAG) {
            throw new Exception("USM security parameters must be a SEQUENCE, got 0x" + Hex.toString(b[i]));
        }
        i += 1 + SnmpBERlength.size(b, i + 1);
        engineId = octets(b, i);
        i += SnmpMetaPDU.nextField(b, i);
        int engineBoots = integer(b, i);
        i += SnmpMetaPDU.nextField(b, i);
        timers = new SnmpV3Timers(engineBoots, integer(b, i));
        i += SnmpMetaPDU.nextField(b, i);
        userName = octets(b, i);
        i += SnmpMetaPDU.nextField(b, i);
        mac = octets(b, i);
        msg = m;
        macPos = i + 1 + SnmpBERlength.size(b, i + 1);
        i += SnmpMetaPDU.nextField(b, i);
        iv = octets(b, i);
    }

    private static byte[] octets(byte[] b, int i) throws Exception {
        if (b[i] != SnmpMetaPDU.OCTET_TAG) {
            throw new Exception("expected OCTET STRING at " + i + ", got 0x" + Hex.toString(b[i]));
        }
        int start = i + 1 + SnmpBERlength.size(b, i + 1);
        byte[] v = new byte[SnmpBERlength.decode(b, i + 1)];
        System.arraycopy(b, start, v, 0, v.length);
        return v;
    }

    private static int integer(byte[] b, int i) throws Exception {
        if (b[i] != SnmpMetaPDU.INTEGER_TAG) {
            throw new Exception("expected INTEGER at " + i + ", got 0x" + Hex.toString(b[i]));
        }
        return SnmpMetaPDU.decode_int(b, i);
    }

    private static int octetsLen(byte[] v) {
        return 1 + SnmpBERlength.size(v.length) + v.length;
    }

    private int contentLen() {
        return octetsLen(engineId) + 2 + SnmpMetaPDU.intLength(boots) + 2 + SnmpMetaPDU.intLength(time)
                + octetsLen(userName) + octetsLen(mac) + octetsLen(iv);
    }

    /** Length of the SEQUENCE's contents; fixes the timer values the next encode writes. */
    synchronized int computeLen() {
        boots = timers.getEngineBoots();
        time = timers.getEngineTime();
        return contentLen();
    }

    /** Writes the SEQUENCE at the buffer's index, as last sized by computeLen; returns its size. */
    synchronized int encode(SnmpMsgBuffer m) {
        int start = m.index;
        SnmpAsn1.asnEncodeHeader(m, SnmpMetaPDU.SEQUENCE_TAG, contentLen());
        putOctets(m, engineId);
        putInt(m, boots);
        putInt(m, time);
        putOctets(m, userName);
        SnmpAsn1.asnEncodeHeader(m, SnmpMetaPDU.OCTET_TAG, mac.length);
        msg = m;
        macPos = m.index;
        System.arraycopy(mac, 0, m.buf, m.index, mac.length);
        m.index += mac.length;
        putOctets(m, iv);
        return m.index - start;
    }

    private static void putOctets(SnmpMsgBuffer m, byte[] v) {
        SnmpAsn1.asnEncodeHeader(m, SnmpMetaPDU.OCTET_TAG, v.length);
        System.arraycopy(v, 0, m.buf, m.index, v.length);
        m.index += v.length;
    }

    private static void putInt(SnmpMsgBuffer m, int v) {
        int len = SnmpMetaPDU.intLength(v);
        SnmpAsn1.asnEncodeHeader(m, SnmpMetaPDU.INTEGER_TAG, len);
        m.index = SnmpMetaPDU.encodeInt(len, v, m.buf, m.index);
    }

    /** Clears the MAC, in these parameters and in the message last encoded. */
    synchronized void zeroizeMAC() {
        Arrays.fill(mac, (byte) 0);
        Arrays.fill(msg.buf, macPos, macPos + mac.length, (byte) 0);
    }

    /** Keeps the message's MAC aside and zeroes it in the message, to compute the MAC over it. */
    synchronized void saveAndZeroMAC() {
        savedMac = new byte[mac.length];
        System.arraycopy(msg.buf, macPos, savedMac, 0, mac.length);
        Arrays.fill(msg.buf, macPos, macPos + mac.length, (byte) 0);
    }

    /** Puts back the MAC that saveAndZeroMAC took out of the message. */
    synchronized void restoreMAC() {
        System.arraycopy(savedMac, 0, msg.buf, macPos, savedMac.length);
    }

    byte[] getMessageMAC() {
        return mac;
    }

    /** Sets the MAC (its first bytes, as many as the MAC place holds) here and in the message. */
    synchronized void insertMAC(byte[] newMac) {
        System.arraycopy(newMac, 0, mac, 0, mac.length);
        System.arraycopy(mac, 0, msg.buf, macPos, mac.length);
    }

    /** The message's user as this engine knows it, or null for a user it does not know. */
    User getMessageUser() {
        return User.getUser(new String(userName, StandardCharsets.ISO_8859_1));
    }

    byte[] getMessageEngineId() {
        return engineId;
    }

    SnmpV3Timers getMessageTimers() {
        return timers;
    }

    void setMessageTimers(SnmpV3Timers timers) {
        this.timers = timers;
    }

    byte[] getMessageIV() {
        return iv;
    }

    void setMessageIV(byte[] iv) {
        this.iv = iv.clone();
    }

    public String toString() {
        return " engineID=0x" + Hex.toString(engineId) + " " + timers
                + " user=" + new String(userName, StandardCharsets.ISO_8859_1)
                + " authParams=0x" + Hex.toString(mac) + " privParams=0x" + Hex.toString(iv);
    }
}
