/*
 * Gives each test a fresh start. clean removes config/ and world/ under the working directory.
 * start loads the mod and starts a three-level server. join places a player in the overworld at
 * height 64. tick advances the server a given number of ticks.
 */
package com.mellerex.lazychunkload;

import com.mellerex.lazychunkload.example.ExampleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Starts the mod as the example does, in a working directory cleared of an earlier test's files. */
public final class Host {
    private Host() {}

    public static void clean() throws IOException {
        for (Path dir : new Path[] {Path.of("config"), Path.of("world")}) {
            // A directory that was never created is skipped rather than walked.
            if (!Files.exists(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts children before their parent directory, so each directory is
                // already empty when deleted; Files.delete fails on a non-empty one.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    public static MinecraftServer start() throws Exception {
        // Clearing first means the mod's load finds no config or hotspot file left by an earlier
        // test.
        clean();
        ExampleServer.loadMod();
        MinecraftServer server = ExampleServer.createServer(Path.of("world"));
        server.start();
        return server;
    }

    public static ServerPlayer join(MinecraftServer server, String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(name, server.getLevel(Level.OVERWORLD), x, 64, z);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }
}
