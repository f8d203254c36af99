/*
 * Renders an SVG filter chain over an ARGB raster. applyFilter seeds a per-call map of named
 * results with SourceGraphic and SourceAlpha, then runs each primitive in list order through
 * applyPrimitive, storing outputs under their result names so later primitives can read them as
 * inputs. Each primitive resolves its inputs with lookupResult, which falls back to the original
 * source, and then calls one of the pixel routines below: blur, offset, color matrix, blend,
 * composite, morphology, convolution, merge or flood. Turbulence is handed to PrimitiveRenderer,
 * and any other primitive type passes its input through after one warning per type. The pixel
 * routines walk the pixel arrays of the images they combine by the same index, so those arrays
 * must be at least as long as the one driving the loop.
 */
package com.ixleria.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SVG filter chain rendering. Executes each filter primitive in order; most
 * primitives are computed here directly, lighting is delegated to
 * {@link PrimitiveRenderer}, and unsupported primitives pass their input
 * through unchanged.
 */
public final class SvgFilterRenderer {

    /**
     * The logger name is a fixed string rather than being derived from the class.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger("Manta-SVGFilter");

    /**
     * Primitive type names already warned in this JVM, so that each
     * unsupported primitive type is logged only once.
     */
    private static final Set<String> WARNED_UNSUPPORTED =
            ConcurrentHashMap.newKeySet();

    /**
     * Returns the output of the last primitive. With a null filter, a null input or an empty
     * primitive list, it returns the input object itself. The results map exists only for this
     * call, so result names never carry over from one filter to the next.
     */
    public static RasterImage applyFilter(SvgFilter.FilterDef filter,
                                          RasterImage input) {
        if (filter == null || input == null) return input;

        // The two SVG keyword inputs are stored first, so any primitive can name them like an
        // ordinary result.
        Map<String, RasterImage> results = new HashMap<>();
        results.put("SourceGraphic", input);

        // SourceAlpha is computed once, before the loop, and is shared by every primitive that
        // names it, including drop shadow.
        RasterImage sourceAlpha = extractAlpha(input);
        results.put("SourceAlpha", sourceAlpha);

        // Starting from input means that an empty primitive list returns the input object itself,
        // not a copy.
        RasterImage last = input;
        for (SvgFilter.Primitive prim : filter.primitives()) {
            RasterImage output = applyPrimitive(prim, results, input);
            last = output;
            String resultName = prim.result();
            // An unnamed output can only matter as the final step, because an empty in resolves to
            // the source rather than to the previous output. A repeated name overwrites the
            // earlier entry, so later readers see the newest image.
            if (resultName != null && !resultName.isBlank()) {
                results.put(resultName, output);
            }
        }
        return last;
    }

    /**
     * Dispatches on the primitive's record type with a pattern switch. source is the original
     * input and is the fallback for every missing or unknown input name.
     */
    private static RasterImage applyPrimitive(SvgFilter.Primitive prim,
                                              Map<String, RasterImage> results,
                                              RasterImage source) {
        return switch (prim) {
            // --- Gaussian blur ---
            case SvgFilter.GaussianBlur gb -> {
                RasterImage input = lookupResult(results, gb.in(), source);
                // The standard deviation is rounded up to a whole box radius, so 2.3 becomes 3. A
                // deviation of 0 on both axes makes gaussianBlur return a plain copy.
                int radiusX = (int) Math.ceil(gb.stdDevX());
                int radiusY = (int) Math.ceil(gb.stdDevY());
                yield gaussianBlur(input, radiusX, radiusY);
            }

            // --- Offset ---
            case SvgFilter.Offset fo -> {
                RasterImage input = lookupResult(results, fo.in(), source);
                // Offsets are rounded to whole pixels, and Math.round rounds half up, so 1.5 moves
                // by 2 and -1.5 moves by -1.
                yield translateImage(input, Math.round(fo.dx()), Math.round(fo.dy()));
            }

            // --- Color matrix ---
            case SvgFilter.ColorMatrix cm -> {
                RasterImage input = lookupResult(results, cm.in(), source);
                yield applyColorMatrix(input, cm.type(), cm.values());
            }

            // --- Blend (uses in2 from results map) ---
            case SvgFilter.Blend fb -> {
                // in2 goes through the same fallback, so a missing in2 blends in with the source
                // graphic.
                RasterImage top = lookupResult(results, fb.in(), source);
                RasterImage bottom = lookupResult(results, fb.in2(), source);
                yield blendImages(top, bottom, fb.mode());
            }

            // --- Composite (uses in2 from results map) ---
            case SvgFilter.Composite fc -> {
                RasterImage a = lookupResult(results, fc.in(), source);
                RasterImage b = lookupResult(results, fc.in2(), source);
                // ARITHMETIC needs the k1 to k4 coefficients, so it takes its own routine; every
                // other operator goes through compositeImages.
                if (fc.op() == SvgFilter.CompositeOperator.ARITHMETIC)
                    yield arithmeticComposite(a, b, fc.k1(), fc.k2(),
                            fc.k3(), fc.k4());
                yield compositeImages(a, b, fc.op());
            }

            // --- Merge ---
            case SvgFilter.Merge fm -> {
                // Nodes are drawn in list order onto a blank image from createEmpty, so later
                // nodes end up on top of earlier ones.
                RasterImage out = source.createEmpty();
                for (String nodeName : fm.mergeNodes()) {
                    RasterImage node = lookupResult(results, nodeName, source);
                    drawOver(out, node);
                }
                yield out;
            }

            // --- Drop shadow ---
            case SvgFilter.DropShadow ds -> {
                // Drop shadow always starts from SourceAlpha rather than from an in reference. The
                // fallback extraction runs only if the map lacks that entry.
                RasterImage alpha = results.get("SourceAlpha");
                if (alpha == null) alpha = extractAlpha(source);
                // One stdDev drives both axes. The blurred mask is then offset and tinted with the
                // flood color, whose alpha has already been scaled by floodOpacity.
                RasterImage shadow = gaussianBlur(alpha,
                        (int) Math.ceil(ds.stdDev()),
                        (int) Math.ceil(ds.stdDev()));
                shadow = translateImage(shadow, Math.round(ds.dx()),
                        Math.round(ds.dy()));
                shadow = colorize(shadow,
                        scaleAlpha(ds.floodColor(), ds.floodOpacity())).copy();
                // The source is painted on top of the shadow, so the result is the graphic with
                // its shadow behind it.
                drawOver(shadow, source);
                yield shadow;
            }

            // --- Morphology ---
            case SvgFilter.Morphology fm -> {
                RasterImage input = lookupResult(results, fm.in(), source);
                // Radii are rounded to whole pixels here; morphology then clamps negative radii to
                // zero.
                yield morphology(input, fm.op(),
                        Math.round(fm.radiusX()), Math.round(fm.radiusY()));
            }

            // --- ConvolveMatrix ---
            case SvgFilter.ConvolveMatrix fc -> {
                RasterImage input = lookupResult(results, fc.in(), source);
                yield convolveMatrix(input, fc);
            }

            // --- Lighting ---
            case SvgFilter.Turbulence fl -> PrimitiveRenderer.generateImage(source, fl);

            // --- Flood (constant color fill) ---
            case SvgFilter.Flood fl -> {
                // Flood ignores any input and fills every pixel with one color. For example,
                // opaque red with floodOpacity 0.5 fills with alpha round(127.5) = 128.
                RasterImage out = source.createEmpty();
                out.fill(scaleAlpha(fl.floodColor(),
                        fl.floodOpacity()));
                yield out;
            }

            // --- Primitives not directly implemented ---
            // They are passed through unchanged, with an explicit warning
            // instead of being ignored silently.
            default -> {
                // Set.add returns true only on the first insertion of a name, and the concurrent
                // set keeps that check atomic across threads, so each type name is logged at most
                // once.
                String type = prim.getClass().getSimpleName();
                // Warn ONCE per type: the chain may repeat them many times.
                if (WARNED_UNSUPPORTED.add(type)) {
                    LOG.warn("[SVGFilter] unsupported primitive {} — " +
                            "input pass-through (effect ignored)", type);
                }
                // Pass-through returns the resolved input image object itself, not a copy.
                yield lookupResult(results, prim.in(), source);
            }
        };
    }

    // --- Alpha extraction ---

    private static RasterImage extractAlpha(RasterImage source) {
        // Keeps only the alpha byte and zeroes RGB, so 0x80FF8040 becomes 0x80000000: black with
        // the original coverage.
        RasterImage out = source.createEmpty();
        for (int i = 0; i < source.pixels.length; i++) {
            out.pixels[i] = source.pixels[i] & 0xFF00_0000;
        }
        return out;
    }

    // --- Translate ---

    private static RasterImage translateImage(RasterImage source, int dx, int dy) {
        // Destination pixels whose source falls outside the image keep whatever createEmpty set.
        // With dx=2, the two leftmost columns of each row are never written.
        RasterImage out = source.createEmpty();
        for (int y = 0; y < source.height; y++) {
            // Inverse mapping: each destination pixel pulls from (x-dx, y-dy), so positive offsets
            // move content right and down.
            int srcY = y - dy;
            if (srcY < 0 || srcY >= source.height) continue;
            for (int x = 0; x < source.width; x++) {
                int srcX = x - dx;
                if (srcX < 0 || srcX >= source.width) continue;
                out.pixels[y * source.width + x] = source.pixels[srcY * source.width + srcX];
            }
        }
        return out;
    }

    // --- Gaussian blur (3× box blur approximation) ---

    private static RasterImage gaussianBlur(RasterImage source, int radiusX, int radiusY) {
        // Only positive radii blur, and a zero radius on one axis skips that axis. The early copy
        // ensures the caller never receives the source object back.
        if (radiusX <= 0 && radiusY <= 0) return source.copy();
        RasterImage result = source;
        // Each pass feeds the next, alternating horizontal and vertical, so a radius of 3 on both
        // axes runs six box blurs in total.
        for (int i = 0; i < 3; i++) {
            if (radiusX > 0) result = blurHorizontal(result, radiusX);
            if (radiusY > 0) result = blurVertical(result, radiusY);
        }
        return result;
    }

    /**
     * Sliding-window box blur along each row over 2*radius+1 samples. Alpha is the plain mean of
     * the in-window alphas, while RGB is weighted by alpha so that transparent pixels add no
     * color. Samples past the ends of the row are left out and count shrinks to match, so at x=0
     * with radius 2 only three pixels are averaged.
     */
    private static RasterImage blurHorizontal(RasterImage source, int radius) {
        RasterImage out = source.createEmpty();
        int w = source.width, h = source.height;
        for (int y = 0; y < h; y++) {
            // The sums are long because each color term can reach 255*255 and a large radius adds
            // many of them.
            long sa = 0, sr = 0, sg = 0, sb = 0;
            int count = 0;
            // Primes the window for x=0 with columns -radius..radius, skipping those outside the
            // row.
            for (int x = -radius; x <= radius; x++) {
                if (x < 0 || x >= w) continue;
                int c = source.pixels[y * w + x];
                int a = (c >>> 24) & 0xFF;
                sa += a;
                sr += ((c >> 16) & 0xFF) * a;
                sg += ((c >> 8) & 0xFF) * a;
                sb += (c & 0xFF) * a;
                count++;
            }
            for (int x = 0; x < w; x++) {
                // Color is divided by summed alpha rather than by count. For example, samples
                // (a=255, r=200) and (a=0) give alpha 127 and red 200, not 100.
                int outA = (int) (sa / Math.max(1, count));
                int outR = sa > 0 ? (int) (sr / sa) : 0;
                int outG = sa > 0 ? (int) (sg / sa) : 0;
                int outB = sa > 0 ? (int) (sb / sa) : 0;
                out.pixels[y * w + x] = (outA << 24) | (outR << 16) | (outG << 8) | outB;

                // After writing x, the window slides: column x-radius is dropped and x+radius+1 is
                // added, so the window for x+1 spans x+1-radius..x+1+radius.
                int remove = x - radius;
                if (remove >= 0 && remove < w) {
                    int c = source.pixels[y * w + remove];
                    int a = (c >>> 24) & 0xFF;
                    sa -= a;
                    sr -= ((c >> 16) & 0xFF) * a;
                    sg -= ((c >> 8) & 0xFF) * a;
                    sb -= (c & 0xFF) * a;
                    count--;
                }
                int add = x + radius + 1;
                if (add >= 0 && add < w) {
                    int c = source.pixels[y * w + add];
                    int a = (c >>> 24) & 0xFF;
                    sa += a;
                    sr += ((c >> 16) & 0xFF) * a;
                    sg += ((c >> 8) & 0xFF) * a;
                    sb += (c & 0xFF) * a;
                    count++;
                }
            }
        }
        return out;
    }

    /**
     * Same algorithm as blurHorizontal, applied down each column with the window sliding in y.
     */
    private static RasterImage blurVertical(RasterImage source, int radius) {
        RasterImage out = source.createEmpty();
        int w = source.width, h = source.height;
        for (int x = 0; x < w; x++) {
            long sa = 0, sr = 0, sg = 0, sb = 0;
            int count = 0;
            for (int y = -radius; y <= radius; y++) {
                if (y < 0 || y >= h) continue;
                int c = source.pixels[y * w + x];
                int a = (c >>> 24) & 0xFF;
                sa += a;
                sr += ((c >> 16) & 0xFF) * a;
                sg += ((c >> 8) & 0xFF) * a;
                sb += (c & 0xFF) * a;
                count++;
            }
            for (int y = 0; y < h; y++) {
                int outA = (int) (sa / Math.max(1, count));
                int outR = sa > 0 ? (int) (sr / sa) : 0;
                int outG = sa > 0 ? (int) (sg / sa) : 0;
                int outB = sa > 0 ? (int) (sb / sa) : 0;
                out.pixels[y * w + x] = (outA << 24) | (outR << 16) | (outG << 8) | outB;

                int remove = y - radius;
                if (remove >= 0 && remove < h) {
                    int c = source.pixels[remove * w + x];
                    int a = (c >>> 24) & 0xFF;
                    sa -= a; sr -= ((c >> 16) & 0xFF) * a;
                    sg -= ((c >> 8) & 0xFF) * a; sb -= (c & 0xFF) * a;
                    count--;
                }
                int add = y + radius + 1;
                if (add >= 0 && add < h) {
                    int c = source.pixels[add * w + x];
                    int a = (c >>> 24) & 0xFF;
                    sa += a; sr += ((c >> 16) & 0xFF) * a;
                    sg += ((c >> 8) & 0xFF) * a; sb += (c & 0xFF) * a;
                    count++;
                }
            }
        }
        return out;
    }

    // --- Color matrix ---

    private static RasterImage applyColorMatrix(RasterImage source,
                                                 SvgFilter.ColorMatrixType type,
                                                 float[] values) {
        // Works on unpremultiplied components scaled to [0,1]. Each output channel is one row of
        // the 4x5 matrix: four weights on r, g, b and a, plus a constant offset.
        RasterImage out = source.createEmpty();
        float[] matrix = buildColorMatrix(type, values);

        for (int i = 0; i < source.pixels.length; i++) {
            int c = source.pixels[i];
            float r = ((c >> 16) & 0xFF) / 255f;
            float g = ((c >> 8) & 0xFF) / 255f;
            float b = (c & 0xFF) / 255f;
            float a = ((c >>> 24) & 0xFF) / 255f;

            float nr = matrix[0] * r + matrix[1] * g + matrix[2] * b + matrix[3] * a + matrix[4];
            float ng = matrix[5] * r + matrix[6] * g + matrix[7] * b + matrix[8] * a + matrix[9];
            float nb = matrix[10] * r + matrix[11] * g + matrix[12] * b + matrix[13] * a + matrix[14];
            float na = matrix[15] * r + matrix[16] * g + matrix[17] * b + matrix[18] * a + matrix[19];

            // Clamping before scaling makes a result such as 1.2 saturate to 255 instead of
            // spilling into the neighbouring byte.
            nr = clampUnit(nr);
            ng = clampUnit(ng);
            nb = clampUnit(nb);
            na = clampUnit(na);

            // The cast truncates, so 0.5 becomes 127, not 128.
            out.pixels[i] = ((int) (na * 255) << 24)
                    | ((int) (nr * 255) << 16)
                    | ((int) (ng * 255) << 8)
                    | (int) (nb * 255);
        }
        return out;
    }

    /**
     * Returns a row-major 20-entry matrix. Missing values fall back: MATRIX zero-fills the
     * remaining entries, SATURATE defaults to 1 and HUE_ROTATE to 0 degrees, and both of those
     * defaults give the identity.
     */
    private static float[] buildColorMatrix(SvgFilter.ColorMatrixType type, float[] values) {
        return switch (type) {
            case MATRIX -> {
                float[] m = new float[20];
                // Values beyond the 20th are ignored. A short array leaves the remaining weights
                // at 0, so with no values at all every pixel maps to transparent black.
                System.arraycopy(values, 0, m, 0, Math.min(20, values.length));
                yield m;
            }
            case SATURATE -> {
                // With s=1 the diagonal becomes 1 and the rest 0, which is the identity. With s=0
                // every color row reduces to the luminance weights 0.213, 0.715 and 0.072, giving
                // grayscale; the alpha row is untouched either way.
                float s = values.length > 0 ? values[0] : 1.0f;
                yield new float[]{
                    0.213f + 0.787f * s, 0.715f - 0.715f * s, 0.072f - 0.072f * s, 0, 0,
                    0.213f - 0.213f * s, 0.715f + 0.285f * s, 0.072f - 0.072f * s, 0, 0,
                    0.213f - 0.213f * s, 0.715f - 0.715f * s, 0.072f + 0.928f * s, 0, 0,
                    0, 0, 0, 1, 0
                };
            }
            case HUE_ROTATE -> {
                // The angle is in degrees. At 0, cos=1 and sin=0, so the first row becomes 1, 0, 0
                // and the whole matrix collapses to the identity.
                double angle = Math.toRadians(values.length > 0 ? values[0] : 0);
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                yield new float[]{
                    0.213f + cos * 0.787f - sin * 0.213f,
                    0.715f - cos * 0.715f - sin * 0.715f,
                    0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
                    0.213f - cos * 0.213f + sin * 0.143f,
                    0.715f + cos * 0.285f + sin * 0.140f,
                    0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                    0.213f - cos * 0.213f - sin * 0.787f,
                    0.715f - cos * 0.715f + sin * 0.715f,
                    0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
                    0, 0, 0, 1, 0
                };
            }
            // The color rows are zero and alpha becomes luminance, so an opaque white pixel yields
            // alpha of about 1 with black color.
            case LUMINANCE_TO_ALPHA -> new float[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0.2125f, 0.7154f, 0.0721f, 0, 0
            };
        };
    }

    // --- Blend ---

    private static RasterImage blendImages(RasterImage top, RasterImage bottom,
                                            SvgFilter.BlendMode mode) {
        // The two pixel arrays are read by the same index, so bottom must have at least as many
        // pixels as top.
        RasterImage out = top.createEmpty();
        int len = top.pixels.length;
        for (int i = 0; i < len; i++) {
            int t = top.pixels[i], b = bottom.pixels[i];
            out.pixels[i] = blendPixel(t, b, mode);
        }
        return out;
    }

    /**
     * The four listed modes mix unpremultiplied RGB channel by channel, and alpha plays no part in
     * the color math. Any other mode is handed whole to RasterImage.blendArgb.
     */
    private static int blendPixel(int top, int bottom, SvgFilter.BlendMode mode) {
        int tr = (top >> 16) & 0xFF, tg = (top >> 8) & 0xFF, tb = top & 0xFF;
        int br = (bottom >> 16) & 0xFF, bg = (bottom >> 8) & 0xFF, bb = bottom & 0xFF;

        int r, g, b;
        switch (mode) {
            case MULTIPLY -> {
                // MULTIPLY example: channels 200 and 128 give 200*128/255 = 100 with integer
                // division.
                r = (tr * br) / 255; g = (tg * bg) / 255; b = (tb * bb) / 255;
            }
            case SCREEN -> {
                // SCREEN inverts the product of the complements: 200 and 128 give 255 - 55*127/255
                // = 255 - 27 = 228.
                r = 255 - (255 - tr) * (255 - br) / 255;
                g = 255 - (255 - tg) * (255 - bg) / 255;
                b = 255 - (255 - tb) * (255 - bb) / 255;
            }
            case DARKEN -> { r = Math.min(tr, br); g = Math.min(tg, bg); b = Math.min(tb, bb); }
            case LIGHTEN -> { r = Math.max(tr, br); g = Math.max(tg, bg); b = Math.max(tb, bb); }
            default -> { return RasterImage.blendArgb(top, bottom); }
        }

        // Handle alpha
        int ta = (top >>> 24) & 0xFF;
        int ba = (bottom >>> 24) & 0xFF;
        // Output alpha is the union of the two coverages: ta=128 over ba=255 gives 128 +
        // 255*127/255 = 255.
        int a = ta + (ba * (255 - ta)) / 255;

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // --- Composite operator ---

    private static RasterImage compositeImages(RasterImage a, RasterImage b,
                                                SvgFilter.CompositeOperator op) {
        // The loop runs over a's pixel count and reads b by the same index. Apart from OVER and
        // the default, each operator only rewrites alpha and keeps a's RGB unchanged.
        RasterImage out = a.createEmpty();
        int len = a.pixels.length;

        for (int i = 0; i < len; i++) {
            int pa = a.pixels[i], pb = b.pixels[i];
            int aA = (pa >>> 24) & 0xFF;
            int aB = (pb >>> 24) & 0xFF;

            switch (op) {
                // blendArgb gets a first, the same argument order drawOver uses for the image
                // painted on top.
                case OVER -> out.pixels[i] = RasterImage.blendArgb(pa, pb);
                case IN -> {
                    // Keep A where B exists
                    int a2 = aA * aB / 255;
                    // IN example: aA=255 and aB=128 give alpha 128, while RGB stays as in a.
                    out.pixels[i] = (a2 << 24) | (pa & 0x00FF_FFFF);
                }
                case OUT -> {
                    // A where B doesn't exist
                    int a2 = aA * (255 - aB) / 255;
                    // OUT scales a's alpha by the uncovered fraction of b: aA=255 and aB=128 give
                    // 255*127/255 = 127.
                    out.pixels[i] = (a2 << 24) | (pa & 0x00FF_FFFF);
                }
                case ATOP -> {
                    // A on top of B
                    int a2 = (aA * aB + aB * (255 - aA)) / 255;
                    out.pixels[i] = (a2 << 24) | (pa & 0x00FF_FFFF);
                }
                case XOR -> {
                    // XOR keeps each side only where the other is absent: two pixels at alpha 128
                    // give (128*127*2)/255 = 127.
                    int a2 = (aA * (255 - aB) + aB * (255 - aA)) / 255;
                    out.pixels[i] = (a2 << 24) | (pa & 0x00FF_FFFF);
                }
                default -> out.pixels[i] = RasterImage.blendArgb(pa, pb);
            }
        }
        return out;
    }

    // --- Helpers ---

    private static void drawOver(RasterImage dest, RasterImage src) {
        // Mutates dest in place, painting src over it pixel by pixel. dest's length drives the
        // loop, so src must be at least as large.
        int len = dest.pixels.length;
        for (int i = 0; i < len; i++) {
            dest.pixels[i] = RasterImage.blendArgb(src.pixels[i], dest.pixels[i]);
        }
    }

    private static RasterImage colorize(RasterImage alphaImage, int color) {
        // Replaces every pixel's RGB with the given color and multiplies the alphas. A mask alpha
        // of 255 with a color alpha of 128 gives 128, and a mask alpha of 0 stays fully
        // transparent.
        RasterImage out = alphaImage.createEmpty();
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF;
        int b = color & 0xFF, ca = (color >>> 24) & 0xFF;
        for (int i = 0; i < alphaImage.pixels.length; i++) {
            int a = ((alphaImage.pixels[i] >>> 24) & 0xFF) * ca / 255;
            out.pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    private static RasterImage lookupResult(Map<String, RasterImage> results,
                                             String name, RasterImage fallback) {
        // A null, blank or unknown name falls back without any error, so a misspelled in reference
        // reads the source graphic.
        if (name == null || name.isBlank()) return fallback;
        RasterImage r = results.get(name);
        return r != null ? r : fallback;
    }

    private static int scaleAlpha(int color, float opacity) {
        // Opacity at or above 1 returns the color untouched, and opacity at or below 0 returns 0,
        // dropping RGB as well. In between, alpha 200 with opacity 0.5 becomes 100.
        if (opacity >= 1f) return color;
        if (opacity <= 0f) return 0;
        int a = Math.round(((color >>> 24) & 0xFF) * opacity);
        return (a << 24) | (color & 0x00FF_FFFF);
    }

    private static float clampUnit(float value) {
        // A NaN input fails both comparisons and is returned as is.
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    /**
     * Computes k1*i1*i2 + k2*i1 + k3*i2 + k4 for each channel on premultiplied [0,1] values,
     * clamps the results, and lets packArgb unpremultiply. With k2=1 and the other coefficients 0,
     * the output reproduces a up to rounding. k4 adds a constant to every channel, alpha included.
     */
    private static RasterImage arithmeticComposite(RasterImage a, RasterImage b,
                                                   float k1, float k2,
                                                   float k3, float k4) {
        RasterImage out = a.createEmpty();
        int len = a.pixels.length;
        for (int i = 0; i < len; i++) {
            int pa = a.pixels[i], pb = b.pixels[i];
            float ia = ((pa >>> 24) & 0xFF) / 255f;
            float ib = ((pb >>> 24) & 0xFF) / 255f;
            float ra = ((pa >> 16) & 0xFF) / 255f * ia;
            float rb = ((pb >> 16) & 0xFF) / 255f * ib;
            float ga = ((pa >> 8) & 0xFF) / 255f * ia;
            float gb = ((pb >> 8) & 0xFF) / 255f * ib;
            float ba = (pa & 0xFF) / 255f * ia;
            float bb = (pb & 0xFF) / 255f * ib;

            // Color is clamped independently of alpha, so a premultiplied color can end up above
            // alpha; packArgb then clamps the unpremultiplied byte to 255.
            float oa = clampUnit(k1 * ia * ib + k2 * ia + k3 * ib + k4);
            float or = clampUnit(k1 * ra * rb + k2 * ra + k3 * rb + k4);
            float og = clampUnit(k1 * ga * gb + k2 * ga + k3 * gb + k4);
            float ob = clampUnit(k1 * ba * bb + k2 * ba + k3 * bb + k4);

            out.pixels[i] = packArgb(oa, or, og, ob);
        }
        return out;
    }

    /**
     * Takes a per-pixel minimum (erode) or maximum (dilate) over a (2*radiusX+1) by (2*radiusY+1)
     * window, separately for alpha and for each premultiplied channel. Any operator other than
     * DILATE erodes. The window is scanned directly, so the cost per pixel grows with the window
     * area.
     */
    private static RasterImage morphology(RasterImage source,
                                          SvgFilter.MorphologyOperator op,
                                          int radiusX, int radiusY) {
        if (radiusX < 0) radiusX = 0;
        if (radiusY < 0) radiusY = 0;
        // With both radii at 0 the result is a copy. A zero radius on only one axis still filters
        // along the other.
        if (radiusX == 0 && radiusY == 0) return source.copy();
        boolean dilate = op == SvgFilter.MorphologyOperator.DILATE;
        int w = source.width, h = source.height;
        RasterImage out = source.createEmpty();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The start values are the identities of max and min: 0 for dilate and 255 for
                // erode.
                int bestA = dilate ? 0 : 255;
                int bestR = dilate ? 0 : 255;
                int bestG = dilate ? 0 : 255;
                int bestB = dilate ? 0 : 255;
                for (int dy = -radiusY; dy <= radiusY; dy++) {
                    int sy = y + dy;
                    for (int dx = -radiusX; dx <= radiusX; dx++) {
                        int sx = x + dx;
                        // Out of bounds counts as transparent (A=0): it reduces
                        // the min (erode) and does not affect the max (dilate).
                        int a = 0, r = 0, g = 0, b = 0;
                        // Because erode takes a minimum that includes these zeros, every pixel
                        // within radius of the border erodes to transparent. For example, x=0 with
                        // radiusX=1 reads sx=-1.
                        if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                            int c = source.pixels[sy * w + sx];
                            a = (c >>> 24) & 0xFF;
                            // Premultiply by alpha so samples of different
                            // alpha compare consistently.
                            r = ((c >> 16) & 0xFF) * a / 255;
                            g = ((c >> 8) & 0xFF) * a / 255;
                            b = (c & 0xFF) * a / 255;
                        }
                        if (dilate) {
                            if (a > bestA) bestA = a;
                            if (r > bestR) bestR = r;
                            if (g > bestG) bestG = g;
                            if (b > bestB) bestB = b;
                        } else {
                            if (a < bestA) bestA = a;
                            if (r < bestR) bestR = r;
                            if (g < bestG) bestG = g;
                            if (b < bestB) bestB = b;
                        }
                    }
                }
                // Unpremultiply: when the alpha is 0 we output transparent.
                int outR = bestA > 0 ? Math.min(255, bestR * 255 / bestA) : 0;
                // Unpremultiply example: premultiplied red 100 at alpha 128 gives 100*255/128 =
                // 199.
                int outG = bestA > 0 ? Math.min(255, bestG * 255 / bestA) : 0;
                int outB = bestA > 0 ? Math.min(255, bestB * 255 / bestA) : 0;
                out.pixels[y * w + x] = (bestA << 24) | (outR << 16)
                        | (outG << 8) | outB;
            }
        }
        return out;
    }

    // --- ConvolveMatrix (feConvolveMatrix) ---
    //
    // For each output pixel (x,y):
    //   out(x,y) = ( sum over (i,j) in [0,orderX)x[0,orderY):
    //                kernel[(orderY-j-1)*orderX + (orderX-i-1)]
    //                * pre(x - targetX + i, y - targetY + j) ) / divisor + bias
    // The kernel is applied REVERSED (standard convolution, not correlation) and
    // operates on premultiplied color; at the end, the result is
    // "unpremultiplied" dividing by alpha. Out of image bounds pixels are
    // clamped to the nearest edge pixel.
    //
    // Defaults applied when the attributes are missing or invalid:
    //  - divisor == 0 (or absent) -> sum of the kernel; if the sum is 0 too ->
    //    1 (avoids a division by zero).
    //  - target out of range (0 > target or target >= order) -> centered:
    //    order/2.
    private static RasterImage convolveMatrix(RasterImage source,
                                              SvgFilter.ConvolveMatrix conv) {
        int orderX = conv.orderX();
        int orderY = conv.orderY();
        float[] kernel = conv.kernel();
        // An invalid order, or a kernel shorter than orderX*orderY, returns a copy instead of
        // throwing. Kernel entries beyond orderX*orderY are never read by the loop, but they still
        // count toward the divisor sum.
        if (orderX <= 0 || orderY <= 0 || kernel.length < orderX * orderY) {
            return source.copy();
        }
        float divisor = conv.divisor();
        if (divisor == 0f) {
            float sum = 0f;
            for (float v : kernel) sum += v;
            // A 3x3 kernel of ones sums to 9, which turns it into a box average. An edge-detect
            // kernel summing to 0 keeps a divisor of 1.
            divisor = (sum != 0f) ? sum : 1f;
        }
        float bias = conv.bias();
        int targetX = conv.targetX();
        int targetY = conv.targetY();
        // Integer division centers odd orders exactly: order 3 gives target 1, and order 4 gives
        // target 2.
        if (targetX < 0 || targetX >= orderX) targetX = orderX / 2;
        if (targetY < 0 || targetY >= orderY) targetY = orderY / 2;

        int w = source.width, h = source.height;
        RasterImage out = source.createEmpty();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float accA = 0f, accR = 0f, accG = 0f, accB = 0f;
                for (int j = 0; j < orderY; j++) {
                    for (int i = 0; i < orderX; i++) {
                        // Kernel cell (targetX, targetY) sits over the output pixel. clampIndex
                        // repeats edge pixels, so at x=0 with targetX=1 the i=0 column reads x=0
                        // again.
                        int sx = clampIndex(x - targetX + i, w);
                        int sy = clampIndex(y - targetY + j, h);
                        int c = source.pixels[sy * w + sx];
                        // Premultiplied [0,1] pixel, accumulated with the
                        // kernel applied reversed (standard convolution).
                        float a = ((c >>> 24) & 0xFF) / 255f;
                        // Reversal: i=0 and j=0 read the last kernel entry, at index
                        // orderX*orderY-1.
                        float ki = kernel[(orderY - 1 - j) * orderX
                                + (orderX - 1 - i)];
                        accA += a * ki;
                        accR += (((c >> 16) & 0xFF) / 255f) * a * ki;
                        accG += (((c >> 8) & 0xFF) / 255f) * a * ki;
                        accB += ((c & 0xFF) / 255f) * a * ki;
                    }
                }
                // Divide by divisor and add bias (both in premultiplied
                // [0,1] space).
                float a = clampUnit(accA / divisor + bias);
                // Color receives bias multiplied by the final alpha, so bias acts as an
                // unpremultiplied value. With bias 0 these lines reduce to acc/divisor.
                float r = clampUnit(accR / divisor + bias * a);
                float g = clampUnit(accG / divisor + bias * a);
                float b = clampUnit(accB / divisor + bias * a);
                // Unpremultiply and pack ARGB.
                out.pixels[y * w + x] = packArgb(a, r, g, b);
            }
        }
        return out;
    }

    /** Packs float components (alpha, r, g, b) in [0,1] premultiplied into an
     *  ARGB int with:
     *  unpremultiply, round and clamp to [0,255]. */
    private static int packArgb(float a, float r, float g, float b) {
        int ai = Math.round(a * 255f);
        // Alpha 0 forces black RGB instead of dividing by zero. Example: a=0.5 and r=0.25 give
        // alpha round(127.5) = 128 and red round(0.5*255) = 128.
        int ri = a > 0f ? Math.round(r / a * 255f) : 0;
        int gi = a > 0f ? Math.round(g / a * 255f) : 0;
        int bi = a > 0f ? Math.round(b / a * 255f) : 0;
        return (clampByte(ai) << 24) | (clampByte(ri) << 16)
                | (clampByte(gi) << 8) | clampByte(bi);
    }

    /**
     * Unpremultiplied values can exceed 255 when color outgrew alpha; for example, r=0.6 at a=0.5
     * gives 306, which clamps to 255.
     */
    private static int clampByte(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /**
     * Edge replication for samples outside the image: -2 maps to 0 and size+1 maps to size-1. This
     * needs a positive size.
     */
    private static int clampIndex(int v, int size) {
        return v < 0 ? 0 : v >= size ? size - 1 : v;
    }
}
