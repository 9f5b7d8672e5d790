package unnamed;

import android.os.Process;

/**
 * A thread that applies the given Android thread priority to itself before doing its work.
 */
public abstract class PriorityWorker extends Thread {
    /**
     * The associated priority of the thread.
     */
    private final int priority;

    /**
     * A flag indicating whether the task has finished.
     */
    private volatile boolean finished = false;

    /**
     * A flag indicating whether the task has been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructor.
     *
     * @see Process#THREAD_PRIORITY_DEFAULT
     * @see Process#THREAD_PRIORITY_BACKGROUND
     * @see Process#THREAD_PRIORITY_MORE_FAVORABLE
     * @see Process#THREAD_PRIORITY_LESS_FAVORABLE
     * @see Process#THREAD_PRIORITY_FOREGROUND
     * @see Process#THREAD_PRIORITY_DISPLAY
     * @see Process#THREAD_PRIORITY_URGENT_DISPLAY
     * @see Process#THREAD_PRIORITY_AUDIO
     * @see Process#THREAD_PRIORITY_URGENT_AUDIO
     */
    public PriorityWorker(final int threadPriority) {
        super();
        this.priority = threadPriority;
    }

    /**
     * A flag indicating whether the task has been cancelled.
     *
     * @return
     * true if the task has been cancelled, false otherwise
     */
    public final boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * A flag indicating whether the task has been finished.
     *
     * @return
     * true if the task has been finished, false otherwise
     */
    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Marks this task as cancelled; the work itself is not interrupted.
     */
    public final void cancel() {
        // Only sets the flag; doWork keeps running unless it polls isCancelled itself.
        this.cancelled = true;
    }

    @Override
    public final void run() {
        // Process.setThreadPriority(int) changes the calling thread, so it must run here on the
        // worker, not in the constructor.
        Process.setThreadPriority(this.priority);
        doWork();
        // Reached only if doWork returns normally. An exception leaves finished false.
        this.finished = true;
    }

    /**
     * The work executed on this thread at the configured priority.
     */
    public abstract void doWork();

}
