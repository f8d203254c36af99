/*
 * Tests the typed interpolation helpers for colours, angles, opacity and arc-length path progress.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypedTrackTest {

    @Test
    void colorsBlendPremultipliedAnglesTakeTheShortArc() {
        // fading in from transparent keeps the target hue instead of darkening it
        assertEquals(0x80FF0000, TypedTrack.lerpColorPremultiplied(0x00000000, 0xFFFF0000, 0.5f));
        // Opaque colours blend per channel: 0x10 and 0x40 meet at 0x28, 0x20 and 0x50 at 0x38,
        // 0x30 and 0x60 at 0x48.
        assertEquals(0xFF283848, TypedTrack.lerpColorPremultiplied(0xFF102030, 0xFF405060, 0.5f));
        assertEquals(0, TypedTrack.lerpColorPremultiplied(0x00FFFFFF, 0x00123456, 0.5f));
        // 350 to 10 takes the 20-degree arc through 360, not the 340-degree one back.
        assertEquals(360f, TypedTrack.lerpAngleDeg(350f, 10f, 0.5f), 1e-4f);
        assertEquals(0f, TypedTrack.lerpAngleDeg(10f, 350f, 0.5f), 1e-4f);
        assertEquals(1f, TypedTrack.lerpOpacity(0f, 2f, 0.75f));
        assertEquals(0f, TypedTrack.lerpOpacity(1f, -1f, 1f));
    }

    @Test
    void pathProgressFindsTheArcLengthSegment() {
        float[] table = {0f, 100f, 300f, 1000f};
        // The table holds cumulative lengths with a total of 1000; 0.2 is 200, which lies halfway
        // along segment 1 (100 to 300).
        assertArrayEquals(new float[] {1f, 0.5f}, TypedTrack.pathProgress(table, 0.2f));
        assertArrayEquals(new float[] {0f, 0f}, TypedTrack.pathProgress(table, -1f));
        assertArrayEquals(new float[] {2f, 1f}, TypedTrack.pathProgress(table, 2f));
        // A single entry, or a total length of zero, gives segment 0 at 0.
        assertArrayEquals(new float[] {0f, 0f}, TypedTrack.pathProgress(new float[] {5f}, 0.5f));
        assertArrayEquals(new float[] {0f, 0f}, TypedTrack.pathProgress(new float[] {0f, 0f}, 0.5f));
    }
}
