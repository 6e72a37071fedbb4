// Working replacement for the stock market mod's ServerMarket: the trade items with their prices and
// order books, and the market's own bank user. A new order trades at once against the resting limit
// orders of the other side, best price first, then oldest, at the resting order's price.
package net.kroia.stockmarket.market.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.ServerBankManager;
import net.kroia.stockmarket.market.server.bot.ServerTradingBot;
import net.kroia.stockmarket.market.server.order.LimitOrder;
import net.kroia.stockmarket.market.server.order.Order;
import net.kroia.stockmarket.util.PriceHistory;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ServerMarket {
    private static final UUID BOT_USER_UUID = UUID.fromString("00000000-0000-0000-0000-00000000b07e");

    private static final Map<String, TradeItem> items = new LinkedHashMap<>();
    /** Every order added, ended ones too. */
    private static final Map<Long, Order> orders = new LinkedHashMap<>();

    private static class TradeItem {
        int price;
        boolean open = true;
        final PriceHistory history;
        ServerTradingBot bot;
        final List<LimitOrder> book = new ArrayList<>();

        TradeItem(int price) {
            this.price = price;
            this.history = new PriceHistory(price);
        }
    }

    public static boolean isInitialized() {
        return ServerLifecycleHooks.getCurrentServer() != null;
    }

    public static void addTradeItem(String itemID, int startPrice) {
        items.putIfAbsent(itemID, new TradeItem(startPrice));
    }

    public static boolean addTradeItemIfNotExists(String itemID, int startPrice) {
        if (hasItem(itemID)) return false;
        addTradeItem(itemID, startPrice);
        return true;
    }

    public static boolean hasItem(String itemID) {
        return items.containsKey(itemID);
    }

    public static void removeTradingItem(String itemID) {
        TradeItem item = items.remove(itemID);
        if (item != null) item.book.forEach(order -> order.end(Order.Status.CANCELLED));
    }

    public static ArrayList<String> getTradeItemIDs() {
        return new ArrayList<>(items.keySet());
    }

    public static void setMarketOpen(String itemID, boolean open) {
        TradeItem item = items.get(itemID);
        if (item != null) item.open = open;
    }

    public static boolean isMarketOpen(String itemID) {
        TradeItem item = items.get(itemID);
        return item != null && item.open;
    }

    public static int getPrice(String itemID) {
        TradeItem item = items.get(itemID);
        return item == null ? 0 : item.price;
    }

    public static PriceHistory getPriceHistory(String itemID) {
        TradeItem item = items.get(itemID);
        return item == null ? null : item.history;
    }

    // === the market's own trading bots ===

    public static boolean createDefaultBot(String itemID) {
        TradeItem item = items.get(itemID);
        if (item == null || item.bot != null) return false;
        item.bot = new ServerTradingBot();
        return true;
    }

    public static boolean hasTradingBot(String itemID) {
        return getTradingBot(itemID) != null;
    }

    public static ServerTradingBot getTradingBot(String itemID) {
        TradeItem item = items.get(itemID);
        return item == null ? null : item.bot;
    }

    public static void removeTradingBot(String itemID) {
        TradeItem item = items.get(itemID);
        if (item != null) item.bot = null;
    }

    public static void disableAllTradingBots() {
        for (TradeItem item : items.values()) {
            if (item.bot != null) item.bot.setEnabled(false);
        }
    }

    // === orders ===

    public static void addOrder(Order order) {
        orders.put(order.getOrderID(), order);
        TradeItem item = items.get(order.getItemID());
        if (item == null) {
            order.end(Order.Status.CANCELLED);
            return;
        }
        if (item.open) match(item, order);
        if (!order.isActive()) return;
        if (order instanceof LimitOrder limitOrder) {
            item.book.add(limitOrder);
        } else {
            order.end(Order.Status.CANCELLED);
        }
    }

    private static void match(TradeItem item, Order order) {
        List<LimitOrder> candidates = new ArrayList<>();
        for (LimitOrder resting : item.book) {
            if (resting.isBuy() != order.isBuy() && crosses(order, resting.getPrice())) candidates.add(resting);
        }
        Comparator<LimitOrder> byPrice = Comparator.comparingInt(LimitOrder::getPrice);
        candidates.sort((order.isBuy() ? byPrice : byPrice.reversed()).thenComparingLong(Order::getOrderID));
        for (LimitOrder resting : candidates) {
            int price = resting.getPrice();
            long qty = Math.min(order.capacity(price), resting.capacity(price));
            if (qty <= 0) continue;
            Order.trade(order.isBuy() ? order : resting, order.isBuy() ? resting : order, qty, price);
            item.price = price;
            item.history.addPrice(price);
            if (!resting.isActive()) item.book.remove(resting);
            if (!order.isActive()) break;
        }
    }

    /** Whether a resting order's price is at the new order's limit or better; a market order takes any. */
    private static boolean crosses(Order order, int restingPrice) {
        if (!(order instanceof LimitOrder limitOrder)) return true;
        return order.isBuy() ? restingPrice <= limitOrder.getPrice() : restingPrice >= limitOrder.getPrice();
    }

    public static void cancelOrder(long orderID) {
        Order order = orders.get(orderID);
        if (order == null || !order.isActive()) return;
        order.end(Order.Status.CANCELLED);
        TradeItem item = items.get(order.getItemID());
        if (item != null) item.book.remove(order);
    }

    public static void cancelAllOrders(UUID playerUUID) {
        for (Order order : getOrdersFromUser(playerUUID)) {
            cancelOrder(order.getOrderID());
        }
    }

    public static ArrayList<Order> getOrdersFromUser(UUID playerUUID) {
        ArrayList<Order> result = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.getPlayerUUID().equals(playerUUID)) result.add(order);
        }
        return result;
    }

    public static ArrayList<Order> getOrders(String itemID, UUID playerUUID) {
        ArrayList<Order> result = getOrdersFromUser(playerUUID);
        result.removeIf(order -> !order.getItemID().equals(itemID));
        return result;
    }

    // === the market's own bank user ===

    public static BankUser getBotUser() {
        return ServerBankManager.getUser().get(BOT_USER_UUID);
    }

    public static BankUser createBotUser() {
        return ServerBankManager.createUser(BOT_USER_UUID, "StockMarketBot");
    }

    public static UUID getBotUserUUID() {
        return BOT_USER_UUID;
    }
}
