package ibm.nways.jdm.common;

/**
 * An object that the TimerService wakes up when a scheduled delay has passed.
 */
public interface Wakeable {

    /**
     * Called once the delay has passed, with the cookie given to
     * {@link TimerService#scheduleWakeUp(int, Wakeable, Object)}.
     */
    void wakeUp(Object cookie);
}
