package com.Mellador.bit.util;

/**
 * Runs tasks at most once per interval. A task runs at once when the interval has passed since
 * the last run; otherwise it waits, replacing any task already waiting, and the one waiting at the
 * end of the interval runs then. Thread-safe; tasks run outside the lock.
 */
public class CommandThrottler {

    /** The clock and the delayed execution the throttler uses. */
    public interface Scheduler {
        long now();

        void postDelayed(Runnable runnable, long delayMs);

        void removeCallbacks(Runnable runnable);
    }

    private final long interval;
    private final Scheduler scheduler;
    private boolean hasRun;
    private long lastRunTime;
    private Runnable pending;

    private final Runnable runPending = new Runnable() {
        @Override
        public void run() {
            Runnable task;
            synchronized (CommandThrottler.this) {
                task = pending;
                pending = null;
                if (task == null) {
                    return;
                }
                lastRunTime = scheduler.now();
            }
            task.run();
        }
    };

    public CommandThrottler(long interval, Scheduler scheduler) {
        this.interval = interval;
        this.scheduler = scheduler;
    }

    public void send(Runnable task) {
        synchronized (this) {
            long now = scheduler.now();
            if (pending != null || (hasRun && now - lastRunTime < interval)) {
                // Only one delayed run is posted; later tasks just replace the waiting one.
                if (pending == null) {
                    scheduler.postDelayed(runPending, Math.max(0, lastRunTime + interval - now));
                }
                pending = task;
                return;
            }
            hasRun = true;
            lastRunTime = now;
        }
        task.run();
    }
}
