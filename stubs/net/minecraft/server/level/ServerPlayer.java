/*
 * The UUID is always the offline-mode one taken from the name; online-mode servers use the
 * account's UUID.
 */
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's server-side player: where he is, where he looks, what he was sent. */
public class ServerPlayer {
    private final UUID uuid;
    private final String name;
    private final List<Component> receivedMessages = new ArrayList<>();
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private float yRot;

    public ServerPlayer(String name, ServerLevel level, double x, double y, double z) {
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        teleportTo(level, x, y, z);
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Yaw 0 looks south (+z), 90 west (-x), as in the game. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        // Pitch is ignored, so y is always 0; the game's look vector tilts with xRot.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
    }

    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }
}
