package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * Receives the rows of a TablePoller each round its filter lets through.
 */
public interface TablePollerAction {

    /**
     * Takes the arguments of {@link TablePollerPrefilter#preHandle}.
     */
    void handle(Object cookie, Vector rowCookie, Vector newValues, Vector oldValues, long time);
}
