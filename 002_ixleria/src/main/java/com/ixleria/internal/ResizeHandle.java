/*
 * Bottom-right corner handle that changes the global UI scale on a left-button drag and draws
 * itself as a rounded corner bracket. A press records the start position and scale, each drag sets
 * the scale from that start, and release saves through UiScaleConfig. render outlines a polyline
 * with StrokeOutliner and fills the triangles.
 */
package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixleria.api.draw.SmoothRenderer;

import net.minecraft.client.gui.GuiGraphics;

public final class ResizeHandle {

    public static final int SIZE = 18;

    private static final int COLOR_IDLE  = parseColor("#4fc3f7", 0x99);
    private static final int COLOR_HOVER = parseColor("#4fc3f7", 0xFF);

    /**
     * Returns ARGB with alpha in bits 24-31. Three-digit input is expanded first, e.g. "#fa3"
     * becomes "ffaa33".
     */
    private static int parseColor(String hex, int alpha) {
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);

        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0)
                  + s.charAt(1) + s.charAt(1)
                  + s.charAt(2) + s.charAt(2);
        }
        int rgb = Integer.parseInt(s, 16) & 0xFFFFFF;
        return (alpha << 24) | rgb;
    }

    private boolean dragging;
    private double startMx, startMy;
    private float startScale;

    private static final float STROKE = 3f;

    private static final float GAP = 4f;

    private static final float ARM = 9f;

    private static final int ROUND_SEGMENTS = 8;

    /**
     * Square of SIZE at the content's bottom-right with inclusive edges, e.g. x 100 and width 200
     * give 282..300 horizontally.
     */
    private static boolean hitTest(double mx, double my, int scaledX, int scaledY,
                                    int scaledW, int scaledH) {
        int cx = scaledX + scaledW - SIZE;
        int cy = scaledY + scaledH - SIZE;
        return mx >= cx && mx <= cx + SIZE && my >= cy && my <= cy + SIZE;
    }

    public boolean isActive(double mx, double my, int sx, int sy, int sw, int sh) {
        // While dragging it stays active even when the pointer leaves the square.
        return dragging || hitTest(mx, my, sx, sy, sw, sh);
    }

    public static boolean allowsResize(JsonObject rootJson) {
        // Resizing is allowed unless the classes array names "mc-dropdown" or a class ending in
        // "-dropdown-menu"; missing JSON, a missing or non-array classes field and non-primitive
        // entries all allow it.
        if (rootJson == null) return true;
        JsonElement classesEl = rootJson.get("classes");
        if (classesEl == null || !classesEl.isJsonArray()) return true;
        JsonArray arr = classesEl.getAsJsonArray();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement item = arr.get(i);
            if (item == null || !item.isJsonPrimitive()) continue;
            String cls = item.getAsString();
            if ("mc-dropdown".equals(cls) || cls.endsWith("-dropdown-menu")) {
                return false;
            }
        }
        return true;
    }

    public boolean onMousePressed(double mx, double my, int button,
                                   int sx, int sy, int sw, int sh) {
        if (button != 0) return false;
        if (hitTest(mx, my, sx, sy, sw, sh)) {
            dragging = true;
            startMx = mx;
            startMy = my;
            // The start scale is kept so each drag event sets an absolute value instead of adding
            // to the last one.
            startScale = UiScaleConfig.getScale();
            return true;
        }
        return false;
    }

    public boolean onMouseDragged(double mx, double my, int screenW, int screenH) {
        if (!dragging) return false;

        // A full screen width counts as 2, and the x and y parts are averaged: 100 px right on an
        // 800-wide screen gives 0.25, so delta 0.125. Max(1, ..) avoids division by zero.
        float dxNdc = (float) (mx - startMx) * 2.0f / Math.max(1, screenW);
        float dyNdc = (float) (my - startMy) * 2.0f / Math.max(1, screenH);
        float delta = (dxNdc + dyNdc) / 2.0f;
        UiScaleConfig.setScale(startScale + delta);
        return true;
    }

    public boolean onMouseReleased(int button) {
        if (dragging && button == 0) {
            dragging = false;
            // Saved only at the end of a left-button drag, not on every move.
            UiScaleConfig.save();
            return true;
        }
        return false;
    }

    public void render(GuiGraphics graphics, int sx, int sy, int sw, int sh,
                       float uiZoom, double mouseX, double mouseY, float opacity) {
        // Nothing visible to draw at or below this opacity.
        if (opacity <= 0.004f) return;

        boolean hover = isActive(mouseX, mouseY, sx, sy, sw, sh);
        int color = hover ? COLOR_HOVER : COLOR_IDLE;
        color = SmoothRenderer.withAlpha(color, opacity);

        float arm    = ARM    * uiZoom;
        float gap    = GAP    * uiZoom;
        float stroke = STROKE * uiZoom;
        float stepPx = 10f * uiZoom;

        float contentRight  = sx + sw;
        float contentBottom = sy + sh;
        float cornerX = contentRight  - stepPx;
        float cornerY = contentBottom - stepPx;
        // At zoom 1: stepPx 10, gap 4 and stroke 3 give r = 10 - 4 - 1.5 = 4.5; r never drops
        // below 1.
        float r = Math.max(1.0f, stepPx - gap - stroke / 2f);

        float[] tris = buildTriangles(cornerX, cornerY, r, arm, stroke);
        // Six floats are one triangle; an empty outline draws nothing.
        if (tris.length >= 6) {
            SmoothRenderer.fillTriangles(graphics, tris, color);
        }
    }

    /** Builds a triangle list for the stroked, rounded corner bracket. */
    static float[] buildTriangles(float cornerX, float cornerY, float r, float arm, float stroke) {

        // Arc resolution follows the radius, clamped to 4..24 segments, so r 4.5 rounds to 5. The
        // array holds the start point, segments + 1 arc points and the end point.
        int segments = Math.max(4, Math.min(24, Math.round(r)));
        int polySize = 2 * (segments + 3);
        float[] poly = new float[polySize];
        int idx = 0;

        poly[idx++] = cornerX - arm;
        poly[idx++] = cornerY + r;

        for (int i = 0; i <= segments; i++) {
            // The angle runs from pi/2 to 0, so the arc goes from (cornerX, cornerY + r) to
            // (cornerX + r, cornerY), joining the horizontal arm to the vertical one.
            double angle = ((Math.PI / 2.0)) * (1.0 - (double) i / segments);
            float px = cornerX + r * (float) Math.cos(angle);
            float py = cornerY + r * (float) Math.sin(angle);
            poly[idx++] = px;
            poly[idx++] = py;
        }

        poly[idx++] = cornerX + r;
        poly[idx++] = cornerY - arm;

        StrokeOutliner.StrokeResult outline = StrokeOutliner.outline(
                poly,
                false,
                stroke,
                StrokeStyle.LineCap.ROUND,
                StrokeStyle.LineJoin.ROUND,
                4.0f,
                null,
                0.0f,
                ROUND_SEGMENTS);

        // Upper bound: two triangles per segment and one per cap, two floats per vertex; skipped
        // segments leave it short, and the result is trimmed.
        int triVertCount = outline.getSegments().size() * 6
                         + outline.getCaps().size()     * 3;
        float[] tris = new float[triVertCount * 2];
        int write = 0;
        float halfWidth = stroke * 0.5f;

        for (StrokeOutliner.StrokeSegment seg : outline.getSegments()) {
            float x1 = seg.getX1();
            float y1 = seg.getY1();
            float x2 = seg.getX2();
            float y2 = seg.getY2();
            float dx = x2 - x1;
            float dy = y2 - y1;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-4f) continue;
            // Unit normal scaled to half the stroke width; the segment becomes a quad of two
            // triangles offset to both sides.
            float nx = -dy / len * halfWidth;
            float ny =  dx / len * halfWidth;
            write = appendTriangle(tris, write,
                    x1 - nx, y1 - ny, x1 + nx, y1 + ny, x2 + nx, y2 + ny);
            write = appendTriangle(tris, write,
                    x1 - nx, y1 - ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny);
        }

        for (StrokeOutliner.StrokeCap cap : outline.getCaps()) {
            write = appendTriangle(tris, write,
                    cap.getX(), cap.getY(),
                    cap.getX1(), cap.getY1(),
                    cap.getX2(), cap.getY2());
        }

        if (write == tris.length) return tris;
        float[] trimmed = new float[write];
        System.arraycopy(tris, 0, trimmed, 0, write);
        return trimmed;
    }

    private static int appendTriangle(float[] tris, int write,
                                       float ax, float ay, float bx, float by, float cx, float cy) {
        // If the signed area is positive, b and c are swapped, so every triangle is written with
        // non-positive area and the same winding whatever order the caller passes.
        float cross = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
        tris[write++] = ax;
        tris[write++] = ay;
        if (cross > 0f) {
            tris[write++] = cx;
            tris[write++] = cy;
            tris[write++] = bx;
            tris[write++] = by;
        } else {
            tris[write++] = bx;
            tris[write++] = by;
            tris[write++] = cx;
            tris[write++] = cy;
        }
        return write;
    }
}
