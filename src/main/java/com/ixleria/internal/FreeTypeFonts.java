/*
 * Reads each face file into a native buffer and opens it with FreeType's shared library, keeping
 * two ordered face lists, regular and bold, that callers index with isBold and a face index below
 * faceCount. It then answers character-to-glyph lookups, caches unhinted advances in em units and
 * rasterises glyphs into tightly packed 8-bit grey bitmaps. Every FreeType call runs under
 * FreeTypeUtil.LIBRARY_LOCK. Each face's pixel size is shared state that both advanceEm and
 * renderGlyph switch. close releases the faces and their buffers once, after which both lists are
 * empty.
 */
package com.ixleria.internal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.font.providers.FreeTypeUtil;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FreeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rasterises the system faces directly with FreeType.
 *
 * <p>Medium and Bold are carried as two face sets, each tried in order.
 */
public final class FreeTypeFonts implements FontSource, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Font");

    /** Pixel size at which glyph advances are measured. */
    static final int METRIC_PPEM = 64;

    /**
     * A face's position here is the faceIndex callers pass: input order, minus faces that failed
     * to open.
     */
    private final List<FaceHandle> regular = new ArrayList<>();
    private final List<FaceHandle> bold = new ArrayList<>();
    /**
     * Stops a second close from calling FT_Done_Face or freeing a buffer twice.
     */
    private boolean closed;

    /**
     * Opens every face that is present and parseable. A face FreeType cannot
     * open is skipped.
     */
    public FreeTypeFonts(List<SystemFonts.FontFace> regularFaces, List<SystemFonts.FontFace> boldFaces) {
        for (SystemFonts.FontFace face : regularFaces) {
            loadFace(face, regular);
        }
        for (SystemFonts.FontFace face : boldFaces) {
            loadFace(face, bold);
        }
    }

    /**
     * On any failure the problem is logged, the buffer is freed if it was allocated, and into is
     * left unchanged.
     */
    private static void loadFace(SystemFonts.FontFace face, List<FaceHandle> into) {
        ByteBuffer memory = null;
        try {
            byte[] data = Files.readAllBytes(face.file());
            // FreeType reads the face from this buffer for the face's whole
            // life, so it is freed only together with the face.
            memory = MemoryUtil.memAlloc(data.length);
            // flip sets position 0 and limit to the file length, so FreeType sees exactly the
            // file's bytes.
            memory.put(data).flip();

            synchronized (FreeTypeUtil.LIBRARY_LOCK) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer facePointer = stack.mallocPointer(1);
                    // Face index 0 opens only the first face of a .ttc collection.
                    int error = FreeType.FT_New_Memory_Face(FreeTypeUtil.getLibrary(), memory, 0, facePointer);
                    if (error != FreeType.FT_Err_Ok) {
                        LOG.warn("[Font] FreeType refused {} ({}); face skipped", face.file(), error);
                        MemoryUtil.memFree(memory);
                        return;
                    }
                    // The face and its buffer are stored together so that close frees both.
                    into.add(new FaceHandle(FT_Face.create(facePointer.get(0)), memory));
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Font] cannot open {}: {}", face.file(), e.toString());
            if (memory != null) {
                MemoryUtil.memFree(memory);
            }
        }
    }

    private List<FaceHandle> selectFaces(boolean isBold) {
        return isBold ? bold : regular;
    }

    @Override
    public int faceCount(boolean isBold) {
        return selectFaces(isBold).size();
    }

    @Override
    public int glyphIndex(int faceIndex, boolean isBold, int codepoint) {
        // get throws IndexOutOfBoundsException when faceIndex is not below faceCount(isBold),
        // including after close.
        FaceHandle handle = selectFaces(isBold).get(faceIndex);
        synchronized (FreeTypeUtil.LIBRARY_LOCK) {
            // FreeType returns glyph index 0 when the face has no glyph for the codepoint.
            return FreeType.FT_Get_Char_Index(handle.face, codepoint);
        }
    }

    @Override
    public float advanceEm(int faceIndex, boolean isBold, int glyphIndex) {
        FaceHandle handle = selectFaces(isBold).get(faceIndex);
        // The cache is per face and keyed by glyph index, so a repeat call makes no FreeType call.
        Float cached = handle.advanceEm.get(glyphIndex);
        if (cached != null) {
            return cached;
        }
        synchronized (FreeTypeUtil.LIBRARY_LOCK) {
            // This can leave the face at 64 ppem, and the next renderGlyph then resets the size
            // through setPpem.
            setPpem(handle, METRIC_PPEM);
            // NO_BITMAP|NO_HINTING: unhinted outline metrics, never a bitmap's.
            int error = FreeType.FT_Load_Glyph(handle.face, glyphIndex, FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_LOAD_NO_HINTING);
            if (error != FreeType.FT_Err_Ok) {
                // Failures are cached as 0 so that a broken glyph is not reloaded on every call.
                handle.advanceEm.put(glyphIndex, 0f);
                return 0f;
            }
            FT_GlyphSlot slot = handle.face.glyph();
            // linearHoriAdvance is 16.16 fixed point in pixels: for example, 2293760 / 65536 = 35
            // px at 64 ppem, and 35 / 64 = 0.546875 em.
            float advance = slot == null ? 0f : (float) slot.linearHoriAdvance() / 65536f;
            float em = advance / METRIC_PPEM;
            handle.advanceEm.put(glyphIndex, em);
            return em;
        }
    }

    public GlyphBitmap renderGlyph(int faceIndex, boolean isBold, int glyphIndex, int ppem, boolean embolden, boolean synthesizeItalic) {
        FaceHandle handle = selectFaces(isBold).get(faceIndex);
        synchronized (FreeTypeUtil.LIBRARY_LOCK) {
            setPpem(handle, ppem);
            // Load the outline with light hinting; it is rendered after the
            // optional embolden/oblique.
            int error = FreeType.FT_Load_Glyph(handle.face, glyphIndex, FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_FT_LOAD_TARGET_LIGHT);
            if (error != FreeType.FT_Err_Ok) {
                return null;
            }
            FT_GlyphSlot slot = handle.face.glyph();
            if (slot == null) {
                return null;
            }
            // Embolden and oblique change the loaded outline in place, so they must run before
            // FT_Render_Glyph.
            if (embolden) {
                FreeType.FT_GlyphSlot_Embolden(slot);
            }
            if (synthesizeItalic) {
                FreeType.FT_GlyphSlot_Oblique(slot);
            }
            if (FreeType.FT_Render_Glyph(slot, FreeType.FT_RENDER_MODE_NORMAL) != FreeType.FT_Err_Ok) {
                return null;
            }

            FT_Bitmap bitmap = slot.bitmap();
            int width = bitmap.width();
            int rows = bitmap.rows();
            // Glyphs with no ink, such as a space, render to an empty bitmap and give null.
            if (width <= 0 || rows <= 0) {
                return null;
            }
            if (bitmap.pixel_mode() != FreeType.FT_PIXEL_MODE_GRAY) {
                // Only 8-bit grey coverage bitmaps are used.
                return null;
            }
            // Pitch is the byte length of one row and may exceed width. For example, with width 10
            // and pitch 12, source row 2 starts at byte 24 and is copied to byte 20.
            int pitch = Math.abs(bitmap.pitch());
            // Rows are read at row*pitch so any row padding is dropped.
            ByteBuffer source = bitmap.buffer(pitch * rows);
            if (source == null) {
                return null;
            }
            // Tightly packed, with a row stride of exactly width.
            byte[] pixels = new byte[width * rows];
            for (int row = 0; row < rows; row++) {
                for (int x = 0; x < width; x++) {
                    pixels[row * width + x] = source.get(row * pitch + x);
                }
            }
            // bitmap_left and bitmap_top are the pixel offsets from the pen position to the
            // bitmap's left edge and top row.
            return new GlyphBitmap(width, rows, slot.bitmap_left(), slot.bitmap_top(), pixels);
        }
    }

    private static void setPpem(FaceHandle handle, int ppem) {
        // Skipping the call when the size is unchanged avoids resetting the face on every glyph;
        // the initial -1 forces the first call.
        if (handle.ppem == ppem) {
            return;
        }
        FreeTypeUtil.assertError(FreeType.FT_Set_Pixel_Sizes(handle.face, 0, ppem), "Setting pixel size");
        // The new size is recorded only after FreeTypeUtil.assertError has returned.
        handle.ppem = ppem;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        synchronized (FreeTypeUtil.LIBRARY_LOCK) {
            for (List<FaceHandle> set : List.of(regular, bold)) {
                for (FaceHandle handle : set) {
                    // The face is released before its buffer, because FreeType reads from that
                    // buffer for as long as the face is alive.
                    FreeTypeUtil.checkError(FreeType.FT_Done_Face(handle.face), "Deleting face");
                    MemoryUtil.memFree(handle.memory);
                }
                // Clearing the list makes faceCount report 0 afterwards.
                set.clear();
            }
            // The library itself belongs to FreeTypeUtil and is not deleted here.
        }
    }

    /** One loaded face, its backing bytes, its current pixel size and cached advances. */
    static final class FaceHandle {
        final FT_Face face;
        final ByteBuffer memory;
        /**
         * Advances in em units, measured at METRIC_PPEM and cached per glyph index; failed loads
         * are stored as 0.
         */
        final Map<Integer, Float> advanceEm = new HashMap<>();
        /**
         * The pixel size last set on this face, or -1 before any has been set.
         */
        int ppem = -1;

        FaceHandle(FT_Face face, ByteBuffer memory) {
            this.face = face;
            this.memory = memory;
        }
    }
}
