/*
 * Counts scheduling events per tick: increment() adds to the current tick, and reset() must run at
 * each tick boundary so that last-tick reports the finished tick.
 */
package com.mellerex.lazychunkload.core;

public final class ScheduleCounter {
    private static int scheduledThisTick = 0;
    private static int scheduledLastTick = 0;

    private ScheduleCounter() {}

    public static void increment() {
        scheduledThisTick++;
    }

    public static int getScheduledThisTick() {
        return scheduledThisTick;
    }

    public static int getScheduledLastTick() {
        return scheduledLastTick;
    }

    public static void reset() {
        // The count is copied before zeroing; reversing these lines would always report 0 for the
        // last tick.
        scheduledLastTick = scheduledThisTick;
        scheduledThisTick = 0;
    }
}
