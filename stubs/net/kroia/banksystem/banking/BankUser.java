// Working replacement for the bank mod's BankUser: a player's banks, one per item id.
package net.kroia.banksystem.banking;

import java.util.HashMap;
import java.util.UUID;

import net.kroia.banksystem.banking.bank.Bank;

public class BankUser {
    private final UUID playerUUID;
    final String playerName;
    private final HashMap<String, Bank> banks = new HashMap<>();

    BankUser(UUID playerUUID, String playerName) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public Bank getBank(String itemId) {
        return banks.get(itemId);
    }

    public Bank getMoneyBank() {
        return getBank(ServerBankManager.MONEY_ID);
    }

    public HashMap<String, Bank> getBankMap() {
        return banks;
    }

    /** The user's bank of itemId, made with startBalance where missing; null where the item is not allowed. */
    public Bank createItemBank(String itemId, long startBalance) {
        if (!ServerBankManager.isItemIDAllowed(itemId)) return null;
        return banks.computeIfAbsent(itemId, id -> new Bank(startBalance));
    }

    public Bank createMoneyBank(long startBalance) {
        return createItemBank(ServerBankManager.MONEY_ID, startBalance);
    }
}
