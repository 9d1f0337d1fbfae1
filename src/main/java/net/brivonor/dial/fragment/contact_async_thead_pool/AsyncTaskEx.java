package net.brivonor.dial.fragment.contact_async_thead_pool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A cancellable background task run on an AsyncTaskThreadPool: doInBackground runs on a pool
 * thread, then onPostExecute runs on the main thread unless the task was cancelled.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled = false;
    private Future<?> future;

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Future<?> f = future;
        return f == null || f.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    final void executeOnExecutor(ExecutorService executor, final Params... params) {
        future = executor.submit(() -> {
            if (cancelled) return;
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                if (!cancelled) onPostExecute(result);
            });
        });
    }
}
