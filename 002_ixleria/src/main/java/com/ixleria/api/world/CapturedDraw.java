package com.ixleria.api.world;

import com.ixleria.api.util.math.SafeMath;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/**
 * Bundle of vertices captured from one Manta world-space render pass,
 * stored per RenderType as packed {@code float[]} / {@code int[]} striped
 * arrays. Replayed through {@code CSSWorldRenderer.replayCapture}, which
 * transforms the positions through the replay pose.
 *
 * <h3>Layout</h3>
 * <pre>
 *   floats[i*8 + 0..2]  x, y, z
 *   floats[i*8 + 3..4]  u, v
 *   floats[i*8 + 5..7]  nx, ny, nz
 *   ints  [i*3 + 0]     packed color (r in the low byte, then g, b, a)
 *   ints  [i*3 + 1]     packed uv1 (lo=x, hi=y)
 *   ints  [i*3 + 2]     packed uv2 (lo=x, hi=y)
 * </pre>
 *
 * <p>Vertices for the same batch are appended sequentially, so a batch with
 * {@code count} vertices occupies floats[0..count*8] and ints[0..count*3].
 * Capacity doubles on overflow; each resize copies the arrays with
 * {@code System.arraycopy}.</p>
 */
public final class CapturedDraw {

    /** RenderType → packed vertex payload, in insertion order. */
    public final Map<RenderType, Batch> batches = new LinkedHashMap<>();

    /**
     * One RenderType's vertex data. See {@link CapturedDraw} javadoc for
     * the float/int layout. Mutable: {@code count} grows with each {@link #add}.
     */
    public static final class Batch {
        public float[] floats;
        public int[]   ints;
        public int     count;
        private int    capacity; // vertex-count capacity (floats is 8x, ints 3x)

        public Batch(int initialVertices) {
            this.capacity = Math.max(16, initialVertices);
            this.floats = new float[capacity * 8];
            this.ints = new int[capacity * 3];
        }

        public void add(float x, float y, float z,
                        int packedColor,
                        float u, float v,
                        int uv1, int uv2,
                        float nx, float ny, float nz) {
            if (count >= capacity) grow();
            int fb = count * 8;
            int ib = count * 3;
            float[] f = floats;
            f[fb]     = x;  f[fb + 1] = y;  f[fb + 2] = z;
            f[fb + 3] = u;  f[fb + 4] = v;
            f[fb + 5] = nx; f[fb + 6] = ny; f[fb + 7] = nz;
            ints[ib]     = packedColor;
            ints[ib + 1] = uv1;
            ints[ib + 2] = uv2;
            count++;
        }

        private void grow() {
            int newCap = SafeMath.saturatingMul(capacity, 2);
            if (newCap == Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "CapturedDraw.Batch capacity overflow: " + capacity
                );
            }
            int fc = SafeMath.saturatingMul(newCap, 8);
            int ic = SafeMath.saturatingMul(newCap, 3);
            if (fc == Integer.MAX_VALUE || ic == Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "CapturedDraw.Batch array size overflow at capacity=" + newCap
                );
            }
            capacity = newCap;
            float[] newF = new float[fc];
            int[] newI = new int[ic];
            System.arraycopy(floats, 0, newF, 0, count * 8);
            System.arraycopy(ints,   0, newI, 0, count * 3);
            floats = newF;
            ints = newI;
        }
    }

    public boolean isEmpty() {
        return batches.isEmpty();
    }

    /** Total vertex count across all batches. */
    public int totalVertexCount() {
        int n = 0;
        for (Batch b : batches.values()) n += b.count;
        return n;
    }
}
