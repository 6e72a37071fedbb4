/*
 * Drives the stock market peripheral of one example server, together with its bank terminal,
 * through item listing, trading bots, the open state of a market, market and limit orders between
 * players, cancelling, and balances. The server starts once in startServer, which also joins and
 * ops the operator and sets its password. Market and bank state is then shared by every test, so
 * each test lists its item and creates players under new names through player(). Results are
 * checked with Map.equals, which also fixes the boxed type of each value.
 */
package hosting.playtime.ccbankmarket.peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import hosting.playtime.ccbankmarket.PasswordManager;
import hosting.playtime.ccbankmarket.example.ExampleServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StockMarketPeripheralTest {
    static final String OP = "Admin";
    @TempDir
    static Path world;
    static ExampleServer host;
    static StockMarketPeripheral market;
    static BankTerminalPeripheral bank;

    @BeforeAll
    static void startServer() {
        host = new ExampleServer(new MinecraftServer(world));
        host.start();
        market = (StockMarketPeripheral) host.peripheral("stock_market");
        bank = (BankTerminalPeripheral) host.peripheral("bank_terminal");
        ServerPlayer admin = host.join(OP);
        host.op(admin);
        PasswordManager.setPassword(admin.getUUID(), OP, "pw");
    }

    /** A player who has logged in, with the password "pw", and money and items that the operator gave. */
    static String player(String name, long money, String itemId, long items) throws LuaException {
        ServerPlayer player = host.join(name);
        PasswordManager.setPassword(player.getUUID(), name, "pw");
        // Money and items reach the player through the operator: a deposit into the operator's own
        // bank, then a transfer by name. Only the deposit is skipped at zero; the transfer runs
        // even for 0.
        if (money > 0) bank.depositMoney(OP, "pw", money);
        bank.transfer(OP, "pw", name, "banksystem:money", money);
        if (items > 0) bank.deposit(OP, "pw", itemId, items);
        bank.transfer(OP, "pw", name, itemId, items);
        return name;
    }

    static long orderId(Map<String, Object> result) {
        // The message supplier runs only on failure, so a rejected order shows its error text, and
        // the cast needs the id boxed as a Long.
        assertEquals(true, result.get("success"), () -> String.valueOf(result.get("error")));
        return (long) result.get("orderId");
    }

    @Test
    void itemManagement() throws LuaException {
        assertEquals(Map.of("success", true), market.addTradeItem(OP, "pw", "minecraft:diamond", 8000));
        assertEquals(Map.of("success", false, "error", "Item already exists on market"), market.addTradeItem(OP, "pw", "minecraft:diamond", 10));
        assertEquals(Map.of("success", false, "error", "Item is blacklisted: minecraft:bedrock"), market.addTradeItem(OP, "pw", "minecraft:bedrock", 10));
        assertEquals(Map.of("success", false, "error", "Item not found: minecraft:no_such_item"), market.addTradeItem(OP, "pw", "minecraft:no_such_item", 10));
        assertEquals(Map.of("success", false, "error", "Start price must be positive"), market.addTradeItem(OP, "pw", "minecraft:coal", 0));

        // The start price is taken from the item's EMC of 256, and map equality fixes emcValue as
        // a Long but startPrice as an Integer.
        assertEquals(Map.of("success", true, "emcValue", 256L, "startPrice", 256), market.addTradeItemWithEMC(OP, "pw", "minecraft:iron_ingot"));
        assertEquals(256, market.getPrice("minecraft:iron_ingot"));
        // Money can be banked but is not in the EMC table, so it can't be listed by EMC.
        assertEquals("Item has no EMC value: banksystem:money", market.addTradeItemWithEMC(OP, "pw", "banksystem:money").get("error"));

        assertTrue(market.removeTradeItem(OP, "pw", "minecraft:diamond"));
        assertFalse(market.removeTradeItem(OP, "pw", "minecraft:diamond"));
        assertFalse(market.isTradeable("minecraft:diamond"));

        // A non-operator gets a thrown LuaException, not an error map, and the listing stays
        // unchanged.
        String eve = player("Eve", 0, "minecraft:coal", 0);
        assertEquals("Operator rights required: Eve",
                assertThrows(LuaException.class, () -> market.addTradeItem(eve, "pw", "minecraft:diamond", 1)).getMessage());
        assertFalse(market.isTradeable("minecraft:diamond"));

        assertTrue(market.isItemBlacklisted("minecraft:spawner"));
        assertTrue(market.getBlacklist().contains("minecraft:bedrock"));
        // EMC lookups don't depend on the listing: diamond was just removed and still gives 8192,
        // and bedrock gives 0 instead of an error.
        assertEquals(8192, market.getEMC("minecraft:diamond"));
        assertEquals(0, market.getEMC("minecraft:bedrock"));
    }

    @Test
    void theMarketsOwnTradingBots() throws LuaException {
        market.addTradeItem(OP, "pw", "minecraft:coal", 100);
        // Dirt has EMC but was never listed, so no bot can be made for it.
        assertFalse(market.createBot(OP, "pw", "minecraft:dirt"));
        assertTrue(market.createBot(OP, "pw", "minecraft:coal"));
        assertTrue(market.hasBot("minecraft:coal"));
        assertTrue(market.isBotEnabled("minecraft:coal"));

        assertTrue(market.setBotEnabled(OP, "pw", "minecraft:coal", false));
        assertFalse(market.isBotEnabled("minecraft:coal"));
        market.setBotEnabled(OP, "pw", "minecraft:coal", true);
        // disableOriginalBots also turns off the coal bot that was just created and re-enabled.
        market.disableOriginalBots(OP, "pw");
        assertFalse(market.isBotEnabled("minecraft:coal"));

        market.removeBot(OP, "pw", "minecraft:coal");
        assertFalse(market.hasBot("minecraft:coal"));
        assertFalse(market.setBotEnabled(OP, "pw", "minecraft:coal", true));
    }

    @Test
    void marketState() throws LuaException {
        market.addTradeItem(OP, "pw", "minecraft:oak_log", 30);
        assertTrue(market.getMarketItems().contains("minecraft:oak_log"));
        assertTrue(market.isTradeable("minecraft:oak_log"));
        // A freshly listed item has its start price as price, low and high.
        assertEquals(Map.of("isTradeable", true, "price", 30, "isMarketOpen", true, "lowPrice", 30, "highPrice", 30),
                market.getPriceInfo("minecraft:oak_log"));

        // player() runs inside the lambda, so Max joins there, and the failed call leaves the
        // market open.
        assertThrows(LuaException.class, () -> market.setMarketOpen(player("Max", 0, "minecraft:coal", 0), "pw", "minecraft:oak_log", false));
        assertTrue(market.isMarketOpen("minecraft:oak_log"));
        assertTrue(market.setMarketOpen(OP, "pw", "minecraft:oak_log", false));
        assertFalse(market.isMarketOpen("minecraft:oak_log"));
        // For an unlisted item, opening reports false, the price is 0 and the info map has only
        // two keys.
        assertFalse(market.setMarketOpen(OP, "pw", "minecraft:dirt", true));
        assertEquals(0, market.getPrice("minecraft:dirt"));
        assertEquals(Map.of("isTradeable", false, "price", 0), market.getPriceInfo("minecraft:dirt"));
    }

    @Test
    void marketOrdersBetweenTwoPlayers() throws LuaException {
        String emerald = "minecraft:emerald";
        market.addTradeItem(OP, "pw", emerald, 100);
        // The start price is 100; Sam begins with 10 emeralds and no money, Bea with 1000 money.
        String seller = player("Sam", 0, emerald, 10);
        String buyer = player("Bea", 1000, emerald, 0);

        market.limitSell(seller, "pw", emerald, 5, 100);
        // Bea's market buy fills 3 of Sam's 5 at 100, so Bea has 1000 − 300 = 700 and Sam 300.
        orderId(market.buy(buyer, "pw", emerald, 3));
        assertEquals(3, market.getItemBalance(buyer, "pw", emerald));
        assertEquals(700, market.getBalance(buyer, "pw"));
        assertEquals(300, market.getBalance(seller, "pw"));

        market.limitBuy(buyer, "pw", emerald, 2, 90);
        // Sam's market sell of 4 meets only Bea's bid of 2 at 90, so Sam has 300 + 180 = 480 and
        // the last price becomes 90. The unfilled 2 are not held back.
        orderId(market.sell(seller, "pw", emerald, 4));
        assertEquals(480, market.getBalance(seller, "pw"));
        assertEquals(3, bank.getBalance(seller, "pw", emerald)); // 10 - 3 - 2 sold, 2 still offered at 100
        assertEquals(90, market.getPrice(emerald));

        // Sam locks his last 3 free emeralds at 1000.
        market.limitSell(seller, "pw", emerald, 3, 1000);
        String late = player("Cal", 1500, emerald, 0);
        orderId(market.buy(late, "pw", emerald, 4)); // asks above the last price: 2 at 100, then 1 of 3 at 1000
        // Cal pays 2 × 100 + 1000 = 1200 of his 1500, and nothing stays locked for the unfilled
        // fourth emerald.
        assertEquals(3, market.getItemBalance(late, "pw", emerald));
        assertEquals(300, market.getBalance(late, "pw"));
        assertEquals(0, bank.getLockedBalance(late, "pw", "banksystem:money"));

        // Order failures come back as an error in the result map, while a wrong password throws.
        assertEquals("Insufficient funds or unable to create order", market.buy(seller, "pw", emerald, 100).get("error"));
        // Taking Bea off the server's player list makes her count as offline, and orders need the
        // player online.
        host.server.getPlayerList().remove(host.server.getPlayerList().getPlayerByName(buyer));
        assertEquals("Player not online: Bea", market.buy(buyer, "pw", emerald, 1).get("error"));
        market.setMarketOpen(OP, "pw", emerald, false);
        assertEquals("Market is closed for: " + emerald, market.sell(seller, "pw", emerald, 1).get("error"));
        assertThrows(LuaException.class, () -> market.buy(seller, "wrong", emerald, 1));
    }

    @Test
    void limitOrdersRestThenCross() throws LuaException {
        String gold = "minecraft:gold_ingot";
        market.addTradeItem(OP, "pw", gold, 2000);
        String seller = player("Sid", 0, gold, 4);
        String buyer = player("Liz", 20000, gold, 0);

        // The ask at 2100 and the bid at 2000 don't cross, so both rest: Sid has 4 gold locked and
        // Liz 4 × 2000 = 8000 money, and with no trade the price stays put.
        long ask = orderId(market.limitSell(seller, "pw", gold, 4, 2100));
        orderId(market.limitBuy(buyer, "pw", gold, 4, 2000));
        assertEquals(4, bank.getLockedBalance(seller, "pw", gold));
        assertEquals(8000, bank.getLockedBalance(buyer, "pw", "banksystem:money"));
        assertEquals(2000, market.getPrice(gold));

        // The bid at 2200 crosses the resting ask and fills 3 at the ask's 2100. Liz keeps 20000 −
        // 8000 − 6300 = 5700 free, and the low stays at the start price of 2000.
        orderId(market.limitBuy(buyer, "pw", gold, 3, 2200));
        assertEquals(3, market.getItemBalance(buyer, "pw", gold));
        assertEquals(20000 - 8000 - 3 * 2100, market.getBalance(buyer, "pw")); // the rest of the 2200 limit is released
        assertEquals(6300, market.getBalance(seller, "pw"));
        assertEquals(Map.of("isTradeable", true, "price", 2100, "isMarketOpen", true, "lowPrice", 2000, "highPrice", 2100),
                market.getPriceInfo(gold));

        // Sid's only open order is the partly filled ask, and fills of a sell count negative, so 3
        // sold shows as -3.
        Map<String, Object> partial = market.getOpenOrders(seller, "pw").get(0);
        assertEquals(ask, partial.get("orderId"));
        assertEquals("PARTIAL", partial.get("status"));
        assertEquals(-3, partial.get("filledAmount"));
    }

    @Test
    void openOrdersAndCancelling() throws LuaException {
        String cobble = "minecraft:cobblestone";
        market.addTradeItem(OP, "pw", cobble, 2);
        String trader = player("Tom", 100, cobble, 50);
        String other = player("Ola", 100, cobble, 0);

        // Tom's bid at 3 doesn't reach his own ask at 5, so both rest, with 30 money and 20
        // cobblestone locked.
        long bid = orderId(market.limitBuy(trader, "pw", cobble, 10, 3));
        long ask = orderId(market.limitSell(trader, "pw", cobble, 20, 5));
        // Ola's bid at 5 fills 2 of Tom's ask at once and is processed rather than left open, so
        // 18 remain on the ask.
        long filled = orderId(market.limitBuy(other, "pw", cobble, 2, 5));
        assertEquals(List.of(bid, ask), market.getOpenOrders(trader, "pw").stream().map(o -> o.get("orderId")).toList());

        List<Map<String, Object>> otherOrders = market.getOrders(other, "pw", cobble);
        assertEquals(filled, otherOrders.get(0).get("orderId"));
        assertEquals("PROCESSED", otherOrders.get(0).get("status"));
        assertEquals(5, otherOrders.get(0).get("averagePrice"));

        // Only the owner can cancel an order: Ola's attempt fails, and the bid stays pending and
        // remains the oldest of Tom's orders.
        assertFalse(market.cancelOrder(other, "pw", bid));
        assertEquals("PENDING", market.getOrders(trader, "pw", cobble).get(0).get("status"));
        assertTrue(market.cancelOrder(trader, "pw", bid));
        assertEquals("CANCELLED", market.getOrders(trader, "pw", cobble).get(0).get("status"));
        // Cancelling the bid frees its 30 money, while the 18 left on the ask stay locked.
        assertEquals(0, bank.getLockedBalance(trader, "pw", "banksystem:money"));
        assertEquals(18, bank.getLockedBalance(trader, "pw", cobble));

        assertTrue(market.cancelAllOrders(trader, "pw"));
        assertTrue(market.getOpenOrders(trader, "pw").isEmpty());
        assertEquals(0, bank.getLockedBalance(trader, "pw", cobble));
        // The 50 cobblestone less the 2 sold to Ola.
        assertEquals(48, bank.getBalance(trader, "pw", cobble));
    }

    @Test
    void balances() throws LuaException {
        String uma = player("Uma", 77, "minecraft:coal", 9);
        assertEquals(77, market.getBalance(uma, "pw"));
        assertEquals(9, market.getItemBalance(uma, "pw", "minecraft:coal"));
        // Uma has no bank for dirt, and a missing bank reads as 0.
        assertEquals(0, market.getItemBalance(uma, "pw", "minecraft:dirt"));
        assertThrows(LuaException.class, () -> market.getBalance(uma, "wrong"));
    }
}
