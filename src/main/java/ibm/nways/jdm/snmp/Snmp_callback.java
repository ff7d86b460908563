package ibm.nways.jdm.snmp;

/**
 * Receives the responses of requests sent asynchronously through an SnmpSession.
 */
public interface Snmp_callback {

    /**
     * Called once per request with its response, or with a PDU whose error status tells why
     * none came (100 timeout, 101 send error, 102 session closed, 103 decode error).
     *
     * @param reqId        the id the request was sent with
     * @param response_pdu the response
     * @param session      the session the request was sent through
     * @param callbackData the object given with the request
     */
    void handle_response(int reqId, SnmpMetaPDU response_pdu, SnmpSession session, Object callbackData);
}
