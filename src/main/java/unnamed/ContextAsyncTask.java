/*
 * AsyncTask base that holds its Context only weakly and forwards onPostExecute, on the UI thread,
 * to the overridable onTaskFinished.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

// An AsyncTask holding its Context weakly; onTaskFinished runs on the UI thread
public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final WeakReference<Context> contextRef;

    public ContextAsyncTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public Context getContext() {
        // Returns null once the Context has been collected, so both background and finish code
        // must check it.
        return contextRef.get();
    }

    @Override
    protected void onPostExecute(Result result) {
        onTaskFinished(result);
    }

    protected void onTaskFinished(Result result) {
    }
}
