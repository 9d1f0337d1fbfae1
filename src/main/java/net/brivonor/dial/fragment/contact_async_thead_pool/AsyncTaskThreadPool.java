package net.brivonor.dial.fragment.contact_async_thead_pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that grows from minThreads up to maxThreads before it queues tasks, and can cancel
 * every task it was given.
 */
public class AsyncTaskThreadPool {

    private final ThreadPoolExecutor executor;
    private final Set<AsyncTaskEx<?, ?, ?>> tasks = Collections.newSetFromMap(new WeakHashMap<>());

    public AsyncTaskThreadPool(int minThreads, int maxThreads, int keepAliveSecs) {
        ScalingQueue<Runnable> queue = new ScalingQueue<>();
        // ScalingQueue refuses a task while every thread is busy; at maxThreads it is queued anyway.
        executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveSecs, TimeUnit.SECONDS, queue,
                (r, e) -> {
                    try {
                        e.getQueue().put(r);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                });
        queue.setThreadPoolExecutor(executor);
    }

    public void executeAsyncTask(AsyncTaskEx<Void, ?, ?> task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        task.executeOnExecutor(executor, new Void[0]);
    }

    public void cancelAllTasks(boolean mayInterruptIfRunning) {
        ArrayList<AsyncTaskEx<?, ?, ?>> all;
        synchronized (tasks) {
            all = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (AsyncTaskEx<?, ?, ?> task : all) task.cancel(mayInterruptIfRunning);
    }
}
