package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;

/**
 * Polls columns of a table each interval, one value per column for every row the table has. The
 * rows are found by a TableWalker that walks the first column; the table is walked again when rows
 * come or go, or when the caller sets <code>changed</code>.
 */
public class TablePoller extends AbstractSnmpPoller {

    /** The column OIDs (such as ifDescr, 1.3.6.1.2.1.2.2.1.2); oids[0] is walked for the rows. */
    public OID[] oids;
    /** The leading instance components of the rows polled; null for all rows. */
    public int[] index;
    /** When set, the callbacks get each row's previous values as well. */
    public boolean keepOldValues;
    /** Set it to have the table walked again after the next round; the driver clears it. */
    public boolean changed;
    public TablePollerPrefilter prefilter;
    public TablePollerFilter filter;
    public TablePollerAction action;
    private int maxRows;

    /**
     * @param interval the polling interval in milliseconds
     * @param columns  the columns to poll
     * @param index    the leading instance components of the rows polled, or null
     * @param maxRows  the most rows polled; Integer.MAX_VALUE for no limit
     * @param action   receives the rows; may be null
     */
    public TablePoller(int interval, OID[] columns, int[] index, int maxRows, TablePollerAction action) {
        super(interval);
        this.oids = columns;
        this.index = index;
        this.maxRows = maxRows;
        this.action = action;
    }

    public int getMaxRows() {
        return maxRows;
    }
}
