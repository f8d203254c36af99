/*
 * Stores captured vertices grouped by render type, each group held as a Batch of two parallel
 * growable arrays. Batch.add appends one vertex, and replayCapture reads floats, ints and count
 * directly, so both sides rely on the same per-vertex stride layout.
 */
package ralraren.mcss3.world;

import ralraren.mcss3.util.math.SafeMath;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/** Finalised capture output (floats + packed color ints), grouped by render type. */
public final class CapturedDraw {

    /**
     * Insertion order is the order in which replay requests buffers.
     */
    public final Map<RenderType, Batch> batches = new LinkedHashMap<>();

    public boolean isEmpty() {
        return this.batches.isEmpty();
    }

    public int totalVertexCount() {
        int total = 0;
        for (Batch b : this.batches.values()) total += b.count;
        return total;
    }

    public static final class Batch {
        public float[] floats;   // 8 floats per vertex: x y z u v nx ny nz
        public int[]   ints;     // 3 ints per vertex: color, uv1, uv2
        /**
         * Slots past count (count*8 floats, count*3 ints) are unused slack left by doubling.
         */
        public int     count;
        private int    capacity;

        public Batch(int initialCapacity) {
            // Capacity never drops below 16 vertices, so Batch(0) allocates 128 floats and 48
            // ints.
            this.capacity = Math.max(16, initialCapacity);
            this.floats   = new float[this.capacity * 8];
            this.ints     = new int[this.capacity * 3];
        }

        public void add(float x, float y, float z,
                        int color,
                        float u, float v, int uv1, int uv2,
                        float nx, float ny, float nz) {
            // Growth happens before the write, so slot count is always inside both arrays.
            if (this.count >= this.capacity) grow();
            int fb = this.count * 8;
            int ib = this.count * 3;
            this.floats[fb]     = x;
            this.floats[fb + 1] = y;
            this.floats[fb + 2] = z;
            this.floats[fb + 3] = u;
            this.floats[fb + 4] = v;
            this.floats[fb + 5] = nx;
            this.floats[fb + 6] = ny;
            this.floats[fb + 7] = nz;
            this.ints[ib]       = color;
            this.ints[ib + 1]   = uv1;
            this.ints[ib + 2]   = uv2;
            this.count++;
        }

        private void grow() {
            // Capacity doubles, for example 16 to 32. A saturated result throws before any array
            // is replaced, leaving the batch as it was.
            int next = SafeMath.saturatingMul(this.capacity, 2);
            if (next == Integer.MAX_VALUE) {
                throw new IllegalStateException("CapturedDraw.Batch capacity overflow: " + this.capacity);
            }
            // The array lengths are checked separately because 8 times the capacity saturates long
            // before the capacity itself does.
            int floatSize = SafeMath.saturatingMul(next, 8);
            int intSize = SafeMath.saturatingMul(next, 3);
            if (floatSize == Integer.MAX_VALUE || intSize == Integer.MAX_VALUE) {
                throw new IllegalStateException("CapturedDraw.Batch array size overflow at capacity=" + next);
            }
            this.capacity = next;
            float[] nf = new float[this.capacity * 8];
            int[]   ni = new int[this.capacity * 3];
            // Only the filled prefix of count vertices is copied.
            System.arraycopy(this.floats, 0, nf, 0, this.count * 8);
            System.arraycopy(this.ints,   0, ni, 0, this.count * 3);
            this.floats = nf;
            this.ints   = ni;
        }
    }
}
