/*
 * Adds the /bank command tree to Brigadier: three password subcommands that act on the player who
 * runs them and an operator subcommand that wipes every stored password, all handing the work to
 * PasswordManager and answering through the command source. Each handler returns 1, the success
 * count that Brigadier passes back.
 */
package hosting.playtime.ccbankmarket;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /bank command: players get, reset or set the password that the peripherals check.
 * Passwords are sent only to the player who ran the command.
 */
public class BankCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // word() accepts a single unquoted token, so a password set this way has no spaces;
        // requires(2) hides clearpasswords from lower permission levels, and dispatch then fails
        // with a syntax error.
        dispatcher.register(Commands.literal("bank")
                .then(Commands.literal("password")
                        .executes(BankCommands::showPassword)
                        .then(Commands.literal("reset")
                                .executes(BankCommands::resetPassword))
                        .then(Commands.literal("set")
                                .then(Commands.argument("password", StringArgumentType.word())
                                        .executes(BankCommands::setPassword))))
                .then(Commands.literal("clearpasswords")
                        .requires(source -> source.hasPermission(2))
                        .executes(BankCommands::clearPasswords)));
    }

    private static int showPassword(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the console or any other source that is not a
        // player runs the command.
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Read before getOrCreatePassword, which would make it true, so the answer can say whether
        // the password was just created.
        boolean isNew = !PasswordManager.hasPassword(player.getUUID());
        String password = PasswordManager.getOrCreatePassword(player.getUUID(), player.getScoreboardName());
        String message = (isNew ? "Your new bank password: " : "Your bank password: ") + password;
        // false keeps the password out of the copy of the message that goes to operators and the
        // log.
        context.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private static int resetPassword(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Replaces the player's password with a new one, so the old one stops verifying.
        String password = PasswordManager.generatePassword(player.getUUID(), player.getScoreboardName());
        context.getSource().sendSuccess(() -> Component.literal("Your new bank password: " + password), false);
        return 1;
    }

    private static int setPassword(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String password = StringArgumentType.getString(context, "password");
        PasswordManager.setPassword(player.getUUID(), player.getScoreboardName(), password);
        context.getSource().sendSuccess(() -> Component.literal("Your bank password is now: " + password), false);
        return 1;
    }

    private static int clearPasswords(CommandContext<CommandSourceStack> context) {
        PasswordManager.clear();
        // true also reports the wipe to other operators; the text holds no password.
        context.getSource().sendSuccess(() -> Component.literal("All bank passwords cleared"), true);
        return 1;
    }
}
