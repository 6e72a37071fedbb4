/*
 * Exercises the stock market's floor bot through the peripherals a computer would use, with one
 * host for the whole class, an operator Admin who may change bot settings, and a Miner who holds
 * 100 diamonds and 100 iron ingots to sell to the bot. The EMC remap event in setup is what puts
 * each tracked item on the market with a bot bid. The tests then cancel orders, sell, tick and
 * change settings, and each puts back the settings it changed so the other tests see the same bot.
 */
package hosting.playtime.ccbankmarket.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import hosting.playtime.ccbankmarket.PasswordManager;
import hosting.playtime.ccbankmarket.example.ExampleServer;
import hosting.playtime.ccbankmarket.peripheral.BankTerminalPeripheral;
import hosting.playtime.ccbankmarket.peripheral.StockMarketPeripheral;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import moze_intel.projecte.api.event.EMCRemapEvent;

import net.kroia.stockmarket.market.server.ServerMarket;
import net.kroia.stockmarket.market.server.order.LimitOrder;
import net.kroia.stockmarket.market.server.order.Order;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FloorBotTest {
    static final String OP = "Admin";
    static final String DIAMOND = "minecraft:diamond";
    /**
     * The items expected to be tracked after the remap; dirt is left out because setup blacklists
     * it.
     */
    static final Set<String> TRACKED = Set.of("minecraft:cobblestone", "minecraft:oak_log", "minecraft:coal",
            "minecraft:iron_ingot", "minecraft:gold_ingot", "minecraft:diamond", "minecraft:emerald");

    @TempDir
    static Path world;
    static ExampleServer host;
    static StockMarketPeripheral market;
    static BankTerminalPeripheral bank;

    @BeforeAll
    static void startServer() throws LuaException {
        host = new ExampleServer(new MinecraftServer(world));
        host.start();
        market = (StockMarketPeripheral) host.peripheral("stock_market");
        bank = (BankTerminalPeripheral) host.peripheral("bank_terminal");
        ServerPlayer admin = host.join(OP);
        host.op(admin);
        PasswordManager.setPassword(admin.getUUID(), OP, "pw");
        market.addToFloorBotBlacklist(OP, "pw", "minecraft:dirt"); // dirt has EMC, but the bot leaves it alone
        FloorBotConfig.CONFIG.maxOrderAmount.set(500); // the config, before the first tick
        // Posted only after the blacklist and the order size are set, which the first test relies
        // on when it expects no dirt and bids of 500.
        NeoForge.EVENT_BUS.post(new EMCRemapEvent());

        ServerPlayer miner = host.join("Miner");
        PasswordManager.setPassword(miner.getUUID(), "Miner", "pw");
        // Deposits need an operator, so Admin deposits and then transfers to Miner, who ends up
        // with 100 of each item.
        bank.deposit(OP, "pw", DIAMOND, 100);
        bank.transfer(OP, "pw", "Miner", DIAMOND, 100);
        bank.deposit(OP, "pw", "minecraft:iron_ingot", 100);
        bank.transfer(OP, "pw", "Miner", "minecraft:iron_ingot", 100);
    }

    /** The bot's orders in the market for an item that are still open. */
    static List<Order> openBotOrders(String itemId) {
        return ServerMarket.getOrders(itemId, ServerMarket.getBotUserUUID()).stream().filter(Order::isActive).toList();
    }

    /** Maintenance, as a computer asks for it, on the next server tick. */
    static void maintain() {
        market.forceFloorBotUpdate();
        host.tick(1);
    }

    @Test
    void emcRemapPutsEveryEmcItemOnTheMarketWithAFloorBid() {
        assertEquals(TRACKED, market.getAllFloorPrices().keySet());
        // The expected floors fit a tenth of the EMC value, rounded down: a gold ingot at 2048
        // gives 204, and a diamond at 8192 gives 819 in the next test.
        assertEquals(2048, market.getPrice("minecraft:gold_ingot"));
        assertEquals(204, market.getFloorPrice("minecraft:gold_ingot"));
        assertEquals(1, market.getFloorPrice("minecraft:cobblestone"));

        LimitOrder bid = (LimitOrder) openBotOrders("minecraft:gold_ingot").get(0);
        assertTrue(bid.isBuy());
        assertEquals(204, bid.getPrice());
        // 500 is the maxOrderAmount set in setup.
        assertEquals(500, bid.getAmount());
        assertEquals(1, ((LimitOrder) openBotOrders("minecraft:cobblestone").get(0)).getPrice());
    }

    @Test
    void maintenanceReplacesBuyOrdersAndSellsWhatTheBotBought() throws LuaException {
        long coalBid = openBotOrders("minecraft:coal").get(0).getOrderID();
        // Cancelling the coal bid by hand gives maintenance something to replace.
        ServerMarket.cancelOrder(coalBid);
        market.sell("Miner", "pw", DIAMOND, 3);
        // Three diamonds sold into the bot's bid at 819 each pay 2457.
        assertEquals(3 * 819, market.getBalance("Miner", "pw"));

        maintain();
        assertEquals(1, openBotOrders("minecraft:coal").size());
        // A new order ID shows that the bid was placed again rather than left standing.
        assertNotEquals(coalBid, openBotOrders("minecraft:coal").get(0).getOrderID());
        LimitOrder ask = (LimitOrder) openBotOrders(DIAMOND).stream().filter(Order::isSell).findFirst().orElseThrow();
        assertEquals(8192, ask.getPrice());
        // The ask is priced at the full EMC value of 8192, and sells carry a negative amount, so
        // the three diamonds the bot bought show as -3.
        assertEquals(-3, ask.getAmount());
        // Map.equals compares boxed values, so each entry must have the exact type that is
        // returned: bidQuantity is an Integer, while the other numbers are Longs.
        assertEquals(Map.of("bidPrice", 819L, "bidQuantity", 500, "hasBotBid", true, "askPrice", 8192L,
                "askQuantity", 3L, "hasBotAsk", true, "emcValue", 8192L), market.getOrderBookInfo(DIAMOND));

        // With auto-sell off, the bot buys two iron ingots yet places no ask for them; the flag is
        // put back at the end.
        market.setFloorBotAutoSell(OP, "pw", false);
        market.sell("Miner", "pw", "minecraft:iron_ingot", 2);
        maintain();
        assertTrue(openBotOrders("minecraft:iron_ingot").stream().noneMatch(Order::isSell));
        assertFalse((boolean) market.getOrderBookInfo("minecraft:iron_ingot").get("hasBotAsk"));
        market.setFloorBotAutoSell(OP, "pw", true);
    }

    @Test
    void controlThroughTheStockMarket() throws InterruptedException, LuaException {
        market.setFloorBotMaxAmount(OP, "pw", 50);
        host.tick(1);
        assertEquals(50, market.getFloorBotMaxAmount());
        // The debug order uses the new cap of 50.
        assertEquals(50, market.debugCreateBuyOrder(DIAMOND).get("amount"));
        market.setFloorBotMaxAmount(OP, "pw", 0);
        // A cap of 0 is raised to 1.
        assertEquals(1, market.getFloorBotMaxAmount());
        market.setFloorBotMaxAmount(OP, "pw", 500);

        // With a 5-second interval, a cancelled coal bid is not replaced on the next tick but is
        // replaced after five seconds of wall-clock time; the interval goes back to 30 afterwards.
        FloorBotConfig.CONFIG.updateIntervalSeconds.set(5);
        maintain();
        ServerMarket.cancelOrder(openBotOrders("minecraft:coal").get(0).getOrderID());
        host.tick(1);
        assertTrue(openBotOrders("minecraft:coal").isEmpty());
        Thread.sleep(5000);
        host.tick(1);
        assertEquals(1, openBotOrders("minecraft:coal").size());
        FloorBotConfig.CONFIG.updateIntervalSeconds.set(30);

        market.setFloorBotPercentage(OP, "pw", 5);
        market.setFloorBotCeilingPercentage(OP, "pw", 1.5);
        market.setFloorBotEnabled(OP, "pw", false);
        host.tick(1);
        // A floor percentage of 5 is capped at 1.0, while the ceiling of 1.5 is kept.
        assertEquals(1.0, market.getFloorBotPercentage());
        assertEquals(1.5, market.getFloorBotCeilingPercentage());
        assertFalse(market.isFloorBotEnabled());
        Map<String, Object> status = market.getFloorBotStatus();
        assertEquals(false, status.get("enabled"));
        assertEquals(TRACKED.size(), status.get("trackedItems"));
        assertEquals(true, status.get("initialized"));
        market.setFloorBotEnabled(OP, "pw", true);
        market.setFloorBotPercentage(OP, "pw", 0.1);
        market.setFloorBotCeilingPercentage(OP, "pw", 1.0);

        // Miner is not an operator, so the change throws and infinite money stays on.
        assertThrows(LuaException.class, () -> market.setFloorBotInfiniteMoney("Miner", "pw", false));
        assertTrue(market.hasFloorBotInfiniteMoney());
        market.setFloorBotInfiniteMoney(OP, "pw", false);
        assertFalse(market.hasFloorBotInfiniteMoney());
        market.setFloorBotInfiniteMoney(OP, "pw", true);

        // buyOrderId must equal the ID of the one open bot order for gold.
        assertEquals(Map.of("isTracked", true, "emcValue", 2048L, "floorPrice", 204L, "hasBuyOrder", true,
                        "buyOrderId", openBotOrders("minecraft:gold_ingot").get(0).getOrderID(), "isInMarket", true, "isMarketOpen", true),
                market.getFloorBotItemInfo("minecraft:gold_ingot"));
        assertEquals(false, market.getFloorBotItemInfo("minecraft:dirt").get("isTracked"));
        assertTrue(market.hasFloorBotBuyOrder(DIAMOND));
        // One buy order for each tracked item.
        assertEquals(TRACKED.size(), market.getFloorBotBuyOrderCount());

        assertTrue(market.getFloorBotBlacklist().contains("minecraft:dirt"));
        market.removeFromFloorBotBlacklist(OP, "pw", "minecraft:dirt");
        assertFalse(market.getFloorBotBlacklist().contains("minecraft:dirt"));
        market.addToFloorBotBlacklist(OP, "pw", "minecraft:dirt");
    }

    @Test
    void adminCommands() throws LuaException {
        Map<String, Object> debug = market.debugCreateBuyOrder(DIAMOND);
        assertEquals(true, debug.get("success"));
        assertEquals(819, debug.get("floorPrice"));
        // Dirt is refused for not being in the market; once it is added as a trade item, it gets
        // past that check and fails on its floor price instead.
        assertEquals(Map.of("success", false, "error", "Item not in market"), market.debugCreateBuyOrder("minecraft:dirt"));
        market.addTradeItem(OP, "pw", "minecraft:dirt", 5);
        assertEquals("Floor price is 0 or negative", market.debugCreateBuyOrder("minecraft:dirt").get("error"));

        market.cancelFloorBotOrders(OP, "pw");
        // Both counts reach zero, and the diamond check confirms that no bot order is left open.
        assertEquals(0, market.getFloorBotBuyOrderCount() + market.getFloorBotSellOrderCount());
        assertTrue(openBotOrders(DIAMOND).isEmpty());
        maintain();
        assertEquals(TRACKED.size(), market.getFloorBotBuyOrderCount());

        // cancelAllBotOrders also empties the diamond orders; one maintenance pass brings back a
        // single buy.
        market.cancelAllBotOrders(OP, "pw");
        assertTrue(openBotOrders(DIAMOND).isEmpty());
        maintain();
        assertEquals(1, openBotOrders(DIAMOND).stream().filter(Order::isBuy).count());

        // At 0.5 the diamond floor becomes 4096, half of 8192, and a blacklisted gold ingot gets
        // no order after the reset; both settings are then restored.
        market.setFloorBotPercentage(OP, "pw", 0.5);
        market.addToFloorBotBlacklist(OP, "pw", "minecraft:gold_ingot");
        market.resetAndReinitializeFloorBot(OP, "pw");
        host.tick(1);
        assertEquals(4096, ((LimitOrder) openBotOrders(DIAMOND).stream().filter(Order::isBuy).findFirst().orElseThrow()).getPrice());
        assertEquals(4096, market.getFloorPrice(DIAMOND));
        assertTrue(openBotOrders("minecraft:gold_ingot").isEmpty());
        market.setFloorBotPercentage(OP, "pw", 0.1);
        market.removeFromFloorBotBlacklist(OP, "pw", "minecraft:gold_ingot");

        market.resetAndReinitializeFloorBot(OP, "pw");
        // The reset clears the orders at once, but new bids appear only with the next tick.
        assertTrue(openBotOrders("minecraft:emerald").isEmpty());
        host.tick(1);
        assertEquals(TRACKED.size(), market.getFloorBotBuyOrderCount());
        assertEquals(1, openBotOrders("minecraft:emerald").size());
    }
}
