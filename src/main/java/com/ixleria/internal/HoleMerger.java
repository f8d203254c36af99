package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Fusionne contours exterieurs et trous par des ponts (jumelage entre contour + trous).
 * Le polygone fusionne est ensuite triangule via {@link EarClipTriangulator}.
 */
public final class HoleMerger
{

    /**
     * Limit on the total points of the outer contour plus all its holes. Beyond it, bridgeHoles
     * returns the outer contour and the holes are dropped.
     */
    static final int MAX_BRIDGE_POINTS = 512;

    // -------------------------------------------------------------------------
    // API publique
    // -------------------------------------------------------------------------

    /**
     * Triangule les contours remplis d'un chemin.
     * Les contours trous sont detectes via ray-casting puis fusionnes au contour qui les contient.
     *
     * @param path les contours a trianguler
     * @return liste triangle (flat X Y X Y ...) ou vide si aucun contour valide
     */
    public static float[] flattenContours(ContourPath path)
    {
        ContourPath cleaned = path.withoutDegenerateContours();
        List<ContourPath.Contour> contours = cleaned.getContours();
        if (contours.isEmpty())
        {
            return new float[0];
        }
        // A lone contour is triangulated whatever its fill flag.
        if (contours.size() == 1)
        {
            return EarClipTriangulator.triangulate(contours.get(0).getPoints());
        }

        boolean[] fillFlags = cleaned.contourFillFlags();
        List<float[]> allTriangles = new ArrayList<>();
        int totalLen = 0;

        for (int i = 0; i < contours.size(); i++)
        {
            // Unfilled contours only ever contribute as holes.
            if (!fillFlags[i])
            {
                continue;
            }
            float[] outer = contours.get(i).getPoints();
            List<float[]> holes = new ArrayList<>();
            for (int j = 0; j < contours.size(); j++)
            {
                if (j == i || fillFlags[j])
                {
                    continue;
                }
                float[] holePts = contours.get(j).getPoints();
                // On test un unique point de la boucle du trou 
                if (ContourPath.containsPoint(outer, holePts[0], holePts[1])
                        && !hasInnerFilledParent(contours, fillFlags, i, holePts))
                {
                    holes.add(holePts);
                }
            }
            float[] tris;
            if (holes.isEmpty())
            {
                tris = EarClipTriangulator.triangulate(outer);
            } else
            {
                float[] merged = bridgeHoles(outer, holes);
                // Si le merge echoue, on fallback sur l'exterieur seul
                if (merged == outer)
                {
                    tris = EarClipTriangulator.triangulate(outer);
                } else
                {
                    tris = EarClipTriangulator.triangulateStrict(merged);
                }
            }
            allTriangles.add(tris);
            totalLen += tris.length;
        }

        float[] out = new float[totalLen];
        int offset = 0;
        for (float[] t : allTriangles)
        {
            System.arraycopy(t, 0, out, offset, t.length);
            offset += t.length;
        }
        return out;
    }

    /**
     * Relie les trous au contour exterieur par des bridges (jumelage entre contour + trous), et genere un unique polygone.
     *
     * @param outer contour exterieur (winding libre)
     * @param holes liste de polygones trous (winding libre)
     * @return polygone unique float[] X Y (le outer inchange si merge impossible)
     */
    static float[] bridgeHoles(float[] outer, List<float[]> holes)
    {
        // Borne pratique pour l'enveloppe 
        int totalCapacity = outer.length / 2;
        for (float[] h : holes)
        {
            totalCapacity += h.length / 2;
        }
        // Example: an 8-point outer with two 300-point holes gives 608 points, so the holes are
        // skipped.
        if (totalCapacity > MAX_BRIDGE_POINTS)
        {
            return outer;
        }

        // Trier les trous par maxX decroissant 
        List<float[]> sorted = new ArrayList<>(holes);
        // The rightmost hole is bridged first. Each later hole bridges to the merged ring, whose
        // edges its bridge must also avoid.
        sorted.sort((a, b) -> Float.compare(maxX(b), maxX(a)));

        // signum() renvoie +1 ssi aire > 0, -1 ssi aire < 0, 0 si aire == 0.
        float outerSign = Math.signum(EarClipTriangulator.signedArea(outer));
        float[] current = outer;

        for (float[] hole : sorted)
        {
            // Meme signe que l'ext (donc meme sens CCW ou CW ) => on l'inverse.
            if (Math.signum(EarClipTriangulator.signedArea(hole)) == outerSign)
            {
                // A reversed copy, so the caller's hole arrays stay untouched.
                hole = reversePoints(hole);
            }
            float[] merged = joinRings(current, hole);
            if (merged == null)
            {
                // Pont impossible : on retourne l'exterieur seul.
                return outer;
            }
            current = merged;
        }
        return current;
    }

    // -------------------------------------------------------------------------
    // Inversion de boucle (preserve le tableau trous originaux)
    // -------------------------------------------------------------------------

    /**
     * Retourne une nouvelle inversion du polygone donne (CW<->CCW).
     * Preserve le tableau trous original pour ne pas modifier la source.
     *
     * @param pts polygone source
     * @return nouveau polygone inverse
     */
    static float[] reversePoints(float[] pts)
    {
        int n = pts.length / 2;
        float[] rev = new float[pts.length];
        for (int i = 0; i < n; i++)
        {
            // Point order reverses while each x,y pair stays together: A B C becomes C B A.
            rev[i * 2] = pts[(n - 1 - i) * 2];
            rev[i * 2 + 1] = pts[(n - 1 - i) * 2 + 1];
        }
        return rev;
    }

    // -------------------------------------------------------------------------
    // Raccordement entre contour et trou 
    // -------------------------------------------------------------------------

    /**
     * Relie outer et hole par le plus court pont qui ne croise aucune arete (selon {@link #segmentsCross}) des deux
     * anneaux.
     *
     * <p>
     * Le polygone resultant a n + m + 2 points :
     *
     * <pre>
     *   [outer_0 ... outer_oi] 
     *     -> [hole_hi ... hole_hi-1, hole_hi] 
     *     -> [outer_oi ... outer_n-1]
     * </pre>
     *
     * @param outer exterior
     * @param hole  trou
     * @return polygone fusionne, ou null si un anneau a moins de 3 points ou si aucun ponte valide
     */
    static float[] joinRings(float[] outer, float[] hole)
    {
        int n = outer.length / 2;
        int m = hole.length / 2;
        // With fewer than 3 points there is no ring to bridge.
        if (n < 3 || m < 3)
        {
            return null;
        }

        // Trouver le meilleur ponte (distance euclidienne minimal)
        int bestOi = -1;
        int bestHi = -1;
        float bestDist = Float.MAX_VALUE;

        for (int hi = 0; hi < m; hi++)
        {
            float hx = hole[hi * 2];
            float hy = hole[hi * 2 + 1];
            for (int oi = 0; oi < n; oi++)
            {
                float ox = outer[oi * 2];
                float oy = outer[oi * 2 + 1];
                float dx = ox - hx;
                float dy = oy - hy;
                float d2 = dx * dx + dy * dy;
                // Squared distances compare the same as distances, so no square root is needed.
                // Skipping early avoids the crossing tests, which cost O(n + m) per pair.
                if (d2 >= bestDist)
                {
                    continue;
                }
                // Verifier que le pont ne croise aucune arete de outer ni du trou
                // (hors aretes touchant une extremite du pont).
                if (isBridgeBlocked(outer, hole, hx, hy, ox, oy))
                {
                    continue;
                }
                bestDist = d2;
                bestOi = oi;
                bestHi = hi;
            }
        }

        if (bestOi < 0)
        {
            return null;
        }

        // Construire le polygone resultant :
        //   outer[0..bestOi] -> hole[bestHi..bestHi-1] -> hole[bestHi] -> outer[bestOi..n-1]
        // Longueur = (bestOi+1) + m + 2 + (n-bestOi-1) = n + m + 2
        // On inclut le point du pont du cote trou (hole[bestHi], duplication)
        // et du cote outer (outer[bestOi], duplication).
        int outLen = (n + m + 2) * 2;
        float[] result = new float[outLen];
        int out = 0;

        // Premier cote : outer[0..bestOi] (bestOi inclus)
        for (int oi = 0; oi <= bestOi; oi++)
        {
            result[out++] = outer[oi * 2];
            result[out++] = outer[oi * 2 + 1];
        }
        // Trou : depuis hole[bestHi], parcourir tout le trou dans son ordre.
        for (int step = 0; step < m; step++)
        {
            // Wraps so the whole hole is walked once starting at the bridge point.
            int hi = (bestHi + step) % m;
            result[out++] = hole[hi * 2];
            result[out++] = hole[hi * 2 + 1];
        }
        // Fermeture du trou : revient au point d'entree hole[bestHi]
        result[out++] = hole[bestHi * 2];
        result[out++] = hole[bestHi * 2 + 1];
        // Retour par le pont : revient au point d'entree outer[bestOi]
        result[out++] = outer[bestOi * 2];
        result[out++] = outer[bestOi * 2 + 1];
        // Deuxieme cote : outer[bestOi+1..n-1]
        for (int oi = bestOi + 1; oi < n; oi++)
        {
            result[out++] = outer[oi * 2];
            result[out++] = outer[oi * 2 + 1];
        }
        // qui est bien n + m + 2 points * 2 floats = outLen
        return result;
    }

    // -------------------------------------------------------------------------
    // Helpers privees
    // -------------------------------------------------------------------------

    private static boolean hasInnerFilledParent(
            List<ContourPath.Contour> contours, boolean[] fillFlags, int i, float[] holePts)
    {
        float[] outer = contours.get(i).getPoints();
        for (int k = 0; k < contours.size(); k++)
        {
            if (k == i || !fillFlags[k])
            {
                continue;
            }
            float[] inner = contours.get(k).getPoints();
            // Both containment tests use only the first vertex of the contour tested.
            if (ContourPath.containsPoint(outer, inner[0], inner[1])
                    && ContourPath.containsPoint(inner, holePts[0], holePts[1]))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isBridgeBlocked(
            float[] outer, float[] hole,
            float hx, float hy, float ox, float oy)
    {
        return crossesRing(outer, hx, hy, ox, oy)
                || crossesRing(hole, hx, hy, ox, oy);
    }

    private static boolean crossesRing(float[] ring, float ax, float ay, float bx, float by)
    {
        int n = ring.length / 2;
        // j trails i, so the closing edge from the last point to the first is also tested.
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            float cx = ring[j * 2];
            float cy = ring[j * 2 + 1];
            float dx = ring[i * 2];
            float dy = ring[i * 2 + 1];
            // Edges sharing a bridge endpoint would give zero cross products, so they are skipped
            // within a tolerance of 1e-5.
            if (isSamePoint(cx, cy, ax, ay) || isSamePoint(cx, cy, bx, by)
                    || isSamePoint(dx, dy, ax, ay) || isSamePoint(dx, dy, bx, by))
            {
                continue;
            }
            if (segmentsCross(ax, ay, bx, by, cx, cy, dx, dy))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isSamePoint(float ax, float ay, float bx, float by)
    {
        return Math.abs(ax - bx) < 1e-5f && Math.abs(ay - by) < 1e-5f;
    }

    private static boolean segmentsCross(
            float ax0, float ay0, float ax1, float ay1,
            float bx0, float by0, float bx1, float by1)
    {
        float d1 = cross(bx0, by0, bx1, by1, ax0, ay0);
        float d2 = cross(bx0, by0, bx1, by1, ax1, ay1);
        float d3 = cross(ax0, ay0, ax1, ay1, bx0, by0);
        float d4 = cross(ax0, ay0, ax1, ay1, bx1, by1);
        // Strict signs mean that touching or collinear segments do not count as crossing.
        return ((d1 > 0f && d2 < 0f) || (d1 < 0f && d2 > 0f))
                && ((d3 > 0f && d4 < 0f) || (d3 < 0f && d4 > 0f));
    }

    private static float cross(
            float ax, float ay, float bx, float by, float px, float py)
    {
        // The sign tells which side of the line from a to b the point p lies on. Zero means
        // collinear.
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private static float maxX(float[] pts)
    {
        // Float.MIN_VALUE is the smallest positive float, so the lowest start is -MAX_VALUE. An
        // empty array returns it.
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < pts.length; i += 2)
        {
            if (pts[i] > max)
            {
                max = pts[i];
            }
        }
        return max;
    }
}
