package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

/** Stand-in for Minecraft's ChunkMap; the game's saving and unloading of chunks is not stood in for. */
public class ChunkMap {
    protected void tick(BooleanSupplier hasTimeLeft) {
    }
}
