package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * Answers a request whose response the agent found too big, so that the requester still gets
 * exactly one response. A GET or GETNEXT of several bindings is sent again as two requests, one
 * per half of its bindings, and the two responses are joined into one; a half that is still too
 * big is split again the same way. Any other request is answered with the tooBig error. It runs
 * on SnmpAPI.threadpool, since it waits for the responses of the halves.
 */
class toobighandler implements Runnable {

    private PendingResponse pending;

    toobighandler(PendingResponse pending) {
        this.pending = pending;
    }

    public void run() {
        // the socket hands the tooBig answer over uncounted
        int roundTripTime = (int) (System.currentTimeMillis() - pending.sendTime);
        pending.session.stats.incrReceives(roundTripTime, 0);
        SnmpAPI.getSnmpStats().incrReceives(roundTripTime, 0);
        SnmpPDU request = decodeRequest();
        SnmpPDU response;
        int count = request == null ? 0 : request.varBindListSize();
        if (count < 2 || request.operation > SnmpPDU.GETNEXT) {
            response = request != null ? request : pending.session.makePDU();
            response.errorStatus = SnmpPDU.TOOBIG;
            response.errorIndex = 0;
        } else {
            int half = count / 2;
            SnmpPDU second = decodeRequest();
            request.set_vblist(new Vector(request.get_vblist().subList(0, half)));
            second.set_vblist(new Vector(second.get_vblist().subList(half, count)));
            response = pending.session.send(request);
            if (response.errorStatus == SnmpPDU.NOERROR) {
                // an error in the second half is blamed on its binding within the whole request
                SnmpPDU rest = pending.session.send(second);
                response.errorStatus = rest.errorStatus;
                response.errorIndex = rest.errorIndex == 0 ? 0 : rest.errorIndex + half;
                response.get_vblist().addAll(rest.get_vblist());
            }
        }
        response.operation = SnmpPDU.RESPONSE;
        response.requestId = pending.reqID;
        response.correlator = pending.correlator;
        pending.handleResponse(response);
    }

    /**
     * Decodes the request again from the packet it was sent as. SNMPv3 requests are not taken
     * apart, since their scoped PDU may be encrypted.
     */
    private SnmpPDU decodeRequest() {
        byte[] data = pending.pack.getData();
        int length = pending.pack.getLength();
        try {
            switch (data[1 + SnmpBERlength.size(data, 1) + 2]) {
            case 0:
                return new SnmpPDU(data, length);
            case 1:
                return new SnmpV2PDU(data, length);
            default:
                return null;
            }
        } catch (SnmpDecodeException e) {
            return null;
        }
    }
}
