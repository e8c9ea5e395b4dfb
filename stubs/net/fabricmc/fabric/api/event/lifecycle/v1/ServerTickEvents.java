/*
 * Only the server-wide tick events exist here; Fabric API also has per-world tick events.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's server tick events. */
public final class ServerTickEvents {
    public static final Event<StartTick> START_SERVER_TICK = new Event<>(callbacks -> server -> {
        for (StartTick callback : callbacks) callback.onStartTick(server);
    });
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(callbacks -> server -> {
        for (EndTick callback : callbacks) callback.onEndTick(server);
    });

    private ServerTickEvents() {}

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
