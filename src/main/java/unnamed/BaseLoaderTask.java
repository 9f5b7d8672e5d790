/*
 * AsyncTask base that sets the worker thread's priority before running the subclass's background
 * work.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Process;

// An AsyncTask whose background work runs at the given thread priority
public abstract class BaseLoaderTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final int priority;

    public BaseLoaderTask(int priority) {
        this.priority = priority;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        // doInBackground is final, so every subclass's work runs only after this priority is
        // applied.
        Process.setThreadPriority(priority);
        return runInBackground(params);
    }

    protected abstract Result runInBackground(Params... params);
}
