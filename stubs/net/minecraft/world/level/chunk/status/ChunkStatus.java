package net.minecraft.world.level.chunk.status;

/** Stand-in for Minecraft's chunk generation status; only a full chunk is stood in for. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
