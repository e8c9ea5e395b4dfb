/*
 * Holds the mod's tunable settings as mutable static fields with built-in defaults and keeps them
 * in step with a pretty-printed JSON file at config/lazychunkload.json. When the file is absent,
 * load() writes the current defaults out through save() and reads nothing. Otherwise it overwrites
 * only the fields whose keys appear in the file, so omitted keys keep their defaults. The two
 * dimension sets are the exception: each successful parse replaces them through readStringSet, and
 * writeStringSet turns them back into JSON arrays. The mod entry point calls load() first during
 * initialization and reads these fields directly afterwards.
 */
package com.mellerex.lazychunkload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * MOD 配置类，使用 Gson 读写 JSON 配置文件。
 */
public class LazyChunkLoadConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only save() uses this instance; reading goes through JsonParser, so pretty printing affects
     * only the written file's layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * These initial values are what save() writes when no file exists, and what stays in effect
     * for any key the file leaves out or that a failed load never reaches.
     */
    public static double cpuThreshold = 0.85;
    public static double msptThreshold = 45.0; // MSPT 阈值（ms），0 = 禁用
    public static double memoryThreshold = 0.85;
    public static int maxBudget = 50;
    public static int minBudget = 2;
    public static int warmupTicks = 200;
    public static double distanceWeight = 0.5;
    public static double directionWeight = 0.4;
    public static double agingWeight = 0.1;
    public static double directionMultiplier = 5.0;
    public static double speedThreshold = 0.10;
    public static long agingFactorMs = 10000;
    public static double predictionWeight = 0.3;
    public static boolean hotspotEnabled = true; // hotspot tracking enabled by default
    public static int hotspotThreshold = 3;
    public static long hotspotRetentionMs = 30000;
    public static boolean preloadEnabled = true; // preload enabled by default
    public static int preloadDelaySeconds = 1;
    public static int preloadRadius = 64;
    public static double preloadSpeedThreshold = 0.22;
    public static boolean unloadEnabled = false;
    public static boolean unloadAlwaysOn = false; // 始终卸载区块，不依赖性能紧张
    public static long unloadIntervalMs = 30000; // 30 seconds
    public static int unloadBatchSize = 50;
    public static long unloadMinAgeMs = 120000; // 2 minutes
    public static int unloadMinDistance = 16;
    /**
     * Unlike the scalar fields, both sets are reassigned on every parse that gets this far, so a
     * file without these keys leaves them empty rather than at their previous contents.
     */
    public static Set<String> dimensionWhitelist = new HashSet<>();
    public static Set<String> dimensionBlacklist = new HashSet<>();
    public static boolean logLoading = false;  // 是否定期在日志中记录 tick/CPU/MSPT 统计
    public static boolean performanceTips = true; // 性能压力时是否输出提示日志

    /**
     * Loads config from config/lazychunkload.json. Creates default if not found.
     */
    public static void load() {
        // This is a relative Path, so it resolves against the process working directory, and its
        // parent is the "config" directory that save() creates.
        Path configFile = Path.of("config", "lazychunkload.json");

        // A missing file is treated as first run: the defaults are written out and kept in memory,
        // and nothing is parsed.
        if (!Files.exists(configFile)) {
            save(configFile);
            return;
        }

        try (var reader = Files.newBufferedReader(configFile)) {
            // JsonParser throws a runtime JsonSyntaxException on malformed text, and
            // getAsJsonObject throws IllegalStateException when the top level is not an object;
            // both land in the RuntimeException branch below.
            var json = JsonParser.parseReader(reader).getAsJsonObject();

            // Keys are applied strictly in this order, and a value of the wrong type makes its
            // getAs call throw. Fields assigned before the failing key keep their new values, and
            // every later field keeps its default, so a bad entry can leave a half-applied
            // configuration.
            if (json.has("cpu_threshold")) cpuThreshold = json.get("cpu_threshold").getAsDouble();
            if (json.has("mspt_threshold")) msptThreshold = json.get("mspt_threshold").getAsDouble();
            if (json.has("memory_threshold")) memoryThreshold = json.get("memory_threshold").getAsDouble();
            if (json.has("max_budget")) maxBudget = json.get("max_budget").getAsInt();
            if (json.has("min_budget")) minBudget = json.get("min_budget").getAsInt();
            if (json.has("warmup_ticks")) warmupTicks = json.get("warmup_ticks").getAsInt();
            if (json.has("distance_weight")) distanceWeight = json.get("distance_weight").getAsDouble();
            if (json.has("direction_weight")) directionWeight = json.get("direction_weight").getAsDouble();
            if (json.has("aging_weight")) agingWeight = json.get("aging_weight").getAsDouble();
            if (json.has("direction_multiplier")) directionMultiplier = json.get("direction_multiplier").getAsDouble();
            if (json.has("speed_threshold")) speedThreshold = json.get("speed_threshold").getAsDouble();
            if (json.has("aging_factor_ms")) agingFactorMs = json.get("aging_factor_ms").getAsLong();
            if (json.has("prediction_weight")) predictionWeight = json.get("prediction_weight").getAsDouble();
            if (json.has("hotspot_enabled")) hotspotEnabled = json.get("hotspot_enabled").getAsBoolean();
            if (json.has("hotspot_threshold")) hotspotThreshold = json.get("hotspot_threshold").getAsInt();
            if (json.has("hotspot_retention_ms")) hotspotRetentionMs = json.get("hotspot_retention_ms").getAsLong();
            if (json.has("preload_enabled")) preloadEnabled = json.get("preload_enabled").getAsBoolean();
            if (json.has("preload_radius")) preloadRadius = json.get("preload_radius").getAsInt();
            if (json.has("preload_delay_seconds")) preloadDelaySeconds = json.get("preload_delay_seconds").getAsInt();
            if (json.has("preload_speed_threshold")) preloadSpeedThreshold = json.get("preload_speed_threshold").getAsDouble();
            if (json.has("unload_enabled")) unloadEnabled = json.get("unload_enabled").getAsBoolean();
            if (json.has("unload_always_on")) unloadAlwaysOn = json.get("unload_always_on").getAsBoolean();
            if (json.has("unload_interval_ms")) unloadIntervalMs = json.get("unload_interval_ms").getAsLong();
            if (json.has("unload_batch_size")) unloadBatchSize = json.get("unload_batch_size").getAsInt();
            if (json.has("unload_min_age_ms")) unloadMinAgeMs = json.get("unload_min_age_ms").getAsLong();
            if (json.has("unload_min_distance")) unloadMinDistance = json.get("unload_min_distance").getAsInt();
            // readStringSet returns an empty set when the key is missing or not an array, so these
            // two lines never throw for a missing key.
            dimensionWhitelist = readStringSet(json, "dimension_whitelist");
            dimensionBlacklist = readStringSet(json, "dimension_blacklist");
            if (json.has("log_loading")) logLoading = json.get("log_loading").getAsBoolean();
            if (json.has("performance_tips")) performanceTips = json.get("performance_tips").getAsBoolean();

        } catch (IOException | RuntimeException e) {
            // Failures are only logged and the file is not rewritten, so a broken file stays on
            // disk and the run continues with whatever fields were set before the error.
            LOGGER.error("[LazyChunkLoad] Failed to load config", e);
        }
    }

    /**
     * Collects an array's elements as trimmed strings and drops blank ones; the HashSet also
     * merges duplicates, so ["a ", "", "a"] yields {"a"}. An element that is not a JSON primitive
     * makes getAsString throw, which aborts the whole load.
     */
    private static Set<String> readStringSet(JsonObject json, String key) {
        Set<String> set = new HashSet<>();
        if (json.has(key) && json.get(key).isJsonArray()) {
            var arr = json.getAsJsonArray(key);
            for (var e : arr) {
                String s = e.getAsString().trim();
                if (!s.isEmpty()) set.add(s);
            }
        }
        return set;
    }

    /**
     * Element order in the written array follows HashSet iteration, so it need not match the order
     * the entries were read in.
     */
    private static JsonArray writeStringSet(Set<String> set) {
        var arr = new JsonArray();
        for (String s : set) arr.add(s);
        return arr;
    }

    /**
     * Saves current config to config/lazychunkload.json.
     */
    private static void save(Path configFile) {
        // Every field is written, including ones at their defaults, so the generated file lists
        // every key load() understands.
        var json = new JsonObject();
        json.addProperty("cpu_threshold", cpuThreshold);
        json.addProperty("mspt_threshold", msptThreshold);
        json.addProperty("memory_threshold", memoryThreshold);
        json.addProperty("max_budget", maxBudget);
        json.addProperty("min_budget", minBudget);
        json.addProperty("warmup_ticks", warmupTicks);
        json.addProperty("distance_weight", distanceWeight);
        json.addProperty("direction_weight", directionWeight);
        json.addProperty("aging_weight", agingWeight);
        json.addProperty("direction_multiplier", directionMultiplier);
        json.addProperty("speed_threshold", speedThreshold);
        json.addProperty("aging_factor_ms", agingFactorMs);
        json.addProperty("prediction_weight", predictionWeight);
        json.addProperty("hotspot_enabled", hotspotEnabled);
        json.addProperty("hotspot_threshold", hotspotThreshold);
        json.addProperty("hotspot_retention_ms", hotspotRetentionMs);
        json.addProperty("preload_enabled", preloadEnabled);
        json.addProperty("preload_radius", preloadRadius);
        json.addProperty("preload_delay_seconds", preloadDelaySeconds);
        json.addProperty("preload_speed_threshold", preloadSpeedThreshold);
        json.addProperty("unload_enabled", unloadEnabled);
        json.addProperty("unload_always_on", unloadAlwaysOn);
        json.addProperty("unload_interval_ms", unloadIntervalMs);
        json.addProperty("unload_batch_size", unloadBatchSize);
        json.addProperty("unload_min_age_ms", unloadMinAgeMs);
        json.addProperty("unload_min_distance", unloadMinDistance);
        json.add("dimension_whitelist", writeStringSet(dimensionWhitelist));
        json.add("dimension_blacklist", writeStringSet(dimensionBlacklist));
        json.addProperty("log_loading", logLoading);
        json.addProperty("performance_tips", performanceTips);

        try {
            // Creates the config directory if needed, since newBufferedWriter fails when the
            // parent does not exist.
            Files.createDirectories(configFile.getParent());
            // newBufferedWriter truncates any existing file, and try-with-resources closes the
            // writer, which flushes the buffered JSON to disk.
            try (var writer = Files.newBufferedWriter(configFile)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            // A failed save is only logged; the in-memory defaults still apply for this run, and
            // the next load() will try to create the file again.
            LOGGER.error("[LazyChunkLoad] Failed to save config", e);
        }
    }
}
