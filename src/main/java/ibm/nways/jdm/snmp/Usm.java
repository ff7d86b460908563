package ibm.nways.jdm.snmp;

/**
 * The User-based Security Model (RFC 3414): makes its authentication engines.
 */
class Usm {
    /** Returns the engine for an authentication protocol: 1 = HMAC-MD5-96, 2 = HMAC-SHA-96. */
    static SnmpV3Auth createAuthEngine(int authProtocol) throws Exception {
        return new SnmpV3Auth(authProtocol);
    }
}
