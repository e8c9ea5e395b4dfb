package net.minecraft.server.level;

/** Stand-in for Minecraft's ChunkResult: the chunk, or null when it wasn't loaded. */
public record ChunkResult<T>(T value) {
}
