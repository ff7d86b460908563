package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * Called with every round's values of a TablePoller, before its filter.
 */
public interface TablePollerPrefilter {

    /**
     * @param cookie    what the poller was added with
     * @param rowCookie the instance (the OID after the column) of each row, as an OID
     * @param newValues one Serializable[] per row, holding this round's value of each column
     * @param oldValues one Serializable[] per row, the previous values when the poller keeps them
     * @param time      when the round's responses were all in, in milliseconds
     */
    void preHandle(Object cookie, Vector rowCookie, Vector newValues, Vector oldValues, long time);
}
