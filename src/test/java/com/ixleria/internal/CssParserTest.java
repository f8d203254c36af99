/*
 * Parses CSS text with CssParser and inspects the resulting rules, partly through reflection,
 * covering selector combinators and simple parts, attribute operators, typed and case-folded
 * declarations, recovery from malformed input, at-rules (@import, @media, @keyframes, @font-face)
 * and @template inheritance applied with @apply. Each test parses its own string, so the tests
 * share no state.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CssParserTest {

    // Rule, ComplexSelector and CompoundSelector expose no accessors, so fields are read reflectively.
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        // Any reflective failure becomes an AssertionError, so a renamed field fails the test at
        // once.
        try {
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> selectors(Rule r) {
        List<ComplexSelector> s = field(r, "selectors");
        // Each ComplexSelector is compared through its toString form.
        return s.stream().map(Object::toString).toList();
    }

    private static Map<String, Declaration> decls(Rule r) {
        return field(r, "declarations");
    }

    @Test
    void selectorsKeepCombinatorsAndSimpleParts() {
        Rule r = CssParser.parse("div > p + a ~ b c, *.x#id:hover::before,a:not(.b) {}").getRules().get(0);
        // Parts print in a fixed order (type, id, classes, pseudo-classes, pseudo-element), so
        // "*.x#id" comes back as "*#id.x", and spaces around combinators are normalized.
        assertEquals(List.of("div > p + a ~ b c", "*#id.x:hover::before", "a:not(.b)"), selectors(r));

        r = CssParser.parse("[data-x][type=\"t\"][lang|=en][class~=a][href^=h][href$='.png'][t*=x] {}").getRules().get(0);
        List<ComplexSelector> complex = field(r, "selectors");
        List<CompoundSelector> parts = field(complex.get(0), "parts");
        List<AttributeSelector> attrs = field(parts.get(0), "attributes");
        // Each attribute form maps to one operator; a bare [data-x] is EXISTS with a null value,
        // and the quotes around values are removed.
        assertEquals("[data-x EXISTS null, type EQUALS t, lang DASH_MATCH en, class INCLUDES a, href PREFIX h,"
                + " href SUFFIX .png, t SUBSTRING x]", attrs.stream()
                .map(a -> a.attribute() + " " + a.operator() + " " + a.value()).toList().toString());
    }

    @Test
    void aFunctionInsideAPseudoClassKeepsItsParentheses() {
        Rule r = CssParser.parse("a:not(:is(.b)) > c {}").getRules().get(0);
        // A nested function keeps its own parentheses and the combinator after it is still read.
        assertEquals(List.of("a:not(:is(.b)) > c"), selectors(r));
    }

    @Test
    void declarationsAreTypedAndTheLastOneWins() {
        Map<String, Declaration> d = decls(CssParser.parse("a { Color: red; COLOR: #FFF !important; margin: 1px 2em;"
                + " width: AUTO; display: flex; bg: url(x.png); fg: rgb(300, -5, 10); hs: hsl(120, 100%, 50%);"
                + " empty: ; }").getRules().get(0));
        // Names are lower-cased, the repeated color keeps the place of its first occurrence, and
        // "empty: ;" produces no entry.
        assertEquals(List.of("color", "margin", "width", "display", "bg", "fg", "hs"), List.copyOf(d.keySet()));
        assertTrue(d.get("color").important());
        // The later COLOR wins, with the value white and the important flag set.
        assertEquals(CssValue.fromColor(RgbaColor.WHITE), d.get("color").value());
        assertFalse(d.get("margin").important());
        assertEquals(CssValue.ValueType.LIST, d.get("margin").value().getType());
        // Lengths print as floats with their unit.
        assertEquals("[1.0px, 2.0em]", d.get("margin").value().toString());
        assertEquals(CssValue.ValueType.AUTO, d.get("width").value().getType());
        assertEquals(CssValue.fromKeyword("flex"), d.get("display").value());
        assertEquals(CssValue.fromUrl("x.png"), d.get("bg").value());
        assertEquals("#ff000a", d.get("fg").value().toString()); // channels clamped to 0..255
        // hsl(120, 100%, 50%) comes out as pure green.
        assertEquals("#00ff00", d.get("hs").value().toString());
    }

    @Test
    void malformedInputIsSkippedUpToTheNextRule() {
        List<Rule> rules = CssParser.parse("{ color: red } 123 { x: y } p { color: blue } q { ; : w : 1 } r { top: 2")
                .getRules();
        // The block with no selector and the rule starting with "123" are skipped; only p, q and r
        // remain.
        assertEquals(3, rules.size());
        assertEquals(List.of("p"), selectors(rules.get(0)));
        // In q the stray ";" and leading ":" are skipped and "w : 1" is still read.
        assertEquals(1f, decls(rules.get(1)).get("w").value().getNumericValue());
        assertEquals(2f, decls(rules.get(2)).get("top").value().getNumericValue()); // unclosed at EOF
    }

    @Test
    void atRulesMediaKeyframesAndStatements() {
        Stylesheet s = CssParser.parse("@import url(a.css); @media screen and (min-width: 100px) { a { x: 1 } b { } }"
                + " @keyframes fade { from { opacity: 0 } 50% { opacity: .5 } to { opacity: 1 } }"
                + " @font-face { src: x; } p { }");
        // @import and @font-face produce no plain rules, and rules inside @media go to
        // getMediaRules, so p is the only plain rule.
        assertEquals(List.of("p"), selectors(s.getRules().get(0)));
        assertEquals(1, s.getRules().size());
        assertEquals("screen and (min-width: 100px)", s.getMediaRules().get(0).query());
        assertEquals(2, s.getMediaRules().get(0).rules().size());
        Stylesheet.KeyframesRule kf = s.getKeyframesRules().get(0);
        assertEquals("fade", kf.name());
        // from and to become 0 and 100 percent.
        assertEquals(List.of(0f, 50f, 100f), kf.steps().stream().map(Stylesheet.KeyframeStep::percentage).toList());
        assertEquals(0.5f, kf.steps().get(1).declarations().get("opacity").value().getNumericValue());
    }

    @Test
    void templatesApplyWithInheritanceAndSurviveCycles() {
        List<Rule> rules = CssParser.parse("@template base { color: red; padding: 1px }"
                + " @template btn extends base { color: blue }"
                + " @template loopA extends loopB { a: 1 } @template loopB extends loopA { b: 2 }"
                + " .x { margin: 0; @apply btn, missing; } .y { @apply loopA }").getRules();
        Map<String, Declaration> x = decls(rules.get(0));
        // Applied declarations follow the rule's own, padding is inherited from base, and the
        // unknown template "missing" adds nothing.
        assertEquals(List.of("margin", "color", "padding"), List.copyOf(x.keySet()));
        assertEquals(CssValue.fromKeyword("blue"), x.get("color").value()); // child overrides parent
        // The loopA/loopB cycle ends rather than recursing: loopB's b comes first, then loopA's
        // own a.
        assertEquals(List.of("b", "a"), List.copyOf(decls(rules.get(1)).keySet()));
    }
}
