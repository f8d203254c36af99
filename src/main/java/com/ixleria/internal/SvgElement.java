/*
 * Models a parsed SVG document as a closed tree of immutable records. The tree holds a root
 * viewport with nested viewports, groups, shapes, text runs and images, plus definition records:
 * gradients, patterns, clip paths, markers and filters. Style carries each paint and stroke
 * attribute as a nullable field, and merge fills a child's unset fields from a parent's. Matrix
 * builds, applies and composes affine transforms. Compact constructors replace null transform,
 * style, aspect ratio, units and child lists with defaults, so code reading those fields needs no
 * null checks.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Sealed internal SVG IR. */
public sealed interface SvgElement
        permits SvgElement.Svg,
                 SvgElement.Group,
                 SvgElement.Image,
                 SvgElement.NestedSvg,
                 SvgElement.TextPositions,
                 SvgElement.Text,
                 SvgElement.TextNode,
                 SvgElement.TextLink,
                 SvgElement.PositionedSvg,
                 SvgElement.ClipPath,
                 SvgElement.Pattern,
                 SvgElement.LinearGradient,
                 SvgElement.RadialGradient,
                 SvgElement.Marker,
                 SvgElement.StyledGroup,
                 SvgElement.Rect,
                 SvgElement.Circle,
                 SvgElement.Ellipse,
                 SvgElement.Line,
                 SvgElement.Polygon,
                 SvgElement.Path,
                 SvgElement.FilterElement {

    /** Interned sentinel value for {@code currentColor}. */
    String CURRENT_COLOR = "currentColor".intern();

    // ── SVG Style enums ───────────────────────────────────────────────────────

    enum LineCap      { BUTT, ROUND, SQUARE }
    /**
     * These enums fill the matching Style and element fields. In Style, a null field marks an
     * attribute as unset, not any enum constant. So NONE or NORMAL is an explicit value that a
     * child keeps over its parent's setting in merge.
     */
    enum LineJoin     { MITER, ROUND, BEVEL }
    enum FillRule     { NONZERO, EVENODD }
    enum PaintOrder   { NORMAL, STROKE_FILL, FILL_MARKERS_STROKE }
    enum VectorEffect { NONE, NON_SCALING_STROKE }
    /**
     * Units has no single default here: ClipPath and Pattern content fall back to
     * USER_SPACE_ON_USE, while Pattern itself and both gradient records fall back to
     * OBJECT_BOUNDING_BOX when given null.
     */
    enum Units        { OBJECT_BOUNDING_BOX, USER_SPACE_ON_USE }
    /**
     * PAD is the fallback both gradient records use when their spread argument is null.
     */
    enum SpreadMethod { PAD, REFLECT, REPEAT }

    /** A single {@code <stop>} inside a gradient. */
    record GradientStop(float offset, int colorRgba) {
        public float getOffset()    { return offset; }
        public int   getColorRgba() { return colorRgba; }
    }

    /**
     * Resolved inheritable style attributes. All fields nullable — null means not set / inherit.
     * Use {@link #merge(Style)} to resolve child-over-parent precedence.
     */
    record Style(
            Integer fillRgba,
            Integer strokeRgba,
            Float   strokeWidth,
            Float   opacity,
            LineCap lineCap,
            LineJoin lineJoin,
            Float   miterLimit,
            FillRule fillRule,
            float[] dashArray,
            Float   dashOffset,
            String  markerStart,
            String  markerMid,
            String  markerEnd,
            /** {@code url(#id)} paint reference for fill. Null = not a ref. */
            String  fillPaintRef,
            /** {@code url(#id)} paint reference for stroke. Null = not a ref. */
            String  strokePaintRef,
            /** {@code clip-path="url(#id)"} reference. Null = none. */
            String  clipPathRef,
            /** {@code mask="url(#id)"} reference. Null = none. */
            String  maskRef,
            /** {@code filter="url(#id)"} reference. Null = none. */
            String  filterRef,
            /** {@code paint-order}. */
            PaintOrder paintOrder,
            /** {@code vector-effect}. */
            VectorEffect vectorEffect
    ) {
        /** Canonical empty (all-null) style. */
        public static final Style EMPTY = new Style(
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null,  // markerStart/mid/end + fillPaintRef + strokePaintRef
                null, null, null, null, null   // clipPathRef + maskRef + filterRef + paintOrder + vectorEffect
        );

        /**
         * Cloning the dash array keeps later writes to the caller's array from altering this
         * Style, and null passes through unchanged to mean inherit. Every new Style runs this
         * step, including merge results and the EMPTY constant.
         */
        public Style {
            dashArray = dashArray == null ? null : dashArray.clone();
        }

        /**
         * Shorthand for fill, stroke, stroke width and opacity. The remaining 16 components are
         * null, so everything else is taken from the parent when this style is merged over one.
         * Any of the four arguments may also be null.
         */
        public static Style of(Integer f, Integer s, Float sw, Float op) {
            return new Style(f, s, sw, op, null, null, null, null, null, null,
                              null, null, null, null, null, null, null, null, null, null);
        }

        /**
         * Returns a new Style where any unset field in {@code this} is filled
         * from {@code other}, i.e. child.merge(parentStyle).
         * {@code clipPathRef}, {@code maskRef} and {@code filterRef} are taken from {@code this} only.
         */
        public Style merge(Style other) {
            // A null parent yields this same instance, not a new Style.
            if (other == null) return this;
            // Each inheritable field takes the child's value when non-null, else the parent's.
            // Example: a child with fill null and stroke S1 over a parent with fill F2 and stroke
            // S2 gives fill F2 and stroke S1. The dash array also treats a zero-length array as
            // unset: child {} over parent {4, 2} yields {4, 2}, and child {} over a parent with
            // null yields null. Call order matters, since parent.merge(child) would let the parent
            // win every conflict.
            return new Style(
                    fillRgba     != null ? fillRgba     : other.fillRgba,
                    strokeRgba   != null ? strokeRgba   : other.strokeRgba,
                    strokeWidth  != null ? strokeWidth  : other.strokeWidth,
                    opacity      != null ? opacity      : other.opacity,
                    lineCap      != null ? lineCap      : other.lineCap,
                    lineJoin     != null ? lineJoin     : other.lineJoin,
                    miterLimit   != null ? miterLimit   : other.miterLimit,
                    fillRule     != null ? fillRule     : other.fillRule,
                    (dashArray   != null && dashArray.length > 0) ? dashArray : other.dashArray,
                    dashOffset   != null ? dashOffset   : other.dashOffset,
                    markerStart  != null ? markerStart  : other.markerStart,
                    markerMid    != null ? markerMid    : other.markerMid,
                    markerEnd    != null ? markerEnd    : other.markerEnd,
                    // paint ref fields: child's explicit ref wins.
                    fillPaintRef   != null ? fillPaintRef   : other.fillPaintRef,
                    strokePaintRef != null ? strokePaintRef : other.strokePaintRef,
                    clipPathRef,   // clip-path is not inherited; only from the element itself
                    maskRef,       // mask is not inherited; only from the element itself
                    filterRef,     // filter is not inherited; only from the element itself
                    paintOrder    != null ? paintOrder    : other.paintOrder,
                    vectorEffect  != null ? vectorEffect  : other.vectorEffect
            );
        }

        /**
         * Accessors return the stored values, including null for any attribute neither set on this
         * style nor filled in by merge.
         */
        public Integer  getFillRgba()     { return fillRgba; }
        public Integer  getStrokeRgba()   { return strokeRgba; }
        public Float    getStrokeWidth()  { return strokeWidth; }
        public Float    getOpacity()      { return opacity; }
        public LineCap  getLineCap()      { return lineCap; }
        public LineJoin getLineJoin()     { return lineJoin; }
        public Float    getMiterLimit()   { return miterLimit; }
        public FillRule getFillRule()     { return fillRule; }
        public float[]  getDashArray()    { return dashArray; }
        public Float    getDashOffset()   { return dashOffset; }
        public String   getMarkerStart()   { return markerStart; }
        public String   getMarkerMid()     { return markerMid; }
        public String   getMarkerEnd()     { return markerEnd; }
        public String   getFillPaintRef()  { return fillPaintRef; }
        public String   getStrokePaintRef(){ return strokePaintRef; }
        public String   getClipPathRef()   { return clipPathRef; }
        public String   getMaskRef()       { return maskRef; }
        public String   getFilterRef()     { return filterRef; }
        public PaintOrder   getPaintOrder()   { return paintOrder; }
        public VectorEffect getVectorEffect() { return vectorEffect; }
    }

    // ── Preserve Aspect Ratio ─────────────────────────────────────────────────

    record AspectRatio(Align align, MeetOrSlice mos) {
        /**
         * Fallback used by Svg, NestedSvg and PositionedSvg when their aspectRatio argument is
         * null: centred on both axes with MEET.
         */
        public static final AspectRatio DEFAULT = new AspectRatio(Align.XMID_YMID, MeetOrSlice.MEET);

        public Align       getAlign()       { return align; }
        public MeetOrSlice getMeetOrSlice() { return mos; }

        /**
         * NONE stands alone; each of the other nine pairs an x alignment (MIN, MID, MAX) with a y
         * alignment.
         */
        public enum Align {
            NONE,
            XMIN_YMIN, XMID_YMIN, XMAX_YMIN,
            XMIN_YMID, XMID_YMID, XMAX_YMID,
            XMIN_YMAX, XMID_YMAX, XMAX_YMAX
        }
        public enum MeetOrSlice { MEET, SLICE }
    }

    // ── Matrix ───────────────────────────────────────────────────────────────

    record Matrix(float m11, float m21, float m12, float m22, float tx, float ty) {
        /**
         * Components follow the column layout of SVG matrix(a b c d e f): m11=a, m21=b, m12=c,
         * m22=d, tx=e, ty=f, as transformX and transformY use them. The constructor lists m21
         * before m12, so argument order differs from row order.
         */
        public static final Matrix IDENTITY = new Matrix(1, 0, 0, 1, 0, 0);

        public static Matrix translate(float dx, float dy) {
            return new Matrix(1, 0, 0, 1, dx, dy);
        }

        public static Matrix scale(float sx, float sy) {
            return new Matrix(sx, 0, 0, sy, 0, 0);
        }

        /**
         * The angle is in degrees. With (cx, cy) as the pivot, the result equals translate(cx, cy)
         * × rotation × translate(-cx, -cy), folded into the translation terms. Example: 90° about
         * (10, 0) gives c≈0, s=1, tx=10, ty=-10, so (10, 0) stays put and (20, 0) maps to (10,
         * 10). Positive angles turn +x toward +y.
         */
        public static Matrix rotate(float deg, float cx, float cy) {
            double rad = Math.toRadians(deg);
            // Float sine and cosine of multiples of 90° are not exact, so such rotations carry
            // tiny nonzero terms where zeros would be expected.
            float  c   = (float) Math.cos(rad);
            float  s   = (float) Math.sin(rad);
            // With the pivot at the origin, the general formula would also give zero translation,
            // so this branch only skips that arithmetic.
            if (cx == 0 && cy == 0) {
                return new Matrix(c, s, -s, c, 0, 0);
            }
            return new Matrix(c, s, -s, c,
                cx - c * cx + s * cy,
                cy - s * cx - c * cy);
        }

        /** Apply this matrix to (x, y). */
        public float transformX(float x, float y) { return m11 * x + m12 * y + tx; }
        /**
         * Both methods must be given the same original (x, y). Feeding the new x from transformX
         * into transformY would mix input and output coordinates. Example: translate(5, 3) maps
         * (1, 1) to (6, 4).
         */
        public float transformY(float x, float y) { return m21 * x + m22 * y + ty; }

        /**
         * Returns {@code this × other}, i.e. apply {@code other} first, then {@code this}.
         */
        public Matrix multiply(Matrix b) {
            // The linear part is this 2×2 block times b's block. Example: this = translate(10, 0)
            // and b = scale(2, 2) give m11=m22=2 and tx=10, so (1, 1) becomes (2, 2) and then (12,
            // 2). The reverse product would translate first and give (22, 2).
            float rm11 = m11 * b.m11 + m12 * b.m21;
            float rm21 = m21 * b.m11 + m22 * b.m21;
            float rm12 = m11 * b.m12 + m12 * b.m22;
            float rm22 = m21 * b.m12 + m22 * b.m22;
            // b's translation is pushed through this matrix's linear part before this translation
            // is added, because b acts first.
            float rtx  = m11 * b.tx  + m12 * b.ty + tx;
            float rty  = m21 * b.tx  + m22 * b.ty + ty;
            return new Matrix(rm11, rm21, rm12, rm22, rtx, rty);
        }

        /**
         * Only the linear coefficients have get-style accessors; the translation is read through
         * the record accessors tx() and ty().
         */
        public float getM11() { return m11; }
        public float getM21() { return m21; }
        public float getM12() { return m12; }
        public float getM22() { return m22; }
    }

    // ── Structural elements ───────────────────────────────────────────────────

    /**
     * Root {@code <svg>} element — provides the viewport ↔ viewBox mapping.
     *
     * <p>{@code desc} and {@code title} hold the text of {@code <desc>} and
     * {@code <title>}; either may be {@code null}.
     */
    record Svg(
            float viewX, float viewY, float viewW, float viewH,
            AspectRatio aspectRatio,
            List<SvgElement> children,
            Style style,
            Map<String, SvgElement> defs,
            Map<SvgElement, List<SvgAnimation>> animations,
            /** Text of {@code <title>}; may be {@code null}. */
            String title,
            /** Text of {@code <desc>}; may be {@code null}. */
            String desc
    ) implements SvgElement {
        /**
         * Null children become an empty ArrayList; otherwise List.copyOf makes an unmodifiable
         * copy, which throws on null elements. Null style and aspect ratio take Style.EMPTY and
         * AspectRatio.DEFAULT. defs and animations become read-only views, or empty maps when
         * null. Animation keys are records, so lookups match by component values rather than
         * identity.
         */
        public Svg {
            children   = children == null ? new ArrayList<>() : List.copyOf(children);
            style      = style == null ? Style.EMPTY : style;
            aspectRatio = aspectRatio == null ? AspectRatio.DEFAULT : aspectRatio;
            defs       = defs == null ? Map.of() : Collections.unmodifiableMap(defs);
            animations = animations == null ? Map.of() : Collections.unmodifiableMap(animations);
            // title/desc may be null.
        }

        /** Constructor without animations, title or desc. */
        public Svg(float viewX, float viewY, float viewW, float viewH,
                   AspectRatio aspectRatio, List<SvgElement> children, Style style, Map<String, SvgElement> defs) {
            // Delegates to the canonical constructor, so the same null defaults apply; animations
            // start empty, and title and desc stay null.
            this(viewX, viewY, viewW, viewH, aspectRatio, children, style, defs, Map.of(), null, null);
        }

        /**
         * title and desc have no get-style accessors and are read through title() and desc().
         */
        public float       getViewX()      { return viewX; }
        public float       getViewY()      { return viewY; }
        public float       getViewW()      { return viewW; }
        public float       getViewH()      { return viewH; }
        public AspectRatio getAspectRatio(){ return aspectRatio; }
        public List<SvgElement> getChildren() { return children; }
        public Style       getStyle()      { return style; }
        public Map<String, SvgElement> getDefs() { return defs; }
        public Map<SvgElement, List<SvgAnimation>> getAnimations() { return animations; }
    }

    /** Plain {@code <g>} group container. */
    record Group(List<SvgElement> children) implements SvgElement {
        /**
         * Holds no transform or style of its own, only the child list, normalized as in the other
         * containers.
         */
        public Group {
            children = children == null ? new ArrayList<>() : List.copyOf(children);
        }
    }

    /** {@code <image>} element. */
    record Image(String href, float x, float y, float width, float height,
                 Matrix transform, Style style) implements SvgElement {
        /**
         * href, position and size are stored as given with no null or range checks; only transform
         * and style get defaults.
         */
        public Image {
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public String getHref()    { return href; }
        public float  getX()       { return x; }
        public float  getY()       { return y; }
        public float  getWidth()   { return width; }
        public float  getHeight()  { return height; }
        public Matrix getTransform(){ return transform; }
        public Style  getStyle()   { return style; }
    }

    /**
     * Nested {@code <svg>} element, which establishes a new viewport and coordinate system.
     */
    record NestedSvg(
            float viewX, float viewY, float viewW, float viewH,
            AspectRatio aspectRatio,
            List<SvgElement> children,
            Style style
    ) implements SvgElement {
        /**
         * Same normalization as Svg, but with no defs, animations, title or desc and no position
         * or size; PositionedSvg adds x, y, width and height.
         */
        public NestedSvg {
            children    = children == null ? new ArrayList<>() : List.copyOf(children);
            style       = style == null ? Style.EMPTY : style;
            aspectRatio = aspectRatio == null ? AspectRatio.DEFAULT : aspectRatio;
        }
        public float       getViewX()       { return viewX; }
        public float       getViewY()       { return viewY; }
        public float       getViewW()       { return viewW; }
        public float       getViewH()       { return viewH; }
        public AspectRatio getAspectRatio() { return aspectRatio; }
        public List<SvgElement> getChildren() { return children; }
        public Style       getStyle()       { return style; }
    }

    /**
     * Nested {@code <svg>} element that has an explicit position (x, y) and size (width, height)
     * within its parent's coordinate system.
     */
    record PositionedSvg(
            float x, float y, float width, float height,
            float viewX, float viewY, float viewW, float viewH,
            AspectRatio aspectRatio,
            List<SvgElement> children,
            Style style
    ) implements SvgElement {
        /**
         * Defaults match NestedSvg. The view box and the outer rectangle are kept as separate
         * fields, and no mapping between them is computed here.
         */
        public PositionedSvg {
            children    = children == null ? new ArrayList<>() : List.copyOf(children);
            style       = style == null ? Style.EMPTY : style;
            aspectRatio = aspectRatio == null ? AspectRatio.DEFAULT : aspectRatio;
        }
        public float       getX()           { return x; }
        public float       getY()           { return y; }
        public float       getWidth()       { return width; }
        public float       getHeight()      { return height; }
        public float       getViewX()       { return viewX; }
        public float       getViewY()       { return viewY; }
        public float       getViewW()       { return viewW; }
        public float       getViewH()       { return viewH; }
        public AspectRatio getAspectRatio() { return aspectRatio; }
        public List<SvgElement> getChildren(){ return children; }
        public Style       getStyle()       { return style; }
    }

    // ── Text elements ─────────────────────────────────────────────────────────

    enum TextAnchor   { START, MIDDLE, END }
    enum TextBaseline { ALPHABETIC, MIDDLE, HANGING, TEXT_BEFORE_EDGE, TEXT_AFTER_EDGE }

    /** {@code <text>} element. */
    record Text(
            float x, float y, float fontSize,
            TextAnchor anchor,
            TextBaseline baseline,
            List<SvgElement> children,
            Matrix transform,
            Style style
    ) implements SvgElement {
        /**
         * A missing anchor or baseline falls back to START or ALPHABETIC, so Text always carries
         * concrete alignment values. fontSize is a primitive and has no unset state.
         */
        public Text {
            children  = children == null ? new ArrayList<>() : List.copyOf(children);
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
            anchor    = anchor    == null ? TextAnchor.START : anchor;
            baseline  = baseline  == null ? TextBaseline.ALPHABETIC : baseline;
        }
        public float        getX()        { return x; }
        public float        getY()        { return y; }
        public float        getFontSize() { return fontSize; }
        public TextAnchor   getAnchor()   { return anchor; }
        public TextBaseline getBaseline() { return baseline; }
        public List<SvgElement> getChildren() { return children; }
        public Matrix       getTransform(){ return transform; }
        public Style        getStyle()    { return style; }
    }

    /**
     * Text run with optional absolute ({@code x}, {@code y}) and relative
     * ({@code dx}, {@code dy}) positions; unset values are {@code null}.
     */
    record TextPositions(
            Float x, Float y,
            Float dx, Float dy,
            Float fontSize,
            TextAnchor anchor,
            List<SvgElement> children,
            Matrix transform,
            Style style
    ) implements SvgElement {
        /**
         * Only children, transform and style are defaulted. x, y, dx, dy, fontSize and anchor keep
         * null to mean not given, unlike Text, where anchor never stays null.
         */
        public TextPositions {
            children  = children == null ? new ArrayList<>() : List.copyOf(children);
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        /**
         * Only dx, dy, children and style have get-style accessors; x, y, fontSize, anchor and
         * transform are read through record accessors such as x().
         */
        public Float getDx() { return dx; }
        public Float getDy() { return dy; }
        public List<SvgElement> getChildren() { return children; }
        public Style getStyle() { return style; }
    }

    /** Raw text content node. */
    record TextNode(String text) implements SvgElement {
        public TextNode {
            // Null text becomes an empty string, so getText never returns null.
            if (text == null) text = "";
        }
        public String getText() { return text; }
    }

    /** {@code <a href="...">} link inside a {@code <text>} element. */
    record TextLink(
            String href,
            Float fontSize,
            List<SvgElement> children,
            Matrix transform,
            Style style
    ) implements SvgElement {
        /**
         * fontSize stays nullable and href is stored as given; children, transform and style are
         * defaulted as in Text.
         */
        public TextLink {
            children  = children == null ? new ArrayList<>() : List.copyOf(children);
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public String         getHref()     { return href; }
        public Float          getFontSize() { return fontSize; }
        public List<SvgElement> getChildren(){ return children; }
        public Matrix         getTransform(){ return transform; }
        public Style          getStyle()    { return style; }
    }

    /** Wrapper for a filter effect. */
    record FilterElement(SvgFilter.FilterDef filter) implements SvgElement {
        /**
         * The filter definition is stored without a null default, so getFilter returns whatever
         * was passed, including null.
         */
        public SvgFilter.FilterDef getFilter() { return filter; }
    }

    /** {@code <clipPath>} definition. */
    record ClipPath(
            String id,
            Units units,
            List<SvgElement> children
    ) implements SvgElement {
        /**
         * Null units fall back to USER_SPACE_ON_USE; children are normalized as in the other
         * containers.
         */
        public ClipPath {
            units    = units    == null ? Units.USER_SPACE_ON_USE : units;
            children = children == null ? new ArrayList<>() : List.copyOf(children);
        }
        public String           getId()       { return id; }
        public Units            getUnits()    { return units; }
        public List<SvgElement> getChildren() { return children; }
    }

    /** {@code <pattern>} definition. */
    record Pattern(
            String id,
            Units units,
            Units contentUnits,
            float x, float y, float width, float height,
            List<SvgElement> children
    ) implements SvgElement {
        /**
         * The two unit fields have different fallbacks: units to OBJECT_BOUNDING_BOX and
         * contentUnits to USER_SPACE_ON_USE. The tile rectangle is stored as given.
         */
        public Pattern {
            units        = units        == null ? Units.OBJECT_BOUNDING_BOX : units;
            contentUnits = contentUnits == null ? Units.USER_SPACE_ON_USE   : contentUnits;
            children     = children     == null ? new ArrayList<>() : List.copyOf(children);
        }
        public String getId() { return id; }
    }

    /** {@code <linearGradient>} definition. */
    record LinearGradient(
            String id,
            float x1, float y1, float x2, float y2,
            Units units,
            SpreadMethod spread,
            Matrix gradientTransform,
            List<GradientStop> stops
    ) implements SvgElement {
        /**
         * Null stops become an empty immutable list; otherwise List.copyOf keeps them in the given
         * order. Offsets are neither sorted nor clamped here, and the end points are stored raw.
         */
        public LinearGradient {
            units             = units             == null ? Units.OBJECT_BOUNDING_BOX : units;
            spread            = spread            == null ? SpreadMethod.PAD           : spread;
            gradientTransform = gradientTransform == null ? Matrix.IDENTITY            : gradientTransform;
            stops             = stops             == null ? List.of()                  : List.copyOf(stops);
        }
        public float                   getX1()               { return x1; }
        public float                   getY1()               { return y1; }
        public float                   getX2()               { return x2; }
        public float                   getY2()               { return y2; }
        public Units                   getUnits()            { return units; }
        public SpreadMethod            getSpread()           { return spread; }
        public Matrix                  getGradientTransform(){ return gradientTransform; }
        public List<GradientStop>      getStops()            { return stops; }
    }

    /** {@code <radialGradient>} definition. */
    record RadialGradient(
            String id,
            float cx, float cy, float r,
            float fx, float fy,
            Units units,
            SpreadMethod spread,
            Matrix gradientTransform,
            List<GradientStop> stops
    ) implements SvgElement {
        /**
         * Same defaults as LinearGradient. The focal point fx, fy is stored as given, with no
         * fallback to cx, cy.
         */
        public RadialGradient {
            units             = units             == null ? Units.OBJECT_BOUNDING_BOX : units;
            spread            = spread            == null ? SpreadMethod.PAD           : spread;
            gradientTransform = gradientTransform == null ? Matrix.IDENTITY            : gradientTransform;
            stops             = stops             == null ? List.of()                  : List.copyOf(stops);
        }
        public float              getCx()     { return cx; }
        public float              getCy()     { return cy; }
        public float              getR()      { return r; }
        public Units              getUnits()  { return units; }
        public SpreadMethod       getSpread() { return spread; }
        public List<GradientStop> getStops()  { return stops; }
    }

    /** {@code <marker>} definition. */
    record Marker(
            String id,
            float refX, float refY,
            float markerW, float markerH,
            float viewX, float viewY, float viewW, float viewH,
            /** {@code true} when {@code orient="auto"}. */
            boolean orientAuto,
            /** Fixed rotation (degrees) from {@code orient}. */
            float orientAngle,
            List<SvgElement> children
    ) implements SvgElement {
        /**
         * Only children are normalized. The view box, size, reference point, orientAuto and
         * orientAngle are all stored as given.
         */
        public Marker {
            children = children == null ? new ArrayList<>() : List.copyOf(children);
        }
        /**
         * Accessors cover view width and height but not viewX or viewY, which are read through the
         * record accessors.
         */
        public String getId() { return id; }
        public float  getRefX()           { return refX; }
        public float  getRefY()           { return refY; }
        public float  getMarkerW()        { return markerW; }
        public float  getMarkerH()        { return markerH; }
        public float  getViewW()          { return viewW; }
        public float  getViewH()          { return viewH; }
        public boolean isOrientAuto()     { return orientAuto; }
        public float  getOrientAngle()    { return orientAngle; }
        public List<SvgElement> getChildren() { return children; }
    }

    // ── Group ─────────────────────────────────────────────────────────────────

    /**
     * SVG {@code <g>} element with optional transform and inheritable style.
     */
    record StyledGroup(
            List<SvgElement> children,
            Matrix transform,
            Style style
    ) implements SvgElement {
        /**
         * Children, transform and style default as in the shape records, so a StyledGroup built
         * from nulls has no children, an identity transform and Style.EMPTY.
         */
        public StyledGroup {
            children  = children  == null ? new ArrayList<>() : List.copyOf(children);
            transform = transform == null ? Matrix.IDENTITY    : transform;
            style     = style     == null ? Style.EMPTY        : style;
        }
        public List<SvgElement> getChildren() { return children; }
        public Matrix           getTransform(){ return transform; }
        public Style            getStyle()    { return style; }
    }

    // ── Shape records with full style + transform ─────────────────────────────

    /** {@code <rect>} element. */
    record Rect(float x, float y, float w, float h, float rx, float ry,
                Matrix transform, Style style) implements SvgElement {
        /**
         * rx and ry are stored as given; neither corner radius is derived from the other here.
         */
        public Rect {
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public float  getX()     { return x; }
        public float  getY()     { return y; }
        public float  getW()     { return w; }
        public float  getH()     { return h; }
        public Matrix getTransform(){ return transform; }
        public Style  getStyle() { return style; }
    }

    /** {@code <circle>} element. */
    record Circle(float cx, float cy, float r, Matrix transform, Style style) implements SvgElement {
        /**
         * Same transform and style defaults as every shape record. cx, cy and r are stored without
         * range checks.
         */
        public Circle {
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public float  getCx()    { return cx; }
        public float  getCy()    { return cy; }
        public float  getR()     { return r; }
        public Matrix getTransform(){ return transform; }
        public Style  getStyle() { return style; }
    }

    /** {@code <ellipse>} element. */
    record Ellipse(float cx, float cy, float rx, float ry, Matrix transform, Style style) implements SvgElement {
        /**
         * Defaults as for Circle; rx and ry are kept independently.
         */
        public Ellipse {
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public float  getCx()    { return cx; }
        public float  getCy()    { return cy; }
        public float  getRx()    { return rx; }
        public float  getRy()    { return ry; }
        public Matrix getTransform(){ return transform; }
        public Style  getStyle() { return style; }
    }

    /** {@code <line>} element. */
    record Line(float x1, float y1, float x2, float y2, Matrix transform, Style style) implements SvgElement {
        /**
         * Defaults as for the other shapes; both end points are stored as given.
         */
        public Line {
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public float  getX1()    { return x1; }
        public float  getY1()    { return y1; }
        public float  getX2()    { return x2; }
        public float  getY2()    { return y2; }
        public Matrix getTransform(){ return transform; }
        public Style  getStyle() { return style; }
    }

    /** {@code <polygon>} or {@code <polyline>} element. */
    record Polygon(float[] points, boolean closed, Matrix transform, Style style) implements SvgElement {
        public Polygon {
            // Cloning keeps the stored points apart from the caller's array, and null becomes a
            // zero-length array. The closed flag is stored as given.
            points    = points == null ? new float[0] : points.clone();
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }
        public float[] getPoints()   { return points; }
        public boolean isClosed()    { return closed; }
        public Matrix  getTransform(){ return transform; }
        public Style   getStyle()    { return style; }
    }

    /**
     * SVG {@code <path>} element — list of subpaths for rendering.
     */
    record Path(List<Subpath> subpaths, String d, Matrix transform, Style style) implements SvgElement {

        /**
         * Subpaths are copied into an unmodifiable list, while d is kept as given and may be null.
         * Nothing here checks that d and the subpaths agree.
         */
        public Path {
            subpaths  = subpaths == null ? new ArrayList<>() : List.copyOf(subpaths);
            transform = transform == null ? Matrix.IDENTITY : transform;
            style     = style     == null ? Style.EMPTY     : style;
        }

        public List<Subpath> getSubpaths() { return subpaths; }
        public String        getD()        { return d; }
        public Matrix        getTransform(){ return transform; }
        public Style         getStyle()    { return style; }

        /**
         * A contiguous run of points within a path.
         *
         * @param points point coordinates of the subpath
         * @param closed whether this subpath is closed
         */
        public record Subpath(float[] points, boolean closed) {
            /**
             * Null points become an empty array, and non-null ones are cloned so the caller can
             * reuse its array.
             */
            public Subpath {
                points = points == null ? new float[0] : points.clone();
            }
            public float[] getPoints() { return points; }
            public boolean isClosed()  { return closed; }
        }
    }
}
