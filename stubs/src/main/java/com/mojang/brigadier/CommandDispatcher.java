// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs a line of input against it.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    // Registering a literal that is already there merges the new children into the existing node.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // The node kept in the tree is returned; Brigadier returns the newly built node, which
        // after a merge is not that node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Input comes without the leading '/'. Each step tries literals first, then arguments in registration order.
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        // Leading spaces and runs of spaces are skipped; Brigadier takes exactly one space between
        // arguments.
        int pos = skipSpaces(input, 0);
        while (pos < input.length()) {
            String rest = input.substring(pos);
            // A redirected node goes on with the target's children.
            CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
            CommandNode<S> next = null;
            int taken = 0;
            String argumentError = null;

            String word = rest.split(" ", 2)[0];
            if (from.getChild(word) instanceof LiteralCommandNode<S> literal) {
                next = literal;
                taken = word.length();
            } else {
                for (CommandNode<S> child : from.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> argument)) continue;
                    ArgumentType<?> type = argument.getType();
                    String token = type.take(rest);
                    try {
                        arguments.put(argument.getName(), type.parse(token));
                    } catch (CommandSyntaxException e) {
                        if (argumentError == null) argumentError = e.getMessage();
                        continue;
                    }
                    next = argument;
                    taken = token.length();
                    break;
                }
            }

            if (next == null) {
                String what = node == root ? "Unknown command"
                        : argumentError != null ? argumentError
                        : "Incorrect argument for command";
                throw error(what, input, pos);
            }
            node = next;
            pos = skipSpaces(input, pos + taken);
        }

        if (node == root) throw error("Unknown command", input, pos);
        Command<S> command = node.getCommand();
        if (command == null) throw error("Unknown or incomplete command", input, pos);
        return command.run(new CommandContext<>(source, arguments));
    }

    private static int skipSpaces(String input, int pos) {
        while (pos < input.length() && input.charAt(pos) == ' ') pos++;
        return pos;
    }

    // What went wrong, then the input with the failing spot marked.
    private static CommandSyntaxException error(String what, String input, int pos) {
        // The whole input is shown; Brigadier shows at most ten characters before the mark and
        // nothing after it.
        return new CommandSyntaxException(what + " at position " + pos + ": "
                + input.substring(0, pos) + "<--[HERE]" + input.substring(pos));
    }
}
