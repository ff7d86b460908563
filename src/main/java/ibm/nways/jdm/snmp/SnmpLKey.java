package ibm.nways.jdm.snmp;

/**
 * A key localised to an authoritative engine (RFC 3414, 2.6):
 * Kul = H(Ku | engineID | Ku), Ku being the user's password key.
 */
class SnmpLKey extends SnmpKey {

    SnmpLKey(SnmpKey key, byte[] engineId) {
        super(key.getAlgorithm(), localize(key, engineId));
    }

    private static byte[] localize(SnmpKey key, byte[] engineId) {
        SnmpDigest md = new SnmpDigest(key.getAlgorithm());
        md.update(key.getValue());
        md.update(engineId);
        md.update(key.getValue());
        return md.digest();
    }
}
