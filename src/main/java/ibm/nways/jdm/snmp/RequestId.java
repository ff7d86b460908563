package ibm.nways.jdm.snmp;

/**
 * Hands out the ids that requests are sent with. Requests take ids from 1 to 0x3fffffff and
 * polls from 0x40000000 to 0x7ffffffe, each wrapping within its own range, so a poll id never
 * meets a request id among the pending responses.
 */
class RequestId {

    private static final int RANGE = 0x3fffffff;
    private static int lastRequestId = 0;
    private static int lastPollId = 0;

    static synchronized int newRequestId() {
        lastRequestId = lastRequestId % RANGE + 1;
        return lastRequestId;
    }

    static synchronized int newPollId() {
        lastPollId = lastPollId % RANGE + 1;
        return RANGE + lastPollId;
    }
}
