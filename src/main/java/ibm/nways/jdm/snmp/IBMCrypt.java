package ibm.nways.jdm.snmp;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Random bytes and DES-CBC for USM privacy. The cipher itself is the JDK's (javax.crypto).
 */
class IBMCrypt {
    private static final SecureRandom rand = new SecureRandom();

    /** Fills <code>len</code> bytes of <code>buf</code> from <code>off</code> with random bytes. */
    static void random(byte[] buf, int off, int len) {
        byte[] r = new byte[len];
        rand.nextBytes(r);
        System.arraycopy(r, 0, buf, off, len);
    }

    /**
     * The key for {@link #des}: the <code>len</code> key bytes from <code>off</code>, one per
     * int. The JDK cipher derives its round keys for the direction <code>des</code> is given,
     * so the key is the same for either direction.
     */
    static int[] desKey(boolean encrypt, byte[] key, int off, int len) {
        int[] sched = new int[len];
        for (int i = 0; i < len; i++) {
            sched[i] = key[off + i] & 0xff;
        }
        return sched;
    }

    /**
     * DES-CBC of <code>len</code> bytes (a multiple of 8) of <code>in</code> from
     * <code>inOff</code> into <code>out</code> from <code>outOff</code>; the two may overlap.
     */
    static void des(boolean encrypt, int[] sched, byte[] iv,
            byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
        byte[] key = new byte[sched.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) sched[i];
        }
        Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
        c.doFinal(in, inOff, len, out, outOff);
    }
}
