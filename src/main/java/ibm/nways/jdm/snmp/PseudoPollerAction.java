package ibm.nways.jdm.snmp;

/**
 * Told of the end of each polling round of a PseudoPoller's interval.
 */
public interface PseudoPollerAction {

    /**
     * @param cookie what the poller was added with
     * @param time   when the round ended, in milliseconds
     */
    void intervalCompleted(Object cookie, long time);
}
