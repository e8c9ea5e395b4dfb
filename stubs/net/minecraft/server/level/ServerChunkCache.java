/*
 * A requested chunk is made at once and is never unloaded; the game generates chunks
 * asynchronously and unloads them.
 */
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Stand-in for Minecraft's chunk cache of one level: the chunks it has loaded. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    public final DistanceManager distanceManager;
    private final Map<ChunkPos, ChunkAccess> loadedChunks = new HashMap<>();

    public ServerChunkCache(ChunkMap chunkMap, DistanceManager distanceManager) {
        this.chunkMap = chunkMap;
        this.distanceManager = distanceManager;
    }

    public ChunkAccess getChunkNow(int x, int z) {
        return loadedChunks.get(new ChunkPos(x, z));
    }

    public int getLoadedChunksCount() {
        return loadedChunks.size();
    }

    protected CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create) {
        ChunkPos pos = new ChunkPos(x, z);
        ChunkAccess chunk = loadedChunks.get(pos);
        if (chunk == null && create) {
            // the game schedules the chunk's ticket through the distance manager first
            runDistanceManagerUpdates();
            chunk = new ChunkAccess(pos);
            loadedChunks.put(pos, chunk);
        }
        return CompletableFuture.completedFuture(new ChunkResult<>(chunk));
    }

    protected boolean runDistanceManagerUpdates() {
        return distanceManager.runAllUpdates(chunkMap);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        runDistanceManagerUpdates();
        chunkMap.tick(hasTimeLeft);
    }
}
