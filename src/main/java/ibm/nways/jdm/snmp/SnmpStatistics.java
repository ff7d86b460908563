package ibm.nways.jdm.snmp;

/**
 * Counts the traffic of a session, or of the whole API: requests sent, responses received
 * (a timeout counts as a response with no bindings), retries and timeouts, the bindings carried
 * each way and the round trip times.
 */
public class SnmpStatistics {

    private long sends;
    private long receives;
    private long retries;
    private long timeouts;
    private long varBindsSent;
    private long varBindsReceived;
    private long totalRoundTripTime;

    public synchronized void incrSends(int varBinds) {
        sends++;
        varBindsSent += varBinds;
    }

    public synchronized void incrReceives(int roundTripTime, int varBinds) {
        receives++;
        varBindsReceived += varBinds;
        totalRoundTripTime += roundTripTime;
    }

    public synchronized void incrRetries() {
        retries++;
    }

    public synchronized void incrTimeouts() {
        timeouts++;
    }

    public synchronized long getSends() {
        return sends;
    }

    public synchronized long getReceives() {
        return receives;
    }

    public synchronized long getRetries() {
        return retries;
    }

    public synchronized long getTimeouts() {
        return timeouts;
    }

    public synchronized long getVarBindsSent() {
        return varBindsSent;
    }

    public synchronized long getVarBindsReceived() {
        return varBindsReceived;
    }

    /**
     * Returns the mean round trip time in milliseconds, 0 before anything was received.
     */
    public synchronized long getAverageRoundTripTime() {
        return receives == 0 ? 0 : totalRoundTripTime / receives;
    }
}
