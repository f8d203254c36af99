/*
 * Shapes strings against a font source with a two-face regular chain and a one-face bold chain. It
 * checks which face each glyph comes from, the glyph indices, x positions and line width, and the
 * pixel size and screen positions given by a GuiTransform.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.TextShaper.GuiTransform;
import com.ixleria.internal.TextShaper.ShapedGlyph;
import com.ixleria.internal.TextShaper.ShapedLine;
import org.junit.jupiter.api.Test;

class TextShaperTest {
    /** Regular chain: face 0 covers 'a' and ' ', face 1 covers 'b'. Bold chain: face 0 covers 'a'. */
    private static final FontSource FONT = new FontSource() {
        @Override public int faceCount(boolean bold) { return bold ? 1 : 2; }

        @Override public int glyphIndex(int face, boolean bold, int cp) {
            if (bold) return cp == 'a' ? 50 : 0;
            return face == 0 ? (cp == 'a' ? 1 : cp == ' ' ? 3 : 0) : (cp == 'b' ? 2 : 0);
        }

        // The space (glyph 3) advances a quarter em, other regular glyphs half an em, and every
        // bold glyph a full em.
        @Override public float advanceEm(int face, boolean bold, int glyphIndex) {
            return bold ? 1f : glyphIndex == 3 ? 0.25f : 0.5f;
        }
    };

    @Test
    void resolvesFacesInChainOrderAndAccumulatesAdvances() {
        // '\n' is skipped, '\t' shapes as a space
        ShapedLine line = TextShaper.shape(FONT, "a\n\tb", false);
        assertEquals(3, line.glyphs().size());
        assertEquals(3, line.glyphs().get(1).index());
        // An em is 9 GUI units here: 'a' advances 0.5 × 9 = 4.5 and the space 0.25 × 9 = 2.25, so
        // 'b' sits at 6.75 and the line ends at 6.75 + 4.5 = 11.25.
        assertEquals(4.5f, line.glyphs().get(1).xGui());
        assertEquals(1, line.glyphs().get(2).face());
        assertEquals(6.75f, line.glyphs().get(2).xGui());
        assertEquals(11.25f, line.widthGui());
        // 'c' is in no face, so the whole line fails and the result is null.
        assertNull(TextShaper.shape(FONT, "ac", false));

        // bold tries the bold chain first; glyphs only found in the regular chain get synthetic bold
        ShapedLine bold = TextShaper.shape(FONT, "ab", true);
        ShapedGlyph a = bold.glyphs().get(0);
        ShapedGlyph b = bold.glyphs().get(1);
        assertTrue(a.boldFace() && !a.synthBold() && a.index() == 50);
        assertTrue(!b.boldFace() && b.synthBold());
        // Bold 'a' advances a full em, so 'b' starts at 9.
        assertEquals(9f, b.xGui());
    }

    @Test
    void pixelSizeIsClampedAndPositionsMapThroughTheTransform() {
        // A scale of 2 doubles the 9-pixel em to 18; sizes far below or above the limits clamp to
        // MIN_PPEM and MAX_PPEM.
        assertEquals(18, TextShaper.pixelSize(new GuiTransform(1f, 1f, 0f, 0f, 2f)));
        assertEquals(TextShaper.MIN_PPEM, TextShaper.pixelSize(new GuiTransform(1f, 0.1f, 0f, 0f, 1f)));
        assertEquals(TextShaper.MAX_PPEM, TextShaper.pixelSize(new GuiTransform(1f, 30f, 0f, 0f, 1f)));
        GuiTransform t = new GuiTransform(1f, 1f, 10f, 5f, 2f);
        assertEquals(34, TextShaper.screenY(t, 5f));
        assertEquals(26, TextShaper.screenX(t, 1f, 2f));
    }
}
