package com.ixleria.internal;

import ralraren.mcss3.wiki.WikiEmbedRegistry;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a video embed: a thumbnail card while the session is in CARD state,
 * and a thin overlay over the playing surface while it is PLAYING.
 *
 * <p>The thumbnail is fetched lazily on the first frame and registered as a
 * texture on the render thread once the bytes arrive. If no thumbnail is
 * available a flat background fill stands in.
 *
 * <p>Each frame the content area is mapped to screen coordinates; the bounds
 * are cached on (or forwarded to) the session, CARD-state videos with real
 * bounds are auto-started, and the mouse position is forwarded to the surface
 * as a hover move.
 */
public final class VideoCardRenderer {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    private static final int COLOR_CARD_BG = 0xFF181818;
    private static final int COLOR_THUMB_BG = 0xFF101010;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_DURATION_BG = 0xCC000000;
    private static final int COLOR_YT_LABEL_BG = 0xCCCC0000;

    /** Thumbnail service shared by all renderers. */
    private static final ThumbnailService SHARED_THUMBNAIL_SERVICE = new ThumbnailService();

    private final VideoSession session;
    private final String currentLocale;

    /** Cached thumbnail location; updated by the fetch callback. */
    private final AtomicReference<ResourceLocation> thumbnailLoc = new AtomicReference<>(null);
    /**
     * This is set before the fetch starts, so each renderer fetches at most once. There is no
     * retry after a failure or an empty result.
     */
    private volatile boolean thumbnailFetchKicked = false;

    public VideoCardRenderer(VideoSession session, String currentLocale) {
        this.session = Objects.requireNonNull(session, "session");
        this.currentLocale = currentLocale;
    }

    /**
     * Renders the widget for the current state and keeps the session's bounds
     * and watchdog timestamp up to date.
     */
    public void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                       WikiEmbedRegistry.EmbedContext ctx, float partialTick) {
        kickThumbnailFetch();
        // Called every frame so the session's watchdog timestamp stays current while the widget is
        // visible.
        session.markUpdated();
        VideoSession.State s = session.getState();
        VideoLayout.Rect content = VideoLayout.contentArea(x, y, w, h);

        // Map the content area to screen coordinates, then to physical pixels.
        Matrix4f pose = g.pose().last().pose();
        Vector3f topLeft = new Vector3f(content.getX(), content.getY(), 0);
        Vector3f bottomRight = new Vector3f(
            content.getX() + content.getWidth(),
            content.getY() + content.getHeight(), 0);
        // The current pose stack places the rect, so physX..physB depend on every enclosing
        // transform.
        pose.transformPosition(topLeft);
        pose.transformPosition(bottomRight);
        int physX = Math.round(topLeft.x());
        int physY = Math.round(topLeft.y());
        int physR = Math.round(bottomRight.x());
        int physB = Math.round(bottomRight.y());
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Example: with GUI scale 2, a rect at (10, 20) sized 100x50 gives sx=20, sy=40, sw=200,
        // sh=100.
        int sx = (int) Math.round(physX * guiScale);
        int sy = (int) Math.round(physY * guiScale);
        int sw = (int) Math.round((physR - physX) * guiScale);
        int sh = (int) Math.round((physB - physY) * guiScale);
        // A collapsed or inverted rect leaves the previously cached bounds unchanged.
        if (sw > 0 && sh > 0) session.cacheBounds(sx, sy, sw, sh);

        // Watchdog needs no per-frame pump: the auto-stop timer lives on a
        // background scheduler thread (see VideoSession.startWatchdog).

        // Auto-start: once a CARD-state video has real bounds, queue playback.
        // startPlaying is guarded against starts already in flight, and a new
        // attempt is made at most every 20 seconds.
        if (s == VideoSession.State.CARD && session.getSurface() == null
                && !session.isStartInFlight() && sw > 0 && sh > 0) {
            long now = System.currentTimeMillis();
            // Strictly more than 20 000 ms must pass since the last recorded attempt.
            if (now - session.getLastStartAttemptMs() > 20_000) {
                session.startPlaying(0);
            }
        }
        // While PLAYING, keep the surface positioned over the content area.
        if (s == VideoSession.State.PLAYING && sw > 0 && sh > 0) {
            session.updateBounds(sx, sy, sw, sh);
        }
        // Runs in every state, but forwardHover does nothing unless the surface is a
        // ChromeBrowserSurface.
        forwardHover(physX, physY, physR, physB);

        if (s == VideoSession.State.PLAYING) {
            drawOverlay(g, font, x, y, w, h);
        } else {
            drawCard(g, font, x, y, w, h);
        }
    }

    // ── thumbnail fetch (lazy) ──────────────────────────────────────────────

    private void kickThumbnailFetch() {
        if (thumbnailFetchKicked) return;
        thumbnailFetchKicked = true;
        VideoManifest manifest = session.getManifest();
        final String vid = manifest.getYoutubeId();
        // The callback may run off the render thread, so texture registration is handed to
        // mc.execute. An empty result leaves the placeholder fill in place.
        SHARED_THUMBNAIL_SERVICE.getThumbnail(manifest).thenAccept(opt -> opt.ifPresent(bytes -> {
            var mc = Minecraft.getInstance();
            if (mc == null) return;
            mc.execute(() -> {
                try {
                    ResourceLocation loc = ThumbnailTextures.registerTexture(vid, bytes);
                    thumbnailLoc.set(loc);
                } catch (Throwable t) {
                    // A failure is only logged; thumbnailLoc stays null and the placeholder fill
                    // is drawn.
                    LOG.warn("ThumbnailTexture.register failed for {}: {}", vid, t.toString());
                }
            });
        }));
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    /** Outline and "Open as Panel" button drawn over the playing surface. */
    private void drawOverlay(GuiGraphics g, Font font, int x, int y, int w, int h) {
        VideoLayout.Rect content = VideoLayout.contentArea(x, y, w, h);
        // Until the surface has a texture, show the thumbnail to bridge the gap
        // between entering PLAYING and the first painted frame.
        boolean surfaceHasPainted = session.getSurface() instanceof ChromeBrowserSurface cs && cs.hasTexture();
        if (!surfaceHasPainted) drawThumbnail(g, content);
        drawOutline(g, content.getX(), content.getY(), content.getWidth(), content.getHeight(), COLOR_BORDER);
        VideoLayout.Rect right = VideoLayout.rightActionsArea(x, y, w, h);
        drawButton(g, font, right, translate("manta.video.open_as_panel"));
    }

    /**
     * Card mode: thumbnail + YouTube/duration labels + title and description
     * rows + the "Play in Wiki" and "Open as Panel" buttons.
     */
    private void drawCard(GuiGraphics g, Font font, int x, int y, int w, int h) {
        // Card background.
        g.fill(x, y, x + w, y + h, COLOR_CARD_BG);

        VideoLayout.Rect content = VideoLayout.contentArea(x, y, w, h);
        drawThumbnail(g, content);

        // YouTube label top-left
        String ytLabel = "YouTube";
        int ytW = font.width(ytLabel) + 4;
        // The label box is text width + 4 wide and lineHeight + 2 tall, inset 2 px. The text at +4
        // leaves 2 px of padding inside.
        g.fill(content.getX() + 2, content.getY() + 2, content.getX() + 2 + ytW, content.getY() + 2 + font.lineHeight + 2, COLOR_YT_LABEL_BG);
        g.drawString(font, Component.literal(ytLabel), content.getX() + 4, content.getY() + 4, COLOR_TEXT, false);

        // Duration top-right
        OptionalInt duration = session.getManifest().getDurationSeconds();
        if (duration.isPresent()) {
            String durText = VideoCards.formatDuration(duration.getAsInt());
            int dw = font.width(durText) + 4;
            // Right-aligned with a 2 px margin from the content's right edge.
            int dx = content.getX() + content.getWidth() - dw - 2;
            int dy = content.getY() + 2;
            g.fill(dx, dy, dx + dw, dy + font.lineHeight + 2, COLOR_DURATION_BG);
            g.drawString(font, Component.literal(durText), dx + 2, dy + 2, COLOR_TEXT, false);
        }

        // Title and description rows
        String title = LocalizedText.localize(session.getManifest().getTitle(), currentLocale, "");
        String desc = LocalizedText.localize(session.getManifest().getDescription(), currentLocale, "");
        int pad = 4;
        // Rows span the card width minus padding, not the content width.
        int rowMaxW = Math.max(0, w - pad * 2);
        // Title sits at the bottom of the content area, description one line above it.
        int titleY = content.getY() + content.getHeight() - font.lineHeight - pad;
        int descY = titleY - font.lineHeight - 1;
        if (descY >= content.getY()) {
            g.drawString(font, Component.literal(ellipsize(font, desc, rowMaxW)),
                x + pad, descY, COLOR_TEXT, false);
        }
        if (titleY >= content.getY()) {
            g.drawString(font, Component.literal(ellipsize(font, title, rowMaxW)),
                x + pad, titleY, COLOR_TEXT, false);
        }

        // Action buttons
        VideoLayout.Rect left = VideoLayout.leftActionsArea(x, y, w, h);
        drawButton(g, font, left, translate("manta.video.play_in_wiki"));
        VideoLayout.Rect right = VideoLayout.rightActionsArea(x, y, w, h);
        drawButton(g, font, right, translate("manta.video.open_as_panel"));
    }

    private void drawThumbnail(GuiGraphics g, VideoLayout.Rect rect) {
        ResourceLocation loc = thumbnailLoc.get();
        if (loc != null) {
            try {
                // The texture size is passed as the rect size, so the whole image is stretched
                // over the rect.
                g.blit(loc, rect.getX(), rect.getY(), 0, 0, rect.getWidth(), rect.getHeight(),
                    rect.getWidth(), rect.getHeight());
                return;
            } catch (Throwable ignored) {
                // Fall through to placeholder fill.
            }
        }
        g.fill(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight(), COLOR_THUMB_BG);
    }

    // ── hover forwarding ─────────────────────────────────────────────────────

    private void forwardHover(int physX, int physY, int physR, int physB) {
        if (!(session.getSurface() instanceof ChromeBrowserSurface cs)) return;
        // mouseHandler.xpos()/ypos() are window pixels; convert them to the
        // GUI-scaled screen space of the content rect and make them local to it.
        var window = Minecraft.getInstance().getWindow();
        var mouse = Minecraft.getInstance().mouseHandler;
        // Window pixels are scaled to GUI units, e.g. xpos 500 on a 1920-wide window scaled to 960
        // gives 250. Math.max(1, ...) avoids division by zero when the window reports zero size.
        double screenSx = mouse.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
        double screenSy = mouse.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
        int localX = (int) Math.round(screenSx - physX);
        int localY = (int) Math.round(screenSy - physY);
        // Half-open bounds: a point on the right or bottom edge is not forwarded.
        if (localX < 0 || localY < 0 || localX >= (physR - physX) || localY >= (physB - physY)) return;
        cs.sendMouseMove(localX, localY);
    }

    // ── translate + button ───────────────────────────────────────────────────

    private static String translate(String key) {
        // Any failure falls back to the raw key.
        try { return I18n.get(key); } catch (Throwable t) { return key; }
    }

    private static void drawButton(GuiGraphics g, Font font, VideoLayout.Rect rect, String label) {
        boolean hovered = isHovered(g, rect);
        ControlFrames.drawButton(g, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), hovered);
        String text = ellipsize(font, label, Math.max(0, rect.getWidth() - 4));
        // Centered, but never closer than 2 px to the left edge when the text fills the width.
        int tx = rect.getX() + Math.max(2, (rect.getWidth() - font.width(text)) / 2);
        int ty = rect.getY() + Math.max(0, (rect.getHeight() - font.lineHeight) / 2);
        g.drawString(font, Component.literal(text), tx, ty, COLOR_TEXT, false);
    }

    private static boolean isHovered(GuiGraphics g, VideoLayout.Rect rect) {
        Matrix4f pose = g.pose().last().pose();
        Vector3f tl = new Vector3f(rect.getX(), rect.getY(), 0);
        Vector3f br = new Vector3f(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight(), 0);
        pose.transformPosition(tl);
        pose.transformPosition(br);
        var window = Minecraft.getInstance().getWindow();
        var mouse = Minecraft.getInstance().mouseHandler;
        double sx = mouse.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
        double sy = mouse.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
        // The test runs in GUI-scaled space with half-open bounds, so adjacent buttons never both
        // report a hover.
        return sx >= tl.x() && sx < br.x() && sy >= tl.y() && sy < br.y();
    }

    private static void drawOutline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Four 1 px edges drawn inside the rect; each corner is painted twice.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private static String ellipsize(Font font, String text, int maxWidth) {
        if (text == null) return "";
        // The order of checks matters: null or a non-positive width gives "", fitting text is
        // returned unchanged, and a width too narrow for "..." alone gives "".
        if (maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int eW = font.width(ellipsis);
        if (eW >= maxWidth) return "";
        StringBuilder sb = new StringBuilder();
        int budget = maxWidth - eW;
        // Characters are added until the prefix exceeds the budget; the one that overflowed is
        // removed before "..." is appended.
        for (int i = 0; i < text.length(); i++) {
            sb.append(text.charAt(i));
            if (font.width(sb.toString()) > budget) { sb.deleteCharAt(sb.length() - 1); break; }
        }
        sb.append(ellipsis);
        return sb.toString();
    }
}
