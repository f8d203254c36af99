/*
 * Walks the event tree depth first and lists each clickable node as a JSON object holding its
 * classes and rectangle. The output also carries the tree's node count and the number of entries
 * found. A null tree or root gives zero entries.
 */
package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * EventGraph ({@link LayoutTree}) をヒットマップ JSON にする。{@code /manta debug hitmap} が
 * {@code manta-inspect/hitmap-<screen>.json} に書き出す。
 *
 * <p>clickable なノードごとに classes と矩形 (layout 座標) を出す。{@code $repeat} テンプレート内の
 * ノードは 1 件目のインスタンス位置で 1 回だけ出し、{@code repeat: true} を付ける。</p>
 */
public final class HitMapExporter {

    public static JsonObject toJson(LayoutTree tree) {
        JsonArray clickables = new JsonArray();
        if (tree != null && tree.root != null) collect(tree.root, false, clickables);
        JsonObject out = new JsonObject();
        out.addProperty("nodeCount", tree == null ? 0 : tree.nodeCount);
        out.addProperty("clickableCount", clickables.size());
        out.add("clickables", clickables);
        return out;
    }

    /**
     * Once entering a repeat template sets inRepeat, it stays true for that template's whole
     * subtree, so every clickable below it is flagged. The template is visited before the regular
     * children, so its entries come first in the output.
     */
    private static void collect(LayoutNode node, boolean inRepeat, JsonArray out) {
        if (node.selfClickable) {
            JsonObject o = new JsonObject();
            JsonArray classes = new JsonArray();
            for (String c : node.classes) classes.add(c);
            o.add("classes", classes);
            o.addProperty("x", node.x);
            o.addProperty("y", node.y);
            o.addProperty("w", node.w);
            o.addProperty("h", node.h);
            if (inRepeat) o.addProperty("repeat", true);
            out.add(o);
        }
        if (node.repeatTemplate != null) collect(node.repeatTemplate, true, out);
        for (LayoutNode c : node.children) collect(c, inRepeat, out);
    }
}
