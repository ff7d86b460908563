package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.EndOfMibView;
import ibm.nways.jdm.common.OID;

import java.io.Serializable;
import java.util.Vector;

/**
 * Finds the rows of a table for the TablePollers of a PollingDriver that poll it with the same
 * index: it walks the first column by get-next and keeps the instance OIDs found in rows. A walk
 * runs on a thread of its own, since walkTheTable is called from the driver's response handling,
 * which may run on the socket's receive thread where a synchronous send would wait forever. New
 * rows are taken in only while the driver is not polling (polling is false), so that rows stays as
 * the driver's requests were built for the whole round.
 */
class TableWalker implements Runnable {

    OID tableoid;
    int[] index;
    /** The first-column instance OID of each row. */
    Vector rows = new Vector();
    /** The TablePollingInfos fed by this walker. */
    Vector pollers = new Vector();
    /** Set by the driver during a round; the driver clears it and notifies this walker after it. */
    boolean polling;
    /** Set by the driver when the rows it polled do not match the table any more. */
    boolean rescan;
    private OID start;
    private SnmpSession session;
    private boolean walking;
    private boolean done;

    /**
     * @param table       the table OID
     * @param firstColumn the column walked for the rows
     * @param index       the leading instance components of the rows, or null
     * @param interval    the interval of the driver that polls the rows; the walk does not need it
     * @param driver      that driver; the walk does not need it either
     * @param session     the session the walk goes through
     */
    TableWalker(OID table, OID firstColumn, int[] index, int interval, PollingDriver driver, SnmpSession session) {
        this.tableoid = table;
        this.index = index;
        this.start = firstColumn.concatenate(index);
        this.session = session;
    }

    /** True once a walk has ended, so that rows can be polled. */
    synchronized boolean doneOnce() {
        return done;
    }

    /** Adds a poller's info, fitted to the rows known; the first one starts the first walk. */
    synchronized void addPoller(TablePollingInfo info) {
        pollers.addElement(info);
        fit(info, rows, instances());
        if (!done) {
            walkTheTable();
        }
    }

    synchronized void removePoller(TablePollingInfo info) {
        pollers.removeElement(info);
    }

    /** Starts a walk on a thread of its own unless one is running; returns at once. */
    synchronized void walkTheTable() {
        if (!walking) {
            walking = true;
            Thread t = new Thread(this, "TableWalker " + tableoid);
            t.setDaemon(true);
            t.start();
        }
    }

    public void run() {
        int max = 0;
        synchronized (this) {
            for (int i = 0; i < pollers.size(); i++) {
                max = Math.max(max, ((TablePoller) ((TablePollingInfo) pollers.elementAt(i)).poller).getMaxRows());
            }
        }
        // The walk ends at the end of the column (or of the index), at an error or a timeout, or
        // after the most rows a poller polls.
        Vector found = new Vector();
        OID oid = start;
        while (found.size() < max) {
            SnmpPDU request = session.makePDU();
            request.operation = SnmpPDU.GETNEXT;
            request.addVarBind(oid);
            SnmpPDU resp = session.send(request);
            if (resp.errorStatus != SnmpPDU.NOERROR) {
                break;
            }
            SnmpVarBind vb = resp.varBindAt(0);
            oid = vb.get_oid();
            if (!oid.startsWith(start) || vb.get_value() instanceof EndOfMibView) {
                break;
            }
            found.addElement(oid);
        }
        synchronized (this) {
            while (polling) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // nothing interrupts a walker; go on waiting for the round to end
                }
            }
            Vector before = rows;
            rows = found;
            Vector insts = instances();
            for (int i = pollers.size() - 1; i >= 0; i--) {
                TablePollingInfo info = (TablePollingInfo) pollers.elementAt(i);
                // A poller removed while the driver was polling is dropped here.
                if (info.removed) {
                    pollers.removeElementAt(i);
                } else {
                    fit(info, before, insts);
                }
            }
            done = true;
            walking = false;
        }
    }

    /** The instance of each row: its OID past the first column. */
    private Vector instances() {
        Vector insts = new Vector();
        int len = start.value.length - (index == null ? 0 : index.length);
        for (int i = 0; i < rows.size(); i++) {
            OID row = (OID) rows.elementAt(i);
            int[] inst = new int[row.value.length - len];
            System.arraycopy(row.value, len, inst, 0, inst.length);
            insts.addElement(new OID(inst, true));
        }
        return insts;
    }

    /**
     * Gives the info one value array per row, keeping the arrays of rows it had before, and marks
     * it changed.
     */
    private void fit(TablePollingInfo info, Vector before, Vector insts) {
        int columns = ((TablePoller) info.poller).oids.length;
        Vector newValues = new Vector();
        Vector oldValues = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            int oldIndex = before.indexOf(rows.elementAt(i));
            boolean kept = oldIndex >= 0 && oldIndex < info.newValues.size();
            newValues.addElement(kept ? info.newValues.elementAt(oldIndex) : new Serializable[columns]);
            oldValues.addElement(kept ? info.oldValues.elementAt(oldIndex) : new Serializable[columns]);
        }
        info.rowCookie = insts;
        info.newValues = newValues;
        info.oldValues = oldValues;
        info.anyChanges = true;
    }
}
