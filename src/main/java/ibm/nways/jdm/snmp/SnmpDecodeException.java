package ibm.nways.jdm.snmp;

/**
 * Thrown when received data is not a well formed SNMP message.
 */
public class SnmpDecodeException extends Exception {

    public SnmpDecodeException(String message) {
        super(message);
    }
}
