/*
 * Holds one resolved GUI element (its layout box, paint style, text source, bindings and child
 * elements) so that each IrNode is the root of its own subtree. Four constructors form a chain:
 * each shorter one passes null or false for the arguments it lacks and forwards to the next,
 * ending in the widest one, which alone assigns fields. That constructor also normalizes inputs,
 * so readers never see null lists, null text or an empty tabLabel. The class has no setters; only
 * classesArray() writes to an instance after construction, filling its cache. dump() walks the
 * tree depth-first, writing each node before its children.
 */
package ralraren.mcss3.ir;

import com.ixleria.internal.BlockKind;
import com.ixleria.internal.Binding;
import com.ixleria.internal.BoundRect;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.ValueSource;

import java.util.Collections;
import java.util.List;

/**
 * Immutable resolved GUI tree.
 */
public final class IrNode {
    public final BlockKind tag;
    /**
     * Never null: the constructor stores an unmodifiable copy, or an empty list when given null.
     */
    public final List<String> classes;
    /**
     * Null until the first classesArray() call; it is then reused for the life of the node, which
     * works because classes cannot change.
     */
    private String[] classesArrayCache;

    /** Lazily built and cached array copy of {@link #classes}. */
    public String[] classesArray() {
        // Reads the field once into a local, so the null check and the return use the same
        // reference.
        String[] cache = classesArrayCache;
        // The first call pays for the copy and later calls return the same array, so callers must
        // not modify it, or every other reader would see the change.
        if (cache == null) {
            // A zero-length array argument makes toArray allocate a String[] of exactly the list's
            // size, e.g. two classes give a length-2 array.
            cache = classes.toArray(new String[0]);
            classesArrayCache = cache;
        }
        return cache;
    }
    public final BoundRect box;
    public final ButtonStyle style;
    public final ValueSource text;
    public final Binding visibleBinding;
    public final Binding canvasBinding;
    public final Binding animationBinding;
    public final Binding transitionBinding;
    public final boolean clickable;
    public final boolean isSlot;
    /**
     * Never null and unmodifiable; dump() recurses through this list, so the tree's depth sets the
     * recursion depth.
     */
    public final List<IrNode> children;
    public final Binding repeatCountBinding;
    public final int scrollAreaH;
    public final boolean scrollbar;
    public final int repeatStride;
    public final int repeatCols;
    public final int repeatColStride;
    public final int repeatRowStride;
    public final int tabBarH;
    public final int tabActiveBgArgb;
    public final int tabActiveColorArgb;
    public final int tabInactiveBgArgb;
    public final int tabInactiveColorArgb;
    /**
     * Never null; a null argument is stored as the empty string.
     */
    public final String tabLabel;
    public final int flexDirection;
    public final int flexGap;
    public final int flexPadding;
    public final int flexJustify;
    public final int flexAlign;
    public final int flexWeight;
    public final Binding imageBinding;
    public final int imageFit;
    public final boolean shrinkText;
    public final int textPad;
    public final boolean autoW;
    public final boolean autoH;
    public final int minW;
    public final int maxW;
    public final int minH;
    public final int maxH;
    public final Binding scrollOffsetBinding;
    public final Binding dragBinding;
    public final Binding wheelBinding;
    public final String bgImagePath;
    public final Binding bgImageBinding;
    public final int bgImageFit;
    public final Binding bgImageFitBinding;
    public final boolean scissor;
    /**
     * Values at or below zero are replaced by 1.0, so a caller passing 0 gets unscaled text rather
     * than zero-size text.
     */
    public final float fontScale;
    public final Binding fontScaleBinding;
    /**
     * Either null or non-empty; the constructor turns an empty string into null, so a single null
     * check is enough.
     */
    public final String videoId;
    public final Binding videoIdBinding;
    public final Binding videoStateBinding;
    public final Binding videoCurrentTimeBinding;
    public final Binding videoDurationBinding;
    /**
     * Same rule as videoId: null or a non-empty string, never "".
     */
    public final String iconId;
    public final Binding iconBinding;
    /** Inline vector path data; {@code null} when absent. */
    public final String vectorD;
    /** Whether the vector path uses the even-odd fill rule. */
    public final boolean vectorEvenOdd;

    /**
     * Shortest constructor; it covers nodes with no icon and no vector path.
     */
    public IrNode(BlockKind tag, List<String> classes, BoundRect box, ButtonStyle style, ValueSource text,
            Binding visibleBinding, Binding canvasBinding, Binding animationBinding, Binding transitionBinding,
            boolean clickable, boolean isSlot, List<IrNode> children, Binding repeatCountBinding,
            int scrollAreaH, boolean scrollbar,
            int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
            int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb, int tabInactiveBgArgb, int tabInactiveColorArgb, String tabLabel,
            int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign, int flexWeight,
            Binding imageBinding, int imageFit,
            boolean shrinkText, int textPad,
            boolean autoW, boolean autoH,
            int minW, int maxW, int minH, int maxH,
            Binding scrollOffsetBinding,
            Binding dragBinding,
            Binding wheelBinding,
            String bgImagePath,
            Binding bgImageBinding,
            int bgImageFit,
            Binding bgImageFitBinding,
            boolean scissor,
            float fontScale,
            Binding fontScaleBinding,
            String videoId, Binding videoIdBinding,
            Binding videoStateBinding, Binding videoCurrentTimeBinding, Binding videoDurationBinding) {
        // Forwards with iconId = null, which the next constructor passes on together with its own
        // defaults.
        this(tag, classes, box, style, text, visibleBinding, canvasBinding, animationBinding, transitionBinding,
            clickable, isSlot, children, repeatCountBinding, scrollAreaH, scrollbar,
            repeatStride, repeatCols, repeatColStride, repeatRowStride,
            tabBarH, tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb, tabLabel,
            flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
            imageBinding, imageFit, shrinkText, textPad, autoW, autoH,
            minW, maxW, minH, maxH, scrollOffsetBinding, dragBinding, wheelBinding, bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding, scissor, fontScale, fontScaleBinding,
            videoId, videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding, null);
    }

    /**
     * Adds iconId; the icon binding and vector data still default.
     */
    public IrNode(BlockKind tag, List<String> classes, BoundRect box, ButtonStyle style, ValueSource text,
            Binding visibleBinding, Binding canvasBinding, Binding animationBinding, Binding transitionBinding,
            boolean clickable, boolean isSlot, List<IrNode> children, Binding repeatCountBinding,
            int scrollAreaH, boolean scrollbar,
            int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
            int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb, int tabInactiveBgArgb, int tabInactiveColorArgb, String tabLabel,
            int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign, int flexWeight,
            Binding imageBinding, int imageFit,
            boolean shrinkText, int textPad,
            boolean autoW, boolean autoH,
            int minW, int maxW, int minH, int maxH,
            Binding scrollOffsetBinding,
            Binding dragBinding,
            Binding wheelBinding,
            String bgImagePath,
            Binding bgImageBinding,
            int bgImageFit,
            Binding bgImageFitBinding,
            boolean scissor,
            float fontScale,
            Binding fontScaleBinding,
            String videoId, Binding videoIdBinding,
            Binding videoStateBinding, Binding videoCurrentTimeBinding, Binding videoDurationBinding,
            String iconId) {
        // Passes iconBinding = null to the next constructor in the chain.
        this(tag, classes, box, style, text, visibleBinding, canvasBinding, animationBinding, transitionBinding,
            clickable, isSlot, children, repeatCountBinding, scrollAreaH, scrollbar,
            repeatStride, repeatCols, repeatColStride, repeatRowStride,
            tabBarH, tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb, tabLabel,
            flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
            imageBinding, imageFit, shrinkText, textPad, autoW, autoH,
            minW, maxW, minH, maxH, scrollOffsetBinding, dragBinding, wheelBinding, bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding, scissor, fontScale, fontScaleBinding,
            videoId, videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding, iconId, null);
    }

    /**
     * Adds iconBinding; only the vector path data still defaults.
     */
    public IrNode(BlockKind tag, List<String> classes, BoundRect box, ButtonStyle style, ValueSource text,
            Binding visibleBinding, Binding canvasBinding, Binding animationBinding, Binding transitionBinding,
            boolean clickable, boolean isSlot, List<IrNode> children, Binding repeatCountBinding,
            int scrollAreaH, boolean scrollbar,
            int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
            int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb, int tabInactiveBgArgb, int tabInactiveColorArgb, String tabLabel,
            int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign, int flexWeight,
            Binding imageBinding, int imageFit,
            boolean shrinkText, int textPad,
            boolean autoW, boolean autoH,
            int minW, int maxW, int minH, int maxH,
            Binding scrollOffsetBinding,
            Binding dragBinding,
            Binding wheelBinding,
            String bgImagePath,
            Binding bgImageBinding,
            int bgImageFit,
            Binding bgImageFitBinding,
            boolean scissor,
            float fontScale,
            Binding fontScaleBinding,
            String videoId, Binding videoIdBinding,
            Binding videoStateBinding, Binding videoCurrentTimeBinding, Binding videoDurationBinding,
            String iconId, Binding iconBinding) {
        // Passes vectorD = null and vectorEvenOdd = false, so a node built through this chain
        // draws no vector path.
        this(tag, classes, box, style, text, visibleBinding, canvasBinding, animationBinding, transitionBinding,
            clickable, isSlot, children, repeatCountBinding, scrollAreaH, scrollbar,
            repeatStride, repeatCols, repeatColStride, repeatRowStride,
            tabBarH, tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb, tabLabel,
            flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
            imageBinding, imageFit, shrinkText, textPad, autoW, autoH,
            minW, maxW, minH, maxH, scrollOffsetBinding, dragBinding, wheelBinding, bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding, scissor, fontScale, fontScaleBinding,
            videoId, videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding, iconId, iconBinding, null, false);
    }

    /**
     * Widest constructor and the only one that assigns fields. The other three reach it with null
     * or false for the icon and vector arguments.
     */
    public IrNode(BlockKind tag, List<String> classes, BoundRect box, ButtonStyle style, ValueSource text,
            Binding visibleBinding, Binding canvasBinding, Binding animationBinding, Binding transitionBinding,
            boolean clickable, boolean isSlot, List<IrNode> children, Binding repeatCountBinding,
            int scrollAreaH, boolean scrollbar,
            int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
            int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb, int tabInactiveBgArgb, int tabInactiveColorArgb, String tabLabel,
            int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign, int flexWeight,
            Binding imageBinding, int imageFit,
            boolean shrinkText, int textPad,
            boolean autoW, boolean autoH,
            int minW, int maxW, int minH, int maxH,
            Binding scrollOffsetBinding,
            Binding dragBinding,
            Binding wheelBinding,
            String bgImagePath,
            Binding bgImageBinding,
            int bgImageFit,
            Binding bgImageFitBinding,
            boolean scissor,
            float fontScale,
            Binding fontScaleBinding,
            String videoId, Binding videoIdBinding,
            Binding videoStateBinding, Binding videoCurrentTimeBinding, Binding videoDurationBinding,
            String iconId, Binding iconBinding,
            String vectorD, boolean vectorEvenOdd) {
        // tag, box and style are stored as given with no null default, unlike classes, text and
        // children.
        this.tag = tag;
        // List.copyOf throws NullPointerException on a null element, so a classes list containing
        // null fails here instead of later in dump() or classesArray().
        this.classes = classes == null ? Collections.emptyList() : List.copyOf(classes);
        this.box = box;
        this.style = style;
        // A missing text source becomes the shared Empty instance, so dump() and other readers can
        // test the variant without a null check.
        this.text = (text == null) ? ValueSource.Empty.INSTANCE : text;
        this.visibleBinding = visibleBinding;
        this.canvasBinding = canvasBinding;
        this.animationBinding = animationBinding;
        this.transitionBinding = transitionBinding;
        this.clickable = clickable;
        this.isSlot = isSlot;
        // Copying detaches the tree from the caller's list: adding to that list after construction
        // does not change this node's children.
        this.children = children == null ? Collections.emptyList() : List.copyOf(children);
        this.repeatCountBinding = repeatCountBinding;
        this.scrollAreaH = scrollAreaH;
        this.scrollbar = scrollbar;
        this.repeatStride = repeatStride;
        this.repeatCols = repeatCols;
        this.repeatColStride = repeatColStride;
        this.repeatRowStride = repeatRowStride;
        this.tabBarH = tabBarH;
        this.tabActiveBgArgb = tabActiveBgArgb;
        this.tabActiveColorArgb = tabActiveColorArgb;
        this.tabInactiveBgArgb = tabInactiveBgArgb;
        this.tabInactiveColorArgb = tabInactiveColorArgb;
        this.tabLabel = tabLabel == null ? "" : tabLabel;
        this.flexDirection = flexDirection;
        this.flexGap = flexGap;
        this.flexPadding = flexPadding;
        this.flexJustify = flexJustify;
        this.flexAlign = flexAlign;
        this.flexWeight = flexWeight;
        this.imageBinding = imageBinding;
        this.imageFit = imageFit;
        this.shrinkText = shrinkText;
        this.textPad = textPad;
        this.autoW = autoW;
        this.autoH = autoH;
        this.minW = minW;
        this.maxW = maxW;
        this.minH = minH;
        this.maxH = maxH;
        this.scrollOffsetBinding = scrollOffsetBinding;
        this.dragBinding = dragBinding;
        this.wheelBinding = wheelBinding;
        this.bgImagePath = bgImagePath;
        this.bgImageBinding = bgImageBinding;
        this.bgImageFit = bgImageFit;
        this.bgImageFitBinding = bgImageFitBinding;
        this.scissor = scissor;
        // Example: fontScale -0.5F or 0F gives 1.0F, while 1.5F is kept as is.
        this.fontScale = fontScale <= 0.0F ? 1.0F : fontScale;
        this.fontScaleBinding = fontScaleBinding;
        // Empty and null both become null, so "" and a missing id behave the same.
        this.videoId = videoId != null && !videoId.isEmpty() ? videoId : null;
        this.videoIdBinding = videoIdBinding;
        this.videoStateBinding = videoStateBinding;
        this.videoCurrentTimeBinding = videoCurrentTimeBinding;
        this.videoDurationBinding = videoDurationBinding;
        this.iconId = iconId != null && !iconId.isEmpty() ? iconId : null;
        this.iconBinding = iconBinding;
        // An empty path string is treated as absent, so dump() prints no d= attribute for it.
        this.vectorD = vectorD != null && !vectorD.isEmpty() ? vectorD : null;
        this.vectorEvenOdd = vectorEvenOdd;
    }

    /** Diagnostic tree dump. */
    public String dump() {
        // Shares one builder across the whole recursion instead of concatenating per-node strings.
        StringBuilder sb = new StringBuilder();
        // The root starts at depth 0, so it gets no indentation.
        dump(sb, 0);
        return sb.toString();
    }

    /**
     * Writes one line per node, then recurses into children in list order with depth + 1.
     */
    private void dump(StringBuilder sb, int depth) {
        // Indents two spaces per level; e.g. depth 2 gives four leading spaces before the tag.
        sb.append("  ".repeat(depth)).append(tag);
        // Example: classes ["row", "wide"] after tag X prints "X.row.wide"; an empty list adds
        // nothing.
        if (!classes.isEmpty()) sb.append('.').append(String.join(".", classes));
        // Needs a non-null box, because the constructor keeps box as given. Example: x=10, y=20,
        // w=30, h=40 prints " box=(10,20 30x40)".
        sb.append(" box=(").append(box.x()).append(',').append(box.y())
          .append(' ').append(box.w()).append('x').append(box.h()).append(')');
        if (iconId != null) sb.append(" icon=").append(iconId);
        // Paths longer than 24 characters are cut to their first 24 plus "…", so a 30-character
        // path shows 24 characters; a path of exactly 24 is printed whole.
        if (vectorD != null) sb.append(" d=\"").append(vectorD.length() > 24 ? vectorD.substring(0, 24) + "…" : vectorD).append('"');
        // Only one text form is printed per node. An empty literal and the Empty source print
        // nothing, a lookup prints its key as tkey=, and a bound source prints its binding as
        // textBind=.
        if (text instanceof ValueSource.Literal literal && !literal.text().isEmpty()) {
            sb.append(" text=\"").append(literal.text()).append('"');
        } else if (text instanceof ValueSource.Lookup translatable) {
            sb.append(" tkey=").append(translatable.key());
        } else if (text instanceof ValueSource.Bound dynamic) {
            sb.append(" textBind=").append(dynamic.binding());
        }
        // Binding attributes and flags appear only when set, so a plain node's line ends right
        // after its box or text.
        if (visibleBinding != null) sb.append(" visible=").append(visibleBinding);
        if (canvasBinding != null) sb.append(" canvas=").append(canvasBinding);
        if (clickable) sb.append(" clickable");
        if (isSlot) sb.append(" slot");
        // The newline comes before the children, so each child starts on its own indented line.
        sb.append('\n');
        // Pre-order walk: a parent's line always comes before all lines of its subtree.
        for (IrNode child : children) {
            child.dump(sb, depth + 1);
        }
    }
}
