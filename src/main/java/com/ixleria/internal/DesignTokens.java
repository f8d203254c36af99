/*
 * Holds the design token catalogue as fixed lists per category and checks layout JSON against the
 * colour tokens. Each category method builds a new immutable list, all() gathers them into an
 * insertion-ordered map on every call, and findToken and colorValue search that map by name.
 * findRawColors maps colour values back to token names, collects the schema's colour attributes,
 * then walks the layout tree depth-first, reporting unknown @-references and raw colours that
 * equal a token.
 */
package com.ixleria.internal;

import ralraren.mcss3.ir.compiler.LayoutSchema;
import ralraren.mcss3.screen.JsonLayoutEngine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MCSS3 設計 token の集約。category 毎の token 一覧と、
 * layout JSON 内の raw 色値の検査を提供する。
 */
public final class DesignTokens {

    /**
     * One key per token list gathered by all(); findToken looks up lists by these keys.
     */
    public enum TokenCategory {
        COLOR, SPACING, RADIUS, BORDER_WIDTH, TYPE, DURATION, EASING, Z, ICON_SIZE
    }

    /**
     * value is an Integer for colours and the integer scales, a Double for the type scale, and a
     * String for easings, so callers must check its type.
     */
    public record Token(String name, Object value, String desc) {
        public String getName() { return name; }
        public Object getValue() { return value; }
    }

    /**
     * 色 token (ARGB)。
     */
    public static List<Token> colors() {
        // Colour values are ARGB with full alpha; heading-2 and alert-tip share 0xFF66BB6A, which
        // matters for the reverse lookup in findRawColors.
        return List.of(
            new Token("accent",            0xFF4FC3F7, "主アクセント (見出し / 選択枠)"),
            new Token("accent-soft",       0xFF80DEEA, "弱アクセント (副見出し / ラベル)"),
            // ── 背景 ──
            new Token("bg-primary",        0xFF1A1A2E, "dialog 背景"),
            new Token("bg-sidebar",        0xFF18181F, "サイドバー背景"),
            new Token("bg-panel",          0xFF1A1A25, "パネル背景"),
            new Token("bg-header",         0xFF252540, "ヘッダー背景"),
            // ── 線 ──
            new Token("line-soft",         0xFF333348, "弱い区切り線 / hover 背景"),
            new Token("line-body",         0xFF555570, "通常の枠線"),
            // ── テキスト ──
            new Token("text-primary",      0xFFE0E0E0, "本文"),
            new Token("text-secondary",    0xFFB0C4DE, "副次テキスト"),
            new Token("text-muted",       0xFF8896A8, "抑制テキスト"),
            new Token("text-code",         0xFF8BE9FD, "コード"),
            // ── 状態 ──
            new Token("highlight-yellow",  0xFFFFFF66, "hover 強調"),
            new Token("selected-bg",       0xFF2A3540, "選択行背景"),
            // ── 見出し / alert ──
            new Token("heading-2",         0xFF66BB6A, "h2"),
            new Token("heading-3",         0xFFFFB74D, "h3"),
            new Token("alert-tip",          0xFF66BB6A,  "TIP"),
            new Token("alert-important",    0xFFAB47BC, "IMPORTANT"),
            new Token("alert-warning",      0xFFFFA726, "WARNING"),
            new Token("alert-caution",      0xFFEF5350, "CAUTION")
        );
    }

    /**
     * スペーシング token。
     */
    public static List<Token> spacing() {
        // Values are Integer pixel amounts in ascending order.
        return List.of(
            new Token("space-0", 0, "なし"),
            new Token("space-1", 2, "最小間隔 (実測 gap:2)"),
            new Token("space-2", 3, "小間隔 (実測 gap:3)"),
            new Token("space-3", 4, "既定間隔 (実測 gap:4 = 最頻)"),
            new Token("space-4", 8, "段落間"),
            new Token("space-5", 12, "セクション間"),
            new Token("space-6", 16, "大セクション間")
        );
    }

    /**
     * 角丸 token。
     */
    public static List<Token> radii() {
        // Ascending Integer pixel radii from 0 to 10.
        return List.of(
            new Token("radius-none",  0, "角丸なし (最頻 619 件)"),
            new Token("radius-xs", 1, "極小 (197 件)"),
            new Token("radius-sm", 2, "小 (230 件)"),
            new Token("radius-md", 3, "既定 (500 件 = 角丸ありの最頻)"),
            new Token("radius-lg", 4, "大 (111 件)"),
            new Token("radius-xl", 6, "特大 (66 件)"),
            new Token("radius-2xl", 8, "パネル (10 件)"),
            new Token("radius-3xl", 10, "dialog 外枠 (47 件)")
        );
    }

    /**
     * 枠線幅 token。
     */
    public static List<Token> borderWidths() {
        return List.of(
            new Token("border-none",  0, "枠線なし (745 件)"),
            new Token("border-thin",   1, "既定 (871 件 = 最頻)"),
            new Token("border-thick",  2, "強調 / dialog 外枠 (67 件)")
        );
    }

    /**
     * アイコンサイズ token。
     */
    public static List<Token> iconSizes() {
        return List.of(
            new Token("icon-xs",  8,  "行内 caret / marker (4 件)"),
            new Token("icon-sm",  9,  "text 行高に合わせる (8 件)"),
            new Token("icon-md", 10, "小ボタン (28 件)"),
            new Token("icon-lg", 16, "既定 (128 件 = 支配的)")
        );
    }

    /**
     * テキストスケール token。
     */
    public static List<Token> typeScale() {
        // Values are Double multipliers relative to type-body at 1.0, unlike the Integer values of
        // the other numeric lists.
        return List.of(
            new Token("type-body",    1.0, "本文 (既定)"),
            new Token("type-small",   0.75, "補助"),
            new Token("type-h3",      1.25, "h3"),
            new Token("type-h2",      1.5,  "h2"),
            new Token("type-h1",      2.0,  "h1")
        );
    }

    /**
     * アニメーション duration token (ms)。
     */
    public static List<Token> durations() {
        // Integer milliseconds; duration-instant at 0 means no animation.
        return List.of(
            new Token("duration-instant", 0,  "アニメなし"),
            new Token("duration-fast",   150, "close-out (JsonLayoutPlainScreen)"),
            new Token("duration-medium", 180, "overlay exit"),
            new Token("duration-slow",   220, "overlay enter")
        );
    }

    /**
     * イージング token。値はイージング名。
     */
    public static List<Token> easings() {
        // Values are easing names as Strings; resolving a name to a curve is up to the caller.
        return List.of(
            new Token("easing-linear",     "LINEAR",          "等速"),
            new Token("easing-in",         "EASE_IN",         "加速"),
            new Token("easing-out",        "EASE_OUT",        "減速 (入場の既定)"),
            new Token("easing-in-out",     "EASE_IN_OUT",     "加減速"),
            new Token("easing-out-cubic",  "EASE_OUT_CUBIC",  "強い減速 (pop)"),
            new Token("easing-out-back",   "EASE_OUT_BACK",   "行き過ぎて戻る (popup)")
        );
    }

    /**
     * z-index layer token。layer 順を命名する。
     */
    public static List<Token> zIndices() {
        // Integer ranks from 0 to 4 that place each layer in the order.
        return List.of(
            new Token("z-base",       0, "primary layout"),
            new Token("z-overlay",    1, "overlay (dropdown / popup)"),
            new Token("z-overlay2",   2, "overlay2 (popup の上の popup)"),
            new Token("z-tooltip",   3, "tooltip"),
            new Token("z-debug",     4, "debug HUD (golden capture では除外される)")
        );
    }

    /** 全 token を category 単位で返す。 */
    public static Map<TokenCategory, List<Token>> all() {
        // A new map is built on every call, so each findToken lookup re-creates all nine lists;
        // LinkedHashMap keeps the enum's declaration order for iteration.
        Map<TokenCategory, List<Token>> m = new LinkedHashMap<>();
        m.put(TokenCategory.COLOR,        colors());
        m.put(TokenCategory.SPACING,      spacing());
        m.put(TokenCategory.RADIUS,       radii());
        m.put(TokenCategory.BORDER_WIDTH, borderWidths());
        m.put(TokenCategory.TYPE,         typeScale());
        m.put(TokenCategory.DURATION,     durations());
        m.put(TokenCategory.EASING,       easings());
        m.put(TokenCategory.Z,            zIndices());
        m.put(TokenCategory.ICON_SIZE,    iconSizes());
        return m;
    }

    /**
     * 名前で token 値を検索する。見つからなければ {@code null}。
     */
    public static Object findToken(TokenCategory category, String tokenName) {
        // getOrDefault covers a category with no entry, including a null category, which yields no
        // match.
        for (Token t : all().getOrDefault(category, List.of())) {
            // Linear scan; the first token whose name matches exactly, case-sensitively, wins.
            if (t.getName().equals(tokenName)) return t.getValue();
        }
        return null;
    }

    /** 色 token のみ ARGB int 値を返す。 */
    public static Integer colorValue(String tokenName) {
        Object v = findToken(TokenCategory.COLOR, tokenName);
        // Guards against non-Integer values; every colour token is an Integer, so null here means
        // the name is unknown.
        return v instanceof Integer ? (Integer) v : null;
    }

    /**
     * layout JSON の color 属性 ({@link LayoutSchema.Kind#COLOR}) を走査し、
     * 未知の {@code @token} 参照と、既存の色 token と同じ値の raw 色値を列挙する。
     * 色の比較は {@link JsonLayoutEngine#parseCSSColor} で ARGB に正規化して行う。
     * {@code children} と {@code template} を再帰的に辿る。
     */
    public static List<String> findRawColors(JsonObject root) {
        // Reverse map from ARGB value to token name. putIfAbsent keeps the first name, so a raw
        // colour that parses to 0xFF66BB6A is reported as @heading-2, not @alert-tip.
        Map<Integer, String> resolved = new LinkedHashMap<>();
        for (Token t : colors()) {
            if (t.getValue() instanceof Integer colorValue) {
                resolved.putIfAbsent(colorValue, t.getName());
            }
        }
        // Only attributes the layout schema marks as COLOR are checked; the set drops repeated
        // names and keeps schema order, which fixes the order of messages for each node.
        Set<String> colorAttrs = new LinkedHashSet<>();
        for (LayoutSchema.Attr a : LayoutSchema.attributes()) {
            if (a.kind() == LayoutSchema.Kind.COLOR) {
                colorAttrs.add(a.name());
            }
        }
        ArrayList<String> out = new ArrayList<>();
        // Paths start at $ and grow by .children[i] or .template, e.g. $.children[2].template for
        // the template of the third child.
        scanRawColors(root, colorAttrs, resolved, out, "$");
        return out;
    }

    private static void scanRawColors(JsonObject node,
                                      Set<String> colorAttrs,
                                      Map<Integer, String> resolved,
                                      List<String> out, String path) {
        // A null node ends that branch without output.
        if (node == null) return;
        for (String attr : colorAttrs) {
            if (!node.has(attr)) continue;
            JsonElement el = node.get(attr);
            // Only JSON string values are checked; numbers, objects, arrays and JSON null are
            // skipped without a message.
            if (el == null || !el.isJsonPrimitive()
                    || !el.getAsJsonPrimitive().isString()) continue;
            String v = el.getAsString();
            // A value starting with @ is a token reference: it is only checked for existence and
            // never compared as a raw colour.
            if (v.startsWith("@")) {
                // The name after @ must be a colour token; e.g. @accent passes, while @space-1 or
                // a misspelt name is reported as unknown.
                if (colorValue(v.substring(1)) == null) {
                    out.add(path + "." + attr + ": unknown token '" + v + "'");
                }
                continue;
            }
            // The raw string is normalised to ARGB by parseCSSColor and looked up in the reverse
            // map; a colour that matches no token adds nothing.
            String name = resolved.get(
                    JsonLayoutEngine.parseCSSColor(v));
            if (name != null) {
                out.add(path + "." + attr + ": raw '" + v
                        + "' equals @" + name + " (use the token)");
            }
        }
        // Children are walked in index order after the node's own attributes, giving a
        // depth-first, pre-order list of messages; elements that are not objects are skipped.
        if (node.has("children") && node.get("children").isJsonArray()) {
            JsonArray arr = node.getAsJsonArray("children");
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).isJsonObject()) {
                    scanRawColors(arr.get(i).getAsJsonObject(), colorAttrs, resolved, out,
                            path + ".children[" + i + "]");
                }
            }
        }
        // A template object is scanned after all children, with .template appended to the path.
        if (node.has("template") && node.get("template").isJsonObject()) {
            scanRawColors(node.getAsJsonObject("template"), colorAttrs, resolved, out,
                    path + ".template");
        }
    }
}
