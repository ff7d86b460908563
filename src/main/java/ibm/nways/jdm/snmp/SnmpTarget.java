package ibm.nways.jdm.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Something SNMP messages are sent to: the base of request and trap sessions.
 */
public class SnmpTarget {

    /**
     * True when a request may be sent again as the packet it was first encoded to.
     */
    protected boolean canReplayMessages;
    protected InetAddress destination;
    protected int port;

    protected SnmpTarget() {
    }

    /**
     * A target at the given host and port.
     *
     * @exception SnmpUnknownHostException if the host cannot be resolved
     */
    protected SnmpTarget(String ip, int port) throws SnmpUnknownHostException {
        try {
            destination = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new SnmpUnknownHostException(ip);
        }
        this.port = port;
    }
}
