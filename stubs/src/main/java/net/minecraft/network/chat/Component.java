// Stand-in for Minecraft's chat Component: literal or translatable text with a style and appended siblings.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    static MutableComponent empty() {
        return new MutableComponent("", Style.EMPTY);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(Language.getInstance().getOrDefault(key), Style.EMPTY);
    }

    /**
     * Unlike the game, which looks the key up whenever the text is read and keeps the arguments'
     * styles, this stub formats plain text once, at creation.
     */
    static MutableComponent translatable(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return new MutableComponent(String.format(pattern, plain), Style.EMPTY);
        } catch (java.util.IllegalFormatException e) {
            return new MutableComponent(pattern, Style.EMPTY);
        }
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }
}
