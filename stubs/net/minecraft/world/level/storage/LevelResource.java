package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's paths inside the world folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
