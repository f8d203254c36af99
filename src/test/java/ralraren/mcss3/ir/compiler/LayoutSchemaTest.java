/*
 * Tests the attribute schema for layouts and its export as a JSON Schema. It covers the required
 * attribute groups per tag, tag restrictions, value kinds and conditional rules.
 */
package ralraren.mcss3.ir.compiler;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LayoutSchemaTest {

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    @Test
    void requiredAttributesAndTagRestrictions() {
        // The tag is given by its upper-case name, and repeat has two groups that are each
        // required on their own; null gives no groups.
        assertEquals(List.of(Set.of("countKey"), Set.of("template")), LayoutSchema.requiredFor("REPEAT"));
        assertEquals(List.of(), LayoutSchema.requiredFor(null));
        assertEquals(LayoutSchema.attributes().size(), LayoutSchema.names().size()); // no duplicate names
        // Every tag an attribute is limited to, whether on its own node or on its parent, must be
        // a known tag.
        for (LayoutSchema.Attr a : LayoutSchema.attributes()) {
            assertTrue(LayoutSchema.KNOWN_TAGS.containsAll(a.onTags()), a.name());
            assertTrue(LayoutSchema.KNOWN_TAGS.containsAll(a.underTags()), a.name());
        }
    }

    @Test
    void jsonSchemaMapsKindsAndTagRules() {
        JsonObject node = LayoutSchema.toJsonSchema().getAsJsonObject("$defs").getAsJsonObject("node");
        // With additionalProperties false, any name outside the schema fails, and the property
        // keys must equal names() exactly.
        assertFalse(node.get("additionalProperties").getAsBoolean());
        JsonObject props = node.getAsJsonObject("properties");
        assertEquals(LayoutSchema.names(), props.keySet());
        assertEquals("integer", props.getAsJsonObject("x").get("type").getAsString());
        assertEquals(json("[{\"type\":\"integer\"},{\"type\":\"string\",\"enum\":[\"auto\"]}]"),
                props.getAsJsonObject("w").get("anyOf"));
        assertEquals(json("{\"$ref\":\"#/$defs/node\"}"), props.getAsJsonObject("children").get("items"));
        assertEquals(json("[\"contain\",\"cover\"]"), props.getAsJsonObject("imageFit").get("enum"));
        // Binding keys and parent restrictions show only as suffixes on the description, with the
        // tag list in alphabetical order.
        assertTrue(props.getAsJsonObject("bgKey").get("description").getAsString().endsWith(" [binding key]"));
        assertTrue(props.getAsJsonObject("flex").get("description").getAsString()
                .endsWith(" [only under: col, column, flex, row]"));

        JsonElement canvasThen = null;
        JsonElement repeatThen = null;
        // Scans the allOf rules for the if-clause keyed on canvasKey and the one keyed on tag
        // repeat, keeping each one's then-part.
        for (JsonElement rule : node.getAsJsonArray("allOf")) {
            JsonObject cond = rule.getAsJsonObject().getAsJsonObject("if");
            if (json("[\"canvasKey\"]").equals(cond.get("required"))) canvasThen = rule.getAsJsonObject().get("then");
            if (json("{\"tag\":{\"const\":\"repeat\"}}").equals(cond.get("properties"))) {
                repeatThen = rule.getAsJsonObject().get("then");
            }
        }
        // an attribute restricted to tags requires one of those tags
        assertEquals(json("{\"properties\":{\"tag\":{\"enum\":[\"canvas\"]}},\"required\":[\"tag\"]}"), canvasThen);
        // The repeat rule turns each required group into its own required clause inside allOf.
        assertEquals(json("{\"allOf\":[{\"required\":[\"countKey\"]},{\"required\":[\"template\"]}]}"), repeatThen);
    }
}
