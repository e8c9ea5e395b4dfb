/*
 * Loads the mod's main entrypoints from fabric.mod.json, builds a server with overworld, nether
 * and end levels, and runs a scripted 360-tick session. In each level the chunk cache and chunk
 * map call the mixin handlers by reflection. Each handler Method is looked up once into a static
 * field and invoked on one shared mixin instance, so every level feeds the same handler objects.
 * main and the tests' Host call loadMod before createServer and start. main then moves one player,
 * teleports him to the nether, opens and closes a Chunky task, and prints what the mod recorded.
 */
package com.mellerex.lazychunkload.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellerex.lazychunkload.core.StatsCollector;
import com.mellerex.lazychunkload.mixin.MixinChunkMap;
import com.mellerex.lazychunkload.mixin.MixinServerChunkCache;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ModInitializer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

import org.popcraft.chunky.ChunkyProvider;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Does the host's part for LazyChunkLoad, as Fabric Loader, Mixin and a Fabric server would:
 * loads the mod from fabric.mod.json, weaves its mixin handlers into the levels' ChunkMap and
 * ServerChunkCache, and runs the stand-in server of stubs/ (not a game) with two players.
 * Run from a working directory where config/ and world/ may be written.
 */
public final class ExampleServer {
    /**
     * An anonymous subclass, so an instance can be made even if MixinChunkMap is abstract. One
     * instance serves the chunk map of every level, as the cache mixin below does for every cache.
     */
    private static final MixinChunkMap CHUNK_MAP_MIXIN = new MixinChunkMap() {};
    private static final MixinServerChunkCache CHUNK_CACHE_MIXIN = new MixinServerChunkCache();
    /**
     * Handlers are resolved by name while the class initializes. If a name is not found, handler
     * throws, class initialization fails, and no level can be built.
     */
    private static final Method ON_TICK_BEGIN = handler(MixinChunkMap.class, "onTickBegin");
    private static final Method ON_ENTER_CRITICAL = handler(MixinServerChunkCache.class, "onEnterCritical");
    private static final Method ON_EXIT_CRITICAL = handler(MixinServerChunkCache.class, "onExitCritical");
    private static final Method REDIRECT_RUN_ALL_UPDATES = handler(MixinServerChunkCache.class, "redirectRunAllUpdates");

    private ExampleServer() {}

    /** As Fabric Loader does: creates the "main" entrypoints of fabric.mod.json and initializes them. */
    public static void loadMod() throws Exception {
        // Read from the classpath root. If the resource is absent, the stream is null and building
        // the reader throws before any entrypoint runs.
        try (Reader reader = new InputStreamReader(
                ExampleServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            // Each entry of entrypoints.main must be a plain class-name string for a class with a
            // public no-arg constructor that implements ModInitializer; otherwise a reflective or
            // cast exception ends the load. Entries are created and initialized in file order.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
            }
        }
    }

    /** The stand-in server with its three levels, each with a woven ChunkMap and ServerChunkCache. */
    public static MinecraftServer createServer(Path worldFolder) {
        MinecraftServer server = new MinecraftServer(worldFolder);
        // Each level gets its own WovenServerChunkCache, and so its own WovenChunkMap and
        // DistanceManager.
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            server.addLevel(new ServerLevel(server, dimension, new WovenServerChunkCache()));
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        loadMod();
        MinecraftServer server = createServer(Path.of("world"));
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerPlayer idler = new ServerPlayer("Idler", server.getLevel(Level.OVERWORLD), 8.5, 64, 8.5);
        ServerPlayer walker = new ServerPlayer("Walker", server.getLevel(Level.OVERWORLD), 200.5, 64, 8.5);
        walker.setYRot(-90); // looks east, the way he walks
        server.getPlayerList().placeNewPlayer(idler);
        server.getPlayerList().placeNewPlayer(walker);
        // A live map of Chunky's generation tasks. main edits it in place during the loop to open
        // and close a pre-generation.
        Map<String, Object> chunkyTasks = ChunkyProvider.get().getGenerationTasks();

        server.start();
        // Fixed-rate pacing: the deadline moves 50 ms per tick from the start, which is 20 ticks a
        // second. A slow tick is followed by a shorter or zero sleep instead of pushing back every
        // later tick.
        long nextTick = System.nanoTime();
        for (int tick = 1; tick <= 360; tick++) {
            walker.setPos(walker.getX() + 0.2, 64, walker.getZ()); // 4 blocks/s
            // By tick 60 the walker has reached x = 200.5 + 60 × 0.2 = 212.5, so he lands at x =
            // 26.5625, z = 1.0625 in the nether. From then on the setPos steps above move him
            // there.
            if (tick == 60) walker.teleportTo(nether, walker.getX() / 8, 64, walker.getZ() / 8);
            // The overworld task exists from tick 40 to tick 199, which is 160 ticks or about 8 s
            // at the paced rate.
            if (tick == 40) chunkyTasks.put("minecraft:overworld", "pre-generation of the overworld");
            if (tick == 200) chunkyTasks.remove("minecraft:overworld");
            // Leaves the last 20 ticks with only the idler online.
            if (tick == 340) server.getPlayerList().remove(walker);
            server.tickServer();
            nextTick += 50_000_000L;
            // Clamped at zero because the difference goes negative once a tick overruns its slot,
            // and Thread.sleep rejects negative values.
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000L));
        }
        server.stop();

        System.out.println("== Summary (the server is the stand-in of stubs/, not a game)");
        for (ServerLevel level : server.getAllLevels()) {
            System.out.println("chunks loaded in " + level.dimension().location() + ": "
                    + level.getChunkSource().getLoadedChunksCount());
        }
        // Strips each '§' and the character after it, which are Minecraft formatting codes, so the
        // stats print as plain text.
        System.out.println(StatsCollector.formatStats().replaceAll("§.", ""));
        for (ServerPlayer player : List.of(idler, walker)) {
            System.out.println("messages to " + player.getName().getString() + ":");
            for (Component message : player.getReceivedMessages()) System.out.println("  " + message.getString());
        }
        // Only the paths are printed, resolved against the working directory. These are the config
        // and hotspot files the tests read back.
        System.out.println("config: " + Path.of("config", "lazychunkload.json").toAbsolutePath());
        System.out.println("hotspots: " + server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("lazychunkload_hotspots.json").toAbsolutePath());
    }

    /**
     * Returns the first declared method with that name. Handler names must be unique in the mixin
     * class, since getDeclaredMethods has no set order. setAccessible lets private handlers be
     * invoked.
     */
    private static Method handler(Class<?> mixin, String name) {
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalStateException("no mixin handler " + name);
    }

    /**
     * Reflective failures are rethrown as IllegalStateException, including an exception thrown
     * inside the handler (wrapped in InvocationTargetException), so woven overrides keep their
     * signatures. Primitive arguments are boxed by varargs and unboxed again by invoke.
     */
    private static Object call(Method handler, Object mixin, Object... args) {
        try {
            return handler.invoke(mixin, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ChunkMap with MixinChunkMap woven in: onTickBegin at the head of tick. */
    private static final class WovenChunkMap extends ChunkMap {
        @Override
        protected void tick(BooleanSupplier hasTimeLeft) {
            // The handler runs before the original tick, as an injection at HEAD would. The
            // CallbackInfo is built non-cancellable, and super.tick runs whatever the handler
            // does.
            call(ON_TICK_BEGIN, CHUNK_MAP_MIXIN, hasTimeLeft, new CallbackInfo("tick", false));
            super.tick(hasTimeLeft);
        }
    }

    /** ServerChunkCache with MixinServerChunkCache woven in at its injection points. */
    private static final class WovenServerChunkCache extends ServerChunkCache {
        WovenServerChunkCache() {
            // A fresh chunk map and distance manager per cache, so levels share no chunk state;
            // only the mixin instances are shared.
            super(new WovenChunkMap(), new DistanceManager());
        }

        @Override
        protected CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create) {
            // Brackets the original lookup: onEnterCritical runs before it, and onExitCritical
            // runs after it with the returned future in the CallbackInfoReturnable. If super
            // throws, onExitCritical is not reached.
            call(ON_ENTER_CRITICAL, CHUNK_CACHE_MIXIN, x, z, status, create,
                    new CallbackInfoReturnable<CompletableFuture<ChunkResult<ChunkAccess>>>("getChunkFutureMainThread", false));
            CompletableFuture<ChunkResult<ChunkAccess>> result = super.getChunkFutureMainThread(x, z, status, create);
            call(ON_EXIT_CRITICAL, CHUNK_CACHE_MIXIN, x, z, status, create,
                    new CallbackInfoReturnable<>("getChunkFutureMainThread", false, result));
            return result;
        }

        /** The DistanceManager.runAllUpdates call, redirected. */
        @Override
        protected boolean runDistanceManagerUpdates() {
            // The handler's result replaces the runAllUpdates call entirely, and the handler
            // receives both the distance manager and the chunk map. MainThreadThrottleTest counts
            // DistanceManager.getUpdateRuns to see whether updates ran. The cast unboxes, so a
            // null return throws NullPointerException.
            return (boolean) call(REDIRECT_RUN_ALL_UPDATES, CHUNK_CACHE_MIXIN, distanceManager, chunkMap);
        }
    }
}
