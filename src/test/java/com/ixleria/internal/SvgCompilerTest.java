/*
 * Compiles SVG sources into an element tree and checks view box, aspect ratio, paint inheritance
 * and transforms. It also checks the sources compile refuses, and the conversion into draw ops
 * through DisplayScale.toDrawOps. The area helper sums the triangulated ops, so geometry can be
 * checked without depending on the order of the triangles.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SvgCompilerTest {

    @Test
    void compilesShapesWithTheirTransformAndInheritedPaint() {
        SvgElement.Svg svg = SvgCompiler.compile("""
                <svg xmlns="http://www.w3.org/2000/svg" width="48" height="24" preserveAspectRatio="xMinYMax slice">
                  <title> Icon </title>
                  <g transform="translate(2 3) scale(2)" stroke="currentColor" style="stroke-width: 1.5; fill: none">
                    <rect x="1" y="1" width="4" height="2" rx="1"/>
                    <path d="M0 0 L4 0 L4 4 Z M6 6 L8 6"/>
                  </g>
                  <circle cx="5" cy="5" r="2" fill="#ff0000" fill-opacity="0.5"/>
                  <defs><circle id="dot" r="1"/></defs>
                </svg>
                """);
        assertNotNull(svg);
        // With no viewBox, the view runs from 0, 0 to the width and height, 48 by 24.
        assertEquals(List.of(0f, 0f, 48f, 24f), List.of(svg.viewX(), svg.viewY(), svg.viewW(), svg.viewH()));
        assertEquals(SvgElement.AspectRatio.Align.XMIN_YMAX, svg.getAspectRatio().getAlign());
        assertEquals(SvgElement.AspectRatio.MeetOrSlice.SLICE, svg.getAspectRatio().getMeetOrSlice());
        // Whitespace around the title text is trimmed.
        assertEquals("Icon", svg.title());
        assertEquals(0xFF000000, svg.getStyle().getFillRgba()); // SVG's default fill, inherited by shapes
        assertTrue(svg.getDefs().containsKey("dot"));
        // Only the group and the top-level circle are drawn; the circle inside defs is kept by its
        // id.
        assertEquals(2, svg.getChildren().size()); // defs are not drawn

        SvgElement.StyledGroup g = (SvgElement.StyledGroup) svg.getChildren().get(0);
        // Scale is applied before the translation, so x 4 becomes 4 × 2 + 2 = 10.
        assertEquals(2f * 4 + 2, g.getTransform().transformX(4, 0));
        assertSame(SvgElement.CURRENT_COLOR, g.getStyle().getStrokePaintRef());
        assertEquals(1.5f, g.getStyle().getStrokeWidth());
        // The fill in the style attribute turns off the fill that the group would otherwise
        // inherit.
        assertEquals(0, g.getStyle().getFillRgba()); // none
        // Only rx is given, so ry takes the same value, 1.
        assertEquals(1f, ((SvgElement.Rect) g.getChildren().get(0)).ry());
        // The second M starts a new subpath.
        assertEquals(2, ((SvgElement.Path) g.getChildren().get(1)).getSubpaths().size());
        // An opacity of 0.5 becomes 0x80 in the alpha byte on top of the red fill.
        assertEquals(0x80FF0000, ((SvgElement.Circle) svg.getChildren().get(1)).getStyle().getFillRgba());
    }

    @Test
    void refusesWhatTheSafetyCheckerOrTheParserRefuses() {
        // A script element fails the safety check, while an external entity, an unfinished element
        // and a non-svg root each make compile return null.
        assertNull(SvgCompiler.compile("<svg viewBox='0 0 1 1'><script>alert(1)</script></svg>"));
        assertNull(SvgCompiler.compile("<!DOCTYPE svg [<!ENTITY x SYSTEM 'file:///etc/passwd'>]><svg>&x;</svg>"));
        assertNull(SvgCompiler.compile("<svg viewBox='0 0 1 1'><rect"));
        assertNull(SvgCompiler.compile("<html/>"));
    }

    @Test
    void viewBoxIsFittedAndStrokesAndFillsBecomeTheirOps() {
        SvgElement.Svg svg = SvgCompiler.compile("""
                <svg viewBox="0 0 10 10"><rect width="10" height="10" fill="currentColor"/>
                <line x1="0" y1="5" x2="10" y2="5" stroke="#00ff00" stroke-width="2"/></svg>""");
        // a 10x10 view in a 40x20 box: scale 2, centred horizontally
        List<BundleFormat.DrawOp> ops = DisplayScale.toDrawOps(svg, 40, 20);
        assertEquals(2, ops.size());
        BundleFormat.FillOp fill = (BundleFormat.FillOp) ops.get(0);
        assertEquals(0xFFFFFFFF, fill.color()); // currentColor takes the tint
        // The first point's x is 10: 10 view units scale to 20, and centring them in 40 leaves 10
        // on each side.
        assertEquals(List.of(10f, 0f), List.of(fill.getGeometry().getContours().get(0).getPoints()[0],
                fill.getGeometry().getContours().get(0).getPoints()[1]));
        // The filled rect covers 20 × 20 = 400.
        assertEquals(400f, area(DisplayScale.triangles(fill)), 0.01f);
        BundleFormat.StrokeOp line = (BundleFormat.StrokeOp) ops.get(1);
        assertEquals(4f, line.getWidth()); // the stroke width scales with the view
        // The line, 20 long after scaling and stroked 4 wide, covers 80.
        assertEquals(80f, area(DisplayScale.triangles(line)), 0.01f);
    }

    @Test
    void arcFlagsMayRunIntoTheNextNumber() {
        // "1010" reads as large-arc flag 1, sweep flag 1 and x 10, so the relative arc ends 10 to
        // the right of (0, 5).
        SvgElement.Svg svg = SvgCompiler.compile("<svg viewBox='0 0 10 10'><path d='M0 5 a5 5 0 1010 0'/></svg>");
        assertNotNull(svg);
        float[] pts = ((SvgElement.Path) svg.getChildren().get(0)).getSubpaths().get(0).getPoints();
        assertEquals(List.of(10f, 5f), List.of(pts[pts.length - 2], pts[pts.length - 1]));
    }

    @Test
    void aClosedStrokeIsJoinedAtItsSeam() {
        SvgElement.Svg svg = SvgCompiler.compile("""
                <svg viewBox="0 0 10 10"><rect width="10" height="10" fill="none" stroke="#00ff00" stroke-width="2"/></svg>""");
        // The 10x10 box matches the 10x10 view, so the scale is 1.
        BundleFormat.StrokeOp rect = (BundleFormat.StrokeOp) DisplayScale.toDrawOps(svg, 10, 10).get(0);
        // four 10x2 sides and four 1x1 miter corners, the corner at the seam included
        assertEquals(84f, area(DisplayScale.triangles(rect)), 0.01f);
    }

    private static float area(float[] t) {
        float sum = 0;
        // Each triangle is six floats, the x and y of three vertices. Half the cross product of
        // two edges gives its area, and the absolute value makes the winding direction irrelevant.
        for (int i = 0; i + 5 < t.length; i += 6) {
            sum += Math.abs((t[i + 2] - t[i]) * (t[i + 5] - t[i + 1]) - (t[i + 4] - t[i]) * (t[i + 3] - t[i + 1])) / 2;
        }
        return sum;
    }
}
