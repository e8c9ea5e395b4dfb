/*
 * Accumulates lifetime totals of preloads, emergency loads, throttle skips and unload cleanups
 * since class load or the last reset(). It turns them, with uptime and a per-minute preload rate,
 * into a two-line colour-coded chat string.
 */
package com.mellerex.lazychunkload.core;

public final class StatsCollector {
    private static volatile long startTimeMs = System.currentTimeMillis();
    private static volatile long totalPreloaded = 0;
    private static volatile long totalEmergencyLoads = 0;
    private static volatile long totalThrottleSkips = 0;
    private static volatile long totalUnloadCleaned = 0;
    private static volatile long lastResetTimeMs = System.currentTimeMillis();

    private StatsCollector() {}

    public static void reset() {
        startTimeMs = System.currentTimeMillis();
        lastResetTimeMs = startTimeMs;
        totalPreloaded = 0;
        totalEmergencyLoads = 0;
        totalThrottleSkips = 0;
        totalUnloadCleaned = 0;
    }

    public static void recordPreload(int count) {
        // Zero and negative counts are ignored, so totals never decrease except through reset().
        if (count > 0) totalPreloaded += count;
    }

    public static void recordEmergencyLoad(int count) {
        if (count > 0) totalEmergencyLoads += count;
    }

    public static void recordThrottleSkip() {
        totalThrottleSkips++;
    }

    public static void recordUnload(int count) {
        if (count > 0) totalUnloadCleaned += count;
    }

    public static long getTotalPreloaded() { return totalPreloaded; }
    public static long getTotalEmergencyLoads() { return totalEmergencyLoads; }
    public static long getTotalThrottleSkips() { return totalThrottleSkips; }
    public static long getTotalUnloadCleaned() { return totalUnloadCleaned; }
    public static long getUptimeMs() { return System.currentTimeMillis() - startTimeMs; }

    public static String formatUptime() {
        long ms = getUptimeMs();
        long sec = ms / 1000;
        long days = sec / 86400;
        long hours = (sec % 86400) / 3600;
        // Example: 90061 s gives 1 day, 3661 s into it 1 hour, 61 % 60 1 min and 1 s, printed "1d
        // 1h 1m"; seconds are dropped whenever days or hours are shown.
        long mins = (sec % 3600) / 60;
        long secs = sec % 60;
        if (days > 0) return days + "d " + hours + "h " + mins + "m";
        if (hours > 0) return hours + "h " + mins + "m";
        if (mins > 0) return mins + "m " + secs + "s";
        return secs + "s";
    }

    public static String formatStats() {
        long uptime = getUptimeMs();
        // After the first minute this scales to a per-minute rate, e.g. 300 preloads over 120000
        // ms gives 300*60000/120000 = 150; within the first minute the raw total is shown.
        long preloadPerMin = uptime > 60000 ? totalPreloaded * 60000 / uptime : totalPreloaded;
        // The § codes set chat colours, and the \n splits the output into a counters line and an
        // uptime/rate line.
        return "§f预加载: §e" + totalPreloaded +
            " §f紧急加载: §e" + totalEmergencyLoads +
            " §f限速跳过: §e" + totalThrottleSkips +
            " §f卸载清理: §e" + totalUnloadCleaned +
            "\n§f运行时长: §e" + formatUptime() +
            " §f预加载速率: §e" + preloadPerMin + "/min";
    }
}
