// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one command.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        // An unknown name gives null here; Brigadier throws IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
