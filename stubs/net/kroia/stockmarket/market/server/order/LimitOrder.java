// Working replacement for the stock market mod's LimitOrder: trades at its price or better, and its
// unfilled rest waits in the order book.
package net.kroia.stockmarket.market.server.order;

import java.util.UUID;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.bank.Bank;
import net.minecraft.server.level.ServerPlayer;

public class LimitOrder extends Order {
    private final int price;

    private LimitOrder(UUID playerUUID, String itemID, int amount, Bank moneyBank, Bank itemBank, boolean bot, int price) {
        super(playerUUID, itemID, amount, moneyBank, itemBank, bot);
        this.price = price;
    }

    /** A player's order, or null where the player's banks can't cover it. */
    public static LimitOrder create(ServerPlayer player, String itemID, int amount, int price) {
        BankUser user = userOf(player, itemID);
        if (user == null) return null;
        LimitOrder order = new LimitOrder(player.getUUID(), itemID, amount, user.getMoneyBank(), user.getBank(itemID), false, price);
        return order.lockFunds(price) ? order : null;
    }

    /** A bot's order: a buy pays from payFrom (money) into payInto (items), a sell the other way round. */
    public static LimitOrder createBotOrder(UUID botUUID, Bank payFrom, Bank payInto, String itemID, int amount, int price) {
        if (payFrom == null || payInto == null) return null;
        return amount > 0
                ? new LimitOrder(botUUID, itemID, amount, payFrom, payInto, true, price)
                : new LimitOrder(botUUID, itemID, amount, payInto, payFrom, true, price);
    }

    public int getPrice() {
        return price;
    }
}
