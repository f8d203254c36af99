/*
 * Turns a laid-out node tree into a flat list of draw calls, stored as parallel arrays where one
 * index is one call, and replays them into a CanvasSink. The compile overloads feed into
 * compileFull, which sizes the arrays, has DrawOpRecorder fill them and wraps the result.
 * Rendering goes through render and renderCounted to renderInto, which asks replayOrderFor for a
 * display order and dispatches each call by its kind byte. The order is cached against the
 * generation counter, the two glyph flags and whether a font was given. Those flags switch text,
 * vector and rounded-rect calls to per-glyph or per-pixel paths. ReplayProfile collects per-kind
 * and per-span timings.
 */
package com.ixleria.internal;

import com.ixleria.api.text.MantaText;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class DrawCallBatch {
   /**
    * Worst-case calls emitted per render command, used only to size the arrays in compileFull. For
    * example, 10 commands with a largest replicator count of 3 give 10 × 5 × 3 = 150 slots.
    */
   private static final int MAX_CALLS_PER_RECT = 5;
   /**
    * The call arrays below are parallel and indexed by call. From compileFull they are sized to
    * the worst case, so only the first callCount entries are meaningful. The copy constructor
    * sizes them exactly.
    */
   private final int[] callX;
   private final int[] callY;
   private final int[] callW;
   private final int[] callH;
   private final int[] callArgb;
   /**
    * Besides corner radius, this column holds the alignment code for text calls, the vector op
    * index for vector calls, the image index for DRAW_IMAGE and the island id for ISLAND_IMAGE.
    * callBorderWidth doubles as text padding.
    */
   private final int[] callRadius;
   private final int[] callBorderWidth;
   private final byte[] callKind;
   /**
    * Clip id per call. 0 means unclipped, and k > 0 selects entry k - 1 of the clip arrays below.
    */
   private final int[] callClip;
   private final NodeTable owners;
   private final HoverRectList overlays;
   /**
    * Clip rects in whole pixels, converted by toWholePixels. They are empty arrays when the batch
    * was built without clip data.
    */
   private final int[] clipX;
   private final int[] clipY;
   private final int[] clipW;
   private final int[] clipH;
   /**
    * Per-call cache of text widths and visual-order text, keyed by call index and generation.
    */
   private final TextWidthCache runs;
   private final int callCount;
   /**
    * Kind codes stored in callKind; renderInto dispatches on them. Any value not handled
    * explicitly is drawn as a plain rect.
    */
   static final byte FILL_RECT = 0;
   static final byte FILL_ROUNDED = 1;
   static final byte STROKE_ROUNDED = 2;
   static final byte DRAW_TEXT = 3;

   /**
    * Alignment codes read from a text call's callRadius. Any other value means left-aligned with
    * an inset.
    */
   private static final int ALIGN_CENTER = 1;
   private static final int ALIGN_RIGHT = 2;
   static final byte DRAW_VECTOR = 4;
   static final byte DRAW_IMAGE = 5;
   static final byte ISLAND_IMAGE = 6; // painted through the caller's PaintCallback
   private final VectorProgramSectionEncoder.VectorProgramColumns callVectors;
   private final String[] callImages;

   private final Component[] callText;

   private static final boolean REORDER_BY_DEFAULT = true;
   /**
    * Set by compileFull only when reordering was requested and the tree has at least one node.
    */
   private boolean reorderWanted;
   /**
    * Root node size, passed to the ordering.
    */
   private int surfaceW;
   private int surfaceH;
   /** The replay order computed last, reused while its inputs are unchanged. */
   private int[] replayOrder;
   /** Inputs the cached replay order was computed with. */
   private boolean replayOrderComputed;
   private long replayOrderGeneration;
   private int replayOrderGlyphState;
   private boolean replayOrderHadFont;
   /**
    * When set, text, vectors and rounded rects use the glyph-atlas and per-pixel coverage paths
    * instead of the drawer's primitives.
    */
   private boolean exactGlyphs;
   private boolean batchedGlyphMesh;

   private DrawCallBatch(
      int[] argbX,
      int[] argbY,
      int[] argbW,
      int[] argbH,
      int[] innerArgb,
      int[] cornerRadius,
      int[] strokeWidth,
      byte[] kind,
      int count,
      Component[] text,
      VectorProgramSectionEncoder.VectorProgramColumns vectors,
      int[] callsClip,
      ClipBufferEncoder.ClipData clips,
      String[] images,
      NodeTable ownerTable,
      HoverRectList hoverList
   ) {
      // The arrays are stored by reference. count may be smaller than their length.
      overlays = hoverList;
      callText = text;
      // Sized to the array length rather than to count.
      runs = new TextWidthCache(text.length);
      callVectors = vectors;
      // A missing image list becomes an empty array.
      callImages = images == null ? new String[0] : images;
      owners = ownerTable.withCount(count);
      callX = argbX;
      callY = argbY;
      callW = argbW;
      callH = argbH;
      callArgb = innerArgb;
      callRadius = cornerRadius;
      callBorderWidth = strokeWidth;
      callKind = kind;
      callCount = count;
      callClip = callsClip;
      // Clip coordinates arrive in fixed point. Each axis is divided down to pixels, and a value
      // that is not a whole pixel throws.
      clipX = toWholePixels(clips == null ? null : clips.getClipX(), "x");
      clipY = toWholePixels(clips == null ? null : clips.getClipY(), "y");
      clipW = toWholePixels(clips == null ? null : clips.getClipW(), "w");
      clipH = toWholePixels(clips == null ? null : clips.getClipH(), "h");
   }

   /**
    * Copy of a batch with its calls in the given order. Text calls carry their strings along,
    * and the text-width cache starts empty.
    */
   private DrawCallBatch(DrawCallBatch source, int[] indices) {
      // The owner table is remapped with the same index list, so each call keeps its owning node.
      owners = source.owners.remap(indices);
      overlays = source.overlays; // hover rects stay with their nodes, not with draw order
      int n = indices.length;
      callX = new int[n];
      callY = new int[n];
      callW = new int[n];
      callH = new int[n];
      callArgb = new int[n];
      callRadius = new int[n];
      callBorderWidth = new int[n];
      callKind = new byte[n];
      callClip = new int[n];
      callText = new Component[n];

      // Slot k of the copy takes call indices[k] of the source. Only the listed calls are kept, in
      // list order.
      for (int k = 0; k < n; k++) {
         int i = indices[k];
         callX[k] = source.callX[i];
         callY[k] = source.callY[i];
         callW[k] = source.callW[i];
         callH[k] = source.callH[i];
         callArgb[k] = source.callArgb[i];
         callRadius[k] = source.callRadius[i];
         callBorderWidth[k] = source.callBorderWidth[i];
         callKind[k] = source.callKind[i];
         callClip[k] = source.callClip[i];
         callText[k] = source.callText[i];
      }

      callCount = n;
      // A fresh cache is needed because cached entries are keyed by call index, and the indices
      // have changed.
      runs = new TextWidthCache(n);
      // The replay-cache fields keep their defaults, so the copy computes its own order on first
      // use.
      reorderWanted = source.reorderWanted;
      surfaceW = source.surfaceW;
      surfaceH = source.surfaceH;
      // Vector programs, image names and clip rects are shared because calls refer to them by
      // index or id, which copying leaves unchanged.
      callVectors = source.callVectors;
      callImages = source.callImages;
      clipX = source.clipX;
      clipY = source.clipY;
      clipW = source.clipW;
      clipH = source.clipH;
      batchedGlyphMesh = source.batchedGlyphMesh;
      exactGlyphs = source.exactGlyphs;
   }

   /**
    * The replay order of this batch's calls, measuring text with the given font when there is
    * one; null when the batch is not reordered.
    */
   private int[] replayOrderFor(Font font) {
      // Without a font no widths can be measured, so the ordering gets no text boxes.
      return computeReplayOrder(font == null ? null : i -> textWidth(font, i));
   }

   /**
    * The replay order for a given text-width source, or null when reordering is off. The result
    * is cached while the generation, the glyph flags and the presence of a width source stay the
    * same.
    */
   int[] computeReplayOrder(IntUnaryOperator widthOf) {
      // A null order makes mapIndex act as the identity, so replay follows emit order.
      if (!reorderWanted) {
         return null;
      }
      // The cached order is reused only when all four inputs match what it was built with.
      long generation = GenerationCounter.current();
      if (replayOrderComputed
            && replayOrderGeneration == generation
            && replayOrderGlyphState == glyphOrderState()
            && replayOrderHadFont == (widthOf != null)) {
         return replayOrder;
      }
      // Text boxes are computed only when widths can be measured.
      int[][] text = widthOf == null ? null : computeGlyphLayout(widthOf);
      // The result is read by mapIndex as display position → call index for the first callCount
      // positions.
      replayOrder = ItemOrder.orderItems(
         callCount,
         callKind,
         callClip,
         callX,
         callY,
         callW,
         callH,
         DRAW_TEXT,
         DRAW_IMAGE,
         surfaceW,
         surfaceH,
         text == null ? null : text[0],
         text == null ? null : text[1]
      );
      // The inputs are recorded after the order is built, so that the next call can validate the
      // cache.
      replayOrderComputed = true;
      replayOrderGeneration = generation;
      replayOrderGlyphState = glyphOrderState();
      replayOrderHadFont = widthOf != null;
      return replayOrder;
   }

   /**
    * Display position to call index. A null table is the identity.
    */
   private static int mapIndex(int[] indices, int i) {
      return indices == null ? i : indices[i];
   }

   /**
    * Per-call text boxes for ordering, as {@code {xs, widths}}: {@code {0, -1}} for non-text
    * calls, the laid-out box for text calls.
    */
   int[][] computeGlyphLayout(IntUnaryOperator widthOf) {
      // Non-text calls keep {0, -1}. Width -1 marks "no text box".
      int[] bx = new int[callCount];
      int[] bw = new int[callCount];
      Arrays.fill(bw, -1);

      for (int i = 0; i < callCount; i++) {
         // Text calls whose text is null also keep the {0, -1} marker.
         if (callKind[i] == DRAW_TEXT && callText[i] != null) {
            // The glyph paths measure laid-out quads. The font path uses the measured width with
            // callRadius as alignment and callBorderWidth as padding, the same arguments
            // renderInto uses.
            int[] s = (exactGlyphs | batchedGlyphMesh)
               ? layoutGlyphs(i)
               : alignedSpan(callX[i], callW[i], widthOf.applyAsInt(i), callRadius[i], callBorderWidth[i]);
            bx[i] = s[0];
            bw[i] = s[1];
         }
      }

      return new int[][] { bx, bw };
   }
   /**
    * The laid-out box of a text call -- {@code {x, widthFromBoxOrigin}} -- by the same alignment
    * rule the replay uses. A run that fails to lay out yields {@code {0, -1}}.
    */
   private int[] layoutGlyphs(int i) {
      try {
         GlyphLayout.GlyphRun run = GlyphLayout.layout(callText[i].getString(), callX[i], callY[i]);
         // The x is aligned only in batched-mesh-without-exact mode, matching drawGlyphs, which
         // offsets glyphs only in that mode.
         int x = (batchedGlyphMesh & !exactGlyphs)
            ? alignedX(callX[i], callW[i], run.runWidth(), callRadius[i], callBorderWidth[i])
            : callX[i];
         // The width is the furthest quad right edge measured from callX, not from the returned x.
         // It is 0 when the run has no quads.
         int width = run.quads().stream().mapToInt(q -> q.dstX() + q.w() - callX[i]).max().orElse(0);
         return new int[] { x, width };
      } catch (RuntimeException e) {
         return new int[] { 0, -1 };
      }
   }

   /** A text call's aligned span {@code {x, width}}, covering both the box origin and the
    *  aligned text -- by the same rule the replay uses. */
   static int[] alignedSpan(int x, int w, int textWidth, int alignment, int padding) {
      // The span runs from the leftmost of the box origin and the aligned text to the rightmost
      // text end. For example, x = 10, w = 100, width 30 and centered gives ax = 45, lo = 10 and
      // end max(40, 75) = 75, so the result is {10, 65}.
      int ax = alignedX(x, w, textWidth, alignment, padding);
      int lo = Math.min(x, ax);
      return new int[] { lo, Math.max(x + textWidth, ax + textWidth) - lo };
   }

   /**
    * Counts boundaries between neighbouring calls of different categories in replay order. For
    * example, categories A, A, B, A give 2, and a single-category batch gives 0.
    */
   public int countRuns(Font font) {
      int[] lens = replayOrderFor(font);
      int runs = 0;
      int previous = -1;

      for (int i = 0; i < callCount; i++) {
         int category = ItemOrder.classify(callKind[mapIndex(lens, i)], DRAW_TEXT, DRAW_IMAGE);
         if (previous >= 0 && category != previous) {
            runs++;
         }

         previous = category;
      }

      return runs;
   }

   /** {totalRuns, distinctCategories, stateTransitions, scissorTransitions} of the calls in
    *  replay order, in one walk. A run is a maximal span sharing category and clip; the two
    *  transition counts tell whether a run broke on category or on clip. */
   public int[] runStats(Font font) {
      int[] lens = replayOrderFor(font);
      // Eight slots, so only categories 0 to 7 count as distinct.
      boolean[] seen = new boolean[8];
      int recipes = 0;
      int runs = 0;
      int stateTransitions = 0;
      int scissorTransitions = 0;
      int prevCategory = -1;
      int prevClip = Integer.MIN_VALUE;

      for (int display = 0; display < callCount; display++) {
         int i = mapIndex(lens, display);
         int category = ItemOrder.classify(callKind[i], DRAW_TEXT, DRAW_IMAGE);
         if (category >= 0 && category < seen.length && !seen[category]) {
            seen[category] = true;
            recipes++;
         }

         boolean stateChanged = category != prevCategory;
         boolean clipChanged = callClip[i] != prevClip;
         // The first call always opens a run, but transitions are counted only from the second
         // call on. For example, (A, clip 0), (A, clip 1), (B, clip 1) gives 3 runs, 2 categories,
         // 1 state transition and 1 scissor transition.
         if (display == 0 || stateChanged || clipChanged) {
            runs++;
            if (display > 0 && stateChanged) {
               stateTransitions++;
            }

            if (display > 0 && clipChanged) {
               scissorTransitions++;
            }
         }

         prevCategory = category;
         prevClip = callClip[i];
      }

      return new int[] { runs, recipes, stateTransitions, scissorTransitions };
   }

   /**
    * Counts the distinct categories 0 to 7. The order does not change the count, but the replay
    * order is still computed and cached.
    */
   public int countKinds(Font font) {
      int[] lens = replayOrderFor(font);
      boolean[] seen = new boolean[8];
      int kinds = 0;

      for (int i = 0; i < callCount; i++) {
         int category = ItemOrder.classify(callKind[mapIndex(lens, i)], DRAW_TEXT, DRAW_IMAGE);
         if (category >= 0 && category < seen.length && !seen[category]) {
            seen[category] = true;
            kinds++;
         }
      }

      return kinds;
   }

   /**
    * Returns a copy with calls grouped by category, then by clip id.
    */
   public DrawCallBatch sortedByKind() {
      Integer[] indices = new Integer[callCount];

      for (int i = 0; i < callCount; i++) {
         indices[i] = i;
      }

      // Arrays.sort on an object array is stable, so calls equal in category and clip keep their
      // emit order.
      java.util.Arrays.sort(indices, (a, b) -> {
         int byKind = Integer.compare(ItemOrder.classify(callKind[a], DRAW_TEXT, DRAW_IMAGE), ItemOrder.classify(callKind[b], DRAW_TEXT, DRAW_IMAGE));
         return byKind != 0 ? byKind : Integer.compare(callClip[a], callClip[b]);
      });
      int[] lens = new int[callCount];

      for (int i = 0; i < callCount; i++) {
         lens[i] = indices[i];
      }

      return new DrawCallBatch(this, lens);
   }

   /**
    * Divides fixed-point clip values down to pixels. With the scale of 64 named in the message,
    * 128 becomes 2, -128 becomes -2, and 100 throws.
    */
   private static int[] toWholePixels(int[] layoutLocal, String axis) {
      if (layoutLocal == null) {
         return new int[0];
      } else {
         int[] pixels = new int[layoutLocal.length];

         for (int i = 0; i < layoutLocal.length; i++) {
            if (layoutLocal[i] % BoundsTable.FIXED_POINT_SCALE != 0) {
               throw new BoundsTable.LayoutException(
                  "KERNEL_SUBPIXEL",
                  "clip " + i + " " + axis + " is " + layoutLocal[i]
                     + " LayoutLocal, which is not a whole pixel at scale 64"
               );
            }

            pixels[i] = layoutLocal[i] / BoundsTable.FIXED_POINT_SCALE;
         }

         return pixels;
      }
   }

   /**
    * Changing either flag changes glyphOrderState, so the next replay recomputes the cached order.
    */
   public void setExactGlyphs(boolean exactGlyphs) {
      this.exactGlyphs = exactGlyphs;
   }

   public void setBatchedGlyphMesh(boolean batchedGlyphMesh) {
      this.batchedGlyphMesh = batchedGlyphMesh;
   }

   /** The two glyph render flags packed into one value. */
   private int glyphOrderState() {
      // Boolean.hashCode gives 1231 for true and 1237 for false. The four combinations therefore
      // give distinct values: (F,F) 3711, (T,F) 3705, (F,T) 3699 and (T,T) 3693.
      return Boolean.hashCode(exactGlyphs)
         + 2 * Boolean.hashCode(batchedGlyphMesh);
   }

   /**
    * Lays out the glyphs against the font atlas and draws them as textured quads. Atlas pixel
    * coordinates are divided by the atlas size to give 0–1 texture coordinates.
    */
   private void drawGlyphs(CanvasSink drawer, int i) {
      String text = callText[i].getString();
      GlyphLayout.GlyphRun run = GlyphLayout.layout(text, callX[i], callY[i]);
      // The quad count, which sizes the mesh and is passed as the quad count to the drawer.
      long prepared = (long)run.quads().size();
      // Only the mesh path aligns the text. The per-quad path below draws every glyph at its
      // laid-out position.
      if (batchedGlyphMesh && !exactGlyphs) {
         int xOffset = alignedX(callX[i], callW[i], run.runWidth(), callRadius[i], callBorderWidth[i]) - callX[i];
         // Vertical centering uses a fixed height of 8. For example, y = 0 and h = 20 give (20 - 8
         // + 1) / 2 = 6.5, which truncates to 6.
         int yOffset = alignedY(callY[i], callH[i], 8) - callY[i];
         // Eight floats per quad: destination x, y, w, h, then u0, v0, u1, v1.
         java.nio.FloatBuffer vertices = java.nio.FloatBuffer.allocate((int)prepared * 8);

         for (GlyphLayout.GlyphQuad quad : run.quads()) {
            vertices.put(quad.dstX() + xOffset).put(quad.dstY() + yOffset)
               .put(quad.w()).put(quad.h())
               .put(quad.srcX() / (float)FontAtlas.WIDTH).put(quad.srcY() / (float)FontAtlas.HEIGHT)
               .put((quad.srcX() + quad.w()) / (float)FontAtlas.WIDTH).put((quad.srcY() + quad.h()) / (float)FontAtlas.HEIGHT);
         }

         drawer.drawTexturedQuads(
            ResourceLocation.parse(FontAtlas.NAME), vertices.array(), (int)prepared, callArgb[i]
         );
         return;
      }
      for (GlyphLayout.GlyphQuad quad : run.quads()) {
         drawer.drawTexturedQuad(
            ResourceLocation.parse(FontAtlas.NAME), quad.dstX(), quad.dstY(), quad.w(), quad.h(), quad.srcX() / (float)FontAtlas.WIDTH, quad.srcY() / (float)FontAtlas.HEIGHT, (quad.srcX() + quad.w()) / (float)FontAtlas.WIDTH, (quad.srcY() + quad.h()) / (float)FontAtlas.HEIGHT, callArgb[i]
         );
      }
   }

   /**
    * callRadius holds the vector op index. Without vector data, or with an out-of-range index,
    * nothing is drawn.
    */
   private void drawVectors(CanvasSink drawer, int i) {
      if (callVectors == null) {
         return;
      }
      int op = callRadius[i];
      if (op < 0 || op >= callVectors.getOpCount()) {
         return;
      }

      int start = callVectors.getOpStart()[op];
      int length = callVectors.getOpLength()[op];
      int[] operations = new int[length];
      // Copies this op's words out of the shared word column.
      System.arraycopy(callVectors.getWord(), start, operations, 0, length);
      int[] ink = new int[]{
              callVectors.getInkMinX()[op],
              callVectors.getInkMinY()[op],
              callVectors.getInkMaxX()[op],
              callVectors.getInkMaxY()[op]
      };

      List<Long> xy = new ArrayList<>();
      // The op's stroke width is scaled from its ink box to the call's width.
      long stroke = PathLowering.scaleLength(callVectors.getStrokeWidth()[op], ink, callW[i]);
      //a zero stroke width marks a fill: fills are fanned into triangles, not stroked
      boolean fill = callVectors.getStrokeWidth()[op] == 0;

      // Each flattened subpath is fitted from the ink box into the call's rect before it is
      // triangulated or stroked.
      for (List<long[]> path : PathLowering.flatten(operations)) {
         List<long[]> mapped = PathLowering.fitToBox(path, ink, callX[i], callY[i], callW[i], callH[i]);
         if (fill) {
            for (long packed : PathLowering.triangulateFan(mapped)) {
               xy.add(packed);
            }
         } else {
            //flatten the mapped points into consecutive x, y pairs
            long[] flat = new long[mapped.size() * 2];
            for (int v = 0; v < mapped.size(); v++) {
               flat[v * 2] = mapped.get(v)[0];
               flat[v * 2 + 1] = mapped.get(v)[1];
            }
            for (long packed : OutlineBuilder.strokePolyline(flat, stroke, 8, false)) {
               xy.add(packed);
            }
         }
      }

      if (xy.isEmpty()) {
         return;
      }

      // Each packed long is narrowed to int, keeping its low 32 bits, for the coverage test.
      int[] triangles = new int[xy.size()];
      for (int t = 0; t < triangles.length; t++) {
         triangles[t] = (int)(long)xy.get(t);
      }

      // Every pixel of the rect is tested. The expanded coverage e is scaled by the call's alpha,
      // so e = 255 with alpha 128 gives 128. The 16777215 mask keeps the RGB bits.
      int alpha = callArgb[i] >>> 24;
      for (int py = callY[i]; py < callY[i] + callH[i]; py++) {
         for (int px = callX[i]; px < callX[i] + callW[i]; px++) {
            int coverage = ShapeCoverage.countTriangleCoverage(px, py, triangles);
            if (coverage != 0) {
               int outAlpha = (ShapeCoverage.expand4BitTo8(coverage) * alpha) / 255;
               if (outAlpha != 0) {
                  drawer.fillRect(px, py, 1.0F, 1.0F, (outAlpha << 24) | (callArgb[i] & 16777215));
               }
            }
         }
      }
   }

   private void drawRoundedStroke(CanvasSink drawer, int i) {
      int x = callX[i];
      int y = callY[i];
      int w = callW[i];
      int h = callH[i];
      int radius = callRadius[i];
      int bw = callBorderWidth[i];
      int argb = callArgb[i];
      int alpha = argb >>> 24;
      // Pixels deeper than max(border, radius) from every edge are skipped without a coverage
      // test. For example, in a 20×20 rect with border 2 and radius 4, rows 4 to 15 test only
      // columns 0 to 3 and 16 to 19.
      int solidDepth = Math.max(bw, radius);

      for (int py = y; py < y + h; py++) {
         boolean centerRow = py >= y + solidDepth && py < y + h - solidDepth;

         for (int px = x; px < x + w; px++) {
            if (!centerRow || px < x + solidDepth || px >= x + w - solidDepth) {
               int coverage = ShapeCoverage.countInsetCoveredCells(px, py, x, y, w, h, radius, bw);
               if (coverage != 0) {
                  // The same coverage-to-alpha scaling as the vector path.
                  int outAlpha = (ShapeCoverage.expand4BitTo8(coverage) * alpha) / 255;
                  if (outAlpha != 0) {
                     drawer.fillRect(px, py, 1.0F, 1.0F, (outAlpha << 24) | (argb & 16777215));
                  }
               }
            }
         }
      }
   }

   /**
    * Unlike the stroke, the fill tests every pixel of the rect.
    */
   private void drawRoundedFill(CanvasSink drawer, int i) {
      int x = callX[i];
      int y = callY[i];
      int w = callW[i];
      int h = callH[i];
      int radius = callRadius[i];
      int argb = callArgb[i];
      int alpha = argb >>> 24;

      for (int py = y; py < y + h; py++) {
         for (int px = x; px < x + w; px++) {
            int coverage = ShapeCoverage.countCoveredCells(px, py, x, y, w, h, radius);
            if (coverage != 0) {
               int outAlpha = (ShapeCoverage.expand4BitTo8(coverage) * alpha) / 255;
               if (outAlpha != 0) {
                  drawer.fillRect(px, py, 1.0F, 1.0F, (outAlpha << 24) | (argb & 16777215));
               }
            }
         }
      }
   }

   /**
    * The width is rounded up to whole pixels and computed only on a cache miss for this call and
    * generation.
    */
   private int textWidth(Font font, int i) {
      long generation = GenerationCounter.current();
      return runs.cachedWidth(i, generation, () -> Mth.ceil(MantaText.width(font, callText[i])));
   }

   private FormattedCharSequence visualText(int i) {
      long generation = GenerationCounter.current();
      return runs.cachedVisual(i, generation, () -> callText[i].getVisualOrderText());
   }

   /**
    * The inset is padding + 1. Centering ignores the inset and truncates toward zero. For example,
    * x = 10, w = 100, width 31 gives 44.5, which becomes 44. Text 31 wide in a 20-wide box at x =
    * 10 gives 4.5, which becomes 4. Right alignment gives x + w - width - inset; left gives x +
    * inset.
    */
   static int alignedX(int x, int w, int textWidth, int alignment, int padding) {
      int inset = padding + 1;
      return alignment == ALIGN_CENTER ? (int)(x + (w - textWidth) / 2.0F) : (alignment == ALIGN_RIGHT ? x + w - textWidth - inset : x + inset);
   }

   static int alignedY(int y, int h, int fontH) {
      // The +1 rounds odd leftovers downward. For example, y = 10, h = 5 and font height 9 give
      // 8.5, which becomes 8. Since that is above y, it is pinned to y + 1 = 11.
      int ty = (int)(y + (h - fontH + 1) / 2.0F);
      return ty < y ? y + 1 : ty;
   }

   public void render(CanvasSink drawer, Font font, boolean sameCoordinateSpace) {
      render(drawer, font, sameCoordinateSpace, null);
   }

   /** Replays the calls in replay order inside one batched scope of the drawer, switching
    *  scissor at every clip change. */
    public void render(CanvasSink drawer, Font font, boolean sameCoordinateSpace, ReplayProfile profile) {
      renderCounted(drawer, font, sameCoordinateSpace, profile, null);
   }

    /** As {@link #render(CanvasSink, Font, boolean, ReplayProfile)} but returns how many calls
     *  were painted -- an island call with no painter, or a vector call that strokes nothing,
     *  is not counted. */
    public int renderCounted(CanvasSink drawer, Font font, boolean sameCoordinateSpace, ReplayProfile profile,
                      PaintCallback islandPainter) {
      // Time is read only when profiling. BATCH_SPAN includes the drawer's batching overhead,
      // while INNER_SPAN, measured inside renderInto, does not.
      long profileStart = profile != null ? System.nanoTime() : 0L;
      // A one-slot array lets the lambda hand back the painted count.
      int[] paints = {0};
      drawer.runBatched(() -> paints[0] = renderInto(drawer, font, sameCoordinateSpace, profile, islandPainter));
      if (profile != null) {
         profile.addNanos(ReplayProfile.BATCH_SPAN, System.nanoTime() - profileStart);
      }
      return paints[0];
   }

   private int renderInto(CanvasSink drawer, Font font, boolean sameCoordinateSpace,
                          ReplayProfile profile, PaintCallback islandPainter) {
      int paints = 0;
      if (profile != null) {
         // Clears the per-frame totals, so frameNanos holds only this replay until
         // ReplayProfile.recordFrame stores it.
         profile.clearFrame();
      }

      long segmentStart = profile != null ? System.nanoTime() : 0L;
      // The drawer is assumed unclipped at the start, so no disable is issued before the first
      // clipped call.
      int activeClip = 0;
      long segmentClock = segmentStart;
      int[] lens = replayOrderFor(font);

      for (int display = 0; display < callCount; display++) {
         int i = mapIndex(lens, display);
         // Runs before each call, ahead of any scissor change, telling the drawer whether the
         // coming call is non-text.
         drawer.flushIfNeeded(callKind[i] != DRAW_TEXT);
         if (profile != null) {
            long now = System.nanoTime();
            // The time between one call's start and the next is charged to the previous call's
            // kind. Kind bytes index the seven-slot arrays directly.
            if (display > 0) {
               int kind = callKind[mapIndex(lens, display - 1)];
               profile.nanos[kind] += now - segmentClock;
               profile.calls[kind]++;
               profile.frameNanos[kind] += now - segmentClock;
            }

            segmentClock = now;
         }

         // Scissor changes only when the clip id changes. Moving from one clip to another disables
         // the old scissor first, and clip k uses rect k - 1.
         if (callClip[i] != activeClip) {
            if (activeClip != 0) {
               drawer.disableScissor();
            }

            activeClip = callClip[i];
            if (activeClip != 0) {
               drawer.enableScissor(clipX[activeClip - 1], clipY[activeClip - 1], clipW[activeClip - 1], clipH[activeClip - 1]);
            }
         }

         if (callKind[i] == ISLAND_IMAGE) {
            // Without a painter, island calls are skipped and not counted.
            if (islandPainter != null) {
               islandPainter.paint(callRadius[i], callX[i], callY[i], callW[i], callH[i]);
               paints++;
            }
         } else if (callKind[i] == DRAW_IMAGE) {
            // Draws the whole texture (0–1 coordinates) with tint -1, where all bits set means
            // opaque white.
            drawer.drawTexturedQuad(
               ResourceLocation.parse(callImages[callRadius[i]]),
               callX[i],
               callY[i],
               callW[i],
               callH[i],
               0.0F,
               0.0F,
               1.0F,
               1.0F,
               -1
            );
            paints++;
         } else if (callKind[i] == DRAW_VECTOR) {
            // The exact path is always counted, even when it draws nothing. The stroker path is
            // counted only when it reports a positive result.
            if (exactGlyphs) {
               drawVectors(drawer, i);
               paints++;
            } else if (PathStroker.strokePath(callVectors, callRadius[i], drawer, callX[i], callY[i], callW[i], callH[i], callArgb[i], sameCoordinateSpace) > 0) {
               paints++;
            }
         } else if (callKind[i] == DRAW_TEXT) {
            // The glyph paths need no font. The font path skips the call, uncounted, when the font
            // is null.
            if (exactGlyphs | batchedGlyphMesh) {
               drawGlyphs(drawer, i);
               paints++;
            } else if (font != null) {
               int tw = textWidth(font, i);
               int tx = alignedX(callX[i], callW[i], tw, callRadius[i], callBorderWidth[i]);
               int ty = alignedY(callY[i], callH[i], font.lineHeight);
               drawer.drawText(font, visualText(i), tx, ty, callArgb[i], false);
               paints++;
            }
         } else {
            switch (callKind[i]) {
               case FILL_ROUNDED:
                  if (exactGlyphs) {
                     drawRoundedFill(drawer, i);
                  } else {
                     drawer.fillRoundedRect(callX[i], callY[i], callW[i], callH[i], callRadius[i], callArgb[i]);
                  }
                  break;
               case STROKE_ROUNDED:
                  if (exactGlyphs) {
                     drawRoundedStroke(drawer, i);
                  } else {
                     drawer.strokeRoundedRect(callX[i], callY[i], callW[i], callH[i], callRadius[i], callBorderWidth[i], callArgb[i]);
                  }
                  break;
               default:
                  // FILL_RECT and any unrecognised kind are drawn as a plain rect. Every call
                  // reaching this branch is counted.
                  drawer.fillRect(callX[i], callY[i], callW[i], callH[i], callArgb[i]);
            }

            paints++;
         }
      }

      drawer.flushBatch();
      //the time after the last call, including the final flush, is charged to that call's kind
      if (profile != null && callCount > 0) {
         long now = System.nanoTime() - segmentClock;
         int kind = callKind[mapIndex(lens, callCount - 1)];
         profile.nanos[kind] += now;
         profile.calls[kind]++;
         profile.frameNanos[kind] += now;
      }

      // Turns off a scissor left on by the last clipped call, so the drawer ends unclipped.
      if (activeClip != 0) {
         drawer.disableScissor();
      }

      if (profile != null) {
         profile.addNanos(ReplayProfile.INNER_SPAN, System.nanoTime() - segmentStart);
      }

      return paints;
   }

   public int getCallCount() {
      return callCount;
   }

   public int overlayAt(CanvasSink drawer, int x, int y) {
      // Hover rects are drawn using this batch's whole-pixel clip rects.
      return overlays.drawHovered(drawer, x, y, clipX, clipY, clipW, clipH);
   }

   public static String[] atlasNames() {
      return PaintOps.opNames();
   }

   public int[] packedCalls() {
      // The count limits the scan to emitted calls, since the arrays may be longer.
      return PaintOps.findImageBox(callKind, callCount, callX, callY, callW, callH);
   }

   public static DrawCallBatch compile(
      TopologySectionEncoder.TopologyColumns topology,
      RenderCommandEncoder.RenderCommand draw,
      MaterialEncoder.Material color,
      StringPoolEncoder.StringPool text,
      VectorProgramSectionEncoder.VectorProgramColumns vectors,
      ClipBufferEncoder.ClipData clip,
      List<String> imageIds,
      BoundsTable.PackedRects layout
   ) {
      // Each overload supplies one more default: here no layout props or replicators; then no
      // scroll offsets; then the default reordering; then no extra multipliers.
      return compileOrdered(topology, draw, color, text, vectors, clip, imageIds, layout, null, null);
   }

   public static DrawCallBatch compileOrdered(
      TopologySectionEncoder.TopologyColumns topology,
      RenderCommandEncoder.RenderCommand draw,
      MaterialEncoder.Material color,
      StringPoolEncoder.StringPool text,
      VectorProgramSectionEncoder.VectorProgramColumns vectors,
      ClipBufferEncoder.ClipData clip,
      List<String> imageIds,
      BoundsTable.PackedRects layout,
      LayoutSectionEncoder.Layout props,
      int[] replicatorPerId
   ) {
      return compileWithOffsets(topology, draw, color, text, vectors, clip, imageIds, layout, props, replicatorPerId, null);
   }

   /**
    * As {@link #compileOrdered}, with scroll offsets: when given, they are applied to the layout
    * before the calls are emitted.
    */
   public static DrawCallBatch compileWithOffsets(
      TopologySectionEncoder.TopologyColumns topology,
      RenderCommandEncoder.RenderCommand draw,
      MaterialEncoder.Material color,
      StringPoolEncoder.StringPool text,
      VectorProgramSectionEncoder.VectorProgramColumns vectors,
      ClipBufferEncoder.ClipData clip,
      List<String> imageIds,
      BoundsTable.PackedRects layout,
      LayoutSectionEncoder.Layout props,
      int[] replicatorPerId,
      int[] scrollOffsets
   ) {
      return compileReorderable(topology, draw, color, text, vectors, clip, imageIds, layout, props, replicatorPerId, scrollOffsets, REORDER_BY_DEFAULT);
   }

   public static DrawCallBatch compileReorderable(
      TopologySectionEncoder.TopologyColumns topology,
      RenderCommandEncoder.RenderCommand draw,
      MaterialEncoder.Material color,
      StringPoolEncoder.StringPool text,
      VectorProgramSectionEncoder.VectorProgramColumns vectors,
      ClipBufferEncoder.ClipData clip,
      List<String> imageIds,
      BoundsTable.PackedRects layout,
      LayoutSectionEncoder.Layout props,
      int[] replicatorPerId,
      int[] scrollOffsets,
      boolean reorderable
   ) {
      return compileFull(topology, draw, color, text, vectors, clip, imageIds, layout, props, replicatorPerId, scrollOffsets, reorderable, null);
   }

   /** As {@link #compileReorderable}, with extra per-node multipliers passed through to the
    *  emitter; callers without them pass null. */
   public static DrawCallBatch compileFull(
      TopologySectionEncoder.TopologyColumns topology,
      RenderCommandEncoder.RenderCommand draw,
      MaterialEncoder.Material color,
      StringPoolEncoder.StringPool text,
      VectorProgramSectionEncoder.VectorProgramColumns vectors,
      ClipBufferEncoder.ClipData clip,
      List<String> imageIds,
      BoundsTable.PackedRects layout,
      LayoutSectionEncoder.Layout props,
      int[] replicatorPerId,
      int[] scrollOffsets,
      boolean reorderable,
      int[] extraMultipliers
   ) {
      // Extents come from the layout before scrolling. The scrolled layout replaces it afterwards
      // and is the one the root size is read from below.
      int[] widthHeight = LayoutSizes.extentWithOverrides(topology, props, layout);
      if (scrollOffsets != null) {
         layout = LayoutSizes.applyOffsets(topology, layout, scrollOffsets);
      }
      // One node per parent-index entry.
      int count = topology.getParentIndex().length;
      // The largest replicator count, never below 1, so no replicators means a multiplier of 1.
      int multiplier = 1;
      if (replicatorPerId != null) {
         for (int instances : replicatorPerId) {
            multiplier = Math.max(multiplier, instances);
         }
      }

      int maxCalls = draw.commandOpcode().length * MAX_CALLS_PER_RECT * multiplier;
      int[] outArgbX = new int[maxCalls];
      int[] outArgbY = new int[maxCalls];
      int[] outArgbW = new int[maxCalls];
      int[] outArgbH = new int[maxCalls];
      int[] innerArgb = new int[maxCalls];
      int[] cornerRadius = new int[maxCalls];
      int[] strokeWidth = new int[maxCalls];
      byte[] kind = new byte[maxCalls];
      Component[] text2 = new Component[maxCalls];
      int[] callsClip = new int[maxCalls];
      NodeTable ownerTable = NodeTable.createFilled(maxCalls);
      HoverRectList hoverList = new HoverRectList();
      // Advanced by the emitter. Its final value is the number of calls written, which becomes
      // callCount.
      int[] cursor = {0};
      // An empty tree emits nothing, so callCount is 0, and reordering stays off below.
      if (count > 0) {
         DrawOpRecorder.emitRenderOps(
            topology, draw, color, text, vectors, clip, layout, props, replicatorPerId, widthHeight, scrollOffsets, 0,
            outArgbX, outArgbY, outArgbW, outArgbH, innerArgb, cornerRadius, strokeWidth, kind, text2, callsClip,
            ownerTable.getNode(), hoverList, extraMultipliers, cursor
         );
      }

      DrawCallBatch batch = new DrawCallBatch(
         outArgbX, outArgbY, outArgbW, outArgbH, innerArgb, cornerRadius, strokeWidth, kind, cursor[0], text2, vectors, callsClip, clip,
         imageIds == null ? null : imageIds.toArray(new String[0]), ownerTable, hoverList
      );
      batch.reorderWanted = reorderable && count > 0;
      if (batch.reorderWanted) { // the surface size is the root node's layout rect
         batch.surfaceW = layout.widthAt(0);
         batch.surfaceH = layout.heightAt(0);
      }

      return batch;
   }

   /** Timing of replays: per-kind totals plus per-span samples for each recorded frame. */
   public static final class ReplayProfile {
      public static final int BATCH_SPAN = 7;
      public static final int INNER_SPAN = 8;
      private static final int SPANS = 9;
      final long[] nanos = new long[7];
      final int[] calls = new int[7];
      final long[] frameNanos = new long[SPANS];
      // per span, the frame totals of up to 4096 frames
      private final long[][] perFrame = new long[SPANS][4096];
      private int frames;

      public void addNanos(int span, long elapsed) {
         frameNanos[span] += elapsed;
      }

      /**
       * Stores the current frame totals. It does not clear them; renderInto does that at the start
       * of the next replay.
       */
      public void recordFrame() {
         for (int i = 0; i < frameNanos.length; i++) {
            if (frames < perFrame[i].length) {
               perFrame[i][frames] = frameNanos[i];
            }
         }
         frames++;
      }

      public void clearFrame() {
         Arrays.fill(frameNanos, 0L);
      }

      /** {p50, p95, samples, frames} of the recorded frame totals of a span. */
      public long[] percentiles(int span) {
         // Nearest-rank percentiles with index ceil(p × n) - 1. For example, with n = 10, p50 is
         // sorted[4] and p95 is sorted[9]. With n = 1 both are sorted[0].
         int samples = Math.min(frames, perFrame[span].length);
         if (samples == 0) {
            return new long[]{0L, 0L, 0L, frames};
         }
         long[] sorted = Arrays.copyOf(perFrame[span], samples);
         Arrays.sort(sorted);
         return new long[]{sorted[(int) Math.ceil(0.5 * samples) - 1], sorted[(int) Math.ceil(0.95 * samples) - 1], samples, frames};
      }

      public long[] getNanos() {
         // Returns copies, so callers cannot alter the running totals.
         return nanos.clone();
      }

      public int[] getCalls() {
         return calls.clone();
      }
   }

}
