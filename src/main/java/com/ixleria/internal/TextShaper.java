package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks one string into positioned glyphs. For each character it resolves a face by glyph
 * lookup: bold text tries the bold chain first and then the regular chain, regular text tries
 * only the regular chain. Bold text resolved from a regular face is marked for synthetic bold.
 */
public final class TextShaper {

    /** GUI-space size of the 9px em cell; the baseline sits 7px below the top. */
    public static final float EM_GUI = 9f;
    public static final float BASELINE_GUI = 7f;
    /** Pixel size clamp for rasterization. */
    public static final int MIN_PPEM = 4;
    public static final int MAX_PPEM = 160;

    public record GuiTransform(float sx, float sy, float tx, float ty, float guiScale) {
        /** Renderer font coordinate to final screen x. */
        public float toScreenX(float fontX) {
            return (fontX * sx + tx) * guiScale;
        }

        public float toScreenY(float fontY) {
            return (fontY * sy + ty) * guiScale;
        }

        /** Final screen x back to the renderer's font coordinate. */
        public float toFontX(float screenX) {
            // This is the inverse of toScreenX and divides by guiScale and sx, so both must be
            // non-zero.
            return (screenX / guiScale - tx) / sx;
        }

        public float toFontY(float screenY) {
            return (screenY / guiScale - ty) / sy;
        }

        public float pixelScaleX() {
            return sx * guiScale;
        }

        public float pixelScaleY() {
            return sy * guiScale;
        }
    }

    /** One glyph: which face renders it, where on the gui-px baseline, and the synthesis flags. */
    public record ShapedGlyph(int face, boolean boldFace, boolean synthBold, int index,
                              float xGui, float advanceGui) {
        public int getFace() {
            return face;
        }

        public boolean isBoldFace() {
            return boldFace;
        }

        public boolean isSynthBold() {
            return synthBold;
        }

        public int getIndex() {
            return index;
        }

        public float getXGui() {
            return xGui;
        }
    }

    /** A shaped run of glyphs and its total gui width. */
    public record ShapedLine(List<ShapedGlyph> glyphs, float widthGui) {
        public List<ShapedGlyph> getGlyphs() {
            return glyphs;
        }

        public float getWidthGui() {
            return widthGui;
        }
    }

    /**
     * Lays {@code text} out starting at gui x 0, positioning each glyph at the accumulated GUI
     * advance. Returns null when any character has no covering face, so the caller can keep
     * vanilla's rendering.
     */
    public static ShapedLine shape(FontSource source, String text, boolean bold) {
        List<ShapedGlyph> glyphs = new ArrayList<>(text.length());
        float pen = 0f;
        // This steps by code point, so a surrogate pair advances i by 2 and is looked up as one
        // character.
        for (int i = 0, n = text.length(); i < n; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // This runs before the control-character filter. A tab is 0x09 and would otherwise be
            // dropped rather than drawn as a space.
            if (cp == '\t') {
                cp = ' ';
            }
            // Control characters are skipped.
            if (cp < 0x20 || cp == 0x7F) {
                continue;
            }
            int face = -1;
            int index = 0;
            boolean boldFace = false;
            if (bold) {
                // Stops at the first face whose lookup is non-zero, so earlier faces in the chain
                // win.
                for (int f = 0, fc = source.faceCount(true); f < fc && index == 0; f++) {
                    index = source.glyphIndex(f, true, cp);
                    if (index != 0) {
                        face = f;
                        boldFace = true;
                    }
                }
            }
            // This is skipped once the bold chain found a glyph, because index is already
            // non-zero. A regular hit leaves boldFace false.
            for (int f = 0, fc = source.faceCount(false); f < fc && index == 0; f++) {
                index = source.glyphIndex(f, false, cp);
                if (index != 0) {
                    face = f;
                }
            }
            // A single uncovered character voids the whole line.
            if (index == 0) {
                return null;
            }
            // The advance comes from the face that resolved the glyph. For example, 0.5 em gives
            // 4.5 gui.
            float advance = source.advanceEm(face, boldFace, index) * EM_GUI;
            boolean synthBold = bold && !boldFace;
            glyphs.add(new ShapedGlyph(face, boldFace, synthBold, index, pen, advance));
            pen += advance;
        }
        // Empty text, or text of only control characters, gives an empty line of width 0, not
        // null.
        return new ShapedLine(glyphs, pen);
    }

    /**
     * Pixel size for a draw: EM_GUI scaled by the final vertical scale (gui scale times
     * modelview Y), clamped to {@link #MIN_PPEM}..{@link #MAX_PPEM}.
     */
    public static int pixelSize(GuiTransform transform) {
        // For example, guiScale 2 with sy 1 gives round(18) = 18 px. guiScale 0.2 gives 2 px,
        // which is clamped up to 4.
        return Math.max(MIN_PPEM, Math.min(MAX_PPEM, Math.round(EM_GUI * transform.pixelScaleY())));
    }

    /** Final screen y of the line's baseline at the origin renderY. */
    public static int screenY(GuiTransform transform, float renderY) {
        return Math.round(transform.toScreenY(renderY + BASELINE_GUI));
    }

    /** Final screen x of a glyph {@code xGui} right of the origin renderX. */
    public static int screenX(GuiTransform transform, float renderX, float xGui) {
        // xGui is unscaled gui space, so it is scaled here rather than passed through toScreenX.
        // Each glyph is rounded on its own.
        return Math.round(transform.toScreenX(renderX) + xGui * transform.pixelScaleX());
    }
}
