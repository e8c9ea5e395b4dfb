/*
 * Acts as the Fabric entry point: it loads both configurations, starts Chunky detection, gathers
 * loaded mod ids for a conflict check, and then registers lifecycle, tick and disconnect handlers.
 * Hotspot data is read from disk when the server starts and written back when it stops. The
 * start-tick and end-tick handlers cooperate through shared timestamps: each tick records its
 * start and end, and the next tick turns that pair into a smoothed tick time for
 * ChunkLoadScheduler and MsptMonitor. Both tick handlers do nothing while no players are online.
 * Otherwise they track players, handle dimension-change loads, run preload and unload, and emit
 * rate-limited diagnostics.
 */
package com.mellerex.lazychunkload;

import com.mellerex.lazychunkload.core.ChunkLoadScheduler;
import com.mellerex.lazychunkload.core.ChunkyIntegration;
import com.mellerex.lazychunkload.core.CpuMonitor;
import com.mellerex.lazychunkload.core.EmergencyLoader;
import com.mellerex.lazychunkload.core.HotspotTracker;
import com.mellerex.lazychunkload.core.ModConflictDetector;
import com.mellerex.lazychunkload.core.MsptMonitor;
import com.mellerex.lazychunkload.core.PlayerTracker;
import com.mellerex.lazychunkload.core.RuntimeConfig;
import com.mellerex.lazychunkload.core.StatsCollector;
import com.mellerex.lazychunkload.core.UnloadStrategy;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * LazyChunkLoad - Fabric Mod 入口，管理全部生命周期事件。
 */
public class LazyChunkLoadMod implements ModInitializer {

    public static final String MODID = "lazychunkload";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This is the wall-clock time in milliseconds of the last performance tip. It starts at 0, so
     * the first pressure reading can log at once.
     */
    private long lastPerfTipTime;
    /**
     * Holds the nanoTime of the previous tick's start, paired with the end stamp below. Both stay
     * 0 until a tick with players has run its handlers.
     */
    private long lastTickNano;
    private long lastTickEndNano;
    /**
     * Seeded at 50 ms, one full tick at 20 ticks per second, so the average starts at the nominal
     * budget instead of climbing up from 0.
     */
    private double avgTickMs = 50.0;

    @Override
    public void onInitialize() {
        // The static config is loaded before anything else so that the later setup and every
        // handler see file values rather than defaults.
        LazyChunkLoadConfig.load();
        RuntimeConfig.load();

        // Chunky 检测
        ChunkyIntegration.init();

        Set<String> loadedMods = new HashSet<>();
        // Any failure while listing mods is swallowed, and the conflict check still runs with
        // whatever ids were collected, possibly none.
        try {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                loadedMods.add(mod.getMetadata().getId());
            }
        } catch (Throwable ignored) {
        }
        ModConflictDetector.check(loadedMods);

        // 热点持久化：服务器启动 → 加载磁盘数据，停止 → 保存
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Statistics are reset at each server start, so counts from an earlier server in the
            // same process do not carry over.
            HotspotTracker.loadFromFile(server);
            StatsCollector.reset();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            HotspotTracker.saveToFile(server);
        });

        // Tick-time feedback loop: measure real tick duration (START_SERVER_TICK to END_SERVER_TICK)
        // and pass the smoothed value to ChunkLoadScheduler and MsptMonitor.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // With nobody online, tick timing, tracking and logging all pause, and avgTickMs keeps
            // its last value.
            if (server.getPlayerList().getPlayerCount() == 0) return;
            // 同步 Chunky 集成
            ChunkyIntegration.setServer(server);
            ChunkyIntegration.tick();
            // Skips the very first tick, where lastTickNano is 0. It also needs the end stamp to
            // be newer than the start stamp, so that a complete start-to-end pair from the
            // previous tick exists; the idle gap between ticks is never counted.
            if (lastTickNano > 0 && lastTickEndNano > lastTickNano) {
                double ms = (lastTickEndNano - lastTickNano) / 1_000_000.0;
                // This is an exponential moving average with weight 0.1: an average of 50 and a 30
                // ms tick give 50*0.9 + 30*0.1 = 48.
                avgTickMs = avgTickMs * 0.9 + ms * 0.1;
                ChunkLoadScheduler.getInstance().setTickTime(avgTickMs);
                MsptMonitor.updateMspt(avgTickMs);
            }
            // The start is stamped after the measurement, so the next tick compares against this
            // tick's start and this tick's end.
            lastTickNano = System.nanoTime();

            // Track every player each tick.
            PlayerTracker tracker = PlayerTracker.getInstance();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tracker.onPlayerTick(player);

                // Instant-load on dimension change
                PlayerTracker.PlayerState state = tracker.getState(player);
                // The flag is cleared before loading, so each dimension change triggers exactly
                // one emergency load around the player.
                if (state != null && state.dimensionChangePending) {
                    state.dimensionChangePending = false;
                    EmergencyLoader.loadAround(player, "dimension-change");
                }
            }

            // Logs every 20 server ticks, about once a second at normal speed, and only while
            // players are online because of the guard above.
            if (LazyChunkLoadConfig.logLoading && server.getTickCount() % 20 == 0) {
                ChunkLoadScheduler s = ChunkLoadScheduler.getInstance();
                double cpu = CpuMonitor.getCpuLoad();
                double mspt = MsptMonitor.getMspt();
                LOGGER.info("[LazyChunkLoad] tick={}ms CPU={}% MSPT={}ms Scheduled={}",
                        String.format("%.0f", avgTickMs), String.format("%.0f", cpu * 100), String.format("%.1f", mspt), s.getScheduledLastTick());
            }
        });

        // Preload processing + unload + diagnostics on END_SERVER_TICK
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Uses the same guard as the start handler, so lastTickEndNano is not stamped while
            // the server is empty either.
            if (server.getPlayerList().getPlayerCount() == 0) return;
            if (LazyChunkLoadConfig.preloadEnabled) {
                // Runs preload processing for each loaded level on every tick while preloading is
                // enabled.
                for (ServerLevel level : server.getAllLevels()) {
                    ChunkLoadScheduler.getInstance().processPreload(level);
                }
            }

            // Auto-unload
            UnloadStrategy.tick(server);

            // Passive diagnostic: debug log under performance pressure, at most once per 60 seconds
            if (LazyChunkLoadConfig.performanceTips && !RuntimeConfig.isTipsDisabled()) {
                double cpu = CpuMonitor.getCpuLoad();
                double mspt = MsptMonitor.getMspt();
                long now = System.currentTimeMillis();
                // CPU pressure is judged against a fixed 0.85 fraction. MSPT pressure uses the
                // configured threshold and is skipped when that threshold is 0 or below.
                boolean cpuOver = cpu >= 0.85;
                boolean msptOver = LazyChunkLoadConfig.msptThreshold > 0
                        && mspt > LazyChunkLoadConfig.msptThreshold;
                // At most one tip per 60000 ms, and only when at least one of the two readings is
                // over its limit.
                if ((cpuOver || msptOver) && now - lastPerfTipTime > 60000) {
                    lastPerfTipTime = now;
                    LOGGER.debug("[LazyChunkLoad] 性能压力提示：CPU={}%, MSPT={}ms（cpuOver={}, msptOver={}）", String.format("%.0f", cpu * 100), String.format("%.1f", mspt), cpuOver, msptOver);
                }
            }
            // The end is stamped last, so the measured tick also covers the preload, unload and
            // diagnostic work above.
            lastTickEndNano = System.nanoTime();
        });

        // 登出清理：玩家离开服务器时移除其追踪状态
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PlayerTracker.getInstance().onPlayerLogout(handler.player.getUUID()));
    }
}
