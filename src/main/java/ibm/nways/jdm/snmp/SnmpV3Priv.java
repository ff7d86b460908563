package ibm.nways.jdm.snmp;

/**
 * A USM privacy protocol: encrypts and decrypts, in place, the <code>len</code> bytes of a
 * message buffer from its <code>index</code>, with the keys of the message's user.
 */
abstract class SnmpV3Priv {
    abstract void encrypt(SnmpV3SecParams mt, SnmpMsgBuffer msg) throws Exception;

    abstract void decrypt(SnmpV3SecParams mt, SnmpMsgBuffer msg) throws Exception;
}
