package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: a registry and a location, printed in the game's own form. */
public record ResourceKey<T>(String registry, String location) {
    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
