package ibm.nways.jdm.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Category;

/**
 * Wakes up Wakeable objects after a delay. One daemon thread keeps the time; a wake-up runs on
 * a thread of a pool unless its Timer was marked able to run on the timer thread.
 */
public class TimerService {

    static final Category LOG = Category.getInstance(TimerService.class.getName());

    private static final java.util.Timer timer = new java.util.Timer("TimerService", true);

    /** Runs the wake-ups that may not run on the timer thread. */
    static final ExecutorService wakers = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TimerService wake-up");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Calls <code>target.wakeUp(cookie)</code> once <code>ms</code> milliseconds have passed.
     * @return the handle that cancels the wake-up
     */
    public static Timer scheduleWakeUp(int ms, Wakeable target, Object cookie) {
        Timer t = new Timer(target, cookie);
        timer.schedule(t, Math.max(ms, 0));
        return t;
    }

    /** Calls <code>target.wakeUp(null)</code> once <code>ms</code> milliseconds have passed. */
    public static Timer scheduleWakeUp(int ms, Wakeable target) {
        return scheduleWakeUp(ms, target, null);
    }

    /** Cancels a wake-up that has not run yet; null is ignored. */
    public static void cancelWakeUp(Timer t) {
        if (t != null) {
            t.cancelled = true;
            t.cancel();
        }
    }
}
