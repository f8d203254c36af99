package com.ixleria.internal;

import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Label -- renders a text string at a fixed position with a given colour.
 *
 * Text, position, size, colour and font scale can change via dynamic bindings on the
 * context's handler. If colorBinding is null, the default color is used. Supports
 * ellipsis shrinking, clipping, text shadow/decoration ({@link TextStyle}) and
 * auto-sizing ({@link AutoSize}).
 */
public final class LabelWidget implements RenderNode {
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    public final net.minecraft.network.chat.Component defaultComponent;
    public final int colorArgb;
    public final int hoverColorArgb;
    public final boolean clickable;
    public final boolean bold;
    public final TextAlign align;
    public final String[] classes;
    public final Binding colorBinding;
    public final Binding xBinding;
    public final Binding yBinding;
    public final Binding wBinding;
    public final Binding hBinding;
    public final int borderWidth;
    /** Animates this label's position, size and color when bound. */
    public final Binding transitionBinding;
    /** Single-line ellipsis shrink: ellipsize the text (with "…") when it exceeds the padded box width. */
    public final boolean shrinkText;
    /** Inner text padding (px): reduces the available text width and adds to the auto-sized box. */
    public final int textPad;
    /** Font scale factor (1.0 = normal). */
    public final float fontScale;
    public final TextStyle textStyle;
    public final float[] clipRect; // {left, top, right, bottom} in screen-space, or null
    /** Dynamic "font-scale" binding (percent) looked up per frame on the matching class; null = static fontScale. */
    public final Binding fontScaleBinding;

    /** Content-size-driven autosizing; {@link AutoSize#NONE} = explicit/default layout. */
    public final AutoSize sizing;

    private Style buildStyle() {
        // bold and textStyle are final, so the built style never changes after the first call.
        if (styleMemo != null) return styleMemo;
        Style s = Style.EMPTY;
        if (bold) s = s.withBold(true);
        if (textStyle != null && textStyle.isItalic()) s = s.withItalic(true);
        if (textStyle != null && textStyle.getFontFamily() != null) s = s.withFont(textStyle.getFontFamily());
        styleMemo = s;
        return s;
    }

    private Component toLiteral(String s) {
        Style style = buildStyle();
        net.minecraft.network.chat.MutableComponent m = Component.literal(s);
        // buildStyle returns the Style.EMPTY instance itself when nothing was applied, so an
        // identity check is enough to skip withStyle.
        return style == Style.EMPTY ? m : m.withStyle(style);
    }

    /** Generation-keyed memos: avoid per-frame String.getString() / literal build / font.width(). */
    private long defaultStringGen = -1L;
    private String defaultStringMemo;
    /** (buildStyle) textStyle is final per instance; memoize the built style once. */
    private net.minecraft.network.chat.Style styleMemo;
    private long rawGen = -1L;
    private String rawTextMemo;
    private float rawScaleMemo = Float.NaN;
    private int rawWidthMemo;
    /** Identity memo over the whole measure+ellipsize+build+style+measure chain. */
    private long finalGen = -1L;
    private String finalSrcMemo;
    private float finalScaleMemo = Float.NaN;
    private int finalAvailWMemo = Integer.MIN_VALUE;
    private String finalTextMemo;
    private Component finalCompMemo;
    private int finalWidthMemo;

    /** Scratch buffers for the world-space clip test. */
    private final float[] clipScratch = new float[4];
    /**
     * Reused on every frame so the world clip test allocates nothing. They are shared per
     * instance.
     */
    private final Matrix4f relScratch = new Matrix4f();

    private int measureRawWidth(Font font, String text, float scale) {
        long gen = GenerationCounter.current();
        // The float == comparison against the NaN initial value fails, so the first call always
        // measures.
        if (gen == rawGen && rawScaleMemo == scale && text.equals(rawTextMemo)) return rawWidthMemo;
        int w = (int) (font.width(toLiteral(text)) * scale);
        rawGen = gen;
        rawTextMemo = text;
        rawScaleMemo = scale;
        rawWidthMemo = w;
        return w;
    }

    @SuppressWarnings("checkstyle:ParameterNumber")
    public LabelWidget(int x, int y, int w, int h, Component componentText,
                       int colorArgb, int hoverColorArgb, boolean clickable, boolean bold, TextAlign align,
                       String[] classes, Binding colorBinding,
                       Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                       int borderWidth, Binding transitionBinding, boolean shrinkText, int textPad,
                       float fontScale, TextStyle textStyle, float[] clipRect,
                       Binding fontScaleBinding, AutoSize sizing) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.defaultComponent = componentText;
        this.colorArgb = colorArgb;
        this.hoverColorArgb = hoverColorArgb;
        this.clickable = clickable;
        this.bold = bold;
        this.align = align;
        // A null classes becomes an empty array, so classes.length and the handler lookups never
        // see null.
        this.classes = classes != null ? classes : new String[0];
        this.colorBinding = colorBinding;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        this.borderWidth = borderWidth;
        this.transitionBinding = transitionBinding;
        this.shrinkText = shrinkText;
        this.textPad = textPad;
        // A non-positive static scale is replaced by 1.0.
        this.fontScale = fontScale <= 0 ? 1.0f : fontScale;
        this.textStyle = textStyle != null ? textStyle : TextStyle.DEFAULT;
        this.clipRect = clipRect;
        this.fontScaleBinding = fontScaleBinding;
        this.sizing = sizing != null ? sizing : AutoSize.NONE;
    }

    @Override
    public void render(RenderContext ctx) {
        long t0 = FrameProfiler.frameClockNanos();
        long a0 = FrameProfiler.sampleAllocBytes();
        // The finally block records the TEXT phase time and allocation on every path, including
        // the many early returns and any exception.
        try {
            renderText(ctx);
        } finally {
            FrameProfiler.addPhaseNanos(
                    Phase.TEXT,
                    FrameProfiler.frameClockNanos() - t0);
            FrameProfiler.addPhaseAllocBytes(
                    Phase.TEXT,
                    FrameProfiler.sampleAllocBytes() - a0);
        }
    }

    private void renderText(RenderContext ctx) {
        // Resolve text (dynamic text lookup via the context's handler)
        String text;
        if (defaultComponent == null) {
            text = "";
        } else {
            long gen = GenerationCounter.current();
            // The default text is converted to a String only once per generation.
            if (gen != defaultStringGen || defaultStringMemo == null) {
                defaultStringMemo = defaultComponent.getString();
                defaultStringGen = gen;
            }
            text = defaultStringMemo;
        }
        if (ctx.handler != null) {
            String dynamicText = ctx.handler.getDynamicText(classes, text);
            // A null dynamic text keeps the default text, while an empty one hides the label.
            if (dynamicText != null) text = dynamicText;
        }
        // An empty or null resolved text ends the frame before autosizing, hover classes and
        // colour resolution.
        if (text == null || text.isEmpty()) return;

        // Resolve fontScale from dynamic binding (overrides static fontScale)
        float effectiveFontScale = fontScale;
        if (fontScaleBinding != null && ctx.handler != null) {
            // -1 is the "unbound" default. Null or negative keeps the static fontScale. Example:
            // 150 gives 1.5.
            Integer percent = ctx.handler.getDynamicNumber(classes, fontScaleBinding.getKey(), -1);
            if (percent != null && percent >= 0) {
                effectiveFontScale = percent / 100f;
            }
            // Fall back to 1.0 for a non-positive scale
            if (effectiveFontScale <= 0) effectiveFontScale = 1.0f;
        }

        // Resolve dynamic position/size
        int px = DynamicValues.resolveNumber(x, xBinding, classes, ctx.handler);
        int py = DynamicValues.resolveNumber(y, yBinding, classes, ctx.handler);
        int pw = DynamicValues.resolveNumber(w, wBinding, classes, ctx.handler);
        int ph = DynamicValues.resolveNumber(h, hBinding, classes, ctx.handler);

        // Spring-transition position / size when bound.
        if (transitionBinding != null && ctx.handler != null) {
            px = MotionAnimations.animateSpring(this, "x", px, transitionBinding, classes, ctx.handler);
            py = MotionAnimations.animateSpring(this, "y", py, transitionBinding, classes, ctx.handler);
            pw = MotionAnimations.animateSpring(this, "w", pw, transitionBinding, classes, ctx.handler);
            ph = MotionAnimations.animateSpring(this, "h", ph, transitionBinding, classes, ctx.handler);
        }

        // Content autosizing: size from the measured text plus border and text padding, then clamp.
        if (sizing.isActive()) {
            if (sizing.isAutoWidth()) {
                // The auto width matches the box budget used below. Example: raw width 40, border
                // 1 and textPad 4 give 40 + 4 + 4 = 48, so availW comes back to exactly 40 and the
                // text is not ellipsized.
                pw = measureRawWidth(ctx.font, text, effectiveFontScale) + (borderWidth + 1) * 2 + textPad;
            }
            if (sizing.isAutoHeight()) {
                // Vertical padding is applied on both sides. Example: lineHeight 9 at scale 1.5
                // gives ceil(13.5) = 14, plus 8 for textPad 4, so the box is 22.
                ph = (int) Math.ceil(ctx.font.lineHeight * effectiveFontScale) + textPad * 2;
            }
            pw = sizing.clampWidth(pw);
            ph = sizing.clampHeight(ph);
        }

        // Apply hover class if mouse is inside this label region.
        if (classes.length > 0 &&
                ctx.mouseX >= px && ctx.mouseX < px + pw &&
                ctx.mouseY >= py && ctx.mouseY < py + ph) {
            RenderBridgeHolder.get().applyClasses(classes);
        }

        // Text color: bound (and optionally tweened) base color, lerped toward
        // hoverColorArgb by the hover progress of clickable labels.
        int baseFillColor = DynamicValues.resolveColor(colorArgb, colorBinding, classes, ctx.handler);
        if (transitionBinding != null && ctx.handler != null) {
            baseFillColor = MotionAnimations.animateTween(this, "color", baseFillColor, transitionBinding, classes, ctx.handler);
        }
        int effectiveColor = baseFillColor;
        // The alpha byte gates the hover lerp, because >>> binds tighter than !=. A fully
        // transparent hover colour disables hover blending.
        if (clickable && hoverColorArgb >>> 24 != 0) {
            boolean isHovered = ctx.mouseX >= px && ctx.mouseX < px + pw
                    && ctx.mouseY >= py && ctx.mouseY < py + ph;
            float hoverProgress = HoverAnimator.hoverProgress(this, classes, isHovered);
            // Skips the lerp for negligible progress, so the settled state uses the base colour
            // exactly.
            if (hoverProgress > 0.001f) {
                effectiveColor = MotionAnimations.lerpColor(effectiveColor, hoverColorArgb, hoverProgress);
            }
        }
        // A fully transparent result draws nothing: no shadow and no decoration either.
        if (effectiveColor >>> 24 == 0) return;

        // 1px padding beyond the border on each side.
        // Plus shrinkText's extra textPad so the text fits inside the padded box.
        int textPadX = borderWidth + 1;
        int textBoxW = pw - textPadX * 2;
        // Integer.MIN_VALUE marks "no shrinking" and is also part of the memo key, so toggling
        // shrinkText can never reuse a stale ellipsized result. Example: pw 48 and border 1 give
        // textBoxW 44; textPad 4 then gives availW 40.
        int availW = shrinkText ? textBoxW - textPad : Integer.MIN_VALUE; // text area (padding removed)

        // Identity memo over (text, fontScale, availW): measure/ellipsize/literal/style/width results.
        String source = text; // memo key: the resolved text before ellipsizing
        long gen = GenerationCounter.current();
        Component comp;
        Style style;
        int textW;
        // A hit needs the same generation, scale, availW and source text. The NaN and -1 initial
        // values make the first comparison fail. When ellipsizing left nothing, finalCompMemo is
        // null, so that case is recomputed every frame.
        if (gen == finalGen && finalScaleMemo == effectiveFontScale
                && availW == finalAvailWMemo && source.equals(finalSrcMemo) && finalCompMemo != null) {
            text = finalTextMemo;
            comp = finalCompMemo;
            textW = finalWidthMemo;
            style = buildStyle();
        } else {
            if (shrinkText) {
                net.minecraft.client.gui.Font font = ctx.font;
                int widthLimit = availW;
                int rawTextW = measureRawWidth(font, text, effectiveFontScale);
                // Shrinking is skipped when there is no positive width budget, which includes the
                // MIN_VALUE sentinel. In that case the full text is kept.
                if (widthLimit > 0 && rawTextW > widthLimit) {
                    // Reserve space for "…".
                    float ellipsW = font.width("\u2026") * effectiveFontScale;
                    // When even "…" does not fit, the text is hidden rather than overflowing. The
                    // early return below then skips drawing.
                    if ((int) ellipsW < widthLimit) {
                        final float scale = effectiveFontScale;
                        text = ellipsize(text, s -> (int) (font.width(toLiteral(s)) * scale), widthLimit);
                    } else {
                        text = ""; // box too narrow even for "…": hide text
                    }
                }
            }
            style = buildStyle();
            comp = text.isEmpty() ? null : toLiteral(text);
            textW = comp != null ? (int) (ctx.font.width(comp) * effectiveFontScale) : 0;
            finalGen = gen;
            finalSrcMemo = source;
            finalScaleMemo = effectiveFontScale;
            finalAvailWMemo = availW;
            finalTextMemo = text;
            finalCompMemo = comp;
            finalWidthMemo = textW;
        }

        // Text can become empty after ellipsizing, so both checks are needed before drawing.
        if (text.isEmpty() || comp == null) return;

        // Compute x position based on alignment
        int constX = switch (align) {
            case LEFT -> px + textPadX;
            case CENTER -> {
                // Centering uses the whole box width, since the border padding is symmetric. The
                // cast truncates the fractional half pixel.
                float ctr = px + (pw - textW) / 2.0f;
                yield (int) ctr;
            }
            case RIGHT -> px + pw - textW - textPadX;
        };
        int drawX = constX;

        // Vertical: center text in the box. Use float to avoid integer truncation error.
        float scaledH = ctx.font.lineHeight * effectiveFontScale;
        // Float keeps the half pixel before the final cast. Example: ph 20 and scaledH 9 give (20
        // - 9 + 1) / 2 = 6, so the text is drawn at py + 6.
        int drawY = (int) (py + (ph - scaledH + 1) / 2.0f);
        // Keep the text from starting above the box's top edge.
        if (drawY < py) drawY = py + 1;

        // Screen-space clip: skip text fully outside the clip region, trim glyphs
        // that cross its left or right edge.
        if (clipRect != null) {
            float cl = clipRect[0], ct = clipRect[1], cr = clipRect[2], cb = clipRect[3];
            if (drawY >= cb || drawY + scaledH <= ct) return;
            if (drawX >= cr || drawX + textW <= cl) return;

            if (drawX < cl) {
                // Text starts left of clip. Drop glyphs until we reach the
                // visible portion, one char at a time.
                float excess = cl - drawX;
                StringBuilder trimmed = new StringBuilder();
                float consumed = 0;
                float nx = drawX;
                boolean started = false;
                for (int ci = 0; ci < text.length(); ci++) {
                    var ch = net.minecraft.network.chat.Component.literal(String.valueOf(text.charAt(ci)));
                    if (style != net.minecraft.network.chat.Style.EMPTY) ch = ch.withStyle(style);
                    float cw = ctx.font.width(ch) * effectiveFontScale;
                    // Once one glyph is kept, `started` keeps every later glyph. Only a leading
                    // run of whole glyphs that fits inside the hidden excess is dropped.
                    if (!started && consumed + cw <= excess) {
                        consumed += cw;
                        nx += cw;
                    } else {
                        started = true;
                        trimmed.append(text.charAt(ci));
                    }
                }
                text = trimmed.toString();
                // drawX advances by the dropped glyph widths, so the remaining glyphs stay at
                // their original screen positions.
                drawX = (int) nx;
                if (text.isEmpty()) return;
                comp = net.minecraft.network.chat.Component.literal(text);
                if (style != net.minecraft.network.chat.Style.EMPTY) comp = ((MutableComponent) comp).withStyle(style);
                textW = (int) (ctx.font.width(comp) * effectiveFontScale);
            }
            // This uses drawX and textW as updated by the left trim, so a label that crosses both
            // edges gets trimmed on both sides.
            if (drawX + textW > cr) {
                // Text overflows right edge: keep the chars that fit.
                StringBuilder visible = new StringBuilder();
                float nx = drawX;
                for (int cj = 0; cj < text.length(); cj++) {
                    var ch = net.minecraft.network.chat.Component.literal(String.valueOf(text.charAt(cj)));
                    if (style != net.minecraft.network.chat.Style.EMPTY) ch = ch.withStyle(style);
                    float cw = ctx.font.width(ch) * effectiveFontScale;
                    // The first glyph that would cross the right edge stops the loop. A partially
                    // visible glyph is dropped, not cut.
                    if (nx + cw > cr) break;
                    visible.append(text.charAt(cj));
                    nx += cw;
                }
                text = visible.toString();
                if (text.isEmpty()) return;
                comp = net.minecraft.network.chat.Component.literal(text);
                if (style != net.minecraft.network.chat.Style.EMPTY) comp = ((MutableComponent) comp).withStyle(style);
                textW = (int) (ctx.font.width(comp) * effectiveFontScale);
            }
        }

        // World-space clip: test against the world clip box through the scissor entry matrix.
        if (ctx.hasRenderBuffers() && ctx.worldClipBox != null && ctx.scissorEntryMat != null) {
            // Re-measured from the current comp, since the screen-space trim may have shortened
            // the text.
            int tw = (int) (ctx.font.width(comp) * effectiveFontScale);
            // A false result skips the label entirely. Otherwise clipScratch holds left, top,
            // right, bottom in the same order as clipRect.
            if (!RenderHelper.clipRect(clipScratch, relScratch, ctx.worldClipBox, ctx.scissorEntryMat, ctx.poseStack,
                    drawX, drawY, drawX + tw, drawY + scaledH)) return;
            float cl = clipScratch[0], ct = clipScratch[1], cr = clipScratch[2], cb = clipScratch[3];
            if (drawY >= cb || drawY + scaledH <= ct) return;
            if (drawX >= cr || drawX + tw <= cl) return;
            if (drawX < cl) {
                // Left-edge trim
                float excess = cl - drawX;
                StringBuilder trimmed = new StringBuilder();
                float consumed = 0;
                float nx = drawX;
                boolean started = false;
                for (int ck = 0; ck < text.length(); ck++) {
                    var ch = net.minecraft.network.chat.Component.literal(String.valueOf(text.charAt(ck)));
                    if (style != net.minecraft.network.chat.Style.EMPTY) ch = ch.withStyle(style);
                    float cw = ctx.font.width(ch) * effectiveFontScale;
                    if (!started && consumed + cw <= excess) { consumed += cw; nx += cw; }
                    else { started = true; trimmed.append(text.charAt(ck)); }
                }
                text = trimmed.toString();
                drawX = (int) nx;
                if (text.isEmpty()) return;
                comp = net.minecraft.network.chat.Component.literal(text);
                if (style != net.minecraft.network.chat.Style.EMPTY) comp = ((MutableComponent) comp).withStyle(style);
                tw = (int) (ctx.font.width(comp) * effectiveFontScale);
            }
            if (drawX + tw > cr) {
                // Right-edge truncate
                StringBuilder visible = new StringBuilder();
                float nx = drawX;
                for (int cj = 0; cj < text.length(); cj++) {
                    var ch = net.minecraft.network.chat.Component.literal(String.valueOf(text.charAt(cj)));
                    if (style != net.minecraft.network.chat.Style.EMPTY) ch = ch.withStyle(style);
                    float cw = ctx.font.width(ch) * effectiveFontScale;
                    if (nx + cw > cr) break;
                    visible.append(text.charAt(cj));
                    nx += cw;
                }
                text = visible.toString();
                if (text.isEmpty()) return;
                comp = net.minecraft.network.chat.Component.literal(text);
                if (style != net.minecraft.network.chat.Style.EMPTY) comp = ((MutableComponent) comp).withStyle(style);
                tw = (int) (ctx.font.width(comp) * effectiveFontScale);
            }
        }

        // Text shadow: draw an offset copy before the main glyphs,
        // slightly behind them (z 0.025 vs main 0.03).
        if (textStyle != null && textStyle.hasShadow()) {
            // The shadow is drawn first and slightly behind the main glyphs. It uses its own
            // colour, unaffected by hover or transitions.
            drawComponent(ctx, comp,
                    drawX + textStyle.getShadowDx(),
                    drawY + textStyle.getShadowDy(),
                    textStyle.getShadowColorArgb(),
                    effectiveFontScale, 0.025f);
        }

        // Main glyph draw.
        drawComponent(ctx, comp, drawX, drawY, effectiveColor, effectiveFontScale, 0.03f);

        // Text decoration: solid lines in the text color.
        if (textStyle != null && textStyle.hasDecoration()) {
            int flags = textStyle.getDecorationFlags();
            int decColor = effectiveColor;
            // Measured after clipping, so decorations span only the visible glyphs.
            int decWidth = (int) (ctx.font.width(comp) * effectiveFontScale);
            // Line thickness follows the scale but is at least 0.5. Example: scale 2 gives 2 px
            // lines.
            float lineH = Math.max(0.5f, effectiveFontScale);
            if ((flags & TextStyle.DEC_UNDERLINE) != 0) {
                fillRect(ctx, drawX, drawY + scaledH + 1, decWidth, lineH, decColor);
            }
            if ((flags & TextStyle.DEC_LINE_THROUGH) != 0) {
                // The line-through sits at 45% of the scaled line height. The underline sits 1 px
                // below it, and the overline sits on the top edge.
                fillRect(ctx, drawX, drawY + scaledH * 0.45f, decWidth, lineH, decColor);
            }
            if ((flags & TextStyle.DEC_OVERLINE) != 0) {
                fillRect(ctx, drawX, drawY, decWidth, lineH, decColor);
            }
        }
    }

    /**
     * Draw helper: with render buffers, draws through the context's pose stack
     * translated to (x, y, glyphLocalZ); otherwise draws directly on the surface,
     * scaling through the context's pose stack when needed.
     *
     * @param glyphLocalZ z offset for this component: 0.03 main text, 0.025 shadow
     */
    private static void drawComponent(RenderContext ctx, Component comp, float x, float y, int color,
                                      float scale, float glyphLocalZ) {
        // Skips fully transparent colours, which also covers a shadow colour with zero alpha.
        if (color >>> 24 == 0) return;

        if (ctx.hasRenderBuffers()) {
            // Push and pop are paired, so the caller's pose is unchanged after each draw.
            ctx.poseStack.pushPose();
            ctx.poseStack.translate(x, y, glyphLocalZ);
            if (scale != 1.0f) ctx.poseStack.scale(scale, scale, 1.0f);
            ctx.surface.drawText(ctx.font, comp, 0.0f, 0.0f, color, false);
            ctx.poseStack.popPose();
            return;
        }

        // Without render buffers, the pose stack is touched only when scaling is needed.
        if (scale == 1.0f) {
            ctx.surface.drawText(ctx.font, comp, x, y, color, false);
        } else {
            ctx.getPoseStack().pushPose();
            ctx.getPoseStack().translate(x, y, 0.0f);
            ctx.getPoseStack().scale(scale, scale, 1.0f);
            ctx.surface.drawText(ctx.font, comp, 0.0f, 0.0f, color, false);
            ctx.getPoseStack().popPose();
        }
    }

    /**
     * Ellipsize text to fit maxWidth using the given measure.
     * Binary search for the longest code-point prefix that fits together with
     * the ellipsis, then append "…".
     */
    static String ellipsize(String text, ToIntFunction<String> measure, int maxWidth) {
        final String ellipsis = "\u2026";
        // Splits on code points so a surrogate pair is never cut in half at the ellipsis boundary.
        int[] cps = text.codePoints().toArray();
        int lo = 0, hi = cps.length;
        while (lo < hi) {
            // The midpoint rounds up: + binds tighter than >>>, so this is (lo + hi + 1) >>> 1.
            // With lo = 0 and hi = 1, mid is 1, so "lo = mid" always makes progress; a
            // rounded-down midpoint would give 0 there and loop forever. The search assumes the
            // measured width grows with the prefix length.
            int mid = lo + hi + 1 >>> 1;
            int w = measure.applyAsInt(new String(cps, 0, mid) + ellipsis);
            if (w <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        // When lo ends at 0, this returns the bare "…" even if it is wider than maxWidth. The
        // caller checks beforehand that the ellipsis alone fits.
        return new String(cps, 0, lo) + ellipsis;
    }

    /**
     * Draw a solid-color rectangle for text decoration. With render buffers it goes
     * through RenderHelper.fillRect at z 0.035; otherwise through GuiGraphics if
     * present, else the surface.
     */
    private static void fillRect(RenderContext ctx, float x, float y, float width, float height, int color) {
        // Decorations sit at z 0.035, above the main glyphs at 0.03.
        if (ctx.hasRenderBuffers()) {
            RenderHelper.fillRect(ctx.poseStack, ctx.bufferSource,
                    x, y, x + width, y + height,
                    0.035f, // decoration z
                    color,
                    ctx.emissive);
        } else if (ctx.g != null) {
            // GuiGraphics fills take ints, so fractional positions and line heights are truncated
            // here.
            ctx.g.fill((int) x, (int) y, (int) (x + width), (int) (y + height), color);
        } else {
            ctx.surface.fillRect(x, y, width, height, color);
        }
    }

    public enum TextAlign { LEFT, CENTER, RIGHT }

    /**
     * Typography: italic + font-family + text-shadow + text-decoration.
     *
     * @param italic           render the text italic
     * @param fontFamily       font used for the style; null = default
     * @param shadowDx         text-shadow x offset (logical px)
     * @param shadowDy         text-shadow y offset (logical px)
     * @param shadowColorArgb  text-shadow color; 0 = no shadow
     * @param decorationFlags  bitmask: {@link #DEC_UNDERLINE} | {@link #DEC_LINE_THROUGH} | {@link #DEC_OVERLINE}
     */
    public record TextStyle(boolean italic, ResourceLocation fontFamily,
                            int shadowDx, int shadowDy, int shadowColorArgb,
                            int decorationFlags) {
        /** Text decoration flag: underline. */
        public static final int DEC_UNDERLINE = 1;
        /** Text decoration flag: line-through. */
        public static final int DEC_LINE_THROUGH = 1 << 1;
        /** Text decoration flag: overline. */
        public static final int DEC_OVERLINE = 1 << 2;

        /** Default: no shadow, no decoration, default font style. */
        public static final TextStyle DEFAULT = new TextStyle(false, null, 0, 0, 0, 0);

        /**
         * Whether this style has a visible text shadow to draw.
         */
        public boolean hasShadow() {
            // A zero offset counts as no shadow, since the copy would sit exactly under the main
            // glyphs.
            return (shadowColorArgb >>> 24) != 0 && (shadowDx != 0 || shadowDy != 0);
        }

        /**
         * Whether this style has any text decoration (underline, line-through, overline).
         */
        public boolean hasDecoration() {
            return decorationFlags != 0;
        }

        public boolean isItalic() {
            return italic;
        }

        public ResourceLocation getFontFamily() {
            return fontFamily;
        }

        public int getShadowDx() {
            return shadowDx;
        }

        public int getShadowDy() {
            return shadowDy;
        }

        public int getShadowColorArgb() {
            return shadowColorArgb;
        }

        public int getDecorationFlags() {
            return decorationFlags;
        }
    }
}
