package ibm.nways.jdm.snmp;

/**
 * Thrown when a PDU cannot be turned into its BER encoding.
 */
public class SnmpEncodeException extends Exception {
}
