package net.minecraft.server.level;

/** Stand-in for Minecraft's DistanceManager: it counts how often its updates run. */
public class DistanceManager {
    private int updateRuns;

    /**
     * Always true here. The game's method returns whether anything changed.
     */
    public boolean runAllUpdates(ChunkMap chunkMap) {
        updateRuns++;
        return true;
    }

    public int getUpdateRuns() {
        return updateRuns;
    }
}
