/*
 * Checks how icons become vector programs. A stroke-only icon is stored as an int path program in
 * 1/64 units, together with its stroke width and ink bounds. Icon elements in a lowered layout
 * share that program and become VECTOR render commands. An icon mixing a filled rect with a stroke
 * is not registered, so lowering a layout that uses it fails.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IconTableBuilderTest {
    /**
     * loadManifest replaces the registry's icons, so the shipped set is reloaded for whatever runs
     * next.
     */
    @AfterEach
    void reloadShippedIcons() {
        IconRegistry.loadAll(Minecraft.getInstance().getResourceManager());
    }

    @Test
    void anIconLowersToItsStrokeProgramAndAMixedOneIsRefused() {
        IconRegistry.loadManifest("""
                {"schema": "manta-icons/2", "icons": ["check", "circle"],
                 "meta": [{"id": "manta:check", "sha256": "ab"}, {"id": "manta:circle", "sha256": "cd"}]}
                """, name -> name.equals("check")
                ? "<svg viewBox='0 0 24 24'><path d='M4 12 L20 12' fill='none' stroke='#fff' stroke-width='2'/></svg>"
                : "<svg viewBox='0 0 24 24'><rect width='4' height='4'/><path d='M4 12 L20 12' stroke='#fff'/></svg>");
        // one MOVE_TO and one LINE_TO in 1/64 units; the stroke's half width widens the ink
        assertArrayEquals(new int[] {1, 4 * 64, 12 * 64, 2, 20 * 64, 12 * 64}, IconRegistry.getPathOps("manta:check"));
        // A stroke-width of 2 is stored as 2 * 64 = 128.
        assertEquals(2 * 64, IconRegistry.getStrokeWidth("manta:check"));
        // The line runs from x 4 to 20 at y 12, and the half width of 1 widens it to (3, 11)-(21,
        // 13), stored as 192, 704, 1344, 832.
        assertArrayEquals(new int[] {3 * 64, 11 * 64, 21 * 64, 13 * 64}, IconRegistry.getInkBounds("manta:check"));

        // A bare id and a qualified id name the same icon at two sizes. They share one program
        // entry (opCount 1) but still give two VECTOR commands.
        var doc = UiLowering.parseTree(JsonParser.parseString("""
                {"children":[{"tag":"icon","icon":"check","w":24,"h":24},{"tag":"icon","icon":"manta:check","w":9,"h":9}]}
                """).getAsJsonObject());
        VectorProgramSectionEncoder.VectorProgramColumns program = UiLowering.vectorProgramTable(doc);
        assertEquals(1, program.opCount());
        assertArrayEquals(IconRegistry.getPathOps("manta:check"), program.word());
        assertEquals(List.of(RenderCommandEncoder.VECTOR, RenderCommandEncoder.VECTOR),
                java.util.Arrays.stream(RenderCommandBuilder.buildRenderCommands(doc.getRoot()).commandOpcode()).boxed().toList());

        // "circle" was refused at load, so lowering sees an unknown icon and throws with code
        // LOWER_UNKNOWN_ICON.
        UiLowering.LoweringException e = assertThrows(UiLowering.LoweringException.class, () -> UiLowering.bundleBytes(1,
                JsonParser.parseString("{\"children\":[{\"tag\":\"icon\",\"icon\":\"circle\"}]}").getAsJsonObject()));
        assertEquals("LOWER_UNKNOWN_ICON", e.code);
    }
}
