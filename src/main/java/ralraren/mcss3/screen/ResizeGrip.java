/*
 * Draws a corner grip at the bottom-right of an overlay rectangle and turns a left-button drag on
 * it into a change of the global UI scale. mouseClicked starts a drag only inside the grip square
 * and records the start point and the current scale. Each mouseDragged then sets the scale from
 * that start, and mouseReleased ends the drag and saves the config, so the three must arrive in
 * that order. render picks the idle or hover colour, builds a triangle mesh for a stroked arc with
 * two straight arms, and fills it.
 */
package ralraren.mcss3.screen;

import com.ixleria.api.draw.SmoothRenderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixleria.internal.SvgElement;
import com.ixleria.internal.StrokeOutliner;
import com.ixleria.internal.UiScaleConfig;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Corner grip on screen overlays — drag to change the global UI scale.
 */
public final class ResizeGrip {

    /**
     * Accepts an optional leading '#' and expands 3-digit shorthand by doubling each digit ("abc"
     * becomes "aabbcc"), masks the parsed value to 24 bits and puts alpha in the top byte, so
     * ("#4fc3f7", 0x99) yields 0x994fc3f7.
     */
    private static int argb(String hex, int alpha) {
        var h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() == 3) {
            h = "" + h.charAt(0) + h.charAt(0)
                    + h.charAt(1) + h.charAt(1)
                    + h.charAt(2) + h.charAt(2);
        }
        final int rgb = Integer.parseInt(h, 16) & 0xffffff;
        return (alpha << 24) | rgb;
    }

    public static final int SIZE = 18;
    private static final int COLOR_IDLE  = argb("#4fc3f7", 0x99);
    private static final int COLOR_HOVER = argb("#4fc3f7", 0xff);

    /**
     * While set, isHovered stays true even when the pointer leaves the grip, so the highlight
     * holds for the whole drag.
     */
    private boolean dragging;
    private double startMx, startMy;
    private float startScale;

    // Handle geometry at base zoom: a round-capped quarter arc with a straight arm at each end, drawn in the
    // bottom-right corner. Every quantity is scaled by `zoom` in render.
    private static final float STROKE = 3f;        // stroke width
    private static final float GAP    = 4f;        // inset of the arc from the grip corner
    private static final float ARM    = 9f;        // length of the straight arms
    private static final int   ROUND_SEGMENTS = 8; // segments for round caps and joins

    public boolean isDragging() {
        return dragging;
    }

    private static boolean inGrip(double mouseX, double mouseY, int x, int y, int width, int height) {
        int left = x + width - SIZE;
        int top = y + height - SIZE;
        // Both edges are inclusive, so a point exactly on the rectangle's right or bottom border
        // still hits.
        return mouseX >= left && mouseX <= left + SIZE && mouseY >= top && mouseY <= top + SIZE;
    }

    public boolean isHovered(double mouseX, double mouseY, int x, int y, int width, int height) {
        return dragging || inGrip(mouseX, mouseY, x, y, width, height);
    }

    /** Whether the grip may be shown over the given element; dropdowns and dropdown menus are excluded. */
    public static boolean allowedOnOverlay(JsonObject element) {
        // A null element or one without a "classes" array allows the grip, and entries that are
        // not primitives are skipped.
        if (element == null) return true;
        JsonElement classes = element.get("classes");
        if (classes != null && classes.isJsonArray()) {
            JsonArray list = classes.getAsJsonArray();
            for (int i = 0; i < list.size(); i++) {
                JsonElement entry = list.get(i);
                if (entry != null && entry.isJsonPrimitive()) {
                    String name = entry.getAsString();
                    if ("mc-dropdown".equals(name) || name.endsWith("-dropdown-menu")) return false;
                }
            }
            return true;
        }
        return true;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        if (button == 0 && inGrip(mouseX, mouseY, x, y, width, height)) {
            dragging = true;
            startMx = mouseX;
            startMy = mouseY;
            startScale = UiScaleConfig.getScale();
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        if (!dragging) return false;
        // Drag distance relative to half the screen size, averaged over both axes.
        float dx = (float) (mouseX - startMx) * 2.0F / Math.max(1, screenWidth);
        float dy = (float) (mouseY - startMy) * 2.0F / Math.max(1, screenHeight);
        UiScaleConfig.setScale(startScale + (dx + dy) / 2.0F);
        return true;
    }

    public boolean mouseReleased(int button) {
        if (dragging && button == 0) {
            dragging = false;
            // Saving happens once on release instead of on every drag event.
            UiScaleConfig.save();
            return true;
        }
        return false;
    }

    public void render(GuiGraphics graphics, int x, int y, int width, int height, float zoom,
                       double mouseX, double mouseY, float alpha) {
        // A near-transparent fade skips the mesh work entirely.
        if (alpha <= 0.004F) return;
        int color = SmoothRenderer.withAlpha(
                isHovered(mouseX, mouseY, x, y, width, height) ? COLOR_HOVER : COLOR_IDLE, alpha);
        float inset = 10.0F * zoom;
        float stroke = STROKE * zoom;
        // The arc centre sits 10*zoom in from the corner and its radius is what remains after GAP
        // and half the stroke, floored at 1; at zoom 1 that is 10 - 4 - 1.5 = 4.5.
        float[] mesh = buildMesh(x + width - inset, y + height - inset,
                Math.max(1.0F, inset - GAP * zoom - stroke / 2.0F), ARM * zoom, stroke);
        // Fewer than six floats means not even one triangle survived.
        if (mesh.length >= 6) {
            SmoothRenderer.fillTriangles(graphics, mesh, color);
        }
    }

    static float[] buildMesh(float cx, float cy, float radius, float arm, float strokeWidth) {
        // Larger arcs get more segments, clamped to 4..24; a radius of 4.5 rounds to 5, and the
        // path holds segments + 1 arc points plus the two arm ends.
        int segments = Math.max(4, Math.min(24, Math.round(radius)));
        float[] path = new float[2 * (segments + 3)];
        int p = 0;
        // The first arm starts arm units left of the arc's bottom point, so it runs horizontally
        // into the arc.
        path[p++] = cx - arm;
        path[p++] = cy + radius;
        // Quarter arc from the bottom point to the right point.
        for (int s = 0; s <= segments; s++) {
            // Angle falls from π/2 to 0; with y pointing down this walks from (cx, cy + radius) to
            // (cx + radius, cy).
            double angle = Math.PI / 2 * (1.0 - (double) s / segments);
            path[p++] = cx + radius * (float) Math.cos(angle);
            path[p++] = cy + radius * (float) Math.sin(angle);
        }
        // The second arm rises vertically out of the arc's right end.
        path[p++] = cx + radius;
        path[p++] = cy - arm;
        StrokeOutliner.StrokeOutline outline = StrokeOutliner.strokeWithArcSegments(path, false, strokeWidth,
                SvgElement.LineCap.ROUND, SvgElement.LineJoin.ROUND, 4.0F, null, 0.0F, ROUND_SEGMENTS);
        // Sized for the worst case of two triangles (12 floats) per segment plus one (6 floats)
        // per join; skipped zero-length segments leave a tail that is trimmed below.
        float[] mesh = new float[outline.segments().size() * 12 + outline.joinFills().size() * 6];
        int offset = 0;
        float half = strokeWidth * 0.5F;
        // Each straight segment becomes a quad of two triangles, offset by half the stroke width along its normal.
        for (StrokeOutliner.LineSegment segment : outline.segments()) {
            float dx = segment.x2() - segment.x1();
            float dy = segment.y2() - segment.y1();
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            if (length < 0.0001F) continue;
            // (-dy, dx) is perpendicular to the segment, normalized and scaled to half the stroke,
            // so the quad spans the full stroke width.
            float nx = -dy / length * half;
            float ny = dx / length * half;
            offset = tri(mesh, offset,
                    segment.x1() - nx, segment.y1() - ny,
                    segment.x1() + nx, segment.y1() + ny,
                    segment.x2() + nx, segment.y2() + ny);
            offset = tri(mesh, offset,
                    segment.x1() - nx, segment.y1() - ny,
                    segment.x2() + nx, segment.y2() + ny,
                    segment.x2() - nx, segment.y2() - ny);
        }
        for (StrokeOutliner.Triangle triangle : outline.joinFills()) {
            offset = tri(mesh, offset, triangle.ax(), triangle.ay(), triangle.bx(), triangle.by(),
                    triangle.cx(), triangle.cy());
        }
        if (offset == mesh.length) return mesh;
        float[] trimmed = new float[offset];
        System.arraycopy(mesh, 0, trimmed, 0, offset);
        return trimmed;
    }

    /**
     * Lets tests call tri directly on a six-float array.
     */
    static void normalizeTriangleForTest(float[] out, float x0, float y0, float x1, float y1, float x2, float y2) {
        tri(out, 0, x0, y0, x1, y1, x2, y2);
    }

    /** Writes one triangle at {@code i} with a consistent winding (last two vertices swapped when the cross product is positive). */
    private static int tri(float[] out, int i, float x0, float y0, float x1, float y1, float x2, float y2) {
        // The sign of the 2D cross product gives the winding; a positive value has the last two
        // vertices swapped so every stored triangle has a non-positive cross product.
        float cross = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
        out[i] = x0;
        out[i + 1] = y0;
        if (cross > 0.0F) {
            out[i + 2] = x2;
            out[i + 3] = y2;
            out[i + 4] = x1;
            out[i + 5] = y1;
        } else {
            out[i + 2] = x1;
            out[i + 3] = y1;
            out[i + 4] = x2;
            out[i + 5] = y2;
        }
        // Returns the next free offset so calls can be chained.
        return i + 6;
    }
}
