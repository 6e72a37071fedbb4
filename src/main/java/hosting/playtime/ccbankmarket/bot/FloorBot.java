/*
 * Runs a single market-making bot that keeps one buy limit order per item that has a ProjectE EMC
 * value, priced at a fraction of that value, and can resell what it holds at a higher multiple.
 * initializeMarketItems must run first: it records each item's EMC in emcValues, registers the
 * item with the bank and the market, funds the bot and places the first buy orders. onServerTick
 * then re-reads the config on every tick and, once per interval, calls maintenanceCheck. That
 * method walks emcValues, replaces buy orders the market no longer lists as open, and opens or
 * cancels sell orders based on the bot's item balance, sharing order ids through activeBuyOrders
 * and activeSellOrders.
 */
package hosting.playtime.ccbankmarket.bot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.emc.EMCMappingHandler;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.ServerBankManager;
import net.kroia.banksystem.banking.bank.Bank;
import net.kroia.stockmarket.market.server.ServerMarket;
import net.kroia.stockmarket.market.server.order.LimitOrder;
import net.kroia.stockmarket.market.server.order.Order;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * FloorBot - Automatically places buy orders at a percentage of EMC value.
 * 
 * - All items with an EMC value get a buy order at startup
 * - Missing buy orders are recreated during periodic maintenance
 * - Bought items are offered for sale at the ceiling price when auto-sell is on
 */
public class FloorBot {

    /**
     * Created lazily by getInstance; every caller shares this one bot and its maps.
     */
    private static FloorBot INSTANCE;

    // === Configuration ===
    private boolean enabled = true;
    /**
     * Fraction of EMC used as the buy price: 0.10 on an item worth 64 EMC gives (long)6.4 = 6,
     * raised to 1 whenever the product truncates below 1.
     */
    private double floorPercentage = 0.10;
    /**
     * Fraction of EMC used as the sell price, from 0.01 to 10.0 through the setter or the config;
     * 1.0 sells at the EMC value itself.
     */
    private double ceilingPercentage = 1.0;
    /**
     * Quantity of every buy order, and the upper bound on each sell order's quantity.
     */
    private int maxOrderAmount = 1000;
    /**
     * Wall-clock gap between maintenance runs; syncFromConfig overwrites it with the configured
     * seconds times 1000.
     */
    private long updateIntervalMs = 30000;
    /**
     * When true, maintenance tops up the bot's money bank through ensureBotHasMoney;
     * syncFromConfig never reads this flag, so it lives only in memory.
     */
    private boolean infiniteMoney = true;
    /**
     * Switches sell-order management in maintenanceCheck on or off; buy orders are placed either
     * way.
     */
    private boolean autoSell = true;
    
    // === State Tracking ===
    private final Map<String, Long> activeBuyOrders = new ConcurrentHashMap<>();
    /**
     * Item id to the order id of the bot's current sell order, kept like the buy map; an entry is
     * added only after addOrder succeeds and removed when maintenance cancels the order or finds
     * it no longer open.
     */
    private final Map<String, Long> activeSellOrders = new ConcurrentHashMap<>();
    /**
     * Last floor price computed per item, refreshed whenever a buy order is placed; getFloorPrice
     * returns 0 for items never priced.
     */
    private final Map<String, Long> floorPrices = new ConcurrentHashMap<>();
    /**
     * Last ceiling price per item, set at initialization and again whenever maintenance opens a
     * sell order.
     */
    private final Map<String, Long> ceilingPrices = new ConcurrentHashMap<>();
    /**
     * Item id to stored EMC; its key set is the list of items maintenance manages, and only
     * initializeMarketItems adds to it.
     */
    private final Map<String, Long> emcValues = new ConcurrentHashMap<>();
    
    // === Market sync ===
    private long lastUpdateTime = 0;
    
    // === Initialization ===
    private boolean initialized = false;
    /**
     * These three counters count every failure of their kind, but only the first five of each are
     * printed so the log stays short when many items fail; nothing resets them.
     */
    private int nullBankCount = 0;
    private int nullOrderCount = 0;
    private int errorCount = 0;
    
    // Items to exclude from FloorBot
    private final Set<String> blacklist = new HashSet<>();
    
    /**
     * Items listed here are skipped at initialization and during maintenance; addToBlacklist can
     * extend the set at runtime.
     */
    private FloorBot() {
        blacklist.add("minecraft:command_block");
        blacklist.add("minecraft:barrier");
        blacklist.add("minecraft:bedrock");
        blacklist.add("minecraft:structure_block");
        blacklist.add("minecraft:spawner"); 
        blacklist.add("banksystem:money");
    }
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FloorBot getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FloorBot();
        }
        return INSTANCE;
    }
    
    /**
     * Copies each config value into its field; if any read throws, the fields read so far keep
     * their new values and the rest keep their previous ones.
     */
    public void syncFromConfig() {
        try {
            this.enabled = FloorBotConfig.CONFIG.enabled.get();
            this.floorPercentage = FloorBotConfig.CONFIG.floorPercentage.get();
            this.ceilingPercentage = FloorBotConfig.CONFIG.ceilingPercentage.get();
            this.autoSell = FloorBotConfig.CONFIG.autoSell.get();
            this.maxOrderAmount = FloorBotConfig.CONFIG.maxOrderAmount.get();
            // Seconds become milliseconds: the default 30 gives 30000, and the allowed range of 5
            // to 300 gives 5000 to 300000.
            this.updateIntervalMs = FloorBotConfig.CONFIG.updateIntervalSeconds.get() * 1000L;
        } catch (Exception e) {
        }
    }
    
    /**
     * Initialize market items - Runs ONCE at startup.
     */
    public void initializeMarketItems() {
        // Guards against a second full pass; the flag is set only after the loop completes, so a
        // run that returned early or threw can be repeated.
        if (initialized) return;
        // The config is read first, because this runs before the first server tick.
        syncFromConfig();
        
        System.out.println("[FloorBot] === INITIALIZING ALL MARKET ITEMS ===");
        long startTime = System.currentTimeMillis();
        
        try {
            // Uses the market's existing bot account and creates it when absent; without one no
            // orders can be placed, so the method stops and the bot stays uninitialized.
            BankUser botUser = ServerMarket.getBotUser();
            
            if (botUser == null) {
                botUser = ServerMarket.createBotUser();
            }
            if (botUser == null) {
                System.err.println("[FloorBot] ERROR: Could not create bot user!");
                return;
            }
            
            UUID botUUID = botUser.getPlayerUUID();
            // Runs whatever infiniteMoney says, so the bot is funded before any buy order is
            // placed.
            ensureBotHasMoney(botUser);
            Bank moneyBank = botUser.getMoneyBank();
            
            if (moneyBank == null) {
                System.err.println("[FloorBot] ERROR: Could not get money bank!");
                return;
            }
            
            // Every item ProjectE maps to an EMC value is a candidate; blacklisted items and those
            // with a stored value of zero or less are skipped.
            Set<ItemInfo> itemsWithEmc = EMCMappingHandler.getMappedItems();
            int totalItems = itemsWithEmc.size();
            int itemsProcessed = 0;
            int buyOrdersCreated = 0;
            int sellOrdersCreated = 0;
            int marketItemsAdded = 0;
            
            System.out.println("[FloorBot] Processing " + totalItems + " EMC items...");
            
            for (ItemInfo itemInfo : itemsWithEmc) {
                ResourceLocation loc = BuiltInRegistries.ITEM.getKey(itemInfo.getItem().value());
                String itemId = loc.toString();
                
                if (blacklist.contains(itemId)) continue;
                
                long emcValue = EMCMappingHandler.getStoredEmcValue(itemInfo);
                if (emcValue <= 0) continue;
                
                // Recorded before the market step so it can be undone below if adding the item
                // fails.
                emcValues.put(itemId, emcValue);
                
                // Allow this item for banking
                ServerBankManager.allowItemID(itemId);
                
                // Pre-create the item bank
                Bank itemBank = botUser.getBank(itemId);
                // A null bank is not fatal here: the item is still priced and kept in emcValues,
                // the buy step below skips it, and maintenance retries creating the bank.
                if (itemBank == null) {
                    itemBank = botUser.createItemBank(itemId, 0);
                }
                
                // === 2. Add to market if not present ===
                if (!ServerMarket.hasItem(itemId)) {
                    try {
                        // Values above Integer.MAX_VALUE are clamped before the int cast, so a
                        // huge EMC becomes 2147483647 instead of wrapping to a negative number.
                        int emcValueInt = (int) Math.min(emcValue, Integer.MAX_VALUE);
                        ServerMarket.addTradeItem(itemId, emcValueInt);
                        marketItemsAdded++;
                    } catch (Exception e) {
                        System.err.println("[FloorBot] ERROR adding " + itemId + " to the market: " + e.getMessage());
                        // Dropping the EMC entry keeps maintenance from ever placing orders for an
                        // item the market rejected.
                        emcValues.remove(itemId);
                        continue;
                    }
                }
                
                // Counts items that reached pricing, including ones whose bank or order fails
                // afterwards; it drives the progress log.
                itemsProcessed++;
                
                // === 3. Compute floor and ceiling prices ===
                long floorPrice = Math.max(1, (long)(emcValue * floorPercentage));
                // Both prices truncate toward zero and are then floored at 1: EMC 5 with a floor
                // of 0.10 gives 0.5, truncated to 0 and raised to 1, while a ceiling of 1.0 gives
                // 5.
                long ceilingPrice = Math.max(1, (long)(emcValue * ceilingPercentage));
                floorPrices.put(itemId, floorPrice);
                ceilingPrices.put(itemId, ceilingPrice);
                
                // === 4. Place BUY order ===
                if (itemBank == null) {
                    if (nullBankCount < 5) {
                        System.err.println("[FloorBot] WARN: itemBank is null for " + itemId);
                    }
                    nullBankCount++;
                    continue;
                } else {
                    try {
                        int floorPriceInt = (int) Math.min(floorPrice, Integer.MAX_VALUE);
                        // The money bank pays and the item bank receives, for a positive quantity
                        // of maxOrderAmount at the floor price; the order id is stored only after
                        // addOrder returns.
                        LimitOrder buyOrder = LimitOrder.createBotOrder(
                            botUUID, moneyBank, itemBank, itemId, maxOrderAmount, floorPriceInt);
                        if (buyOrder == null) {
                            if (nullOrderCount < 5) {
                                System.err.println("[FloorBot] WARN: createBotOrder (buy) returned null for " + itemId);
                            }
                            nullOrderCount++;
                        } else {
                            ServerMarket.addOrder(buyOrder);
                            activeBuyOrders.put(itemId, buyOrder.getOrderID());
                            buyOrdersCreated++;
                        }
                    } catch (Exception e) {
                        if (errorCount < 5) {
                            System.err.println("[FloorBot] ERROR placing buy order for " + itemId + ": " + e.getMessage());
                        }
                        errorCount++;
                    }
                }
                
                // Prints when the processed count is a multiple of 5000 at this point; items that
                // hit a continue above never reach this check.
                if (itemsProcessed % 5000 == 0) {
                    System.out.println("[FloorBot] Progress: " + itemsProcessed + "/" + totalItems + 
                        " (buy=" + buyOrdersCreated + ", sell=" + sellOrdersCreated + 
                        ", null=" + nullOrderCount + ")");
                }
            }
            
            // Set only after the loop, so onServerTick starts maintenance only once every item has
            // had its first buy attempt.
            initialized = true;
            long duration = System.currentTimeMillis() - startTime;
            
            System.out.println("[FloorBot] === INIT COMPLETE ===");
            System.out.println("[FloorBot] EMC Items: " + emcValues.size());
            System.out.println("[FloorBot] Market Items Added: " + marketItemsAdded);
            System.out.println("[FloorBot] Buy Orders Created: " + buyOrdersCreated);
            System.out.println("[FloorBot] Sell Orders: Created on-demand when items are purchased");
            System.out.println("[FloorBot] Time: " + duration + "ms (" + (duration/1000) + "s)");
            
        } catch (Exception e) {
            System.err.println("[FloorBot] ERROR during initialization: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Called every server tick.
     * Runs full maintenance periodically.
     */
    public void onServerTick(MinecraftServer server) {
        // Re-read on every tick so config edits and values written back by the setters take effect
        // without a restart.
        syncFromConfig();
        
        // While any of these checks fails, lastUpdateTime stays untouched, so maintenance runs on
        // the first tick after they all pass.
        if (!enabled) return;
        if (!ServerMarket.isInitialized()) return;
        
        if (!initialized) return;
        
        // === Full periodic maintenance ===
        long now = System.currentTimeMillis();
        // Full maintenance runs at most once per updateIntervalMs of wall-clock time. forceUpdate
        // resets lastUpdateTime to 0 so the next tick runs it.
        if (now - lastUpdateTime < updateIntervalMs) return;
        // Stamped before the work, so a maintenance run that throws still waits a full interval
        // before the next attempt.
        lastUpdateTime = now;
        
        try {
            maintenanceCheck();
        } catch (Exception e) {
            System.err.println("[FloorBot] Maintenance error: " + e.getMessage());
        }
    }
    
    /**
     * Periodic maintenance - runs every updateIntervalMs.
     * Verifies orders, recreates missing, manages sell orders.
     */
    private void maintenanceCheck() {
        // Fetched on each run; if the market has no bot account, this run does nothing.
        BankUser botUser = ServerMarket.getBotUser();
        if (botUser == null) return;
        
        UUID botUUID = botUser.getPlayerUUID();
        if (infiniteMoney) {
            ensureBotHasMoney(botUser);
        }
        
        Bank moneyBank = botUser.getMoneyBank();
        if (moneyBank == null) return;
        
        int buyOrdersRecreated = 0;
        int sellOrdersRecreated = 0;
        
        // Only items recorded at initialization are visited; items added to the market later get
        // no orders from the bot.
        for (Map.Entry<String, Long> entry : emcValues.entrySet()) {
            String itemId = entry.getKey();
            // Items put on the blacklist after startup get no new orders.
            if (blacklist.contains(itemId)) continue;
            
            // A missing bank is recreated after allowing the item again; if that still fails, the
            // item is skipped this round and retried on the next run.
            Bank itemBank = botUser.getBank(itemId);
            if (itemBank == null) {
                ServerBankManager.allowItemID(itemId);
                itemBank = botUser.createItemBank(itemId, 0);
                if (itemBank == null) continue;
            }
            
            // === 1. Ensure buy order exists ===
            Long existingBuyOrderId = activeBuyOrders.get(itemId);
            // An order id counts as live only while the market still lists it as PENDING or
            // PARTIAL. A filled, cancelled or unlisted id is dropped from the map and a fresh buy
            // order is placed at the current floor percentage of the EMC value, which is stored.
            if (existingBuyOrderId == null || !isOrderActive(itemId, botUUID, existingBuyOrderId)) {
                activeBuyOrders.remove(itemId);
                
                long floorPrice = Math.max(1, (long)(entry.getValue() * floorPercentage));
                floorPrices.put(itemId, floorPrice);
                int floorPriceInt = (int) Math.min(floorPrice, Integer.MAX_VALUE);
                
                try {
                    LimitOrder buyOrder = LimitOrder.createBotOrder(
                        botUUID, moneyBank, itemBank, itemId, maxOrderAmount, floorPriceInt);
                    // If creation returns null or throws, no id is stored, so the next run sees no
                    // order and tries again.
                    if (buyOrder != null) {
                        ServerMarket.addOrder(buyOrder);
                        activeBuyOrders.put(itemId, buyOrder.getOrderID());
                        buyOrdersRecreated++;
                    }
                } catch (Exception e) { /* skip */ }
            }
            
            // === 2. Sell order management ===
            if (autoSell) {
                // Balance of the same item bank the buy orders were created with.
                long itemBalance = itemBank.getBalance();
                Long existingSellOrderId = activeSellOrders.get(itemId);
                boolean hasActiveOrder = existingSellOrderId != null && 
                    isOrderActive(itemId, botUUID, existingSellOrderId);
                
                // Three cases: stock with no open sell order opens one; zero stock with an open
                // one cancels it; stock with an open order leaves that order unchanged, even if
                // the balance has grown since.
                if (itemBalance > 0 && !hasActiveOrder) {
                    // Items available, no active sell order → create one
                    activeSellOrders.remove(itemId);
                    
                    long ceilingPrice = Math.max(1, (long)(entry.getValue() * ceilingPercentage));
                    ceilingPrices.put(itemId, ceilingPrice);
                    int ceilingPriceInt = (int) Math.min(ceilingPrice, Integer.MAX_VALUE);
                    // The sell quantity is capped: a balance of 2500 with maxOrderAmount 1000
                    // sells 1000, and the rest waits for a later run after this order closes.
                    int sellAmount = (int) Math.min(itemBalance, maxOrderAmount);
                    
                    try {
                        // Unlike the buy call, the item bank comes first and the quantity is
                        // negated.
                        LimitOrder sellOrder = LimitOrder.createBotOrder(
                            botUUID, itemBank, moneyBank, itemId, -sellAmount, ceilingPriceInt);
                        if (sellOrder != null) {
                            ServerMarket.addOrder(sellOrder);
                            activeSellOrders.put(itemId, sellOrder.getOrderID());
                            sellOrdersRecreated++;
                        }
                    } catch (Exception e) { /* skip */ }
                } else if (itemBalance == 0 && hasActiveOrder) {
                    // No items but active order exists → cancel
                    try { ServerMarket.cancelOrder(existingSellOrderId); } catch (Exception e) { /* ignore */ }
                    // Removed even if the cancel call threw, so the bot stops tracking that id.
                    activeSellOrders.remove(itemId);
                }
            }
        }
        
        if (buyOrdersRecreated > 0 || sellOrdersRecreated > 0) {
            System.out.println("[FloorBot] Maintenance: " + buyOrdersRecreated + " buy orders, " +
                sellOrdersRecreated + " sell orders recreated");
        }
    }
    
    /**
     * Creates the money bank at zero if absent, then tops up only when the balance is below half
     * of 500,000,000,000,000, depositing the exact gap: a balance of 100,000,000,000,000 receives
     * 400,000,000,000,000.
     */
    private void ensureBotHasMoney(BankUser botUser) {
        Bank moneyBank = botUser.getMoneyBank();
        if (moneyBank == null) {
            moneyBank = botUser.createMoneyBank(0);
        }
        
        if (moneyBank != null) {
            long currentBalance = moneyBank.getBalance();
            long targetBalance = 500_000_000_000_000L;
            
            if (currentBalance < targetBalance / 2) {
                moneyBank.deposit(targetBalance - currentBalance);
                System.out.println("[FloorBot] Deposited money to bot. New balance: " + moneyBank.getBalance());
            }
        }
    }
    
    private long getEMCValue(String itemId) {
        return emcValues.getOrDefault(itemId, 0L);
    }
    
    /**
     * Looks the id up among the bot's orders for that item; a missing id, any status other than
     * PENDING or PARTIAL, or any exception counts as inactive, and maintenance then replaces the
     * order.
     */
    private boolean isOrderActive(String itemId, UUID playerUUID, long orderId) {
        try {
            ArrayList<Order> orders = ServerMarket.getOrders(itemId, playerUUID);
            for (Order order : orders) {
                if (order.getOrderID() == orderId) {
                    return order.getStatus() == Order.Status.PENDING || 
                           order.getStatus() == Order.Status.PARTIAL;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Allows the item, creates its bank if needed, clamps the price to int and records the order
     * id only after addOrder; every failure is logged rather than thrown.
     */
    private void placeBuyOrder(BankUser botUser, String itemId, long price, UUID botUUID) {
        try {
            ServerBankManager.allowItemID(itemId);
            
            Bank moneyBank = botUser.getMoneyBank();
            Bank itemBank = botUser.getBank(itemId);
            
            if (itemBank == null) {
                itemBank = botUser.createItemBank(itemId, 0);
            }
            
            if (moneyBank == null || itemBank == null) {
                System.err.println("[FloorBot] Could not get banks for " + itemId);
                return;
            }
            
            int priceInt = (int) Math.min(price, Integer.MAX_VALUE);
            
            LimitOrder order = LimitOrder.createBotOrder(
                botUUID, moneyBank, itemBank, itemId, maxOrderAmount, priceInt);
            
            if (order == null) {
                System.err.println("[FloorBot] Failed to create buy order for " + itemId);
                return;
            }
            
            ServerMarket.addOrder(order);
            activeBuyOrders.put(itemId, order.getOrderID());
            
            System.out.println("[FloorBot] BUY order: " + itemId + " @ " + price + " (qty: " + maxOrderAmount + ")");
            
        } catch (Exception e) {
            System.err.println("[FloorBot] Failed to place buy order for " + itemId + ": " + e.getMessage());
        }
    }
    
    /**
     * Requires both banks to exist already and negates the amount in the same way as the
     * maintenance sell call.
     */
    private void placeSellOrder(BankUser botUser, String itemId, long price, UUID botUUID, int amount) {
        try {
            Bank itemBank = botUser.getBank(itemId);
            Bank moneyBank = botUser.getMoneyBank();
            
            if (moneyBank == null || itemBank == null) return;
            
            int priceInt = (int) Math.min(price, Integer.MAX_VALUE);
            
            LimitOrder order = LimitOrder.createBotOrder(
                botUUID, itemBank, moneyBank, itemId, -amount, priceInt);
            
            if (order == null) {
                System.err.println("[FloorBot] Failed to create sell order for " + itemId);
                return;
            }
            
            ServerMarket.addOrder(order);
            activeSellOrders.put(itemId, order.getOrderID());
            
            System.out.println("[FloorBot] SELL order: " + itemId + " @ " + price + " (qty: " + amount + ")");
            
        } catch (Exception e) {
            System.err.println("[FloorBot] Failed to place sell order for " + itemId + ": " + e.getMessage());
        }
    }
    
    // === Public commands ===
    
    public void setEnabled(boolean enabled) {
        // Disabling only stops onServerTick from maintaining orders; orders already on the market
        // stay until cancelAllOrders.
        this.enabled = enabled;
        // Written back to the config too, because syncFromConfig would otherwise restore the old
        // value on the next tick; a failed write is ignored.
        try { FloorBotConfig.CONFIG.enabled.set(enabled); } catch (Exception e) { }
        if (enabled) {
            System.out.println("[FloorBot] Enabled - Floor percentage: " + (floorPercentage * 100) + "%");
        } else {
            System.out.println("[FloorBot] Disabled");
        }
    }
    
    public boolean isEnabled() { return enabled; }
    
    public void setFloorPercentage(double percentage) {
        // The value is clamped to the range 0.01 to 1.0, matching the config range, so the floor
        // never exceeds the EMC value. Buy orders that maintenance places from now on use it.
        this.floorPercentage = Math.max(0.01, Math.min(1.0, percentage));
        try { FloorBotConfig.CONFIG.floorPercentage.set(this.floorPercentage); } catch (Exception e) { }
        System.out.println("[FloorBot] Floor percentage set to " + (floorPercentage * 100) + "%");
    }
    
    public double getFloorPercentage() { return floorPercentage; }
    
    public void setMaxOrderAmount(int amount) {
        // At least 1; only orders placed afterwards use the new amount.
        this.maxOrderAmount = Math.max(1, amount);
        try { FloorBotConfig.CONFIG.maxOrderAmount.set(this.maxOrderAmount); } catch (Exception e) { }
    }
    public int getMaxOrderAmount() { return maxOrderAmount; }
    
    /**
     * At least one second; this value is not written to the config.
     */
    public void setUpdateInterval(long intervalMs) { this.updateIntervalMs = Math.max(1000, intervalMs); }
    public long getUpdateInterval() { return updateIntervalMs; }
    
    /**
     * Takes effect on the next maintenance run; orders already open for the item are not
     * cancelled.
     */
    public void addToBlacklist(String itemId) { blacklist.add(itemId); }
    public void removeFromBlacklist(String itemId) { blacklist.remove(itemId); }
    /**
     * Returns a copy, so changes to the result do not alter the bot's blacklist.
     */
    public Set<String> getBlacklist() { return new HashSet<>(blacklist); }
    
    /**
     * A copy as well, so callers cannot alter the tracked prices.
     */
    public Map<String, Long> getFloorPrices() { return new HashMap<>(floorPrices); }
    public long getFloorPrice(String itemId) { return floorPrices.getOrDefault(itemId, 0L); }
    
    /**
     * Counts tracked ids, which can include orders the market has already filled until the next
     * maintenance run removes them.
     */
    public int getActiveOrderCount() { return activeBuyOrders.size() + activeSellOrders.size(); }
    public int getActiveBuyOrderCount() { return activeBuyOrders.size(); }
    public int getActiveSellOrderCount() { return activeSellOrders.size(); }
    
    public boolean hasActiveBuyOrder(String itemId) { return activeBuyOrders.containsKey(itemId); }
    /**
     * -1 means no buy order id is tracked for the item.
     */
    public long getBuyOrderId(String itemId) { Long id = activeBuyOrders.get(itemId); return id != null ? id : -1; }
    
    public boolean isItemTracked(String itemId) { return emcValues.containsKey(itemId); }
    public long getTrackedEMC(String itemId) { return emcValues.getOrDefault(itemId, 0L); }
    
    public long getCeilingPrice(String itemId) { return ceilingPrices.getOrDefault(itemId, 0L); }
    public boolean hasActiveSellOrder(String itemId) { return activeSellOrders.containsKey(itemId); }
    /**
     * Reads the live bank balance and returns 0 when either the bot account or its item bank is
     * missing.
     */
    public long getItemBalance(String itemId) {
        BankUser botUser = ServerMarket.getBotUser();
        if (botUser == null) return 0;
        Bank itemBank = botUser.getBank(itemId);
        return itemBank != null ? itemBank.getBalance() : 0;
    }
    
    public void setCeilingPercentage(double percentage) {
        // Clamped to 0.01 to 10.0, the same range as the config; only sell orders opened
        // afterwards use it.
        this.ceilingPercentage = Math.max(0.01, Math.min(10.0, percentage));
        try { FloorBotConfig.CONFIG.ceilingPercentage.set(this.ceilingPercentage); } catch (Exception e) { }
        System.out.println("[FloorBot] Ceiling percentage set to " + (ceilingPercentage * 100) + "%");
    }
    public double getCeilingPercentage() { return ceilingPercentage; }
    
    public void setAutoSell(boolean autoSell) {
        this.autoSell = autoSell;
        try { FloorBotConfig.CONFIG.autoSell.set(autoSell); } catch (Exception e) { }
        System.out.println("[FloorBot] Auto-sell " + (autoSell ? "enabled" : "disabled"));
    }
    public boolean isAutoSell() { return autoSell; }
    
    public void setInfiniteMoney(boolean infinite) {
        // Turning this off stops the top-ups in maintenance but not the one made at
        // initialization.
        this.infiniteMoney = infinite;
        System.out.println("[FloorBot] Infinite money " + (infinite ? "enabled" : "disabled"));
    }
    public boolean hasInfiniteMoney() { return infiniteMoney; }
    
    public void forceUpdate() { lastUpdateTime = 0; }
    
    public void cancelAllOrders() {
        // Orders are cancelled only when the market reports a bot id, but both maps are cleared
        // either way; the next maintenance run then places fresh buy orders, plus sell orders for
        // any item the bot holds.
        UUID botUUID = ServerMarket.getBotUserUUID();
        if (botUUID != null) {
            for (Long orderId : activeBuyOrders.values()) {
                try { ServerMarket.cancelOrder(orderId); } catch (Exception e) { }
            }
            for (Long orderId : activeSellOrders.values()) {
                try { ServerMarket.cancelOrder(orderId); } catch (Exception e) { }
            }
        }
        activeBuyOrders.clear();
        activeSellOrders.clear();
        System.out.println("[FloorBot] Cancelled all orders");
    }
    
    /**
     * A snapshot of settings and counts in a new map; later changes do not update it.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("enabled", enabled);
        status.put("floorPercentage", floorPercentage);
        status.put("ceilingPercentage", ceilingPercentage);
        status.put("maxOrderAmount", maxOrderAmount);
        status.put("updateIntervalMs", updateIntervalMs);
        status.put("infiniteMoney", infiniteMoney);
        status.put("autoSell", autoSell);
        status.put("activeBuyOrders", activeBuyOrders.size());
        status.put("activeSellOrders", activeSellOrders.size());
        status.put("trackedItems", emcValues.size());
        status.put("initialized", initialized);
        return status;
    }
}
