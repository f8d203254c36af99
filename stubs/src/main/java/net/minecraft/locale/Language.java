// Stand-in for Minecraft's Language (locale/Language): the loaded translation table; a key without a
// translation reads as itself.
package net.minecraft.locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> table = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    /** Text in display order: left to right here (no bidirectional reordering). */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return text instanceof Component c ? c.getVisualOrderText() : FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }

    /** Replaces the table; the resource reload calls this with the language files it read. */
    public void load(Map<String, String> entries) {
        table.clear();
        table.putAll(entries);
    }
}
