/*
 * Tests the layout validator, which checks a JSON layout against the schema, the compiler,
 * optional catalogs of bindings, i18n keys and icons, a screen policy and an accessibility policy.
 * Each issue has a code, a JSON pointer path, expected and actual text, a severity and a resource
 * id. validateAll also adds an UNVERIFIABLE entry for each axis whose catalog or policy is absent,
 * and defects leaves those entries out.
 */
package ralraren.mcss3.ir.compiler;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.api.ir.compiler.A11yPolicy;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class LayoutValidatorTest {

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** "CODE path" for every issue, sorted, so whole results compare in one assertion. */
    private static Set<String> codePaths(List<LayoutValidator.Issue> issues) {
        // The set drops duplicates, so two issues with the same code and path show up once; counts
        // need a separate check.
        return issues.stream().map(i -> i.code() + " " + i.path())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Codes only, sorted, for tests that care which rules fired and not where.
     */
    private static Set<String> codes(List<LayoutValidator.Issue> issues) {
        return issues.stream().map(LayoutValidator.Issue::code).collect(Collectors.toCollection(TreeSet::new));
    }

    private static LayoutValidator.Issue find(List<LayoutValidator.Issue> issues, String code, String path) {
        // Fails with the full list of code-path pairs, so a missing issue shows what was found
        // instead.
        return issues.stream().filter(i -> i.code().equals(code) && i.path().equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError(code + " at " + path + " not in " + codePaths(issues)));
    }

    private static ValidationContext context(boolean strict, A11yPolicy a11y, Set<String> glyphs, boolean rawLint) {
        // Positional arguments: the resource id and strictness, then five null arguments (among
        // them the binding, i18n and icon catalogs and the screen policy), then the accessibility
        // policy, the allowed glyph strings and the raw-colour lint switch.
        return new ValidationContext("ns:test", strict, null, null, null, null, null, a11y, glyphs, rawLint);
    }

    /**
     * Checks one layout three ways: with every catalog and policy supplied, under the bare
     * core-strict context, and with no layout at all.
     */
    @Test
    void cleanLayoutHasNoIssuesWhenEveryAxisIsSupplied() {
        JsonObject layout = parse("""
                {"x": 0, "y": 0, "w": 200, "h": 120, "bg": "@bg-panel", "children": [
                  {"tag": "span", "classes": ["title"], "text": "Settings", "x": 4, "y": 4, "w": "auto", "h": 10},
                  {"classes": ["close"], "clickable": true, "x": 170, "y": 2, "w": 24, "h": 24,
                   "children": [{"tag": "icon", "icon": "close", "x": 174, "y": 6, "size": 16}]},
                  {"tag": "flex", "direction": "row", "gap": 2, "x": 4, "y": 30, "w": 190, "h": 20,
                   "children": [{"tag": "span", "classes": ["hp"], "textKey": "hp", "flex": 1}]}
                ]}""");
        // The arguments are the binding hp, an empty i18n catalog, an icon catalog holding
        // manta:close, an empty set, a screen policy built from 320 and 240, WCAG AA, no allowed
        // glyphs and the raw lint switched on.
        ValidationContext full = new ValidationContext("ns:clean", true, Set.of("hp"), Set.of(),
                Set.of("manta:close"), Set.of(), ScreenPolicy.belugaExperience(320, 240),
                A11yPolicy.wcagAa(), Set.of(), true);
        assertEquals(List.of(), LayoutValidator.validateAll(layout, full));

        // Core-strict context: no defects, but every other axis the layout uses is flagged as unverifiable.
        List<LayoutValidator.Issue> core = LayoutValidator.validateAll(layout,
                ValidationContext.coreStrict("ns:clean").withIcons(Set.of("manta:close")));
        assertEquals(List.of(), LayoutValidator.defects(core));
        // The icon catalog is supplied, so no UNVERIFIABLE_ICON appears among these codes.
        assertEquals(Set.of("UNVERIFIABLE_A11Y", "UNVERIFIABLE_BINDING", "UNVERIFIABLE_SCREEN"),
                codes(core));
        assertTrue(core.stream().allMatch(LayoutValidator::isUnverifiable));

        // A null layout yields a single NO_LAYOUT issue at the empty root path.
        assertEquals(Set.of("NO_LAYOUT "), codePaths(LayoutValidator.validate(null)));
    }

    @Test
    void schemaDriftIsReportedWithPointerPaths() {
        // Each kind of drift is planted once: an unknown tag and unknown property names at the
        // root, and one bad attribute per child.
        JsonObject layout = parse("""
                {"tag": "panel", "colour": "#fff", "a/b": 1, "children": [
                  {"tag": "flex", "justify": "middle", "children": [{"flex": 1}]},
                  {"gap": 3, "flex": 2},
                  {"clickable": "yes", "bg": "#12345"}
                ]}""");
        List<LayoutValidator.Issue> issues = LayoutValidator.validate(layout, ValidationContext.coreStrict("ns:drift"));
        // The key a/b appears as a~1b because a JSON pointer escapes a slash as ~1; the flex child
        // nested under the flex node draws no issue.
        assertEquals(Set.of("UNKNOWN_TAG ", "UNKNOWN_PROPERTY /colour", "UNKNOWN_PROPERTY /a~1b",
                "BAD_ENUM_VALUE /children/0/justify",
                "PROPERTY_NOT_ALLOWED_ON_TAG /children/1/gap",
                "PROPERTY_NOT_ALLOWED_UNDER_PARENT /children/1/flex",
                "TYPE_MISMATCH /children/2/clickable", "BAD_COLOR /children/2/bg",
                "COMPILE_WARNING "), codePaths(issues));

        // A flex child under an unknown tag is judged against the raw (lower-cased) parent tag.
        assertEquals("panel", find(issues, "PROPERTY_NOT_ALLOWED_UNDER_PARENT", "/children/1/flex").actual());
        assertEquals("middle", find(issues, "BAD_ENUM_VALUE", "/children/0/justify").actual());
        LayoutValidator.Issue type = find(issues, "TYPE_MISMATCH", "/children/2/clickable");
        // expected names the schema kind, while actual pairs the JSON kind with the value.
        assertEquals("boolean", type.expected());
        assertEquals("string \"yes\"", type.actual());
        assertTrue(find(issues, "UNKNOWN_PROPERTY", "/colour").format()
                .startsWith("[UNKNOWN_PROPERTY] ns:drift /colour — unknown property 'colour'"));
        assertTrue(find(issues, "UNKNOWN_TAG", "").format().startsWith("[UNKNOWN_TAG] ns:drift (root) — "));
        // Unknown tag and unreadable colour both surface as compiler warnings.
        assertEquals(2, issues.stream().filter(i -> i.code().equals("COMPILE_WARNING")).count());
    }

    @Test
    void requiredAttributesAndSizes() {
        // Each child either misses a required attribute or breaks a size rule, except the vector
        // and the minH/maxH pair, which are expected to pass.
        JsonObject layout = parse("""
                {"children": [
                  {"tag": "icon", "size": 16},
                  {"tag": "repeat", "stride": 0},
                  {"tag": "vector", "d": "M0 0L4 4Z", "w": "auto", "h": 8},
                  {"w": "wide", "h": -5},
                  {"x": 10.5, "minW": 40, "maxW": 20},
                  {"minH": 40, "maxH": 0},
                  {"tag": "span"}
                ]}""");
        List<LayoutValidator.Issue> issues = LayoutValidator.validate(layout, ValidationContext.coreStrict(""));
        // A stride of 0 is reported as overlapping repeat instances, alongside the two missing
        // groups.
        assertEquals(Set.of("MISSING_REQUIRED /children/0", "MISSING_REQUIRED /children/1",
                "REPEAT_INSTANCES_OVERLAP /children/1",
                "TYPE_MISMATCH /children/3/w", "OUT_OF_RANGE /children/3/h",
                "TYPE_MISMATCH /children/4/x", "CROSS_FIELD_INVARIANT /children/4",
                "EMPTY_SPAN_NO_TEXT_SOURCE /children/6", "COMPILE_WARNING "), codePaths(issues));

        // expected lists the missing attribute names in brackets.
        assertEquals("[icon]", find(issues, "MISSING_REQUIRED", "/children/0").expected());
        // Each AND-group of the repeat rule is reported on its own.
        assertEquals(List.of("[countKey]", "[template]"), issues.stream()
                .filter(i -> i.code().equals("MISSING_REQUIRED") && i.path().equals("/children/1"))
                .map(LayoutValidator.Issue::expected).toList());
        assertEquals("integer or \"auto\"", find(issues, "TYPE_MISMATCH", "/children/3/w").expected());
        assertEquals("-5", find(issues, "OUT_OF_RANGE", "/children/3/h").actual());
        LayoutValidator.Issue fraction = find(issues, "TYPE_MISMATCH", "/children/4/x");
        assertEquals("integer", fraction.expected());
        assertEquals("number 10.5", fraction.actual());
        // The cross-field issue sits on the node rather than on an attribute, and actual names
        // both values.
        assertEquals("minW=40, maxW=20", find(issues, "CROSS_FIELD_INVARIANT", "/children/4").actual());
    }

    @Test
    void iconsAreCheckedAgainstTheCatalogOrFlaggedUnverifiable() {
        JsonObject layout = parse("""
                {"children": [
                  {"tag": "icon", "icon": "close"},
                  {"tag": "icon", "icon": "manta:close"},
                  {"tag": "icon", "icon": "other:star"},
                  {"tag": "icon", "icon": "star"},
                  {"tag": "icon", "icon": "other:close"}
                ]}""");
        ValidationContext withIcons = ValidationContext.coreStrict("ns:icons")
                .withIcons(Set.of("manta:close", "other:star"));
        // validateAll also reports UNVERIFIABLE_SCREEN here because coreStrict gives no screen
        // policy, so the filter below drops it.
        List<LayoutValidator.Issue> issues = LayoutValidator.validateAll(layout, withIcons);
        // Bare ids match their manta: form; other namespaces must match exactly.
        assertEquals(Set.of("UNKNOWN_ICON /children/3/icon", "UNKNOWN_ICON /children/4/icon"),
                codePaths(issues.stream().filter(i -> !i.code().equals("UNVERIFIABLE_SCREEN")).toList()));
        assertEquals("other:close", find(issues, "UNKNOWN_ICON", "/children/4/icon").actual());

        List<LayoutValidator.Issue> noCatalog = LayoutValidator.validateAll(layout, ValidationContext.coreStrict("ns:icons"));
        // With no catalog, icon checks collapse into one UNVERIFIABLE_ICON at the root path; it is
        // an ERROR under the strict core context yet still not a defect.
        LayoutValidator.Issue unverifiable = find(noCatalog, "UNVERIFIABLE_ICON", "");
        assertEquals(LayoutValidator.Severity.ERROR, unverifiable.severity());
        assertEquals("ns:icons", unverifiable.resource());
        assertFalse(LayoutValidator.defects(noCatalog).contains(unverifiable));
    }

    @Test
    void a11yRulesFollowThePolicy() {
        // ok and go draw no label issue, the first having an icon child and the second having
        // text, while tiny has neither.
        JsonObject layout = parse("""
                {"children": [
                  {"classes": ["tiny"], "clickable": true, "x": 0, "y": 0, "w": 10, "h": 30},
                  {"classes": ["ok"], "clickable": true, "x": 20, "y": 0, "w": 20, "h": 20,
                   "children": [{"tag": "icon", "icon": "close", "x": 22, "y": 2, "size": 16}]},
                  {"classes": ["go"], "clickable": true, "x": 50, "y": 0, "w": 40, "h": 24, "text": "Go"},
                  {"text": "dim", "color": "#777777", "bg": "#888888"},
                  {"text": "bright", "color": "#FFF", "bg": "#000000"}
                ]}""");
        List<LayoutValidator.Issue> aa = LayoutValidator.validate(layout,
                context(true, A11yPolicy.wcagAa(), Set.of(), false).withIcons(Set.of("close")));
        assertEquals(Set.of("TARGET_TOO_SMALL /children/0", "MISSING_NARRATION_LABEL /children/0",
                "LOW_CONTRAST /children/3"), codePaths(aa));
        // actual reads as width x height.
        assertEquals("10x30", find(aa, "TARGET_TOO_SMALL", "/children/0").actual());
        LayoutValidator.Issue contrast = find(aa, "LOW_CONTRAST", "/children/3");
        assertEquals(">= 4.5", contrast.expected());
        // Contrast is reported to two decimals: #777777 text on #888888 gives 1.26, below the
        // expected 4.5.
        assertEquals("1.26", contrast.actual());

        // A size-only policy skips label and contrast; the threshold comes from the policy.
        List<LayoutValidator.Issue> sizeOnly = LayoutValidator.validate(layout,
                context(true, A11yPolicy.targetOnly(24), Set.of(), false).withIcons(Set.of("close")));
        // With a threshold of 24, ok at 20x20 now fails too, while go at 40x24 passes, so the
        // minimum is inclusive.
        assertEquals(Set.of("TARGET_TOO_SMALL /children/0", "TARGET_TOO_SMALL /children/1"), codePaths(sizeOnly));

        // Without a policy nothing is checked, and validateAll says so.
        List<LayoutValidator.Issue> none = LayoutValidator.validateAll(layout,
                ValidationContext.coreStrict("").withIcons(Set.of("close")));
        assertEquals(Set.of("UNVERIFIABLE_A11Y", "UNVERIFIABLE_SCREEN"), codes(none));
    }

    @Test
    void strictOnlyChecksAndSeverityDependOnStrictness() {
        JsonObject layout = parse("""
                {"bg": "#1A1A25", "color": "@nope", "children": [
                  {"tag": "tab", "label": "× Close"},
                  {"tag": "span", "text": "<svg onload=x>"},
                  {"clickable": true, "x": 0, "y": 0, "w": 30, "h": 30, "text": "Go"},
                  {"x": "3"}
                ]}""");
        // Strict with the raw lint on: the raw hex bg equal to a token, the unknown token, the
        // control glyph in a tab label, markup-like text, a clickable with no classes to route by
        // and a string x each trip a rule.
        List<LayoutValidator.Issue> strict = LayoutValidator.validate(layout, context(true, null, Set.of(), true));
        assertEquals(Set.of("RAW_COLOR_TOKEN", "UNKNOWN_TOKEN", "RAW_CONTROL_GLYPH", "UNSAFE_DYNAMIC_MARKUP",
                "UNROUTABLE_CLICKABLE", "TYPE_MISMATCH", "COMPILE_WARNING"), codes(strict));
        find(strict, "RAW_CONTROL_GLYPH", "/children/0/label");
        // actual carries a readable message that starts with the JSON path of the offending
        // attribute.
        assertEquals("$.bg: raw '#1A1A25' equals @bg-panel (use the token)",
                find(strict, "RAW_COLOR_TOKEN", "").actual());
        assertEquals("$.color: unknown token '@nope'", find(strict, "UNKNOWN_TOKEN", "").actual());
        find(strict, "UNSAFE_DYNAMIC_MARKUP", "/children/1/text");
        find(strict, "UNROUTABLE_CLICKABLE", "/children/2");

        // An allowed glyph and the raw-colour lint switched off silence just those two rules.
        List<LayoutValidator.Issue> relaxed = LayoutValidator.validate(layout,
                context(true, null, Set.of("× Close"), false));
        assertEquals(Set.of("UNKNOWN_TOKEN", "UNSAFE_DYNAMIC_MARKUP", "UNROUTABLE_CLICKABLE", "TYPE_MISMATCH",
                "COMPILE_WARNING"), codes(relaxed));

        // Lenient: only the always-on checks remain, and defects stay ERROR.
        List<LayoutValidator.Issue> lenient = LayoutValidator.validate(layout, context(false, null, Set.of(), true));
        assertEquals(Set.of("TYPE_MISMATCH", "COMPILE_WARNING"), codes(lenient));
        assertTrue(lenient.stream().allMatch(i -> i.severity() == LayoutValidator.Severity.ERROR));

        // "Could not verify" is an ERROR when strict and a WARNING when lenient.
        assertEquals(LayoutValidator.Severity.WARNING, find(LayoutValidator.validateAll(layout,
                context(false, null, Set.of(), false)), "UNVERIFIABLE_A11Y", "").severity());
        assertEquals(LayoutValidator.Severity.ERROR, find(LayoutValidator.validateAll(layout,
                context(true, null, Set.of(), false)), "UNVERIFIABLE_A11Y", "").severity());
    }

    @Test
    void bindingAndI18nKeysResolveAgainstTheirCatalogs() {
        JsonObject layout = parse("""
                {"classes": ["root"], "textKey": "hp", "visibleKey": "mana", "children": [
                  {"tag": "span", "translatableKey": "menu.title"},
                  {"tag": "repeat", "countKey": "rows", "stride": 10,
                   "template": {"classes": ["row"], "textKey": "row.name"}}
                ]}""");
        // Reported regardless of strictness; i18n is left alone without its catalog.
        ValidationContext bindingsOnly = new ValidationContext("ns:b", false, Set.of("hp", "rows"), null,
                null, null, null, null, Set.of(), false);
        // hp and rows are known, so mana and the template's row.name are unresolved; keys inside a
        // repeat template are reported with their full path.
        List<LayoutValidator.Issue> issues = LayoutValidator.validateBindings(layout, bindingsOnly);
        assertEquals(Set.of("UNRESOLVED_BINDING /visibleKey", "UNRESOLVED_BINDING /children/1/template/textKey"),
                codePaths(issues));
        assertEquals("mana", find(issues, "UNRESOLVED_BINDING", "/visibleKey").actual());

        ValidationContext withI18n = new ValidationContext("ns:b", true, Set.of("hp", "rows", "mana", "row.name"),
                Set.of("menu.other"), null, null, null, null, Set.of(), false);
        assertEquals(Set.of("UNRESOLVED_I18N /children/0/translatableKey"),
                codePaths(LayoutValidator.validateBindings(layout, withI18n)));

        ValidationContext core = ValidationContext.coreStrict("ns:b");
        // With no catalogs, validateBindings stays silent; only validateAll says that both axes
        // went unchecked.
        assertEquals(List.of(), LayoutValidator.validateBindings(layout, core));
        assertTrue(codes(LayoutValidator.validateAll(layout, core))
                .containsAll(Set.of("UNVERIFIABLE_BINDING", "UNVERIFIABLE_I18N")));
    }
}
