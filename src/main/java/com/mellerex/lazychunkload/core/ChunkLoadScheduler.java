/*
 * Schedules background preloading of missing chunks around one idle player and decides when main
 * work should be slowed under load. Each processPreload call passes a series of gates (pause,
 * config, dimension, cooldown, tick time and CPU/MSPT/memory), picks an idle player, and scans a
 * square grid around them in batches into a max-first priority queue. It then loads the top one or
 * two tasks. resetTickCounter advances the shared tick count, refreshes the cached CPU reading and
 * prunes already-loaded tasks from the queue. Loaded positions and their timestamps are kept in
 * chunkLastSeen, which feeds the aging score and is trimmed by evictFarChunks.
 */
package com.mellerex.lazychunkload.core;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Reached only through the INSTANCE singleton; the private constructor blocks any other instance.
 */
public class ChunkLoadScheduler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ChunkLoadScheduler INSTANCE = new ChunkLoadScheduler();

    /**
     * Duration of the last tick in ms as pushed by setTickTime; it starts at 50 so the 60 ms
     * preload gate cannot trip before the first report.
     */
    private double lastTickTimeMs = 50.0;
    /**
     * Counts calls to resetTickCounter and drives warmup, the modulo-based main throttling, the
     * 100-tick log line and the 10-tick queue prune.
     */
    private long tickCounter = 0;

    /**
     * Ordered highest priorityScore first; it is null until the first scan and is rebuilt whenever
     * the scan centre or level changes.
     */
    private PriorityQueue<ChunkTask> preloadQueue;
    /**
     * Next cell of the (2r+1) by (2r+1) scan grid in row-major order; it wraps to 0 and the queue
     * is cleared once it passes the last cell.
     */
    private int scanIndex;
    private ChunkPos scanCenter;
    private ServerLevel scanLevel;
    private int scanRadius;

    /**
     * Maps preloaded positions to a last-seen time in ms, with hotspot entries dated into the
     * future. It is read by calculatePriority, trimmed by age in processPreload and by distance in
     * evictFarChunks.
     */
    private final Map<ChunkPos, Long> chunkLastSeen = new HashMap<>();

    private static final int SCAN_BATCH = 200;
    private static final int MAX_PRELOAD_PER_TICK_IDLE = 2;
    private static final int MAX_PRELOAD_PER_TICK_BUSY = 1;
    private static final long PRELOAD_COOLDOWN_MS = 3000;
    private static final int MAX_QUEUE_SIZE = 500;
    private static final int CHUNK_SEEN_MAX = 2000;

    /**
     * Static nesting depth shared by all callers; exit never takes it below zero and
     * resetTickCounter forces it back to zero.
     */
    private static int criticalPath = 0;
    private double cachedCpu;
    private boolean preloadThrottled;
    private boolean mainThrottled;
    private long displayTick;
    private boolean paused;
    /**
     * Wall-clock ms before which processPreload returns at once; it is set 3000 ms ahead each time
     * preload is throttled.
     */
    private long preloadCooldownUntil;

    private ChunkLoadScheduler() {}

    public static ChunkLoadScheduler getInstance() {
        return INSTANCE;
    }

    public void setTickTime(double ms) {
        this.lastTickTimeMs = ms;
    }

    public static void enterCriticalPath() {
        criticalPath++;
    }

    public static void exitCriticalPath() {
        if (criticalPath > 0) criticalPath--;
    }

    public static boolean isInCriticalPath() {
        return criticalPath > 0;
    }

    /**
     * Returns true on ticks where main work should be skipped, and never throttles while the limit
     * flag is on or during warmup. Otherwise the worst overshoot of CPU, MSPT or heap, each scaled
     * to 0..1 above its threshold, picks a skip period, and only ticks divisible by that period
     * run.
     */
    public boolean shouldThrottleMain() {
        if (RuntimeConfig.isLimitEnabled()) {
            this.mainThrottled = false;
            return false;
        }
        if (tickCounter < LazyChunkLoadConfig.warmupTicks) {
            this.mainThrottled = false;
            return false;
        }

        boolean cpuOver = cachedCpu >= LazyChunkLoadConfig.cpuThreshold;
        boolean msptOver = MsptMonitor.isOverThreshold();
        boolean memOver = MemoryMonitor.isOverThreshold();

        if (!cpuOver && !msptOver && !memOver) {
            this.mainThrottled = false;
            return false;
        }

        // Overshoot as a fraction of the headroom above the threshold: threshold 0.8 and CPU 0.9
        // give 0.1 / 0.2 = 0.5.
        double cpuRatio = cpuOver
                ? Math.min(1.0, (cachedCpu - LazyChunkLoadConfig.cpuThreshold)
                / (1.0 - LazyChunkLoadConfig.cpuThreshold))
                : 0.0;
        // MSPT headroom is measured up to 50 ms and floored at 1, so a threshold at or above 50
        // cannot divide by zero or flip the sign.
        double msptRatio = msptOver
                ? Math.min(1.0, (MsptMonitor.getMspt() - LazyChunkLoadConfig.msptThreshold)
                / Math.max(1.0, 50.0 - LazyChunkLoadConfig.msptThreshold))
                : 0.0;
        // Heap headroom is floored at 0.01 for the same reason.
        double memRatio = memOver
                ? Math.min(1.0, (MemoryMonitor.getHeapUsage() - LazyChunkLoadConfig.memoryThreshold)
                / Math.max(0.01, 1.0 - LazyChunkLoadConfig.memoryThreshold))
                : 0.0;

        double ratio = Math.max(cpuRatio, Math.max(msptRatio, memRatio));
        // A ratio of 0.2 gives skip 1 (never throttled), 0.5 gives skip 2 (every odd tick
        // skipped), and 1.0 gives skip 4 (three ticks in four skipped).
        int skip = 1 + (int) Math.floor(ratio * 3.0);
        this.mainThrottled = (tickCounter % skip != 0);
        if (mainThrottled) StatsCollector.recordThrottleSkip();
        return mainThrottled;
    }

    /**
     * Unlike shouldThrottleMain there is no warmup check and no graded ratio here: any single
     * metric over its threshold blocks preload.
     */
    public boolean shouldThrottlePreload() {
        if (RuntimeConfig.isLimitEnabled()) return false;
        return cachedCpu >= LazyChunkLoadConfig.cpuThreshold
                || MsptMonitor.isOverThreshold()
                || MemoryMonitor.isOverThreshold();
    }

    public boolean isLimitEnabled() {
        return RuntimeConfig.isLimitEnabled();
    }

    public void setLimitEnabled(boolean val) {
        RuntimeConfig.setLimitEnabled(val);
    }

    public double getCachedCpu() { return cachedCpu; }
    public boolean isWarmup() { return tickCounter < LazyChunkLoadConfig.warmupTicks; }
    public boolean isMainThrottled() { return mainThrottled; }
    public boolean isPreloadingThrottled() { return preloadThrottled; }

    /**
     * Marks preload as throttled and starts the 3 s cooldown, during which processPreload bails
     * out before rechecking load.
     */
    private void throttleAndCooldown(String reason) {
        this.setThrottled(reason);
        preloadCooldownUntil = System.currentTimeMillis() + PRELOAD_COOLDOWN_MS;
    }

    /**
     * A non-null reason sets the flag and null clears it; a message is logged only on an actual
     * transition, so repeated calls stay quiet.
     */
    private void setThrottled(String reason) {
        if (reason != null && !preloadThrottled) {
            LOGGER.info("[LazyChunkLoad] Preload throttled ({})", reason);
            preloadThrottled = true;
        } else if (reason == null && preloadThrottled) {
            LOGGER.info("[LazyChunkLoad] Preload resumed");
            preloadThrottled = false;
        }
    }

    public long getDisplayTick() { return displayTick; }

    /**
     * CPU is sampled only after warmup, so during warmup cachedCpu keeps its last value, which is
     * 0 at start.
     */
    public void resetTickCounter() {
        if (!this.isWarmup()) {
            cachedCpu = CpuMonitor.getCpuLoad();
        }
        ScheduleCounter.reset();
        // Clears any nesting left open during the previous tick.
        criticalPath = 0;
        tickCounter++;
        if (tickCounter % 100 == 0) {
            LOGGER.info("[LazyChunkLoad] Tick:{} CPU:{}% MSPT:{}ms MEM:{}% Sched:{}/t Warmup:{} Preload:{} Main:{}",
                    tickCounter,
                    String.format("%.0f", cachedCpu * 100),
                    String.format("%.1f", MsptMonitor.getMspt()),
                    String.format("%.0f", MemoryMonitor.getHeapUsage() * 100),
                    ScheduleCounter.getScheduledLastTick(),
                    isWarmup() ? "Y" : "N",
                    preloadThrottled ? "PAUSED" : (LazyChunkLoadConfig.preloadEnabled ? "ON" : "OFF"),
                    mainThrottled ? "SLOW" : "OK");
        }
        // Every 10 ticks, queued tasks whose chunks are already present in scanLevel are dropped
        // so the queue holds only missing chunks.
        if (tickCounter % 10 == 0 && preloadQueue != null) {
            preloadQueue.removeIf(task ->
                scanLevel != null && scanLevel.getChunkSource().getChunkNow(task.pos().x(), task.pos().z()) != null);
        }
    }

    public int getScheduledThisTick() { return ScheduleCounter.getScheduledThisTick(); }
    public int getScheduledLastTick() { return ScheduleCounter.getScheduledLastTick(); }
    public long getTickCounter() { return tickCounter; }

    public void pause() { this.paused = true; }
    public void resume() { this.paused = false; }

    public void processPreload(ServerLevel level) {
        if (paused) return;
        if (!LazyChunkLoadConfig.preloadEnabled) return;
        if (!DimensionFilter.isAllowed(level.dimension())) return;
        if (System.currentTimeMillis() < preloadCooldownUntil) return;
        // During warmup the tick-time and load checks are skipped, so preload runs unthrottled.
        if (!isWarmup()) {
            if (lastTickTimeMs > 60.0) {
                throttleAndCooldown("tick>60ms");
                return;
            }
            if (shouldThrottlePreload()) {
                throttleAndCooldown("cpu/mspt/mem>threshold");
                return;
            }
        }
        // Reaching here means no gate tripped, so an earlier throttle is cleared and logged as
        // resumed.
        this.setThrottled(null);
        displayTick++;

        ServerPlayer target = findIdlePlayer(level);
        // With no idle player in this level nothing is preloaded, but the scan cursor and queue
        // are kept.
        if (target == null) return;

        ChunkPos playerChunk = target.chunkPosition();
        // Moving to another chunk or level restarts the scan at index 0 with a fresh queue and the
        // current preloadRadius, which stays fixed until the next restart.
        if (scanCenter == null || !playerChunk.equals(scanCenter) || scanLevel != level) {
            scanCenter = playerChunk;
            scanLevel = level;
            scanIndex = 0;
            scanRadius = LazyChunkLoadConfig.preloadRadius;
            preloadQueue = new PriorityQueue<>(
                    (a, b) -> Double.compare(b.priorityScore(), a.priorityScore()));
            displayTick = 0;
        }

        int totalPositions = (scanRadius * 2 + 1) * (scanRadius * 2 + 1);
        // Once every cell has been visited the scan wraps and the unconsumed queue is dropped, so
        // a stationary player's area is rescanned from scratch.
        if (scanIndex >= totalPositions) {
            scanIndex = 0;
            preloadQueue.clear();
            displayTick = 0;
        }

        // Only when the map holds more than 2000 entries are entries older than three aging
        // periods dropped.
        if (chunkLastSeen.size() > CHUNK_SEEN_MAX) {
            long cutoff = System.currentTimeMillis() - (LazyChunkLoadConfig.agingFactorMs * 3);
            chunkLastSeen.values().removeIf(t -> t < cutoff);
        }

        if (tickCounter % 200 == 0) {
            HotspotTracker.prune();
        }

        List<ChunkPos> predictedPath = MovementPredictor.predictPath(target);

        int scanned = 0;
        // Visits up to 200 grid cells per call and stops early once 500 tasks are queued,
        // spreading a large radius over several calls.
        while (scanned < SCAN_BATCH && preloadQueue.size() < MAX_QUEUE_SIZE) {
            int size = scanRadius * 2 + 1;
            // Maps a row-major index to an offset: radius 3 gives size 7, and index 10 maps to dx
            // = 10 % 7 - 3 = 0 and dz = 10 / 7 - 3 = -2.
            int dx = (scanIndex % size) - scanRadius;
            int dz = (scanIndex / size) - scanRadius;
            scanIndex++;
            scanned++;

            // Corners outside the circle and the player's own chunk are skipped, but they still
            // count toward the 200-cell batch.
            if (dx * dx + dz * dz > scanRadius * scanRadius) continue;
            if (dx == 0 && dz == 0) continue;

            ChunkPos cp = new ChunkPos(playerChunk.x() + dx, playerChunk.z() + dz);
            // Only missing chunks are queued; presence is checked again before loading because the
            // chunk may appear in the meantime.
            if (level.getChunkSource().getChunkNow(cp.x(), cp.z()) != null) continue;

            double score = calculatePriority(cp, target, predictedPath);
            ChunkTask task = new ChunkTask(cp, System.currentTimeMillis(), score);
            preloadQueue.add(task);
        }

        // Loads two chunks per call while CPU is under its threshold, otherwise one.
        int maxPreload = cachedCpu < LazyChunkLoadConfig.cpuThreshold
                ? MAX_PRELOAD_PER_TICK_IDLE : MAX_PRELOAD_PER_TICK_BUSY;
        int loaded = 0;
        while (loaded < maxPreload && !preloadQueue.isEmpty()) {
            ChunkTask task = preloadQueue.poll();
            if (task == null) break;
            // Chunks that are already present are discarded without counting against maxPreload.
            if (level.getChunkSource().getChunkNow(task.pos().x(), task.pos().z()) != null) continue;
            try {
                level.getChunk(task.pos().x(), task.pos().z());
                long now = System.currentTimeMillis();
                long baseLastSeen = now;
                // Hotspot chunks are stamped hotspotRetentionMs into the future, so the age checks
                // in evictFarChunks and the map trim treat them as recent for longer.
                if (LazyChunkLoadConfig.hotspotEnabled && HotspotTracker.isHotspot(task.pos())) {
                    baseLastSeen = now + LazyChunkLoadConfig.hotspotRetentionMs;
                }
                chunkLastSeen.put(task.pos(), baseLastSeen);
                HotspotTracker.recordAccess(task.pos());
                ScheduleCounter.increment();
                loaded++;
            } catch (Exception e) {
                // a failed preload is skipped silently
            }
        }
        if (loaded > 0) StatsCollector.recordPreload(loaded);
    }

    /**
     * Forgets tracked positions that are older than unloadMinAgeMs, are not hotspots and lie
     * farther than unloadMinDistance chunks from every player in this level, up to maxEvict
     * entries, and returns how many were removed. Only chunkLastSeen entries are removed; this
     * method unloads no chunks.
     */
    public int evictFarChunks(ServerLevel level, int maxEvict) {
        if (chunkLastSeen.isEmpty() || maxEvict <= 0) return 0;

        // Player chunk positions are collected once so the per-entry check does not requery the
        // player list.
        List<ChunkPos> playerChunks = new ArrayList<>();
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() == level) {
                playerChunks.add(p.chunkPosition());
            }
        }

        int minDist = LazyChunkLoadConfig.unloadMinDistance;
        int minDistSq = minDist * minDist;
        long now = System.currentTimeMillis();
        long minAge = LazyChunkLoadConfig.unloadMinAgeMs;

        int evicted = 0;
        Iterator<Map.Entry<ChunkPos, Long>> it = chunkLastSeen.entrySet().iterator();
        while (it.hasNext() && evicted < maxEvict) {
            Map.Entry<ChunkPos, Long> e = it.next();
            ChunkPos pos = e.getKey();
            long lastSeen = e.getValue();

            if (now - lastSeen < minAge) continue;

            if (LazyChunkLoadConfig.hotspotEnabled && HotspotTracker.isHotspot(pos)) continue;

            boolean nearPlayer = false;
            for (ChunkPos pc : playerChunks) {
                int dx = pos.x() - pc.x();
                int dz = pos.z() - pc.z();
                // Squared distances avoid a square root: with unloadMinDistance 8 the limit is 64,
                // and an offset of (5, 6) gives 61, so that entry is kept.
                if (dx * dx + dz * dz <= minDistSq) {
                    nearPlayer = true;
                    break;
                }
            }

            if (!nearPlayer) {
                it.remove();
                evicted++;
            }
        }
        return evicted;
    }

    /**
     * Returns the first player in player-list order who is tracked, in this level, no faster than
     * preloadSpeedThreshold and idle for at least preloadDelaySeconds, or null if none qualifies.
     * An idleStartTime of 0 counts as not idle.
     */
    private ServerPlayer findIdlePlayer(ServerLevel level) {
        PlayerTracker tracker = PlayerTracker.getInstance();
        long minIdleMs = LazyChunkLoadConfig.preloadDelaySeconds * 1000L;

        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PlayerTracker.PlayerState state = tracker.getState(player);
            if (state == null) continue;
            if (player.level() != level) continue;
            if (state.velocity.length() > LazyChunkLoadConfig.preloadSpeedThreshold) continue;
            if (state.idleStartTime == 0) continue;
            if (System.currentTimeMillis() - state.idleStartTime < minIdleMs) continue;
            return player;
        }
        return null;
    }

    /**
     * Weighted sum of closeness, look-direction alignment, aging, predicted-path alignment and a
     * flat hotspot bonus; higher totals are polled first.
     */
    private double calculatePriority(ChunkPos cp, ServerPlayer player,
                                     List<ChunkPos> predictedPath) {
        PlayerTracker.PlayerState state = PlayerTracker.getInstance().getState(player);
        int dx = cp.x() - player.chunkPosition().x();
        int dz = cp.z() - player.chunkPosition().z();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double maxDist = LazyChunkLoadConfig.preloadRadius;

        // Linear falloff: radius 8 and distance 4 give 0.5, anything at or beyond the radius gives
        // 0, and a radius of 0 gives 1.
        double distanceScore = maxDist > 0 ? Math.max(0, 1.0 - dist / maxDist) : 1.0;

        double directionScore = 1.0;
        // The dist guard keeps the division safe, and only the x and z of lookDirection enter the
        // dot product.
        if (state != null && dist > 0.01) {
            double invLen = 1.0 / dist;
            double toX = dx * invLen;
            double toZ = dz * invLen;
            double dot = state.lookDirection.x * toX + state.lookDirection.z * toZ;
            // Clamping keeps acos defined despite rounding; straight ahead scores 1, perpendicular
            // scores 0.5 and directly behind scores 0.
            double angle = Math.acos(Math.max(-1, Math.min(1, dot)));
            directionScore = 1.0 - angle / Math.PI;
        }

        long now = System.currentTimeMillis();
        Long lastSeen = chunkLastSeen.get(cp);
        // A position that was never recorded counts as one aging period old, giving 1 - e^-1 ≈
        // 0.63; older entries approach 1 and freshly loaded ones approach 0.
        long age = lastSeen != null ? now - lastSeen : LazyChunkLoadConfig.agingFactorMs;
        double agingScore = 1.0 - Math.exp(-(double) age / LazyChunkLoadConfig.agingFactorMs);

        double predictionScore = MovementPredictor.pathAlignment(cp, predictedPath);

        double hotspotBonus = 0.0;
        if (LazyChunkLoadConfig.hotspotEnabled && HotspotTracker.isHotspot(cp)) {
            hotspotBonus = LazyChunkLoadConfig.agingWeight; // 热点奖励
        }

        // directionMultiplier scales both the look-direction term and the predicted-path term.
        return LazyChunkLoadConfig.distanceWeight * distanceScore
                + LazyChunkLoadConfig.directionWeight * directionScore * LazyChunkLoadConfig.directionMultiplier
                + LazyChunkLoadConfig.agingWeight * agingScore
                + LazyChunkLoadConfig.predictionWeight * predictionScore * LazyChunkLoadConfig.directionMultiplier
                + hotspotBonus;
    }
}
