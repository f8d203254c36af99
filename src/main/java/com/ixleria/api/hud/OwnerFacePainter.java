package com.ixleria.api.hud;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a player's skin face plus its hat layer, as a square sized to
 * the smaller of the given width and height. Falls back to the default
 * skin when the player isn't known to the connection.
 */
public final class OwnerFacePainter {
    private OwnerFacePainter() {
    }

    /**
     * Null UUID or missing client draws nothing. The face is drawn before the hat so the hat layer
     * sits on top.
     */
    public static void draw(GuiGraphics g, int x, int y, int w, int h, UUID ownerUuid) {
        if (ownerUuid == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        ResourceLocation tex;
        // With no connection, or a player missing from the connection's player list, the default
        // skin chosen from the UUID is used.
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(ownerUuid);
            tex = info != null ? info.getSkin().texture()
                    : DefaultPlayerSkin.get(ownerUuid).texture();
        } else {
            tex = DefaultPlayerSkin.get(ownerUuid).texture();
        }
        // The square side is the smaller dimension; w 20, h 16 draws 16x16 at x, y. A size of zero
        // or less draws nothing.
        int s = Math.min(w, h);
        if (s <= 0) return;
        // Face layer.
        g.blit(tex, x, y, s, s, 8.0f, 8.0f, 8, 8, 64, 64);
        // Hat overlay layer.
        g.blit(tex, x, y, s, s, 40.0f, 8.0f, 8, 8, 64, 64);
    }
}
