package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mellerex.lazychunkload.core.HotspotTracker;
import com.mellerex.lazychunkload.core.StatsCollector;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 10: stale entries far from every player are dropped; near ones and hotspots stay. */
class AutoUnloadTest {

    @Test
    void dropsStaleFarEntriesAndKeepsNearOnesAndHotspots() throws Exception {
        MinecraftServer server = Host.start();
        // These settings are applied after start, so they hold for the ticks below.
        LazyChunkLoadConfig.preloadDelaySeconds = 0;
        LazyChunkLoadConfig.preloadRadius = 3;
        LazyChunkLoadConfig.unloadEnabled = true;
        LazyChunkLoadConfig.unloadAlwaysOn = true;
        // An interval of 0 lets the unload pass run on every tick.
        LazyChunkLoadConfig.unloadIntervalMs = 0;
        LazyChunkLoadConfig.unloadMinAgeMs = 50;
        LazyChunkLoadConfig.unloadMinDistance = 2;
        LazyChunkLoadConfig.hotspotThreshold = 2;
        LazyChunkLoadConfig.dimensionWhitelist = Set.of("minecraft:overworld");
        // A single recorded access reaches threshold 2 only once preload has touched the chunk as
        // well.
        HotspotTracker.recordAccess(new ChunkPos(3, 0)); // its preload makes it a hotspot
        Host.join(server, "Idle", 8, 8);

        Host.tick(server, 20); // the 28 chunks of the circle around chunk (0, 0)
        assertEquals(28, server.getLevel(Level.OVERWORLD).getChunkSource().getLoadedChunksCount());
        // 100 ms is longer than the 50 ms minimum age, so every entry loaded so far is old enough
        // to drop.
        Thread.sleep(100);
        // One more tick runs the unload pass: 28 − 12 near − 1 hotspot = 15.
        server.tickServer();
        // 12 chunks lie within 2 of the player; of the 16 farther, (3, 0) is a hotspot
        assertEquals(15, StatsCollector.getTotalUnloadCleaned());
    }
}
