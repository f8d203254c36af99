/*
 * Tests the compiler that turns a JSON layout tree into IR nodes, returning the root along with
 * warnings for whatever it could not honour.
 */
package ralraren.mcss3.ir.compiler;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.ixleria.internal.BlockKind;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.ValueSource;
import java.util.List;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.ir.IrNode;

class JsonToIrCompilerTest {

    /**
     * Parses the text with Gson and compiles its top-level object.
     */
    private static JsonToIrCompiler.CompileResult compile(String json) {
        return JsonToIrCompiler.compile(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void smallTreeCompilesToTheIrTheRendererReads() {
        JsonToIrCompiler.CompileResult r = compile("""
                {"classes": ["panel"], "x": 10, "y": 20, "w": 200, "h": "auto", "bg": "@bg-panel",
                 "borderColor": "rgb(255, 0, 0)", "borderRadius": 4, "dynamicW": "{{panelWidth}}",
                 "children": [
                   {"tag": "col", "gap": 2, "justify": "space-between", "align": "stretch", "children": [
                     {"tag": "span", "text": "hi", "fontWeight": "bold", "textAlign": "center", "flex": 1},
                     {"tag": "span", "textKey": "status", "translatableKey": "ignored"}]},
                   {"tag": "repeat", "countKey": "rows", "stride": 12, "template": {"tag": "icon", "icon": "manta:check", "size": 8}},
                   {"tag": "vector", "d": "M0 0L4 4Z", "fillRule": "evenodd"},
                   {"tag": "scroll", "areaH": 300}]}
                """);
        assertEquals(List.of(), r.warnings());
        IrNode root = r.root();
        assertEquals(List.of("panel"), root.classes);
        assertEquals(10, root.box.baseX());
        assertTrue(root.autoH);
        // dynamicW compiles into the box's maximum width as a binding, not a literal.
        assertEquals("panelWidth", root.box.maxW().getKey()); // the w binding
        // Colour tokens and rgb() strings both end up as ARGB ints with full alpha.
        assertEquals(0xFF1A1A25, root.style.bgArgb());
        assertEquals(0xFFFF0000, root.style.borderColorArgb());

        IrNode col = root.children.get(0);
        assertEquals(BlockKind.FLEX, col.tag);
        // The compiled direction, justify and align codes are compared as plain ints.
        assertEquals(List.of(1, 3, 3), List.of(col.flexDirection, col.flexJustify, col.flexAlign));
        IrNode hi = col.children.get(0);
        assertEquals(new ValueSource.Literal("hi"), hi.text);
        assertTrue(hi.style.fontBold());
        assertEquals(ButtonStyle.TextAlign.CENTER, hi.style.textAlign());
        assertEquals(1, hi.flexWeight);
        // textKey gives a bound text source, and the sibling translatableKey does not replace it.
        assertEquals("status", ((ValueSource.Bound) col.children.get(1).text).binding().key());

        IrNode repeat = root.children.get(1);
        assertEquals("rows", repeat.repeatCountBinding.key());
        // The repeat's template becomes its first child, and the icon's size fills the box width.
        IrNode icon = repeat.children.get(0);
        assertEquals("manta:check", icon.iconId);
        assertEquals(8, icon.box.w());
        assertTrue(root.children.get(2).vectorEvenOdd);
        assertTrue(root.children.get(3).scrollbar); // on unless turned off
    }

    @Test
    void whatCannotBeHonouredIsDroppedWithAWarning() {
        JsonToIrCompiler.CompileResult r = compile("""
                {"tag": "marquee", "bg": "@nope", "color": "#12", "w": "wide",
                 "children": [{"tag": "repeat", "count": 3}]}
                """);
        // An unknown tag falls back to DIV, an unknown token to colour 0 and an unparsable width
        // to 0, each raising a warning instead of failing the compile.
        assertEquals(BlockKind.DIV, r.root().tag);
        assertEquals(0, r.root().style.bgArgb());
        assertEquals(0, r.root().box.w());
        assertEquals(5, r.warnings().size(), r.warnings().toString());
        // Each warning carries the JSON pointer of its node; the child's warning comes after the
        // root's own.
        assertTrue(r.warnings().get(4).startsWith("/children/0: a static repeat count"));
    }
}
