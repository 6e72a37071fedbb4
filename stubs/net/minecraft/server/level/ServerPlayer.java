// Stand-in for Minecraft's ServerPlayer: a logged-in player's name and UUID.
package net.minecraft.server.level;

import java.util.UUID;

public class ServerPlayer {
    private final String name;
    private final UUID uuid;

    public ServerPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return name;
    }
}
