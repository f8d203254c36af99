package com.ixleria.internal;

import com.ixleria.api.screen.JsonLayoutHandler;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * Pure-function walker that flattens a {@link LayoutTree} into a document-order list of keyboard-
 * focusable entries ({@code ClickableEntry} = classes + repeat index). Drives TAB/SHIFT+TAB cycling
 * and ENTER/SPACE activation.
 *
 * Repeat containers contribute one entry set per repeat instance.
 */
public final class ClickableIndex {

    /**
     * A single keyboard-focusable element. {@code classes} are the element's classes;
     * {@code repeatIndex} is the repeat instance, or -1 outside a repeat.
     */
    public record ClickableEntry(String[] classes, int repeatIndex) {
        public ClickableEntry {
            classes = classes != null ? classes.clone() : new String[0];
        }
        public String[] getTranslationClasses() { return classes.clone(); }

        /** Key of this entry, built from its classes and repeat index. */
        public String toKey() { return String.join(".", classes) + "#" + repeatIndex; }

        public int getRepeatIndex() { return repeatIndex; }
    }

    /**
     * Walk the layout tree in document order. Empty list when tree is absent/empty. Handler calls that
     * throw are treated as visible / zero repeat instances.
     */
    public static List<ClickableEntry> collectClickables(LayoutTree tree, JsonLayoutHandler handler) {
        List<ClickableEntry> out = new ArrayList<>();
        if (tree == null || tree.root == null) return out;
        collectNode(tree.root, handler, out);
        return out;
    }

    private static void collectNode(LayoutNode n, JsonLayoutHandler h, List<ClickableEntry> out) {
        if (n == null) return;
        if (!isVisible(n, h)) return;
        if (n.selfClickable && hasClasses(n)) {
            out.add(new ClickableEntry(n.classes, -1));
        }
        // Children first, then the repeat instances.
        for (LayoutNode c : n.children) collectNode(c, h, out);
        if (n.repeatTemplate != null) {
            int cnt = safeRepeatCount(n, h);
            for (int i = 0; i < cnt; i++) collectRepeated(n.repeatTemplate, h, out, i);
        }
    }

    private static void collectRepeated(LayoutNode template, JsonLayoutHandler h,
                                        List<ClickableEntry> out, int instIdx) {
        if (template == null) return;
        if (!isVisible(template, h)) return;
        if (template.selfClickable && hasClasses(template)) {
            out.add(new ClickableEntry(template.classes, instIdx));
        }
        for (LayoutNode c : template.children) collectRepeated(c, h, out, instIdx);
    }

    private static boolean hasClasses(LayoutNode n) {
        if (n.classes == null) return false;
        for (String c : n.classes) if (c != null && !c.isEmpty()) return true;
        return false;
    }

    private static boolean isVisible(LayoutNode n, JsonLayoutHandler h) {
        if (n.visibleBinding == null || h == null) return true;
        try {
            Boolean v = h.getDynamicBool(n.classes, n.visibleBinding.getKey(), true);
            return v == null || v;
        } catch (Throwable ignored) { return true; }
    }

    private static int safeRepeatCount(LayoutNode n, JsonLayoutHandler h) {
        try { return n.getRepeatCount(h); } catch (Throwable ignored) { return 0; }
    }

    /**
     * Find the next/previous entry relative to {@code currentKey} in document order, wrapping around.
     * Returns the first (forward) or last (backward) entry if {@code currentKey} is not in
     * {@code current}, and {@code null} if {@code current} is null or empty.
     */
    public static ClickableEntry findNeighbor(List<ClickableEntry> current, String currentKey, boolean forward) {
        if (current == null || current.isEmpty()) return null;
        int idx = -1;
        for (int i = 0; i < current.size(); i++) {
            if (current.get(i).toKey().equals(currentKey)) { idx = i; break; }
        }
        if (idx < 0) return forward ? current.get(0) : current.get(current.size() - 1);
        int next = forward ? idx + 1 : idx - 1;
        if (next >= current.size()) next = 0;
        if (next < 0) next = current.size() - 1;
        return current.get(next);
    }

    /** Activation keys: ENTER + NUMPAD_ENTER + SPACE. */
    public static boolean isActivateKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_ENTER
            || keyCode == GLFW.GLFW_KEY_KP_ENTER
            || keyCode == GLFW.GLFW_KEY_SPACE;
    }

    public static boolean isTabKey(int keyCode) { return keyCode == GLFW.GLFW_KEY_TAB; }
}
