package ibm.nways.jdm.snmp;

import java.io.Serializable;

/**
 * How often a poller is polled. A poller whose interval is changed here moves to the polling driver
 * for the new interval at that driver's next wakeup.
 */
public class PollingInterval implements Serializable {

    /** The polling interval in milliseconds. */
    public int interval;

    public PollingInterval(int interval) {
        this.interval = interval;
    }
}
