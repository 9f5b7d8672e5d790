/*
 * Shared executors for background work. Every thread, whether newThreadExecutor starts it directly
 * or either bounded pool creates it, comes from one factory that names it Executors #n with a
 * counter shared by all three.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPools {

    private static final RejectedExecutionHandler rejectionHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Executors #" + threadCounter.getAndIncrement());
        }
    };

    public static final Executor newThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            threadFactory.newThread(command).start();
        }
    };

    /**
     * Keeps 2 core threads and queues up to 20 tasks. A third and fourth thread start only once
     * the queue is full, and these extra threads end as soon as they are idle. With 4 running and
     * 20 queued, the next task evicts the oldest queued one.
     */
    static final Executor poolExecutor = new ThreadPoolExecutor(
            2, 4, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20),
            threadFactory, rejectionHandler);

    static final Executor secondaryPoolExecutor = new ThreadPoolExecutor(
            2, 4, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20),
            threadFactory, rejectionHandler);

}
