/*
 * Holds a static, declarative schema of the UI JSON attributes: a fixed tag set, the
 * layout-container subset of it, per-tag attribute groups, and a list of AttributeSpec records.
 * Each record pairs an attribute name with a ValueKind, a description and optional scoping sets.
 * Specs are built immutably through the short constructor and the with* copy methods, and each
 * builder call returns a new record. attributeSpecs rebuilds its list on every call, and
 * attributeNames derives its ordered name set from that list, so the two always agree.
 */
package com.ixleria.internal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * UI JSON attribute の schema。
 * tag ごとに有効な attribute、attribute 名、値型、説明を一箇所に集約する。
 *
 * <p>各 attribute は UI DSL の生 JSON 属性名を指す (例: {@code dynamicX})。</p>
 */
public final class UiAttributeSchema {

    /** 値の型。 */
    public enum ValueKind {
        /**
         * Kinds are descriptive labels only, and nothing in this class checks values against them.
         * INT_OR_AUTO covers w and h, which take a number or the string "auto". BINDING names a
         * key that is resolved at runtime. EVENT_ID names an action ID rather than a state
         * binding, as the descriptions in attributeSpecs make clear.
         */
        STRING, INT, NUMBER, BOOL, COLOR, BINDING, EVENT_ID, INT_OR_AUTO, TAG, NODE_ARRAY, NODE, STRING_ARRAY
    }

    /** UI JSON attribute 1 個ぶんの schema 記録 — name, kind, desc, onTags, underTags, values。 */
    public record AttributeSpec(String name, ValueKind kind, String desc,
                         Set<String> onTags, Set<String> underTags,
                         Set<String> values) {
        /**
         * Builds a spec with empty onTags, underTags and values, so no tag, parent-tag or value
         * restriction is recorded. Every unscoped entry in attributeSpecs, such as x or bg, is
         * created this way.
         */
        public AttributeSpec(String name, ValueKind kind, String desc) {
            this(name, kind, desc, Set.of(), Set.of(), Set.of());
        }
        /**
         * Returns a copy with onTags replaced, not merged. Set.of throws on a null element or a
         * duplicate, so passing "icon" twice fails with IllegalArgumentException when the schema
         * list is built. The other fields carry over unchanged.
         */
        public AttributeSpec withOnTags(String... tags) {
            // Set.of also makes the stored set unmodifiable, so code holding a spec cannot change
            // its tag scope.
            return new AttributeSpec(name, kind, desc, Set.of(tags), underTags, values);
        }
        /**
         * Takes an existing Set instead of varargs and stores that reference as given, which lets
         * the flex spec reuse FLEX_TAGS directly. Replacing underTags leaves onTags and values
         * untouched.
         */
        public AttributeSpec withUnderTags(Set<String> tags) {
            return new AttributeSpec(name, kind, desc, onTags, tags, values);
        }
        /**
         * Records the allowed literal values and replaces any earlier set. As with withOnTags,
         * Set.of rejects duplicates and nulls, so each short form such as "between" must differ
         * from its long form "space-between".
         */
        public AttributeSpec withValues(String... vals) {
            return new AttributeSpec(name, kind, desc, onTags, underTags, Set.of(vals));
        }
    }

    /** 認識される全 UI tag。 */
    public static final Set<String> KNOWN_TAGS = Set.of(
            "div", "span", "canvas", "repeat", "scroll", "tabs", "tab",
            "flex", "row", "col", "column", "video", "icon", "vector");

    /** flex 属性 (flex:N — 子の grow weight) が効力を持つ parent tag。 */
    public static final Set<String> FLEX_TAGS = Set.of("flex", "row", "col", "column");

    /**
     * {@code tag} 固有の attribute group を返す。
     * 該当する group の無い tag や null では空 list。
     */
    public static List<Set<String>> attributeGroupsForTag(String tag) {
        // Null maps to the empty string, and the tag is lowercased with Locale.ROOT so matching
        // does not depend on the default locale. For example, "ICON" and "Icon" both reach the
        // icon case, while null falls through to default.
        return switch (tag == null ? "" : tag.toLowerCase(Locale.ROOT)) {
            // The icon group names only the static icon attribute; iconKey is also scoped to icon
            // in attributeSpecs but is not part of this group.
            case "icon" -> List.of(Set.of("icon"));
            case "vector" -> List.of(Set.of("d"));
            // Each inner Set is one group. For repeat this gives two separate single-name groups,
            // countKey and then template, while icon and vector each get one group holding the
            // attribute that carries their content.
            case "repeat" -> List.of(Set.of("countKey"), Set.of("template"));
            // Every other tag, including known ones like div or flex and any unknown string, gets
            // an immutable empty list rather than null, so callers can iterate without a null
            // check.
            default -> List.of();
        };
    }

    /** UI 全 attribute の静的 schema。 */
    public static List<AttributeSpec> attributeSpecs() {
        // Builds a new immutable List on every call, with specs in declaration order and grouped
        // under the header comments; List.of rejects null entries. Tag-scoped specs use
        // withOnTags, and flex is the only spec scoped by parent, through
        // withUnderTags(FLEX_TAGS), since its weight applies to a child of a flex container. Only
        // direction, justify, align, imageFit, bgImageFit and fillRule declare allowed values, and
        // justify lists both long forms and the short forms between and around. Names are not
        // checked for uniqueness, so a repeated name would give two specs but only one entry in
        // attributeNames.
        return List.of(
            // --- common: identity / classes ---
            new AttributeSpec("tag", ValueKind.TAG,
                "node 種別。省略時 div。未知 tag は div に fallback (strict では error)"),
            new AttributeSpec("classes", ValueKind.STRING_ARRAY,
                "class list。dispatch / binding 解決の入力"),

            // --- common: layout ---
            new AttributeSpec("x", ValueKind.INT, "root 絶対 X (px)"),
            new AttributeSpec("y", ValueKind.INT, "root 絶対 Y (px)"),
            new AttributeSpec("w", ValueKind.INT_OR_AUTO,
                "幅 (px)。\"auto\" で text 幅に追従"),
            new AttributeSpec("h", ValueKind.INT_OR_AUTO,
                "高さ (px)。\"auto\" で行高に追従"),
            new AttributeSpec("minW", ValueKind.INT,
                "幅の下限 clamp (0=未指定)"),
            new AttributeSpec("maxW", ValueKind.INT,
                "幅の上限 clamp (0=未指定)"),
            new AttributeSpec("minH", ValueKind.INT,
                "高さの下限 clamp (0=未指定)"),
            new AttributeSpec("maxH", ValueKind.INT,
                "高さの上限 clamp (0=未指定)"),

            // --- dynamic size / position ---
            new AttributeSpec("dynamicX", ValueKind.BINDING,
                "X の動的解決キー (getDynamicNumber)"),
            new AttributeSpec("dynamicY", ValueKind.BINDING,
                "Y の動的解決キー"),
            new AttributeSpec("dynamicW", ValueKind.BINDING,
                "幅の動的解決キー"),
            new AttributeSpec("dynamicH", ValueKind.BINDING,
                "高さの動的解決キー"),

            // --- color ---
            new AttributeSpec("bg", ValueKind.COLOR, "背景色"),
            new AttributeSpec("bgKey", ValueKind.BINDING,
                "背景色の動的解決キー (getDynamicColor)"),
            new AttributeSpec("color", ValueKind.COLOR,
                "text / icon currentColor"),
            new AttributeSpec("colorKey", ValueKind.BINDING,
                "color の動的解決キー"),
            new AttributeSpec("borderColor", ValueKind.COLOR, "枠線色"),
            new AttributeSpec("borderColorKey", ValueKind.BINDING,
                "枠線色の動的解決キー"),

            // --- decoration ---
            new AttributeSpec("borderWidth", ValueKind.INT, "枠線幅 (px)"),
            new AttributeSpec("borderRadius", ValueKind.INT, "角丸半径 (px)"),
            new AttributeSpec("hoverBg", ValueKind.COLOR, "hover 時の背景色 (clickable のみ)"),
            new AttributeSpec("hoverColor", ValueKind.COLOR, "hover 時の text 色"),
            new AttributeSpec("hoverBorderColor", ValueKind.COLOR, "hover 時の枠線色"),
            new AttributeSpec("fontWeight", ValueKind.STRING, "\"bold\" で太字"),
            new AttributeSpec("fontScale", ValueKind.NUMBER, "text 拡大率 (1.0=等倍)"),
            new AttributeSpec("fontScaleKey", ValueKind.BINDING,
                "fontScale の動的解決キー (値は ×100 int)"),

            // --- text ---
            new AttributeSpec("text", ValueKind.STRING,
                "静的 text。動的にするなら textKey (R4.6.1)"),
            new AttributeSpec("textKey", ValueKind.BINDING,
                "text の動的解決キー (getDynamicText)。無いと getDynamicText は呼ばれない"),
            new AttributeSpec("translatableKey", ValueKind.STRING,
                "i18n キー (lang json)"),
            new AttributeSpec("textAlign", ValueKind.STRING,
                "left / center / right"),
            new AttributeSpec("textPad", ValueKind.INT,
                "shrinkText の可用幅から引く padding (px)"),
            new AttributeSpec("shrinkText", ValueKind.BOOL,
                "幅超過 text を … で省略 (default true)"),
            new AttributeSpec("autoW", ValueKind.BOOL, "旧式: w:\"auto\" と同義"),
            new AttributeSpec("autoH", ValueKind.BOOL, "旧式: h:\"auto\" と同義"),

            // --- interaction / lifecycle ---
            new AttributeSpec("visibleKey", ValueKind.BINDING,
                "表示可否の動的解決キー (getDynamicBool)"),
            new AttributeSpec("clickable", ValueKind.BOOL,
                "click 対象 (EventGraph に載る)"),
            new AttributeSpec("clickKey", ValueKind.EVENT_ID,
                "click action ID (UiProgram EVENT_ID; State binding ではない)"),
            new AttributeSpec("isSlot", ValueKind.BOOL,
                "container slot 表示 (Menu screen)"),
            new AttributeSpec("scissor", ValueKind.BOOL,
                "overflow:hidden 相当 (children を clip)"),
            new AttributeSpec("children", ValueKind.NODE_ARRAY, "子 node (座標は root 絶対)"),

            // --- motion ---
            new AttributeSpec("animationKey", ValueKind.BINDING,
                "入場 anim の解決キー (getDynamicAnimation)"),
            new AttributeSpec("transitionKey", ValueKind.BINDING,
                "値変化 transition の解決キー (getDynamicTransition)"),

            // --- tag: canvas ---
            new AttributeSpec("canvasKey", ValueKind.BINDING,
                "CANVAS: drawCanvas dispatch キー").withOnTags("canvas"),

            // --- tag: repeat ---
            new AttributeSpec("template", ValueKind.NODE,
                "REPEAT: 反復 template (1 個)").withOnTags("repeat"),
            new AttributeSpec("count", ValueKind.INT,
                "REPEAT: 静的 count は未対応 — countKey を使う (strict では warning)").withOnTags("repeat"),
            new AttributeSpec("countKey", ValueKind.BINDING,
                "REPEAT: 反復数の動的解決キー (getDynamicNumber)").withOnTags("repeat"),
            new AttributeSpec("stride", ValueKind.INT,
                "REPEAT 1D: instance ごとの Y offset (px)").withOnTags("repeat"),
            new AttributeSpec("cols", ValueKind.INT,
                "REPEAT 2D: 列数 (0=1D)").withOnTags("repeat"),
            new AttributeSpec("colStride", ValueKind.INT,
                "REPEAT 2D: 列方向 offset (px)").withOnTags("repeat"),
            new AttributeSpec("rowStride", ValueKind.INT,
                "REPEAT 2D: 行方向 offset (px)").withOnTags("repeat"),

            // --- tag: scroll ---
            new AttributeSpec("areaH", ValueKind.INT,
                "SCROLL: content 総高 (px)").withOnTags("scroll"),
            new AttributeSpec("scrollbar", ValueKind.BOOL,
                "SCROLL: 右端 bar 表示 (default true)").withOnTags("scroll"),
            new AttributeSpec("scrollKey", ValueKind.BINDING,
                "scroll offset の動的解決キー (V2 互換)"),

            // --- tag: tabs / tab ---
            new AttributeSpec("tabBarH", ValueKind.INT,
                "TABS: tab bar 高 (px)").withOnTags("tabs"),
            new AttributeSpec("activeBg", ValueKind.COLOR,
                "TABS: active tab 背景").withOnTags("tabs"),
            new AttributeSpec("activeColor", ValueKind.COLOR,
                "TABS: active tab text").withOnTags("tabs"),
            new AttributeSpec("inactiveBg", ValueKind.COLOR,
                "TABS: inactive tab 背景").withOnTags("tabs"),
            new AttributeSpec("inactiveColor", ValueKind.COLOR,
                "TABS: inactive tab text").withOnTags("tabs"),
            new AttributeSpec("label", ValueKind.STRING,
                "TAB: tab button のラベル").withOnTags("tab"),

            // --- tag: flex / row / col / column ---
            new AttributeSpec("direction", ValueKind.STRING,
                "FLEX: row / col")
                .withOnTags("flex", "row", "col", "column").withValues("row", "col", "column"),
            new AttributeSpec("gap", ValueKind.INT,
                "FLEX: 子間隔 (px)").withOnTags("flex", "row", "col", "column"),
            new AttributeSpec("padding", ValueKind.INT,
                "FLEX: 内側 padding (px)").withOnTags("flex", "row", "col", "column"),
            new AttributeSpec("justify", ValueKind.STRING,
                "FLEX: start/center/end/space-between/space-around")
                .withOnTags("flex", "row", "col", "column")
                .withValues("start", "center", "end", "space-between", "between", "space-around", "around"),
            new AttributeSpec("align", ValueKind.STRING,
                "FLEX: start/center/end/stretch").withOnTags("flex", "row", "col", "column")
                .withValues("start", "center", "end", "stretch"),
            // flex (FLEX 子): FLEX_TAGS の直下でのみ有効。
            new AttributeSpec("flex", ValueKind.INT,
                "FLEX 子: grow weight (0=固定)").withUnderTags(FLEX_TAGS),

            // --- image / video / icon ---
            new AttributeSpec("imageKey", ValueKind.BINDING,
                "画像の動的解決キー (getDynamicImage)"),
            new AttributeSpec("imageFit", ValueKind.STRING,
                "contain (default) / cover").withValues("contain", "cover"),
            new AttributeSpec("bgImage", ValueKind.STRING,
                "静的背景画像 \"namespace:path.png\""),
            new AttributeSpec("bgImageKey", ValueKind.BINDING,
                "背景画像の動的解決キー"),
            new AttributeSpec("bgImageFit", ValueKind.STRING,
                "stretch / cover / contain").withValues("stretch", "cover", "contain"),
            new AttributeSpec("bgImageFitKey", ValueKind.BINDING,
                "bgImageFit の動的解決キー (0/1/2)"),

            // --- input hooks ---
            new AttributeSpec("dragKey", ValueKind.EVENT_ID, "drag action ID (onElementDrag)"),
            new AttributeSpec("wheelKey", ValueKind.EVENT_ID, "wheel action ID (onElementWheel)"),

            // --- tag: icon ---
            new AttributeSpec("icon", ValueKind.STRING,
                "ICON: registry ID (例 \"manta:settings\")。raw SVG 不可").withOnTags("icon"),
            new AttributeSpec("iconKey", ValueKind.BINDING,
                "ICON: registry ID の動的解決キー (getDynamicText)。state 駆動 icon 用。解決不能なら icon の値に fallback").withOnTags("icon"),
            new AttributeSpec("size", ValueKind.INT,
                "ICON: w/h 未指定時に両方へ使う短縮").withOnTags("icon"),

            // --- tag: video ---
            new AttributeSpec("videoId", ValueKind.STRING,
                "VIDEO: 静的 video ID").withOnTags("video"),
            new AttributeSpec("videoIdBinding", ValueKind.BINDING,
                "VIDEO: video ID の動的解決キー").withOnTags("video"),
            new AttributeSpec("stateBinding", ValueKind.BINDING,
                "VIDEO: 再生状態 export キー").withOnTags("video"),
            new AttributeSpec("currentTimeBinding", ValueKind.BINDING,
                "VIDEO: 再生時刻 export キー").withOnTags("video"),
            new AttributeSpec("durationBinding", ValueKind.BINDING,
                "VIDEO: 全長 export キー").withOnTags("video"),

            // --- tag: vector ---
            new AttributeSpec("d", ValueKind.STRING,
                "VECTOR: SVG path data (M/L/C/A/Z…)。PathGeometry へ compile").withOnTags("vector"),
            new AttributeSpec("fillRule", ValueKind.STRING,
                "VECTOR: fill-rule (既定 nonzero)").withOnTags("vector")
                .withValues("nonzero", "evenodd")
        );
    }

    /** 全 attribute 名の set (宣言順)。 */
    public static Set<String> attributeNames() {
        // Streams attributeSpecs and collects the names into a LinkedHashSet, so iteration follows
        // declaration order (tag, classes, x, y, and so on) and a repeated name keeps only its
        // first position. attributeSpecs builds a fresh list each time, so each call also returns
        // a new, mutable set that callers may change without affecting the schema.
        return attributeSpecs().stream()
                .map(AttributeSpec::name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
