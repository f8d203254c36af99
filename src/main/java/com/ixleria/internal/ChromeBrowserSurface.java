package com.ixleria.internal;

import ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * {@link VideoSurface} backed by a native MCSSChrome browser.
 *
 * Mouse input: GUI coordinates are multiplied by the current GUI scale
 * (`Window#getGuiScale`) before being sent to the browser.
 */
public final class ChromeBrowserSurface implements VideoSurface {

    private static final String EMBED_URL = "https://mcss-embed.local/?v=";

    private final String surfaceId;
    private volatile long handle = 0L;
    private volatile boolean disposed = false;

    /**
     * The MIN_VALUE start keeps the first move from being taken as a repeat of the last one sent.
     */
    private volatile int sentMoveX = Integer.MIN_VALUE;
    private volatile int sentMoveY = Integer.MIN_VALUE;
    /**
     * These are the latest requested bounds. They are stored even before the browser exists, and
     * creation uses them clamped to at least 16.
     */
    private volatile int pendingX, pendingY, pendingW = 16, pendingH = 16;
    private volatile int sentX = Integer.MIN_VALUE;
    private volatile int sentY = 0;
    private volatile int sentW = 0;
    private volatile int sentH = 0;

    private ByteBuffer frameBuf;
    private int frameBufCap = 0;
    private int glTexId = 0;
    private int texW = 0;
    private int texH = 0;
    private int lastPaint = 0;

    /**
     * When true, only the changed rectangle of each frame is uploaded;
     * otherwise the whole frame is uploaded every time.
     */
    public static volatile boolean PARTIAL_UPLOAD = true;

    /** Dirty-rect and upload statistics for this surface. */
    private final DirtyRectTracker dirty = new DirtyRectTracker();
    public  DirtyRectTracker getDirtyTracker() { return dirty; }

    // Paint counters kept by the native side; null when unavailable.
    public long[] getPaintStats() {
        // The handle is copied once, so the check and the native call see the same value even if
        // destroy clears the field meanwhile.
        final long h = this.handle;
        if (disposed || h == 0L) return null;
        try {
            // The native side fills nine slots. Null is returned if it reports failure or throws.
            long[] out = new long[9];
            if (MCSSChrome.nativePaintStats(h, out)) return out;
        } catch (Throwable ignored) { }
        return null;
    }

    public ChromeBrowserSurface(SurfaceRequest request) {
        this.surfaceId = request.surfaceId();
    }

    @Override
    public void load(String videoId, VideoOptions options) {
        if (disposed) return;
        final String url = EMBED_URL + videoId;

        // The first load creates the browser at the pending bounds. Later loads reuse it and only
        // navigate.
        if (handle == 0L) {
            int w = Math.max(16, pendingW);
            int h = Math.max(16, pendingH);
            handle = MCSSChrome.nativeCreateBrowser(url, w, h);
            // The bounds are recorded even if creation returned 0. The handle then stays 0, so the
            // next load tries creation again.
            sentX = pendingX; sentY = pendingY; sentW = w; sentH = h;
            if (handle != 0L) MCSSChrome.nativeSetBounds(handle, sentX, sentY, w, h);
            return;
        }
        MCSSChrome.nativeLoadUrl(handle, url);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        if (disposed) return;
        pendingX = x; pendingY = y; pendingW = w; pendingH = h;
        if (handle == 0L) return;
        // Unchanged bounds make no native call. The pending values were already stored above.
        if (x == sentX && y == sentY && w == sentW && h == sentH) return;
        sentX = x; sentY = y; sentW = w; sentH = h;
        MCSSChrome.nativeSetBounds(handle, x, y, w, h);
    }

    /**
     * Reads the current BGRA frame from the native side and uploads it to the
     * GL texture when a new paint is available.
     *
     * <p>With {@link #PARTIAL_UPLOAD} the {@link DirtyRectTracker} finds the
     * changed rectangle and only that part is uploaded with
     * {@code glTexSubImage2D}; GL_UNPACK_ROW_LENGTH / SKIP_ROWS / SKIP_PIXELS
     * select the sub-rectangle inside the full frame buffer. Otherwise the
     * whole frame is uploaded.
     */
    public int acquireTexture() {
        if (disposed || handle == 0L) return 0;

        long sz = MCSSChrome.nativeFrameSize(handle);
        if (sz == 0L) return glTexId;
        // Width is in the high 32 bits and height in the low 32. For example, 0x00000500000002D0
        // gives 1280x720.
        int frameW = (int) (sz >>> 32);
        int frameH = (int) (sz & 0xFFFFFFFFL);
        if (frameW <= 0 || frameH <= 0) return glTexId;

        // Each BGRA pixel takes 4 bytes, so 1280x720 needs 3,686,400 bytes. The buffer only grows;
        // a smaller frame reuses it.
        int bytes = frameW * frameH * 4;
        if (frameBuf == null || frameBufCap < bytes) {
            if (frameBuf != null) MemoryUtil.memFree(frameBuf);
            frameBuf = MemoryUtil.memAlloc(bytes);
            frameBufCap = bytes;
        }
        frameBuf.position(0).limit(bytes);

        int newPaint = MCSSChrome.nativeAcquireFrame(handle, lastPaint, frameBuf);
        // A result of 0, or the same paint id as before, means no new frame, and the existing
        // texture is returned untouched.
        if (newPaint == 0 || newPaint == lastPaint) return glTexId;
        lastPaint = newPaint;

        if (glTexId == 0) {
            glTexId = GlStateManager._genTexture();
        }
        GlStateManager._bindTexture(glTexId);

        // Reset unpack state left over from a previous partial upload.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH,  0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS,   0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT,   4);

        frameBuf.position(0).limit(bytes);

        // A size change, including the very first frame when texW and texH are 0, reallocates
        // storage with texImage2D. Sub-image uploads need storage of the current size.
        boolean isFirst = (texW != frameW || texH != frameH);

        if (isFirst) {
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            texW = frameW;
            texH = frameH;
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, frameW, frameH, 0,
                              GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, frameBuf.asIntBuffer());
            dirty.recordFullFrameUpload(frameW, frameH);
        } else {
            if (PARTIAL_UPLOAD) {
                // Bounding rect of all pixels changed since the previous frame.
                int[] bbox = dirty.diffDirtyRegion(frameBuf, frameW, frameH);
                // A box with zero width or height means nothing changed, and nothing is uploaded.
                if (bbox[2] > 0 && bbox[3] > 0) {
                    boolean full = (bbox[2] == frameW && bbox[3] == frameH);

                    // Select the sub-rectangle inside the full frame buffer.
                    GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH,  full ? 0 : frameW);
                    // The row length stays the full frame width while the skips move to the box
                    // origin. For a box at (100,50) in a 1280-wide frame, reading starts at byte
                    // (50*1280+100)*4 = 256400.
                    GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS,   full ? 0 : bbox[1]);
                    GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, full ? 0 : bbox[0]);
                    frameBuf.position(0).limit(bytes);
                    // The skips are applied from the base address, so the data must start at
                    // position 0.
                    GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0,
                                         bbox[0], bbox[1], bbox[2], bbox[3],
                                         GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE,
                                         MemoryUtil.memAddress(frameBuf));
                    dirty.recordUpload(bbox[2], bbox[3], full);
                }
            } else {
                // Full-frame upload, still counted in the stats.
                GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, frameW, frameH,
                                     GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(frameBuf));
                dirty.recordFullFrameUpload(frameW, frameH);
            }
        }
        return glTexId;
    }

    public void sendMouseClick(int x, int y, int button) {
        if (disposed || handle == 0L) return;
        // Scale GUI coordinates to window pixels, then send press and release.
        double scale = 1.0;
        try { scale = Minecraft.getInstance().getWindow().getGuiScale(); }
        catch (Throwable ignored) { }
        // GUI units become window pixels; x=100 at scale 2 gives 200. The scale falls back to 1.0
        // if the window can't be read.
        int rx = (int) Math.round(x * scale);
        int ry = (int) Math.round(y * scale);

        // Button 0 stays 0, button 1 becomes 2, anything else becomes 1.
        int btn = (button == 0) ? 0 : (button == 1) ? 2 : 1;
        // A press followed by a release at the same point makes one full click.
        MCSSChrome.nativeSendMouse(handle, rx, ry, btn, true);
        MCSSChrome.nativeSendMouse(handle, rx, ry, btn, false);
    }

    public boolean hasTexture() {
        return glTexId != 0;
    }

    /**
     * Sends a mouse move in window pixels; skipped when the scaled position
     * equals the last one sent.
     */
    public void sendMouseMove(int x, int y) {
        if (disposed || handle == 0L) return;
        double scale = 1.0;
        try { scale = Minecraft.getInstance().getWindow().getGuiScale(); }
        catch (Throwable ignored) { }
        int rx = (int) Math.round(x * scale);
        int ry = (int) Math.round(y * scale);
        if (rx == sentMoveX && ry == sentMoveY) return;
        sentMoveX = rx;
        sentMoveY = ry;
        MCSSChrome.nativeSendMouseMove(handle, rx, ry);
    }

    /**
     * Sends two mouse moves 3px apart horizontally.
     */
    public void sendMouseJitter(int x, int y) {
        sendMouseMove(x, y);
        // At GUI scale 1 or more, the offset makes the second move differ from the first, so the
        // de-duplication in sendMouseMove does not drop it.
        sendMouseMove(x + 3, y);
    }

    /** Id of the last paint that was uploaded. */
    public int getLastPaint() { return lastPaint; }

    public void sendCommand(String command, Number arg) {
        if (disposed || handle == 0L) return;
        // The command is escaped because it is embedded inside single quotes. A null command is
        // concatenated as the text null. The arg is appended unquoted through its toString.
        String safeCommand = escapeJsString(command);
        String js = (arg == null)
                ? "window.mcssCmd && window.mcssCmd('" + safeCommand + "');"
                : "window.mcssCmd && window.mcssCmd('" + safeCommand + "'," + arg + ");";
        MCSSChrome.nativeExecuteJavaScript(handle, js);
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeJsString(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
    }

    @Override
    public void destroy() {
        if (disposed) return;
        // disposed is set first, so every other method returns early. The handle is cleared before
        // the native dispose.
        disposed = true;
        long h = this.handle;
        this.handle = 0L;
        if (h != 0L) {
            MCSSChrome.nativeDispose(h);
        }
        ByteBuffer b = this.frameBuf;
        this.frameBuf = null;
        if (b != null) MemoryUtil.memFree(b);

        int tex = this.glTexId;
        this.glTexId = 0;
        if (tex != 0) {
            // Errors from deleting the texture are ignored, so destroy always finishes.
            try { GlStateManager._deleteTexture(tex); } catch (Throwable ignored) {}
        }
    }

    @Override
    public boolean isReleased() {
        return disposed;
    }
}
