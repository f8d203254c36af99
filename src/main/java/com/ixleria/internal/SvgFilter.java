package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public final class SvgFilter {

    /**
     * A filter definition parsed from {@code <filter>} element.
     *
     * @param id                     the filter ID
     * @param filterUnits            coordinate system for region resolution
     * @param primitiveUnits         coordinate system for primitive lengths
     * @param x                      filter region X
     * @param y                      filter region Y
     * @param width                  filter region width
     * @param height                 filter region height
     * @param primitives             ordered list of filter primitives
     */
    public record FilterDef(
            String id,
            SvgElement.Units filterUnits,
            SvgElement.Units primitiveUnits,
            float x, float y, float width, float height,
            List<Primitive> primitives) {

        public FilterDef {
            // Missing units fall back to the SVG defaults, objectBoundingBox for the region and
            // userSpaceOnUse for primitives.
            filterUnits = filterUnits != null ? filterUnits : SvgElement.Units.OBJECT_BOUNDING_BOX;
            primitiveUnits = primitiveUnits != null ? primitiveUnits : SvgElement.Units.USER_SPACE_ON_USE;
            // A null list becomes an empty list. Otherwise List.copyOf takes a snapshot, which
            // later changes to the caller's list do not affect, and it throws on null entries.
            primitives = primitives == null ? new ArrayList<>() : List.copyOf(primitives);
        }
    }

    /** Base for all filter primitives. Each carries an `in` reference name and a `result` name. */
    public sealed interface Primitive permits
            GaussianBlur, Offset, Flood, ColorMatrix, Blend, Composite, Merge,
            Morphology, Turbulence, ConvolveMatrix, DropShadow {
        String in();
        String result();
    }

    /** Gaussian blur primitive. */
    public record GaussianBlur(String in, String result, float stdDevX, float stdDevY) implements Primitive {}

    /** Offset primitive — shifts the input by dx, dy. */
    public record Offset(String in, String result, float dx, float dy) implements Primitive {}

    /** Flood primitive — fills input with a solid color. */
    public record Flood(String in, String result, int floodColor, float floodOpacity) implements Primitive {}

    public enum ColorMatrixType { MATRIX, SATURATE, HUE_ROTATE, LUMINANCE_TO_ALPHA }

    /** Color-matrix primitive. */
    public record ColorMatrix(String in, String result, ColorMatrixType type, float[] values) implements Primitive {
        public ColorMatrix {
            // The clone keeps the caller from changing the stored values afterwards.
            values = values == null ? new float[0] : values.clone();
        }
    }

    public enum BlendMode { NORMAL, MULTIPLY, SCREEN, DARKEN, LIGHTEN }
    /** Blend primitive — combines two inputs with a blend mode. */
    public record Blend(String in, String in2, String result, BlendMode mode) implements Primitive {}

    /**
     * With ARITHMETIC, SVG defines the result as k1·in·in2 + k2·in + k3·in2 + k4.
     */
    public enum CompositeOperator { OVER, IN, OUT, ATOP, XOR, ARITHMETIC }
    /** Composite primitive — composites two inputs using arithmetic or porter-duff. */
    public record Composite(String in, String in2, String result, CompositeOperator op,
                            float k1, float k2, float k3, float k4) implements Primitive {}

    /** Merge primitive — overlays multiple inputs. */
    public record Merge(String result, List<String> mergeNodes) implements Primitive {
        public Merge {
            // List.copyOf throws on a null node name.
            mergeNodes = mergeNodes == null ? List.of() : List.copyOf(mergeNodes);
        }

        @Override
        public String in() {
            // Merge has no single input of its own, so the first node stands in. With no nodes, it
            // reports SourceGraphic.
            return mergeNodes.isEmpty() ? "SourceGraphic" : mergeNodes.get(0);
        }
    }

    public enum MorphologyOperator { DILATE, ERODE }
    /** Morphology primitive — erode or dilate. */
    public record Morphology(String in, String result, MorphologyOperator op, float radiusX, float radiusY) implements Primitive {}

    /** Turbulence primitive. */
    public record Turbulence(String in, String result, float baseFreqX, float baseFreqY,
                             int numOctaves, float seed, boolean stitch) implements Primitive {}

    /** ConvolveMatrix primitive. */
    public record ConvolveMatrix(String in, String result, int orderX, int orderY,
                                 float[] kernel, float divisor, float bias,
                                 int targetX, int targetY) implements Primitive {
        public ConvolveMatrix {
            // The kernel length is not checked against orderX × orderY here.
            kernel = kernel == null ? new float[0] : kernel.clone();
        }
    }

    /** DropShadow primitive — gaussian blur with offset and color. */
    public record DropShadow(String in, String result, float dx, float dy,
                             float stdDev, int floodColor, float floodOpacity) implements Primitive {}
}
