/*
 * Brackets ServerChunkCache.getChunkFutureMainThread with enter and exit calls so the scheduler
 * knows a main-thread chunk request is in progress. It also redirects the distance-manager update
 * in runDistanceManagerUpdates. With require = 1, mixin loading fails if that call cannot be
 * found.
 */
package com.mellerex.lazychunkload.mixin;

import com.mellerex.lazychunkload.core.ChunkLoadScheduler;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerChunkCache.class)
public class MixinServerChunkCache {

    @Inject(method = "getChunkFutureMainThread", at = @At("HEAD"))
    private void onEnterCritical(int x, int z, ChunkStatus status, boolean create,
            CallbackInfoReturnable<CompletableFuture<ChunkResult<ChunkAccess>>> cir) {
        ChunkLoadScheduler.enterCriticalPath();
    }

    /**
     * A RETURN injection is placed at each return point, so it pairs with the HEAD call above on
     * every normal exit.
     */
    @Inject(method = "getChunkFutureMainThread", at = @At("RETURN"))
    private void onExitCritical(int x, int z, ChunkStatus status, boolean create,
            CallbackInfoReturnable<CompletableFuture<ChunkResult<ChunkAccess>>> cir) {
        ChunkLoadScheduler.exitCriticalPath();
    }

    /* ── 关键路径内照常更新；否则由调度器决定是否跳过本次距离更新 ── */
    @Redirect(
        method = "runDistanceManagerUpdates",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/DistanceManager;runAllUpdates(Lnet/minecraft/server/level/ChunkMap;)Z"
        ),
        require = 1
    )
    private boolean redirectRunAllUpdates(DistanceManager dm, ChunkMap chunkMap) {
        // Updates started inside a main-thread chunk request are never throttled; the real update
        // always runs.
        if (ChunkLoadScheduler.isInCriticalPath()) {
            return dm.runAllUpdates(chunkMap);
        }
        if (ChunkLoadScheduler.getInstance().shouldThrottleMain()) {
            // Returning false tells the caller no update ran; the pending distance changes stay
            // unprocessed until a later call.
            return false;
        }
        return dm.runAllUpdates(chunkMap);
    }
}
