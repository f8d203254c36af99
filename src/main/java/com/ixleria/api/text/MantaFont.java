package com.ixleria.api.text;

import com.ixleria.internal.SystemFontPack;

import net.minecraft.resources.ResourceLocation;

/** The font ids of Manta's UI text: the system font pack's, or null while the game font is in use. */
public final class MantaFont {

    private MantaFont() {}

    public static ResourceLocation uiFont() {
        // Null means the game font is in use, so callers should then leave the style's font unset.
        return SystemFontPack.getActiveFont();
    }

    /** Null also when the system font has no bold face (bold is then drawn twice). */
    public static ResourceLocation uiBoldFont() {
        return SystemFontPack.getActiveBoldFont();
    }
}
