/*
 * Links to an optional chunk pre-generation provider through reflection and keeps the scheduler's
 * limit flag on while that provider has generation tasks. init looks the provider up once and
 * marks it available. tick polls the provider's task map at most every 5 seconds and acts only on
 * start and finish transitions, broadcasting a translatable message to every online player of the
 * server given to setServer.
 */
package com.mellerex.lazychunkload.core;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class ChunkyIntegration {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean available;
    private static Object chunky;
    private static long lastCheck;
    private static boolean wasRunning;
    private static MinecraftServer server;

    private ChunkyIntegration() {}

    /**
     * Any failure, such as the provider class being absent, leaves available false, so tick does
     * nothing.
     */
    public static void init() {
        try {
            Class<?> providerClass = Class.forName("org.popcraft.chunky.ChunkyProvider");
            chunky = providerClass.getMethod("get").invoke(null);
            available = true;
            LOGGER.info("[LazyChunkLoad] Chunky integration enabled");
        } catch (Exception ignored) {
        }
    }

    public static void setServer(MinecraftServer minecraftServer) {
        server = minecraftServer;
    }

    public static void tick() {
        if (!available) return;
        long now = System.currentTimeMillis();
        // Polls at most once per 5000 ms; lastCheck starts at 0, so the first call polls.
        if (now - lastCheck < 5000) return;
        lastCheck = now;

        try {
            Map<?, ?> tasks = (Map<?, ?>) chunky.getClass().getMethod("getGenerationTasks").invoke(chunky);
            boolean running = tasks != null && !tasks.isEmpty();

            // Acting only on edges means a limit flag changed elsewhere is not overwritten on
            // every poll.
            if (running && !wasRunning) {
                ChunkLoadScheduler.getInstance().setLimitEnabled(true);
                broadcast(Component.translatable("lazychunkload.chunky.started"));
            } else if (!running && wasRunning) {
                ChunkLoadScheduler.getInstance().setLimitEnabled(false);
                broadcast(Component.translatable("lazychunkload.chunky.finished"));
            }

            wasRunning = running;
        } catch (Exception ignored) {
        }
    }

    private static void broadcast(Component msg) {
        // Without a server set, the message is dropped.
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(msg, false);
        }
    }
}
