/*
 * Extends a player's velocity, as recorded by PlayerTracker, over the next two seconds to get up
 * to four distinct chunk positions in time order. It also scores how close a given chunk lies to
 * that path. If onPlayerTick has not stored a state for the player, the path is empty.
 */
package com.mellerex.lazychunkload.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * 速度预测：基于玩家当前位置 + 速度向量，预判未来区块路径
 *
 * - 预测未来 2s 的路径，按等距时间点采样得到路径区块
 */
public final class MovementPredictor {

    /** 最多预测几秒后的区块路径 */
    private static final double PREDICT_HORIZON_SECONDS = 2.0;

    /** 将 2s 切成几段采样（每段产出一个路径点） */
    private static final int SAMPLE_COUNT = 4;

    /** 速度太低不预测（方块/秒，只跳过站立抖动） */
    private static final double MIN_PREDICT_SPEED = 0.5;

    private MovementPredictor() {}

    /**
     * 预测玩家未来 {@link #PREDICT_HORIZON_SECONDS} 秒的路径区块列表。
     *
     * @param player 目标玩家
     * @return 预测路径（按时间顺序，去重，可能为空）
     */
    public static List<ChunkPos> predictPath(ServerPlayer player) {
        List<ChunkPos> result = new ArrayList<>();
        if (player == null) return result;

        PlayerTracker.PlayerState state = PlayerTracker.getInstance().getState(player);
        if (state == null) return result;

        Vec3 vel = state.velocity;
        if (vel == null) return result;
        // The velocity is the position change between tracker updates and is treated as blocks per
        // tick at 20 ticks per second; for example, 0.2 per tick gives 4 blocks/s, which is above
        // the 0.5 minimum.
        double speedBlocksPerSec = vel.length() * 20.0;
        if (speedBlocksPerSec < MIN_PREDICT_SPEED) return result;

        // 用 PlayerTracker 记录的位置做 base：
        // 1. 读取 state.currentPosition（Vec3）作为起点，而非 player 的实时值，保持数据源一致
        // 2. 空 state 或零向量 → 回退到 player 实时位置
        Vec3 base = (state.currentPosition != null && !state.currentPosition.equals(Vec3.ZERO))
                ? state.currentPosition
                : new Vec3(player.getX(), player.getY(), player.getZ());

        for (int i = 1; i <= SAMPLE_COUNT; i++) {
            // Samples at 0.5, 1.0, 1.5 and 2.0 seconds; each is converted back to ticks (×20) to
            // scale the per-tick velocity.
            double seconds = PREDICT_HORIZON_SECONDS * i / SAMPLE_COUNT;
            Vec3 predicted = base.add(vel.scale(seconds * 20.0));

            // Flooring before the shift gives the right chunk for negative positions: x = -0.5
            // floors to -1, and -1 >> 4 is chunk -1, whereas truncation would give chunk 0.
            int chunkX = (int) Math.floor(predicted.x) >> 4;
            int chunkZ = (int) Math.floor(predicted.z) >> 4;
            ChunkPos cp = new ChunkPos(chunkX, chunkZ);

            // A linear scan is enough because the path holds at most SAMPLE_COUNT chunks;
            // consecutive samples often fall in the same chunk.
            boolean dup = false;
            for (ChunkPos existing : result) {
                if (existing.x() == cp.x() && existing.z() == cp.z()) { dup = true; break; }
            }
            if (!dup) result.add(cp);
        }

        return result;
    }

    /**
     * 快捷判断：某区块是否在预测路径上或附近。
     */
    public static double pathAlignment(ChunkPos pos, ServerPlayer player) {
        // Recomputes the path on every call; the list overload lets callers reuse one path for
        // many chunks.
        return pathAlignment(pos, predictPath(player));
    }

    /** 重载：允许外部缓存 {@link #predictPath} 的结果避免重复计算 */
    public static double pathAlignment(ChunkPos pos, List<ChunkPos> path) {
        if (path == null || path.isEmpty()) return 0.0;

        int minDist = Integer.MAX_VALUE;
        for (ChunkPos p : path) {
            int dx = p.x() - pos.x();
            int dz = p.z() - pos.z();
            int d = dx * dx + dz * dz;
            if (d < minDist) minDist = d;
        }

        int alignmentRadius = 3;
        // Compares squared distances to skip a square root. A chunk on the path scores 1.0, one 2
        // chunks away scores 1 − 2/3 ≈ 0.33, and one more than 3 away scores 0.
        if (minDist > alignmentRadius * alignmentRadius) return 0.0;
        return 1.0 - Math.sqrt(minDist) / alignmentRadius;
    }
}
