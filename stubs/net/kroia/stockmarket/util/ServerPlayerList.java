// Working replacement for the stock market mod's ServerPlayerList: online players, and the UUID of
// any player who has logged in (each has a bank user).
package net.kroia.stockmarket.util;

import java.util.UUID;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.ServerBankManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ServerPlayerList {
    public static ServerPlayer getPlayer(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayerByName(name);
    }

    public static UUID getPlayerUUID(String name) {
        ServerPlayer player = getPlayer(name);
        if (player != null) return player.getUUID();
        BankUser user = ServerBankManager.getUser(name);
        return user == null ? null : user.getPlayerUUID();
    }
}
