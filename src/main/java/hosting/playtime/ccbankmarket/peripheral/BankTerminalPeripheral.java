/*
 * Exposes a BankSystem bank terminal block to ComputerCraft computers as a peripheral whose Lua
 * functions read and move balances held by ServerBankManager. Most account functions first check
 * the caller's player name and password through PasswordManager. Item-registry changes and
 * deposits use the operator check instead. A rejected check raises a LuaException before any bank
 * is read or changed. Lookups then go from player name to BankUser to a Bank per item ID, and
 * every Lua function is marked to run on the server main thread; the static register method
 * attaches a new peripheral to bank terminal block entities during capability registration.
 */
package hosting.playtime.ccbankmarket.peripheral;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import hosting.playtime.ccbankmarket.PasswordManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.kroia.banksystem.banking.BankUser;
import net.kroia.banksystem.banking.ServerBankManager;
import net.kroia.banksystem.banking.bank.Bank;
import net.kroia.banksystem.entity.BankSystemEntities;
import net.kroia.banksystem.entity.custom.BankTerminalBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Peripheral for BankSystem Bank Terminal.
 * Provides password-protected access to players' bank accounts.
 */
public class BankTerminalPeripheral implements IPeripheral {

    /**
     * The block entity this peripheral was built for; only equals reads it, since every Lua
     * function talks to ServerBankManager rather than to the terminal.
     */
    private final BankTerminalBlockEntity terminal;

    public BankTerminalPeripheral(BankTerminalBlockEntity terminal) {
        this.terminal = terminal;
    }

    @Override
    public String getType() {
        // Lua code finds the peripheral under this type name, for example with
        // peripheral.find("bank_terminal").
        return "bank_terminal";
    }

    // ==================== Password Verification ====================

    private void verifyPassword(String playerName, String password) throws LuaException {
        // Shared gate for the account functions: it returns normally only when
        // PasswordManager.verify accepts the pair, otherwise the LuaException aborts the calling
        // function before any lookup.
        if (!PasswordManager.verify(playerName, password)) {
            throw new LuaException("Invalid password for player: " + playerName);
        }
    }

    private void verifyOperator(String playerName, String password) throws LuaException {
        // Same pattern as verifyPassword but checked with PasswordManager.verifyOperator; used
        // where a call changes the item allow-list or creates balances.
        if (!PasswordManager.verifyOperator(playerName, password)) {
            throw new LuaException("Operator rights required: " + playerName);
        }
    }

    // ==================== Balance Operations ====================

    @LuaFunction(mainThread = true)
    public final long getBalance(String playerName, String password, String itemId) throws LuaException {
        // The password check runs before the user lookup, so a failed check throws before any
        // account data is read. An existing user with no bank for itemId yields 0 rather than an
        // error, so Lua cannot tell an empty account from a missing one.
        verifyPassword(playerName, password);
        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }
        Bank bank = user.getBank(itemId);
        if (bank == null) {
            return 0;
        }
        return bank.getBalance();
    }

    @LuaFunction(mainThread = true)
    public final long getTotalBalance(String playerName, String password, String itemId) throws LuaException {
        // Same path as getBalance but returns getTotalBalance; getBalances reports this value
        // beside available and locked, and getTotalSupply sums it across users.
        verifyPassword(playerName, password);
        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }
        Bank bank = user.getBank(itemId);
        if (bank == null) {
            return 0;
        }
        return bank.getTotalBalance();
    }

    @LuaFunction(mainThread = true)
    public final long getLockedBalance(String playerName, String password, String itemId) throws LuaException {
        // Same path again, reading getLockedBalance; a missing item bank still gives 0.
        verifyPassword(playerName, password);
        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }
        Bank bank = user.getBank(itemId);
        if (bank == null) {
            return 0;
        }
        return bank.getLockedBalance();
    }

    @LuaFunction(mainThread = true)
    public final long getMoneyBalance(String playerName, String password) throws LuaException {
        // Money lives in a separate bank from getMoneyBank rather than one keyed by item ID, and
        // only its available balance is returned; no money bank gives 0.
        verifyPassword(playerName, password);
        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }
        Bank moneyBank = user.getMoneyBank();
        if (moneyBank == null) {
            return 0;
        }
        return moneyBank.getBalance();
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Map<String, Long>> getBalances(String playerName, String password) throws LuaException {
        verifyPassword(playerName, password);
        BankUser user = ServerBankManager.getUser(playerName);
        if (user == null) {
            throw new LuaException("Player not found: " + playerName);
        }

        // Builds a nested table for Lua mapping item ID to available, locked and total; a user
        // with no banks gets an empty table.
        Map<String, Map<String, Long>> balances = new HashMap<>();
        HashMap<String, Bank> bankMap = user.getBankMap();

        for (Map.Entry<String, Bank> entry : bankMap.entrySet()) {
            Bank bank = entry.getValue();
            Map<String, Long> info = new HashMap<>();
            info.put("available", bank.getBalance());
            info.put("locked", bank.getLockedBalance());
            info.put("total", bank.getTotalBalance());
            balances.put(entry.getKey(), info);
        }

        return balances;
    }

    // ==================== Item Registry ====================

    @LuaFunction(mainThread = true)
    public final String[] getBankableItems() {
        // No password is needed for registry reads; the list is copied into an array, so an empty
        // allow-list returns an empty array.
        ArrayList<String> items = ServerBankManager.getAllowedItemIDs();
        return items.toArray(new String[0]);
    }

    @LuaFunction(mainThread = true)
    public final boolean isItemBankable(String itemId) {
        return ServerBankManager.isItemIDAllowed(itemId);
    }

    /**
     * Operators only.
     */
    @LuaFunction(mainThread = true)
    public final boolean allowItemID(String playerName, String password, String itemId) throws LuaException {
        // The returned boolean is ServerBankManager.allowItemID's own result, passed through
        // unchanged.
        verifyOperator(playerName, password);
        return ServerBankManager.allowItemID(itemId);
    }

    // ==================== Transfers ====================

    @LuaFunction(mainThread = true)
    public final Map<String, Object> transfer(String fromPlayer, String password, String toPlayer, String itemId, long amount) throws LuaException {
        // Only the sender's password is checked; the recipient needs none. A password failure
        // throws, but every later failure is reported in the result map as success false with an
        // error string.
        verifyPassword(fromPlayer, password);
        Map<String, Object> result = new HashMap<>();

        // Zero and negative amounts are rejected here, before any user or bank lookup.
        if (amount <= 0) {
            result.put("success", false);
            result.put("error", "Amount must be positive");
            return result;
        }

        BankUser fromUser = ServerBankManager.getUser(fromPlayer);
        if (fromUser == null) {
            result.put("success", false);
            result.put("error", "Source player not found: " + fromPlayer);
            return result;
        }

        BankUser toUser = ServerBankManager.getUser(toPlayer);
        if (toUser == null) {
            result.put("success", false);
            result.put("error", "Target player not found: " + toPlayer);
            return result;
        }

        Bank fromBank = fromUser.getBank(itemId);
        if (fromBank == null) {
            result.put("success", false);
            result.put("error", "Source player has no bank for: " + itemId);
            return result;
        }

        Bank toBank = toUser.getBank(itemId);
        if (toBank == null) {
            // A recipient without a bank for this item gets one created with an initial 0 argument
            // before the transfer runs, so it stays in place even if fromBank.transfer then
            // reports a failure.
            toBank = toUser.createItemBank(itemId, 0);
            if (toBank == null) {
                result.put("success", false);
                result.put("error", "Cannot create bank for target player");
                return result;
            }
        }

        // The actual move is done by Bank.transfer; each listed status is mapped to its own
        // message below, and any other value is reported as Unknown error.
        Bank.Status status = fromBank.transfer(amount, toBank);

        switch (status) {
            case SUCCESS:
                result.put("success", true);
                break;
            case FAILED_NOT_ENOUGH_FUNDS:
                result.put("success", false);
                result.put("error", "Insufficient funds");
                break;
            case FAILED_OVERFLOW:
                result.put("success", false);
                result.put("error", "Target account would overflow");
                break;
            case FAILED_NEGATIVE_VALUE:
                result.put("success", false);
                result.put("error", "Invalid amount");
                break;
            default:
                result.put("success", false);
                result.put("error", "Unknown error");
        }

        return result;
    }

    // ==================== Statistics ====================

    @LuaFunction(mainThread = true)
    public final long getMoneyCirculation() {
        // Read straight from ServerBankManager; takes no player or password.
        return ServerBankManager.getMoneyCirculation();
    }

    @LuaFunction(mainThread = true)
    public final long getTotalSupply(String itemId) {
        // Sums getTotalBalance of every user's bank for itemId, skipping users without one; for
        // example totals of 50 and 30 plus a user with no bank give 80.
        long total = 0;
        var users = ServerBankManager.getUser();
        for (var user : users.values()) {
            Bank bank = user.getBank(itemId);
            if (bank != null) {
                total += bank.getTotalBalance();
            }
        }
        return total;
    }

    // ==================== Player Verification ====================

    /**
     * Check if a player exists in the bank system.
     */
    @LuaFunction(mainThread = true)
    public final boolean playerExists(String playerName) {
        // Needs no password, so any attached computer can test whether a name has a bank user.
        return ServerBankManager.getUser(playerName) != null;
    }

    // ==================== Deposit Operations ====================

    /**
     * Deposit items into a player's bank account.
     *
     * The player must have logged in at least once to have a bank account.
     * Operators only: the items are created, not taken from anywhere.
     *
     * @param playerName The player's username
     * @param password The password for verification
     * @param itemId The item ID to deposit
     * @param amount The amount to deposit
     * @return Map with "success" and "newBalance" or "error"
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> deposit(String playerName, String password, String itemId, long amount) throws LuaException {
        // The operator check comes first, so the name, item and amount checks below only run for
        // accepted operators; unlike transfer, these bad arguments throw instead of returning a
        // result map.
        verifyOperator(playerName, password);
        Map<String, Object> result = new HashMap<>();

        if (playerName == null || playerName.isEmpty()) {
            throw new LuaException("Player name cannot be empty");
        }
        if (itemId == null || itemId.isEmpty()) {
            throw new LuaException("Item ID cannot be empty");
        }
        if (amount <= 0) {
            throw new LuaException("Amount must be positive");
        }

        // From here on any exception is caught and turned into a success false result carrying the
        // exception message.
        try {
            // Get the user (player must have logged in before)
            BankUser user = ServerBankManager.getUser(playerName);
            if (user == null) {
                result.put("success", false);
                result.put("error", "Player not found: " + playerName + " (player must log in first)");
                return result;
            }

            // Get or create bank for the item
            if (!ServerBankManager.isItemIDAllowed(itemId)) {
                // Auto-allow item IDs that are not yet allowed
                ServerBankManager.allowItemID(itemId);
            }

            // By this point the item has been allowed if it was not already; a missing bank is
            // then created with 0 before depositing.
            Bank itemBank = user.getBank(itemId);
            if (itemBank == null) {
                itemBank = user.createItemBank(itemId, 0);
                if (itemBank == null) {
                    result.put("success", false);
                    result.put("error", "Failed to create item bank for: " + itemId);
                    return result;
                }
            }

            // Deposit the amount directly
            itemBank.deposit(amount);

            // newBalance is read back from the bank after deposit, so it reflects whatever deposit
            // did to the available balance.
            result.put("success", true);
            result.put("newBalance", itemBank.getBalance());
            return result;

        } catch (Exception e) {
            result.put("success", false);
            result.put("error", "Deposit failed: " + e.getMessage());
            return result;
        }
    }

    /**
     * Deposit money into a player's money bank.
     * Operators only: the money is created, not taken from anywhere.
     *
     * @param playerName The player's username
     * @param password The password for verification
     * @param amount The amount of money to deposit
     * @return Map with "success" and "newBalance" or "error"
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> depositMoney(String playerName, String password, long amount) throws LuaException {
        // Same flow as deposit, but on the money bank, with no item ID or allow-list step.
        verifyOperator(playerName, password);
        Map<String, Object> result = new HashMap<>();

        if (playerName == null || playerName.isEmpty()) {
            throw new LuaException("Player name cannot be empty");
        }
        if (amount <= 0) {
            throw new LuaException("Amount must be positive");
        }

        try {
            // Get the user
            BankUser user = ServerBankManager.getUser(playerName);
            if (user == null) {
                result.put("success", false);
                result.put("error", "Player not found: " + playerName + " (player must log in first)");
                return result;
            }

            // Get or create money bank
            Bank moneyBank = user.getMoneyBank();
            if (moneyBank == null) {
                // A missing money bank is created with 0, like createItemBank in deposit; a null
                // return is reported in the result rather than used.
                moneyBank = user.createMoneyBank(0);
                if (moneyBank == null) {
                    result.put("success", false);
                    result.put("error", "Failed to create money bank");
                    return result;
                }
            }

            // Deposit the amount
            moneyBank.deposit(amount);

            result.put("success", true);
            result.put("newBalance", moneyBank.getBalance());
            return result;

        } catch (Exception e) {
            result.put("success", false);
            result.put("error", "Deposit failed: " + e.getMessage());
            return result;
        }
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        // Two peripherals are equal only when they wrap the same terminal object, compared by
        // reference, which is how IPeripheral tells whether two wrappers are the same peripheral.
        return other instanceof BankTerminalPeripheral o && terminal == o.terminal;
    }

    /**
     * Register the capability for bank terminal block entities.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        try {
            // The block entity type is fetched from BankSystem's registry holder when the
            // capability event fires.
            BlockEntityType<BankTerminalBlockEntity> type =
                    BankSystemEntities.BANK_TERMINAL_BLOCK_ENTITY.get();

            // The provider ignores the direction, so each side of a terminal yields a new
            // peripheral around the same block entity, and those compare equal through equals.
            event.registerBlockEntity(
                    PeripheralCapability.get(),
                    type,
                    (blockEntity, direction) -> new BankTerminalPeripheral(blockEntity)
            );
        } catch (Exception e) {
            // Any failure is logged to standard error and swallowed, so the bank_terminal
            // peripheral is just missing while the rest of capability registration continues.
            System.err.println("[CCBankMarket] Failed to register bank_terminal peripheral: " + e.getMessage());
        }
    }
}
