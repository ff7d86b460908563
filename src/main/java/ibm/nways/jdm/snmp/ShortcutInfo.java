package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.SingleInstanceFactory;

import org.apache.log4j.Category;

/**
 * The values of a ShortcutPoller. Made when the poller is added, it fetches the first values at
 * once through the session, by get-next from just before each OID as the driver polls, and hands
 * them to the poller's callbacks; the driver's rounds follow as for any SnmpPoller.
 */
class ShortcutInfo extends PollingInfo implements Snmp_callback {

    static final Category log = Category.getInstance(ShortcutInfo.class.getName());

    ShortcutInfo(ShortcutPoller poller, Object cookie, SnmpSession session) {
        super(poller, cookie);
        SnmpPDU request = session.makePDU();
        request.operation = SnmpPDU.GETNEXT;
        for (int i = 0; i < poller.oids.length; i++) {
            request.addVarBind(SnmpMetaPDU.getPreviousOID(poller.oids[i]));
        }
        session.send(request, this, null);
    }

    public void handle_response(int reqid, SnmpMetaPDU rsp, SnmpSession sess, Object callbackData) {
        SnmpPDU resp = (SnmpPDU) rsp;
        SnmpPoller sP = (SnmpPoller) poller;
        boolean timedOut = resp.errorStatus == SnmpPDU.TIMEOUT || resp.errorStatus == SnmpPDU.SESSIONWHACKED;
        Object missing = SingleInstanceFactory.getInstance(timedOut ? "ibm.nways.jdm.common.Timeout"
                                                                    : "ibm.nways.jdm.common.NotSupported");
        for (int j = 0; j < sP.oids.length; j++) {
            // Only a get-next that lands on the polled OID itself gives its value.
            SnmpVarBind vb = (resp.errorStatus == SnmpPDU.NOERROR) ? resp.varBindAt(j) : null;
            newValues[j] = (vb != null && sP.oids[j].equals(vb.get_oid())) ? vb.get_value() : missing;
        }
        long now = System.currentTimeMillis();
        try {
            if (sP.prefilter != null) {
                sP.prefilter.preHandle(cookie, newValues, oldValues, now);
            }
            if ((sP.filter == null || sP.filter.evaluate(cookie, newValues, oldValues, now)) && sP.action != null) {
                sP.action.handle(cookie, newValues, oldValues, now);
            }
        } catch (Exception e) {
            log.error("Recovered from the following exception:" + e, e);
        }
    }
}
