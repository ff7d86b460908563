package ibm.nways.jdm.snmp;

/**
 * The values of an SnmpPoller: one per OID, this round's and the previous round's.
 */
class PollingInfo extends AbstractPollingInfo {

    Object[] newValues;
    Object[] oldValues;

    PollingInfo(SnmpPoller poller, Object cookie) {
        super(poller, cookie);
        newValues = new Object[poller.oids.length];
        oldValues = new Object[poller.oids.length];
    }
}
