/*
 * Keeps one movement state per player UUID in the singleton's map. Each onPlayerTick call updates
 * the player's position, look direction, velocity (the position change since the previous call)
 * and the time they stopped moving, and records a dimension change. MovementPredictor and idle
 * checks read these states. Logout removes the state.
 */
package com.mellerex.lazychunkload.core;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 监听全服玩家位移状态，维护位置、速度、静止判定
 */
public class PlayerTracker {

    /**
     * getAllStates returns this map itself, so callers see, and can change, the live states.
     */
    private final Map<UUID, PlayerState> playerStates = new HashMap<>();
    private static final PlayerTracker INSTANCE = new PlayerTracker();

    public static PlayerTracker getInstance() {
        return INSTANCE;
    }

    public void onPlayerTick(ServerPlayer player) {
        UUID id = player.getUUID();
        PlayerState state = playerStates.computeIfAbsent(id, k -> new PlayerState());

        ResourceKey<Level> currentDim = player.level().dimension();
        // The flag is only ever set here. On a player's first tick lastDimension is null, so
        // joining does not count as a dimension change.
        if (state.lastDimension != null && !state.lastDimension.equals(currentDim)) {
            state.dimensionChangePending = true;
        }
        state.lastDimension = currentDim;

        Vec3 currentPos = new Vec3(player.getX(), player.getY(), player.getZ());
        // On a player's first tick lastPosition is still ZERO, so the velocity equals the full
        // position and that tick counts as moving.
        Vec3 velocity = currentPos.subtract(state.lastPosition);
        double speed = velocity.length();

        // 更新基础状态
        state.currentPosition = currentPos;
        state.lookDirection = player.getLookAngle();
        state.velocity = velocity;

        // Speed is in blocks per update and is compared with speedThreshold; at or below the
        // threshold the player is treated as still.
        boolean moving = speed > LazyChunkLoadConfig.speedThreshold;
        if (moving) {
            // A value of 0 marks the player as moving. Otherwise the time of the first still
            // update is kept and not refreshed while the player stays still.
            state.idleStartTime = 0;
        } else if (state.idleStartTime == 0) {
            state.idleStartTime = System.currentTimeMillis();
        }

        state.lastPosition = currentPos;
        state.lastUpdateTime = System.currentTimeMillis();
    }

    public void onPlayerLogout(UUID playerId) {
        playerStates.remove(playerId);
    }

    public PlayerState getState(ServerPlayer player) {
        return playerStates.get(player.getUUID());
    }

    /**
     * 判断玩家是否处于闲置状态（静止超过 preloadDelaySeconds 秒）。
     */
    public boolean isPlayerIdle(ServerPlayer player) {
        PlayerState state = playerStates.get(player.getUUID());
        if (state == null) return false;
        return state.isIdle(LazyChunkLoadConfig.preloadDelaySeconds);
    }

    public Map<UUID, PlayerState> getAllStates() {
        return playerStates;
    }

    public static class PlayerState {
        public Vec3 lastPosition = Vec3.ZERO;
        public Vec3 currentPosition = Vec3.ZERO;
        public Vec3 lookDirection = Vec3.ZERO;
        public Vec3 velocity = Vec3.ZERO;
        public long idleStartTime = 0;
        public long lastUpdateTime = 0;

        public ChunkPos lastSafeChunk = null;
        public ResourceKey<Level> lastDimension = null;
        public boolean dimensionChangePending = false;

        /**
         * A new state also counts as moving until the first still update records a start time.
         */
        public boolean isMoving() {
            return idleStartTime == 0;
        }

        public boolean isIdle(int preloadDelaySeconds) {
            if (isMoving()) return false;
            // idleStartTime 为 0 表示仍在移动，不判定为闲置
            if (idleStartTime == 0) return false;
            long idleMs = System.currentTimeMillis() - idleStartTime;
            // For example, a delay of 3 seconds makes the player idle once 3000 ms have passed
            // since the first still update.
            return idleMs >= preloadDelaySeconds * 1000L;
        }
    }
}
