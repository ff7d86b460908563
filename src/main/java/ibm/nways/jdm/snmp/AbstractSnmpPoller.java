package ibm.nways.jdm.snmp;

import java.io.Serializable;
import java.util.UUID;

/**
 * Something a session polls each interval. Pollers are added to a session, which hands them to the
 * PollingDriver for their interval; they cross RMI through the SnmpService, so they are
 * Serializable, and so must be the callbacks they hold. A poller equals only itself and its
 * serialized copies, so a copy handed to remove matches the copy that was added.
 */
public abstract class AbstractSnmpPoller implements Serializable {

    public PollingInterval interval;

    private final UUID id = UUID.randomUUID();

    /**
     * @param interval the polling interval in milliseconds
     */
    protected AbstractSnmpPoller(int interval) {
        this.interval = new PollingInterval(interval);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractSnmpPoller && id.equals(((AbstractSnmpPoller) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
