/*
 * Core and maximum size are equal and the queue is unbounded, so extra tasks wait in the queue
 * instead of adding threads.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A fixed pool of that many worker threads, started as tasks come. */
public class WorkerPool extends ThreadPoolExecutor {

    public WorkerPool(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
