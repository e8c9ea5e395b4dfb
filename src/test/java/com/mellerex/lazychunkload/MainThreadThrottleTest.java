/*
 * Slows each server tick to about 30 ms and sets the thresholds low enough to count as pressure.
 * It counts runAllUpdates calls across all levels through each DistanceManager's run counter. In
 * three phases: ten normal ticks must skip some updates; once the scheduler throttles, a chunk
 * request on the critical path still gets one update; with the limit enabled, every update runs
 * again.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.ChunkLoadScheduler;

import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 8: under MSPT pressure after warm-up, DistanceManager.runAllUpdates is skipped on some ticks. */
class MainThreadThrottleTest {

    @Test
    void skipsDistanceUpdatesUnderPressureButNotOnTheCriticalPathOrUnderTheLimit() throws Exception {
        MinecraftServer server = Host.start();
        // Parks 30 ms at the start of every tick so the measured MSPT lies far above the 1.0
        // threshold.
        ServerTickEvents.START_SERVER_TICK.register(s -> LockSupport.parkNanos(30_000_000L)); // ticks of 30 ms
        LazyChunkLoadConfig.warmupTicks = 3;
        LazyChunkLoadConfig.msptThreshold = 1.0;
        LazyChunkLoadConfig.cpuThreshold = 2.0;
        LazyChunkLoadConfig.memoryThreshold = 0;
        LazyChunkLoadConfig.preloadEnabled = false;
        Host.join(server, "Steve", 8, 8);
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);

        Host.tick(server, 10);
        // Ten server ticks over three levels would give 30 runs if none were skipped, so fewer
        // shows some were.
        assertTrue(updateRuns(server) < 30, "runs " + updateRuns(server));

        ChunkLoadScheduler scheduler = ChunkLoadScheduler.getInstance();
        // Ticks the overworld directly, at most 10 times, and stops as soon as shouldThrottleMain
        // reports true.
        for (int i = 0; i < 10 && !scheduler.shouldThrottleMain(); i++) overworld.tick(() -> true);
        assertTrue(scheduler.isMainThrottled());
        int runs = updateRuns(server);
        // A chunk request while throttled must still get its one update run: exactly one more than
        // before.
        overworld.getChunk(50, 50);
        assertEquals(runs + 1, updateRuns(server));

        scheduler.setLimitEnabled(true);
        runs = updateRuns(server);
        Host.tick(server, 5);
        // 5 ticks × 3 levels = 15 runs, so with the limit enabled no update is skipped.
        assertEquals(runs + 15, updateRuns(server));
    }

    private static int updateRuns(MinecraftServer server) {
        int runs = 0;
        // Reads each cache's distanceManager field directly and sums the per-level counters.
        for (ServerLevel level : server.getAllLevels()) runs += level.getChunkSource().distanceManager.getUpdateRuns();
        return runs;
    }
}
