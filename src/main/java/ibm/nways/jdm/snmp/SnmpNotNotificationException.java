package ibm.nways.jdm.snmp;

/**
 * Thrown when notification fields are asked of a PDU that is not a valid trap or inform.
 */
public class SnmpNotNotificationException extends Exception {

    public SnmpNotNotificationException(String message) {
        super(message);
    }
}
