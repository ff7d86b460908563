package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * Decides whether a TablePoller's action is called for a round.
 */
public interface TablePollerFilter {

    /**
     * Takes the arguments of {@link TablePollerPrefilter#preHandle}.
     * @return true to call the action
     */
    boolean evaluate(Object cookie, Vector rowCookie, Vector newValues, Vector oldValues, long time);
}
