/*
 * Verifies and produces SNMPv3 message authentication codes using an MD5 or SHA keyed hash chosen
 * at construction. Both paths look up the message user and that user's localized auth key for the
 * message engine id. Verification zeros the MAC field, hashes the whole buffer, restores the field
 * and compares the two codes; isAuthentic then adds a time-window check.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;

class SnmpV3Auth {
    /**
     * A received MAC shorter than 12 bytes is rejected.
     */
    private static final int MIN_MAC_LENGTH = 12; // HMAC-96
    private SnmpHmac hm = null;
    private int authProto;

    /**
     * Code 1 selects MD5 and code 2 selects SHA; any other code throws.
     */
    SnmpV3Auth(int authProto) throws Exception {
        this.authProto = authProto;
        switch (authProto) {
            case 1: // MD5
                hm = new SnmpMD5Hmac();
                break;
            case 2: // SHA
                hm = new SnmpShaHmac();
                break;
            default:
                throw new Exception("Unknown Hmac passed!");
        }
    }

    int getAuthProto() { return authProto; }

    boolean isMacOK(SnmpV3SecParams mt, SnmpMsgBuffer msg) {
        // obtain the local keys
        User u = mt.getMessageUser();
        if (u == null) {
            return false;
        }
        SnmpLKey lkey = u.fetchAuthLKey(mt.getMessageEngineId());

        if (lkey == null) {
            System.out.println("SnmpV3Auth: LKey not found for "
                               +Hex.toString(mt.getMessageEngineId()));
            return false;
        }
        // calculate the MAC over the whole message
        mt.saveAndZeroMAC();
        byte[] mac = hm.hmac(lkey.getValue(), msg.buf);
        mt.restoreMAC();

        // compare the computed MAC with the received one
        byte [] mt_mac = mt.getMessageMAC();
        // The received MAC is compared against a prefix of the computed one; a 12-byte MAC checked
        // against a 16-byte MD5 result compares the first 12 bytes.
        if (mac == null || mt_mac == null
            || mt_mac.length < MIN_MAC_LENGTH || mt_mac.length > mac.length)
            return false;
        // Combines the XOR of every byte with no early exit, so a mismatch anywhere yields a
        // nonzero diff.
        int diff = 0;
        for (int i=0;i<mt_mac.length;i++)
            diff |= (mac[i] ^ mt_mac[i]);
        return diff == 0;
    }

    boolean isAuthentic(SnmpV3SecParams mt, SnmpMsgBuffer msg) {
        // check for MAC
        if (!isMacOK(mt, msg)) {
            System.out.println("Got bad MAC");
            return false;
        }
        // verify message time in time window
        if (!mt.getMessageTimers().isInWindow()) {
            System.out.println("\"Stale\" msg " + mt.getMessageTimers().toString());
            return false;
        }
        return true;
    }

    /**
     * Same as the other check, except the time window is judged against the supplied source
     * timers.
     */
    boolean isAuthentic(SnmpV3SecParams mt, SnmpMsgBuffer msg, SnmpV3Timers srcTimers) {
        // check for MAC
        if (!isMacOK(mt, msg)) {
            System.out.println("Got bad MAC");
            return false;
        }
        // verify message time in time window
        if (!mt.getMessageTimers().isInWindow(srcTimers)) {
            System.out.println("\"Stale\" msg " + mt.getMessageTimers().toString());
            return false;
        }
        return true;
    }

    /**
     * Throws if the user or its key for the engine is missing; otherwise it hashes the buffer as
     * it stands.
     */
    void generateMAC(SnmpV3SecParams mt, SnmpMsgBuffer msg) throws Exception {
        byte [] mac=null;
        // get local Keys & generate HMAC
        User u = mt.getMessageUser();

        if (u == null) {
            throw new Exception("Unknown user ");
        }
        SnmpLKey lkey = u.fetchAuthLKey(mt.getMessageEngineId());
        if (lkey == null){
            throw new Exception("No key for the engine ");
        }
        mac = hm.hmac(lkey.getValue(), msg.buf);

        // insert MAC into msg
        mt.insertMAC(mac);
    }
}
