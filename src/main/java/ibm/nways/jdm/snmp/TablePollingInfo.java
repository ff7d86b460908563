package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * The rows of a TablePoller. Its TableWalker fits rowCookie, newValues and oldValues to the rows
 * after each walk and sets anyChanges so that the driver builds its requests anew.
 */
class TablePollingInfo extends AbstractPollingInfo {

    TableWalker walker;
    boolean removed;
    boolean anyChanges;
    /** The instance of each row, as an OID. */
    Vector rowCookie = new Vector();
    /** One Serializable[] per row, one value per column. */
    Vector newValues = new Vector();
    Vector oldValues = new Vector();

    TablePollingInfo(TablePoller poller, Object cookie, TableWalker walker) {
        super(poller, cookie);
        this.walker = walker;
    }
}
