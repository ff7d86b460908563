package ibm.nways.jdm.common;

import java.util.TimerTask;

/**
 * Handle of one wake-up scheduled with the TimerService; give it to
 * {@link TimerService#cancelWakeUp(Timer)} to cancel the wake-up.
 */
public class Timer extends TimerTask {

    private final Wakeable target;
    private final Object cookie;
    private volatile boolean canRunOnTimerThread;
    volatile boolean cancelled;

    Timer(Wakeable target, Object cookie) {
        this.target = target;
        this.cookie = cookie;
    }

    /**
     * Lets the wake-up run on the timer thread itself. Only for a wake-up that returns at once:
     * all others run on another thread, so that one that sends and waits holds up no other timer.
     */
    public void setCanRunOnTimerThread() {
        canRunOnTimerThread = true;
    }

    /** Called by the timer thread when the delay has passed. */
    public void run() {
        if (canRunOnTimerThread)
            wake();
        else
            TimerService.wakers.execute(new Runnable() {
                public void run() {
                    wake();
                }
            });
    }

    private void wake() {
        try {
            if (!cancelled)
                target.wakeUp(cookie);
        } catch (Throwable e) {
            TimerService.LOG.error("Wake-up failed: " + e, e);
        }
    }
}
