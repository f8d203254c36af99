/*
 * Precomputes per-icon ink bounds and uses them to fit icons into a target rectangle. rebuildCache
 * converts every icon to draw ops at a 24-unit capture size, and computeBounds measures the inked
 * extent as fractions of that box. The results are swapped into a volatile immutable map in one
 * assignment, so readers see either the old set or the new one. fitTransform then scales and
 * shifts a destination rectangle so the ink, not the nominal box, is centred and spans TARGET_INK
 * of it.
 */
package com.ixleria.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IconCache {
    /**
     * Edge of the capture box in icon units; bounds are divided by it so they are stored as
     * fractions of the box.
     */
    static final float CAPTURE = 24.0f;
    public static final float TARGET_INK = 0.75f;

    private static volatile Map<String, float[]> byId = Map.of();

    static void rebuildCache(Map<String, SvgElement.Svg> icons) {
        if (icons == null || icons.isEmpty()) {
            byId = Map.of();
            return;
        }
        Map<String, float[]> built = new LinkedHashMap<>();
        for (Map.Entry<String, SvgElement.Svg> entry : icons.entrySet()) {
            // An icon whose conversion throws, or that inks nothing, is left out of the map
            // instead of aborting the rebuild.
            try {
                List<BundleFormat.DrawOp> ops = DisplayScale.toDrawOps(entry.getValue(), CAPTURE, CAPTURE);
                float[] bounds = computeBounds(ops);
                if (bounds != null) {
                    built.put(entry.getKey(), bounds);
                }
            } catch (RuntimeException ignored) {
            }
        }
        byId = Map.copyOf(built);
    }

    public static float[] getBoundsById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        // An id with no colon gets the default namespace, matching the keys IconRegistry builds;
        // the id is not trimmed or lowercased.
        String key = id.indexOf(58) >= 0 ? id : IconId.DEFAULT_NAMESPACE + ":" + id;
        return byId.get(key);
    }

    /**
     * Result is [minX, minY, maxX, maxY] as fractions of the capture box, or null when nothing is
     * drawn or the extent has zero width or height.
     */
    static float[] computeBounds(List<BundleFormat.DrawOp> ops) {
        if (ops == null || ops.isEmpty()) {
            return null;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean any = false;
        for (BundleFormat.DrawOp op : ops) {
            if (op instanceof BundleFormat.FillOp fill) {
                ContourPath geom = fill.getGeometry();
                if (geom == null) {
                    continue;
                }
                for (ContourPath.Contour c : geom.getContours()) {
                    float[] p = c.getPoints();
                    for (int i = 0; i + 1 < p.length; i += 2) {
                        minX = Math.min(minX, p[i]);
                        maxX = Math.max(maxX, p[i]);
                        minY = Math.min(minY, p[i + 1]);
                        maxY = Math.max(maxY, p[i + 1]);
                        any = true;
                    }
                }
            } else if (op instanceof BundleFormat.StrokeOp stroke) {
                float[] p = stroke.getPoints();
                if (p == null) {
                    continue;
                }
                // Strokes are padded by half their width on each side: points at x 2..22 with
                // width 2 give 1..23, stored as 1/24 and 23/24.
                float half = stroke.getWidth() * 0.5f;
                for (int i = 0; i + 1 < p.length; i += 2) {
                    minX = Math.min(minX, p[i] - half);
                    maxX = Math.max(maxX, p[i] + half);
                    minY = Math.min(minY, p[i + 1] - half);
                    maxY = Math.max(maxY, p[i + 1] + half);
                    any = true;
                }
            }
        }
        if (!any || maxX <= minX || maxY <= minY) {
            return null;
        }
        return new float[]{minX / CAPTURE, minY / CAPTURE, maxX / CAPTURE, maxY / CAPTURE};
    }

    /**
     * Writes the rectangle into which the whole icon box should be drawn; with no bounds or a
     * non-positive size, out is just the input rectangle.
     */
    public static void fitTransform(float[] bounds, float x, float y, float w, float h, float[] out) {
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
        if (bounds == null || w <= 0.0f || h <= 0.0f) {
            return;
        }
        float size = Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]);
        if (size <= 1.0E-4f) {
            return;
        }
        // Example: bounds 0.25..0.75 give size 0.5 and s 1.5; for a 16-wide box at x 0, rw is 24
        // and out[0] is 8-12=-4, so the ink spans 2..14, which is 12 units centred on 8.
        float s = TARGET_INK / size;
        float maxSX = 1.0f / size;
        if (s > maxSX) {
            s = maxSX;
        }
        float rw = w * s;
        float rh = h * s;
        float cx = (bounds[0] + bounds[2]) * 0.5f;
        float cy = (bounds[1] + bounds[3]) * 0.5f;
        out[0] = (x + (w * 0.5f)) - (rw * cx);
        out[1] = (y + (h * 0.5f)) - (rh * cy);
        out[2] = rw;
        out[3] = rh;
    }
}
