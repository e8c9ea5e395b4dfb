/*
 * Checks DimensionFilter.isAllowed against the static config sets. Before any list is set, the
 * nether is allowed and a null key is refused. A whitelist admits only its ids. An id on the
 * blacklist is refused even when it is also whitelisted.
 */
package com.mellerex.lazychunkload.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;

import java.util.Set;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class DimensionFilterTest {

    @Test
    void blacklistComesFirstAndWhitelistLimits() {
        assertTrue(DimensionFilter.isAllowed(Level.NETHER));
        // A null key yields false rather than throwing.
        assertFalse(DimensionFilter.isAllowed(null));

        // the id is parsed from "ResourceKey[minecraft:dimension / minecraft:the_nether]"
        LazyChunkLoadConfig.dimensionWhitelist = Set.of("minecraft:overworld", "minecraft:the_nether");
        assertTrue(DimensionFilter.isAllowed(Level.NETHER));
        assertFalse(DimensionFilter.isAllowed(Level.END));

        LazyChunkLoadConfig.dimensionBlacklist = Set.of("minecraft:the_nether");
        // The nether is now in both lists, and the blacklist wins.
        assertFalse(DimensionFilter.isAllowed(Level.NETHER));
        // The overworld is whitelisted and not blacklisted, so it stays allowed.
        assertTrue(DimensionFilter.isAllowed(Level.OVERWORLD));
    }
}
