/*
 * Decides from the config lists whether a dimension is allowed: a null key or a blacklisted id is
 * refused. After that, a non-empty whitelist must contain the id; otherwise every dimension
 * passes.
 */
package com.mellerex.lazychunkload.core;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionFilter {

    private DimensionFilter() {}

    public static boolean isAllowed(ResourceKey<Level> dimension) {
        if (dimension == null) return false;
        String dimStr = extractDimensionId(dimension.toString());
        Set<String> blacklist = LazyChunkLoadConfig.dimensionBlacklist;
        if (blacklist != null && !blacklist.isEmpty()) {
            if (blacklist.contains(dimStr)) return false;
        }
        Set<String> whitelist = LazyChunkLoadConfig.dimensionWhitelist;
        if (whitelist != null && !whitelist.isEmpty()) {
            return whitelist.contains(dimStr);
        }
        return true;
    }

    /**
     * Takes the text after the last slash, trimmed and cut at ']', so
     * 'ResourceKey[minecraft:dimension / minecraft:overworld]' becomes 'minecraft:overworld'. Text
     * with no slash, or one ending in a slash, is returned unchanged.
     */
    private static String extractDimensionId(String text) {
        if (text == null) return "";
        int slash = text.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < text.length()) {
            String tail = text.substring(slash + 1).trim();
            int bracket = tail.indexOf(']');
            if (bracket >= 0) tail = tail.substring(0, bracket).trim();
            return tail;
        }
        return text;
    }
}
