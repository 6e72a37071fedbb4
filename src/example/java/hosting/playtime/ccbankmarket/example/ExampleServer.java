// The example: does the host's part for the mod (what NeoForge, the Minecraft server and CC:Tweaked
// computers do), then takes commands from standard input. See README.md. The tests use the same host.
package hosting.playtime.ccbankmarket.example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import hosting.playtime.ccbankmarket.CCBankMarket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import moze_intel.projecte.api.event.EMCRemapEvent;
import moze_intel.projecte.gameObjs.registries.PEBlockEntityTypes;

import net.kroia.banksystem.banking.ServerBankManager;
import net.kroia.banksystem.entity.BankSystemEntities;
import net.kroia.stockmarket.entity.StockMarketEntities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ExampleServer {
    public final MinecraftServer server;
    /**
     * Empty until start() posts RegisterCommandsEvent with it; runCommand and the tests dispatch
     * into this same instance.
     */
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * One peripheral per placed block, keyed by the name its getType() reports; a second block
     * reporting the same type would replace the first.
     */
    private final Map<String, IPeripheral> peripherals = new HashMap<>();

    /**
     * Order matters: the constructor loads the mod and places the blocks, start() registers
     * commands and signals that the server started, then the EMC remap event is posted, then lines
     * are read from standard input until one says stop or input ends.
     */
    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world");
        // Does nothing if run/world already exists, so a second run uses the same directory.
        Files.createDirectories(world);
        ExampleServer host = new ExampleServer(new MinecraftServer(world));
        host.start();
        NeoForge.EVENT_BUS.post(new EMCRemapEvent()); // ProjectE has mapped its EMC values
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The null check comes first, so handle is never called at end of input; the loop body is
        // empty because handle does the work.
        while ((line = in.readLine()) != null && host.handle(line.trim())) { }
        // Posted whether the loop ended on stop or on end of input.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    /** Sets the current server, loads the mod as the loader does and places the three blocks. */
    public ExampleServer(MinecraftServer server) {
        this.server = server;
        // Set before the mod is constructed, so any code run during construction or the events
        // below that asks ServerLifecycleHooks for the server gets this one.
        ServerLifecycleHooks.setCurrentServer(server);

        // the loader constructs the mod with its mod bus and container, then posts the mod bus events
        IEventBus modBus = BusBuilder.builder().build();
        new CCBankMarket(modBus, new ModContainer());
        // Must come after the mod constructor has added its listeners to modBus; the peripheral
        // lookups below depend on what is registered here.
        modBus.post(new RegisterCapabilitiesEvent());

        // a bank terminal, a stock market and a condenser are placed; computers find their peripherals
        for (BlockEntity block : new BlockEntity[] {
                BankSystemEntities.BANK_TERMINAL_BLOCK_ENTITY.get().create(),
                StockMarketEntities.STOCK_MARKET_BLOCK_ENTITY.get().create(),
                PEBlockEntityTypes.CONDENSER.get().create() }) {
            // Asked with a null context; the next line expects a peripheral for each of the three
            // blocks.
            IPeripheral peripheral = PeripheralCapability.get().getCapability(block, null);
            peripherals.put(peripheral.getType(), peripheral);
        }
    }

    /** The server registers its commands and starts. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
    }

    /**
     * Returns null for a type that none of the placed blocks reported, such as any name other than
     * bank_terminal, stock_market or emc.
     */
    public IPeripheral peripheral(String type) {
        return peripherals.get(type);
    }

    /** A player logs in: the offline-mode UUID for the name, and a bank account on first login. */
    public ServerPlayer join(String name) {
        // A type 3 (MD5) UUID of "OfflinePlayer:" plus the name, so the same name gets the same
        // UUID on every run and in every test, while "alice" and "Alice" get different ones.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(name, uuid);
        server.getPlayerList().placeNewPlayer(player);
        ServerBankManager.createUser(uuid, name);
        return player;
    }

    /** The player becomes an operator, as /op does. */
    public void op(ServerPlayer player) {
        // The operator list is keyed by a profile rebuilt from the player's UUID and name, the
        // same pair handle builds when it asks isOp.
        server.getPlayerList().op(new GameProfile(player.getUUID(), player.getScoreboardName()));
    }

    public void tick(int ticks) {
        // Each iteration posts one end-of-tick event synchronously; a count of zero or less posts
        // nothing.
        for (int i = 0; i < ticks; i++) NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** Handles one line; false once the server is to stop. */
    boolean handle(String line) {
        // Blank input lines keep the server running.
        if (line.isEmpty()) return true;
        // The caller trimmed the line, so words[0] is never empty here.
        String[] words = line.split("\\s+");
        // Checked before the switch so the join, leave and op cases can read words[1]; any words
        // after the name are ignored.
        if ((words[0].equals("join") || words[0].equals("leave") || words[0].equals("op")) && words.length < 2) {
            System.out.println("usage: " + words[0] + " NAME");
            return true;
        }
        switch (words[0]) {
            case "stop":
                return false;
            case "join":
                join(words[1]);
                break;
            case "leave": {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
                // An unknown name is ignored without output, unlike op below.
                if (player != null) server.getPlayerList().remove(player);
                break;
            }
            case "op": {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
                if (player != null) op(player);
                else System.out.println(words[1] + " is not online");
                break;
            }
            case "tick":
                try {
                    // "tick" alone runs one tick, "tick 20" runs twenty, and "tick x" falls
                    // through to the usage line.
                    tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                } catch (NumberFormatException e) {
                    System.out.println("usage: tick [N]");
                }
                break;
            case "call":
                call(words);
                break;
            default:
                // There are two command forms: "/bank password" runs as the console, with no
                // player and level 4, and "Alice /bank password" runs as the online player Alice,
                // at level 4 if she is an operator and 0 otherwise.
                if (line.startsWith("/")) {
                    runCommand("Server", null, 4, line);
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    ServerPlayer player = server.getPlayerList().getPlayerByName(words[0]);
                    if (player == null) {
                        System.out.println(words[0] + " is not online");
                    } else {
                        boolean isOp = server.getPlayerList().isOp(new GameProfile(player.getUUID(), player.getScoreboardName()));
                        // Cutting off the name and trimming leaves the command with its slash,
                        // which runCommand drops.
                        runCommand(player.getScoreboardName(), player, isOp ? 4 : 0, line.substring(words[0].length()).trim());
                    }
                } else {
                    System.out.println("unknown line: " + line);
                }
        }
        return true;
    }

    private void runCommand(String name, ServerPlayer player, int permissionLevel, String command) {
        // Every message the command sends goes to standard output, tagged with the sender's name.
        CommandSourceStack source = new CommandSourceStack(
                message -> System.out.println("[" + name + "] " + message.getString()), player, permissionLevel);
        try {
            // substring(1) drops the leading slash that both callers' text starts with; only
            // syntax errors are caught, so any other exception from a command leaves handle and
            // ends main.
            dispatcher.execute(command.substring(1), source);
        } catch (CommandSyntaxException e) {
            System.out.println("[" + name + "] " + e.getMessage());
        }
    }

    /** call TYPE METHOD [ARG ...], as a computer calls peripheral.find(TYPE).METHOD(ARG, ...). */
    private void call(String[] words) {
        // Fewer than three words, or a type that names no peripheral, both end at the usage line;
        // with exactly three words, args below is empty.
        IPeripheral peripheral = words.length > 2 ? peripherals.get(words[1]) : null;
        if (peripheral == null) {
            System.out.println("usage: call bank_terminal|stock_market|emc METHOD [ARG ...]");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 3, words.length);
        // getMethods lists public methods, inherited ones included, in no fixed order; the first
        // one that matches on name, @LuaFunction, argument count and being non-static is called,
        // so two such overloads with the same count could be picked either way.
        for (Method method : peripheral.getClass().getMethods()) {
            if (!method.getName().equals(words[2]) || !method.isAnnotationPresent(LuaFunction.class)
                    || method.getParameterCount() != args.length || Modifier.isStatic(method.getModifiers())) continue;
            try {
                // A parse failure in convert is a NumberFormatException, which is an
                // IllegalArgumentException, so "call bank_terminal depositMoney Alice pw ten"
                // prints an error line instead of stopping the loop.
                Object result = method.invoke(peripheral, convert(method.getParameterTypes(), args));
                // Methods that return void print nothing on success.
                if (method.getReturnType() != void.class) System.out.println(format(result));
            } catch (InvocationTargetException e) {
                // The method itself threw, for example a LuaException for a wrong password, and
                // its own message is printed.
                System.out.println("error: " + e.getCause().getMessage());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                System.out.println("error: " + e.getMessage());
            }
            // Only the first matching method is tried, even when it fails.
            return;
        }
        System.out.println("error: no method " + words[2] + " taking " + args.length + " arguments");
    }

    /**
     * Parses each word by the parameter type at the same index: numbers with the Java parsers, a
     * Map parameter as a comma list turned into a table, and anything else passed on as the raw
     * string; Boolean.parseBoolean makes every word except true, in any case, false.
     */
    private static Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = types[i];
            String arg = args[i];
            if (type == int.class) values[i] = Integer.parseInt(arg);
            else if (type == long.class) values[i] = Long.parseLong(arg);
            else if (type == double.class) values[i] = Double.parseDouble(arg);
            else if (type == boolean.class) values[i] = Boolean.parseBoolean(arg);
            else if (type == Map.class) values[i] = luaList(arg.split(","));
            else values[i] = arg;
        }
        return values;
    }

    /** A Lua list as a computer hands it over: a table keyed 1, 2, ... (Lua numbers). */
    private static Map<Double, String> luaList(String[] items) {
        Map<Double, String> table = new HashMap<>();
        // "a,b" becomes {1.0=a, 2.0=b}.
        for (int i = 0; i < items.length; i++) table.put(i + 1.0, items[i]);
        return table;
    }

    /**
     * Turns a result into one stable line: maps are sorted by the string form of their keys and
     * their values are formatted in turn, so {b=2, a=1} prints as {a=1, b=2}, and "10" sorts
     * before "2"; lists and arrays print as [x, y], with each element formatted.
     */
    private static String format(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, String> sorted = new TreeMap<>();
            map.forEach((key, entry) -> sorted.put(String.valueOf(key), format(entry)));
            return sorted.toString();
        }
        if (value instanceof Collection<?> list) {
            return list.stream().map(ExampleServer::format).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Object[] array) {
            return format(Arrays.asList(array));
        }
        return String.valueOf(value);
    }
}
