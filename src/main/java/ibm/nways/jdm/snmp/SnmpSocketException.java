package ibm.nways.jdm.snmp;

import java.io.IOException;

/**
 * Thrown when the SNMP API or one of its sockets cannot be used.
 */
public class SnmpSocketException extends IOException {

    public SnmpSocketException(String message) {
        super(message);
    }
}
