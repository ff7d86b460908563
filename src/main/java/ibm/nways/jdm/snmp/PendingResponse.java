package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Queue;
import ibm.nways.jdm.common.Timer;

import java.net.DatagramPacket;

/**
 * A request sent through the SnmpSocket that waits for its response: what is needed to send it
 * again on a timeout and to hand the response to the requester.
 */
class PendingResponse {

    SnmpSession session;
    /** id the request is correlated by (request id, or message id for SNMPv3) */
    int reqID;
    /** retries left */
    int retries;
    /** current timeout in ms; doubled on each retry */
    int timeout;
    DatagramPacket pack;
    int correlator;
    Queue queue;
    Snmp_callback cb;
    Object client;
    /** the timeout wake-up scheduled for the request */
    Timer timer;
    /** time the request was built and sent, for the round trip time */
    long sendTime;

    PendingResponse(SnmpSession session, int reqID, int retries, int timeout, DatagramPacket pack,
                    int correlator, Queue queue, Snmp_callback cb, Object client) {
        this.session = session;
        this.reqID = reqID;
        this.retries = retries;
        this.timeout = timeout;
        this.pack = pack;
        this.correlator = correlator;
        this.queue = queue;
        this.cb = cb;
        this.client = client;
        sendTime = System.currentTimeMillis();
    }

    /**
     * Delivers the response to the requester: into its queue when it gave one, else to its
     * callback.
     */
    void handleResponse(SnmpPDU response) {
        if (queue != null) {
            queue.enqueue(response);
        } else if (cb != null) {
            cb.handle_response(reqID, response, session, client);
        }
    }
}
