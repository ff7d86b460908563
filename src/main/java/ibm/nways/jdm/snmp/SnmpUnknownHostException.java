package ibm.nways.jdm.snmp;

import java.net.UnknownHostException;

/**
 * Thrown when the address of an agent or trap destination cannot be resolved.
 */
public class SnmpUnknownHostException extends UnknownHostException {

    public SnmpUnknownHostException() {
        super();
    }

    public SnmpUnknownHostException(String host) {
        super(host);
    }
}
