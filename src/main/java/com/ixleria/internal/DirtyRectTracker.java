package com.ixleria.internal;

import java.nio.ByteBuffer;

/**
 * Keeps the previous frame and computes the bounding box of changed pixels,
 * plus upload statistics.
 */
public final class DirtyRectTracker {

    // ---- Snapshot frame precedente ------------------------------------------
    // 4 bytes par pixel.
    private byte[] prev;
    private int    prevW = -1;
    private int    prevH = -1;

    // ---- Stats (vue par le panel debug) ------------------------------------
    private long paintCount;
    private long fullFrameBytesTotal;
    private long uploadedBytesTotal;
    private long fullFrameUploads;

    // -------------------------------------------------------------------------
    // API PUBLIC
    // -------------------------------------------------------------------------

    /**
     * Compares the current frame with the previous one and returns the smallest
     * rectangle enclosing all changed pixels.
     *
     * @param pixels  current frame (read with absolute indices from 0; its
     *                position is restored afterwards)
     * @param w       width of the current frame
     * @param h       height of the current frame
     * @return {@code int[4] = {x, y, w, h}}. On the first frame or after a
     *         resize the full {@code w x h} frame; {@code {0, 0, 0, 0}} when
     *         nothing changed.
     */
    public int[] diffDirtyRegion(ByteBuffer pixels, int w, int h) {
        paintCount++;

        // Frames are 4 bytes per pixel in int arithmetic, e.g. 1920x1080 gives 8,294,400.
        final int frameBytes = w * h * 4;
        fullFrameBytesTotal += frameBytes;

        // Premier paint ou resize : on force full-frame au caller.
        if (prev == null || prevW != w || prevH != h) {
            storeFrame(pixels, w, h, frameBytes);
            return new int[]{0, 0, w, h};
        }

        // Scan bbox au niveau pixel.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            // Rows are tightly packed with a stride of w*4 bytes and no padding.
            int yBase = y * w * 4;
            for (int x = 0; x < w; x++) {
                int i = yBase + x * 4;
                // Compare les 4 octets du pixel.
                if (pixels.get(i)     != prev[i]
                 || pixels.get(i + 1) != prev[i + 1]
                 || pixels.get(i + 2) != prev[i + 2]
                 || pixels.get(i + 3) != prev[i + 3]) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        // Stocke frame courante comme prochaine baseline.
        copyToPrevious(pixels, frameBytes);

        if (maxX < 0) {
            // Frame identique : rien à uploader.
            return new int[]{0, 0, 0, 0};
        }
        // Bounds are inclusive, so add 1: changes at x=3 and x=7 give width 5.
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    /**
     * Records a region that was actually uploaded to the GPU.
     */
    public void recordUpload(int uploadedW, int uploadedH, boolean wasFullFrame) {
        // Long arithmetic keeps large regions from overflowing int.
        uploadedBytesTotal += (long) uploadedW * uploadedH * 4L;
        if (wasFullFrame) fullFrameUploads++;
    }

    /**
     * Records a full-frame upload that did not go through diffDirtyRegion,
     * counting it as a paint as well.
     */
    public void recordFullFrameUpload(int w, int h) {
        final long bytes = (long) w * h * 4L;
        // This upload skipped diffDirtyRegion, so the paint is counted here.
        paintCount++;
        fullFrameBytesTotal += bytes;
        uploadedBytesTotal  += bytes;
        fullFrameUploads++;
    }

    // -------------------------------------------------------------------------
    // INTERNES
    // -------------------------------------------------------------------------

    private void storeFrame(ByteBuffer pixels, int w, int h, int frameBytes) {
        prevW = w;
        prevH = h;
        copyToPrevious(pixels, frameBytes);
    }

    private void copyToPrevious(ByteBuffer pixels, int frameBytes) {
        // The array only grows; after a shrink it is reused, and only its first frameBytes bytes
        // are meaningful.
        if (this.prev == null || this.prev.length < frameBytes) {
            this.prev = new byte[frameBytes];
        }
        int savedPos = pixels.position();
        // The bulk get reads from the current position, so it rewinds to 0 and then restores the
        // caller's position. Fewer than frameBytes bytes available makes the get throw.
        pixels.position(0);
        pixels.get(this.prev, 0, frameBytes);
        pixels.position(savedPos);
    }

    // -------------------------------------------------------------------------
    // Accessors debug
    // -------------------------------------------------------------------------

    public long getPaintCount()           { return paintCount;           }
    public long getFullFrameBytesTotal()  { return fullFrameBytesTotal;  }
    public long getUploadedBytesTotal()   { return uploadedBytesTotal;   }
    public long getFullFrameUploads()     { return fullFrameUploads;     }

    /** Clears the stored frame and all statistics. */
    public void reset() {
        prev                = null;
        // With prev null, the next diffDirtyRegion call treats its frame as the first and returns
        // the full frame.
        prevW = prevH       = -1;
        paintCount          = 0;
        fullFrameBytesTotal = 0;
        uploadedBytesTotal  = 0;
        fullFrameUploads    = 0;
    }
}
