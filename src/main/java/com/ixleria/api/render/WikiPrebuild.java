package com.ixleria.api.render;

import ralraren.mcss3.screen.JsonLayoutHandler;

import com.google.gson.JsonObject;
import com.ixleria.internal.RenderContext;
import com.ixleria.internal.BoundsTree;
import com.ixleria.internal.LayoutCache;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Façade publique du pré-rendu d'une layout JSON : charge la layout puis
 * la rend dans le contexte GUI courant.
 */
public final class WikiPrebuild {

    private WikiPrebuild() {}

    /**
     * Rend {@code layoutJson} dans le contexte GUI courant.
     * Rien n'est rendu si la layout n'a pas pu être chargée.
     *
     * @param layoutJson la layout JSON
     * @param gg contexte de rendu
     * @param font police
     * @param injector gestionnaire de layout transmis au contexte de rendu
     */
    public static void renderLayout(JsonObject layoutJson, GuiGraphics gg, Font font, JsonLayoutHandler injector) {
        // A layout that could not be loaded gives null, and the call then draws nothing.
        BoundsTree tree = LayoutCache.getRenderGraph(layoutJson);
        if (tree == null) {
            return;
        }
        // A new render context is built on every call, so no state passes between calls through
        // it.
        tree.render(new RenderContext(gg, font, -1073741824, -1073741824, injector, -1));
    }
}
