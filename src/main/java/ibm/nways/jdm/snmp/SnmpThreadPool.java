package ibm.nways.jdm.snmp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs on daemon worker threads. Idle workers are reused; a new one is started whenever
 * all are busy, since jobs may send and wait for their responses.
 */
class SnmpThreadPool {

    private final ExecutorService workers;

    SnmpThreadPool(String name) {
        workers = Executors.newCachedThreadPool(job -> {
            Thread worker = new Thread(job, name);
            worker.setDaemon(true);
            return worker;
        });
    }

    void run(Runnable job) {
        workers.execute(job);
    }
}
