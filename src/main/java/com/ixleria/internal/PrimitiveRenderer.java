/*
 * Generates fractal turbulence images from seeded gradient noise. The constructor runs a
 * multiplicative random sequence that fills four tables of unit gradient vectors and one shuffled
 * lattice permutation. noise() blends gradient dot products from the four lattice corners around a
 * point, and octaveNoise() sums absolute noise over doubling frequencies. generateImage builds a
 * fresh renderer from the primitive's seed and samples a separate gradient set for each ARGB
 * channel of every pixel.
 */
package com.ixleria.internal;

final class PrimitiveRenderer {
    private static final int BSIZE = 0x100;
    private static final int BM = 0xff;
    private static final int PERLIN_N = 4096;
    /**
     * Minimal-standard generator with modulus 2^31 - 1 and multiplier 16807. RAND_Q = m / a and
     * RAND_R = m % a allow the step a·state mod m to be computed without overflow.
     */
    private static final long RAND_M = 2147483647L;
    private static final long RAND_A = 16807L;
    private static final long RAND_Q = 127773L;
    private static final long RAND_R = 2836L;

    /**
     * Permutation of 0..255 followed by a copy of its first 258 entries, so sums such as ix0 + by1
     * (at most 510) need no masking.
     */
    private final int[] lattice = new int[BSIZE + BSIZE + 2];
    /**
     * Four independent gradient tables, one per output channel, extended the same way as lattice.
     */
    private final double[][][] grad = new double[4][BSIZE + BSIZE + 2][2];

    PrimitiveRenderer(final long seed) {
        seed(seed);
    }

    /**
     * Maps the seed into 1..m-1: zero becomes 1, -5 becomes 6, and anything above m-1 is clamped
     * to m-1.
     */
    private static long sanitizeSeed(final long seed) {
        long normalized = seed;
        if (normalized <= 0L) {
            normalized = (-(normalized % (RAND_M - 1L))) + 1L;
        }
        if (normalized > RAND_M - 1L) {
            normalized = RAND_M - 1L;
        }
        return normalized;
    }

    /**
     * One step of state·a mod m via the split into state / q and state % q; a non-positive result
     * is wrapped by adding m.
     */
    private static long nextRandom(long state) {
        long next = (RAND_A * (state % RAND_Q)) - (RAND_R * (state / RAND_Q));
        if (next <= 0L) {
            next += RAND_M;
        }
        return next;
    }

    private void seed(final long seed) {
        long state = sanitizeSeed(seed);
        for (int set = 0; set < 4; set++) {
            for (int i = 0; i < BSIZE; i++) {
                if (set == 0) {
                    lattice[i] = i;
                }
                for (int j = 0; j < 2; j++) {
                    state = nextRandom(state);
                    // (state % 512 - 256) / 256 gives a component in [-1, 1) in steps of 1/256.
                    // The pair is then scaled to unit length, and a zero pair is left as it is.
                    grad[set][i][j] = (double) ((state % (BSIZE + BSIZE)) - BSIZE) / BSIZE;
                }
                final double magnitude = Math.sqrt(
                        (grad[set][i][0] * grad[set][i][0]) + (grad[set][i][1] * grad[set][i][1])
                );
                if (magnitude > 0.0d) {
                    grad[set][i][0] /= magnitude;
                    grad[set][i][1] /= magnitude;
                }
            }
        }

        // Shuffles the identity permutation by swapping each entry, from 255 down to 1, with a
        // random index in 0..255.
        for (int i = BM; i > 0; i--) {
            final int swapIndex = lattice[i];
            state = nextRandom(state);
            final int j = (int) (state % BSIZE);
            lattice[i] = lattice[j];
            lattice[j] = swapIndex;
        }

        for (int i = 0; i < (BSIZE + 2); i++) {
            lattice[BSIZE + i] = lattice[i];
            for (int set = 0; set < 4; set++) {
                grad[set][BSIZE + i][0] = grad[set][i][0];
                grad[set][BSIZE + i][1] = grad[set][i][1];
            }
        }
    }

    private static double fade(final double value) {
        return (value * value) * (3.0d - (2.0d * value));
    }

    private static double interpolate(final double t, final double a, final double b) {
        return a + (t * (b - a));
    }

    private double noise(final int set, final double x, final double y) {
        // The 4096 shift keeps coordinates down to -4096 non-negative, so the int cast floors
        // them. The cell index is then masked to 0..255, and rx0, ry0 are the offsets inside the
        // cell.
        final double tx = x + PERLIN_N;
        final int bx0 = ((int) tx) & BM;
        final int bx1 = (bx0 + 1) & BM;
        final double rx0 = tx - ((int) tx);
        final double rx1 = rx0 - 1.0d;

        final double ty = y + PERLIN_N;
        final int by0 = ((int) ty) & BM;
        final int by1 = (by0 + 1) & BM;
        final double ry0 = ty - ((int) ty);
        final double ry1 = ry0 - 1.0d;

        final int ix0 = lattice[bx0];
        final int ix1 = lattice[bx1];
        final int b00 = lattice[ix0 + by0];
        final int b10 = lattice[ix1 + by0];
        final int b01 = lattice[ix0 + by1];
        final int b11 = lattice[ix1 + by1];

        // Weights use the smooth step 3t² - 2t³, which has zero slope at cell edges.
        final double sx = fade(rx0);
        final double sy = fade(ry0);

        final double[] q0 = grad[set][b00];
        // Each corner contributes its gradient dotted with the vector from that corner to the
        // point. These are blended in x along both rows, then in y.
        final double u = (rx0 * q0[0]) + (ry0 * q0[1]);
        final double[] q1 = grad[set][b10];
        final double v = (rx1 * q1[0]) + (ry0 * q1[1]);
        final double a = interpolate(sx, u, v);

        final double[] q2 = grad[set][b01];
        final double uu = (rx0 * q2[0]) + (ry1 * q2[1]);
        final double[] q3 = grad[set][b11];
        final double vv = (rx1 * q3[0]) + (ry1 * q3[1]);
        final double b = interpolate(sx, uu, vv);

        return interpolate(sy, a, b);
    }

    private double octaveNoise(final int set,
                               final double x,
                               final double y,
                               final double baseFreqX,
                               final double baseFreqY,
                               final int octaves) {
        double sum = 0.0d;
        double vx = x * baseFreqX;
        double vy = y * baseFreqY;
        double ratio = 1.0d;

        for (int octave = 0; octave < octaves; octave++) {
            // Absolute values are weighted 1, 1/2, 1/4…, so three octaves give |n0| + |n1|/2 +
            // |n2|/4 at frequencies f, 2f and 4f.
            sum += Math.abs(noise(set, vx, vy)) / ratio;
            vx *= 2.0d;
            vy *= 2.0d;
            ratio *= 2.0d;
        }
        return sum;
    }

    static RasterImage generateImage(final RasterImage bounds, final SvgFilter.Turbulence primitive) {
        final PrimitiveRenderer renderer = new PrimitiveRenderer((long) primitive.seed());
        // The octave count is clamped to 1..8.
        final int octaves = Math.max(1, Math.min(8, primitive.numOctaves()));
        final int width = bounds.width;
        final int height = bounds.height;
        final float baseFreqX = primitive.baseFreqX();
        final float baseFreqY = primitive.baseFreqY();
        final RasterImage result = bounds.createEmpty();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each channel uses its own gradient set. The sum is scaled by 255, rounded and
                // clamped, so 0.3 becomes 77.
                final int r = clampByte((int) Math.round(
                        renderer.octaveNoise(0, x, y, baseFreqX, baseFreqY, octaves) * 255.0d
                ));
                final int g = clampByte((int) Math.round(
                        renderer.octaveNoise(1, x, y, baseFreqX, baseFreqY, octaves) * 255.0d
                ));
                final int b = clampByte((int) Math.round(
                        renderer.octaveNoise(2, x, y, baseFreqX, baseFreqY, octaves) * 255.0d
                ));
                final int a = clampByte((int) Math.round(
                        renderer.octaveNoise(3, x, y, baseFreqX, baseFreqY, octaves) * 255.0d
                ));
                // Stored as packed ARGB in row-major order. Samples are taken at the integer pixel
                // index times the base frequency.
                result.pixels[(y * width) + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return result;
    }

    private static int clampByte(final int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(255, value);
    }
}
