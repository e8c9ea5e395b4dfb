package org.popcraft.chunky;

/** Stand-in for Chunky's API entry point. */
public final class ChunkyProvider {
    private static final Chunky CHUNKY = new Chunky();

    private ChunkyProvider() {}

    /**
     * Never throws here. Chunky's throws when Chunky is not loaded.
     */
    public static Chunky get() {
        return CHUNKY;
    }
}
