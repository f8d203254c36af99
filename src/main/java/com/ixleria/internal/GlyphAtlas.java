package com.ixleria.internal;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * GPU glyph storage: a set of fixed 1024px RGBA pages, each shelf-packed and registered as a
 * named {@link ResourceLocation texture}. At most {@link #MAX_PAGES} pages; freed with
 * {@link #dispose()}.
 */
final class GlyphAtlas {

    /** Page edge in pixels. */
    static final int PAGE_SIZE = 1024;
    /** Hard cap on pages. Beyond this, allocation returns null. */
    static final int MAX_PAGES = 6;
    /** Gap added after each glyph so neighbours on a shelf do not touch. */
    static final int PAD = 1;
    private static final String PAGE_PREFIX = "text-raster/page";

    /** A glyph's home: which page texture and the UV rect inside it, plus its pixel box. */
    record GlyphRegion(ResourceLocation page, float u0, float v0, float u1, float v1,
            int width, int height, int left, int top) {
        public ResourceLocation getPage() {
            return page;
        }

        public float getU0() {
            return u0;
        }

        public float getV0() {
            return v0;
        }

        public float getU1() {
            return u1;
        }

        public float getV1() {
            return v1;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }
    }

    static final class AtlasPage {
        final ResourceLocation location;
        final DynamicTexture texture;
        final NativeImage image;
        final ShelfPacker packer;

        AtlasPage(int serial) {
            this.packer = new ShelfPacker(PAGE_SIZE, PAGE_SIZE);
            this.location = ResourceLocation.fromNamespaceAndPath("manta", PAGE_PREFIX + serial);
            this.image = new NativeImage(NativeImage.Format.RGBA, PAGE_SIZE, PAGE_SIZE, true);
            this.texture = new DynamicTexture(image);
            Minecraft.getInstance().getTextureManager().register(location, texture);
        }
    }

    private final List<AtlasPage> pages = new ArrayList<>();
    /**
     * Static, so page names stay unique across atlases and after dispose().
     */
    private static int pageSerial = 0;

    /**
     * Stores a rendered coverage bitmap into the atlas (a fresh page when the current one is
     * full) and returns its region, or null when no room remains within {@link #MAX_PAGES}.
     */
    GlyphRegion allocate(FontSource.GlyphBitmap bitmap) {
        // PAD goes only into the packed size. The drawn pixels and the UV rect use the bare width
        // and height.
        int packW = bitmap.getWidth() + PAD;
        int packH = bitmap.getHeight() + PAD;
        AtlasPage page = null;
        // -1 is ShelfPacker.FULL. It also stands for "no page yet", so the first call opens a
        // page.
        long slot = -1;
        if (!pages.isEmpty()) {
            // Only the newest page is tried. Space left on earlier pages is never revisited.
            page = pages.get(pages.size() - 1);
            slot = page.packer.pack(packW, packH);
        }
        if (slot == -1) {
            if (pages.size() >= MAX_PAGES) {
                return null;
            }
            page = new AtlasPage(pageSerial++);
            pages.add(page);
            slot = page.packer.pack(packW, packH);
            // A fresh page rejects only glyphs whose padded size exceeds the page, or zero-size
            // glyphs, e.g. a 1024px-wide bitmap plus PAD.
            if (slot == -1) {
                return null;
            }
        }
        int x = ShelfPacker.unpackX(slot);
        int y = ShelfPacker.unpackY(slot);
        byte[] cov = bitmap.getCoverage();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Coverage becomes alpha over white. The colour bytes are all 0xFF, so the channel
                // order inside the pixel int does not matter.
                int a = cov[row * w + col] & 0xFF;
                page.image.setPixelRGBA(x + col, y + row, (a << 24) | 0xFFFFFF);
            }
        }
        // Uploads only this glyph's rectangle, not the whole page.
        page.texture.bind();
        page.image.upload(0, x, y, x, y, w, h, true, false, false, false);
        // For example, x = 100 and w = 10 give u0 = 100/1024 ≈ 0.0977 and u1 = 110/1024 ≈ 0.1074.
        float inv = 1f / PAGE_SIZE;
        return new GlyphRegion(page.location, x * inv, y * inv, (x + w) * inv, (y + h) * inv,
                w, h, bitmap.getLeft(), bitmap.getTop());
    }

    int pageCount() {
        return pages.size();
    }

    /** Releases every page's GPU texture. */
    void dispose() {
        for (AtlasPage page : pages) {
            Minecraft.getInstance().getTextureManager().release(page.location);
        }
        // After clearing, the next allocate opens a new page and the MAX_PAGES budget starts over.
        pages.clear();
    }
}
