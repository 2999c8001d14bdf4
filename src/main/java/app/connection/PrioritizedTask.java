/*
 * Wraps a Runnable with an integer priority so a PriorityBlockingQueue can order it.
 */
package app.connection;

import java.util.concurrent.atomic.AtomicLong;

public final class PrioritizedTask implements Comparable<PrioritizedTask>, Runnable {
    private static final AtomicLong SUBMITTED = new AtomicLong();
    public final Runnable task;
    public final int priority;
    /** Submission order, which keeps tasks of equal priority first in, first out. */
    public final long order = SUBMITTED.getAndIncrement();

    public PrioritizedTask(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public final int compareTo(PrioritizedTask other) {
        // Ascending order: a queued task with priority 5 is taken before one with priority 10,
        // and of two with priority 5 the one submitted first.
        int byPriority = Integer.compare(this.priority, other.priority);
        return byPriority != 0 ? byPriority : Long.compare(this.order, other.order);
    }

    @Override
    public final void run() {
        task.run();
    }
}
