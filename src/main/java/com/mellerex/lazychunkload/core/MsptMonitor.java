package com.mellerex.lazychunkload.core;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;

/**
 * 监听每 tick 平均耗时（MSPT），作为性能指标的反馈信号。
 */
public final class MsptMonitor {

    private static double currentMspt = 0.0;
    private static boolean initialized = false;

    private MsptMonitor() {}

    /**
     * 传入上一 tick 的耗时（毫秒）。
     */
    public static void updateMspt(double ms) {
        currentMspt = ms;
        initialized = true;
    }

    public static double getMspt() {
        return currentMspt;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 判断当前 MSPT 是否超过配置的阈值。
     */
    public static boolean isOverThreshold() {
        // msptThreshold<=0 表示关闭 MSPT 门控
        double threshold = LazyChunkLoadConfig.msptThreshold;
        if (threshold <= 0) return false; // 关闭，不门控
        // Until the first updateMspt call, the gate always lets work through.
        if (!initialized) return false; // 尚未拿到 tick 耗时，乐观放行（等待首次 tick 完成）
        // The comparison is strict, so an MSPT exactly at the threshold does not trigger the gate.
        return currentMspt > threshold;
    }
}
