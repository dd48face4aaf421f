/*
 * Drives CommandThrottler with a hand-moved clock to check that, in a burst of sends, the first
 * runs at once, the middle ones are dropped and only the last runs one interval later.
 * FakeScheduler keeps pending tasks and their due times in two parallel lists, and advanceTo runs
 * them once the clock passes them.
 */
package com.Mellador.bit.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CommandThrottlerTest {

    /** A clock and a delayed-task list that the test moves forward by hand. */
    private static class FakeScheduler implements CommandThrottler.Scheduler {
        long time = 1000;
        final List<Runnable> tasks = new ArrayList<>();
        final List<Long> dueTimes = new ArrayList<>();

        @Override
        public long now() {
            return time;
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMs) {
            tasks.add(runnable);
            dueTimes.add(time + delayMs);
        }

        @Override
        public void removeCallbacks(Runnable runnable) {
            int i;
            // Removes every copy of the runnable and keeps both lists the same length.
            while ((i = tasks.indexOf(runnable)) >= 0) {
                tasks.remove(i);
                dueTimes.remove(i);
            }
        }

        void advanceTo(long newTime) {
            time = newTime;
            // i grows only when a task stays, because removing one shifts the rest down. A task
            // posted while another runs is appended and checked in the same pass.
            for (int i = 0; i < tasks.size(); ) {
                if (dueTimes.get(i) <= newTime) {
                    Runnable task = tasks.remove(i);
                    dueTimes.remove(i);
                    task.run();
                } else {
                    i++;
                }
            }
        }
    }

    @Test
    public void burstRunsFirstAtOnceAndOnlyLastAfterInterval() {
        FakeScheduler scheduler = new FakeScheduler();
        CommandThrottler throttler = new CommandThrottler(100, scheduler);
        List<String> ran = new ArrayList<>();

        throttler.send(() -> ran.add("a"));
        scheduler.advanceTo(1030);
        throttler.send(() -> ran.add("b"));
        scheduler.advanceTo(1060);
        throttler.send(() -> ran.add("c"));
        assertEquals(List.of("a"), ran);

        scheduler.advanceTo(1099);
        assertEquals(List.of("a"), ran);
        // The delayed run falls due 100 ms after a ran at 1000. b, sent in between, never runs.
        scheduler.advanceTo(1100);
        assertEquals(List.of("a", "c"), ran);

        // The delayed run counts as the last run: a send 50 ms later waits, one 100 ms later doesn't.
        scheduler.advanceTo(1150);
        throttler.send(() -> ran.add("d"));
        assertEquals(List.of("a", "c"), ran);
        scheduler.advanceTo(1200);
        assertEquals(List.of("a", "c", "d"), ran);
        // At 1300 the last run, d at 1200, is a full interval back, so e runs at once and nothing
        // is left queued.
        scheduler.advanceTo(1300);
        throttler.send(() -> ran.add("e"));
        assertEquals(List.of("a", "c", "d", "e"), ran);
        assertEquals(0, scheduler.tasks.size());
    }
}
