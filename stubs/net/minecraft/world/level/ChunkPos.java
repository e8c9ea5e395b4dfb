package net.minecraft.world.level;

/** Stand-in for Minecraft's chunk coordinates. */
public record ChunkPos(int x, int z) {
}
