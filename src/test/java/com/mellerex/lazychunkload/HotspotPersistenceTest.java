/*
 * Records three accesses to one chunk and stops the server. It then reads the first entry of
 * world/data/lazychunkload_hotspots.json for x, z, count and lastAccess. Finally it clears the
 * tracker and starts a new server on the same folder, expecting the count of 3 back.
 */
package com.mellerex.lazychunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellerex.lazychunkload.core.HotspotTracker;
import com.mellerex.lazychunkload.example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** Job 3: hotspot counts are written at SERVER_STOPPING and read back at the next SERVER_STARTING. */
class HotspotPersistenceTest {

    @Test
    void hotspotsSurviveARestart() throws Exception {
        MinecraftServer server = Host.start();
        // A negative x and a large negative z must both come back from the file unchanged.
        ChunkPos pos = new ChunkPos(-5, -70000);
        for (int i = 0; i < 3; i++) HotspotTracker.recordAccess(pos);
        server.stop();

        JsonObject entry = JsonParser.parseString(Files.readString(Path.of("world", "data", "lazychunkload_hotspots.json")))
                .getAsJsonObject().getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals(-5, entry.get("x").getAsInt());
        assertEquals(-70000, entry.get("z").getAsInt());
        assertEquals(3, entry.get("count").getAsInt());
        assertTrue(entry.has("lastAccess"));

        // With the tracker cleared, a count after the restart can only have come from the file.
        HotspotTracker.clear();
        // No loadMod here: the mod stays loaded from Host.start, and only the new server's start
        // brings the file back.
        ExampleServer.createServer(Path.of("world")).start();
        assertEquals(3, HotspotTracker.getAccessCount(pos));
    }
}
