/*
 * Checks two throttle rules of the chunk-load scheduler: how many of twelve ticks the main thread
 * skips at a given MSPT, and that preloading runs during warm-up but, once it ends, pauses on a
 * slow tick and stays paused through the cooldown. The config, the MSPT monitor and the scheduler
 * are shared statics, so each test sets the values it relies on.
 */
package com.mellerex.lazychunkload.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;
import com.mellerex.lazychunkload.example.ExampleServer;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ThrottleRulesTest {
    private final ChunkLoadScheduler scheduler = ChunkLoadScheduler.getInstance();

    static {
        // Set once when the class initializes, before either test runs.
        LazyChunkLoadConfig.cpuThreshold = 2.0;
        LazyChunkLoadConfig.memoryThreshold = 0;
    }

    /**
     * Counts how many of twelve checks report throttling, with the tick counter reset before each
     * check.
     */
    private int throttledOf12Ticks() {
        int throttled = 0;
        for (int i = 0; i < 12; i++) {
            scheduler.resetTickCounter();
            if (scheduler.shouldThrottleMain()) throttled++;
        }
        return throttled;
    }

    @Test
    void mainThreadSkipsOneMoreTickPerThirdOfTheRatio() {
        LazyChunkLoadConfig.warmupTicks = 0;
        MsptMonitor.updateMspt(50.0); // ratio (50 - 45) / 5 = 1: skip 4, 3 of 4 ticks throttled
        // Twelve ticks make three cycles of four, each with three throttled, so 3 × 3 = 9.
        assertEquals(9, throttledOf12Ticks());
        MsptMonitor.updateMspt(46.0); // ratio 0.2: skip 1, none throttled
        assertEquals(0, throttledOf12Ticks());
    }

    @Test
    void preloadPausesOnSlowTicksAfterWarmupAndCoolsDown() {
        MinecraftServer server = ExampleServer.createServer(Path.of("world"));
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer("Idle", overworld, 8, 64, 8);
        server.getPlayerList().placeNewPlayer(player);
        LazyChunkLoadConfig.preloadDelaySeconds = 0;
        PlayerTracker.getInstance().onPlayerTick(player);
        PlayerTracker.getInstance().onPlayerTick(player);
        MsptMonitor.updateMspt(10.0);
        scheduler.setTickTime(70.0);

        // The warm-up never ends, so despite the tick time of 70 preloading still runs and loads
        // two chunks.
        LazyChunkLoadConfig.warmupTicks = Integer.MAX_VALUE;
        scheduler.processPreload(overworld);
        assertEquals(2, overworld.getChunkSource().getLoadedChunksCount());

        // With warm-up over, the same tick time of 70 now pauses preloading.
        LazyChunkLoadConfig.warmupTicks = 0;
        scheduler.processPreload(overworld);
        assertTrue(scheduler.isPreloadingThrottled());

        scheduler.setTickTime(10.0); // 3 s cooldown: still paused
        scheduler.processPreload(overworld);
        assertTrue(scheduler.isPreloadingThrottled());
        // No chunk was loaded while preloading was paused.
        assertEquals(2, overworld.getChunkSource().getLoadedChunksCount());
    }
}
