package net.brivonor.dial.fragment.contact_async_thead_pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A LinkedBlockingQueue for a ThreadPoolExecutor that refuses an offer while no pool
 * thread is free for it, so the executor starts a new thread instead of queueing the task.
 */
@SuppressWarnings({"serial", "NullableProblems"})
public class ScalingQueue<T> extends LinkedBlockingQueue<T> {
    private static final long serialVersionUID = 2868771663367097439L;

    public ScalingQueue() {
    }

    public ScalingQueue(int capacity) {
        super(capacity);
    }

    /**
     * The executor this Queue belongs to
     */
    private ThreadPoolExecutor executor;

    /**
     * @param executor the executor to set
     */
    public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Inserts the specified element at the tail of this queue if there is at
     * least one available thread to run the current task. If all pool
     * threads are actively busy, it rejects the offer.
     *
     * @param o the element to add
     * @return {@code true} if it was possible to add the element to
     * this queue, else {@code false}
     * @see ThreadPoolExecutor#execute(Runnable)
     */
    @Override
    public boolean offer(T o) {
        // Counts queued tasks as busy too. With pool size 4, 3 active and 0 queued gives 3 < 4, so
        // the task is queued. With 1 queued it gives 4, so the offer is refused and the executor
        // adds a thread, up to its maximum. The executor must be set before the first offer.
        int allWorkingThreads = executor.getActiveCount() + super.size();
        return allWorkingThreads < executor.getPoolSize() && super.offer(o);
    }
}
