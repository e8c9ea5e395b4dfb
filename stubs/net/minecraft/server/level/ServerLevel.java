package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Stand-in for Minecraft's server level; whoever builds it hands in its chunk cache. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerChunkCache chunkSource) {
        super(dimension);
        this.server = server;
        this.chunkSource = chunkSource;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Loads the chunk through the chunk cache, as the game does. */
    public ChunkAccess getChunk(int x, int z) {
        return chunkSource.getChunkFutureMainThread(x, z, ChunkStatus.FULL, true).join().value();
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        chunkSource.tick(hasTimeLeft);
    }
}
