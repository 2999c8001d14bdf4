/*
 * Wraps a Runnable with an integer priority so a PriorityBlockingQueue can order it.
 */
package app.connection;

public final class PrioritizedTask implements Comparable<PrioritizedTask>, Runnable {
    public final Runnable task;
    public final int priority;

    public PrioritizedTask(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public final int compareTo(PrioritizedTask other) {
        // Ascending order: a queued task with priority 5 is taken before one with priority 10.
        return Integer.compare(this.priority, other.priority);
    }

    @Override
    public final void run() {
        task.run();
    }
}
