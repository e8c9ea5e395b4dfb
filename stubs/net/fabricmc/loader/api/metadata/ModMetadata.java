package net.fabricmc.loader.api.metadata;

/** Stand-in for Fabric Loader's mod metadata: the id from fabric.mod.json. */
public interface ModMetadata {
    String getId();
}
