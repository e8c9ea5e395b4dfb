package org.popcraft.chunky;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Chunky: its pre-generation tasks by world name. A task in the map is a
 * pre-generation that runs; starting one puts it in, its end takes it out.
 */
public final class Chunky {
    private final Map<String, Object> generationTasks = new ConcurrentHashMap<>();

    public Map<String, Object> getGenerationTasks() {
        return generationTasks;
    }
}
