package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.ChunkLoadScheduler;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Job 9: each ChunkMap.tick counts a level tick; warm-up ends after warmup_ticks of them. */
class TickResetTest {

    @Test
    void chunkMapTicksEndTheWarmup() throws Exception {
        MinecraftServer server = Host.start();
        LazyChunkLoadConfig.warmupTicks = 30;
        // With warmupTicks at 30, 27 level ticks still count as warm-up.
        Host.tick(server, 9); // three levels: 27 level ticks
        assertTrue(ChunkLoadScheduler.getInstance().isWarmup());
        // The tenth server tick brings the count to 30 level ticks, which ends warm-up.
        server.tickServer();
        assertFalse(ChunkLoadScheduler.getInstance().isWarmup());
    }
}
