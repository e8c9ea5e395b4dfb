/*
 * Lets one tick pass in the overworld, then teleports the player into the nether. After one more
 * tick the nether must hold exactly 64 chunks, all counted as emergency loads, with every chunk of
 * the 7×7 square around chunk (-3, 1) present.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mellerex.lazychunkload.core.StatsCollector;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 6: a player who changes level gets chunks loaded around him there, ring by ring. */
class EmergencyLoadTest {

    @Test
    void loadsAroundAPlayerWhoChangesLevel() throws Exception {
        MinecraftServer server = Host.start();
        ServerPlayer player = Host.join(server, "Traveller", 8, 8);
        server.tickServer();

        ServerLevel nether = server.getLevel(Level.NETHER);
        player.teleportTo(nether, -40, 64, 24); // chunk (-3, 1)
        server.tickServer();

        // 64 is more than the 49 chunks of rings 0 to 3, so loading reaches past ring 3. The loop
        // below checks only those inner rings.
        assertEquals(64, nether.getChunkSource().getLoadedChunksCount());
        assertEquals(64, StatsCollector.getTotalEmergencyLoads());
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The message names the ring, the Chebyshev distance from the centre chunk, so a
                // failure shows which ring is short.
                assertNotNull(nether.getChunkSource().getChunkNow(-3 + dx, 1 + dz), "ring " + Math.max(Math.abs(dx), Math.abs(dz)));
            }
        }
    }
}
