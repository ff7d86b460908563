package ibm.nways.jdm.snmp;

import java.io.Serializable;

/**
 * Chooses the notifications a listener gets; it travels to the receiver with the subscription.
 */
public interface NotificationFilter extends Serializable {

    boolean filter(SnmpMetaPDU pdu);
}
