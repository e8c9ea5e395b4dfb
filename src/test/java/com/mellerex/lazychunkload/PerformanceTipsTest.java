/*
 * Enables debug output for the mod's logger and captures System.err. With tips disabled, three
 * pressured ticks must log no tip; with tips enabled, one tick must log one. The tip is recognised
 * by a fixed marker string in the output.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.RuntimeConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Job 12: under MSPT pressure a debug tip is logged, unless tips_disabled is set. */
class PerformanceTipsTest {

    @Test
    void logsATipUnderPressureUnlessDisabled() throws Exception {
        // Set before the server starts, so the debug level is in place when the mod first logs.
        System.setProperty("org.slf4j.simpleLogger.log.com.mellerex.lazychunkload.LazyChunkLoadMod", "debug");
        MinecraftServer server = Host.start();
        LazyChunkLoadConfig.msptThreshold = 1.0;
        Host.join(server, "Steve", 8, 8);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // slf4j's simple logger writes to System.err, so swapping the stream captures its output.
        // Autoflush makes each line visible to toString at once.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            RuntimeConfig.setTipsDisabled(true);
            Host.tick(server, 3);
            assertFalse(log.toString(StandardCharsets.UTF_8).contains("性能压力提示"));

            RuntimeConfig.setTipsDisabled(false);
            server.tickServer();
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("性能压力提示"));
        } finally {
            // Restored in finally, so a failing assertion does not leave later tests writing into
            // the buffer.
            System.setErr(stderr);
        }
    }
}
