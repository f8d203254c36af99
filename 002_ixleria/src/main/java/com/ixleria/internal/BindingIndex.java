package com.ixleria.internal;

import com.ixleria.api.ir.IrNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Binding index: built once per layout tree. It records RAW bindings only — key + type +
 * class-match predicate + default — as a forward list of all bindings and an inverted list
 * of the nodes that own bindings or are cache-unsafe.
 */
public final class BindingIndex {

    public enum ValueType { TEXT, NUMBER, COLOR, BOOL, IMAGE }

    /** One raw binding: key + type + class predicate + default. */
    public static final class Binding {
        public final String key;
        public final String[] classes;   // class-match predicate
        public final ValueType type;
        public final int defaultInt;     // default for numeric and color bindings
        public final boolean defaultBool;
        /**
         * The text default ({@code ""}, the literal text or the translated lookup text);
         * {@code null} for non-text bindings.
         */
        public final String defaultText;

        public Binding(String key, String[] classes, ValueType type, int defaultInt, boolean defaultBool, String defaultText) {
            this.key = key;
            this.classes = classes;
            this.type = type;
            this.defaultInt = defaultInt;
            this.defaultBool = defaultBool;
            this.defaultText = defaultText;
        }
    }

    /**
     * One node's bindings. {@code parentRepeat} is the nearest enclosing repeat node.
     */
    public static final class NodeBinding {
        public final IrNode irNode;
        public final List<Binding> bindings;   // this node's own bindings
        public final boolean cacheUnsafe;      // has an animation/canvas/transition binding or is a video texture
        public final IrNode parentRepeat;      // nearest enclosing repeat node (may be null)

        public NodeBinding(IrNode irNode, List<Binding> bindings, boolean cacheUnsafe,
                           IrNode parentRepeat) {
            this.irNode = irNode;
            this.bindings = bindings;
            this.cacheUnsafe = cacheUnsafe;
            this.parentRepeat = parentRepeat;
        }
    }

    public final List<Binding> bindings;          // forward index: every binding
    public final List<NodeBinding> nodeBindings;  // inverted index: node → bindings
    public final boolean cacheUnsafe;             // any cache-unsafe node present (or no tree)

    private BindingIndex(List<Binding> bindings, List<NodeBinding> nodeBindings, boolean cacheUnsafe) {
        this.bindings = bindings;
        this.nodeBindings = nodeBindings;
        this.cacheUnsafe = cacheUnsafe;
    }

    /**
     * The recompute-phase bucket for a binding type: color and image changes are
     * paint-only, anything else (and a null type) counts as layout.
     */
    public static AnimatableProperty.CostTier phaseForType(ValueType type) {
        if (type == null) return AnimatableProperty.CostTier.LAYOUT;
        return switch (type) {
            case COLOR, IMAGE -> AnimatableProperty.CostTier.PAINT;
            default -> AnimatableProperty.CostTier.LAYOUT;
        };
    }

    /** Highest recompute phase (by escalation) among one node's own bindings. */
    public static AnimatableProperty.CostTier phaseForNodeBindings(NodeBinding nb) {
        AnimatableProperty.CostTier phase = AnimatableProperty.CostTier.PAINT;
        if (nb == null || nb.bindings == null || nb.bindings.isEmpty())
            return AnimatableProperty.CostTier.LAYOUT;
        for (Binding b : nb.bindings) {
            AnimatableProperty.CostTier p = phaseForType(b.type);
            if (p.compareTo(phase) > 0) phase = p;
        }
        return phase;
    }

    /** Build the binding index from a layout tree (walks the IR). */
    public static BindingIndex build(IrNode root) {
        if (root == null) return new BindingIndex(List.of(), List.of(), true);

        List<Binding> allBindings = new ArrayList<>();
        List<NodeBinding> allNodes = new ArrayList<>();
        boolean[] cacheUnsafe = {false};   // effectively-final holder for the recursion

        collectBindings(root, allBindings, allNodes, cacheUnsafe, null);

        return new BindingIndex(allBindings, allNodes, cacheUnsafe[0]);
    }

    private static void collectBindings(IrNode node, List<Binding> allBindings,
                                         List<NodeBinding> allNodes, boolean[] cacheUnsafe,
                                         IrNode parentRepeat) {
        if (node == null) return;

        String[] classes = node.classes.toArray(new String[0]);
        boolean nodeCacheUnsafe = node.animationBinding != null
                || node.canvasBinding != null
                || node.transitionBinding != null
                || node.tag == ElementType.VIDEO_TEXTURE;
        if (nodeCacheUnsafe) cacheUnsafe[0] = true;

        List<Binding> nodeB = new ArrayList<>();

        // Collect bindings from this node; a declared key is used as-is.
        if (node.visibleBinding != null) {
            Binding b = new Binding(node.visibleBinding.getKey(), classes, ValueType.BOOL, 0, true, null);
            nodeB.add(b); allBindings.add(b);
        }
        if (node.text instanceof ValueSource.Bound tb) {
            Binding b = new Binding(tb.getBinding().getKey(), classes, ValueType.TEXT, 0, false, "");
            nodeB.add(b); allBindings.add(b);
        } else if (node.text instanceof ValueSource.Literal lit && (classes.length > 0)) {
            // Static literal text on a classed node: keyless, the literal is the default.
            Binding b = new Binding(null, classes, ValueType.TEXT, 0, false, lit.getText());
            nodeB.add(b); allBindings.add(b);
        } else if (node.text instanceof ValueSource.Lookup lk && (classes.length > 0)) {
            // Translated lookup text on a classed node: keyless, the translation is the default.
            String resolved = Component.translatable(lk.getKey()).getString();
            Binding b = new Binding(null, classes, ValueType.TEXT, 0, false, resolved);
            nodeB.add(b); allBindings.add(b);
        } else if (node.iconBinding != null) {
            Binding b = new Binding(node.iconBinding.getKey(), classes, ValueType.TEXT, 0, false, "");
            nodeB.add(b); allBindings.add(b);
        } else if (node.text instanceof ValueSource.Empty && classes.length > 0) {
            // Empty text on a classed node: keyless, with the empty default ''.
            Binding b = new Binding(null, classes, ValueType.TEXT, 0, false, "");
            nodeB.add(b); allBindings.add(b);
        }
        // Geometry bindings
        addNumberBinding(node.box.xBinding(), classes, node.box.xDefault(), allBindings, nodeB);
        addNumberBinding(node.box.yBinding(), classes, node.box.yDefault(), allBindings, nodeB);
        addNumberBinding(node.box.wBinding(), classes, node.box.wDefault(), allBindings, nodeB);
        addNumberBinding(node.box.hBinding(), classes, node.box.hDefault(), allBindings, nodeB);
        addNumberBinding(node.scrollOffsetBinding, classes, 0, allBindings, nodeB);
        // font scale uses -1 as its numeric default
        addNumberBinding(node.fontScaleBinding, classes, -1, allBindings, nodeB);
        addColorBinding(node.style.colorBinding(), classes, node.style.colorDefault(), allBindings, nodeB);
        addColorBinding(node.style.backgroundBinding(), classes, node.style.backgroundDefault(), allBindings, nodeB);
        addColorBinding(node.style.borderBinding(), classes, node.style.borderDefault(), allBindings, nodeB);

        if (node.imageBinding != null) {
            Binding b = new Binding(node.imageBinding.getKey(), classes, ValueType.IMAGE, 0, false, null);
            nodeB.add(b); allBindings.add(b);
        }
        if (node.bgImageBinding != null) {
            Binding b = new Binding(node.bgImageBinding.getKey(), classes, ValueType.IMAGE, 0, false, null);
            nodeB.add(b); allBindings.add(b);
        }
        if (node.repeatCountBinding != null) {
            Binding b = new Binding(node.repeatCountBinding.getKey(), classes, ValueType.NUMBER, 0, false, null);
            nodeB.add(b); allBindings.add(b);
        }
        if (node.videoIdBinding != null) {
            Binding b = new Binding(node.videoIdBinding.getKey(), classes, ValueType.TEXT, 0, false, "");
            nodeB.add(b); allBindings.add(b);
        }

        // A node is indexed when it owns bindings OR carries cache-unsafe dynamic sources
        // (animation/canvas/transition/video).
        if (!nodeB.isEmpty() || nodeCacheUnsafe)
            allNodes.add(new NodeBinding(node, nodeB, nodeCacheUnsafe, parentRepeat));

        // Recurse into children, carrying the nearest enclosing repeat.
        IrNode nextRepeat = node.repeatCountBinding != null ? node : parentRepeat;
        for (IrNode child : node.children) {
            collectBindings(child, allBindings, allNodes, cacheUnsafe, nextRepeat);
        }
    }

    private static void addNumberBinding(com.ixleria.internal.Binding src, String[] classes, int defaultVal, List<Binding> allBindings, List<Binding> nodeB) {
        if (src == null) return;
        Binding b = new Binding(src.getKey(), classes, ValueType.NUMBER, defaultVal, false, null);
        allBindings.add(b); nodeB.add(b);
    }

    private static void addColorBinding(com.ixleria.internal.Binding src, String[] classes, int defaultVal, List<Binding> allBindings, List<Binding> nodeB) {
        if (src == null) return;
        Binding b = new Binding(src.getKey(), classes, ValueType.COLOR, defaultVal, false, null);
        allBindings.add(b); nodeB.add(b);
    }
}
