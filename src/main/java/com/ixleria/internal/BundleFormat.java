/*
 * Declares the draw-operation model used across the icon pipeline: a sealed DrawOp with a
 * filled-geometry variant and a stroked-polyline variant, plus format constants.
 * DisplayScale.toDrawOps returns lists of these ops. IconCache measures them for ink bounds, and
 * IconRegistry flattens them into fixed-point path words.
 */
package com.ixleria.internal;

public final class BundleFormat {
    static final String MAGIC_STR = "MICO";
    public static final int COMPILER_VERSION = 3;
    static final int MAGIC = 1329809741;

    /**
     * Sealed to exactly FillOp and StrokeOp, so callers such as IconRegistry.getStrokeWidth can
     * treat any op that is not a stroke as a fill.
     */
    public sealed interface DrawOp permits FillOp, StrokeOp {
        int color();

    }

    public record FillOp(int argb, ContourPath geom) implements DrawOp {
        @Override
        public int color() {
            return this.argb;
        }

        public ContourPath getGeometry() {
            return this.geom;
        }
    }

    /**
     * points is a flat x,y array that callers read two values at a time; width is the full line
     * width, which IconCache halves when it pads bounds.
     */
    public record StrokeOp(int argb, float[] points, boolean closed, float width, int cap, int join, float miter, float[] dash, float dashOff) implements DrawOp {
        @Override
        public int color() {
            return this.argb;
        }

        public float[] getPoints() {
            return this.points;
        }

        public boolean isClosed() {
            return this.closed;
        }

        public float getWidth() {
            return this.width;
        }

        public int getCap() {
            return this.cap;
        }

        public int getJoin() {
            return this.join;
        }

        public float getMiter() {
            return this.miter;
        }

        public float[] getDash() {
            return this.dash;
        }

        public float getDashOffset() {
            return this.dashOff;
        }
    }
}
