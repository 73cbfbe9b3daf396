// Stand-in for Brigadier's dispatcher: runs the command at the end of a path of literals.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.literal, command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int i = 1; node != null && i < words.length; i++) node = node.children.get(words[i]);
        if (node == null || node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        // The context carries no source here, unlike Brigadier, which hands the given source to
        // the command.
        return node.command.run(new CommandContext<>());
    }
}
