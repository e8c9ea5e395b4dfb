/*
 * Immutable queue entry pairing a chunk position with its enqueue time and score; of starts at
 * score 0, and withPriority copies the entry with a new score.
 */
package com.mellerex.lazychunkload.core;

import net.minecraft.world.level.ChunkPos;

public record ChunkTask(ChunkPos pos, long enqueueTimeMs, double priorityScore) {

    public static ChunkTask of(ChunkPos pos) {
        return new ChunkTask(pos, System.currentTimeMillis(), 0.0);
    }

    public ChunkTask withPriority(double score) {
        return new ChunkTask(pos, enqueueTimeMs, score);
    }
}
