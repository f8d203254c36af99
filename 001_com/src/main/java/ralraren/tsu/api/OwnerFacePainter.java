/*
 * Draws a player's face into a GUI box: it picks the skin texture from the current connection's
 * player list, falls back to the default skin for that UUID, and blits two 8x8 regions of the
 * 64x64 skin scaled to a square.
 */
package ralraren.tsu.api;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * プレイヤーの顔（頭）を 2D blit で描画する。
 */
public final class OwnerFacePainter {

    private OwnerFacePainter() {}

    /**
     * {@code (x,y)} を起点に幅・高さ {@code (w,h)} のボックスへ、プレイヤー {@code uuid} の顔を
     * 正方形（短い辺に合わせる）で blit する。uuid が null、またはボックスが空なら何もしない。
     * 接続がない、またはプレイヤー情報が取れない場合はデフォルトスキンを使う。
     */
    public static void draw(GuiGraphics g, int x, int y, int w, int h, UUID uuid) {
        if (uuid == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        ResourceLocation tex;
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
            tex = (info != null) ? info.getSkin().texture() : DefaultPlayerSkin.get(uuid).texture();
        } else {
            tex = DefaultPlayerSkin.get(uuid).texture();
        }
        // The face stays square and anchored at the top-left; for example, a 30x20 box gives s=20.
        int s = Math.min(w, h);
        if (s <= 0) return;
        g.blit(tex, x, y, s, s, 8f, 8f, 8, 8, 64, 64);   // face base
        // This is drawn after the base so that the hat layer's pixels land on top of the face.
        g.blit(tex, x, y, s, s, 40f, 8f, 8, 8, 64, 64);  // hat overlay
    }
}
