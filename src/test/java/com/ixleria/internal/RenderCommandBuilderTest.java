/*
 * Checks that buildRenderCommands gives each layout node its commands in block paint order and
 * records, per command, its opcode, material slot and operand, and per node its clip id.
 * DocumentLowerer's material arrays are read for the same tree, indexed by node in depth-first
 * order from the root at 0.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class RenderCommandBuilderTest {
    @Test
    void eachNodeGetsItsCommandsInBlockPaintOrderWithItsMaterialAndClip() {
        var root = JsonParser.parseString("""
                {"w":100,"h":100,"children":[
                  {"w":8,"h":8,"bg":"#ff000080","borderColor":"red","borderWidth":1,"text":"Go","textAlign":"center",
                   "fontWeight":"bold","bgImage":"manta:textures/exact/test-pattern.png"},
                  {"w":8,"h":8,"bg":"#0000ff","borderRadius":3},
                  {"tag":"scroll","x":0,"y":40,"w":100,"h":30,"children":[{"isSlot":true,"w":10,"h":10,"translatableKey":"k"}]}]}
                """).getAsJsonObject();
        // Nodes are numbered depth-first: root 0, the two boxes 1 and 2, the scroll 3, its slot
        // child 4.
        RenderCommandEncoder.RenderCommand rc = RenderCommandBuilder.buildRenderCommands(root);
        // node 0 paints nothing; node 1: box, background image, text; node 2: a rounded box;
        // node 3: the scroll's own nothing; node 4: slot overlay, then its text, inside the scroll's clip
        assertArrayEquals(new int[] {0, 3, 1, 0, 2}, rc.commandCount());
        assertArrayEquals(new int[] {RenderCommandEncoder.RECT, RenderCommandEncoder.IMAGE, RenderCommandEncoder.TEXT_RUN,
                RenderCommandEncoder.ROUNDED_RECT, RenderCommandEncoder.SLOT_OVERLAY, RenderCommandEncoder.TEXT_RUN},
                rc.commandOpcode());
        // Each command's material slot here matches the number of the node that emitted it.
        assertArrayEquals(new int[] {1, 1, 1, 2, 4, 4}, rc.materialSlot());
        assertArrayEquals(new int[] {0, 0, 1, 0, 0, 2}, rc.commandOperand());
        // Only node 4 is under a clip, the scroll's clip 1; the rest have 0.
        assertArrayEquals(new int[] {0, 0, 0, 0, 1}, rc.clipId());

        MaterialEncoder.Material m = DocumentLowerer.lower(root).material();
        // "#ff000080" is read as RRGGBBAA and stored as ARGB 0x80FF0000; "red" becomes opaque
        // 0xFFFF0000.
        assertEquals(0x80FF0000, m.bgArgb()[1]);
        assertEquals(0xFFFF0000, m.borderArgb()[1]);
        // "center" is stored as 1, and "bold" as 1.
        assertEquals(1, m.textAlign()[1]);
        assertEquals(1, m.fontBold()[1]);
        assertEquals(3, m.cornerRadius()[2]);
    }
}
