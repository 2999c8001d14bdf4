/*
 * Runs queued tasks one after another on an executor; each task, wrapped in ActionRunnable kind
 * 6, calls scheduleNext when it ends.
 */
package compat;

import app.tasks.ActionRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class LockedRunner implements Executor {
    public final Executor executor;
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public Runnable active;

    public LockedRunner(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.offer(new ActionRunnable(this, 6, task));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
