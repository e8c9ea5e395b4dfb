/*
 * Places an idle player and a walker, then moves the walker 0.3 blocks east before each of three
 * ticks. PlayerTracker must mark only the walker as moving. Removing the walker from the player
 * list must drop his state at once, without another tick.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.PlayerTracker;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 5: players are tracked each tick; one who leaves is forgotten. */
class PlayerTrackingTest {

    @Test
    void tracksIdleAndWalkingPlayersAndForgetsOneWhoLeaves() throws Exception {
        MinecraftServer server = Host.start();
        LazyChunkLoadConfig.preloadDelaySeconds = 0;
        ServerPlayer idle = Host.join(server, "Idle", 8, 8);
        ServerPlayer walker = Host.join(server, "Walker", 100, 8);
        for (int i = 0; i < 3; i++) {
            // 0.3 blocks a tick is 6 blocks a second at 20 ticks a second.
            walker.setPos(walker.getX() + 0.3, 64, walker.getZ());
            server.tickServer();
        }
        PlayerTracker tracker = PlayerTracker.getInstance();
        assertTrue(tracker.isPlayerIdle(idle));
        assertFalse(tracker.isPlayerIdle(walker));

        server.getPlayerList().remove(walker);
        // Checked straight after removal, so the state is forgotten on leave, not on the next
        // tick.
        assertNull(tracker.getState(walker));
    }
}
