package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;

/**
 * A page built from a document tree with embedded island nodes: the islands
 * are extracted, the tree is parsed via {@link UiLowering#parseTree}, laid out
 * and compiled once. {@link #drawAndMeasure} replays the compiled commands and
 * the hover overlay; {@link #hitTest} answers which node is under a point.
 */
public final class LayoutPage {

    private final DrawCallBatch page;
    private final TopologySectionEncoder.TopologyColumns topology;
    private final LayoutSectionEncoder.Layout layout;
    private final HitSemanticEncoder.HitSemantic hits;
    private final BoundsTable.PackedRects placed;
    private final List<List<String>> classesOfNode;
    private final List<IslandExtractor.Island> islands;

    private LayoutPage(DrawCallBatch page,
                       TopologySectionEncoder.TopologyColumns topology,
                       LayoutSectionEncoder.Layout layout,
                       HitSemanticEncoder.HitSemantic hits,
                       BoundsTable.PackedRects placed,
                       List<List<String>> classesOfNode,
                       List<IslandExtractor.Island> islands) {
        this.page = page;
        this.topology = topology;
        this.layout = layout;
        this.hits = hits;
        this.placed = placed;
        this.classesOfNode = classesOfNode;
        this.islands = islands;
    }

    /**
     * Build a page from a raw document tree: extract the islands, parse the
     * tree through {@link UiLowering#parseTree}, tag the island roots, lay out
     * and compile.
     */
    public static LayoutPage fromJson(JsonObject doc, int width, int height,
                                      Map<String, Integer> slotIndexByKeyHash) {
        // The tree parsed below is the one returned by the extraction, not {@code doc} itself, so
        // island nodes are tagged through the extractor's node indices.
        IslandExtractor.IslandDocument extracted = IslandExtractor.extractIslands(doc);
        StyleExpander.ExpandedDocument expanded = UiLowering.parseTree(extracted.getDocument());
        TopologySectionEncoder.TopologyColumns topo = UiLowering.toNodeTable(expanded);
        LayoutSectionEncoder.Layout laid = UiLowering.layoutTable(expanded);
        // The rects are solved once for this width and height. Drawing and {@link #hitTest} both
        // read them, so a new size needs a new page.
        BoundsTable.PackedRects placed = BoundsTable.solveLayout(topo, laid, width, height);
        // Per-node slot ids for grid nodes; an empty map gives no slot ids.
        int[] nodeSlotIds = GridMath.nodeSlotIds(topo, laid,
            UiLowering.stateDependencyTable(expanded), slotIndexByKeyHash);
        // Tag each island root with its 1-based island ordinal.
        int[] elementIds = new int[topo.getParentIndex().length];
        // Island i gets id i + 1, so an id of 0 always means the node is not an island root. For
        // example, the first island's node is tagged 1.
        for (int i = 0; i < extracted.getIslands().size(); i++)
            elementIds[extracted.getIslands().get(i).getNode()] = i + 1;
        // The elementIds array must have one entry per topology row. Each island's node index must
        // be below that row count, or the loop above throws.
        DrawCallBatch commands = DrawCallBatch.compileFull(
            topo, UiLowering.renderCommandTable(expanded),
            UiLowering.materialTable(expanded),
            UiLowering.stringPoolTable(expanded),
            UiLowering.vectorProgramTable(expanded),
            UiLowering.clipTable(expanded),
            UiLowering.sectionStrings(expanded),
            placed, laid, nodeSlotIds, null, false,
            elementIds);
        // Topology, layout and placed rects are kept as compiled, so hit tests answer against the
        // same geometry that was drawn.
        return new LayoutPage(commands, topo, laid, UiLowering.hitSemanticTable(expanded),
            placed, UiLowering.classesOfNode(expanded), extracted.getIslands());
    }

    /**
     * Replay the compiled page with the caller's {@link PaintCallback}, then
     * draw the hover overlay at the cursor.
     *
     * @return {drawn command count, overlay count}
     */
    public int[] drawAndMeasure(CanvasSink canvas, Font font, int cursorX, int cursorY,
                                PaintCallback paint) {
        int drawn = page.renderCounted(canvas, font, true, null, paint);
        int dynamic = page.overlayAt(canvas, cursorX, cursorY);
        return new int[] {drawn, dynamic};
    }

    /** Hit test at a point: the hit node and its classes, or null when nothing is hit. */
    public HitResult hitTest(int cursorX, int cursorY) {
        int node = HitTester.findHitIndex(topology, layout, hits, placed,
            cursorX, cursorY, HitTester.PointerKind.CLICK);
        // -1 is the miss value of the hit tester. Any other value indexes the per-node tables.
        if (node == -1) return null;
        // classesOfNode is indexed by node, so it must stay parallel to the topology rows.
        return new HitResult(node, classesOfNode.get(node));
    }

    /** The extracted islands, in document order. */
    public List<IslandExtractor.Island> getIslands() { return islands; }

    public int getNodeCount() { return topology.getParentIndex().length; }

    /** Hit-test result exposing the classes of the hit node. */
    public record HitResult(int node, List<String> classes) {
        public int getNode() { return node; }
        public List<String> getRoleClasses() { return classes; }
    }
}
