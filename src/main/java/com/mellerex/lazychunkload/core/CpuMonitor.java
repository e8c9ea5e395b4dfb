/*
 * Reads process CPU load as a 0..1 fraction through the extended OS management bean and caches it
 * for one second.
 */
package com.mellerex.lazychunkload.core;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public final class CpuMonitor {

    private static final OperatingSystemMXBean OS_BEAN;
    private static final long CACHE_MS = 1000;

    private static double cachedLoad;
    private static long lastUpdateTime;

    static {
        // Stays null when the platform bean is not the extended type, in which case getCpuLoad
        // reports 0.
        OperatingSystemMXBean bean = null;
        try {
            var mb = ManagementFactory.getOperatingSystemMXBean();
            if (mb instanceof OperatingSystemMXBean osBean) {
                bean = osBean;
            }
        } catch (Exception ignored) {}
        OS_BEAN = bean;
    }

    private CpuMonitor() {}

    public static double getCpuLoad() {
        long now = System.currentTimeMillis();
        // Calls within 1000 ms of the last refresh return the cached value.
        if (now - lastUpdateTime < CACHE_MS) return cachedLoad;
        lastUpdateTime = now;

        if (OS_BEAN == null) return 0.0;
        try {
            double load = OS_BEAN.getProcessCpuLoad();
            // A negative reading, which the bean returns when load is unavailable, is reported as
            // 0.
            if (load < 0) load = 0.0;
            if (load > 1.0) load = 1.0;
            cachedLoad = load;
            return load;
        } catch (Exception e) {
            return 0.0;
        }
    }
}
