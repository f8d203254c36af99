// Stand-in for Brigadier's StringArgumentType: a single word, or all the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> ctx, String name) {
        return ctx.getArgument(name, String.class);
    }

    @Override
    public String take(String remaining) {
        // A word here is any space-free text, whereas Brigadier's word takes only letters, digits
        // and _ - . +.
        return greedy ? remaining : ArgumentType.super.take(remaining);
    }

    @Override
    public String parse(String token) {
        return token;
    }
}
