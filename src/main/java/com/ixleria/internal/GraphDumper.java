/*
 * Renders the two debug graphs as plain text for inspection: a header with the node count, then
 * one line per node. A null tree still yields the header, with a count of 0.
 */
package com.ixleria.internal;

/**
 * {@code /manta inspect} 用のグラフのテキストダンプ。RenderGraph はノード型を前順に 1 行ずつ、
 * EventGraph はノードを入れ子の深さで字下げして classes・矩形・clickable を出す。
 */
public final class GraphDumper {

    public static String dumpRenderGraph(BoundsTree tree) {
        StringBuilder sb = new StringBuilder("## RenderGraph (")
                .append(tree == null ? 0 : tree.nodeCount).append(" nodes)\n");
        if (tree != null) {
            RenderNodeWalker.forEachNode(tree.root, n -> sb.append("- ").append(n.getClass().getSimpleName()).append('\n'));
        }
        return sb.toString();
    }

    public static String dumpEventGraph(LayoutTree tree) {
        StringBuilder sb = new StringBuilder("## EventGraph (")
                .append(tree == null ? 0 : tree.nodeCount).append(" nodes)\n");
        if (tree != null && tree.root != null) dump(tree.root, 0, sb);
        return sb.toString();
    }

    /**
     * Indents two spaces per depth level and then recurses. A repeat template is dumped once,
     * before the regular children and at their depth. For example, a 10x4 node at 0,0 with classes
     * a and b at depth 1 prints "  - [a b] 0,0 10x4".
     */
    private static void dump(LayoutNode node, int depth, StringBuilder sb) {
        sb.append("  ".repeat(depth)).append("- [").append(String.join(" ", node.classes)).append("] ")
                .append(node.x).append(',').append(node.y).append(' ').append(node.w).append('x').append(node.h);
        if (node.selfClickable) sb.append(" clickable");
        if (node.repeatTemplate != null) sb.append(" repeat");
        sb.append('\n');
        if (node.repeatTemplate != null) dump(node.repeatTemplate, depth + 1, sb);
        for (LayoutNode c : node.children) dump(c, depth + 1, sb);
    }
}
