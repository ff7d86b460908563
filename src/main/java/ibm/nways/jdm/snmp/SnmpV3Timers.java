package ibm.nways.jdm.snmp;

/**
 * An SNMP engine's clock (RFC 3414, 2.2): snmpEngineBoots and snmpEngineTime. The time
 * given is the engine's at construction and goes on counting seconds from then.
 */
class SnmpV3Timers {
    /** Seconds a message's time may differ from the engine's (RFC 3414, 2.2.3). */
    static final int TIME_WINDOW = 150;
    /** This engine's own clock: booted when the API is loaded (the boot count is not kept). */
    private static final SnmpV3Timers local = new SnmpV3Timers(1, 0);

    private int boots;
    private int time;
    private long stamp;

    SnmpV3Timers(int boots, int time) {
        set(boots, time);
    }

    private void set(int boots, int time) {
        this.boots = boots;
        this.time = time;
        stamp = System.currentTimeMillis();
    }

    synchronized int getEngineBoots() {
        return boots;
    }

    synchronized int getEngineTime() {
        return time + (int) ((System.currentTimeMillis() - stamp) / 1000);
    }

    /** Whether these message timers are in this (authoritative) engine's window (3.2.7a). */
    boolean isInWindow() {
        return getEngineBoots() == local.getEngineBoots()
                && Math.abs(getEngineTime() - local.getEngineTime()) <= TIME_WINDOW;
    }

    /**
     * Whether these message timers, received from an authoritative engine, are in the window
     * of <code>src</code>, the clock kept for that engine (3.2.7b). Newer timers first bring
     * <code>src</code> up to date.
     */
    boolean isInWindow(SnmpV3Timers src) {
        int b = getEngineBoots();
        int t = getEngineTime();
        synchronized (src) {
            if (b > src.boots || (b == src.boots && t > src.getEngineTime())) {
                src.set(b, t);
            }
            return b == src.boots && t >= src.getEngineTime() - TIME_WINDOW;
        }
    }

    public String toString() {
        return "boots=" + getEngineBoots() + " time=" + getEngineTime();
    }
}
