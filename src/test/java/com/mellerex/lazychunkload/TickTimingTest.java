package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.MsptMonitor;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Job 4: the smoothed tick time reaches MsptMonitor once players are on; 20 light ticks a second are no pressure. */
class TickTimingTest {

    @Test
    void smoothedTickTimeReachesMsptMonitor() throws Exception {
        MinecraftServer server = Host.start();
        // Without any players, no tick time reaches MsptMonitor.
        Host.tick(server, 3);
        assertFalse(MsptMonitor.isInitialized());

        Host.join(server, "Steve", 8, 8);
        for (int i = 0; i < 3; i++) {
            // Sleeping 50 ms keeps the ticks at about 20 a second, a rate that should show no
            // pressure.
            Thread.sleep(50);
            server.tickServer();
        }
        assertTrue(MsptMonitor.isInitialized());
        assertTrue(MsptMonitor.getMspt() > 0);
        assertFalse(MsptMonitor.isOverThreshold(), "MSPT " + MsptMonitor.getMspt());
    }
}
