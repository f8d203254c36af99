/*
 * Builds one IrNode through a mutable, chainable builder. A static factory creates the builder
 * with its BlockKind tag preset. Each setter stores one value and returns the same builder.
 * build() packs the geometry fields into a BoundRect and the paint fields into a ButtonStyle, then
 * hands them, the remaining fields and fresh copies of the class and child lists to the IrNode
 * constructor. One builder can be built more than once, and later setter calls do not alter nodes
 * it has already built.
 */
package ralraren.mcss3.ir;

import com.ixleria.internal.Binding;
import com.ixleria.internal.BlockKind;
import com.ixleria.internal.BoundRect;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.ValueSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 型付きビルダー。メソッドチェーンで {@link IrNode} を直接組み立てる。
 */
public final class IrBuilder {

    /**
     * Defaults to DIV, which is why div() is the only factory that does not call tag().
     */
    private BlockKind tag = BlockKind.DIV;
    private final List<String> classes = new ArrayList<>();
    /**
     * Literal geometry defaults to zero. The matching xBinding..hBinding fields are stored
     * separately, and build() passes both forms to BoundRect side by side.
     */
    private int x = 0, y = 0, w = 0, h = 0;
    private Binding xBinding, yBinding, wBinding, hBinding;
    /**
     * Packed ARGB colour ints for normal and hover states; each stays 0 unless its setter is
     * called.
     */
    private int bgArgb = 0, colorArgb = 0, borderColorArgb = 0, hoverBgArgb = 0, hoverColorArgb = 0,
            hoverBorderColorArgb = 0;
    private Binding bgBinding, colorBinding, borderColorBinding;
    private int borderWidth = 0, borderRadius = 0;
    private boolean fontBold = false;
    private ButtonStyle.TextAlign textAlign = ButtonStyle.TextAlign.LEFT;
    /**
     * Starts as ValueSource.Empty. text(), textTranslatable() and textBinding() all overwrite this
     * one field, so only the last of them called takes effect.
     */
    private ValueSource text = ValueSource.Empty.INSTANCE;
    /**
     * These bindings stay null unless their setter is called, and build() passes null through
     * unchanged.
     */
    private Binding visibleBinding, canvasBinding, animationBinding, transitionBinding, imageBinding,
            scrollOffsetBinding, dragBinding, wheelBinding, repeatCountBinding;
    /**
     * shrinkText starts true, unlike the other flags, so it is only turned off by an explicit
     * shrinkText(false). clickable and isSlot can only be switched on.
     */
    private boolean clickable = false, isSlot = false, shrinkText = true;
    private boolean autoW = false, autoH = false;
    private int minW = 0, maxW = 0, minH = 0, maxH = 0;
    private boolean scrollbar = false;
    /**
     * Kept positive by fontScale(): fontScale(0) or fontScale(-2) stores 1.0, while
     * fontScale(0.5f) stores 0.5.
     */
    private float fontScale = 1.0f;
    private Binding fontScaleBinding;
    /**
     * Holds finished nodes, not builders; builders passed to child() are built at the moment they
     * are added.
     */
    private final List<IrNode> children = new ArrayList<>();
    private int scrollAreaH = 0;
    /**
     * REPEAT layout values. repeatStride and the three repeat2D values are separate fields, so
     * setting one group leaves the other as it was.
     */
    private int repeatStride = 0, repeatCols = 0, repeatColStride = 0, repeatRowStride = 0;
    private int tabBarH = 0, tabActiveBgArgb = 0, tabActiveColorArgb = 0, tabInactiveBgArgb = 0,
            tabInactiveColorArgb = 0;
    /**
     * Never null, because it defaults to "" and tabLabel() maps null to "".
     */
    private String tabLabel = "";
    /**
     * flexDirection is 0 after flexRow() and 1 after flexCol(). The other flex values are raw ints
     * passed to IrNode without range checks.
     */
    private int flexDirection = 0, flexGap = 0, flexPadding = 0, flexJustify = 0, flexAlign = 0,
            flexWeight = 0;
    /**
     * 0 after imageFitContain(), 1 after imageFitCover().
     */
    private int imageFit = 0;
    private String bgImagePath = null;
    private Binding bgImageBinding;
    /**
     * 0 after bgImageStretch(), 1 after bgImageCover(), 2 after bgImageContain(). A
     * bgImageFitBinding is stored alongside, not in place of it.
     */
    private int bgImageFit = 0;
    private Binding bgImageFitBinding;
    private boolean scissor = false;
    private int textPad = 0;
    private String videoId = null;
    private Binding videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding;

    // ──────────────── ファクトリ ────────────────

    public static IrBuilder div() { return new IrBuilder(); }

    /**
     * Same as div().tag(BlockKind.SPAN); the other factories follow this pattern with their own
     * kind.
     */
    public static IrBuilder span() { return new IrBuilder().tag(BlockKind.SPAN); }

    public static IrBuilder flex() { return new IrBuilder().tag(BlockKind.FLEX); }

    public static IrBuilder canvas() { return new IrBuilder().tag(BlockKind.CANVAS); }

    public static IrBuilder scroll() { return new IrBuilder().tag(BlockKind.SCROLL); }

    public static IrBuilder tabs() { return new IrBuilder().tag(BlockKind.TABS); }

    public static IrBuilder tab(String label) {
        // The label goes through tabLabel(), so tab(null) yields an empty label.
        return new IrBuilder().tag(BlockKind.TAB).tabLabel(label);
    }

    public static IrBuilder repeat() { return new IrBuilder().tag(BlockKind.REPEAT); }

    public static IrBuilder video() { return new IrBuilder().tag(BlockKind.VIDEO_TEXTURE); }

    /**
     * Private, so instances come only from the static factories.
     */
    private IrBuilder() {}

    // ──────────────── 基本要素 ────────────────

    public IrBuilder tag(BlockKind t) { this.tag = t; return this; }

    public IrBuilder addClass(String... names) {
        // Null names are skipped. Duplicates and call order are kept, so addClass("a", null, "a")
        // adds "a" twice.
        for (String n : names) if (n != null) this.classes.add(n);
        return this;
    }

    // ──────────────── 位置 / サイズ (リテラル) ────────────────

    public IrBuilder x(int v) { this.x = v; return this; }

    public IrBuilder y(int v) { this.y = v; return this; }

    public IrBuilder w(int v) { this.w = v; return this; }

    public IrBuilder h(int v) { this.h = v; return this; }

    /**
     * pos, size and rect write the same fields as x, y, w and h, so the last call for a field
     * wins; rect(1,2,3,4).x(9) leaves x at 9.
     */
    public IrBuilder pos(int x, int y) { this.x = x; this.y = y; return this; }

    public IrBuilder size(int w, int h) { this.w = w; this.h = h; return this; }

    public IrBuilder rect(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        return this;
    }

    // ──────────────── 位置 / サイズ (バインディング) ────────────────

    public IrBuilder xBinding(String expr) { this.xBinding = Binding.of(expr); return this; }

    /**
     * Each call parses a new Binding and replaces any earlier one for that axis.
     */
    public IrBuilder yBinding(String expr) { this.yBinding = Binding.of(expr); return this; }

    public IrBuilder wBinding(String expr) { this.wBinding = Binding.of(expr); return this; }

    public IrBuilder hBinding(String expr) { this.hBinding = Binding.of(expr); return this; }

    // ──────────────── PaintStyle ────────────────

    public IrBuilder bgColor(int argb) { this.bgArgb = argb; return this; }

    public IrBuilder textColor(int argb) { this.colorArgb = argb; return this; }

    public IrBuilder borderColor(int argb) { this.borderColorArgb = argb; return this; }

    public IrBuilder hoverBg(int argb) { this.hoverBgArgb = argb; return this; }

    public IrBuilder hoverColor(int argb) { this.hoverColorArgb = argb; return this; }

    public IrBuilder hoverBorder(int argb) { this.hoverBorderColorArgb = argb; return this; }

    public IrBuilder borderWidth(int px) { this.borderWidth = px; return this; }

    public IrBuilder borderRadius(int px) { this.borderRadius = px; return this; }

    /**
     * One-way; no method clears the bold flag.
     */
    public IrBuilder bold() { this.fontBold = true; return this; }

    public IrBuilder textAlign(ButtonStyle.TextAlign a) { this.textAlign = a; return this; }

    public IrBuilder bgBinding(String expr) { this.bgBinding = Binding.of(expr); return this; }

    public IrBuilder colorBinding(String expr) {
        // Stored next to the literal colorArgb rather than replacing it; both reach ButtonStyle.
        this.colorBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder borderColorBinding(String expr) {
        this.borderColorBinding = Binding.of(expr);
        return this;
    }

    // ──────────────── TextSource ────────────────

    public IrBuilder text(String s) { this.text = new ValueSource.Literal(s); return this; }

    public IrBuilder textTranslatable(String key) {
        // Stores the key itself as a Lookup and discards any earlier literal or bound text.
        this.text = new ValueSource.Lookup(key);
        return this;
    }

    public IrBuilder textBinding(String expr) {
        // Wraps the parsed Binding in ValueSource.Bound, replacing any literal or lookup text set
        // earlier.
        this.text = new ValueSource.Bound(Binding.of(expr));
        return this;
    }

    // ──────────────── 子要素 ────────────────

    public IrBuilder child(IrNode... ns) {
        // Null nodes are skipped; the others are appended in argument order after any existing
        // children.
        for (IrNode n : ns) if (n != null) this.children.add(n);
        return this;
    }

    public IrBuilder child(IrBuilder... bs) {
        // Calls b.build() now, so the child is a snapshot. Changing b after child(b) has no effect
        // on this parent unless b is added again.
        for (IrBuilder b : bs) if (b != null) this.children.add(b.build());
        return this;
    }

    // ──────────────── 状態 ────────────────

    public IrBuilder visibleBinding(String expr) {
        this.visibleBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder animationBinding(String expr) {
        this.animationBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder canvasBinding(String expr) {
        this.canvasBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder transitionBinding(String expr) {
        this.transitionBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder imageBinding(String expr) {
        this.imageBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder dragBinding(String expr) {
        this.dragBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder wheelBinding(String expr) {
        this.wheelBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder clickable() { this.clickable = true; return this; }

    public IrBuilder slot() { this.isSlot = true; return this; }

    public IrBuilder shrinkText(boolean b) { this.shrinkText = b; return this; }

    // ──────────────── Auto サイズ ────────────────

    public IrBuilder autoW() { this.autoW = true; return this; }

    public IrBuilder autoH() { this.autoH = true; return this; }

    // ──────────────── 制約 ────────────────

    public IrBuilder minW(int v) { this.minW = v; return this; }

    public IrBuilder maxW(int v) { this.maxW = v; return this; }

    public IrBuilder minH(int v) { this.minH = v; return this; }

    public IrBuilder maxH(int v) { this.maxH = v; return this; }

    // ──────────────── フォント ────────────────

    public IrBuilder fontScale(float s) { this.fontScale = (s <= 0) ? 1.0f : s; return this; }

    public IrBuilder fontScaleBinding(String expr) {
        this.fontScaleBinding = Binding.of(expr);
        return this;
    }

    // ──────────────── REPEAT ────────────────

    public IrBuilder repeatCount(String expr) {
        // The count is given only as a binding expression; no setter accepts a literal count.
        this.repeatCountBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder repeatStride(int v) { this.repeatStride = v; return this; }

    /**
     * Sets the three 2D repeat fields together and leaves repeatStride untouched.
     */
    public IrBuilder repeat2D(int cols, int colStride, int rowStride) {
        this.repeatCols = cols;
        this.repeatColStride = colStride;
        this.repeatRowStride = rowStride;
        return this;
    }

    // ──────────────── SCROLL ────────────────

    public IrBuilder scrollArea(int areaH) { this.scrollAreaH = areaH; return this; }

    /**
     * One-way; no method turns the scrollbar off again.
     */
    public IrBuilder scrollbar() { this.scrollbar = true; return this; }

    public IrBuilder scrollOffsetBinding(String expr) {
        this.scrollOffsetBinding = Binding.of(expr);
        return this;
    }

    // ──────────────── TABS / TAB ────────────────

    public IrBuilder tabBarH(int v) { this.tabBarH = v; return this; }

    public IrBuilder tabActiveBg(int argb) { this.tabActiveBgArgb = argb; return this; }

    public IrBuilder tabActiveColor(int argb) { this.tabActiveColorArgb = argb; return this; }

    public IrBuilder tabInactiveBg(int argb) {
        this.tabInactiveBgArgb = argb;
        return this;
    }

    public IrBuilder tabInactiveColor(int argb) {
        this.tabInactiveColorArgb = argb;
        return this;
    }

    public IrBuilder tabLabel(String label) {
        // Null becomes "", which keeps the field non-null for build().
        this.tabLabel = (label == null) ? "" : label;
        return this;
    }

    // ──────────────── FLEX ────────────────

    public IrBuilder flexRow() { this.flexDirection = 0; return this; }

    /**
     * flexRow() is only needed to undo flexCol(), since 0 is already the default.
     */
    public IrBuilder flexCol() { this.flexDirection = 1; return this; }

    public IrBuilder flexGap(int v) { this.flexGap = v; return this; }

    public IrBuilder flexPadding(int v) { this.flexPadding = v; return this; }

    /**
     * Any int is accepted and passed through unchanged.
     */
    public IrBuilder flexJustify(int v) { this.flexJustify = v; return this; }

    public IrBuilder flexAlign(int v) { this.flexAlign = v; return this; }

    public IrBuilder flexWeight(int v) { this.flexWeight = v; return this; }

    // ──────────────── Image / BgImage / Scissor / VideoTexture ────────────────

    public IrBuilder imageFitContain() { this.imageFit = 0; return this; }

    /**
     * The last of imageFitContain() and imageFitCover() called wins.
     */
    public IrBuilder imageFitCover() { this.imageFit = 1; return this; }

    public IrBuilder bgImage(String path) { this.bgImagePath = path; return this; }

    public IrBuilder bgImageBinding(String expr) {
        this.bgImageBinding = Binding.of(expr);
        return this;
    }

    /**
     * Sets 0, which is also the default value.
     */
    public IrBuilder bgImageStretch() { this.bgImageFit = 0; return this; }

    public IrBuilder bgImageCover() { this.bgImageFit = 1; return this; }

    public IrBuilder bgImageContain() { this.bgImageFit = 2; return this; }

    public IrBuilder bgImageFitBinding(String expr) {
        this.bgImageFitBinding = Binding.of(expr);
        return this;
    }

    /**
     * One-way flag passed straight to IrNode.
     */
    public IrBuilder scissor() { this.scissor = true; return this; }

    /** テキスト余白 (px)。 */
    public IrBuilder textPad(int px) { this.textPad = px; return this; }

    /**
     * Literal id kept separately from videoIdBinding; both are passed to IrNode.
     */
    public IrBuilder videoId(String id) { this.videoId = id; return this; }

    public IrBuilder videoIdBinding(String expr) {
        this.videoIdBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder videoStateBinding(String expr) {
        this.videoStateBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder videoCurrentTimeBinding(String expr) {
        this.videoCurrentTimeBinding = Binding.of(expr);
        return this;
    }

    public IrBuilder videoDurationBinding(String expr) {
        this.videoDurationBinding = Binding.of(expr);
        return this;
    }

    // ──────────────── ビルド ────────────────

    public IrNode build() {
        // Each axis carries both its literal value and its binding, which may be null.
        BoundRect rect = new BoundRect(x, y, w, h,
                xBinding, yBinding, wBinding, hBinding);

        // Collects the colour, border, weight and alignment settings, including the three colour
        // bindings, into one style object.
        ButtonStyle style = new ButtonStyle(
                bgArgb, colorArgb, borderColorArgb,
                hoverBgArgb, hoverColorArgb, hoverBorderColorArgb,
                bgBinding, colorBinding, borderColorBinding,
                borderWidth, borderRadius, fontBold, textAlign);

        // classes and children are copied into new lists, so later addClass() or child() calls on
        // this builder do not change a node already built. Binding and ValueSource objects are
        // passed by reference, so nodes built from the same builder share them.
        return new IrNode(tag,
                new ArrayList<>(classes),
                rect, style, text,
                visibleBinding, canvasBinding, animationBinding,
                transitionBinding, clickable, isSlot,
                new ArrayList<>(children),
                repeatCountBinding, scrollAreaH, scrollbar, repeatStride,
                repeatCols, repeatColStride, repeatRowStride,
                tabBarH, tabActiveBgArgb, tabActiveColorArgb,
                tabInactiveBgArgb, tabInactiveColorArgb, tabLabel,
                flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
                imageBinding, imageFit, shrinkText, textPad,
                autoW, autoH, minW, maxW, minH, maxH,
                scrollOffsetBinding, dragBinding, wheelBinding,
                bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding,
                scissor, fontScale, fontScaleBinding,
                videoId, videoIdBinding, videoStateBinding,
                videoCurrentTimeBinding, videoDurationBinding);
    }
}
