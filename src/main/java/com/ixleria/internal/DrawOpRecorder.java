package com.ixleria.internal;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;

/**
 * Emits the draw calls of a compiled bundle into the parallel call columns of a {@link DrawCallBatch}: each node's
 * render commands, preorder depth-first, in the calls a Manta 5 block makes for them.
 */
final class DrawOpRecorder {

    /** Width of a scroll node's bar, at its right edge. */
    private static final int SCROLLBAR_W = 4;
    private static final int SCROLLBAR_TRACK_ARGB = 0x40000000;
    private static final int SCROLLBAR_THUMB_ARGB = 0xFF4FC3F7;

    /** Most instances a grid node replicates its template to. */
    private static final int MAX_INSTANCES = 1024;

    private DrawOpRecorder() {}

    /**
     * Emits {@code node} and its subtree. Per node, in order: nothing when it is hidden (topology flag 2); its
     * commands, where a {@code RECT} is a fill and four border sides, a {@code ROUNDED_RECT} a rounded fill and a
     * rounded stroke, a {@code SLOT_OVERLAY} a hover rect, and an island (a positive {@code islands} entry, its
     * 1-based ordinal) is painted after the box and background image; its children, where a grid node replicates
     * its template {@code replicatorPerId} times at its cell offsets; and, for a scroll node whose content is
     * taller than its box, the scroll bar. Calls advance {@code cursor[0]}.
     *
     * @param contentHeight per node, the content height the scroll bar is sized by
     * @param scrollOffsets per node, the scroll offset already applied to {@code layout}; null for none
     * @param replicatorPerId per node, the instance count of a grid node; null for none
     * @param islands per node, the 1-based island ordinal; null for none
     * @throws BoundsTable.LayoutException when the calls outgrow the columns
     */
    static void emitRenderOps(
            TopologySectionEncoder.TopologyColumns topology,
            RenderCommandEncoder.RenderCommand draw,
            MaterialEncoder.Material color,
            StringPoolEncoder.StringPool text,
            VectorProgramSectionEncoder.VectorProgramColumns vectors,
            ClipBufferEncoder.ClipData clip,
            BoundsTable.PackedRects layout,
            LayoutSectionEncoder.Layout props,
            int[] replicatorPerId,
            int[] contentHeight,
            int[] scrollOffsets,
            int node,
            int[] outX, int[] outY, int[] outW, int[] outH,
            int[] outArgb, int[] outRadius, int[] outBorderWidth, byte[] outKind,
            Component[] outText, int[] outClip, int[] outOwner,
            HoverRectList hovers,
            int[] islands,
            int[] cursor
    ) {
        // All recursion shares this one cursor array, so the caller reads the final call count
        // from cursor[0].
        Calls calls = new Calls(outX, outY, outW, outH, outArgb, outRadius, outBorderWidth, outKind,
                outText, outClip, outOwner, cursor);
        emit(new Page(topology, draw, color, text, layout, props, replicatorPerId, contentHeight, scrollOffsets,
                islands), node, calls, hovers);
    }

    private record Page(
            TopologySectionEncoder.TopologyColumns topology,
            RenderCommandEncoder.RenderCommand draw,
            MaterialEncoder.Material color,
            StringPoolEncoder.StringPool text,
            BoundsTable.PackedRects layout,
            LayoutSectionEncoder.Layout props,
            int[] replicatorPerId,
            int[] contentHeight,
            int[] scrollOffsets,
            int[] islands) {
    }

    private static void emit(Page page, int v, Calls calls, HoverRectList hovers) {
        // A hidden node skips its whole subtree, including island, hover rects and scroll bar.
        if ((page.topology().flags()[v] & 2) != 0) {
            return;
        }
        int x = page.layout().xAt(v);
        int y = page.layout().yAt(v);
        int w = page.layout().widthAt(v);
        int h = page.layout().heightAt(v);
        int clipId = page.draw().clipId()[v];
        boolean islandDue = page.islands() != null && page.islands()[v] > 0;

        int start = page.draw().commandStart()[v];
        for (int c = start; c < start + page.draw().commandCount()[v]; c++) {
            int opcode = page.draw().commandOpcode()[c];
            int slot = page.draw().materialSlot()[c];
            int operand = page.draw().commandOperand()[c];
            // The island is drawn just before the first command that is not a box or background
            // image. Its text, vectors and hover rects therefore sit above it, and any RECT,
            // ROUNDED_RECT or IMAGE ahead of that command sits below it. The call's operand is the
            // 0-based island index, so ordinal 3 becomes 2.
            if (islandDue && opcode != RenderCommandEncoder.RECT && opcode != RenderCommandEncoder.ROUNDED_RECT
                    && opcode != RenderCommandEncoder.IMAGE) {
                calls.add(DrawCallBatch.ISLAND_IMAGE, x, y, w, h, 0, page.islands()[v] - 1, 0, null, clipId, v);
                islandDue = false;
            }
            int bg = page.color().bgArgb()[slot];
            int border = page.color().borderArgb()[slot];
            int bw = page.color().borderWidth()[slot];
            int textArgb = page.color().textArgb()[slot];
            switch (opcode) {
                case RenderCommandEncoder.RECT -> {
                    // The top and bottom sides span the full width. The left and right sides fill
                    // only the h - 2 * bw between them, so corner pixels are painted once.
                    if (w <= 0 || h <= 0) break;
                    // Alpha is the top byte, so a fully transparent fill or border adds no call.
                    if ((bg >>> 24) != 0) calls.add(DrawCallBatch.FILL_RECT, x, y, w, h, bg, 0, 0, null, clipId, v);
                    if (bw > 0 && (border >>> 24) != 0) {
                        calls.add(DrawCallBatch.FILL_RECT, x, y, w, bw, border, 0, 0, null, clipId, v);
                        calls.add(DrawCallBatch.FILL_RECT, x, y + h - bw, w, bw, border, 0, 0, null, clipId, v);
                        calls.add(DrawCallBatch.FILL_RECT, x, y + bw, bw, h - 2 * bw, border, 0, 0, null, clipId, v);
                        calls.add(DrawCallBatch.FILL_RECT, x + w - bw, y + bw, bw, h - 2 * bw, border, 0, 0, null,
                                clipId, v);
                    }
                }
                case RenderCommandEncoder.ROUNDED_RECT -> {
                    if (w <= 0 || h <= 0) break;
                    int radius = page.color().cornerRadius()[slot];
                    if ((bg >>> 24) != 0) {
                        calls.add(DrawCallBatch.FILL_ROUNDED, x, y, w, h, bg, radius, 0, null, clipId, v);
                    }
                    if (bw > 0 && (border >>> 24) != 0) {
                        calls.add(DrawCallBatch.STROKE_ROUNDED, x, y, w, h, border, radius, bw, null, clipId, v);
                    }
                }
                case RenderCommandEncoder.IMAGE ->
                        calls.add(DrawCallBatch.DRAW_IMAGE, x, y, w, h, -1, operand, 0, null, clipId, v);
                case RenderCommandEncoder.SLOT_OVERLAY -> {
                    if (w > 0 && h > 0) hovers.add(v, x, y, w, h, clipId);
                }
                case RenderCommandEncoder.TEXT_RUN -> calls.add(DrawCallBatch.DRAW_TEXT, x, y, w, h, textArgb,
                        page.color().textAlign()[slot], bw, string(page.text(), operand - 1), clipId, v);
                // currentColor is white, as a Manta 5 icon without a color.
                case RenderCommandEncoder.VECTOR -> calls.add(DrawCallBatch.DRAW_VECTOR, x, y, w, h,
                        textArgb != 0 ? textArgb : 0xFFFFFFFF, operand, 0, null, clipId, v);
                default -> {
                    // NONE and SURFACE paint nothing here.
                }
            }
        }
        // A node with only box or image commands, or with none, still gets its island, placed
        // after all of them.
        if (islandDue) {
            calls.add(DrawCallBatch.ISLAND_IMAGE, x, y, w, h, 0, page.islands()[v] - 1, 0, null, clipId, v);
        }

        int first = page.topology().childStart()[v];
        int count = page.topology().childCount()[v];
        boolean grid = page.props() != null && GridMath.isGridOpcode(page.props().opcode()[v]);
        int template = grid ? BoundsTable.anchorTarget(page.topology(), page.props(), v) : -1;
        for (int child = first; child < first + count; child++) {
            // The template is skipped here because its instances below are its only draws. Drawing
            // it here as well would paint it once more at its unshifted position. When the node is
            // not a grid, the template is -1, which matches no child.
            if (child != template) emit(page, child, calls, hovers);
        }
        if (template >= 0) {
            int[] cell = GridMath.gridParams(page.props(), v);
            // Both strides must be whole pixels, because calls are placed on integer coordinates.
            int colStride = BoundsTable.toWholePixels(cell[GridMath.COL_STRIDE], v, "colStride");
            int rowStride = BoundsTable.toWholePixels(cell[GridMath.ROW_STRIDE], v, "rowStride");
            // A null table, or a count of zero or less, gives no instances. Counts above
            // MAX_INSTANCES are cut to 1024.
            int instances = page.replicatorPerId() == null ? 0
                    : Math.max(0, Math.min(MAX_INSTANCES, page.replicatorPerId()[v]));
            for (int i = 0; i < instances; i++) {
                // The template is emitted at its own laid-out position, and then only the calls
                // and hover rects added since this mark are moved by the instance's cell offset. A
                // grid nested in the template has already shifted its own instances, so this outer
                // offset adds to those inner offsets.
                int from = calls.cursor[0];
                int hoversFrom = hovers.size();
                emit(page, template, calls, hovers);
                int dx = GridMath.columnOffset(i, cell[GridMath.COLS], colStride);
                int dy = GridMath.rowOffset(i, cell[GridMath.COLS], rowStride);
                calls.shift(from, dx, dy);
                hovers.shift(hoversFrom, dx, dy);
            }
        }

        // Flag 4 marks a scroll node. The bar is drawn only after the children, so it paints over
        // the content.
        if ((page.topology().flags()[v] & 4) != 0 && page.contentHeight()[v] > h && w > 0 && h > 0) {
            int areaH = page.contentHeight()[v];
            int scroll = page.scrollOffsets() == null ? 0 : page.scrollOffsets()[v];
            int barX = x + w - SCROLLBAR_W;
            // The thumb is the box's share of the content, and never less than 8. The product goes
            // through long so it cannot overflow int. For example, with h 100 and content 400 the
            // thumb is 25.
            int thumbH = Math.max(8, (int) ((long) h * h / areaH));
            int maxScroll = Math.max(1, areaH - h);
            // The thumb travels the free track in proportion to the scroll offset. With h 100,
            // content 400 and scroll 150, maxScroll is 300, and thumbY is y + 75 * 150 / 300, or y
            // + 37.
            int thumbY = y + (int) ((long) (h - thumbH) * scroll / maxScroll);
            calls.add(DrawCallBatch.FILL_RECT, barX, y, SCROLLBAR_W, h, SCROLLBAR_TRACK_ARGB, 0, 0, null, clipId, v);
            calls.add(DrawCallBatch.FILL_RECT, barX, thumbY, SCROLLBAR_W, thumbH, SCROLLBAR_THUMB_ARGB, 0, 0, null,
                    clipId, v);
        }
    }

    /** A string pool entry as text: a literal, or a translation key. */
    private static Component string(StringPoolEncoder.StringPool pool, int index) {
        byte[] bytes = new byte[pool.byteLength()[index]];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits of each pool entry as one UTF-8 byte.
            bytes[i] = (byte) pool.poolByte()[pool.byteStart()[index] + i];
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        return pool.stringKind()[index] == StringPoolEncoder.TRANSLATION_KEY
                ? Component.translatable(value) : Component.literal(value);
    }

    /** The call columns being filled, and the cursor of the next call. */
    private static final class Calls {
        final int[] x, y, w, h, argb, radius, borderWidth, clip, owner;
        final byte[] kind;
        final Component[] text;
        final int[] cursor;

        Calls(int[] x, int[] y, int[] w, int[] h, int[] argb, int[] radius, int[] borderWidth, byte[] kind,
              Component[] text, int[] clip, int[] owner, int[] cursor) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.argb = argb;
            this.radius = radius;
            this.borderWidth = borderWidth;
            this.kind = kind;
            this.text = text;
            this.clip = clip;
            this.owner = owner;
            this.cursor = cursor;
        }

        void add(byte k, int cx, int cy, int cw, int ch, int color, int r, int bw, Component t, int clipId, int node) {
            int i = cursor[0];
            // The check happens before any column is written, so a full batch is left unchanged by
            // the failing call.
            if (i >= x.length) {
                throw new BoundsTable.LayoutException("KERNEL_CALL_CAPACITY", "node " + node
                        + " needs more than the " + x.length + " draw calls its commands were given");
            }
            x[i] = cx;
            y[i] = cy;
            w[i] = cw;
            h[i] = ch;
            argb[i] = color;
            radius[i] = r;
            borderWidth[i] = bw;
            kind[i] = k;
            text[i] = t;
            clip[i] = clipId;
            owner[i] = node;
            cursor[0] = i + 1;
        }

        /** Moves every call at or after {@code from}. */
        void shift(int from, int dx, int dy) {
            // Only positions move. Sizes, colours and clip ids stay as they were.
            for (int i = from; i < cursor[0]; i++) {
                x[i] += dx;
                y[i] += dy;
            }
        }
    }
}
