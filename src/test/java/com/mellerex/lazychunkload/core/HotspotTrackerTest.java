/*
 * Checks HotspotTracker's static counts. A chunk becomes a hotspot on its third access and stops
 * counting as one while hotspotEnabled is false. prune first removes entries older than
 * hotspotRetentionMs, then trims the least accessed entries above a size cap.
 */
package com.mellerex.lazychunkload.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellerex.lazychunkload.LazyChunkLoadConfig;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class HotspotTrackerTest {

    private static final ChunkPos POS = new ChunkPos(4, -9);

    @Test
    void aChunkBecomesAHotspotAtTheThreshold() {
        // The tracker is static, so each test clears it before counting.
        HotspotTracker.clear();
        HotspotTracker.recordAccess(POS);
        HotspotTracker.recordAccess(POS);
        assertFalse(HotspotTracker.isHotspot(POS));
        HotspotTracker.recordAccess(POS);
        assertTrue(HotspotTracker.isHotspot(POS));

        LazyChunkLoadConfig.hotspotEnabled = false;
        assertFalse(HotspotTracker.isHotspot(POS));
        // Restored because the flag is static and later tests read it.
        LazyChunkLoadConfig.hotspotEnabled = true;
    }

    @Test
    void pruneDropsOldEntriesThenTheLeastAccessedOverTheCap() throws Exception {
        HotspotTracker.clear();
        LazyChunkLoadConfig.hotspotRetentionMs = 1;
        HotspotTracker.recordAccess(POS);
        // The 10 ms sleep makes the entry older than the 1 ms retention, so prune drops it.
        Thread.sleep(10);
        HotspotTracker.prune();
        assertEquals(0, HotspotTracker.getEntryCount());

        LazyChunkLoadConfig.hotspotRetentionMs = 30000;
        HotspotTracker.recordAccess(POS);
        HotspotTracker.recordAccess(POS);
        // 4001 entries: POS with 2 accesses and 4000 chunks with one each. After prune 4000 remain
        // and POS keeps its 2, so one single-access entry was dropped, which fits a cap of 4000.
        for (int x = 0; x < 4000; x++) HotspotTracker.recordAccess(new ChunkPos(x, 100));
        HotspotTracker.prune();
        assertEquals(4000, HotspotTracker.getEntryCount());
        assertEquals(2, HotspotTracker.getAccessCount(POS));
    }
}
