/*
 * Loads chunks synchronously around a player in rings of growing Chebyshev radius, starting at the
 * player's own chunk and capped at 64 loads per call. Dimension filtering applies first, and each
 * position goes through tryLoadChunk, which loads only missing chunks. The elapsed time and counts
 * are logged and passed to the stats collector.
 */
package com.mellerex.lazychunkload.core;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

public final class EmergencyLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Radius 4 covers 81 positions (1 + 8 + 16 + 24 + 32), so the 64-load cap can stop the last
     * ring partway.
     */
    private static final int DEFAULT_EMERGENCY_RADIUS = 4;
    private static final int MAX_LOAD_PER_CALL = 64;

    private EmergencyLoader() {}

    public static void loadAround(ServerPlayer player, String reason) {
        loadAround(player, DEFAULT_EMERGENCY_RADIUS, reason);
    }

    public static void loadAround(ServerPlayer player, int radius, String reason) {
        if (player == null) return;
        ServerLevel level = player.level();
        if (level == null) return;
        if (!DimensionFilter.isAllowed(level.dimension())) return;

        ChunkPos center = player.chunkPosition();
        int loaded = 0;
        int skipped = 0;
        long start = System.currentTimeMillis();

        // Every loop level also checks the cap, so loading stops mid-ring as soon as 64 chunks are
        // loaded.
        for (int r = 0; r <= radius && loaded < MAX_LOAD_PER_CALL; r++) {
            if (r == 0) {
                // The centre's result is never added to skipped.
                if (tryLoadChunk(level, center)) loaded++;
                continue;
            }

            for (int dx = -r; dx <= r && loaded < MAX_LOAD_PER_CALL; dx++) {
                for (int dz = -r; dz <= r && loaded < MAX_LOAD_PER_CALL; dz++) {
                    // Walks the full square but keeps only its edge, the 8r cells exactly r away
                    // by Chebyshev distance.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    ChunkPos pos = new ChunkPos(center.x() + dx, center.z() + dz);
                    if (tryLoadChunk(level, pos)) loaded++;
                    else skipped++;
                }
            }
        }

        long cost = System.currentTimeMillis() - start;
        LOGGER.info("[LazyChunkLoad] Emergency load around {} ({}): loaded={}, skipped={}, cost={}ms",
                player.getName().getString(), reason, loaded, skipped, cost);
        StatsCollector.recordEmergencyLoad(loaded);
    }

    private static boolean tryLoadChunk(ServerLevel level, ChunkPos pos) {
        try {
            // Chunks that are already present return false and so count as skipped, just like
            // failures.
            if (level.getChunkSource().getChunkNow(pos.x(), pos.z()) != null) return false;
            level.getChunk(pos.x(), pos.z());
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[LazyChunkLoad] Failed emergency load chunk {}: {}", pos, t.toString());
            return false;
        }
    }
}
