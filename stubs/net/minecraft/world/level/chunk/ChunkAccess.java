package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for a loaded chunk of Minecraft: only where it is. */
public record ChunkAccess(ChunkPos pos) {
}
