package ibm.nways.jdm.snmp;

/**
 * Decides whether an SnmpPoller's action is called for a round.
 */
public interface PollerFilter {

    /**
     * Takes the arguments of {@link PollerPrefilter#preHandle}.
     * @return true to call the action
     */
    boolean evaluate(Object cookie, Object[] newValues, Object[] oldValues, long time);
}
