/*
 * Puts an overworld entry into Chunky's live task map and ticks once, expecting the limit on and
 * the start message sent to the player. It then empties the map, waits past the polling interval,
 * ticks again, and expects the limit off and the end message. Messages are read by index, so these
 * two must be the player's first and second.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.RuntimeConfig;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.popcraft.chunky.ChunkyProvider;

/** Job 11: while Chunky pre-generates, the limit is on and players are told, translated. */
class ChunkyTest {

    @Test
    void limitFollowsChunkyTasks() throws Exception {
        MinecraftServer server = Host.start();
        ServerPlayer player = Host.join(server, "Steve", 8, 8);
        Map<String, Object> tasks = ChunkyProvider.get().getGenerationTasks();

        // Only the key matters here; the value is an arbitrary string.
        tasks.put("minecraft:overworld", "task");
        server.tickServer();
        assertTrue(RuntimeConfig.isLimitEnabled());
        assertEquals("[LazyChunkLoad] Chunky pre-generation started: throttling is off until it ends.",
                player.getReceivedMessages().get(0).getString());

        tasks.clear();
        Thread.sleep(5100); // Chunky is looked at every 5 s
        server.tickServer();
        assertFalse(RuntimeConfig.isLimitEnabled());
        assertEquals("[LazyChunkLoad] Chunky pre-generation finished: throttling is back.",
                player.getReceivedMessages().get(1).getString());
    }
}
