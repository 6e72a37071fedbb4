// Working replacement for the stock market mod's MarketOrder: takes what rests in the book at once;
// its unfilled rest is cancelled.
package net.kroia.stockmarket.market.server.order;

import java.util.UUID;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.bank.Bank;
import net.kroia.stockmarket.market.server.ServerMarket;
import net.minecraft.server.level.ServerPlayer;

public class MarketOrder extends Order {
    private MarketOrder(UUID playerUUID, String itemID, int amount, Bank moneyBank, Bank itemBank) {
        super(playerUUID, itemID, amount, moneyBank, itemBank, false);
    }

    /**
     * A player's order; null where the player's banks can't cover it at the current price. A buy then
     * locks all the player's free money, so it can take asks above that price as far as the money goes.
     */
    public static MarketOrder create(ServerPlayer player, String itemID, int amount) {
        BankUser user = userOf(player, itemID);
        if (user == null) return null;
        MarketOrder order = new MarketOrder(player.getUUID(), itemID, amount, user.getMoneyBank(), user.getBank(itemID));
        if (!order.lockFunds(ServerMarket.getPrice(itemID))) return null;
        if (order.isBuy()) order.lock(user.getMoneyBank().getBalance());
        return order;
    }
}
