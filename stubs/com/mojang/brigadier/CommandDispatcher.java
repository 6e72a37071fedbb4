// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a command
// line through them, a word a node, literals before arguments.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        // Splits the input on whitespace and gives one word to each node, unlike Brigadier, whose
        // arguments read from a StringReader and may take quoted text.
        for (String word : input.trim().split("\\s+")) {
            node = match(candidates, word, source, arguments);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> candidates, String word, S source,
                                        Map<String, Object> arguments) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparing(node -> !(node instanceof LiteralArgumentBuilder)));
        // The first node that parses wins, with none of Brigadier's backtracking across sibling
        // nodes.
        for (ArgumentBuilder<S, ?> node : ordered) {
            if (!node.canUse(source)) continue;
            Object value = node.parse(word);
            if (value != null) {
                if (!(node instanceof LiteralArgumentBuilder)) arguments.put(node.getName(), value);
                return node;
            }
        }
        return null;
    }
}
