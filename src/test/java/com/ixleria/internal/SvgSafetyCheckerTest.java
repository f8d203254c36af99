/*
 * Checks the issue codes the safety checker reports. codes() reduces a result to its codes in
 * report order, and svg() wraps a body in a namespaced 16x16 root.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SvgSafetyCheckerTest {
    private static List<String> codes(String svg) {
        return SvgSafetyChecker.validate(svg).stream().map(SvgSafetyChecker.SvgIssue::code).toList();
    }

    private static String svg(String body) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 16 16\">" + body + "</svg>";
    }

    @Test
    void acceptsASafeIconAndRejectsEmptyOrMalformedSources() {
        assertEquals(List.of(), codes(svg("<g fill=\"#fff\"><path d=\"M0 0L16 16Z\"/><circle r=\"2\"/></g>")));
        // A blank source gives EMPTY; unbalanced tags, or a DTD that declares any entity, give
        // PARSE_ERROR.
        assertEquals(List.of("EMPTY"), codes("  "));
        assertEquals(List.of("PARSE_ERROR"), codes("<svg><g></svg>"));
        assertEquals(List.of("PARSE_ERROR"), codes("<!DOCTYPE svg [<!ENTITY x \"y\">]><svg>&x;</svg>"));
    }

    @Test
    void reportsEachUnsafeElementAndAttribute() {
        // Each offending element gets one code, in document order; <blink> is unknown and falls
        // under UNSUPPORTED_ELEMENT.
        assertEquals(List.of("SCRIPT", "ANIMATION", "RASTER", "FONT_DEPENDENCY", "UNSUPPORTED_MASK", "UNSUPPORTED_ELEMENT"),
                codes(svg("<script/><animate/><image/><text>a</text><mask/><blink/>")));
        // Attributes are checked as well. The javascript URL is caught despite its leading space
        // and mixed case, a data: image counts as RASTER, and both the remote href and the remote
        // url() fill count as EXTERNAL_RESOURCE.
        assertEquals(List.of("EVENT_HANDLER", "SCRIPT_URL", "RASTER", "UNSUPPORTED_MASK", "FONT_DEPENDENCY",
                        "EXTERNAL_RESOURCE", "EXTERNAL_RESOURCE"),
                codes(svg("<rect onload=\"x()\"/><use href=\" JavaScript:alert(1)\"/>"
                        + "<use href=\"data:image/png;base64,AA\"/><g mask=\"url(#m)\"/><g font-family=\"Arial\"/>"
                        + "<use href=\"https://x.test/a.svg\"/><g fill=\"url('http://x.test/p')\"/>")));
    }

    @Test
    void limitsTheTotalPathPointBudget() {
        // a path point is counted as two numbers
        String under = "M" + "1 ".repeat(2 * SvgSafetyChecker.MAX_POINTS);
        // The budget spans all paths: exactly MAX_POINTS points pass, and one more point in a
        // second path goes over it.
        assertEquals(List.of(), codes(svg("<path d=\"" + under + "\"/>")));
        assertEquals(List.of("TOO_MANY_POINTS"), codes(svg("<path d=\"" + under + "\"/><path d=\"M1 2\"/>")));
    }
}
