package com.ixleria.internal;

import ralraren.mcss3.anim.MotionProperty;
import ralraren.mcss3.ir.IrNode;
import com.ixleria.internal.ValueSource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Build-time inventory of every dynamic binding in the document: text /
 * number / color / bool / image bindings, attached to the {@link IrNode} that
 * owns them, plus a parent repeat-master reference for per-iter cache scoping.
 * Plus {@code cacheUnsafe} markers for canvas / animation / transition / video
 * nodes.
 */
public final class BindingSet {

    /** Every binding in the doc — flat list, in walk order. */
    public final List<Binding> bindings;

    /** Per-node inventory: each {@link IrNode} that has at least one
     * binding or is cache-unsafe. Nodes with neither are NOT in this list. */
    public final List<NodeBinding> nodeBindings;

    /** True when ANY node in the doc has a canvas / animation /
     * transition binding or is a video texture, and for a null root. */
    public final boolean cacheUnsafe;

    /** Type of the binding — selects which handler getter resolves it. */
    public enum BindingType {
        TEXT, NUMBER, COLOR, BOOL, IMAGE
    }

    /** The animation tier a dynamic binding type requires: COLOR and IMAGE
     * need PAINT, everything else (and null) LAYOUT. */
    public static MotionProperty.Tier tierOfType(BindingType type) {
        // A null type counts as LAYOUT, the same as TEXT, NUMBER and BOOL.
        if (type == null) return MotionProperty.Tier.LAYOUT;
        return switch (type) {
            case COLOR, IMAGE -> MotionProperty.Tier.PAINT;
            case TEXT, NUMBER, BOOL -> MotionProperty.Tier.LAYOUT;
        };
    }

    /** Animation tier of a whole node = the most-intrusive tier among its dynamic
     * bindings. A node with no bindings (or a null node) is LAYOUT. */
    public static MotionProperty.Tier tierOfNode(NodeBinding nw) {
        // The seed is PAINT, so a node with any binding never reports a tier ordered before PAINT.
        // Enum compareTo follows Tier's declaration order.
        MotionProperty.Tier max = MotionProperty.Tier.PAINT;
        // Only a null or binding-less node reaches LAYOUT through this early return.
        if (nw == null || nw.bindings == null || nw.bindings.isEmpty()) return MotionProperty.Tier.LAYOUT;
        for (Binding b : nw.bindings) {
            MotionProperty.Tier t = tierOfType(b.type);
            if (t.compareTo(max) > 0) max = t;
        }
        return max;
    }

    private BindingSet(List<Binding> bindings, List<NodeBinding> nodeBindings, boolean cacheUnsafe) {
        this.bindings = bindings;
        this.nodeBindings = nodeBindings;
        this.cacheUnsafe = cacheUnsafe;
    }

    /** Build the binding inventory from a parsed IR root. Cheap — single
     * recursive walk, no I/O.
     *
     * <p>Iteration scoping: the builder records WHICH repeat-master
     * element owns each binding, if any.
     */
    public static BindingSet build(IrNode root) {
        // A null root gives an empty set that is still marked cache-unsafe.
        if (root == null) return new BindingSet(List.of(), List.of(), true);
        List<Binding> bindings = new ArrayList<>();
        List<NodeBinding> nodes = new ArrayList<>();
        // Mutable accumulator for the unsafe flag — Java has no in-method
        // out-parameters, so a single-element boolean[] stands in.
        boolean[] unsafe = new boolean[] { false };
        // The root sits inside no repeat scope.
        collect(root, bindings, nodes, unsafe, /* parentRepeat */ null);
        return new BindingSet(bindings, nodes, unsafe[0]);
    }

    private static void collect(
        IrNode w,
        List<Binding> acc,
        List<NodeBinding> nodes,
        boolean[] unsafe,
        IrNode parentRepeat
    ) {
        if (w == null) return;
        // Every binding on this node shares this one array instance.
        String[] classes = w.classes.toArray(new String[0]);

        // Cache safety check. Canvas, animation, transition, and video
        // nodes mark the whole set unsafe.
        boolean nodeUnsafe =
            w.animationBinding != null
            || w.canvasBinding != null
            || w.transitionBinding != null
            || w.tag == BlockKind.VIDEO_TEXTURE;
        // The flag is only ever set, never cleared, so one unsafe node marks the whole set.
        if (nodeUnsafe) unsafe[0] = true;

        List<Binding> nodeBindings = new ArrayList<>();

        // A visibility binding defaults to true, so the node shows until the key resolves.
        if (w.visibleBinding != null) {
            Binding b = new Binding(w.visibleBinding.key(), classes, BindingType.BOOL,
                /* defaultInt */ 0, /* defaultBool */ true, /* defaultText */ null);
            nodeBindings.add(b); acc.add(b);
        }
        // This chain is else-if, so text and icon give at most one TEXT binding. A literal or
        // lookup without classes falls through to the icon check.
        if (w.text instanceof ValueSource.Bound dynamic) {
            Binding b = new Binding(dynamic.binding().key(), classes, BindingType.TEXT,
                /* defaultInt */ 0, /* defaultBool */ false, /* defaultText */ "");
            nodeBindings.add(b); acc.add(b);
        } else if (w.text instanceof ValueSource.Literal lite && classes.length > 0) {
            // Keyless binding: a per-class resolver may replace the literal, which is kept as the
            // default.
            Binding b = new Binding(null, classes, BindingType.TEXT,
                0, false, lite.text());
            nodeBindings.add(b); acc.add(b);
        } else if (w.text instanceof ValueSource.Lookup tk && classes.length > 0) {
            // The translation is read once, here, in the language current at build time.
            String key = Component.translatable(tk.key()).getString();
            Binding b = new Binding(null, classes, BindingType.TEXT,
                0, false, key);
            nodeBindings.add(b); acc.add(b);
        } else if (w.iconBinding != null) {
            Binding b = new Binding(w.iconBinding.key(), classes, BindingType.TEXT,
                0, false, "");
            nodeBindings.add(b); acc.add(b);
        } else if (w.text instanceof ValueSource.Empty && classes.length > 0) {
            // No-text leaf element with classes: a per-class resolver can
            // still inject text dynamically, so record a TEXT binding keyed
            // by class.
            Binding b = new Binding(null, classes, BindingType.TEXT,
                0, false, "");
            nodeBindings.add(b); acc.add(b);
        }
        // Number and color bindings default to the node's literal values. Scroll offset defaults
        // to 0 and font scale to -1.
        addNumberBinding(w.box.leftBinding(), classes, w.box.left(), acc, nodeBindings);
        addNumberBinding(w.box.topBinding(), classes, w.box.top(), acc, nodeBindings);
        addNumberBinding(w.box.rightBinding(), classes, w.box.right(), acc, nodeBindings);
        addNumberBinding(w.box.bottomBinding(), classes, w.box.bottom(), acc, nodeBindings);
        addNumberBinding(w.scrollOffsetBinding, classes, 0, acc, nodeBindings);
        addNumberBinding(w.fontScaleBinding, classes, -1, acc, nodeBindings);
        addColorBinding(w.style.backgroundBinding(), classes, w.style.background(), acc, nodeBindings);
        addColorBinding(w.style.borderBinding(), classes, w.style.border(), acc, nodeBindings);
        addColorBinding(w.style.textBinding(), classes, w.style.text(), acc, nodeBindings);
        if (w.imageBinding != null) {
            Binding b = new Binding(w.imageBinding.key(), classes, BindingType.IMAGE,
                0, false, null);
            nodeBindings.add(b); acc.add(b);
        }
        if (w.bgImageBinding != null) {
            Binding b = new Binding(w.bgImageBinding.key(), classes, BindingType.IMAGE,
                0, false, null);
            nodeBindings.add(b); acc.add(b);
        }
        // The repeat master's own count binding is recorded under the outer parentRepeat, not
        // under itself.
        if (w.repeatCountBinding != null) {
            Binding b = new Binding(w.repeatCountBinding.key(), classes, BindingType.NUMBER,
                0, false, null);
            nodeBindings.add(b); acc.add(b);
        }
        if (w.videoIdBinding != null) {
            Binding b = new Binding(w.videoIdBinding.key(), classes, BindingType.TEXT,
                0, false, "");
            nodeBindings.add(b); acc.add(b);
        }
        // An unsafe node with no bindings still gets an entry, with an empty list.
        if (!nodeBindings.isEmpty() || nodeUnsafe) {
            nodes.add(new NodeBinding(w, nodeBindings, nodeUnsafe, parentRepeat));
        }

        // If THIS node is a repeat master, descendants run within its
        // iteration scope — propagate it as the parent-repeat ref.
        // Otherwise the inherited parentRepeat passes through unchanged.
        IrNode nextParent = w.repeatCountBinding != null ? w : parentRepeat;
        // Depth-first pre-order: a parent's bindings precede its descendants' in both lists.
        for (IrNode child : w.children) {
            collect(child, acc, nodes, unsafe, nextParent);
        }
    }

    /**
     * The fully qualified name is needed because inside this class the simple name Binding means
     * the nested class. A null source adds nothing.
     */
    private static void addNumberBinding(com.ixleria.internal.Binding source, String[] classes, int defaultInt,
            List<Binding> all, List<Binding> mine) {
        if (source == null) return;
        Binding b = new Binding(source.key(), classes, BindingType.NUMBER, defaultInt, false, null);
        all.add(b); mine.add(b);
    }

    private static void addColorBinding(com.ixleria.internal.Binding source, String[] classes, int defaultInt,
            List<Binding> all, List<Binding> mine) {
        if (source == null) return;
        Binding b = new Binding(source.key(), classes, BindingType.COLOR, defaultInt, false, null);
        all.add(b); mine.add(b);
    }

    /** A single dynamic binding (one of: text / number / color / bool / image). */
    public static final class Binding {
        /**
         * Null for class-keyed text bindings, which resolvers find through classes.
         */
        public final String key;
        public final String[] classes;
        public final BindingType type;
        public final int defaultInt;
        public final boolean defaultBool;
        public final String defaultText;

        public Binding(String key, String[] classes, BindingType type, int defaultInt, boolean defaultBool, String defaultText) {
            this.key = key;
            this.classes = classes;
            this.type = type;
            this.defaultInt = defaultInt;
            this.defaultBool = defaultBool;
            this.defaultText = defaultText;
        }
    }

    /** Per-node binding inventory: which bindings live on which {@link IrNode},
     * plus whether that node itself is cache-unsafe. */
    public static final class NodeBinding {
        public final IrNode irNode;
        public final List<Binding> bindings;
        public final boolean cacheUnsafe;
        /** Nearest enclosing repeat-master — null when the node isn't
         * inside any iteration scope. */
        public final IrNode parentRepeat;

        public NodeBinding(IrNode irNode, List<Binding> bindings, boolean cacheUnsafe, IrNode parentRepeat) {
            this.irNode = irNode;
            this.bindings = bindings;
            this.cacheUnsafe = cacheUnsafe;
            this.parentRepeat = parentRepeat;
        }
    }
}
