/*
 * Walks a layout tree depth-first and collects, in order, each visible node that is marked
 * clickable and has at least one non-empty class name. Repeat templates are expanded once per
 * repeat index, after the node's ordinary children, so the list order is the focus order.
 * cycleFocus then steps through that list by key, wrapping at both ends. The key helpers classify
 * GLFW key codes for confirming and tabbing.
 */
package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * 렌더 트리에서 클릭 가능 노드를 수집하고 포커스 순환을 계산한다.
 */
public final class ClickTargetCollector {

    /** 보이는 클릭 가능 노드 하나. key는 focus 유지용 식별자다. */
    public record ClickTarget(String[] classes, int repeatIndex) {
        public ClickTarget {
            // A null array becomes empty, and the array is copied here and again in classes(), so
            // callers cannot change a target's classes.
            classes = classes == null ? new String[0] : classes.clone();
        }

        @Override public String[] classes() { return classes.clone(); }

        /**
         * For example, classes {"menu","btn"} at repeat index 2 give "menu.btn#2"; targets outside
         * any repeat use index -1.
         */
        public String key() {
            return String.join(".", classes) + "#" + repeatIndex;
        }
    }

    /** repeat 전개와 visible 바인딩을 반영해 클릭 대상 목록을 만든다. */
    public static List<ClickTarget> collectClickTargets(LayoutTree tree,
                                                        JsonLayoutHandler handler) {
        List<ClickTarget> out = new ArrayList<>();
        if (tree == null || tree.root == null) return out;
        collectTargets(tree.root, handler, out);
        return out;
    }

    private static void collectTargets(LayoutNode node, JsonLayoutHandler handler,
                                       List<ClickTarget> out) {
        if (node == null) return;
        // A hidden node prunes its whole subtree, including its repeat instances.
        if (!isVisible(node, handler)) return;

        if (node.selfClickable && hasClassNames(node)) {
            out.add(new ClickTarget(node.classes, -1));
        }

        for (LayoutNode child : node.children) {
            collectTargets(child, handler, out);
        }

        // Repeat instances are appended after the plain children, one full template subtree per
        // index.
        if (node.repeatTemplate != null) {
            int count = repeatCount(node, handler);
            for (int i = 0; i < count; i++) {
                collectRepeatTargets(node.repeatTemplate, handler, out, i);
            }
        }
    }

    /**
     * This walks only children; it does not expand a repeatTemplate, so every descendant carries
     * the same repeatIndex.
     */
    private static void collectRepeatTargets(LayoutNode node, JsonLayoutHandler handler,
                                             List<ClickTarget> out, int repeatIndex) {
        if (node == null) return;
        if (!isVisible(node, handler)) return;

        if (node.selfClickable && hasClassNames(node)) {
            out.add(new ClickTarget(node.classes, repeatIndex));
        }
        for (LayoutNode child : node.children) {
            collectRepeatTargets(child, handler, out, repeatIndex);
        }
    }

    private static boolean hasClassNames(LayoutNode node) {
        if (node.classes == null) return false;
        for (String c : node.classes) {
            if (c != null && !c.isEmpty()) return true;
        }
        return false;
    }

    private static boolean isVisible(LayoutNode node, JsonLayoutHandler handler) {
        // A node counts as visible when there is no binding or handler, when the handler returns
        // null, or when the lookup throws.
        if (node.visibleBinding == null || handler == null) return true;
        try {
            Boolean visible = handler.getDynamicBool(node.classes,
                    node.visibleBinding.getKey(), true);
            return visible == null || visible.booleanValue();
        } catch (Throwable t) {
            return true;
        }
    }

    private static int repeatCount(LayoutNode node, JsonLayoutHandler handler) {
        try {
            // Any failure yields 0, so the template adds no targets.
            return node.getRepeatCount(handler);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * current focus에서 다음/이전 대상으로 이동한다. 현재 focus가 없으면
     * forward는 첫 대상, backward는 마지막 대상을 선택한다.
     */
    public static ClickTarget cycleFocus(List<ClickTarget> targets,
                                         String currentFocusKey,
                                         boolean forward) {
        if (targets == null || targets.isEmpty()) return null;
        int currentIndex = -1;
        for (int i = 0; i < targets.size(); i++) {
            // A null or unknown focus key matches nothing and is treated as having no focus.
            if (targets.get(i).key().equals(currentFocusKey)) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex < 0) {
            return forward ? targets.get(0) : targets.get(targets.size() - 1);
        }
        // With 3 targets, forward from index 2 gives 3, which wraps to 0; backward from 0 gives
        // -1, which wraps to 2.
        int next = forward ? currentIndex + 1 : currentIndex - 1;
        if (next >= targets.size()) next = 0;
        if (next < 0) next = targets.size() - 1;
        return targets.get(next);
    }

    public static boolean isConfirmKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_ENTER
                || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_SPACE;
    }

    public static boolean isTabKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_TAB;
    }
}
