/*
 * Keeps two runtime flags, whether the limit is enabled and whether tips are disabled, in a JSON
 * file under the config directory. Both flags start false. load() fills them from the file when it
 * exists, and each setter changes one flag and then rewrites the whole file with both values.
 */
package com.mellerex.lazychunkload.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

public final class RuntimeConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Path FILE = Path.of("config", "lazychunkload-runtime.json");

    private static boolean limitEnabled = false;
    private static boolean tipsDisabled = false;

    private RuntimeConfig() {}

    public static boolean isLimitEnabled() { return limitEnabled; }
    public static boolean isTipsDisabled() { return tipsDisabled; }

    public static void setLimitEnabled(boolean val) { limitEnabled = val; save(); }
    public static void setTipsDisabled(boolean val) { tipsDisabled = val; save(); }

    public static void load() {
        if (!Files.exists(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE)) {
            // If the root is not a JSON object, or a value is not a boolean, a RuntimeException is
            // thrown and caught below; any flag assigned before the failure keeps its new value.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("limit_enabled"))
                limitEnabled = json.get("limit_enabled").getAsBoolean();
            if (json.has("tips_disabled"))
                tipsDisabled = json.get("tips_disabled").getAsBoolean();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[LazyChunkLoad] Failed to load runtime config", e);
        }
    }

    private static void save() {
        JsonObject json = new JsonObject();
        json.addProperty("limit_enabled", limitEnabled);
        json.addProperty("tips_disabled", tipsDisabled);
        try {
            // This creates the config directory when it is missing, so the first save works on a
            // fresh install.
            Files.createDirectories(FILE.getParent());
            // Default open options truncate an existing file, so every save replaces the old
            // contents completely.
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                writer.write(json.toString());
            }
        } catch (IOException e) {
            LOGGER.error("[LazyChunkLoad] Failed to save runtime config", e);
        }
    }
}
