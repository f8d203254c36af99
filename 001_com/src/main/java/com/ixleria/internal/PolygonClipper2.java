package com.ixleria.internal;

import java.util.Arrays;

public final class PolygonClipper2 {
  private static final float[] EMPTY = new float[0];

  /**
   * Clips each triangle against the rectangle edge by edge and re-triangulates
   * the resulting polygon as a fan.
   */
  public static float[] clipTrianglesToRect(float[] tri,
      float x0, float y0, float x1, float y1) {
    if (tri == null || tri.length < 6) return EMPTY;
    float rl = Math.min(x0, x1), rr = Math.max(x0, x1);
    float rt = Math.min(y0, y1), rb = Math.max(y0, y1);
    boolean allInside = true;
    for (int i = 0; i < tri.length && allInside; i += 2) {
      if (tri[i] < rl || tri[i] > rr || tri[i + 1] < rt || tri[i + 1] > rb)
        allInside = false;
    }
    if (allInside) return tri;

    // a clipped triangle has at most 7 vertices, i.e. 5 fan triangles
    float[] result = new float[tri.length / 6 * 5 * 6];
    int ri = 0;
    float[] poly = new float[14];
    float[] tmp = new float[14];

    for (int v = 0; v + 5 < tri.length; v += 6) {
      poly[0] = tri[v];
      poly[1] = tri[v + 1];
      poly[2] = tri[v + 2];
      poly[3] = tri[v + 3];
      poly[4] = tri[v + 4];
      poly[5] = tri[v + 5];
      int n = 3;
      n = clipPolygonEdge(poly, n, tmp, 0, rl);
      n = clipPolygonEdge(poly, n, tmp, 1, rr);
      n = clipPolygonEdge(poly, n, tmp, 2, rt);
      n = clipPolygonEdge(poly, n, tmp, 3, rb);
      if (n >= 3) {
        for (int fi = 1; fi + 1 < n; fi++) {
          result[ri++] = poly[0];
          result[ri++] = poly[1];
          result[ri++] = poly[fi * 2];
          result[ri++] = poly[fi * 2 + 1];
          result[ri++] = poly[(fi + 1) * 2];
          result[ri++] = poly[(fi + 1) * 2 + 1];
        }
      }
    }
    if (ri == 0) return EMPTY;
    return ri == result.length ? result : Arrays.copyOf(result, ri);
  }

  private static int clipPolygonEdge(float[] poly, int n, float[] out,
      int edge, float bound) {
    if (n == 0) return 0;
    int outCount = 0;
    for (int i = 0; i < n; i++) {
      int ni = (i + 1) % n;
      float ax = poly[i * 2], ay = poly[i * 2 + 1];
      float bx = poly[ni * 2], by = poly[ni * 2 + 1];
      boolean aInside = isInsideEdge(ax, ay, edge, bound);
      boolean bInside = isInsideEdge(bx, by, edge, bound);
      if (aInside) {
        out[outCount++] = ax;
        out[outCount++] = ay;
      }
      if (aInside != bInside) {
        float t = edgeIntersectionT(ax, ay, bx, by, edge, bound);
        out[outCount++] = ax + (bx - ax) * t;
        out[outCount++] = ay + (by - ay) * t;
      }
      if (outCount > out.length - 2) break;
    }
    System.arraycopy(out, 0, poly, 0, outCount);
    return outCount / 2;
  }

  // edge: 0 = left, 1 = right, 2 = top, 3 = bottom
  private static boolean isInsideEdge(float x, float y, int edge,
      float bound) {
    return switch (edge) {
      case 0 -> x >= bound;
      case 1 -> x <= bound;
      case 2 -> y >= bound;
      default -> y <= bound;
    };
  }

  private static float edgeIntersectionT(float ax, float ay, float bx, float by,
      int edge, float bound) {
    float va = edge <= 1 ? ax : ay;
    float vb = edge <= 1 ? bx : by;
    float denom = vb - va;
    if (Math.abs(denom) < 1e-7f) return 0f;
    float t = (bound - va) / denom;
    return Math.max(0f, Math.min(1f, t));
  }
}
