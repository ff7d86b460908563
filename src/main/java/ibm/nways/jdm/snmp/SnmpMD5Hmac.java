/*
 * Binds the shared HMAC code to the JCE algorithm HmacMD5.
 */
package ibm.nways.jdm.snmp;

/** HMAC-MD5-96 (RFC 3414, 6). */
class SnmpMD5Hmac extends SnmpHmac {
    SnmpMD5Hmac() {
        super("HmacMD5");
    }
}
