package com.ixleria.api.ir;

import com.ixleria.internal.Binding;
import com.ixleria.internal.Box;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.ElementType;
import com.ixleria.internal.ValueSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent builder for {@link IrNode}: the node tree is written in code.
 *
 * <pre>{@code
 * IrBuilder hp = IrBuilder.div().x(20).y(20).w(120).h(12)
 *     .bgColor(0xFF400000).wBinding("$data.player.hp_max");
 * }</pre>
 *
 * Colors are ARGB ints.
 */
public final class IrBuilder {

    private ElementType tag = ElementType.DIV;
    private final List<String> classes = new ArrayList<>();
    private int x = 0, y = 0, w = 0, h = 0;
    private Binding xBinding, yBinding, wBinding, hBinding;
    private int bgArgb = 0, colorArgb = 0, borderColorArgb = 0;
    private int hoverBgArgb = 0, hoverColorArgb = 0, hoverBorderColorArgb = 0;
    private Binding bgBinding, colorBinding, borderColorBinding;
    private int borderWidth = 0, borderRadius = 0;
    private boolean fontBold = false;
    private ButtonStyle.TextAlign textAlign = ButtonStyle.TextAlign.LEFT;
    private ValueSource text = ValueSource.Empty.INSTANCE; // Literal, Lookup (translate key) or Bound; Empty = no text
    private Binding visibleBinding;
    private Binding canvasBinding, animationBinding, transitionBinding, imageBinding, scrollOffsetBinding, dragBinding, wheelBinding;
    private Binding repeatCountBinding; // a REPEAT pool's item count
    private boolean clickable = false;
    private boolean isSlot = false;
    private boolean shrinkText = true;
    private boolean autoW = false, autoH = false;          // content sizing per dimension
    private int minW = 0, maxW = 0, minH = 0, maxH = 0;
    private boolean scrollbar = false;
    private float fontScale = 1.0f;
    private Binding fontScaleBinding;
    private final List<IrNode> children = new ArrayList<>();
    private int scrollAreaH = 0;
    private int repeatStride = 0;   // vertical slot pitch
    private int repeatCols = 0;     // grid column count
    private int repeatColStride = 0;
    private int repeatRowStride = 0;
    private int tabBarH = 0;        // the TABS strip height
    private int tabActiveBgArgb = 0, tabActiveColorArgb = 0, tabInactiveBgArgb = 0, tabInactiveColorArgb = 0;
    private String tabLabel = "";   // a TAB child's strip label
    private int flexDirection = 0, flexGap = 0, flexPadding = 0, flexJustify = 0, flexAlign = 0, flexWeight = 0;
    private int imageFit = 0;       // IMAGE bound texture fit: 0 CONTAIN, 1 COVER
    private String bgImagePath = null;  // static background asset
    private Binding bgImageBinding; // or a bound background path
    private int bgImageFit = 0;     // background fit: 0 STRETCH, 1 COVER, 2 CONTAIN
    private Binding bgImageFitBinding; // a bound background fit mode (0/1/2)
    private boolean scissor = false; // clip descendants to this node's rect
    private int textPad = 0;        // inset text left/right
    private String videoId = null;
    private Binding videoIdBinding;
    private Binding videoStateBinding;
    private Binding videoCurrentTimeBinding;
    private Binding videoDurationBinding;

    /** Start a {@code <div>} node. */
    public static IrBuilder div() { return new IrBuilder(); }
    /** Start a {@code <span>} node. */
    public static IrBuilder span() { return new IrBuilder().tag(ElementType.SPAN); }
    /** Start a {@code <flex>} node. */
    public static IrBuilder flex() { return new IrBuilder().tag(ElementType.FLEX); }
    /** Start a {@code <canvas>} node. */
    public static IrBuilder canvas() { return new IrBuilder().tag(ElementType.CANVAS); }
    /** Start a {@code <scroll>} viewport node ({@link #scrollArea scrollArea(...)} sets its content height). */
    public static IrBuilder scroll() { return new IrBuilder().tag(ElementType.SCROLL); }
    /** Start a {@code <tabs>} node — a strip ({@link #tabBarH tabBarH}) plus {@link #tab panels}. */
    public static IrBuilder tabs() { return new IrBuilder().tag(ElementType.TABS); }
    /** A {@code <tab>} panel; {@code label} is the strip label (a literal). */
    public static IrBuilder tab(String label) { return new IrBuilder().tag(ElementType.TAB).tabLabel(label); }
    /** Start a {@code <repeat>} pool ({@link #repeatCount} binds the item count). */
    public static IrBuilder repeat() { return new IrBuilder().tag(ElementType.REPEAT); }
    /** Start a {@code <video>} node — a video texture surface. */
    public static IrBuilder video() { return new IrBuilder().tag(ElementType.VIDEO_TEXTURE); }

    private IrBuilder() { }

    // ---- identity ----
    public IrBuilder tag(ElementType type) { this.tag = type; return this; }
    public IrBuilder addClass(String... cs) { for (String c : cs) if (c != null) this.classes.add(c); return this; }

    // ---- position / size (static) ----
    public IrBuilder x(int x) { this.x = x; return this; }
    public IrBuilder y(int y) { this.y = y; return this; }
    public IrBuilder w(int w) { this.w = w; return this; }
    public IrBuilder h(int h) { this.h = h; return this; }
    public IrBuilder pos(int x, int y) { this.x = x; this.y = y; return this; }
    public IrBuilder size(int w, int h) { this.w = w; this.h = h; return this; }
    public IrBuilder rect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }

    // ---- per-dimension bindings (live geometry) ----
    public IrBuilder xBinding(String expr) { this.xBinding = Binding.parse(expr); return this; }
    public IrBuilder yBinding(String expr) { this.yBinding = Binding.parse(expr); return this; }
    public IrBuilder wBinding(String expr) { this.wBinding = Binding.parse(expr); return this; }
    public IrBuilder hBinding(String expr) { this.hBinding = Binding.parse(expr); return this; }

    // ---- colors (ARGB) ----
    public IrBuilder bgColor(int argb) { this.bgArgb = argb; return this; }
    public IrBuilder textColor(int argb) { this.colorArgb = argb; return this; }
    public IrBuilder borderColor(int argb) { this.borderColorArgb = argb; return this; }
    public IrBuilder hoverBg(int argb) { this.hoverBgArgb = argb; return this; }
    public IrBuilder hoverColor(int argb) { this.hoverColorArgb = argb; return this; }
    public IrBuilder hoverBorder(int argb) { this.hoverBorderColorArgb = argb; return this; }
    public IrBuilder bgBinding(String expr) { this.bgBinding = Binding.parse(expr); return this; }
    public IrBuilder colorBinding(String expr) { this.colorBinding = Binding.parse(expr); return this; }
    public IrBuilder borderColorBinding(String expr) { this.borderColorBinding = Binding.parse(expr); return this; }

    // ---- border / text styling ----
    public IrBuilder borderWidth(int px) { this.borderWidth = px; return this; }
    public IrBuilder borderRadius(int px) { this.borderRadius = px; return this; }
    public IrBuilder bold() { this.fontBold = true; return this; }
    public IrBuilder textAlign(ButtonStyle.TextAlign align) { this.textAlign = align; return this; }

    // ---- text ----
    /** A literal (non-translatable) string. */
    public IrBuilder text(String s) { this.text = new ValueSource.Literal(s); return this; }
    /** A translate key. */
    public IrBuilder textTranslatable(String key) { this.text = new ValueSource.Lookup(key); return this; }
    /** A bound text source ({@code "$data.path"}). */
    public IrBuilder textBinding(String expr) { this.text = new ValueSource.Bound(Binding.parse(expr)); return this; }

    // ---- children (null entries are skipped) ----
    public IrBuilder child(IrNode... cs) { for (IrNode c : cs) if (c != null) this.children.add(c); return this; }
    public IrBuilder child(IrBuilder... cs) { for (IrBuilder c : cs) if (c != null) this.children.add(c.build()); return this; }

    // ---- behavior ----
    public IrBuilder visibleBinding(String expr) { this.visibleBinding = Binding.parse(expr); return this; }
    public IrBuilder canvasBinding(String expr) { this.canvasBinding = Binding.parse(expr); return this; }
    public IrBuilder animationBinding(String expr) { this.animationBinding = Binding.parse(expr); return this; }
    public IrBuilder transitionBinding(String expr) { this.transitionBinding = Binding.parse(expr); return this; }
    /** A bound image source ({@code "$data.path"}). */
    public IrBuilder imageBinding(String expr) { this.imageBinding = Binding.parse(expr); return this; }
    /** Drag input binding. */
    public IrBuilder dragBinding(String expr) { this.dragBinding = Binding.parse(expr); return this; }
    /** Wheel input binding. */
    public IrBuilder wheelBinding(String expr) { this.wheelBinding = Binding.parse(expr); return this; }
    public IrBuilder clickable() { this.clickable = true; return this; }
    public IrBuilder slot() { this.isSlot = true; return this; }
    public IrBuilder shrinkText(boolean shrink) { this.shrinkText = shrink; return this; }

    // ---- content sizing ----
    public IrBuilder autoW() { this.autoW = true; return this; }
    public IrBuilder autoH() { this.autoH = true; return this; }
    public IrBuilder minW(int px) { this.minW = px; return this; }
    public IrBuilder maxW(int px) { this.maxW = px; return this; }
    public IrBuilder minH(int px) { this.minH = px; return this; }
    public IrBuilder maxH(int px) { this.maxH = px; return this; }

    /** Text scale; a non-positive value falls back to 1. */
    public IrBuilder fontScale(float scale) { this.fontScale = scale <= 0 ? 1.0f : scale; return this; }
    /** A bound font scale ({@code "$data.path"}). */
    public IrBuilder fontScaleBinding(String expr) { this.fontScaleBinding = Binding.parse(expr); return this; }
    /** A REPEAT pool's bound item count ({@code "$data.path"}). */
    public IrBuilder repeatCount(String expr) { this.repeatCountBinding = Binding.parse(expr); return this; }
    /** Vertical slot pitch. */
    public IrBuilder repeatStride(int px) { this.repeatStride = px; return this; }
    /** Grid layout: {@code cols} columns, horizontal/vertical pitch strides. */
    public IrBuilder repeat2D(int cols, int colStride, int rowStride) {
        this.repeatCols = cols; this.repeatColStride = colStride; this.repeatRowStride = rowStride; return this;
    }
    /** Set a {@code <scroll>} viewport's content height. */
    public IrBuilder scrollArea(int contentH) { this.scrollAreaH = contentH; return this; }
    public IrBuilder scrollbar() { this.scrollbar = true; return this; }
    /** A bound number the {@code <scroll>} subtree is scrolled by. */
    public IrBuilder scrollOffsetBinding(String expr) { this.scrollOffsetBinding = Binding.parse(expr); return this; }
    /** Set a {@code <tabs>} node's strip height. */
    public IrBuilder tabBarH(int px) { this.tabBarH = px; return this; }
    /** {@code <tab>} strip colors (ARGB): the active tab vs. the inactive ones. */
    public IrBuilder tabActiveBg(int argb) { this.tabActiveBgArgb = argb; return this; }
    public IrBuilder tabActiveColor(int argb) { this.tabActiveColorArgb = argb; return this; }
    public IrBuilder tabInactiveBg(int argb) { this.tabInactiveBgArgb = argb; return this; }
    public IrBuilder tabInactiveColor(int argb) { this.tabInactiveColorArgb = argb; return this; }
    /** A {@code <tab>} panel's strip label (a literal; null becomes empty). */
    public IrBuilder tabLabel(String s) { this.tabLabel = s == null ? "" : s; return this; }

    // ---- flex layout ----
    /** Lay children out along a horizontal main axis. */
    public IrBuilder flexRow() { this.flexDirection = 0; return this; }
    /** Lay children out along a vertical main axis. */
    public IrBuilder flexCol() { this.flexDirection = 1; return this; }
    /** Pixel gap between flex children along the main axis. */
    public IrBuilder flexGap(int px) { this.flexGap = px; return this; }
    /** Pixel padding on every side of this node. */
    public IrBuilder flexPadding(int px) { this.flexPadding = px; return this; }
    /** Main-axis justification ordinal. */
    public IrBuilder flexJustify(int ordinal) { this.flexJustify = ordinal; return this; }
    /** Cross-axis alignment ordinal. */
    public IrBuilder flexAlign(int ordinal) { this.flexAlign = ordinal; return this; }
    /** Grow/shrink weight ordinal. */
    public IrBuilder flexWeight(int ordinal) { this.flexWeight = ordinal; return this; }
    /** IMAGE bound texture fit: CONTAIN (default) vs COVER. */
    public IrBuilder imageFitContain() { this.imageFit = 0; return this; }
    public IrBuilder imageFitCover() { this.imageFit = 1; return this; }

    /** A static background asset path. */
    public IrBuilder bgImage(String path) { this.bgImagePath = path; return this; }
    /** A bound background asset path ({@code "$data.path"}). */
    public IrBuilder bgImageBinding(String expr) { this.bgImageBinding = Binding.parse(expr); return this; }
    /** Background fit: STRETCH (default), COVER, CONTAIN. */
    public IrBuilder bgImageStretch() { this.bgImageFit = 0; return this; }
    public IrBuilder bgImageCover() { this.bgImageFit = 1; return this; }
    public IrBuilder bgImageContain() { this.bgImageFit = 2; return this; }
    /** A bound background fit mode ({@code "$data.path"} → 0 STRETCH / 1 COVER / 2 CONTAIN). */
    public IrBuilder bgImageFitBinding(String expr) { this.bgImageFitBinding = Binding.parse(expr); return this; }

    /** Mark this node a scissor clip boundary — descendants paint clipped to its rect. */
    public IrBuilder scissor() { this.scissor = true; return this; }
    /** Pixel inset applied to text on the left and right. */
    public IrBuilder textPad(int px) { this.textPad = px; return this; }

    /** The video id a {@code <video>} node draws. */
    public IrBuilder videoId(String id) { this.videoId = id; return this; }
    public IrBuilder videoIdBinding(String expr) { this.videoIdBinding = Binding.parse(expr); return this; }
    public IrBuilder videoStateBinding(String expr) { this.videoStateBinding = Binding.parse(expr); return this; }
    public IrBuilder videoCurrentTimeBinding(String expr) { this.videoCurrentTimeBinding = Binding.parse(expr); return this; }
    public IrBuilder videoDurationBinding(String expr) { this.videoDurationBinding = Binding.parse(expr); return this; }

    /** Build an {@link IrNode} from the current state. */
    public IrNode build() {
        Box geometry = new Box(x, y, w, h, xBinding, yBinding, wBinding, hBinding);
        ButtonStyle style = new ButtonStyle(
            bgArgb, colorArgb, borderColorArgb,
            hoverBgArgb, hoverColorArgb, hoverBorderColorArgb,
            bgBinding, colorBinding, borderColorBinding,
            borderWidth, borderRadius, fontBold, textAlign);
        return new IrNode(tag, new ArrayList<>(classes), geometry, style,
            text, visibleBinding, canvasBinding, animationBinding, transitionBinding,
            clickable, isSlot, new ArrayList<>(children), repeatCountBinding, scrollAreaH, scrollbar,
            repeatStride, repeatCols, repeatColStride, repeatRowStride,
            tabBarH, tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb, tabLabel,
            flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight, imageBinding, imageFit,
            shrinkText, textPad, autoW, autoH, minW, maxW, minH, maxH, scrollOffsetBinding,
            dragBinding, wheelBinding, bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding,
            scissor, fontScale, fontScaleBinding, videoId, videoIdBinding, videoStateBinding,
            videoCurrentTimeBinding, videoDurationBinding);
    }
}
