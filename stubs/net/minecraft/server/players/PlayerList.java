// Stand-in for Minecraft's PlayerList: the online players, names matched ignoring case, and the
// operators, by UUID.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The profile becomes an operator, as /op does. */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    /**
     * Minecraft also counts a singleplayer host here; this stub doesn't.
     */
    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }
}
