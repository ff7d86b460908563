/*
 * Binds the shared HMAC code to the JCE algorithm HmacSHA1.
 */
package ibm.nways.jdm.snmp;

/** HMAC-SHA-96 (RFC 3414, 7). */
class SnmpShaHmac extends SnmpHmac {
    SnmpShaHmac() {
        super("HmacSHA1");
    }
}
