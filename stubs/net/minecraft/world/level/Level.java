/*
 * Holds only its dimension; the game's Level also holds blocks and entities.
 */
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's Level: the dimension it is. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>("minecraft:dimension", "minecraft:overworld");
    public static final ResourceKey<Level> NETHER = new ResourceKey<>("minecraft:dimension", "minecraft:the_nether");
    public static final ResourceKey<Level> END = new ResourceKey<>("minecraft:dimension", "minecraft:the_end");

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
