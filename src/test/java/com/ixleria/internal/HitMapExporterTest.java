/*
 * Builds a layout's event graph through LayoutCache and exports its clickable nodes to JSON with
 * HitMapExporter. The test checks the clickable count, the entry order and sizes, and that a
 * repeat template's clickable is flagged.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** /manta debug hitmap: the clickable nodes of a layout's event graph. */
class HitMapExporterTest {

    @Test
    void listsEachClickableOnceWithRepeatTemplatesMarked() {
        JsonObject layout = JsonParser.parseString("""
                {"w": 100, "h": 80, "children": [
                  {"x": 5, "y": 5, "w": 40, "h": 10, "clickable": true, "classes": ["ok"]},
                  {"x": 50, "y": 5, "w": 40, "h": 10, "text": "label"},
                  {"x": 5, "y": 20, "w": 90, "h": 50, "clickable": true, "classes": ["panel"], "children": [
                    {"tag": "repeat", "x": 5, "y": 20, "w": 90, "h": 50, "countKey": "rows", "stride": 10,
                     "template": {"x": 10, "y": 22, "w": 80, "h": 8, "clickable": true, "classes": ["row"]}}
                  ]}
                ]}""").getAsJsonObject();

        // LayoutCache.getEntry supplies the compiled entry whose event graph feeds the exporter.
        JsonObject map = HitMapExporter.toJson(LayoutCache.getEntry(layout).getEventGraph());

        // Counts ok, panel and the row template once, even though the repeat stands for many rows.
        // The text-only label is not clickable.
        assertEquals(3, map.get("clickableCount").getAsInt());
        JsonArray clickables = map.getAsJsonArray("clickables");
        // Entries follow document order: ok, then panel, then the row nested inside panel.
        JsonObject ok = clickables.get(0).getAsJsonObject();
        assertEquals("ok", ok.getAsJsonArray("classes").get(0).getAsString());
        assertEquals(40, ok.get("w").getAsInt());
        // Ordinary nodes omit the repeat key entirely rather than writing false.
        assertFalse(ok.has("repeat"));
        JsonObject row = clickables.get(2).getAsJsonObject();
        assertEquals("row", row.getAsJsonArray("classes").get(0).getAsString());
        assertTrue(row.get("repeat").getAsBoolean());
    }
}
