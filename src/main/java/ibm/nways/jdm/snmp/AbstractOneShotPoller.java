package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;

/**
 * Gets some OIDs once, on a thread of its own (SnmpSession.addOneShotPoller runs it on the one-shot
 * thread pool), and hands the agent's response to handle_poll_response, which the caller writes.
 */
public abstract class AbstractOneShotPoller implements Runnable {

    protected SnmpSession session;
    protected OID[] oids;

    protected AbstractOneShotPoller(SnmpSession session, OID[] oids) {
        this.session = session;
        this.oids = oids;
    }

    public void run() {
        SnmpPDU request = session.makePDU();
        request.operation = SnmpPDU.GET;
        for (int i = 0; i < oids.length; i++) {
            request.addVarBind(oids[i]);
        }
        handle_poll_response(session.send(request));
    }

    /**
     * Called with the response to the get: its errorStatus is 100 when the agent did not answer
     * and 102 when the session was closed meanwhile.
     */
    protected abstract void handle_poll_response(SnmpPDU response);
}
