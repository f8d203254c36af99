/*
 * Builds the layout attribute specification as data and derives an attribute-name set and a JSON
 * Schema from it. attributes() rebuilds the list of Attr records on every call, and names() and
 * toJsonSchema() both read that list, so a change there updates both outputs. The schema is a root
 * that references a recursive node definition. The node lists a property schema for each attribute
 * from schemaFor, rejects unknown keys, and adds if/then rules: one per tag-specific attribute and
 * one per known tag that has required attributes from requiredFor. All members are static and hold
 * no mutable state.
 */
package ralraren.mcss3.ir.compiler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 現行 Manta の layout 属性仕様の<strong>単一の真実の源 (single source of truth)</strong>。
 *
 * <p>属性ごとの型・許可タグ・説明を宣言的なスキーマとして保持し、
 * {@link #names()} で属性名の集合を、{@link #toJsonSchema()} でマシン可読な
 * JSON Schema を返す。
 */
public final class LayoutSchema {

    /** 属性の値型。JSON Schema の型と説明文の注記へ写像される。 */
    public enum Kind {
        /**
         * In schemaFor, STRING, COLOR and BINDING all become a JSON "string" and differ only by
         * the note added to the description. INT_OR_AUTO becomes an integer or the literal "auto",
         * and NODE and NODE_ARRAY point back at the node definition.
         */
        STRING, INT, NUMBER, BOOL, COLOR, BINDING, INT_OR_AUTO, TAG, NODE_ARRAY, NODE,
        /** 文字列の配列 (例: {@code classes})。 */
        STRING_ARRAY
    }

    /**
     * 1 属性の仕様。{@code onTags} が非空なら「そのタグに特有の属性」、空なら「全タグ共通」。
     * {@code underTags} は親文脈が要る属性 (例: flex)。{@code values} は STRING 属性の許可値。
     */
    public record Attr(
            String name,
            Kind kind,
            String desc,
            Set<String> onTags,
            Set<String> underTags,
            Set<String> values
    ) {
        /**
         * Leaves all three sets empty, so the attribute applies to every tag, needs no parent
         * context and accepts any value.
         */
        public Attr(String name, Kind kind, String desc) {
            this(name, kind, desc, Set.of(), Set.of(), Set.of());
        }

        /**
         * Returns a new record rather than changing this one, and replaces onTags instead of
         * adding to it, so chaining on() twice keeps only the last tags. Set.of throws if a tag is
         * repeated or null.
         */
        public Attr on(String... tags) {
            return new Attr(name, kind, desc, Set.of(tags), underTags, values);
        }

        /**
         * Stores the given set as is. In the shown code underTags only feeds the "[only under: …]"
         * description note in schemaFor, and no if/then rule is generated from it.
         */
        public Attr under(Set<String> tags) {
            return new Attr(name, kind, desc, onTags, tags, values);
        }

        /**
         * Replaces the allowed values. schemaFor turns them into an enum only when kind is STRING,
         * so values set on any other kind are left out of the schema. Set.of throws on a repeated
         * value.
         */
        public Attr values(String... vs) {
            return new Attr(name, kind, desc, onTags, underTags, Set.of(vs));
        }
    }

    /** 受理する {@code tag} 値の閉集合。 */
    public static final Set<String> KNOWN_TAGS = Set.of(
            "div", "span", "canvas", "repeat", "scroll", "tabs", "tab",
            "flex", "row", "col", "column", "video", "icon", "vector");

    /** flex コンテナ扱いのタグ。 */
    public static final Set<String> FLEX_TAGS = Set.of("flex", "row", "col", "column");

    /**
     * タグ別の必須属性を論理述語で返す。
     * 外側の list は AND、各 {@link Set} は OR (要素のいずれかがあれば満たす)。空なら必須なし。
     *
     * @param tag タグ名 (null は空扱い、大文字小文字は区別しない)
     */
    public static List<Set<String>> requiredFor(String tag) {
        // Null maps to "" and falls to the default, giving no requirements. Lowercasing with
        // Locale.ROOT makes "Repeat" and "repeat" match the same case. For example, "repeat"
        // yields [{countKey}, {template}], meaning both countKey and template are required. Every
        // group here has one member, so toJsonSchema emits plain required entries and builds anyOf
        // only when a group has several members.
        return switch (tag == null ? "" : tag.toLowerCase(java.util.Locale.ROOT)) {
            case "icon" -> List.of(Set.of("icon"));
            case "vector" -> List.of(Set.of("d"));
            case "repeat" -> List.of(Set.of("countKey"), Set.of("template"));
            default -> List.of();
        };
    }

    /**
     * 現行 JSON 属性の正本リスト。
     */
    public static List<Attr> attributes() {
        // A fresh immutable list is returned on each call. Its order is the order of names() and
        // of the schema's properties and tag rules. Attributes made with on() get an if/then tag
        // rule. The "flex" attribute uses under() instead, so no schema rule ties it to a parent.
        return List.of(
                new Attr("tag", Kind.TAG, "node 種別。省略時 div。未知 tag は div に fallback (strict では error)"),
                new Attr("classes", Kind.STRING_ARRAY, "class list。dispatch / binding 解決の入力"),
                new Attr("x", Kind.INT, "root 絶対 X (px)"),
                new Attr("y", Kind.INT, "root 絶対 Y (px)"),
                new Attr("w", Kind.INT_OR_AUTO, "幅 (px)。\"auto\" で text 幅に追従"),
                new Attr("h", Kind.INT_OR_AUTO, "高さ (px)。\"auto\" で行高に追従"),
                new Attr("minW", Kind.INT, "幅の下限 clamp (0=未指定)"),
                new Attr("maxW", Kind.INT, "幅の上限 clamp (0=未指定)"),
                new Attr("minH", Kind.INT, "高さの下限 clamp (0=未指定)"),
                new Attr("maxH", Kind.INT, "高さの上限 clamp (0=未指定)"),
                new Attr("dynamicX", Kind.BINDING, "X の動的解決キー (getDynamicNumber)"),
                new Attr("dynamicY", Kind.BINDING, "Y の動的解決キー"),
                new Attr("dynamicW", Kind.BINDING, "幅の動的解決キー"),
                new Attr("dynamicH", Kind.BINDING, "高さの動的解決キー"),
                new Attr("bg", Kind.COLOR, "背景色"),
                new Attr("bgKey", Kind.BINDING, "背景色の動的解決キー (getDynamicColor)"),
                new Attr("color", Kind.COLOR, "text / icon currentColor"),
                new Attr("colorKey", Kind.BINDING, "color の動的解決キー"),
                new Attr("borderColor", Kind.COLOR, "枠線色"),
                new Attr("borderColorKey", Kind.BINDING, "枠線色の動的解決キー"),
                new Attr("borderWidth", Kind.INT, "枠線幅 (px)"),
                new Attr("borderRadius", Kind.INT, "角丸半径 (px)"),
                new Attr("hoverBg", Kind.COLOR, "hover 時の背景色 (clickable のみ)"),
                new Attr("hoverColor", Kind.COLOR, "hover 時の text 色"),
                new Attr("hoverBorderColor", Kind.COLOR, "hover 時の枠線色"),
                new Attr("fontWeight", Kind.STRING, "\"bold\" で太字"),
                new Attr("fontScale", Kind.NUMBER, "text 拡大率 (1.0=等倍)"),
                new Attr("fontScaleKey", Kind.BINDING, "fontScale の動的解決キー (値は ×100 int)"),
                new Attr("text", Kind.STRING, "静的 text。動的にするなら textKey (R4.6.1)"),
                new Attr("textKey", Kind.BINDING, "text の動的解決キー (getDynamicText)。無いと getDynamicText は呼ばれない"),
                new Attr("translatableKey", Kind.STRING, "i18n キー (lang json)"),
                new Attr("textAlign", Kind.STRING, "left / center / right"),
                new Attr("textPad", Kind.INT, "shrinkText の可用幅から引く padding (px)"),
                new Attr("shrinkText", Kind.BOOL, "幅超過 text を … で省略 (default true)"),
                new Attr("autoW", Kind.BOOL, "旧式: w:\"auto\" と同義"),
                new Attr("autoH", Kind.BOOL, "旧式: h:\"auto\" と同義"),
                new Attr("visibleKey", Kind.BINDING, "表示可否の動的解決キー (getDynamicBool)"),
                new Attr("clickable", Kind.BOOL, "click 対象 (EventGraph に載る)"),
                new Attr("isSlot", Kind.BOOL, "container slot 表示 (Menu screen)"),
                new Attr("scissor", Kind.BOOL, "overflow:hidden 相当 (children を clip)"),
                new Attr("children", Kind.NODE_ARRAY, "子 node (座標は root 絶対)"),
                new Attr("animationKey", Kind.BINDING, "入場 anim の解決キー (getDynamicAnimation)"),
                new Attr("transitionKey", Kind.BINDING, "値変化 transition の解決キー (getDynamicTransition)"),
                // tag 特有のもの
                new Attr("canvasKey", Kind.BINDING, "CANVAS: drawCanvas dispatch キー").on("canvas"),
                // REPEAT の静的 count は未対応 — strict では warning。
                new Attr("template", Kind.NODE, "REPEAT: 反復 template (1 個)").on("repeat"),
                new Attr("count", Kind.INT, "REPEAT: 静的 count は未対応 — countKey を使う (strict では warning)").on("repeat"),
                new Attr("countKey", Kind.BINDING, "REPEAT: 反復数の動的解決キー (getDynamicNumber)").on("repeat"),
                new Attr("stride", Kind.INT, "REPEAT 1D: instance ごとの Y offset (px)").on("repeat"),
                new Attr("cols", Kind.INT, "REPEAT 2D: 列数 (0=1D)").on("repeat"),
                new Attr("colStride", Kind.INT, "REPEAT 2D: 列方向 offset (px)").on("repeat"),
                new Attr("rowStride", Kind.INT, "REPEAT 2D: 行方向 offset (px)").on("repeat"),
                new Attr("areaH", Kind.INT, "SCROLL: content 総高 (px)").on("scroll"),
                new Attr("scrollbar", Kind.BOOL, "SCROLL: 右端 bar 表示 (default true)").on("scroll"),
                new Attr("scrollKey", Kind.BINDING, "scroll offset の動的解決キー (V2 互換)"),
                new Attr("tabBarH", Kind.INT, "TABS: tab bar 高 (px)").on("tabs"),
                new Attr("activeBg", Kind.COLOR, "TABS: active tab 背景").on("tabs"),
                new Attr("activeColor", Kind.COLOR, "TABS: active tab text").on("tabs"),
                new Attr("inactiveBg", Kind.COLOR, "TABS: inactive tab 背景").on("tabs"),
                new Attr("inactiveColor", Kind.COLOR, "TABS: inactive tab text").on("tabs"),
                new Attr("label", Kind.STRING, "TAB: tab button のラベル").on("tab"),
                new Attr("direction", Kind.STRING, "FLEX: row / col").on("flex", "row", "col", "column").values("row", "col", "column"),
                new Attr("gap", Kind.INT, "FLEX: 子間隔 (px)").on("flex", "row", "col", "column"),
                new Attr("padding", Kind.INT, "FLEX: 内側 padding (px)").on("flex", "row", "col", "column"),
                new Attr("justify", Kind.STRING, "FLEX: start/center/end/space-between/space-around").on("flex", "row", "col", "column").values("start", "center", "end", "space-between", "between", "space-around", "around"),
                new Attr("align", Kind.STRING, "FLEX: start/center/end/stretch").on("flex", "row", "col", "column").values("start", "center", "end", "stretch"),
                new Attr("flex", Kind.INT, "FLEX 子: grow weight (0=固定)").under(FLEX_TAGS),
                new Attr("imageKey", Kind.BINDING, "画像の動的解決キー (getDynamicImage)"),
                new Attr("imageFit", Kind.STRING, "contain (default) / cover").values("contain", "cover"),
                new Attr("bgImage", Kind.STRING, "静的背景画像 \"namespace:path.png\""),
                new Attr("bgImageKey", Kind.BINDING, "背景画像の動的解決キー"),
                new Attr("bgImageFit", Kind.STRING, "stretch / cover / contain").values("stretch", "cover", "contain"),
                new Attr("bgImageFitKey", Kind.BINDING, "bgImageFit の動的解決キー (0/1/2)"),
                new Attr("dragKey", Kind.BINDING, "drag press の解決キー (onElementDrag)"),
                new Attr("wheelKey", Kind.BINDING, "wheel の解決キー (onElementWheel)"),
                new Attr("icon", Kind.STRING, "ICON: registry ID (例 \"manta:settings\")。raw SVG 不可").on("icon"),
                new Attr("iconKey", Kind.BINDING, "ICON: registry ID の動的解決キー (getDynamicText)。state 駆動 icon 用。解決不能なら icon の値に fallback").on("icon"),
                new Attr("size", Kind.INT, "ICON: w/h 未指定時に両方へ使う短縮").on("icon"),
                new Attr("videoId", Kind.STRING, "VIDEO: 静的 video ID").on("video"),
                new Attr("videoIdBinding", Kind.BINDING, "VIDEO: video ID の動的解決キー").on("video"),
                new Attr("stateBinding", Kind.BINDING, "VIDEO: 再生状態 export キー").on("video"),
                new Attr("currentTimeBinding", Kind.BINDING, "VIDEO: 再生時刻 export キー").on("video"),
                new Attr("durationBinding", Kind.BINDING, "VIDEO: 全長 export キー").on("video"),
                new Attr("d", Kind.STRING, "VECTOR: SVG path data (M/L/C/A/Z…)。PathGeometry へ compile").on("vector"),
                new Attr("fillRule", Kind.STRING, "VECTOR: fill-rule (既定 nonzero)").on("vector").values("nonzero", "evenodd"));
    }

    /** 宣言済み属性名の集合 (宣言順)。 */
    public static Set<String> names() {
        // Collecting into a LinkedHashSet keeps the declaration order and would keep a repeated
        // name only once, at its first position.
        return attributes().stream().map(Attr::name)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Not instantiable; everything is reached through static members.
     */
    private LayoutSchema() {
    }

    /**
     * JSON Schema (draft 2020-12) を生成する。root は {@code #/$defs/node} への参照で、
     * children が再帰参照できるようにする。
     */
    public static JsonObject toJsonSchema() {
        // The document is assembled top-down: metadata, then the root $ref, then the node
        // definition under $defs, which is attached only after its properties and rules are
        // complete.
        JsonObject root = new JsonObject();
        root.addProperty("$schema", "https://json-schema.org/draft/2020-12/schema");
        root.addProperty("$id", "manta:layout");
        root.addProperty("title", "Manta V3 layout node");
        root.addProperty("description",
                "Single source of truth generated from LayoutSchema (drift-tested against JsonToIrCompiler). "
                        + "Coordinates are root-absolute pixels.");
        // ルートは node 単体。children 再帰のため $defs/node へ委譲。
        JsonObject refProps = new JsonObject();
        // The root carries only metadata and this reference. The node itself lives in $defs so
        // that children items and template can point at the same definition recursively.
        root.addProperty("$ref", "#/$defs/node");

        JsonObject defs = new JsonObject();
        JsonObject node = new JsonObject();
        node.addProperty("type", "object");
        JsonObject props = new JsonObject();
        // Each attribute becomes one property keyed by its name, with the schema built by
        // schemaFor.
        for (Attr a : attributes()) {
            props.add(a.name(), schemaFor(a));
        }
        node.add("properties", props);
        // Together with properties, this makes any key not declared in attributes() fail
        // validation, including a misspelled attribute name.
        node.addProperty("additionalProperties", false); // 未知キーは拒否
        // タグ特有の属性 (onTags): その属性があれば tag は onTags のいずれかでなければならない。
        JsonArray allOf = new JsonArray();
        // One rule is added per tag-specific attribute. For example, if gap is present, tag must
        // be present and be one of col, column, flex, row. A node with gap but no tag therefore
        // fails, even though a missing tag means div.
        for (Attr a : attributes()) {
            if (a.onTags().isEmpty()) continue;
            JsonObject ifTagMember = new JsonObject();            // if: 属性が存在する
            JsonArray reqIf = new JsonArray();
            reqIf.add(a.name());
            ifTagMember.add("required", reqIf);
            JsonObject tagEnum = new JsonObject();
            JsonArray tagVals = new JsonArray();
            // Sorting gives stable output, because the iteration order of a Set.of set is
            // unspecified.
            a.onTags().stream().sorted().forEach(tagVals::add);
            tagEnum.add("enum", tagVals);
            JsonObject thenRequiresTag = new JsonObject();        // then: tag を必須にし onTags に限定
            JsonObject thenProps = new JsonObject();
            thenProps.add("tag", tagEnum);
            thenRequiresTag.add("properties", thenProps);
            JsonArray tagReq = new JsonArray();
            tagReq.add("tag");
            thenRequiresTag.add("required", tagReq);
            JsonObject ifThenRule = new JsonObject();
            ifThenRule.add("if", ifTagMember);
            ifThenRule.add("then", thenRequiresTag);
            allOf.add(ifThenRule);
        }
        // タグ別の必須属性 (requiredFor): tag==X のとき AND-of-OR の required を課す。
        for (String tag : KNOWN_TAGS.stream().sorted().toList()) {
            List<Set<String>> requirements = requiredFor(tag);
            // Tags without required attributes get no rule at all, rather than an empty one.
            if (requirements.isEmpty()) continue;
            // if: tag が存在し、値が tag と一致する
            JsonObject ifEq = new JsonObject();
            JsonObject ifProps = new JsonObject();
            JsonObject tagEq = new JsonObject();
            tagEq.addProperty("const", tag);
            ifProps.add("tag", tagEq);
            ifEq.add("properties", ifProps);
            JsonArray ifReq = new JsonArray();
            ifReq.add("tag");
            // Requiring tag in the "if" is needed because "properties" alone is satisfied when the
            // key is absent. Without it, every tag-less node would be held to this tag's
            // requirements.
            ifEq.add("required", ifReq);
            // then: 必須集合を allOf で AND、各 Set は単一なら直接 required、複数なら anyOf で OR。
            JsonArray thenAnd = new JsonArray();
            for (Set<String> group : requirements) {
                // A single-member group becomes a plain required entry; for example, vector gives
                // {"required":["d"]}.
                if (group.size() == 1) {
                    JsonObject reqOne = new JsonObject();
                    JsonArray req = new JsonArray();
                    req.add(group.iterator().next());
                    reqOne.add("required", req);
                    thenAnd.add(reqOne);
                } else {
                    // A multi-member group becomes anyOf over single-key required objects, sorted,
                    // so any one of the keys satisfies it.
                    JsonArray options = new JsonArray();
                    for (String k : group.stream().sorted().toList()) {
                        JsonObject opt = new JsonObject();
                        JsonArray req = new JsonArray();
                        req.add(k);
                        opt.add("required", req);
                        options.add(opt);
                    }
                    JsonObject anyOf = new JsonObject();
                    anyOf.add("anyOf", options);
                    thenAnd.add(anyOf);
                }
            }
            JsonObject thenRule = new JsonObject();
            thenRule.add("allOf", thenAnd);
            JsonObject ifThenRule = new JsonObject();
            ifThenRule.add("if", ifEq);
            ifThenRule.add("then", thenRule);
            allOf.add(ifThenRule);
        }
        // allOf is added only when at least one rule was built, so the node never carries an empty
        // allOf.
        if (allOf.size() > 0) {
            node.add("allOf", allOf);
        }
        defs.add("node", node);
        root.add("$defs", defs);
        return root;
    }

    /**
     * Maps one Attr to its property schema: a type from kind, then an optional enum, then a
     * description made of desc, a kind note and a tag-scope note.
     */
    private static JsonObject schemaFor(Attr a) {
        JsonObject s = new JsonObject();
        switch (a.kind()) {
            case STRING, COLOR, BINDING -> s.addProperty("type", "string");
            case INT -> s.addProperty("type", "integer");
            case NUMBER -> s.addProperty("type", "number");
            case BOOL -> s.addProperty("type", "boolean");
            // Accepts either an integer or the exact string "auto": 120 and "auto" pass, while
            // "120" fails both branches.
            case INT_OR_AUTO -> {
                JsonArray any = new JsonArray();
                JsonObject i = new JsonObject();
                i.addProperty("type", "integer");
                JsonObject a2 = new JsonObject();
                a2.addProperty("type", "string");
                JsonArray ev = new JsonArray();
                ev.add("auto");
                a2.add("enum", ev);
                any.add(i);
                any.add(a2);
                s.add("anyOf", any);
            }
            case TAG -> {
                s.addProperty("type", "string");
                JsonArray enm = new JsonArray();
                // The tag attribute declares no values of its own; its enum comes from KNOWN_TAGS,
                // sorted.
                KNOWN_TAGS.stream().sorted().forEach(enm::add);
                s.add("enum", enm);
            }
            case NODE_ARRAY -> {
                s.addProperty("type", "array");
                JsonObject items = new JsonObject();
                items.addProperty("$ref", "#/$defs/node");
                s.add("items", items);
            }
            // A bare $ref with no type means the value must itself be a single node object;
            // template uses this.
            case NODE -> s.addProperty("$ref", "#/$defs/node");
            case STRING_ARRAY -> {
                s.addProperty("type", "array");
                JsonObject items = new JsonObject();
                items.addProperty("type", "string");
                s.add("items", items);
            }
        }
        // For example, justify gets the sorted enum of its seven values, so "between" and
        // "space-between" are both accepted.
        if (!a.values().isEmpty() && a.kind() == Kind.STRING) {
            JsonArray ev = new JsonArray();
            a.values().stream().sorted().forEach(ev::add);
            s.add("enum", ev);
        }
        // Only COLOR and BINDING add a note to the description; every other kind adds nothing.
        String typeNote = switch (a.kind()) {
            case COLOR -> " [color: #rrggbb / rgba()]";
            case BINDING -> " [binding key]";
            default -> "";
        };
        // onTags takes precedence over underTags. For example, flex has no onTags, so its
        // description ends with " [only under: col, column, flex, row]".
        String owner = "";
        if (!a.onTags().isEmpty()) {
            owner = " [only on: " + a.onTags().stream().sorted().collect(java.util.stream.Collectors.joining(", ")) + "]";
        } else if (!a.underTags().isEmpty()) {
            owner = " [only under: " + a.underTags().stream().sorted().collect(java.util.stream.Collectors.joining(", ")) + "]";
        }
        // The description is built from desc followed by the kind note and the tag-scope note,
        // with no other text added.
        s.addProperty("description", a.desc() + typeNote + owner);
        return s;
    }
}
