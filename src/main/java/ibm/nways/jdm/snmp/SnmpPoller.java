package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;

/**
 * Polls MIB variables each interval. Every round the prefilter, when set, sees the values; the
 * action is then called unless the filter, when set, answers false. A variable the agent lacks
 * comes back as NotSupported, one that timed out as Timeout.
 */
public class SnmpPoller extends AbstractSnmpPoller {

    /** The instances polled, such as sysUpTime.0. */
    public OID[] oids;
    /** When set, the callbacks get the previous round's values as well. */
    public boolean keepOldValues;
    public PollerPrefilter prefilter;
    public PollerFilter filter;
    public PollerAction action;

    /**
     * @param interval the polling interval in milliseconds
     * @param oids     the instances to poll
     * @param action   receives the values; may be null
     */
    public SnmpPoller(int interval, OID[] oids, PollerAction action) {
        super(interval);
        this.oids = oids;
        this.action = action;
    }
}
