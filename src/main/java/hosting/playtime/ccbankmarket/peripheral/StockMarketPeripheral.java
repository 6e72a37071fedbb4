package hosting.playtime.ccbankmarket.peripheral;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import hosting.playtime.ccbankmarket.PasswordManager;
import hosting.playtime.ccbankmarket.bot.FloorBot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import moze_intel.projecte.api.proxy.IEMCProxy;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.ServerBankManager;
import net.kroia.banksystem.banking.bank.Bank;
import net.kroia.stockmarket.entity.StockMarketEntities;
import net.kroia.stockmarket.entity.custom.StockMarketBlockEntity;
import net.kroia.stockmarket.market.server.ServerMarket;
import net.kroia.stockmarket.market.server.bot.ServerTradingBot;
import net.kroia.stockmarket.market.server.order.LimitOrder;
import net.kroia.stockmarket.market.server.order.MarketOrder;
import net.kroia.stockmarket.market.server.order.Order;
import net.kroia.stockmarket.util.PriceHistory;
import net.kroia.stockmarket.util.ServerPlayerList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Standalone CC:Tweaked peripheral for the Stock Market.
 * Provides full trading functionality including market orders, limit orders,
 * open order management, floor/ceiling bot control, and balance queries.
 * Admin functions take the name and password of a server operator.
 *
 * Peripheral ID: "stock_market"
 *
 * Usage via peripheral.wrap("stock_market") or peripheral.find("stock_market")
 */
public class StockMarketPeripheral implements IPeripheral {

    /**
     * Used only for equals. All trading calls go through static ServerMarket and FloorBot state.
     */
    private final StockMarketBlockEntity marketEntity;

    // =====================================================================
    //                    ITEM BLACKLIST
    // =====================================================================

    private static final Set<String> ITEM_BLACKLIST = new HashSet<>();

    static {
        // Items that may never be added to the market
        ITEM_BLACKLIST.add("minecraft:command_block");
        ITEM_BLACKLIST.add("minecraft:command_block_minecart");
        ITEM_BLACKLIST.add("minecraft:barrier");
        ITEM_BLACKLIST.add("minecraft:bedrock");
        ITEM_BLACKLIST.add("minecraft:structure_block");
        ITEM_BLACKLIST.add("minecraft:structure_void");
        ITEM_BLACKLIST.add("minecraft:jigsaw");
        ITEM_BLACKLIST.add("minecraft:light");
        ITEM_BLACKLIST.add("minecraft:debug_stick");
        ITEM_BLACKLIST.add("minecraft:spawner");
        ITEM_BLACKLIST.add("minecraft:knowledge_book");
    }

    public StockMarketPeripheral(StockMarketBlockEntity marketEntity) {
        this.marketEntity = marketEntity;
    }

    @Override
    public String getType() {
        // Lua scripts locate the block by this string through peripheral.wrap or peripheral.find,
        // so changing it breaks existing scripts.
        return "stock_market";
    }

    // =====================================================================
    //                    EMC INTEGRATION
    // =====================================================================

    /**
     * Gets the EMC value of an item (ProjectE integration).
     * Returns 0 if ProjectE is not loaded or item has no EMC value.
     */
    private long getEMCValue(String itemId) {
        // Any exception during lookup yields 0, as does an unparseable ID or an unknown item.
        // Callers therefore read 0 as "no EMC value" without knowing the cause.
        try {
            ResourceLocation loc = ResourceLocation.tryParse(itemId);
            // tryParse returns null for a malformed ID instead of throwing.
            if (loc == null) return 0;

            Optional<Item> itemOpt = BuiltInRegistries.ITEM.getOptional(loc);
            if (itemOpt.isEmpty()) return 0;

            ItemStack stack = new ItemStack(itemOpt.get());
            return IEMCProxy.INSTANCE.getValue(stack);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Checks if an item is on the item blacklist.
     */
    private boolean isBlacklisted(String itemId) {
        return ITEM_BLACKLIST.contains(itemId);
    }

    // =====================================================================
    //                    PASSWORD VERIFICATION
    // =====================================================================

    /**
     * Verifies the player's password before allowing sensitive operations.
     * @throws LuaException if password is invalid
     */
    private void verifyPassword(String playerName, String password) throws LuaException {
        // Auth failures are raised as Lua errors. Input and market problems in the callers are
        // returned as {success=false, error=...} maps instead.
        if (!PasswordManager.verify(playerName, password)) {
            throw new LuaException("Invalid password for player: " + playerName);
        }
    }

    /**
     * Verifies that the player is a server operator, by the player's password, before admin functions.
     * @throws LuaException if the password is invalid or the player is no operator
     */
    private void verifyOperator(String playerName, String password) throws LuaException {
        if (!PasswordManager.verifyOperator(playerName, password)) {
            throw new LuaException("Operator rights required: " + playerName);
        }
    }

    // =====================================================================
    //                    ITEM MANAGEMENT (Admin Functions, operators only)
    // =====================================================================

    /**
     * Adds an item to the stock market as a tradeable item.
     * @param itemId The item ID (e.g., "minecraft:diamond")
     * @param startPrice Initial price for the item
     * @return Result map with success status
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> addTradeItem(String playerName, String password, String itemId, int startPrice) throws LuaException {
        // The operator check throws before any validation, so non-operators get a Lua error and
        // never a result map.
        verifyOperator(playerName, password);
        Map<String, Object> result = new HashMap<>();

        // Checks run in order: blacklist, price, then registry existence. The first failure
        // decides which error is reported.
        if (isBlacklisted(itemId)) {
            result.put("success", false);
            result.put("error", "Item is blacklisted: " + itemId);
            return result;
        }

        if (startPrice <= 0) {
            result.put("success", false);
            result.put("error", "Start price must be positive");
            return result;
        }

        // Check if item exists
        ResourceLocation loc = ResourceLocation.tryParse(itemId);
        if (loc == null || !BuiltInRegistries.ITEM.containsKey(loc)) {
            result.put("success", false);
            result.put("error", "Item not found: " + itemId);
            return result;
        }

        // Allow item in bank system and add to market
        ServerBankManager.allowItemID(itemId);
        boolean added = ServerMarket.addTradeItemIfNotExists(itemId, startPrice);

        result.put("success", added);
        if (!added) {
            result.put("error", "Item already exists on market");
        }
        return result;
    }

    /**
     * Adds an item to the stock market using automatic EMC-based pricing.
     * Requires ProjectE mod to be active.
     * @param itemId The item ID (e.g., "minecraft:diamond")
     * @return Result map with success status
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> addTradeItemWithEMC(String playerName, String password, String itemId) throws LuaException {
        verifyOperator(playerName, password);
        Map<String, Object> result = new HashMap<>();

        if (isBlacklisted(itemId)) {
            result.put("success", false);
            result.put("error", "Item is blacklisted: " + itemId);
            return result;
        }

        long emcValue = getEMCValue(itemId);
        // This single check covers every case where getEMCValue returns 0, including an unknown
        // item or a failed lookup.
        if (emcValue <= 0) {
            result.put("success", false);
            result.put("error", "Item has no EMC value: " + itemId);
            return result;
        }

        // Allow item in bank system and add to market
        ServerBankManager.allowItemID(itemId);
        // EMC is a long but market prices are ints, so large values are clamped: 3,000,000,000 EMC
        // gives a start price of 2,147,483,647. Both numbers are returned to the caller.
        int startPrice = (int) Math.min(emcValue, Integer.MAX_VALUE);
        boolean added = ServerMarket.addTradeItemIfNotExists(itemId, startPrice);

        result.put("success", added);
        result.put("emcValue", emcValue);
        result.put("startPrice", startPrice);
        if (!added) {
            result.put("error", "Item already exists on market");
        }
        return result;
    }

    /**
     * Removes an item from the stock market.
     * @param itemId The item ID to remove
     * @return true if item was removed
     */
    @LuaFunction(mainThread = true)
    public final boolean removeTradeItem(String playerName, String password, String itemId) throws LuaException {
        verifyOperator(playerName, password);
        // An unknown item returns false rather than raising an error.
        if (!ServerMarket.hasItem(itemId)) {
            return false;
        }
        ServerMarket.removeTradingItem(itemId);
        return true;
    }

    /**
     * Checks if an item is blacklisted from trading.
     * @param itemId The item ID to check
     * @return true if the item is blacklisted
     */
    @LuaFunction(mainThread = true)
    public final boolean isItemBlacklisted(String itemId) {
        return isBlacklisted(itemId);
    }

    /**
     * Gets the list of all blacklisted items.
     * @return List of blacklisted item IDs
     */
    @LuaFunction(mainThread = true)
    public final List<String> getBlacklist() {
        // Returns a copy, so the Lua side cannot change the blacklist. HashSet order is
        // unspecified, so the list order can vary.
        return new ArrayList<>(ITEM_BLACKLIST);
    }

    /**
     * Gets the EMC value of an item.
     * @param itemId The item ID
     * @return EMC value, or 0 if not found/ProjectE not loaded
     */
    @LuaFunction(mainThread = true)
    public final long getEMC(String itemId) {
        return getEMCValue(itemId);
    }

    // =====================================================================
    //                    TRADING BOT MANAGEMENT
    // =====================================================================

    /**
     * Creates a default trading bot for an item.
     * @param itemId The item ID
     * @return true if bot was created
     */
    @LuaFunction(mainThread = true)
    public final boolean createBot(String playerName, String password, String itemId) throws LuaException {
        verifyOperator(playerName, password);
        if (!ServerMarket.hasItem(itemId)) {
            return false;
        }
        return ServerMarket.createDefaultBot(itemId);
    }

    /**
     * Checks if an item has a trading bot.
     * @param itemId The item ID
     * @return true if item has a trading bot
     */
    @LuaFunction(mainThread = true)
    public final boolean hasBot(String itemId) {
        return ServerMarket.hasTradingBot(itemId);
    }

    /**
     * Enables or disables a trading bot.
     * @param itemId The item ID
     * @param enabled true to enable, false to disable
     * @return true if bot state was changed
     */
    @LuaFunction(mainThread = true)
    public final boolean setBotEnabled(String playerName, String password, String itemId, boolean enabled) throws LuaException {
        verifyOperator(playerName, password);
        // False when no bot exists. The null check below also guards a bot that vanishes between
        // the two calls.
        if (!ServerMarket.hasTradingBot(itemId)) {
            return false;
        }
        ServerTradingBot bot = ServerMarket.getTradingBot(itemId);
        if (bot != null) {
            bot.setEnabled(enabled);
            return true;
        }
        return false;
    }

    /**
     * Checks if a trading bot is enabled.
     * @param itemId The item ID
     * @return true if bot exists and is enabled
     */
    @LuaFunction(mainThread = true)
    public final boolean isBotEnabled(String itemId) {
        if (!ServerMarket.hasTradingBot(itemId)) {
            return false;
        }
        ServerTradingBot bot = ServerMarket.getTradingBot(itemId);
        return bot != null && bot.isEnabled();
    }

    /**
     * Removes a trading bot from an item.
     * @param itemId The item ID
     */
    @LuaFunction(mainThread = true)
    public final void removeBot(String playerName, String password, String itemId) throws LuaException {
        verifyOperator(playerName, password);
        // Called whether or not the item has a bot. Nothing is returned.
        ServerMarket.removeTradingBot(itemId);
    }

    // =====================================================================
    //                    MARKET STATE
    // =====================================================================

    /**
     * Opens or closes the market for an item.
     * @param itemId The item ID
     * @param open true to open, false to close
     * @return true if market state was changed
     */
    @LuaFunction(mainThread = true)
    public final boolean setMarketOpen(String playerName, String password, String itemId, boolean open) throws LuaException {
        verifyOperator(playerName, password);
        if (!ServerMarket.hasItem(itemId)) {
            return false;
        }
        ServerMarket.setMarketOpen(itemId, open);
        return true;
    }

    /**
     * Gets the current price of an item.
     * @param itemId The item ID
     * @return Current price, or 0 if item doesn't exist
     */
    @LuaFunction(mainThread = true)
    public final int getPrice(String itemId) {
        // An unknown item returns 0, the same value a Lua caller gets for any missing price.
        if (!ServerMarket.hasItem(itemId)) {
            return 0;
        }
        return ServerMarket.getPrice(itemId);
    }

    /**
     * Gets detailed price information for an item.
     * @param itemId The item ID
     * @return Map with price details (price, isMarketOpen, lowPrice, highPrice)
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getPriceInfo(String itemId) {
        Map<String, Object> info = new HashMap<>();

        // For unknown items only isTradeable and price are set. isMarketOpen, lowPrice and
        // highPrice are absent, not false or 0.
        if (!ServerMarket.hasItem(itemId)) {
            info.put("isTradeable", false);
            info.put("price", 0);
            return info;
        }

        info.put("isTradeable", true);
        info.put("price", ServerMarket.getPrice(itemId));
        info.put("isMarketOpen", ServerMarket.isMarketOpen(itemId));

        PriceHistory history = ServerMarket.getPriceHistory(itemId);
        // Low and high prices are present only when the item has a price history.
        if (history != null) {
            info.put("lowPrice", history.getLowPrice());
            info.put("highPrice", history.getHighPrice());
        }

        return info;
    }

    /**
     * Gets all tradeable item IDs.
     * @return List of item IDs
     */
    @LuaFunction(mainThread = true)
    public final List<String> getMarketItems() {
        return ServerMarket.getTradeItemIDs();
    }

    /**
     * Checks if an item is tradeable on this market.
     * @param itemId The item ID
     * @return true if item can be traded
     */
    @LuaFunction(mainThread = true)
    public final boolean isTradeable(String itemId) {
        return ServerMarket.hasItem(itemId);
    }

    /**
     * Checks if the market for an item is open.
     * @param itemId The item ID
     * @return true if market is open
     */
    @LuaFunction(mainThread = true)
    public final boolean isMarketOpen(String itemId) {
        if (!ServerMarket.hasItem(itemId)) {
            return false;
        }
        return ServerMarket.isMarketOpen(itemId);
    }

    // =====================================================================
    //                    ORDER MANAGEMENT - BUY ORDERS
    // =====================================================================

    /**
     * Places a market buy order.
     * Requires password verification.
     * @param playerName The player placing the order
     * @param password The player's password
     * @param itemId The item to buy
     * @param amount The amount to buy
     * @return Result map with success status and order ID
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> buy(String playerName, String password, String itemId, int amount) throws LuaException {
        verifyPassword(playerName, password);

        Map<String, Object> result = new HashMap<>();

        if (amount <= 0) {
            result.put("success", false);
            result.put("error", "Amount must be positive");
            return result;
        }

        if (!ServerMarket.hasItem(itemId)) {
            result.put("success", false);
            result.put("error", "Item not tradeable: " + itemId);
            return result;
        }

        if (!ServerMarket.isMarketOpen(itemId)) {
            result.put("success", false);
            result.put("error", "Market is closed for: " + itemId);
            return result;
        }

        // Orders need the player online. Amount, item and market-open checks come first, so those
        // errors are reported even for offline players.
        ServerPlayer player = ServerPlayerList.getPlayer(playerName);
        if (player == null) {
            result.put("success", false);
            result.put("error", "Player not online: " + playerName);
            return result;
        }

        // Null from create means the order could not be made, for example due to insufficient
        // funds. In that case nothing is added to the market.
        MarketOrder order = MarketOrder.create(player, itemId, amount);
        if (order == null) {
            result.put("success", false);
            result.put("error", "Insufficient funds or unable to create order");
            return result;
        }

        // The order ID is read after the order is added, and only on success.
        ServerMarket.addOrder(order);
        result.put("success", true);
        result.put("orderId", order.getOrderID());
        return result;
    }

    /**
     * Places a market sell order.
     * Requires password verification.
     * @param playerName The player placing the order
     * @param password The player's password
     * @param itemId The item to sell
     * @param amount The amount to sell
     * @return Result map with success status and order ID
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> sell(String playerName, String password, String itemId, int amount) throws LuaException {
        verifyPassword(playerName, password);

        Map<String, Object> result = new HashMap<>();

        if (amount <= 0) {
            result.put("success", false);
            result.put("error", "Amount must be positive");
            return result;
        }

        if (!ServerMarket.hasItem(itemId)) {
            result.put("success", false);
            result.put("error", "Item not tradeable: " + itemId);
            return result;
        }

        if (!ServerMarket.isMarketOpen(itemId)) {
            result.put("success", false);
            result.put("error", "Market is closed for: " + itemId);
            return result;
        }

        ServerPlayer player = ServerPlayerList.getPlayer(playerName);
        if (player == null) {
            result.put("success", false);
            result.put("error", "Player not online: " + playerName);
            return result;
        }

        // Direction is carried by the sign of the amount, negative meaning sell. Amount was
        // checked positive above, so the negation is always negative and cannot overflow an int.
        MarketOrder order = MarketOrder.create(player, itemId, -amount);
        if (order == null) {
            result.put("success", false);
            result.put("error", "Insufficient items or unable to create order");
            return result;
        }

        ServerMarket.addOrder(order);
        result.put("success", true);
        result.put("orderId", order.getOrderID());
        return result;
    }

    /**
     * Places a limit buy order.
     * Requires password verification.
     * @param playerName The player placing the order
     * @param password The player's password
     * @param itemId The item to buy
     * @param amount The amount to buy
     * @param maxPrice The maximum price per item
     * @return Result map with success status and order ID
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> limitBuy(String playerName, String password, String itemId, int amount, int maxPrice) throws LuaException {
        verifyPassword(playerName, password);

        Map<String, Object> result = new HashMap<>();

        if (amount <= 0) {
            result.put("success", false);
            result.put("error", "Amount must be positive");
            return result;
        }

        if (maxPrice <= 0) {
            result.put("success", false);
            result.put("error", "Price must be positive");
            return result;
        }

        // Limit orders have no market-open check, unlike buy and sell, so they can be placed while
        // an item's market is closed.
        if (!ServerMarket.hasItem(itemId)) {
            result.put("success", false);
            result.put("error", "Item not tradeable: " + itemId);
            return result;
        }

        ServerPlayer player = ServerPlayerList.getPlayer(playerName);
        if (player == null) {
            result.put("success", false);
            result.put("error", "Player not online: " + playerName);
            return result;
        }

        LimitOrder order = LimitOrder.create(player, itemId, amount, maxPrice);
        if (order == null) {
            result.put("success", false);
            result.put("error", "Insufficient funds or unable to create order");
            return result;
        }

        ServerMarket.addOrder(order);
        result.put("success", true);
        result.put("orderId", order.getOrderID());
        return result;
    }

    /**
     * Places a limit sell order.
     * Requires password verification.
     * @param playerName The player placing the order
     * @param password The player's password
     * @param itemId The item to sell
     * @param amount The amount to sell
     * @param minPrice The minimum price per item
     * @return Result map with success status and order ID
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> limitSell(String playerName, String password, String itemId, int amount, int minPrice) throws LuaException {
        verifyPassword(playerName, password);

        Map<String, Object> result = new HashMap<>();

        if (amount <= 0) {
            result.put("success", false);
            result.put("error", "Amount must be positive");
            return result;
        }

        if (minPrice <= 0) {
            result.put("success", false);
            result.put("error", "Price must be positive");
            return result;
        }

        if (!ServerMarket.hasItem(itemId)) {
            result.put("success", false);
            result.put("error", "Item not tradeable: " + itemId);
            return result;
        }

        ServerPlayer player = ServerPlayerList.getPlayer(playerName);
        if (player == null) {
            result.put("success", false);
            result.put("error", "Player not online: " + playerName);
            return result;
        }

        // Same sign rule as for market sells: selling 5 at a minimum of 20 becomes an order of -5
        // at price 20.
        LimitOrder order = LimitOrder.create(player, itemId, -amount, minPrice);
        if (order == null) {
            result.put("success", false);
            result.put("error", "Insufficient items or unable to create order");
            return result;
        }

        ServerMarket.addOrder(order);
        result.put("success", true);
        result.put("orderId", order.getOrderID());
        return result;
    }

    // =====================================================================
    //                    ORDER MANAGEMENT - OPEN ORDERS
    // =====================================================================

    /**
     * Cancels one of the player's orders by ID.
     * Requires password verification.
     * @param playerName The player name
     * @param password The player's password
     * @param orderId The order ID to cancel
     * @return true if the order is the player's (it is cancelled while still open)
     */
    @LuaFunction(mainThread = true)
    public final boolean cancelOrder(String playerName, String password, long orderId) throws LuaException {
        verifyPassword(playerName, password);
        // Only orders listed for this player's UUID can be cancelled. Another player's order ID is
        // never matched and the call returns false. The UUID comes from PasswordManager, not from
        // the online or bank lookup used below.
        for (Order order : ServerMarket.getOrdersFromUser(PasswordManager.getUUIDForName(playerName))) {
            if (order.getOrderID() == orderId) {
                // True is returned as soon as the ID belongs to the player, whatever the order's
                // state. Cancellation itself is left to ServerMarket.
                ServerMarket.cancelOrder(orderId);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels all open orders for a player.
     * Requires password verification.
     * @param playerName The player name
     * @param password The player's password
     * @return true if orders were cancelled
     */
    @LuaFunction(mainThread = true)
    public final boolean cancelAllOrders(String playerName, String password) throws LuaException {
        verifyPassword(playerName, password);

        // The UUID is resolved from the online player list first, then from the bank user, so
        // offline players with a bank account still work. If neither has it, a Lua error is raised
        // and no empty list is returned.
        UUID playerUUID = ServerPlayerList.getPlayerUUID(playerName);
        if (playerUUID == null) {
            BankUser user = ServerBankManager.getUser(playerName);
            if (user == null) {
                throw new LuaException("Player not found: " + playerName);
            }
            playerUUID = user.getPlayerUUID();
            if (playerUUID == null) {
                throw new LuaException("Player UUID not found for: " + playerName);
            }
        }

        ServerMarket.cancelAllOrders(playerUUID);
        // Always true once the UUID resolves. Whether any orders existed is not reported.
        return true;
    }

    /**
     * Gets all open orders for a player.
     * Requires password verification.
     * @param playerName The player name
     * @param password The player's password
     * @return List of open order info maps
     */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getOpenOrders(String playerName, String password) throws LuaException {
        verifyPassword(playerName, password);

        List<Map<String, Object>> orders = new ArrayList<>();

        // Same online-then-bank UUID lookup as cancelAllOrders, throwing when the player cannot be
        // resolved.
        UUID playerUUID = ServerPlayerList.getPlayerUUID(playerName);
        if (playerUUID == null) {
            BankUser user = ServerBankManager.getUser(playerName);
            if (user == null) {
                throw new LuaException("Player not found: " + playerName);
            }
            playerUUID = user.getPlayerUUID();
            if (playerUUID == null) {
                throw new LuaException("Player UUID not found for: " + playerName);
            }
        }

        ArrayList<Order> playerOrders = ServerMarket.getOrdersFromUser(playerUUID);
        for (Order order : playerOrders) {
            // Only PENDING and PARTIAL count as open. Filled and cancelled orders are left out
            // here, though getOrders returns them.
            if (order.getStatus() == Order.Status.PENDING || order.getStatus() == Order.Status.PARTIAL) {
                Map<String, Object> info = new HashMap<>();
                info.put("orderId", order.getOrderID());
                info.put("itemId", order.getItemID());
                info.put("amount", order.getAmount());
                info.put("filledAmount", order.getFilledAmount());
                info.put("status", order.getStatus().toString());
                info.put("isBuy", order.isBuy());
                info.put("isSell", order.isSell());

                // Only limit orders carry a "price" key. Market orders have type "market" and no
                // price entry.
                if (order instanceof LimitOrder limitOrder) {
                    info.put("type", "limit");
                    info.put("price", limitOrder.getPrice());
                } else {
                    info.put("type", "market");
                }
                orders.add(info);
            }
        }
        return orders;
    }

    /**
     * Gets all orders (including filled/cancelled) for a specific item and user.
     * Requires password verification.
     * @param playerName The player name
     * @param password The player's password
     * @param itemId The item ID
     * @return List of order info maps
     */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getOrders(String playerName, String password, String itemId) throws LuaException {
        verifyPassword(playerName, password);

        List<Map<String, Object>> orders = new ArrayList<>();

        // Same UUID lookup as getOpenOrders. Orders are then filtered by item and user inside
        // ServerMarket.
        UUID playerUUID = ServerPlayerList.getPlayerUUID(playerName);
        if (playerUUID == null) {
            BankUser user = ServerBankManager.getUser(playerName);
            if (user == null) {
                throw new LuaException("Player not found: " + playerName);
            }
            playerUUID = user.getPlayerUUID();
            if (playerUUID == null) {
                throw new LuaException("Player UUID not found for: " + playerName);
            }
        }

        ArrayList<Order> itemOrders = ServerMarket.getOrders(itemId, playerUUID);
        for (Order order : itemOrders) {
            Map<String, Object> info = new HashMap<>();
            info.put("orderId", order.getOrderID());
            info.put("itemId", order.getItemID());
            info.put("amount", order.getAmount());
            info.put("filledAmount", order.getFilledAmount());
            info.put("status", order.getStatus().toString());
            info.put("isBuy", order.isBuy());
            // This listing adds averagePrice and omits isSell, unlike getOpenOrders.
            info.put("averagePrice", order.getAveragePrice());

            if (order instanceof LimitOrder limitOrder) {
                info.put("type", "limit");
                info.put("price", limitOrder.getPrice());
            } else {
                info.put("type", "market");
            }
            orders.add(info);
        }
        return orders;
    }

    // =====================================================================
    //                    BALANCE QUERIES
    // =====================================================================

    /**
     * Gets a player's money balance.
     * Requires password verification.
     * @param playerName The player name
     * @param password The player's password
     * @return Money balance
     */
    @LuaFunction(mainThread = true)
    public final long getBalance(String playerName, String password) throws LuaException {
        verifyPassword(playerName, password);

        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }
        Bank moneyBank = user.getMoneyBank();
        // A missing user is an error, but a user without a money bank reports a balance of 0.
        if (moneyBank == null) {
            return 0;
        }
        return moneyBank.getBalance();
    }

    /**
     * Gets a player's item balance.
     * Requires password verification.
     * @param playerName The player name
     * @param password The player's password
     * @param itemId The item ID
     * @return Item balance
     */
    @LuaFunction(mainThread = true)
    public final long getItemBalance(String playerName, String password, String itemId) throws LuaException {
        verifyPassword(playerName, password);

        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }
        Bank bank = user.getBank(itemId);
        // An item the user has no bank for reports 0 rather than an error.
        if (bank == null) {
            return 0;
        }
        return bank.getBalance();
    }

    // =====================================================================
    //                    FLOOR BOT MANAGEMENT
    // =====================================================================

    /**
     * Enables or disables the floor bot.
     * @param enabled true to enable, false to disable
     */
    @LuaFunction(mainThread = true)
    public final void setFloorBotEnabled(String playerName, String password, boolean enabled) throws LuaException {
        verifyOperator(playerName, password);
        // FloorBot is a single shared instance. Settings changed through any peripheral apply
        // server-wide.
        FloorBot.getInstance().setEnabled(enabled);
    }

    /**
     * Checks if the floor bot is enabled.
     * @return true if floor bot is enabled
     */
    @LuaFunction(mainThread = true)
    public final boolean isFloorBotEnabled() {
        return FloorBot.getInstance().isEnabled();
    }

    /**
     * Sets the floor bot percentage.
     * @param percentage The percentage (0.0 to 1.0)
     */
    @LuaFunction(mainThread = true)
    public final void setFloorBotPercentage(String playerName, String password, double percentage) throws LuaException {
        verifyOperator(playerName, password);
        // The value goes to FloorBot unchecked. No 0.0 to 1.0 range check happens here.
        FloorBot.getInstance().setFloorPercentage(percentage);
    }

    /**
     * Gets the floor bot percentage.
     * @return The percentage (0.0 to 1.0)
     */
    @LuaFunction(mainThread = true)
    public final double getFloorBotPercentage() {
        return FloorBot.getInstance().getFloorPercentage();
    }

    /**
     * Sets the floor bot max order amount.
     * @param amount Maximum items to buy per order cycle
     */
    @LuaFunction(mainThread = true)
    public final void setFloorBotMaxAmount(String playerName, String password, int amount) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().setMaxOrderAmount(amount);
    }

    /**
     * Gets the floor bot max order amount.
     * @return Maximum items per order
     */
    @LuaFunction(mainThread = true)
    public final int getFloorBotMaxAmount() {
        return FloorBot.getInstance().getMaxOrderAmount();
    }

    /**
     * Gets the floor bot status.
     * @return Status map with all floor bot settings and state
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getFloorBotStatus() {
        return FloorBot.getInstance().getStatus();
    }

    /**
     * Gets the floor price for an item.
     * @param itemId The item ID
     * @return Floor price, or 0 if not tracked
     */
    @LuaFunction(mainThread = true)
    public final long getFloorPrice(String itemId) {
        return FloorBot.getInstance().getFloorPrice(itemId);
    }

    /**
     * Gets all tracked floor prices.
     * @return Map of item ID to floor price
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Long> getAllFloorPrices() {
        return FloorBot.getInstance().getFloorPrices();
    }

    /**
     * Forces an update of all tracked items and buy orders.
     */
    @LuaFunction(mainThread = true)
    public final void forceFloorBotUpdate() {
        FloorBot.getInstance().forceUpdate();
    }

    /**
     * Checks if a buy order exists for an item.
     * @param itemId The item ID
     * @return true if a buy order exists
     */
    @LuaFunction(mainThread = true)
    public final boolean hasFloorBotBuyOrder(String itemId) {
        return FloorBot.getInstance().hasActiveBuyOrder(itemId);
    }

    /**
     * Gets detailed information about an item being tracked by the floor bot.
     * @param itemId The item ID
     * @return Info map with EMC, floor price, and order status
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getFloorBotItemInfo(String itemId) {
        Map<String, Object> info = new HashMap<>();
        FloorBot bot = FloorBot.getInstance();

        info.put("isTracked", bot.isItemTracked(itemId));
        info.put("emcValue", bot.getTrackedEMC(itemId));
        info.put("floorPrice", bot.getFloorPrice(itemId));
        info.put("hasBuyOrder", bot.hasActiveBuyOrder(itemId));
        info.put("buyOrderId", bot.getBuyOrderId(itemId));
        info.put("isInMarket", ServerMarket.hasItem(itemId));
        info.put("isMarketOpen", ServerMarket.isMarketOpen(itemId));

        return info;
    }

    /**
     * Gets the current bot orders for an item's order book.
     * Shows bid (buy) and ask (sell) information at bot's configured levels.
     *
     * NOTE: This shows bot-specific orders, not the full market order book.
     * Other players' orders on the market are not visible here.
     *
     * @param itemId The item ID
     * @return Map with bidPrice, bidQuantity, askPrice, askQuantity (bot-specific)
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getOrderBookInfo(String itemId) {
        Map<String, Object> info = new HashMap<>();
        FloorBot bot = FloorBot.getInstance();

        // Get BID info (buy orders from the bot)
        long bidPrice = bot.getFloorPrice(itemId);
        boolean hasBotBid = bot.hasActiveBuyOrder(itemId);
        int maxOrderAmount = bot.getMaxOrderAmount();

        info.put("bidPrice", bidPrice);
        // Reports the configured max order amount, not the remaining size of the bot's actual buy
        // order. It is 0 when no bid is active.
        info.put("bidQuantity", hasBotBid ? maxOrderAmount : 0);
        info.put("hasBotBid", hasBotBid);

        // Get ASK info (sell orders from the bot), using the ceiling price as the "ask" reference
        long askPrice = bot.getCeilingPrice(itemId);
        boolean hasBotAsk = bot.hasActiveSellOrder(itemId);

        // Get actual bot inventory for limit order sell quantity
        long botItemBalance = bot.getItemBalance(itemId);
        info.put("askPrice", askPrice);
        // Ask quantity is the bot's whole item bank balance when a sell order is active, otherwise
        // 0.
        info.put("askQuantity", hasBotAsk ? botItemBalance : 0);
        info.put("hasBotAsk", hasBotAsk);

        // Additional info
        info.put("emcValue", bot.getTrackedEMC(itemId));

        return info;
    }

    /**
     * Debug method: Try to create a buy order for an item directly.
     * Returns detailed information about what happens.
     * @param itemId The item ID to test
     * @return Map with success status and details
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> debugCreateBuyOrder(String itemId) {
        Map<String, Object> result = new HashMap<>();
        FloorBot bot = FloorBot.getInstance();

        // Unlike the other floor bot setters this has no operator check. The order built here is
        // reported but never passed to ServerMarket.addOrder. Any exception is returned in the map
        // rather than raised as a Lua error.
        try {
            // Get bot user
            BankUser botUser = ServerMarket.getBotUser();
            if (botUser == null) {
                result.put("success", false);
                result.put("error", "No bot user");
                return result;
            }

            UUID botUUID = botUser.getPlayerUUID();
            Bank moneyBank = botUser.getMoneyBank();
            if (moneyBank == null) {
                result.put("success", false);
                result.put("error", "No money bank");
                return result;
            }

            // Check item exists
            if (!ServerMarket.hasItem(itemId)) {
                result.put("success", false);
                result.put("error", "Item not in market");
                return result;
            }

            // Ensure item bank
            ServerBankManager.allowItemID(itemId);
            Bank itemBank = botUser.getBank(itemId);
            if (itemBank == null) {
                // A new item bank starts at a balance of 0. A null result from either lookup or
                // creation ends the call with an error entry.
                itemBank = botUser.createItemBank(itemId, 0L);
            }
            if (itemBank == null) {
                result.put("success", false);
                result.put("error", "Could not create item bank");
                return result;
            }

            result.put("itemBankBalance", itemBank.getBalance());
            result.put("moneyBankBalance", moneyBank.getBalance());

            // Get floor price
            long floorPrice = bot.getFloorPrice(itemId);
            if (floorPrice <= 0) {
                result.put("success", false);
                result.put("error", "Floor price is 0 or negative");
                result.put("floorPrice", floorPrice);
                return result;
            }

            // Calculate amount
            int floorPriceInt = (int) Math.min(floorPrice, Integer.MAX_VALUE);
            int amount = bot.getMaxOrderAmount();

            result.put("floorPrice", floorPriceInt);
            result.put("amount", amount);

            // Try to create the order
            LimitOrder buyOrder = LimitOrder.createBotOrder(botUUID, moneyBank, itemBank, itemId, amount, floorPriceInt);

            if (buyOrder == null) {
                result.put("success", false);
                result.put("error", "createBotOrder returned null");
                return result;
            }

            result.put("success", true);
            result.put("orderWouldBeCreated", true);
            result.put("orderId", buyOrder.getOrderID());

        } catch (Exception e) {
            result.put("success", false);
            result.put("error", "Exception: " + e.getMessage());
            result.put("exceptionType", e.getClass().getSimpleName());
        }

        return result;
    }

    /**
     * Cancels all floor bot orders, buy and sell.
     */
    @LuaFunction(mainThread = true)
    public final void cancelFloorBotOrders(String playerName, String password) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().cancelAllOrders();
    }

    /**
     * Disables all original trading bots.
     */
    @LuaFunction(mainThread = true)
    public final void disableOriginalBots(String playerName, String password) throws LuaException {
        verifyOperator(playerName, password);
        ServerMarket.disableAllTradingBots();
        System.out.println("[CCBankMarket] Disabled all original trading bots");
    }

    /**
     * Cancels all orders from the bot user.
     */
    @LuaFunction(mainThread = true)
    public final void cancelAllBotOrders(String playerName, String password) throws LuaException {
        verifyOperator(playerName, password);
        UUID botUUID = ServerMarket.getBotUserUUID();
        // With no bot user nothing is cancelled, and the call still completes without an error.
        if (botUUID != null) {
            ServerMarket.cancelAllOrders(botUUID);
            System.out.println("[CCBankMarket] Cancelled all bot orders");
        }
    }

    /**
     * Full reset: Disables original bots, cancels old orders, and reinitializes FloorBot.
     * Call this once to clean up the market and start fresh with FloorBot managing everything.
     */
    @LuaFunction(mainThread = true)
    public final void resetAndReinitializeFloorBot(String playerName, String password) throws LuaException {
        verifyOperator(playerName, password);
        // 1. Disable original trading bots
        ServerMarket.disableAllTradingBots();
        System.out.println("[CCBankMarket] Step 1: Disabled original trading bots");

        // 2. Cancel all existing bot orders
        UUID botUUID = ServerMarket.getBotUserUUID();
        // With no bot user UUID, step 2 is skipped and not logged, and the remaining steps still
        // run.
        if (botUUID != null) {
            ServerMarket.cancelAllOrders(botUUID);
            System.out.println("[CCBankMarket] Step 2: Cancelled all bot orders");
        }

        // 3. Clear FloorBot state
        FloorBot.getInstance().cancelAllOrders();
        System.out.println("[CCBankMarket] Step 3: Cleared FloorBot state");

        // 4. Force FloorBot update to recreate orders
        FloorBot.getInstance().forceUpdate();
        System.out.println("[CCBankMarket] Step 4: Triggered FloorBot update");
    }

    /**
     * Adds an item to the floor bot blacklist.
     * @param itemId The item ID to blacklist
     */
    @LuaFunction(mainThread = true)
    public final void addToFloorBotBlacklist(String playerName, String password, String itemId) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().addToBlacklist(itemId);
    }

    /**
     * Removes an item from the floor bot blacklist.
     * @param itemId The item ID to remove
     */
    @LuaFunction(mainThread = true)
    public final void removeFromFloorBotBlacklist(String playerName, String password, String itemId) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().removeFromBlacklist(itemId);
    }

    /**
     * Gets the floor bot blacklist.
     * @return List of blacklisted item IDs
     */
    @LuaFunction(mainThread = true)
    public final List<String> getFloorBotBlacklist() {
        // Copied for the same reason as getBlacklist.
        return new ArrayList<>(FloorBot.getInstance().getBlacklist());
    }

    /**
     * Sets the floor bot ceiling percentage.
     * @param percentage The percentage (e.g., 1.1 = 110%)
     */
    @LuaFunction(mainThread = true)
    public final void setFloorBotCeilingPercentage(String playerName, String password, double percentage) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().setCeilingPercentage(percentage);
    }

    /**
     * Gets the floor bot ceiling percentage.
     * @return The ceiling percentage (e.g., 1.1 = 110%)
     */
    @LuaFunction(mainThread = true)
    public final double getFloorBotCeilingPercentage() {
        return FloorBot.getInstance().getCeilingPercentage();
    }

    /**
     * Sets the floor bot auto-sell mode.
     * @param enabled true to enable auto-sell
     */
    @LuaFunction(mainThread = true)
    public final void setFloorBotAutoSell(String playerName, String password, boolean enabled) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().setAutoSell(enabled);
    }

    /**
     * Gets the floor bot auto-sell mode.
     * @return true if auto-sell is enabled
     */
    @LuaFunction(mainThread = true)
    public final boolean isFloorBotAutoSell() {
        return FloorBot.getInstance().isAutoSell();
    }

    /**
     * Enables or disables infinite money mode for the floor bot.
     * @param enabled true to enable infinite money
     */
    @LuaFunction(mainThread = true)
    public final void setFloorBotInfiniteMoney(String playerName, String password, boolean enabled) throws LuaException {
        verifyOperator(playerName, password);
        FloorBot.getInstance().setInfiniteMoney(enabled);
    }

    /**
     * Checks if floor bot has infinite money mode.
     * @return true if infinite money is enabled
     */
    @LuaFunction(mainThread = true)
    public final boolean hasFloorBotInfiniteMoney() {
        return FloorBot.getInstance().hasInfiniteMoney();
    }

    /**
     * Gets the number of active buy orders FloorBot has.
     * @return Number of active buy orders
     */
    @LuaFunction(mainThread = true)
    public final int getFloorBotBuyOrderCount() {
        return FloorBot.getInstance().getActiveBuyOrderCount();
    }

    /**
     * Gets the number of active sell orders FloorBot has.
     * @return Number of active sell orders
     */
    @LuaFunction(mainThread = true)
    public final int getFloorBotSellOrderCount() {
        return FloorBot.getInstance().getActiveSellOrderCount();
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        // Identity comparison on the block entity: each capability query builds a new wrapper, so
        // two wrappers for the same block must compare equal or the computer would see a detach
        // and reattach.
        return other instanceof StockMarketPeripheral o && marketEntity == o.marketEntity;
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // Registration failures are logged and swallowed, so the mod still loads but no
        // stock_market peripheral is exposed.
        try {
            BlockEntityType<StockMarketBlockEntity> type = StockMarketEntities.STOCK_MARKET_BLOCK_ENTITY.get();
            event.registerBlockEntity(
                PeripheralCapability.get(),
                type,
                (blockEntity, direction) -> new StockMarketPeripheral(blockEntity)
            );
        } catch (Exception e) {
            System.err.println("[CCBankMarket] Failed to register stock_market peripheral: " + e.getMessage());
        }
    }
}
