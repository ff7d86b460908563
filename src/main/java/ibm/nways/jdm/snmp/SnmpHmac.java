package ibm.nways.jdm.snmp;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed hash for USM authentication: the HMAC of a message, cut to the 96 bits
 * (12 bytes) that go in msgAuthenticationParameters.
 */
abstract class SnmpHmac {
    static final int MAC_LENGTH = 12;
    private final String algorithm;

    protected SnmpHmac(String algorithm) {
        this.algorithm = algorithm;
    }

    byte[] hmac(byte[] key, byte[] msg) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return Arrays.copyOf(mac.doFinal(msg), MAC_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }
}
