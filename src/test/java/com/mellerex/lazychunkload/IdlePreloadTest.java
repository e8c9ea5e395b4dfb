package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.ScheduleCounter;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 7: an idle player gets chunks preloaded around him, in his level only, at most 2 a tick. */
class IdlePreloadTest {

    @Test
    void preloadsAroundAnIdlePlayerInHisLevel() throws Exception {
        MinecraftServer server = Host.start();
        // With no idle delay, preload can begin as soon as the player is seen to be idle.
        LazyChunkLoadConfig.preloadDelaySeconds = 0;
        Host.join(server, "Idle", 8, 8);
        ServerChunkCache overworld = server.getLevel(Level.OVERWORLD).getChunkSource();

        int ticks = 30; // inside the warm-up of 200 level ticks
        for (int i = 0; i < ticks; i++) {
            int before = overworld.getLoadedChunksCount();
            server.tickServer();
            // The cap: no tick loads more than 2 chunks.
            assertTrue(overworld.getLoadedChunksCount() - before <= 2);
        }
        // the first tick sees the player arrive, then 2 a tick: past the top rows of the circle
        assertTrue(overworld.getLoadedChunksCount() >= 2 * (ticks - 2), "loaded " + overworld.getLoadedChunksCount());
        // The last tick still used its full quota of 2, so the circle was not yet done.
        assertEquals(2, ScheduleCounter.getScheduledThisTick());
        // Preload stays in the player's level; the nether and the end load nothing.
        assertEquals(0, server.getLevel(Level.NETHER).getChunkSource().getLoadedChunksCount());
        assertEquals(0, server.getLevel(Level.END).getChunkSource().getLoadedChunksCount());
    }
}
