package ibm.nways.jdm.snmp;

import java.io.Serializable;

/**
 * Something a session polls each interval. Pollers are added to a session, which hands them to the
 * PollingDriver for their interval; they cross RMI through the SnmpService, so they are
 * Serializable, and so must be the callbacks they hold.
 */
public abstract class AbstractSnmpPoller implements Serializable {

    public PollingInterval interval;

    /**
     * @param interval the polling interval in milliseconds
     */
    protected AbstractSnmpPoller(int interval) {
        this.interval = new PollingInterval(interval);
    }
}
