package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.MsptMonitor;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Job 4: the smoothed tick time reaches MsptMonitor once players are on. */
class TickTimingTest {

    @Test
    void smoothedTickTimeReachesMsptMonitor() throws Exception {
        MinecraftServer server = Host.start();
        Host.tick(server, 3);
        assertFalse(MsptMonitor.isInitialized());

        Host.join(server, "Steve", 8, 8);
        Host.tick(server, 3);
        assertTrue(MsptMonitor.isInitialized());
        assertTrue(MsptMonitor.getMspt() > 0);
    }
}
