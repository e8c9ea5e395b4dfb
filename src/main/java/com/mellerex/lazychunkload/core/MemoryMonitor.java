/*
 * Reports heap use as a fraction of the maximum heap from the JVM memory bean, reading it at most
 * once per second, and compares it with the configured memory threshold.
 */
package com.mellerex.lazychunkload.core;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * JVM 内存压力监控，采样堆空间使用率。
 */
public final class MemoryMonitor {

    private static final MemoryMXBean MEM_BEAN = ManagementFactory.getMemoryMXBean();
    private static final long CACHE_MS = 1000L; // 每秒更新一次内存读数
    private static double cachedUsage = 0.0;
    private static long lastUpdateTime = 0L;
    private static final double DEFAULT_THRESHOLD = 0.85;

    private MemoryMonitor() {}

    /**
     * 获取当前堆内存使用率（0~1），每秒缓存一次以减轻读取开销。
     */
    public static double getHeapUsage() {
        long now = System.currentTimeMillis();
        // Calls within 1000 ms of the last read return the cached value. The first call always
        // reads, because lastUpdateTime starts at 0.
        if (now - lastUpdateTime < CACHE_MS) return cachedUsage;

        lastUpdateTime = now;
        try {
            MemoryUsage usage = MEM_BEAN.getHeapMemoryUsage();
            long used = usage.getUsed();
            long max = usage.getMax();
            // When the heap has no defined maximum, usage is reported as 0, so the memory gate
            // never trips.
            if (max <= 0) {
                cachedUsage = 0.0;
                return 0.0;
            }
            // Clamped to the range 0..1; for example, 3.4 GB used out of 4 GB gives 0.85.
            cachedUsage = Math.max(0.0, Math.min(1.0, (double) used / max));
        } catch (Throwable t) {
            cachedUsage = 0.0;
        }
        return cachedUsage;
    }

    /**
     * 判断当前是否内存超限。
     */
    public static boolean isOverThreshold() {
        // 使用配置中的 memoryThreshold，<= 0 表示关闭内存门控
        double threshold = LazyChunkLoadConfig.memoryThreshold;
        if (threshold <= 0) return false; // 关闭
        return getHeapUsage() >= threshold;
    }
}
