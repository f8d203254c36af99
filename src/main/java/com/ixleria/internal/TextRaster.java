package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws UI-font text from the system font faces through a glyph atlas, as textured quads
 * recorded into a {@link CanvasSink}. Active only when enabled, a system font is active and the
 * font source opened; otherwise every call returns null or false and vanilla draws the text.
 *
 * <p>A failed open, a missing glyph or a failed atlas allocation disables or skips the raster
 * path and leaves vanilla in charge until the next {@link #reset()}.
 */
public final class TextRaster {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Font");

    private static FreeTypeFonts source;
    private static GlyphAtlas atlas;
    private static boolean openFailed;
    private static boolean disabled;
    private static long recordedQuads;
    private static long flushedQuads;
    private static boolean announcedOnScreen;

    /** Rendered glyph regions keyed by the shaped glyph + size + slant. */
    private static final Map<Long, GlyphAtlas.GlyphRegion> glyphs = new HashMap<>();
    /** Keys that produced no ink so we do not re-render an empty glyph every frame. */
    private static final Set<Long> noInk = new HashSet<>();

    private static boolean needRebuild;
    /** Bound on retired atlases awaiting release: past this, no rebuild is requested. */
    static final int MAX_RETIRED_PER_TICK = 4;
    private static final List<GlyphAtlas> retired = new ArrayList<>();
    /**
     * reset bumps this, and draw refuses any ShapedText stamped with an older value.
     */
    private static int generation;

    /**
     * True when raster rendering is configured on, not disabled, a system font is active and
     * the font source is open.
     */
    public static boolean isAvailable() {
        // openSource is last, so the font source is opened only when the other checks pass.
        return FontConfig.isRaster() && !disabled
                && SystemFontPack.getActiveFont() != null && openSource();
    }

    /**
     * True when the style uses the UI font or its bold variant and is not obfuscated.
     */
    static boolean isUiFontStyle(Style style) {
        ResourceLocation font = style.getFont();
        return (SystemFontPack.UI_FONT.equals(font) || SystemFontPack.UI_BOLD_FONT.equals(font))
                && !style.isObfuscated();
    }

    private static boolean isBoldStyle(Style style) {
        return style.isBold() || SystemFontPack.UI_BOLD_FONT.equals(style.getFont());
    }

    /**
     * Shapes a whole component in visual order. Returns null when unavailable (caller keeps
     * vanilla).
     */
    public static ShapedText shape(Component line) {
        if (line == null || !isAvailable()) {
            return null;
        }
        // Visual order means bidi reordering is done before shaping.
        return shape(Language.getInstance().getVisualOrder(line));
    }

    /**
     * Shapes a visual-order sequence into single-style runs. Any character outside the UI font
     * styles, or that no face covers, returns null so the caller never half-paints.
     */
    public static ShapedText shape(FormattedCharSequence sequence) {
        if (sequence == null || !isAvailable()) {
            return null;
        }
        List<StyledRun> runs = new ArrayList<>(2);
        StringBuilder builder = new StringBuilder();
        // Single-element arrays let the lambdas below update these locals.
        Style[] runStyle = {null};
        float[] runStartGui = {0f};
        boolean[] complete = {true};
        // Shapes the buffered characters as one run. Once anything has failed, this does nothing.
        Runnable flushRun = () -> {
            if (!complete[0] || builder.isEmpty()) {
                return;
            }
            TextShaper.ShapedLine line = TextShaper.shape(source, builder.toString(), isBoldStyle(runStyle[0]));
            if (line == null) {
                complete[0] = false;
                return;
            }
            runs.add(new StyledRun(line, runStyle[0].isItalic(), runStartGui[0]));
            // Runs are laid end to end. With runs 12.5 and 8 wide, the second starts at 12.5 and
            // the line is 20.5 wide.
            runStartGui[0] += line.getWidthGui();
            builder.setLength(0);
        };
        sequence.accept((index, style, codepoint) -> {
            if (!isUiFontStyle(style)) {
                complete[0] = false;
                // Returning false stops the walk. One foreign-style character sends the whole line
                // to vanilla.
                return false;
            }
            // A style change starts a new run, and consecutive equal styles merge into one run.
            if (runStyle[0] != null && !style.equals(runStyle[0])) {
                flushRun.run();
            }
            runStyle[0] = style;
            builder.appendCodePoint(codepoint);
            // Stops the walk as soon as a run fails to shape.
            return complete[0];
        });
        flushRun.run();
        return complete[0] ? new ShapedText(runs, runStartGui[0], generation) : null;
    }

    /** One single-style run with its x offset in gui px inside the line. */
    public record StyledRun(TextShaper.ShapedLine run, boolean italic, float xGui) {

        /** The shaped glyphs of the run. */
        public TextShaper.ShapedLine getRun() {
            return run;
        }

        /** True when the run is italic. */
        public boolean isItalic() {
            return italic;
        }

        /** The run's gui x offset inside the line. */
        public float getXGui() {
            return xGui;
        }
    }

    /** A shaped line: its runs, total gui width and the generation it was shaped in. */
    public record ShapedText(List<StyledRun> runs, float widthGui, int generation) {

        public List<StyledRun> getRuns() {
            return runs;
        }

        public float getWidthGui() {
            return widthGui;
        }

        public int getGeneration() {
            return generation;
        }
    }

    /**
     * Records the glyph quads of one shaped line into {@code drawer}, one batch per atlas page,
     * placed at the given gui origin through the pose and gui scale and tinted {@code argb}.
     * Returns false when the caller should let vanilla draw the line.
     */
    public static boolean draw(CanvasSink drawer, Matrix4f pose, float scale, ShapedText shaped,
                                float originXGui, float originYGui, int argb) {
        if (shaped == null || !openSource()) {
            return false;
        }
        // A line shaped before the last reset is refused, even though the source has just
        // reopened.
        if (shaped.getGeneration() != generation || disabled) {
            return false;
        }
        // Only scale and translation are read from the pose. Rotation and shear are ignored.
        TextShaper.GuiTransform transform = new TextShaper.GuiTransform(
                pose.m00(), pose.m11(), pose.m30(), pose.m31(), scale);
        if (transform.pixelScaleX() <= 0f || transform.pixelScaleY() <= 0f) {
            // A zero or negative scale draws nothing but still reports the line as handled, so
            // vanilla does not draw it either.
            return true;
        }
        int ppem = TextShaper.pixelSize(transform);
        int baselineY = TextShaper.screenY(transform, originYGui);
        float invScaleX = 1f / transform.pixelScaleX();
        float invScaleY = 1f / transform.pixelScaleY();
        List<ResourceLocation> pageIds = new ArrayList<>(1);
        List<float[]> pageData = new ArrayList<>(1);
        // At most 7 atlas pages per line. Glyphs on any further page are dropped, and the line
        // still reports success.
        int[] pageQuads = new int[7];

        for (StyledRun styled : shaped.getRuns()) {
            for (TextShaper.ShapedGlyph shapedGlyph : styled.getRun().getGlyphs()) {
                GlyphAtlas.GlyphRegion region = glyphFor(shapedGlyph, ppem, styled.isItalic());
                // After a rebuild, the glyph is tried once more against the fresh atlas.
                if (region == null && needRebuild) {
                    rebuildAtlas();
                    if (!disabled) {
                        region = glyphFor(shapedGlyph, ppem, styled.isItalic());
                    }
                }
                // Nothing reaches the drawer before the loop ends, so returning here leaves no
                // half-drawn line.
                if (disabled) {
                    return false;
                }
                if (region == null) {
                    // Glyphs with no ink, such as spaces, are skipped and keep their advance.
                    continue;
                }
                int left = TextShaper.screenX(transform, originXGui, styled.getXGui() + shapedGlyph.getXGui())
                        + region.getLeft();
                // The region's top is measured upward from the baseline.
                int top = baselineY - region.getTop();
                int index = pageIds.indexOf(region.getPage());
                if (index < 0) {
                    if (pageIds.size() >= pageQuads.length) {
                        continue;
                    }
                    index = pageIds.size();
                    pageIds.add(region.getPage());
                    // 128 floats hold 16 quads of 8 floats each. The buffer doubles when full.
                    pageData.add(new float[32 * 4]);
                }
                float[] buffer = pageData.get(index);
                // Each quad is x, y, w, h in font units, then u0, v0, u1, v1.
                int offset = pageQuads[index] * 8;
                // One doubling always suffices, since exactly 8 floats are added per quad.
                if (offset + 8 > buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                    pageData.set(index, buffer);
                }
                buffer[offset] = transform.toFontX(left);
                buffer[offset + 1] = transform.toFontY(top);
                // Atlas pixels become font units. A 12 px glyph at pixel scale 2 is 6 units wide.
                buffer[offset + 2] = region.getWidth() * invScaleX;
                buffer[offset + 3] = region.getHeight() * invScaleY;
                buffer[offset + 4] = region.getU0();
                buffer[offset + 5] = region.getV0();
                buffer[offset + 6] = region.getU1();
                buffer[offset + 7] = region.getV1();
                pageQuads[index]++;
            }
        }

        for (int pageIndex = 0; pageIndex < pageIds.size(); pageIndex++) {
            if (pageQuads[pageIndex] > 0) {
                drawer.drawTexturedQuads(pageIds.get(pageIndex), pageData.get(pageIndex),
                        pageQuads[pageIndex], argb);
                recordedQuads += pageQuads[pageIndex];
            }
        }
        return true;
    }

    /** Releases the atlases retired by a reset, rebuild or disable. */
    public static void flushRetired() {
        // Retired atlases are disposed only here, so quads recorded against their pages keep their
        // textures until this runs.
        if (retired.isEmpty()) {
            return;
        }
        for (GlyphAtlas old : retired) {
            old.dispose();
        }
        retired.clear();
    }

    /** Packs glyph index, pixel size, face and style flags into one cache key. */
    private static long glyphKey(TextShaper.ShapedGlyph shapedGlyph, int ppem, boolean italic) {
        // Flags: 1 is the bold face, 2 is synthetic bold, 4 is italic (added below).
        int face = (shapedGlyph.isBoldFace() ? 1 : 0) | (shapedGlyph.isSynthBold() ? 2 : 0);
        // Keys stay distinct only for index < 2^24, ppem < 256 and face < 256. Index 65 at ppem
        // 16, face 1, italic gives 0x40110000041.
        return (shapedGlyph.getIndex() & 0xFFFFFFL)
                | ((long) ppem << 24)
                | ((long) shapedGlyph.getFace() << 32)
                | ((long) (face | (italic ? 4 : 0)) << 40);
    }

    private static GlyphAtlas.GlyphRegion glyphFor(TextShaper.ShapedGlyph shapedGlyph, int ppem,
                                                   boolean italic) {
        long key = glyphKey(shapedGlyph, ppem, italic);
        GlyphAtlas.GlyphRegion region = glyphs.get(key);
        if (region != null) {
            return region;
        }
        if (noInk.contains(key)) {
            return null;
        }
        // A face index beyond what the source holds yields null, and the result is not cached.
        if (shapedGlyph.getFace() >= source.faceCount(shapedGlyph.isBoldFace())) {
            return null;
        }
        FontSource.GlyphBitmap bitmap = source.renderGlyph(
                shapedGlyph.getFace(), shapedGlyph.isBoldFace(), shapedGlyph.getIndex(), ppem,
                shapedGlyph.isSynthBold(), italic);
        if (bitmap == null || !bitmap.hasInk()) {
            // Cached so that an empty glyph is not rendered again every frame.
            noInk.add(key);
            return null;
        }
        GlyphAtlas.GlyphRegion allocated;
        try {
            allocated = atlas.allocate(bitmap);
        } catch (Throwable growthFailure) {
            LOG.warn("[Font] text raster page allocation failed; vanilla draws until the next reset",
                    growthFailure);
            disable();
            return null;
        }
        // null means the atlas is full. A rebuild is requested unless too many atlases are already
        // retired, and the glyph is skipped this time.
        if (allocated == null) {
            if (retired.size() >= MAX_RETIRED_PER_TICK) {
                return null;
            }
            needRebuild = true;
            return null;
        }
        glyphs.put(key, allocated);
        return allocated;
    }

    private static void rebuildAtlas() {
        LOG.info("[Font] text raster atlas full ({} pages); rebuilding", atlas.pageCount());
        try {
            // The old atlas is retired before the new one is created. Its regions stay valid until
            // flushRetired.
            retired.add(atlas);
            atlas = new GlyphAtlas();
            // Cached regions point into the retired atlas, so they are cleared.
            glyphs.clear();
            noInk.clear();
            needRebuild = false;
        } catch (Throwable rebuildFailure) {
            LOG.warn("[Font] text raster could not start a fresh atlas; vanilla draws until"
                    + " the next reset", rebuildFailure);
            disable();
        }
    }

    private static void disable() {
        disabled = true;
        needRebuild = false;
        glyphs.clear();
        noInk.clear();
        if (atlas != null) {
            retired.add(atlas);
            atlas = null;
        }
    }

    /** Opens the font source lazily; a failed open is not retried until {@link #reset()}. */
    private static boolean openSource() {
        if (source != null) {
            return true;
        }
        if (openFailed) {
            return false;
        }
        // Opening needs at least one regular face. The bold list may yield none.
        List faces = SystemFontPack.getActiveFaces();
        if (faces.isEmpty()) {
            return false;
        }
        try {
            FreeTypeFonts opened = new FreeTypeFonts(faces, SystemFontPack.getActiveBoldFaces());
            if (opened.faceCount(false) == 0) {
                // The partly opened source is closed before giving up.
                opened.close();
                openFailed = true;
                LOG.warn("[Font] text raster: FreeType opened none of the system faces; vanilla draws");
                return false;
            }
            source = opened;
            atlas = new GlyphAtlas();
            LOG.info("[Font] text raster on: {} regular / {} bold face(s)",
                    opened.faceCount(false), opened.faceCount(true));
            return true;
        } catch (Throwable openFailure) {
            // The failure sticks until reset, so the open is not retried every frame.
            openFailed = true;
            LOG.warn("[Font] text raster unavailable; vanilla draws", openFailure);
            return false;
        }
    }

    /**
     * Retires the atlas, closes the font source and clears all caches and failure flags; lines
     * shaped before this no longer draw.
     */
    public static void reset() {
        glyphs.clear();
        noInk.clear();
        needRebuild = false;
        // Invalidates every ShapedText made before this call.
        generation++;
        if (atlas != null) {
            retired.add(atlas);
            atlas = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
        // Clearing the flags lets the next isAvailable try to open the source again.
        openFailed = false;
        disabled = false;
        announcedOnScreen = false;
    }

    /** True when the location is one of the text raster's page textures. */
    public static boolean isRasterLocation(ResourceLocation location) {
        return location != null && "manta".equals(location.getNamespace())
                && location.getPath().startsWith("text-raster/");
    }

    /** Counts quads that reached the screen and logs the first batch. */
    public static void noteFlushed(int quads) {
        flushedQuads += quads;
        // Logs only the first batch after each reset.
        if (!announcedOnScreen) {
            announcedOnScreen = true;
            LOG.info("[Font] text raster: first batch on screen ({} glyph quads)", quads);
        }
    }

    /** Compact status text for diagnostics. */
    public static String describe() {
        if (!FontConfig.isRaster()) {
            return "raster off";
        }
        if (source == null) {
            return openFailed ? "raster unavailable" : "raster idle";
        }
        return "raster on (" + source.faceCount(false) + "+" + source.faceCount(true) + " faces, "
                + glyphs.size() + " glyphs, " + (atlas == null ? 0 : atlas.pageCount())
                + " page(s), quads recorded " + recordedQuads + " / on screen " + flushedQuads + ")";
    }
}
