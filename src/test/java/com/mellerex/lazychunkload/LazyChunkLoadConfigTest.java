/*
 * Checks how LazyChunkLoadConfig.load treats its file. A missing file is written with all 30 keys
 * at their defaults. A partial file sets only its own keys, trims whitelist entries and drops
 * empty ones. A malformed file, or a value of the wrong type, leaves the defaults without
 * throwing. RuntimeConfig.load gets the same truncated-JSON check.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellerex.lazychunkload.core.RuntimeConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LazyChunkLoadConfigTest {

    @Test
    void missingFileIsWrittenWithEveryKeyAndAPartialOneKeepsTheOtherDefaults() throws Exception {
        Host.clean();
        Path file = Path.of("config", "lazychunkload.json");
        LazyChunkLoadConfig.load();
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(30, written.size());
        assertEquals(64, written.get("preload_radius").getAsInt());
        assertTrue(written.get("dimension_whitelist").getAsJsonArray().isEmpty());

        // The whitelist holds a padded id and an empty string. The expected one-element set shows
        // padding is trimmed and the blank entry dropped.
        Files.writeString(file, "{\"unload_enabled\": true, \"dimension_whitelist\": [\" minecraft:overworld \", \"\"]}");
        LazyChunkLoadConfig.load();
        assertTrue(LazyChunkLoadConfig.unloadEnabled);
        assertEquals(java.util.Set.of("minecraft:overworld"), LazyChunkLoadConfig.dimensionWhitelist);
        // msptThreshold and preloadRadius are absent from the partial file, so they keep their
        // defaults of 45.0 and 64.
        assertEquals(45.0, LazyChunkLoadConfig.msptThreshold);
        assertEquals(64, LazyChunkLoadConfig.preloadRadius);
    }

    @Test
    void aMalformedFileOrAValueOfTheWrongTypeKeepsTheDefaults() throws Exception {
        Host.clean();
        Files.createDirectories(Path.of("config"));
        // A string where an int belongs; only this key is wrong, and the whole file must not
        // throw.
        Files.writeString(Path.of("config", "lazychunkload.json"), "{\"preload_radius\": \"eight\"}");
        // Truncated JSON, cut off after the first key.
        Files.writeString(Path.of("config", "lazychunkload-runtime.json"), "{\"tips_disabled\": ");
        assertDoesNotThrow(LazyChunkLoadConfig::load);
        assertDoesNotThrow(RuntimeConfig::load);
        assertEquals(64, LazyChunkLoadConfig.preloadRadius);
    }
}
