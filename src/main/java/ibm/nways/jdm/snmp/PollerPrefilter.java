package ibm.nways.jdm.snmp;

/**
 * Called with every round's values of an SnmpPoller, before its filter.
 */
public interface PollerPrefilter {

    /**
     * @param cookie    what the poller was added with
     * @param newValues this round's value of each OID of the poller
     * @param oldValues the previous round's values, when the poller keeps them
     * @param time      when the round's responses were all in, in milliseconds
     */
    void preHandle(Object cookie, Object[] newValues, Object[] oldValues, long time);
}
