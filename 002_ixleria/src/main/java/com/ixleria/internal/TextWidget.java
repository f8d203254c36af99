package com.ixleria.internal;

import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public final class TextWidget implements AnimationNode {
    public enum Align {LEFT, CENTER, RIGHT}

    public final int x, y, w, h;
    public final Component defaultComponent;
    public final int colorArgb;
    public final int hoverColorArgb; // colour blended in while the cursor is over it, or alpha 0 = none
    public final boolean clickable; // enables the hover colour
    public final boolean bold;
    public final Align align;
    public final String[] classes;
    public final Binding colorBinding, xBinding, yBinding, wBinding, hBinding;
    /// Box border thickness (px). Shrink-to-fit, auto width and LEFT/RIGHT alignment reserve
    /// {@code borderWidth + 1} on each side.
    public final int borderWidth;
    /// Transition binding that animates this text's position, size and colour. {@code null} = no
    /// animation.
    public final Binding transitionBinding;
    /// Shrink-to-fit: when true the text is ellipsized with "…" to fit the widget's width.
    public final boolean shrinkText;
    /// Extra padding (px) reserved by shrink-to-fit and by auto width/height sizing.
    public final int textPad;
    /// Text scale factor applied to every draw of this widget ({@link #drawComponent}).
    /// {@code 1.0f} = ordinary size; values {@code <= 0} become {@code 1.0f}.
    public final float fontScale;
    /// Glyph-run effects: italic, font family, text shadow, decoration lines. Defaults to
    /// {@link TextStyle#DEFAULT}.
    public final TextStyle textStyle;
    /// Per-widget clip: when non-null ({@code {x0,y0,x1,y1}} in the widget's own coordinates), a
    /// fully outside draw is skipped and glyphs outside it on the left or right are dropped whole.
    /// Null = no clipping.
    public final float[] clipRect;
    /// Dynamic text scale as a percentage: a non-negative dynamic value / 100 replaces
    /// {@link #fontScale}; otherwise the static {@link #fontScale} is used. Null = no binding.
    public final Binding fontScaleBinding;
    /// Size constraints (auto width/height and clamping). {@link SizeConstraints#NONE} when unused.
    public final SizeConstraints sizing;

    public TextWidget(int x, int y, int w, int h, Component defaultComponent, int colorArgb,
                       int hoverColorArgb, boolean clickable, boolean bold, Align align, String[] classes,
                       Binding colorBinding, Binding xBinding, Binding yBinding, Binding wBinding,
                       Binding hBinding, int borderWidth, Binding transitionBinding,
                       boolean shrinkText, int textPad, float fontScale, TextStyle textStyle,
                       float[] clipRect, Binding fontScaleBinding, SizeConstraints sizing) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.defaultComponent = defaultComponent;
        this.colorArgb = colorArgb;
        this.hoverColorArgb = hoverColorArgb;
        this.clickable = clickable;
        this.bold = bold;
        this.align = align;
        this.classes = classes == null ? new String[0] : classes;
        this.colorBinding = colorBinding;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        this.borderWidth = borderWidth;
        this.transitionBinding = transitionBinding;
        this.shrinkText = shrinkText;
        this.textPad = textPad;
        this.fontScale = fontScale <= 0f ? 1f : fontScale;
        this.textStyle = textStyle == null ? TextStyle.DEFAULT : textStyle;
        this.clipRect = clipRect;
        this.fontScaleBinding = fontScaleBinding;
        this.sizing = sizing == null ? SizeConstraints.NONE : sizing;
    }

    // Memos keyed on FrameClock's generation; a stale generation just recomputes.
    private final float[] clipScratch = new float[4];
    private final org.joml.Matrix4f relScratch = new org.joml.Matrix4f();

    // Default-component string. The Language check re-resolves it after a locale switch.
    private long defaultStringGen = -1;
    private Object defaultStringLanguage;
    private String defaultStringMemo;

    // The built Style, memoized per generation.
    private long styleGen = -1;
    private Style styleMemo;

    // Measured text width, keyed on (text, scale).
    private long rawGen = -1;
    private String rawTextMemo;
    private float rawScaleMemo = Float.NaN;
    private int rawWidthMemo;

    // Final text (after shrink-to-fit), its component and width, keyed on source text, scale and
    // available width.
    private long finalGen = -1;
    private String finalSrcMemo;
    private float finalScaleMemo = Float.NaN;
    private int finalAvailWMemo = Integer.MIN_VALUE;
    private String finalTextMemo;
    private Component finalCompMemo;
    private int finalWidthMemo;

    private Style buildStyle() {
        long gpush = FrameClock.current();
        Style s = styleMemo;
        if (s != null && gpush == styleGen) return s; // stale -> rebuild
        s = Style.EMPTY;
        if (textStyle != null && textStyle.isItalic()) s = s.withItalic(true);
        // A font family wins over the UI font.
        if (textStyle != null && textStyle.getFontFamily() != null) {
            s = s.withFont(textStyle.getFontFamily());
            if (bold) s = s.withBold(true);
        }
        else {
            ResourceLocation uiFont = bold ? com.ixleria.api.text.MantaFont.uiBoldFont() : null;
            if (uiFont != null) s = s.withFont(uiFont);
            else {
                // No bold UI font: bold styling on the regular UI font.
                if (bold) s = s.withBold(true);
                ResourceLocation regularUi = com.ixleria.api.text.MantaFont.uiFont();
                if (regularUi != null) s = s.withFont(regularUi);
            }
        }
        styleMemo = s;
        styleGen = gpush;
        return s;
    }

    /// Builds a literal with the widget's style applied.
    private Component toLiteral(String text) {
        Style base = buildStyle();
        MutableComponent c = Component.literal(text);
        return base != Style.EMPTY ? c.withStyle(base) : c;
    }

    /// Measured width of {@code text} at {@code scale}, memoized per generation.
    private int measureText(RenderContext2 ctx, String text, float scale) {
        long gpush = FrameClock.current();
        if (gpush == rawGen && rawScaleMemo == scale && text.equals(rawTextMemo)) return rawWidthMemo;
        int wpush = (int) (ctx.surface.width(ctx.font, toLiteral(text)) * scale);
        rawGen = gpush;
        rawTextMemo = text;
        rawScaleMemo = scale;
        rawWidthMemo = wpush;
        return wpush;
    }

    @Override
    public void render(RenderContext2 ctx) {
        // Attribute the time spent here to the TEXT profile category.
        final long c0 = Profiler.cpuNanos(), w0 = Profiler.wallNanos();
        try { drawContent(ctx); }
        finally {
            Profiler.addCpu(ProfileCategory.TEXT, Profiler.cpuNanos() - c0);
            Profiler.addWall(ProfileCategory.TEXT, Profiler.wallNanos() - w0);
        }
    }

    private void drawContent(RenderContext2 ctx) {
        final String defaultStr;
        if (defaultComponent == null) defaultStr = ""; // no content -> blank string
        else { // same generation + same locale -> same string
            long gdef = FrameClock.current();
            net.minecraft.locale.Language lang = net.minecraft.locale.Language.getInstance();
            if (gdef != defaultStringGen || defaultStringMemo == null || lang != defaultStringLanguage) {
                defaultStringMemo = defaultComponent.getString();
                defaultStringGen = gdef;
                defaultStringLanguage = lang;
            }
            defaultStr = defaultStringMemo;
        }
        String raw = defaultStr;
        if (ctx.handler != null) {
            String resolved = ctx.handler.getDynamicText(classes, defaultStr);
            if (resolved != null) {
                raw = resolved;
            }
        }
        // Nothing to draw for empty text.
        if (raw == null || raw.isEmpty()) return;

        float effFontScale = fontScale;
        if (fontScaleBinding != null && ctx.handler != null) {
            Integer wkey = ctx.handler.getDynamicNumber(classes, fontScaleBinding.key(), -1);
            if (wkey != null && wkey >= 0) effFontScale = wkey / 100f;
            if (effFontScale <= 0f) effFontScale = 1f;
        }
        int px = ValueResolver.resolveNumber(x, xBinding, classes, ctx.handler);
        int py = ValueResolver.resolveNumber(y, yBinding, classes, ctx.handler);
        int pw = ValueResolver.resolveNumber(w, wBinding, classes, ctx.handler);
        int ph = ValueResolver.resolveNumber(h, hBinding, classes, ctx.handler);
        // Animate position and size through the transition binding.
        if (transitionBinding != null && ctx.handler != null) {
            px = TransitionResolver.animateHandoff(this, "x", px, transitionBinding, classes, ctx.handler);
            py = TransitionResolver.animateHandoff(this, "y", py, transitionBinding, classes, ctx.handler);
            pw = TransitionResolver.animateHandoff(this, "w", pw, transitionBinding, classes, ctx.handler);
            ph = TransitionResolver.animateHandoff(this, "h", ph, transitionBinding, classes, ctx.handler);
        }
        // Auto width/height from the measured single-line text, then clamp. Auto width adds the
        // 2*(borderWidth+1) chrome and textPad that shrink-to-fit subtracts again below.
        if (sizing.isConstrained()) {
            if (sizing.isAutoW()) pw = measureText(ctx, raw, effFontScale) + 2 * (borderWidth + 1) + textPad;
            if (sizing.isAutoH()) ph = (int) Math.ceil((float) ctx.font.lineHeight * effFontScale) + 2 * textPad;
            pw = sizing.clampWidth(pw);
            ph = sizing.clampHeight(ph);
        }

        // Cursor over the widget: apply the classes' hover state.
        if (classes.length > 0
                && ctx.mouseX >= px && ctx.mouseX < px + pw && ctx.mouseY >= py && ctx.mouseY < py + ph) {
            DefaultValues.instance().apply(classes);
        }
        int resolvedColor = ValueResolver.resolveColor(colorArgb, colorBinding, classes, ctx.handler);
        // The resolved colour animates through the transition binding too.
        if (transitionBinding != null && ctx.handler != null) {
            resolvedColor = TransitionResolver.animateInt(this, "color",
                    resolvedColor, transitionBinding, classes, ctx.handler);
        }

        // Clickable text blends towards the hover colour while the cursor is over the widget.
        if (clickable && hoverColorArgb >>> 24 != 0) {
            boolean hover = ctx.mouseX >= px && ctx.mouseX < px + pw
                    && ctx.mouseY >= py && ctx.mouseY < py + ph;
            float progress = HoverTracker.progress(this, classes, hover);
            if (progress > 0.001f) {
                resolvedColor = TransitionResolver.lerpInt(resolvedColor, hoverColorArgb, progress);
            }
        }

        int alpha = resolvedColor >>> 24;
        // Alpha 0 means fully transparent: nothing to draw.
        if (alpha == 0) return;

        // Shrink-to-fit: the width left after the border reserve (borderWidth + 1 per side) and textPad.
        int availW = shrinkText ? pw - 2 * (borderWidth + 1) - textPad : Integer.MIN_VALUE;
        // Memoize the final text, component and width per generation.
        long gfin = FrameClock.current();
        String textStr;
        Component component;
        int textWidth;
        if (gfin == finalGen && finalScaleMemo == effFontScale && availW == finalAvailWMemo
                && raw.equals(finalSrcMemo) && finalCompMemo != null) {
            textStr = finalTextMemo;
            component = finalCompMemo;
            textWidth = finalWidthMemo;
        } else {
            final String srcForMemo = raw;
            if (shrinkText) {
                Font font = ctx.font;
                int fullWidth = measureText(ctx, raw, effFontScale);
                if (availW > 0 && fullWidth > availW) {
                    // Keep the longest prefix that fits together with a "…".
                    if ((int) (ctx.surface.width(font, toLiteral("…")) * effFontScale) < availW) {
                        final float fs = effFontScale;
                        raw = ellipsize(raw, t -> (int) (ctx.surface.width(font, toLiteral(t)) * fs), availW);
                    } else {
                        raw = ""; // even the ellipsis alone is too wide
                    }
                }
            }
            textStr = raw;
            component = textStr.isEmpty() ? null : toLiteral(textStr);
            // Width in scaled units, used for alignment.
            textWidth = component == null ? 0 : (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            finalGen = gfin;
            finalSrcMemo = srcForMemo;
            finalScaleMemo = effFontScale;
            finalAvailWMemo = availW;
            finalTextMemo = textStr;
            finalCompMemo = component;
            finalWidthMemo = textWidth;
        }
        if (textStr.isEmpty() || component == null) return;

        final Style baseStyle = buildStyle();
        final float scaledHeight = ctx.font.lineHeight * effFontScale;
        // LEFT and RIGHT keep borderWidth + 1 off the box edges; CENTER centres in the bare rect.
        final int hPad = borderWidth + 1;
        int tx = switch (align) { // left X of the text
            case LEFT -> px + hPad;
            case CENTER -> (int) (px + (pw - textWidth) / 2.0f);
            case RIGHT -> px + pw - textWidth - hPad;
        };
        final int textY = (int) (py + (ph - scaledHeight + 1) / 2.0f);
        // Text taller than the box would start above it: start just below the box top instead.
        final int drawY = textY < py ? py + 1 : textY;

        // Clip rectangle: a fully clipped node is skipped; glyphs outside the clip on the left or
        // right are dropped whole rather than cut mid-glyph.
        if (clipRect != null) {
            final float cl = clipRect[0], ct = clipRect[1], cr = clipRect[2];
            if (drawY >= clipRect[3] || drawY + scaledHeight <= ct) return;
            if (tx >= cr || tx + textWidth <= cl) return;
            if (tx < cl) {
                // Drop glyphs left of the clip edge by their cumulative scaled advance.
                float adv = cl - tx;
                StringBuilder rest = new StringBuilder();
                float acc = 0f, penX = tx;
                boolean emitting = false;
                for (int ci = 0; ci < textStr.length(); ci++) {
                    var mc = net.minecraft.network.chat.Component.literal(String.valueOf(textStr.charAt(ci)));
                    if (baseStyle != Style.EMPTY) mc = mc.withStyle(baseStyle);
                    float gw = ctx.surface.width(ctx.font, mc) * effFontScale;
                    if (!emitting && acc + gw <= adv) { acc += gw; penX += gw; }
                    else { emitting = true; rest.append(textStr.charAt(ci)); }
                }
                textStr = rest.toString();
                tx = (int) penX;
                if (textStr.isEmpty()) return;
                component = net.minecraft.network.chat.Component.literal(textStr);
                if (baseStyle != Style.EMPTY) component = ((MutableComponent) component).withStyle(baseStyle);
                textWidth = (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            }
            if (tx + textWidth > cr) {
                // Keep glyphs up to the last one whose advance still fits left of the clip edge.
                StringBuilder keep = new StringBuilder();
                float pen = tx;
                for (int k = 0; k < textStr.length(); k++) {
                    var mk = net.minecraft.network.chat.Component.literal(String.valueOf(textStr.charAt(k)));
                    if (baseStyle != Style.EMPTY) mk = mk.withStyle(baseStyle);
                    float gw = ctx.surface.width(ctx.font, mk) * effFontScale;
                    if (pen + gw > cr) break;
                    keep.append(textStr.charAt(k)); pen += gw;
                }
                textStr = keep.toString();
                if (textStr.isEmpty()) return;
                component = net.minecraft.network.chat.Component.literal(textStr);
                if (baseStyle != Style.EMPTY) component = ((MutableComponent) component).withStyle(baseStyle);
                textWidth = (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            }
        }
        // World-space nodes: clip against the scissor box mapped into this pose, with the same
        // whole-glyph cut as above.
        if (ctx.isWorldSpace() && ctx.worldClipBox != null && ctx.scissorEntryMat != null) {
            int gw = (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            if (!com.ixleria.internal.ScissorUtil.clipToScissor(clipScratch,
                    relScratch, ctx.worldClipBox,
                    ctx.scissorEntryMat, ctx.poseStack, tx, drawY, tx + gw, drawY + scaledHeight)) return;
            float cl = clipScratch[0], ct = clipScratch[1], cr = clipScratch[2];
            if (drawY >= clipScratch[3] || drawY + scaledHeight <= ct) return;
            if (tx >= cr || tx + gw <= cl) return;
            if (tx < cl) { // drop glyphs left of the clip
                float adv = cl - tx; StringBuilder rest = new StringBuilder();
                float acc = 0f, penX = tx; boolean emitting = false;
                for (int ci = 0; ci < textStr.length(); ci++) {
                    var mc = net.minecraft.network.chat.Component.literal(String.valueOf(textStr.charAt(ci)));
                    if (baseStyle != Style.EMPTY) mc = mc.withStyle(baseStyle);
                    float cgw = ctx.surface.width(ctx.font, mc) * effFontScale;
                    if (!emitting && acc + cgw <= adv) { acc += cgw; penX += cgw; }
                    else { emitting = true; rest.append(textStr.charAt(ci)); }
                }
                textStr = rest.toString(); tx = (int) penX;
                if (textStr.isEmpty()) return;
                component = net.minecraft.network.chat.Component.literal(textStr);
                if (baseStyle != Style.EMPTY) component = ((MutableComponent) component).withStyle(baseStyle);
                textWidth = (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            }
            if (tx + textWidth > cr) { // keep glyphs up to the clip
                StringBuilder keep = new StringBuilder(); float pen = tx;
                for (int k = 0; k < textStr.length(); k++) {
                    var mk = net.minecraft.network.chat.Component.literal(String.valueOf(textStr.charAt(k)));
                    if (baseStyle != Style.EMPTY) mk = mk.withStyle(baseStyle);
                    float kgw = ctx.surface.width(ctx.font, mk) * effFontScale;
                    if (pen + kgw > cr) break;
                    keep.append(textStr.charAt(k)); pen += kgw;
                }
                String kept = keep.toString(); if (kept.isEmpty()) return;
                component = net.minecraft.network.chat.Component.literal(kept);
                if (baseStyle != Style.EMPTY) component = ((MutableComponent) component).withStyle(baseStyle);
                textWidth = (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            }
        }

        // Glyph-run effects: shadow first (beneath), then the glyphs, then decoration lines.
        if (textStyle != null && textStyle.hasShadow()) {
            drawComponent(ctx, component,
                    tx + textStyle.getShadowDx(), drawY + textStyle.getShadowDy(),
                    textStyle.getShadowColorArgb(), effFontScale, 0.025f);
        }
        drawComponent(ctx, component, tx, drawY, resolvedColor, effFontScale, 0.03f);
        if (textStyle != null && textStyle.hasDecoration()) {
            int deco = textStyle.getDecorationFlags();
            int lineW = (int) (ctx.surface.width(ctx.font, component) * effFontScale);
            // Line thickness, at least 0.5.
            float lineTh = Math.max(0.5f, effFontScale);
            if ((deco & TextStyle.DEC_UNDERLINE) != 0)
                fillRect(ctx, tx, drawY + scaledHeight + 1f, lineW, lineTh, resolvedColor);
            if ((deco & TextStyle.DEC_LINE_THROUGH) != 0)
                fillRect(ctx, tx, drawY + scaledHeight * 0.45f, lineW, lineTh, resolvedColor);
            if ((deco & TextStyle.DEC_OVERLINE) != 0)
                fillRect(ctx, tx, drawY, lineW, lineTh, resolvedColor);
        }
    }

    /// Draws {@code component} at {@code (dx, dy)}, scaled by {@code fontScale} about that point.
    private static void drawComponent(RenderContext2 ctx, Component component, float dx, float dy,
                                      int color, float fontScale, float worldZ) {
        if (color >>> 24 == 0) return;
        if (ctx.isWorldSpace()) {
            // Per-draw Z offset so shadow, text and decorations don't depth-fight one another.
            ctx.poseStack.pushPose();
            ctx.poseStack.translate(dx, dy, worldZ);
            if (fontScale != 1.0f) ctx.poseStack.scale(fontScale, fontScale, 1.0f);
            ctx.surface.draw(ctx.font, component, 0, 0, color, false);
            ctx.poseStack.popPose();
        } else if (fontScale == 1.0f) {
            ctx.surface.draw(ctx.font, component, dx, dy, color, false);
        } else {
            ctx.guiPoseStack().pushPose();
            ctx.guiPoseStack().translate(dx, dy, 0);
            ctx.guiPoseStack().scale(fontScale, fontScale, 1);
            ctx.surface.draw(ctx.font, component, 0, 0, color, false);
            ctx.guiPoseStack().popPose();
        }
    }

    /// Cuts {@code text} to the longest code-point prefix with {@code width(prefix + "…") <= maxWidth}
    /// and appends "…". Working in code points means the cut never lands inside a surrogate pair.
    static String ellipsize(String text, ToIntFunction<String> width, int maxWidth) {
        int[] points = text.codePoints().toArray();
        int lo = 0, hi = points.length;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1; // bias UP: the answer is the LARGEST fitting prefix
            if (width.applyAsInt(new String(points, 0, mid) + "…") <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        return new String(points, 0, lo) + "…";
    }

    /// Solid-colour rect in the widget's space; in world space a quad slightly in front of the text.
    private static void fillRect(RenderContext2 ctx, float x, float y, float w, float h, int argb) {
        if (ctx.isWorldSpace()) {
            ScissorUtil.fillQuad(ctx.poseStack, ctx.bufferSource, x, y, x + w, y + h, 0.035f, argb, ctx.emissive);
        } else if (ctx.g != null) {
            ctx.g.fill((int) x, (int) y, (int) (x + w), (int) (y + h), argb);
        } else {
            ctx.surface.fillRect(x, y, w, h, argb);
        }
    }

    /// Glyph-run effects: italic, font family, text shadow and decoration lines. {@link #DEFAULT}
    /// has none of them.
    public record TextStyle(boolean italic, ResourceLocation fontFamily,
                            int shadowDx, int shadowDy, int shadowColorArgb,
                            int decorationFlags) {
        public static final int DEC_UNDERLINE = 1;
        public static final int DEC_LINE_THROUGH = 2;
        public static final int DEC_OVERLINE = 4;
        public static final TextStyle DEFAULT = new TextStyle(false, null, 0, 0, 0, 0);
        public boolean hasShadow() { return (shadowColorArgb >>> 24) != 0 && (shadowDx != 0 || shadowDy != 0); }
        public boolean hasDecoration() { return decorationFlags != 0; }
        public boolean isItalic() { return italic; }
        public ResourceLocation getFontFamily() { return fontFamily; }
        public int getShadowDx() { return shadowDx; }
        public int getShadowDy() { return shadowDy; }
        public int getShadowColorArgb() { return shadowColorArgb; }
        public int getDecorationFlags() { return decorationFlags; }
    }
}
