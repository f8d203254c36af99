/*
 * IrNode is one immutable node of a tree. It holds the node's element kind, style classes,
 * bounding box, resolved style and text. It also holds many optional bindings and settings for
 * repeat, scroll, tab, flex, image, sizing, video, icon and vector data. Three shorter
 * constructors chain into the full one, one step at a time, and each supplies null or false for
 * the trailing icon, icon-binding and vector arguments it lacks. The full constructor normalizes a
 * few inputs and stores the rest as given. classesArray caches an array view of the classes, and
 * dump prints the subtree as indented text.
 */
package com.ixleria.api.ir;

import com.ixleria.internal.Binding;
import com.ixleria.internal.Box;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.ElementType;
import com.ixleria.internal.ValueSource;

import java.util.Collections;
import java.util.List;

/**
 * One node of the IR tree.
 */
public final class IrNode {
    /** Element kind for this node. */
    public final ElementType tag;

    /** Style classes of this element; {@link #classesArray()} gives the cached array form. */
    public final List<String> classes;
    /**
     * Null until the first classesArray call fills it. It never needs refreshing, because classes
     * is an unmodifiable copy made in the constructor.
     */
    private String[] classesArrayCache;

    /** Bounding box of this node. */
    public final Box box;

    /** Resolved style of this node. */
    public final ButtonStyle style;

    /** Displayed text; never {@code null}. */
    public final ValueSource text;

    /** Visibility binding, or {@code null}. */
    public final Binding visibleBinding;
    /** Canvas binding, or {@code null}. */
    public final Binding canvasBinding;
    /** Animation binding, or {@code null}. */
    public final Binding animationBinding;
    /** Transition binding, or {@code null}. */
    public final Binding transitionBinding;
    /** True when the node is clickable. */
    public final boolean clickable;
    /** True for slot placeholder nodes. */
    public final boolean isSlot;
    /**
     * Child nodes in order. They form an unmodifiable copy made at construction, and the list is
     * empty rather than null when no children were given. dump recurses through this list.
     */
    public final List<IrNode> children;

    /** Repeat count binding, or {@code null}. */
    public final Binding repeatCountBinding;
    /**
     * Stored exactly as passed; this class applies no range check to it.
     */
    public final int scrollAreaH;
    public final boolean scrollbar;
    /**
     * The four repeat layout numbers below are stored unchanged, with no validation or defaulting
     * here.
     */
    public final int repeatStride;
    public final int repeatCols;
    public final int repeatColStride;
    public final int repeatRowStride;
    /**
     * Stored unchanged, like the four ARGB tab colors that follow.
     */
    public final int tabBarH;
    /** Tab-bar colors as ARGB. */
    public final int tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb;
    /** Tab label text; never {@code null}. */
    public final String tabLabel;
    /**
     * The six flex values are plain ints stored as passed. This class gives no meaning to any
     * particular value.
     */
    public final int flexDirection;
    public final int flexGap;
    public final int flexPadding;
    public final int flexJustify;
    public final int flexAlign;
    public final int flexWeight;
    /** Vector path data, or {@code null} when absent. */
    public final String vectorD;

    /** True when {@link #vectorD} uses the even-odd fill rule. */
    public final boolean vectorEvenOdd;
    /**
     * Image binding and fit code are kept as given. A null binding stays null.
     */
    public final Binding imageBinding;
    public final int imageFit;
    /**
     * The sizing flags and the min/max bounds below are stored unchanged. Nothing here checks that
     * a min does not exceed its max.
     */
    public final boolean shrinkText;
    public final int textPad;
    public final boolean autoW;
    public final boolean autoH;
    public final int minW;
    public final int maxW;
    public final int minH;
    public final int maxH;

    /** Returns the {@link #classes} list as a {@code String[]}, cached on first call. The
     *  array is shared across all callers — do not mutate. */
    public String[] classesArray() {
        // Reads the cache field once into a local, so the null test and the return use the same
        // reference.
        String[] arr = classesArrayCache;
        if (arr == null) {
            // Builds a fresh array sized to the list; an empty classes list yields and caches a
            // zero-length array. Callers must not write into the returned array, since later
            // callers receive the same instance.
            arr = classes.toArray(new String[0]);
            classesArrayCache = arr;
        }
        return arr;
    }

    /**
     * The scroll, drag and wheel bindings are stored as passed and may each be null.
     */
    public final Binding scrollOffsetBinding;
    public final Binding dragBinding;
    public final Binding wheelBinding;
    /**
     * Unlike videoId and iconId, an empty path string is kept as it is rather than turned into
     * null.
     */
    public final String bgImagePath;
    public final Binding bgImageBinding;
    public final int bgImageFit;
    public final Binding bgImageFitBinding;
    /**
     * Stored unchanged and not consulted anywhere in this class.
     */
    public final boolean scissor;
    /** Font scale; values {@code <= 0} are stored as {@code 1}. */
    public final float fontScale;
    /**
     * Kept independently of fontScale; a binding may be present while fontScale holds the default
     * of 1.
     */
    public final Binding fontScaleBinding;
    /** Video id, or {@code null} when absent or empty. */
    public final String videoId;
    /**
     * The four video bindings are stored as passed. Each may be non-null even when videoId is
     * null.
     */
    public final Binding videoIdBinding;
    public final Binding videoStateBinding;
    public final Binding videoCurrentTimeBinding;
    public final Binding videoDurationBinding;
    /** Icon id, or {@code null} when absent or empty. */
    public final String iconId;
    /**
     * Stored independently of iconId, so a node may carry a binding with no fixed icon id.
     */
    public final Binding iconBinding;

    /**
     * Overload without icon or vector arguments. It forwards every argument and adds a null
     * iconId, which the next overload passes on with a null iconBinding.
     */
    public IrNode(ElementType tag, List<String> classes, Box box, ButtonStyle style, ValueSource text,
                  Binding visibleBinding, Binding canvasBinding, Binding animationBinding,
                  Binding transitionBinding, boolean clickable, boolean isSlot,
                  List<IrNode> children, Binding repeatCountBinding, int scrollAreaH,
                  boolean scrollbar,
                  int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                  int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb,
                  int tabInactiveBgArgb, int tabInactiveColorArgb,
                  String tabLabel,
                  int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign,
                  int flexWeight,
                  Binding imageBinding, int imageFit,
                  boolean shrinkText,
                  int textPad,
                  boolean autoW, boolean autoH,
                  int minW, int maxW, int minH, int maxH,
                  Binding scrollOffsetBinding, Binding dragBinding, Binding wheelBinding,
                  String bgImagePath, Binding bgImageBinding, int bgImageFit, Binding bgImageFitBinding,
                  boolean scissor,
                  float fontScale, Binding fontScaleBinding,
                  // video
                  String videoId, Binding videoIdBinding, Binding videoStateBinding,
                  Binding videoCurrentTimeBinding, Binding videoDurationBinding) {
        // Argument order must match the next constructor's parameter list exactly. Many
        // neighbouring parameters share a type, so a swap still compiles.
        this(tag, classes, box, style, text, visibleBinding, canvasBinding, animationBinding,
                transitionBinding, clickable, isSlot, children, repeatCountBinding, scrollAreaH,
                scrollbar, repeatStride, repeatCols, repeatColStride, repeatRowStride, tabBarH,
                tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb,
                tabLabel, flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
                imageBinding, imageFit, shrinkText, textPad,
                autoW, autoH, minW, maxW, minH, maxH,
                scrollOffsetBinding, dragBinding, wheelBinding,
                bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding,
                scissor,
                fontScale, fontScaleBinding,
                // video + icon
                videoId, videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding, null);
    }

    /**
     * Overload that adds iconId. It forwards to the overload taking iconBinding, with that binding
     * set to null.
     */
    public IrNode(ElementType tag, List<String> classes, Box box, ButtonStyle style, ValueSource text,
                  Binding visibleBinding, Binding canvasBinding, Binding animationBinding,
                  Binding transitionBinding, boolean clickable, boolean isSlot,
                  List<IrNode> children, Binding repeatCountBinding, int scrollAreaH,
                  boolean scrollbar,
                  int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                  int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb,
                  int tabInactiveBgArgb, int tabInactiveColorArgb,
                  String tabLabel,
                  int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign,
                  int flexWeight,
                  Binding imageBinding, int imageFit,
                  boolean shrinkText,
                  int textPad,
                  boolean autoW, boolean autoH,
                  int minW, int maxW, int minH, int maxH,
                  Binding scrollOffsetBinding, Binding dragBinding, Binding wheelBinding,
                  String bgImagePath, Binding bgImageBinding, int bgImageFit, Binding bgImageFitBinding,
                  boolean scissor,
                  float fontScale, Binding fontScaleBinding,
                  // video
                  String videoId, Binding videoIdBinding, Binding videoStateBinding,
                  Binding videoCurrentTimeBinding, Binding videoDurationBinding,
                  // icon
                  String iconId) {
        // Forwards unchanged, appending null as iconBinding.
        this(tag, classes, box, style, text, visibleBinding, canvasBinding, animationBinding,
                transitionBinding, clickable, isSlot, children, repeatCountBinding, scrollAreaH,
                scrollbar, repeatStride, repeatCols, repeatColStride, repeatRowStride, tabBarH,
                tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb,
                tabLabel, flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
                imageBinding, imageFit, shrinkText, textPad,
                autoW, autoH, minW, maxW, minH, maxH,
                scrollOffsetBinding, dragBinding, wheelBinding,
                bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding,
                scissor,
                fontScale, fontScaleBinding,
                // video + icon
                videoId, videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding, iconId, null);
    }

    /**
     * Overload that adds iconBinding. It forwards to the primary constructor with vectorD null and
     * vectorEvenOdd false.
     */
    public IrNode(ElementType tag, List<String> classes, Box box, ButtonStyle style, ValueSource text,
                  Binding visibleBinding, Binding canvasBinding, Binding animationBinding,
                  Binding transitionBinding, boolean clickable, boolean isSlot,
                  List<IrNode> children, Binding repeatCountBinding, int scrollAreaH,
                  boolean scrollbar,
                  int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                  int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb,
                  int tabInactiveBgArgb, int tabInactiveColorArgb,
                  String tabLabel,
                  int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign,
                  int flexWeight,
                  Binding imageBinding, int imageFit,
                  boolean shrinkText,
                  int textPad,
                  boolean autoW, boolean autoH,
                  int minW, int maxW, int minH, int maxH,
                  Binding scrollOffsetBinding, Binding dragBinding, Binding wheelBinding,
                  String bgImagePath, Binding bgImageBinding, int bgImageFit, Binding bgImageFitBinding,
                  boolean scissor,
                  float fontScale, Binding fontScaleBinding,
                  // video
                  String videoId, Binding videoIdBinding, Binding videoStateBinding,
                  Binding videoCurrentTimeBinding, Binding videoDurationBinding,
                  // icon
                  String iconId, Binding iconBinding) {
        // After this call the node has no vector path, so dump prints no d= field for it.
        this(tag, classes, box, style, text, visibleBinding, canvasBinding, animationBinding,
                transitionBinding, clickable, isSlot, children, repeatCountBinding, scrollAreaH,
                scrollbar, repeatStride, repeatCols, repeatColStride, repeatRowStride, tabBarH,
                tabActiveBgArgb, tabActiveColorArgb, tabInactiveBgArgb, tabInactiveColorArgb,
                tabLabel, flexDirection, flexGap, flexPadding, flexJustify, flexAlign, flexWeight,
                imageBinding, imageFit, shrinkText, textPad,
                autoW, autoH, minW, maxW, minH, maxH,
                scrollOffsetBinding, dragBinding, wheelBinding,
                bgImagePath, bgImageBinding, bgImageFit, bgImageFitBinding,
                scissor,
                fontScale, fontScaleBinding,
                // video + icon + vector
                videoId, videoIdBinding, videoStateBinding, videoCurrentTimeBinding, videoDurationBinding, iconId, iconBinding, null, false);
    }

    /**
     * Primary constructor; the shorter overloads delegate here with the trailing fields unset.
     */
    public IrNode(ElementType tag, List<String> classes, Box box, ButtonStyle style, ValueSource text,
                  Binding visibleBinding, Binding canvasBinding, Binding animationBinding,
                  Binding transitionBinding, boolean clickable, boolean isSlot,
                  List<IrNode> children, Binding repeatCountBinding, int scrollAreaH,
                  boolean scrollbar,
                  int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                  int tabBarH, int tabActiveBgArgb, int tabActiveColorArgb,
                  int tabInactiveBgArgb, int tabInactiveColorArgb,
                  String tabLabel,
                  int flexDirection, int flexGap, int flexPadding, int flexJustify, int flexAlign,
                  int flexWeight,
                  Binding imageBinding, int imageFit,
                  boolean shrinkText,
                  int textPad,
                  boolean autoW, boolean autoH,
                  int minW, int maxW, int minH, int maxH,
                  Binding scrollOffsetBinding, Binding dragBinding, Binding wheelBinding,
                  String bgImagePath, Binding bgImageBinding, int bgImageFit, Binding bgImageFitBinding,
                  boolean scissor,
                  float fontScale, Binding fontScaleBinding,
                  // video
                  String videoId, Binding videoIdBinding, Binding videoStateBinding,
                  Binding videoCurrentTimeBinding, Binding videoDurationBinding,
                  // icon + vector
                  String iconId, Binding iconBinding, String vectorD, boolean vectorEvenOdd) {
        // Only classes, text, children, tabLabel, fontScale, videoId, iconId and vectorD are
        // normalized. tag, box, style and every other argument are stored as passed, including
        // null. fontScale 0 or -0.5 becomes 1 and 1.25 is kept. NaN fails the <= 0 test and is
        // stored as NaN.
        this.tag = tag;
        // List.copyOf makes an unmodifiable snapshot, so later edits to the caller's list do not
        // reach this node. It throws NullPointerException if any element is null.
        this.classes = classes == null ? Collections.emptyList() : List.copyOf(classes);
        this.box = box;
        this.style = style;
        // Substituting the shared Empty instance keeps text non-null. The instanceof checks in
        // dump and in callers then need no null guard.
        this.text = text == null ? ValueSource.Empty.INSTANCE : text;
        this.visibleBinding = visibleBinding;
        this.canvasBinding = canvasBinding;
        this.animationBinding = animationBinding;
        this.transitionBinding = transitionBinding;
        this.clickable = clickable;
        this.isSlot = isSlot;
        // Same snapshot rule as classes: the subtree is fixed once built, and a null element in
        // children throws NullPointerException here.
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
        // A missing label becomes the empty string, so tabLabel can be read without a null check.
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
        // The four bounds are copied unchanged, with no ordering between min and max enforced.
        this.minW = minW; this.maxW = maxW; this.minH = minH; this.maxH = maxH;
        this.scrollOffsetBinding = scrollOffsetBinding;
        this.dragBinding = dragBinding;
        this.wheelBinding = wheelBinding;
        this.bgImagePath = bgImagePath;
        this.bgImageBinding = bgImageBinding;
        this.bgImageFit = bgImageFit;
        this.bgImageFitBinding = bgImageFitBinding;
        this.scissor = scissor;
        // font-scale <= 0 = unset -> 1.0
        this.fontScale = fontScale <= 0f ? 1f : fontScale;
        this.fontScaleBinding = fontScaleBinding;
        // Both null and "" map to null, so one null test detects a missing id. A whitespace-only
        // id such as " " is kept.
        this.videoId             = (videoId == null || videoId.isEmpty()) ? null : videoId;
        this.videoIdBinding       = videoIdBinding;
        this.videoStateBinding    = videoStateBinding;
        this.videoCurrentTimeBinding = videoCurrentTimeBinding;
        this.videoDurationBinding = videoDurationBinding;
        // icon fields
        this.iconId      = (iconId == null || iconId.isEmpty()) ? null : iconId;
        // Stored even when iconId was normalized to null.
        this.iconBinding = iconBinding;
        // vector fields
        this.vectorD        = (vectorD == null || vectorD.isEmpty()) ? null : vectorD;
        // Stored even when vectorD is null, in which case the flag has no path to describe.
        this.vectorEvenOdd  = vectorEvenOdd;
    }

    /**
     * Builds the text of this node and its whole subtree in pre-order, one line per node, starting
     * at indent depth 0.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        dump(sb, 0);
        return sb.toString();
    }

    /**
     * Appends this node's line at the given depth, then each child at depth + 1. A node two levels
     * below the root is prefixed with four spaces.
     */
    private void dump(StringBuilder sb, int indent) {
        // The tag is appended through its string form; a null tag prints as "null".
        sb.append("  ".repeat(indent)).append(tag);
        if (!classes.isEmpty()) {
            // Classes are joined with dots after the tag. For example, classes ["a","b"] after tag
            // T print as "T.a.b".
            sb.append('.').append(String.join(".", classes));
        }
        // Prints the box as (x,y WxH), for example "box=(10,20 100x30)". This dereferences box, so
        // dump requires every node in the subtree to have a non-null box.
        sb.append(" box=(").append(box.getX()).append(',').append(box.getY())
                .append(' ').append(box.getWidth()).append('x').append(box.getHeight()).append(')');
        if (iconId != null) sb.append(" icon=").append(iconId);
        // Paths longer than 24 characters are cut to their first 24 followed by an ellipsis. A
        // 30-character path shows 24 characters plus "…", and a path of exactly 24 prints whole.
        if (vectorD != null) sb.append(" d=\"").append(vectorD.length() > 24
                ? vectorD.substring(0, 24) + "…" : vectorD).append('"');
        // An empty literal prints nothing, and so does Empty or any other ValueSource kind. A
        // lookup prints its key and a bound value prints its binding.
        if (text instanceof ValueSource.Literal lit && !lit.getText().isEmpty()) {
            sb.append(" text=\"").append(lit.getText()).append('"');
        } else if (text instanceof ValueSource.Lookup lk) {
            // Shows the lookup key rather than any resolved text, since dump performs no lookup.
            sb.append(" tkey=").append(lk.getKey());
        } else if (text instanceof ValueSource.Bound b) {
            // Uses the binding's own string form.
            sb.append(" textBind=").append(b.getBinding());
        }
        // Only the visibility and canvas bindings appear in the dump; the other bindings and
        // layout numbers are omitted.
        if (visibleBinding != null)   sb.append(" visible=").append(visibleBinding);
        if (canvasBinding != null)    sb.append(" canvas=").append(canvasBinding);
        if (clickable)   sb.append(" clickable");
        if (isSlot)      sb.append(" slot");
        // Ends this node's line before the children are appended, so each child's line follows its
        // parent directly.
        sb.append('\n');
        for (IrNode c : children) {
            // Recursion depth equals tree depth, because each child appends its own subtree before
            // the next sibling is visited.
            c.dump(sb, indent + 1);
        }
    }

}
