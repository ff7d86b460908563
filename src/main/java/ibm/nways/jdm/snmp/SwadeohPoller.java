package ibm.nways.jdm.snmp;

/**
 * A PseudoPoller that, before each call of its action, gets the timing (milliseconds since the
 * epoch) and the counts of the round just ended.
 */
public class SwadeohPoller extends PseudoPoller {

    public long scheduledStartTime;
    public long actualStartTime;
    public long pdusBuiltTime;
    public long pdusReceivedTime;
    public long dataExtractedTime;
    public long secondRoundTime;
    public long pollersDoneTime;
    public long pseudosDoneTime;
    public int numOIDs;
    public int numPDUs;
    public int numDeviants;

    public SwadeohPoller(int interval, PseudoPollerAction action) {
        super(interval, action);
    }
}
