/*
 * Runs DirtyRectTracker over successive frames and checks the {x, y, w, h} region it reports. The
 * first frame is reported whole, an unchanged frame is empty, changed pixels give their bounding
 * box, and a resize forces a full frame. The byte and paint counters are checked too.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class DirtyRectTrackerTest {
    @Test
    void reportsFullFrameThenTheBoundingBoxOfChangedPixels() {
        DirtyRectTracker tracker = new DirtyRectTracker();
        // A 4×3 RGBA frame at 4 bytes per pixel, 48 bytes, all zero.
        ByteBuffer f = ByteBuffer.allocate(4 * 3 * 4);
        assertArrayEquals(new int[] {0, 0, 4, 3}, tracker.diffDirtyRegion(f, 4, 3));
        assertArrayEquals(new int[] {0, 0, 0, 0}, tracker.diffDirtyRegion(f, 4, 3));

        // pixel (1,0) red and pixel (2,2) alpha change; the buffer position must survive
        f.put((0 * 4 + 1) * 4, (byte) 1);
        f.put((2 * 4 + 2) * 4 + 3, (byte) 7);
        f.position(5);
        // Changes at (1,0) and (2,2) span x 1 to 2 and y 0 to 2, giving {1, 0, 2, 3}. The diff
        // must read by absolute index and leave position 5 untouched.
        assertArrayEquals(new int[] {1, 0, 2, 3}, tracker.diffDirtyRegion(f, 4, 3));
        assertEquals(5, f.position());
        assertArrayEquals(new int[] {0, 0, 0, 0}, tracker.diffDirtyRegion(f, 4, 3));

        // a resize forces a full frame again
        assertArrayEquals(new int[] {0, 0, 2, 2}, tracker.diffDirtyRegion(ByteBuffer.allocate(16), 2, 2));
        // Each of the five diff calls counts as a paint, including the empty ones. Full-frame
        // bytes add four 48-byte frames plus the 16-byte resized frame, 208 in all.
        assertEquals(5, tracker.getPaintCount());
        assertEquals(4 * 48 + 16, tracker.getFullFrameBytesTotal());

        tracker.recordUpload(2, 3, false);
        tracker.recordFullFrameUpload(10, 10);
        // 2×3 pixels at 4 bytes is 24, and 10×10 is 400. Only the second call counts as a
        // full-frame upload, and the paint count goes from 5 to 6 across the two calls.
        assertEquals(24 + 400, tracker.getUploadedBytesTotal());
        assertEquals(1, tracker.getFullFrameUploads());
        assertEquals(6, tracker.getPaintCount());
        tracker.reset();
        // reset forgets the previous frame, so a same-size frame is reported whole again.
        assertArrayEquals(new int[] {0, 0, 2, 2}, tracker.diffDirtyRegion(ByteBuffer.allocate(16), 2, 2));
    }
}
