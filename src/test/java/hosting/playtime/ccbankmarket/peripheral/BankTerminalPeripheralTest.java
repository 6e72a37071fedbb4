/*
 * Checks the bank terminal peripheral the way a computer would call it: balances behind a
 * password, the list of bankable items, transfers, deposits and totals. One host and one terminal
 * serve every test in the class, so each test joins players under its own names and reads shared
 * totals before changing them.
 */
package hosting.playtime.ccbankmarket.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import hosting.playtime.ccbankmarket.PasswordManager;
import hosting.playtime.ccbankmarket.example.ExampleServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankTerminalPeripheralTest {
    static final String DIAMOND = "minecraft:diamond";

    @TempDir
    static Path world;
    static ExampleServer host;
    static BankTerminalPeripheral bank;

    @BeforeAll
    static void startServer() {
        host = new ExampleServer(new MinecraftServer(world));
        host.start();
        bank = (BankTerminalPeripheral) host.peripheral("bank_terminal");
    }

    /** A player who has logged in, with the password "pw"; an operator may deposit. */
    static String player(String name, boolean operator) {
        // Each call joins a new name; the returned name is what the peripheral methods take as the
        // player.
        ServerPlayer player = host.join(name);
        PasswordManager.setPassword(player.getUUID(), name, "pw");
        if (operator) host.op(player);
        return name;
    }

    @Test
    void balancesNeedThePassword() throws LuaException {
        String alice = player("Alice", true);
        bank.deposit(alice, "pw", DIAMOND, 10);
        bank.depositMoney(alice, "pw", 500);
        StockMarketPeripheral market = (StockMarketPeripheral) host.peripheral("stock_market");
        market.addTradeItem(alice, "pw", DIAMOND, 100);
        // Listing 4 of the 10 diamonds for sale locks them, which gives 6 available, 4 locked and
        // 10 in total below.
        market.limitSell(alice, "pw", DIAMOND, 4, 120);

        assertEquals(6, bank.getBalance(alice, "pw", DIAMOND));
        assertEquals(4, bank.getLockedBalance(alice, "pw", DIAMOND));
        assertEquals(10, bank.getTotalBalance(alice, "pw", DIAMOND));
        assertEquals(0, bank.getBalance(alice, "pw", "minecraft:coal"));
        assertEquals(500, bank.getMoneyBalance(alice, "pw"));
        assertEquals(Map.of("banksystem:money", Map.of("available", 500L, "locked", 0L, "total", 500L),
                        DIAMOND, Map.of("available", 6L, "locked", 4L, "total", 10L)),
                bank.getBalances(alice, "pw"));

        // The password check is case-sensitive, and the error names the player.
        LuaException wrong = assertThrows(LuaException.class, () -> bank.getMoneyBalance(alice, "PW"));
        assertEquals("Invalid password for player: Alice", wrong.getMessage());
        // Nobody never joined, and the call is expected to throw.
        assertThrows(LuaException.class, () -> bank.getBalances("Nobody", "pw"));
    }

    @Test
    void itemRegistry() throws LuaException {
        String ida = player("Ida", true);
        assertFalse(bank.isItemBankable("minecraft:bedrock"));
        // A non-operator's attempt throws and leaves bedrock unbankable.
        assertThrows(LuaException.class, () -> bank.allowItemID(player("Jim", false), "pw", "minecraft:bedrock"));
        assertFalse(bank.isItemBankable("minecraft:bedrock"));
        assertTrue(bank.allowItemID(ida, "pw", "minecraft:bedrock"));
        assertTrue(bank.isItemBankable("minecraft:bedrock"));
        assertTrue(Arrays.asList(bank.getBankableItems()).containsAll(List.of("banksystem:money", "minecraft:bedrock")));

        // An unknown item ID returns false instead of throwing, and the item stays unbankable.
        assertFalse(bank.allowItemID(ida, "pw", "minecraft:no_such_item"));
        assertFalse(bank.isItemBankable("minecraft:no_such_item"));
    }

    @Test
    void transferBetweenPlayers() throws LuaException {
        String from = player("Carol", true);
        String to = player("Dave", false);
        bank.depositMoney(from, "pw", 100);

        // Carol deposits 100 and sends 30, which leaves 70.
        assertEquals(Map.of("success", true), bank.transfer(from, "pw", to, "banksystem:money", 30));
        assertEquals(70, bank.getMoneyBalance(from, "pw"));
        assertEquals(30, bank.getMoneyBalance(to, "pw"));

        assertEquals(Map.of("success", false, "error", "Insufficient funds"),
                bank.transfer(from, "pw", to, "banksystem:money", 71));
        assertEquals(Map.of("success", false, "error", "Target player not found: Nobody"),
                bank.transfer(from, "pw", "Nobody", "banksystem:money", 1));
        // Carol never held diamonds, so this fails with an error that names the item.
        assertEquals(Map.of("success", false, "error", "Source player has no bank for: " + DIAMOND),
                bank.transfer(from, "pw", to, DIAMOND, 1));
        // None of the three failures moved any money.
        assertEquals(70, bank.getMoneyBalance(from, "pw"));
    }

    @Test
    void depositItemsAndMoney() throws LuaException {
        String erin = player("Erin", true);
        assertEquals(Map.of("success", true, "newBalance", 5L), bank.deposit(erin, "pw", "minecraft:emerald", 5));
        // newBalance is the running total, 5 plus 3.
        assertEquals(Map.of("success", true, "newBalance", 8L), bank.deposit(erin, "pw", "minecraft:emerald", 3));
        assertEquals(Map.of("success", true, "newBalance", 250L), bank.depositMoney(erin, "pw", 250));

        assertEquals(Map.of("success", false, "error", "Failed to create item bank for: minecraft:no_such_item"),
                bank.deposit(erin, "pw", "minecraft:no_such_item", 1));
        // Zero is rejected with an exception, not with a failure map.
        assertEquals("Amount must be positive",
                assertThrows(LuaException.class, () -> bank.depositMoney(erin, "pw", 0)).getMessage());

        String kim = player("Kim", false);
        // Kim is not an operator, so both deposits throw and her balances stay at 0.
        assertEquals("Operator rights required: Kim",
                assertThrows(LuaException.class, () -> bank.depositMoney(kim, "pw", 250)).getMessage());
        assertThrows(LuaException.class, () -> bank.deposit(kim, "pw", "minecraft:emerald", 5));
        assertEquals(0, bank.getMoneyBalance(kim, "pw"));
        assertEquals(0, bank.getBalance(kim, "pw", "minecraft:emerald"));
    }

    @Test
    void statisticsAndLookup() throws LuaException {
        String frank = player("Frank", true);
        String grace = player("Grace", true);
        // Other tests in the class deposit into the same bank, so the totals are read first and
        // only the change is checked.
        long circulation = bank.getMoneyCirculation();
        long oakLogs = bank.getTotalSupply("minecraft:oak_log");

        bank.depositMoney(frank, "pw", 40);
        bank.depositMoney(grace, "pw", 2);
        bank.deposit(frank, "pw", "minecraft:oak_log", 7);
        bank.deposit(grace, "pw", "minecraft:oak_log", 5);

        // 40 plus 2 is 42, and 7 plus 5 is 12 oak logs.
        assertEquals(circulation + 42, bank.getMoneyCirculation());
        assertEquals(oakLogs + 12, bank.getTotalSupply("minecraft:oak_log"));
        // The lowercase name is expected to match Frank.
        assertTrue(bank.playerExists("frank"));
        assertFalse(bank.playerExists("Nobody"));
    }
}
