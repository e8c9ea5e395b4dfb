/*
 * Compares the given mod ids, once, against three fixed lists: possible conflicts, integrated mods
 * and platform-compatibility mods. Matches are stored in static sets and reported in the log:
 * conflicts and platform mods as warnings, integrations as info, and Folia with an extra error
 * line. The getters return read-only views of those sets, and the summaries join the ids with ", "
 * or return "无" when none were found. Before check runs, every query reports nothing found.
 */
package com.mellerex.lazychunkload.core;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 检测已知可能与本模组功能冲突的模组，并在控制台输出警告。
 *
 * 本检测仅做警告，不阻断加载。
 */
public final class ModConflictDetector {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 已知冲突 / 高风险模组列表。
     * 说明文字用于日志输出，避免用户一头雾水。
     */
    private static final Map<String, String> CONFLICT_MODS = Map.of(
        "c2me",
        "C2ME 改变了 chunk 加载的并发模型，可能干扰本模组的 Mixin",
        "fastload",
        "Fastload 也会预加载区块，可能与本模组重复加载",
        "fasterchunk",
        "FasterChunk 可能与本模组的预加载策略冲突",
        "servercore",
        "ServerCore 改变 tick rate，可能影响本模组的 tick 计数语义"
    );

    /**
     * 需要适配但暂不冲突的模组
     */
    private static final Set<String> INTEGRATED_MODS = Set.of(
        "chunky"
    );

    /**
     * 平台 / 非 Java 兼容性相关模组。
     *
     * - Folia：PaperMC 的多线程分支，本模组为 NeoForge/Fabric 设计，在 Folia 上必然无法运行
     * - Geyser/Floodgate：基岩版兼容桥接，本模组可能对基岩版玩家的视距/
     *   加载行为产生偏差
     *
     * 日志级别：命中 folia 额外输出 ERROR，其余为 WARN
     */
    private static final Map<String, String> COMPAT_MODS = Map.of(
        "folia",
        "Folia 是 PaperMC 多线程分支，本模组为 NeoForge/Fabric 设计，在 Folia 上必然无法运行",
        "geyser",
        "GeyserMC 让基岩版玩家加入：基岩版视距较小，预加载半径可能偏大",
        "geyser_fabric",
        "Geyser-Fabric：基岩版玩家视距较小，预加载半径可能偏大",
        "geyser_neoforge",
        "Geyser-NeoForge：基岩版玩家视距较小，预加载半径可能偏大",
        "floodgate",
        "Floodgate 配合 Geyser 使用：非 Java 账号玩家特性可能受限"
    );

    /**
     * These are HashSets, so the order of ids in log lines and summaries does not follow list
     * order.
     */
    private static final Set<String> detectedConflicts = new HashSet<>();
    private static final Set<String> detectedIntegrations = new HashSet<>();
    private static final Set<String> detectedCompat = new HashSet<>();
    private static boolean checked = false;

    private ModConflictDetector() {}

    /**
     * 检测已加载模组列表，输出冲突 / 集成 / 平台兼容警告。只执行一次。
     *
     * @param loadedModIds 当前已加载的模组 id 集合
     */
    public static void check(Set<String> loadedModIds) {
        if (checked) return;
        // The flag is set before the input is checked, so a first call with null or an empty set
        // still counts as done, and later calls with real ids do nothing.
        checked = true;

        if (loadedModIds == null || loadedModIds.isEmpty()) return;

        // Only exact id matches count; there is no prefix or case-insensitive matching.
        for (String modId : CONFLICT_MODS.keySet()) {
            if (loadedModIds.contains(modId)) {
                detectedConflicts.add(modId);
            }
        }
        for (String modId : INTEGRATED_MODS) {
            if (loadedModIds.contains(modId)) {
                detectedIntegrations.add(modId);
            }
        }
        for (String modId : COMPAT_MODS.keySet()) {
            if (loadedModIds.contains(modId)) {
                detectedCompat.add(modId);
            }
        }

        // 常规冲突警告
        if (!detectedConflicts.isEmpty()) {
            LOGGER.warn("[LazyChunkLoad] ============================================");
            LOGGER.warn("[LazyChunkLoad] 检测到可能冲突的模组：");
            for (String modId : detectedConflicts) {
                LOGGER.warn("[LazyChunkLoad]   - {}: {}", modId, CONFLICT_MODS.get(modId));
            }
            LOGGER.warn("[LazyChunkLoad] 建议在测试环境中验证本模组的功能是否正常。");
            LOGGER.warn("[LazyChunkLoad] 若出现问题，可优先排查这些模组的 Mixin 冲突。");
            LOGGER.warn("[LazyChunkLoad] ============================================");
        }

        // 集成信息（非警告）
        if (!detectedIntegrations.isEmpty()) {
            LOGGER.info("[LazyChunkLoad] 已检测到集成模组: {} (已做适配)",
                    String.join(", ", detectedIntegrations));
        }

        // 平台兼容警告
        if (!detectedCompat.isEmpty()) {
            LOGGER.warn("[LazyChunkLoad] ============================================");
            LOGGER.warn("[LazyChunkLoad] 检测到平台兼容性相关模组：");
            for (String modId : detectedCompat) {
                LOGGER.warn("[LazyChunkLoad]   - {}: {}", modId, COMPAT_MODS.get(modId));
            }
            // Folia is also listed in the warnings above; this adds a separate ERROR line for it.
            if (detectedCompat.contains("folia")) {
                LOGGER.error("[LazyChunkLoad] 检测到 Folia！本模组为 NeoForge/Fabric 设计，在 Folia 上必然无法运行。");
            }
            LOGGER.warn("[LazyChunkLoad] ============================================");
        }
    }

    public static Set<String> getDetectedConflicts() {
        // The returned views are backed by the live sets, so they show whatever check has
        // recorded; callers cannot change them through the view.
        return Collections.unmodifiableSet(detectedConflicts);
    }

    public static Set<String> getDetectedIntegrations() {
        return Collections.unmodifiableSet(detectedIntegrations);
    }

    public static Set<String> getDetectedCompat() {
        return Collections.unmodifiableSet(detectedCompat);
    }

    public static boolean hasConflicts() {
        return !detectedConflicts.isEmpty();
    }

    public static boolean hasCompatMods() {
        return !detectedCompat.isEmpty();
    }

    public static boolean isGeyserPresent() {
        for (String id : detectedCompat) {
            // The prefix matches geyser, geyser_fabric and geyser_neoforge; floodgate on its own
            // does not count.
            if (id.startsWith("geyser")) return true;
        }
        return false;
    }

    public static boolean isFoliaPresent() {
        return detectedCompat.contains("folia");
    }

    /**
     * Returns true after the first call to check even if that call had nothing to scan.
     */
    public static boolean isChecked() {
        return checked;
    }

    public static String getConflictSummary() {
        if (detectedConflicts.isEmpty()) return "无";
        return String.join(", ", detectedConflicts);
    }

    public static String getCompatSummary() {
        if (detectedCompat.isEmpty()) return "无";
        return String.join(", ", detectedCompat);
    }
}
