package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Petit modele de contours (polygones plats x, y + regle de remplissage) exploitable par
 * la triangulation.
 */
public record ContourPath(List<Contour> contours, FillRule fillRule) {

    public enum FillRule { NONZERO, EVENODD }

    /**
     * Points are interleaved x, y pairs. signedArea is kept as passed and is never recomputed from
     * the points.
     */
    public record Contour(float[] points, boolean closed, float signedArea) {
        public Contour {
            // The array is cloned on the way in, so later writes to the caller's array do not
            // reach this contour.
            points = points == null ? new float[0] : points.clone();
        }

        /**
         * Cree un contour en calculant son aire signee a partir des points.
         */
        public static Contour fromPoints(float[] points, boolean closed) {
            float area = EarClipTriangulator.signedArea(points);
            return new Contour(points, closed, area);
        }

        public int pointCount() {
            // An odd-length array drops its trailing coordinate, e.g. 7 floats give 3 points.
            return points.length / 2;
        }

        public boolean isPolygon() {
            return pointCount() >= 3;
        }

        /**
         * Zero area, as with collinear points, gives 0, which adds nothing to a nonzero winding
         * sum.
         */
        public int windingSign() {
            if (signedArea > 0f) {
                return 1;
            }
            if (signedArea < 0f) {
                return -1;
            }
            return 0;
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public float[] getPoints() { return points; }
    }

    public ContourPath {
        // List.copyOf makes the list unmodifiable and throws on null elements.
        contours = contours == null ? List.of() : List.copyOf(contours);
        fillRule = fillRule == null ? FillRule.NONZERO : fillRule;
    }

    /**
     * Retourne un ContourPath sans les contours degeneres (< 3 points), ou this si aucun
     * contour n'est retire.
     */
    public ContourPath withoutDegenerateContours() {
        List<Contour> valid = new ArrayList<>(contours.size());
        for (Contour c : contours) {
            if (c.isPolygon()) {
                valid.add(c);
            }
        }
        // Same size means nothing was dropped, so the same instance is returned.
        if (valid.size() == contours.size()) {
            return this;
        }
        return new ContourPath(valid, fillRule);
    }

    public List<Contour> getContours() { return contours; }

    public FillRule getFillRule() { return fillRule; }

    /**
     * Detecte quelles contours doivent etre remplies selon la regle de remplissage.
     * Un contour est rempli si son winding total (le sien + ceux des contours qui l'englobent) != 0
     * en nonzero, ou si le nombre de contours l'englobant est pair en evenodd.
     */
    public boolean[] contourFillFlags() {
        int n = contours.size();
        boolean[] flags = new boolean[n];
        if (n == 0) {
            return flags;
        }
        if (n == 1) {
            flags[0] = true;
            return flags;
        }
        for (int i = 0; i < n; i++) {
            Contour outer = contours.get(i);
            // Contours with fewer than 3 points keep a false flag, which also makes isFullyFilled
            // return false.
            if (!outer.isPolygon()) {
                continue;
            }
            int containCount = 0;
            int windingSum = outer.windingSign();
            for (int j = 0; j < n; j++) {
                if (i == j) {
                    continue;
                }
                Contour inner = contours.get(j);
                if (!inner.isPolygon()) {
                    continue;
                }
                // Counts contour j when every point of contour i lies inside j and no edges cross,
                // i.e. j encloses i.
                if (isEnclosedBy(inner.getPoints(), outer.getPoints())) {
                    containCount++;
                    windingSum += inner.windingSign();
                }
            }
            if (fillRule == FillRule.EVENODD) {
                // Even nesting depth fills. An outline with one hole gives the outline a count of
                // 0 (filled) and the hole 1 (empty).
                flags[i] = containCount % 2 == 0;
            } else {
                flags[i] = windingSum != 0;
            }
        }
        return flags;
    }

    /**
     * Determine si tous les points de outer sont dans le polygone inner (ray-casting) et
     * qu'aucune arete des deux polygones ne se croise.
     */
    static boolean isEnclosedBy(float[] inner, float[] outer) {
        for (int i = 0; i + 1 < outer.length; i += 2) {
            float px = outer[i];
            float py = outer[i + 1];
            if (!containsPoint(inner, px, py)) {
                return false;
            }
        }
        // Polygones concaves : ray-casting sur les points ne verifie pas les intersections.
        // Si aucune arete de outer ne coupe aucune arete de inner, outer est bien enferme.
        return !hasCrossingEdges(inner, outer);
    }

    private static boolean hasCrossingEdges(float[] a, float[] b) {
        int na = a.length / 2;
        int nb = b.length / 2;
        // pa starts at the last vertex so the closing edge is tested. The closed flag is not
        // consulted.
        for (int i = 0, pa = na - 1; i < na; pa = i, i++) {
            float ax0 = a[pa * 2];
            float ay0 = a[pa * 2 + 1];
            float ax1 = a[i * 2];
            float ay1 = a[i * 2 + 1];
            for (int j = 0, pb = nb - 1; j < nb; pb = j, j++) {
                float bx0 = b[pb * 2];
                float by0 = b[pb * 2 + 1];
                float bx1 = b[j * 2];
                float by1 = b[j * 2 + 1];
                if (segmentsCross(ax0, ay0, ax1, ay1, bx0, by0, bx1, by1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean segmentsCross(
            float ax0, float ay0, float ax1, float ay1,
            float bx0, float by0, float bx1, float by1) {
        float d1 = cross(bx0, by0, bx1, by1, ax0, ay0);
        float d2 = cross(bx0, by0, bx1, by1, ax1, ay1);
        float d3 = cross(ax0, ay0, ax1, ay1, bx0, by0);
        float d4 = cross(ax0, ay0, ax1, ay1, bx1, by1);
        // Signs are strict, so segments that only touch or are collinear do not count as crossing.
        return ((d1 > 0f && d2 < 0f) || (d1 < 0f && d2 > 0f))
                && ((d3 > 0f && d4 < 0f) || (d3 < 0f && d4 > 0f));
    }

    private static float cross(
            float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    /**
     * Ray-casting point-in-polygon via comptage de croisements.
     * Fonctionne pour polygones concaves et convexes.
     */
    static boolean containsPoint(float[] polygon, float px, float py) {
        int n = polygon.length / 2;
        if (n < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = polygon[i * 2];
            float yi = polygon[i * 2 + 1];
            float xj = polygon[j * 2];
            float yj = polygon[j * 2 + 1];
            // The half-open test counts a vertex at exactly the ray's height only once. It also
            // guarantees yj != yi before the division.
            if ((yi > py) != (yj > py)) {
                float xIntersect = (xj - xi) * (py - yi) / (yj - yi) + xi;
                if (px < xIntersect) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * Vrai si tous les contours sont remplis selon la regle de remplissage.
     */
    public boolean isFullyFilled() {
        boolean[] flags = contourFillFlags();
        for (boolean f : flags) {
            if (!f) {
                return false;
            }
        }
        return true;
    }
}
