package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays text out over the {@link FontAtlas}: one quad per non-blank code point, falling back to the {@code .notdef}
 * cell for code points the atlas lacks.
 */
public final class GlyphLayout {
    public static final int NOTDEF = -1;

    /**
     * Iterates code points, so a surrogate pair is one glyph. All quads share the y origin, and
     * there is no line breaking.
     */
    public static GlyphRun layout(String text, int originX, int originYs) {
        List<GlyphQuad> quads = new ArrayList<>();
        // A one-element array, so the lambda can advance the pen.
        int[] pen = {originX};
        text.codePoints().forEach(codePoint -> {
            // Glyph layout: [0],[1] atlas source, [2],[3] size, [4] advance.
            int[] glyph = FontAtlas.getGlyph(codePoint);
            if (glyph == null) {
                // Code point missing from the atlas: use the .notdef cell.
                glyph = FontAtlas.getGlyph(NOTDEF);
                if (glyph == null) {
                    throw new IllegalStateException("the atlas carries no .notdef cell");
                }
            }
            // A blank advances the pen without a quad.
            if (!FontAtlas.BLANK.contains(codePoint)) {
                quads.add(new GlyphQuad(pen[0], originYs, glyph[2], glyph[3], glyph[0], glyph[1]));
            }
            // Blanks still advance the pen, so they widen the run.
            pen[0] += glyph[4];
        });
        // The total pen advance is the run width.
        return new GlyphRun(List.copyOf(quads), pen[0] - originX);
    }

    /**
     * One glyph's quad: destination position, size and source position in the atlas.
     */
    public record GlyphQuad(int dstX, int dstY, int w, int h, int srcX, int srcY) {
    }

    public record GlyphRun(List<GlyphQuad> quads, int runWidth) {
    }
}
