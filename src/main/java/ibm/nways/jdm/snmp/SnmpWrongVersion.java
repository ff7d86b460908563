package ibm.nways.jdm.snmp;

/**
 * Thrown when a message carries an SNMP version its decoder does not handle.
 */
public class SnmpWrongVersion extends SnmpDecodeException {

    public SnmpWrongVersion(String message) {
        super(message);
    }
}
