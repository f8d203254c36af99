// Stand-in for Brigadier's ArgumentType: takes its text from the rest of the input and turns it into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's ArgumentType parses from a StringReader; take is only in this stub.
 */
public interface ArgumentType<T> {
    // The part of the remaining input (no leading space) this argument takes: by default one space-free token.
    default String take(String remaining) {
        int space = remaining.indexOf(' ');
        return space < 0 ? remaining : remaining.substring(0, space);
    }

    // Converts the taken text into the value, or explains why it is not one.
    T parse(String token) throws CommandSyntaxException;
}
