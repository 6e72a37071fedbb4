/*
 * Drives /bank through the dispatcher that the example host registered into, both as a player and
 * as the console, and checks the results by asking PasswordManager directly. Both tests share one
 * host and one world directory, created once for the class; the second test stops the server and
 * starts a fresh one on the same directory to show that passwords are saved and reloaded.
 */
package hosting.playtime.ccbankmarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import hosting.playtime.ccbankmarket.example.ExampleServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankCommandsTest {
    @TempDir
    static Path world;
    static ExampleServer host;

    /**
     * Every message the command source sends lands here; JUnit makes a new instance for each test,
     * so each test starts with an empty list.
     */
    private final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void startServer() {
        host = new ExampleServer(new MinecraftServer(world));
        host.start();
    }

    /** Runs a command as the given player (null: the console, an operator) and returns its last answer. */
    private String run(ServerPlayer player, String command) throws CommandSyntaxException {
        // Level 4 for the console and 0 for any player, so players never pass the level-2
        // requirement on clearpasswords.
        CommandSourceStack source = new CommandSourceStack(message -> chat.add(message.getString()), player, player == null ? 4 : 0);
        host.dispatcher.execute(command, source);
        // Reached only if execute did not throw; a command that sent nothing would fail here on an
        // empty list.
        return chat.get(chat.size() - 1);
    }

    private static String passwordIn(String answer) {
        // Every password answer ends with the password after a space, so "Your bank password: abc"
        // gives abc.
        return answer.substring(answer.lastIndexOf(' ') + 1);
    }

    @Test
    void bankPasswordCommands() throws CommandSyntaxException {
        ServerPlayer alice = host.join("Alice");
        String first = run(alice, "bank password");
        assertTrue(first.startsWith("Your new bank password: "));
        String password = passwordIn(first);
        assertTrue(PasswordManager.verify("Alice", password));
        assertEquals("Your bank password: " + password, run(alice, "bank password"));

        String reset = passwordIn(run(alice, "bank password reset"));
        assertFalse(PasswordManager.verify("Alice", password));
        // Checking with the lowercase name expects verify to match names without regard to case.
        assertTrue(PasswordManager.verify("alice", reset));

        run(alice, "bank password set hunter2");
        assertTrue(PasswordManager.verify("Alice", "hunter2"));

        CommandSyntaxException notPlayer = assertThrows(CommandSyntaxException.class, () -> run(null, "bank password"));
        assertEquals("A player is required to run this command here", notPlayer.getMessage());
        // The level-0 player cannot see clearpasswords, so dispatch throws and Alice's password
        // survives.
        assertThrows(CommandSyntaxException.class, () -> run(alice, "bank clearpasswords"));
        assertTrue(PasswordManager.verify("Alice", "hunter2"));
        run(null, "bank clearpasswords");
        assertFalse(PasswordManager.verify("Alice", "hunter2"));
    }

    @Test
    void passwordsOutliveARestart() throws CommandSyntaxException {
        run(host.join("Bob"), "bank password set keepme");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());

        // with no server running, forgetting everything is not saved
        ServerLifecycleHooks.setCurrentServer(null);
        PasswordManager.clear();
        assertFalse(PasswordManager.verify("Bob", "keepme"));

        // A new server on the same world directory; the started event is what brings back the
        // password saved when the old server stopped.
        ServerLifecycleHooks.setCurrentServer(new MinecraftServer(world));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        assertTrue(PasswordManager.verify("Bob", "keepme"));
    }
}
