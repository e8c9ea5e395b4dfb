/*
 * Hooks the start of ChunkMap.tick so that the scheduler's per-tick counter is reset before that
 * tick's work.
 */
package com.mellerex.lazychunkload.mixin;

import com.mellerex.lazychunkload.core.ChunkLoadScheduler;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkMap.class)
public abstract class MixinChunkMap {

    /* ── 在 ChunkMap.tick() 入口重置 per-tick 计数器 ── */
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTickBegin(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // The scheduler is a single shared instance, so every ChunkMap that ticks resets the same
        // counter.
        ChunkLoadScheduler.getInstance().resetTickCounter();
    }
}
