/*
 * Before any test, writes a user config with radius 8 and the end blacklisted, and a runtime
 * config with tips disabled. It also creates three mod folders, each holding a fabric.mod.json
 * with only an id, and exposes them through the thread's context class loader. It then calls
 * loadMod once. The tests check that the values were read and that the three ids fall one each
 * into the conflict, integration and compat sets.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.core.ModConflictDetector;
import com.mellerex.lazychunkload.core.RuntimeConfig;
import com.mellerex.lazychunkload.example.ExampleServer;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: onInitialize reads the user's config and sorts the installed mods. */
class StartTest {

    @BeforeAll
    static void start(@TempDir Path mods) throws Exception {
        Host.clean();
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "lazychunkload.json"),
                "{\"preload_radius\": 8, \"dimension_blacklist\": [\"minecraft:the_end\"]}");
        Files.writeString(Path.of("config", "lazychunkload-runtime.json"), "{\"tips_disabled\": true}");
        List<URL> urls = new ArrayList<>();
        for (String id : List.of("c2me", "chunky", "folia")) {
            Path mod = Files.createDirectories(mods.resolve(id));
            // A minimal descriptor: only the id, with no entrypoints or other keys.
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\": \"" + id + "\"}");
            urls.add(mod.toUri().toURL());
        }
        // getResources on this loader returns its parent's fabric.mod.json files plus one per
        // folder, so the three ids appear next to the real mod's own descriptor.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(urls.toArray(URL[]::new), StartTest.class.getClassLoader()));
        // Called once for the class. Both tests read only the static state it leaves, so their
        // order does not matter.
        ExampleServer.loadMod();
    }

    @Test
    void readsTheUsersConfig() {
        assertEquals(8, LazyChunkLoadConfig.preloadRadius);
        assertEquals(Set.of("minecraft:the_end"), LazyChunkLoadConfig.dimensionBlacklist);
        assertTrue(RuntimeConfig.isTipsDisabled());
    }

    @Test
    void sortsTheInstalledMods() {
        assertEquals(Set.of("c2me"), ModConflictDetector.getDetectedConflicts());
        assertEquals(Set.of("chunky"), ModConflictDetector.getDetectedIntegrations());
        assertEquals(Set.of("folia"), ModConflictDetector.getDetectedCompat());
    }
}
