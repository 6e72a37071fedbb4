// Working replacement for the stock market mod's Order: a buy (positive amount) or a sell (negative
// amount) of one item. A player's order locks what it may spend when it is made; a bot's order locks
// nothing and pays from the free balance of its bank.
package net.kroia.stockmarket.market.server.order;

import java.util.UUID;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.ServerBankManager;
import net.kroia.banksystem.banking.bank.Bank;
import net.minecraft.server.level.ServerPlayer;

public abstract class Order {
    public enum Status { PENDING, PARTIAL, PROCESSED, CANCELLED }

    private static long nextOrderID = 1;

    private final long orderID = nextOrderID++;
    private final UUID playerUUID;
    private final String itemID;
    private final int amount;
    private final Bank moneyBank;
    private final Bank itemBank;
    private final boolean bot;
    private long locked;
    private int filledAmount;
    private long transferredMoney;
    private Status status = Status.PENDING;

    protected Order(UUID playerUUID, String itemID, int amount, Bank moneyBank, Bank itemBank, boolean bot) {
        this.playerUUID = playerUUID;
        this.itemID = itemID;
        this.amount = amount;
        this.moneyBank = moneyBank;
        this.itemBank = itemBank;
        this.bot = bot;
    }

    /** The player's user, whose money bank and bank of itemID (made where missing) a player's order uses. */
    protected static BankUser userOf(ServerPlayer player, String itemID) {
        BankUser user = ServerBankManager.getUser().get(player.getUUID());
        return user == null || user.createItemBank(itemID, 0) == null ? null : user;
    }

    /** Locks what a player's order may spend at price: amount x price of money for a buy, the items for a sell. */
    protected boolean lockFunds(long price) {
        return lock(isBuy() ? amount * price : -amount);
    }

    /** Locks toLock more of what the order pays with: money for a buy, items for a sell. */
    protected boolean lock(long toLock) {
        if (amount == 0 || !(isBuy() ? moneyBank : itemBank).lock(toLock)) return false;
        locked += toLock;
        return true;
    }

    /** How many items this order can still trade at price: its rest, as far as its lock or a bot's free balance covers. */
    public long capacity(long price) {
        long funds = bot ? (isBuy() ? moneyBank : itemBank).getBalance() : locked;
        return Math.min(Math.abs(amount - filledAmount), isBuy() ? funds / price : funds);
    }

    /** One trade of qty items at price: the buyer's money goes to the seller, the seller's items to the buyer. */
    public static void trade(Order buy, Order sell, long qty, long price) {
        buy.fill(qty, price);
        sell.fill(qty, price);
        buy.moneyBank.transfer(qty * price, sell.moneyBank);
        sell.itemBank.transfer(qty, buy.itemBank);
    }

    private void fill(long qty, long price) {
        if (!bot) {
            long spent = isBuy() ? qty * price : qty;
            (isBuy() ? moneyBank : itemBank).unlock(spent);
            locked -= spent;
        }
        filledAmount += isBuy() ? qty : -qty;
        transferredMoney += qty * price;
        status = Status.PARTIAL;
        if (filledAmount == amount) end(Status.PROCESSED);
    }

    /** Ends the order, releasing what it still holds locked. */
    public void end(Status endStatus) {
        if (!bot) (isBuy() ? moneyBank : itemBank).unlock(locked);
        locked = 0;
        status = endStatus;
    }

    public boolean isActive() {
        return status == Status.PENDING || status == Status.PARTIAL;
    }

    public long getOrderID() { return orderID; }
    public UUID getPlayerUUID() { return playerUUID; }
    public Status getStatus() { return status; }
    public String getItemID() { return itemID; }
    public int getAmount() { return amount; }
    public int getFilledAmount() { return filledAmount; }
    public boolean isBuy() { return amount > 0; }
    public boolean isSell() { return amount < 0; }

    public int getAveragePrice() {
        return filledAmount == 0 ? 0 : (int) (transferredMoney / Math.abs(filledAmount));
    }
}
