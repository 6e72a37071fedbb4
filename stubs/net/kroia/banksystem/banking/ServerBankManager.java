// Working replacement for the bank mod's ServerBankManager: the bank users and the item ids that
// may be banked. Money is the item banksystem:money.
package net.kroia.banksystem.banking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kroia.banksystem.banking.bank.Bank;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ServerBankManager {
    static final String MONEY_ID = "banksystem:money";

    private static final Map<UUID, BankUser> users = new LinkedHashMap<>();
    private static final Set<String> allowedItemIDs = new LinkedHashSet<>(Set.of(MONEY_ID));

    /** The user of uuid, made with an empty money bank the first time, as when a player first logs in. */
    public static BankUser createUser(UUID uuid, String name) {
        return users.computeIfAbsent(uuid, id -> {
            BankUser user = new BankUser(id, name);
            user.createMoneyBank(0);
            return user;
        });
    }

    public static BankUser getUser(String name) {
        for (BankUser user : users.values()) {
            if (user.playerName.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    public static Map<UUID, BankUser> getUser() {
        return users;
    }

    public static boolean allowItemID(String itemId) {
        ResourceLocation loc = ResourceLocation.tryParse(itemId);
        if (loc != null && BuiltInRegistries.ITEM.containsKey(loc)) {
            allowedItemIDs.add(itemId);
        }
        return isItemIDAllowed(itemId);
    }

    public static boolean isItemIDAllowed(String itemId) {
        return allowedItemIDs.contains(itemId);
    }

    public static ArrayList<String> getAllowedItemIDs() {
        return new ArrayList<>(allowedItemIDs);
    }

    public static long getMoneyCirculation() {
        long total = 0;
        for (BankUser user : users.values()) {
            Bank money = user.getMoneyBank();
            if (money != null) total += money.getTotalBalance();
        }
        return total;
    }
}
