/*
 * Checks that findRawColors walks a layout's own keys, its children array and its template object.
 * It reports a path for each raw colour that equals a design token and for each unknown @ token.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.util.List;
import org.junit.jupiter.api.Test;

class DesignTokensTest {

    @Test
    void rawColorsEqualToATokenAndUnknownTokensAreReportedAcrossChildrenAndTemplates() {
        List<String> found = DesignTokens.findRawColors(JsonParser.parseString("""
                {"bg": "#1A1A2E", "color": "@text-primary",
                 "children": [{"color": "rgb(79, 195, 247)"}, {"borderColor": "@nope"}, {"color": "#123456"}],
                 "template": {"hoverBg": "rgba(79, 195, 247, 100%)"}}
                """).getAsJsonObject());
        // "#123456" matches no token and the known "@text-primary" is fine, so neither is
        // reported. rgb and rgba with 100% alpha both count as @accent.
        assertEquals(List.of(
                "$.bg: raw '#1A1A2E' equals @bg-primary (use the token)",
                "$.children[0].color: raw 'rgb(79, 195, 247)' equals @accent (use the token)",
                "$.children[1].borderColor: unknown token '@nope'",
                "$.template.hoverBg: raw 'rgba(79, 195, 247, 100%)' equals @accent (use the token)"), found);
    }
}
