package com.ixleria.internal;

import java.util.Set;
import java.util.function.Consumer;

/**
 * 렌더 트리를 DFS 로 순회하는 walker.
 *
 * <p>컨테이너 노드의 자식은 타입별로 다른 필드에 있으므로, 알려진 컨테이너 타입마다
 * 자식 필드를 따라 재귀한다.
 */
public final class RenderNodeWalker {

    /**
     * walker 가 재귀 탐색에서 handle 하는 노드 타입 set.
     * 신규 RenderNode 컨테이너는 이 set에 추가하고, forEachNode의 children dispatch도 함께 맞춘다.
     */
    public static final Set<Class<?>> HANDLED_CONTAINERS =
        Set.of(
            VisibleGroup.class,
            com.ixleria.internal.AnimatedLayoutNode.class,
            RepeatNode.class,
            TabView.class,
            FlexBox.class,
            ScrollArea.class,
            ClipBox.class,
            TransformGroup.class);

    /**
     * 모든 노드에 대해 전위 순서로 콜백 실행. 루트부터 호출하고 컨테이너의 자식으로 재귀한다.
     *
     * @param root 시작 노드 (null 허용 — no-op)
     * @param consumer 각 노드에 대해 호출할 콜백
     */
    public static void forEachNode(RenderNode root, Consumer<RenderNode> consumer) {
        // This check also skips null children of containers.
        if (root == null) return;
        // Pre-order: a parent is visited before any child.
        consumer.accept(root);
        // Only the types listed below recurse; any other node gets the callback alone and its
        // children are not visited.
        if (root instanceof VisibleGroup g) {
            for (RenderNode c : g.children) forEachNode(c, consumer);
        } else if (root instanceof com.ixleria.internal.AnimatedLayoutNode a) {
            forEachNode(a.child, consumer);
        } else if (root instanceof com.ixleria.internal.RepeatNode r) {
            // A repeat's template is visited once, not once per repeated item.
            forEachNode(r.template, consumer);
        } else if (root instanceof TabView tv) {
            // Every tab's content is visited, not only the selected tab.
            for (TabView.Tab t : tv.tabs) forEachNode(t.content, consumer);
        } else if (root instanceof FlexBox fc) {
            for (FlexBox.FlexItem item : fc.children) forEachNode(item.node, consumer);
        } else if (root instanceof ScrollArea sa) {
            for (RenderNode c : sa.children) forEachNode(c, consumer);
        } else if (root instanceof ClipBox cb) {
            for (RenderNode c : cb.children) forEachNode(c, consumer);
        } else if (root instanceof TransformGroup tg) {
            forEachNode(tg.child, consumer);
        }
    }
}
