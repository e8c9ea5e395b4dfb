/*
 * Periodically evicts far-chunk entries from the scheduler in every allowed dimension. A pass runs
 * at most once per unloadIntervalMs, and only under memory pressure unless unloadAlwaysOn is set.
 * Evicted totals go to StatsCollector and are logged.
 */
package com.mellerex.lazychunkload.core;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

public final class UnloadStrategy {
    private static final Logger LOGGER =
        LogUtils.getLogger();

    private static long lastUnloadMs = 0;

    private UnloadStrategy() {}

    public static void tick(MinecraftServer server) {
        if (!LazyChunkLoadConfig.unloadEnabled) return;
        if (server == null) return;
        long now = System.currentTimeMillis();
        if (now - lastUnloadMs < LazyChunkLoadConfig.unloadIntervalMs) return;

        boolean memPressure = MemoryMonitor.isOverThreshold();
        if (!memPressure && !LazyChunkLoadConfig.unloadAlwaysOn) return;
        // The timestamp is set only when a pass really runs, so with no pressure the check repeats
        // on the next tick instead of waiting a full interval.
        lastUnloadMs = now;

        ChunkLoadScheduler scheduler = ChunkLoadScheduler.getInstance();
        int totalEvicted = 0;
        for (ServerLevel level : server.getAllLevels()) {
            if (!DimensionFilter.isAllowed(level.dimension())) continue;
            // The batch size is passed for each level separately, not shared across levels.
            totalEvicted += scheduler.evictFarChunks(level, LazyChunkLoadConfig.unloadBatchSize);
        }
        if (totalEvicted > 0) {
            StatsCollector.recordUnload(totalEvicted);
            LOGGER.info("[LazyChunkLoad] UnloadStrategy: evicted {} stale entries (mem={}%, pressure={})",
                totalEvicted, String.format("%.0f", MemoryMonitor.getHeapUsage() * 100.0),
                memPressure ? "Y" : "N");
        }
    }
}
