package ibm.nways.jdm.snmp;

/**
 * Receives the values of an SnmpPoller each round its filter lets through.
 */
public interface PollerAction {

    /**
     * Takes the arguments of {@link PollerPrefilter#preHandle}.
     */
    void handle(Object cookie, Object[] newValues, Object[] oldValues, long time);
}
