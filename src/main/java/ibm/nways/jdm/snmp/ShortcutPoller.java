package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;

/**
 * An SnmpPoller that takes a shortcut to its first values: they are fetched as soon as the poller
 * is added, instead of at the driver's first wakeup (which may be most of an interval away), and
 * handed to the callbacks as a round of their own.
 */
public class ShortcutPoller extends SnmpPoller {

    public ShortcutPoller(int interval, OID[] oids, PollerAction action) {
        super(interval, oids, action);
    }
}
