/*
 * Checks that JsonPatchFixer.suggestFixes turns LayoutValidator issues into JSON Patch operations.
 * An unknown property becomes a "move" to the closest known name, or a "remove" if none is close
 * enough. A fractional number where an integer is expected becomes a "replace" truncated toward
 * zero. Other codes, and pointers that no longer resolve, give no fix. fixesFor keys fixes by path
 * through toMap, which would throw if two fixes shared a path.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.ir.compiler.LayoutValidator;
import ralraren.mcss3.ir.compiler.ValidationContext;

class JsonPatchFixerTest {

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Validate strictly, as the chat command does, and suggest fixes; keyed by issue path. */
    private static Map<String, JsonPatchFixer.Fix> fixesFor(JsonObject layout) {
        // Strict validation in namespace "ns:fix" flags unknown keys that a lenient pass might
        // accept.
        List<LayoutValidator.Issue> issues = LayoutValidator.validate(layout, ValidationContext.coreStrict("ns:fix"));
        return JsonPatchFixer.suggestFixes(layout, issues).stream()
                .collect(Collectors.toMap(JsonPatchFixer.Fix::path, f -> f));
    }

    @Test
    void unknownPropertyIsRenamedToTheClosestNameOrRemoved() {
        JsonObject layout = parse("""
                {"colour": "#fff", "children": [{"txet": "hi", "clikable": true, "zzzzzzzz": 1}]}""");
        Map<String, JsonPatchFixer.Fix> fixes = fixesFor(layout);
        // The four fixes are one per unknown key: colour, txet, clikable and zzzzzzzz.
        assertEquals(4, fixes.size());

        assertEquals(parse("{\"op\":\"move\",\"from\":\"/colour\",\"path\":\"/color\"}"), fixes.get("/colour").patch());
        assertEquals(parse("{\"op\":\"move\",\"from\":\"/children/0/txet\",\"path\":\"/children/0/text\"}"),
                fixes.get("/children/0/txet").patch());
        // "clikable" is one insertion away from "clickable".
        assertEquals("/children/0/clickable",
                fixes.get("/children/0/clikable").patch().get("path").getAsString());
        assertTrue(fixes.get("/colour").reason().contains("'color'"));

        // Nothing within the rename distance: suggest dropping the key instead.
        JsonPatchFixer.Fix remove = fixes.get("/children/0/zzzzzzzz");
        // A removal keeps the issue's UNKNOWN_PROPERTY code.
        assertEquals("UNKNOWN_PROPERTY", remove.code());
        assertEquals(parse("{\"op\":\"remove\",\"path\":\"/children/0/zzzzzzzz\"}"), remove.patch());
    }

    @Test
    void fractionalIntegerIsTruncatedTowardZero() {
        JsonObject layout = parse("""
                {"x": 3.7, "y": -2.5, "w": 12.5, "h": "ten", "fontScale": 1.5, "clickable": "yes"}""");
        Map<String, JsonPatchFixer.Fix> fixes = fixesFor(layout);
        // h (a string) and clickable (boolean expected) are type mismatches with no numeric fix.
        assertEquals(List.of("/w", "/x", "/y"), fixes.keySet().stream().sorted().toList());
        // Truncation goes toward zero: 3.7 gives 3, -2.5 gives -2 rather than -3, and 12.5 gives
        // 12. fontScale 1.5 gets no fix at all.
        assertEquals(parse("{\"op\":\"replace\",\"path\":\"/x\",\"value\":3}"), fixes.get("/x").patch());
        assertEquals(-2, fixes.get("/y").patch().get("value").getAsLong());
        assertEquals(12, fixes.get("/w").patch().get("value").getAsLong());
        assertEquals("TYPE_MISMATCH", fixes.get("/w").code());
    }

    @Test
    void unhandledCodesAndDanglingPointersGetNoFix() {
        JsonObject layout = parse("""
                {"tag": "repeat", "stride": -4, "children": [{"tag": "flex", "justify": "middle"}]}""");
        // The negative stride and the "middle" justify value raise issues, but none has a code the
        // fixer handles, so the list is empty.
        List<LayoutValidator.Issue> issues = LayoutValidator.validate(layout, ValidationContext.coreStrict(""));
        assertFalse(issues.isEmpty());
        assertEquals(List.of(), JsonPatchFixer.suggestFixes(layout, issues));

        // A type mismatch whose pointer no longer resolves is skipped, not guessed.
        LayoutValidator.Issue stale = new LayoutValidator.Issue("TYPE_MISMATCH", "", "/children/5/x", "", "integer",
                "number 1.5", LayoutValidator.Severity.ERROR);
        assertEquals(List.of(), JsonPatchFixer.suggestFixes(layout, List.of(stale)));
        // A null layout also gives an empty list rather than an exception.
        assertEquals(List.of(), JsonPatchFixer.suggestFixes(null, List.of(stale)));
    }
}
