/*
 * Builds a player on a fresh server and feeds PlayerTracker two positions a tick apart to give him
 * a speed. MovementPredictor must return no path at 0.02 blocks a tick. At 1 block a tick east it
 * must return the chunks ahead. pathAlignment must score 1 for a chunk on that path, 1/3 for one
 * two chunks off, and 0 for one four chunks off.
 */
package com.mellerex.lazychunkload.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.example.ExampleServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class MovementPredictorTest {

    private static ServerPlayer moving(String name, double blocksPerTick) {
        // Each call builds a new server, but PlayerTracker is a singleton shared by every player
        // and test.
        ServerPlayer player = new ServerPlayer(name, ExampleServer.createServer(Path.of("world")).getLevel(Level.OVERWORLD), 8, 64, 8);
        PlayerTracker.getInstance().onPlayerTick(player);
        // The step between the two tracked ticks, blocksPerTick east, is what the predictor reads
        // as speed.
        player.setPos(8 + blocksPerTick, 64, 8);
        PlayerTracker.getInstance().onPlayerTick(player);
        return player;
    }

    @Test
    void predictsThePathAheadOfAMovingPlayer() {
        assertTrue(MovementPredictor.predictPath(moving("Slow", 0.02)).isEmpty()); // 0.4 blocks/s

        // 1 block a tick east from x = 9: at 0.5, 1, 1.5 and 2 s x is 19, 29, 39, 49
        List<ChunkPos> path = MovementPredictor.predictPath(moving("Fast", 1.0));
        // Chunk x is floor(x / 16): 19 → 1, 29 → 1, 39 → 2, 49 → 3. Chunk 1 appears once, so the
        // path lists distinct chunks in order of arrival.
        assertEquals(List.of(new ChunkPos(1, 0), new ChunkPos(2, 0), new ChunkPos(3, 0)), path);

        assertEquals(1.0, MovementPredictor.pathAlignment(new ChunkPos(2, 0), path));
        // (3, 2) lies two chunks off the path and scores 1/3. A tolerance is used since 1.0 / 3 is
        // not exact in binary.
        assertEquals(1.0 / 3, MovementPredictor.pathAlignment(new ChunkPos(3, 2), path), 1e-9);
        assertEquals(0.0, MovementPredictor.pathAlignment(new ChunkPos(3, 4), path));
    }
}
