/*
 * Counts how often each chunk is accessed, using a static concurrent map keyed by a packed long,
 * and flags chunks whose count reaches the configured threshold. It saves the map as JSON under
 * the world's data folder and reads it back from there. When hotspot tracking is disabled,
 * recordAccess does nothing, isHotspot returns false and getHotspotCount returns 0, while
 * getAccessCount and getEntryCount still read the map. prune drops stale entries and then trims
 * the map to the highest counts. loadFromFile merges saved entries into memory and saveToFile
 * writes every entry out. Keys hold only chunk coordinates, so chunks from different dimensions
 * with equal coordinates share one entry.
 */
package com.mellerex.lazychunkload.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellerex.lazychunkload.LazyChunkLoadConfig;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * 热点统计：记录每个区块被访问的频率，识别「高频触及」的区块
 *
 * 使用 ConcurrentHashMap<chunkKey, Entry>，带 count 计数 + lastAccess 时间戳
 *
 * 数据持久化：保存到世界存档，重启后热点数据不丢失
 */
public final class HotspotTracker {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "lazychunkload_hotspots.json";
    private static final int FILE_VERSION = 1;

    /** chunkKey → Entry */
    public static final class Entry {
        /**
         * Each recordAccess call adds one to this count; it is dropped only when prune removes the
         * entry or clear empties the map, and loaded values are used as stored.
         */
        public int count;
        /**
         * Holds wall-clock milliseconds of the latest access, which prune compares with its
         * cutoff, so an entry loaded from file keeps its saved age.
         */
        public long lastAccessMs;

        Entry(int count, long lastAccessMs) {
            this.count = count;
            this.lastAccessMs = lastAccessMs;
        }
    }

    /** 内存存储：key = encodeChunkKey(chunkX, chunkZ) */
    private static final Map<Long, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** 单 server 上限（防爆） */
    private static final int MAX_ENTRIES = 4000;

    private HotspotTracker() {}

    // ---------- chunkKey 编解码 ----------

    /** 将 (chunkX, chunkZ) 编码为单个 long：高 32 位=z，低 32 位=x */
    private static long encodeChunkKey(int chunkX, int chunkZ) {
        // Masking each int with 0xFFFFFFFFL stops sign extension: for x=-1 and z=2 the key is
        // 0x00000002FFFFFFFF, but without the mask -1 would fill the high half and wipe out z.
        return ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
    }

    private static int decodeChunkKeyX(long key) {
        // The narrowing cast keeps the low 32 bits and reads them back as a signed int, so
        // 0x...FFFFFFFF gives x = -1 again.
        return (int) key;
    }

    private static int decodeChunkKeyZ(long key) {
        // The unsigned shift moves z into the low half, and the cast turns its two's-complement
        // bits back into a value, so negative z round-trips.
        return (int) (key >>> 32);
    }

    // ---------- 核心 API ----------

    /**
     * 记录一次区块访问。
     */
    public static void recordAccess(ChunkPos pos) {
        if (!LazyChunkLoadConfig.hotspotEnabled) return;
        long key = encodeChunkKey(pos.x(), pos.z());
        long now = System.currentTimeMillis();
        // computeIfAbsent creates a zero-count entry on the first access, so after the increment
        // below the first call leaves count at 1.
        Entry e = ENTRIES.computeIfAbsent(key, k -> new Entry(0, now));
        e.count++;
        e.lastAccessMs = now;
    }

    /**
     * 判断区块是否为热点（count >= 阈值）。
     */
    public static boolean isHotspot(ChunkPos pos) {
        if (!LazyChunkLoadConfig.hotspotEnabled) return false;
        long key = encodeChunkKey(pos.x(), pos.z());
        Entry e = ENTRIES.get(key);
        if (e == null) return false;
        // The threshold is read on every call, so a config change reclassifies existing entries
        // without rewriting them.
        return e.count >= LazyChunkLoadConfig.hotspotThreshold;
    }

    /**
     * 获取区块访问次数。
     */
    public static int getAccessCount(ChunkPos pos) {
        long key = encodeChunkKey(pos.x(), pos.z());
        Entry e = ENTRIES.get(key);
        return e == null ? 0 : e.count;
    }

    /**
     * 获取当前热点区块数量。
     */
    public static int getHotspotCount() {
        if (!LazyChunkLoadConfig.hotspotEnabled) return 0;
        int count = 0;
        int threshold = LazyChunkLoadConfig.hotspotThreshold;
        // Walks the live values of the concurrent map, so the total may include updates made
        // during the loop.
        for (Entry e : ENTRIES.values()) {
            if (e.count >= threshold) count++;
        }
        return count;
    }

    /** 获取总条目数（含非热点）。 */
    public static int getEntryCount() {
        return ENTRIES.size();
    }

    /**
     * 清理过期条目，超出上限时只保留访问次数最多的条目。
     */
    public static void prune() {
        if (ENTRIES.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Entries idle longer than three retention periods are dropped. For example, a retention
        // of 600000 ms gives a cutoff of now − 1800000 ms. The 3L keeps the product in long
        // arithmetic.
        long cutoff = now - LazyChunkLoadConfig.hotspotRetentionMs * 3L;

        ENTRIES.entrySet().removeIf(e -> e.getValue().lastAccessMs < cutoff);

        if (ENTRIES.size() > MAX_ENTRIES) {
            // Sorts all entries by count, highest first, skips the first MAX_ENTRIES and removes
            // the rest. Among equal counts at the boundary, which entries survive depends on
            // stream order.
            ENTRIES.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue().count, a.getValue().count))
                    .skip(MAX_ENTRIES)
                    .forEach(e -> ENTRIES.remove(e.getKey()));
        }
    }

    /** 清空全部数据。 */
    public static void clear() {
        ENTRIES.clear();
    }

    // ---------- 持久化 ----------

    /**
     * 从存档目录加载热点数据（世界文件夹/data/lazychunkload_hotspots.json）。
     */
    public static void loadFromFile(MinecraftServer server) {
        if (server == null) return;
        try {
            Path file = server.getWorldPath(LevelResource.ROOT)
                    .resolve("data").resolve(FILE_NAME);
            // A missing file, as on a world's first run, leaves the in-memory map unchanged.
            if (!Files.exists(file)) return;

            try (Reader r = Files.newBufferedReader(file)) {
                // If the root is not a JSON object this throws, and the catch below handles it.
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                if (!root.has("entries")) return;
                JsonArray arr = root.getAsJsonArray("entries");
                for (JsonElement e : arr) {
                    JsonObject o = e.getAsJsonObject();
                    int x = o.get("x").getAsInt();
                    int z = o.get("z").getAsInt();
                    int count = o.get("count").getAsInt();
                    long lastAccess = o.get("lastAccess").getAsLong();
                    // put replaces any in-memory entry for the same chunk and keeps the others. No
                    // MAX_ENTRIES limit is applied here.
                    ENTRIES.put(encodeChunkKey(x, z), new Entry(count, lastAccess));
                }
                // The logged size is that of the whole map after merging, so it includes entries
                // that were already in memory.
                LOGGER.info("[LazyChunkLoad] 已从存档加载 {} 条热点记录", ENTRIES.size());
            }
        } catch (Exception e) {
            // A malformed element or a missing field stops the loop, and entries added before the
            // failure stay in the map.
            LOGGER.error("[LazyChunkLoad] 加载热点数据失败", e);
        }
    }

    /**
     * 将当前热点数据保存到存档目录。
     */
    public static void saveToFile(MinecraftServer server) {
        if (server == null) return;
        try {
            Path dataDir = server.getWorldPath(LevelResource.ROOT).resolve("data");
            // Creates the data folder if it is absent, so the first save does not fail on a
            // missing directory.
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve(FILE_NAME);

            JsonObject root = new JsonObject();
            root.addProperty("version", FILE_VERSION);
            JsonArray arr = new JsonArray();
            for (var e : ENTRIES.entrySet()) {
                long key = e.getKey();
                int x = decodeChunkKeyX(key);
                int z = decodeChunkKeyZ(key);
                JsonObject o = new JsonObject();
                o.addProperty("x", x);
                o.addProperty("z", z);
                o.addProperty("count", e.getValue().count);
                o.addProperty("lastAccess", e.getValue().lastAccessMs);
                arr.add(o);
            }
            root.add("entries", arr);

            // Opening with newBufferedWriter's defaults replaces the previous contents of the
            // file.
            try (Writer w = Files.newBufferedWriter(file)) {
                GSON.toJson(root, w);
            }
            LOGGER.info("[LazyChunkLoad] 已保存 {} 条热点记录到存档", ENTRIES.size());
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions from building the JSON reach the
            // caller.
            LOGGER.error("[LazyChunkLoad] 保存热点数据失败", e);
        }
    }
}
