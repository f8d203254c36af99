/*
 * Checks the event graph and binding manifest that LayoutCache builds from JSON layouts. Click,
 * drag and wheel hits go to the node under a point, with repeat instances addressed by index and
 * scroll containers shifting points by their offset. ClickTargetCollector lists and cycles
 * focusable targets. DirtyTracker splits bound nodes into changed and stable ones, and
 * BindingCache serves handler values until a dirty node is invalidated. Recorder is the shared
 * handler: it answers from maps and logs events as strings.
 */
package com.ixleria.internal;

import static com.ixleria.internal.LayoutRenderTest.at;
import static com.ixleria.internal.LayoutRenderTest.json;
import static com.ixleria.internal.LayoutRenderTest.render;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutHandler;

/** Hit tests and click targets of the event tree; the dirty tracker and the binding cache over a handler. */
class LayoutEventTest {

    /** Records clicks, drags and wheel uses; answers from maps, colours per "key@repeatIndex" first. */
    static final class Recorder implements JsonLayoutHandler {
        /**
         * An unset key makes the handler answer null.
         */
        final Map<String, Integer> numbers = new HashMap<>();
        final Map<String, Integer> colors = new HashMap<>();
        final Map<String, Boolean> bools = new HashMap<>();
        final List<String> events = new ArrayList<>();
        final Map<String, Integer> colorCalls = new HashMap<>();

        @Override public Integer getDynamicNumber(String[] classes, String key, int defaultVal) {
            return numbers.get(key);
        }
        @Override public Integer getDynamicColor(String[] classes, String key, int defaultVal) {
            // Calls are counted per key so caching can be checked.
            colorCalls.merge(key, 1, Integer::sum);
            // A "key@index" entry overrides the plain key for one repeat instance.
            Integer perIndex = colors.get(key + "@" + JsonLayoutEngine.currentRepeatIndex());
            return perIndex != null ? perIndex : colors.get(key);
        }
        @Override public Boolean getDynamicBool(String[] classes, String key, boolean defaultVal) {
            return bools.get(key);
        }
        @Override public void onElementClick(String[] classes, int x, int y, int button) {
            // The repeat index is -1 outside any repeat, as the "#-1" events show.
            events.add("click " + String.join(".", classes) + "#" + JsonLayoutEngine.currentRepeatIndex());
        }
        @Override public boolean onElementDrag(String[] classes, String key, int x, int y, int relX, int relY,
                                               int width, int height, boolean initial) {
            events.add("drag " + key);
            // Returning true reports the drag as handled.
            return true;
        }
        @Override public boolean onElementWheel(String[] classes, String key, int x, int y, double dir) {
            events.add("wheel " + key + " " + dir);
            return true;
        }
    }

    /**
     * Child coordinates are absolute: the button spans (20..40, 20..30) inside the panel's
     * (10..110, 10..60). Repeat instance i spans y 100 + 20i to 115 + 20i, and the knob covers
     * (150..180, 100..130).
     */
    private static final JsonObject UI = json("""
            {"x":0,"y":0,"w":200,"h":200,"children":[
              {"classes":["panel"],"x":10,"y":10,"w":100,"h":50,"clickable":true,"children":[
                {"classes":["btn"],"x":20,"y":20,"w":20,"h":10,"clickable":true,"visibleKey":"showBtn"}]},
              {"tag":"repeat","x":10,"y":100,"w":50,"h":60,"countKey":"n","stride":20,
               "template":{"classes":["row"],"x":10,"y":100,"w":50,"h":15,"clickable":true}},
              {"classes":["knob"],"x":150,"y":100,"w":30,"h":30,"dragKey":"d","wheelKey":"wh"}]}""");

    @Test
    void clicksGoToTheDeepestVisibleClickableAndRepeatSlots() {
        LayoutTree tree = LayoutCache.getEntry(UI).eventGraph();
        Recorder h = new Recorder();
        h.numbers.put("n", 2);

        // (25, 25) is inside the button, which takes the click, while (15, 15) hits only the
        // panel.
        assertTrue(tree.hitTest(25, 25, 0, h));
        assertTrue(tree.hitTest(15, 15, 0, h));
        h.bools.put("showBtn", false);
        assertTrue(tree.hitTest(25, 25, 0, h));    // the hidden button lets the panel take it
        assertFalse(tree.hitTest(5, 5, 0, h));     // the root is not clickable
        // y 125 lies in instance 1 (120..135), logged as row#1.
        assertTrue(tree.hitTest(20, 125, 0, h));
        assertEquals(List.of("click btn#-1", "click panel#-1", "click panel#-1", "click row#1"), h.events);

        LayoutNode.ClickTarget row = tree.hitTestTarget(20, 125, h);
        assertArrayEquals(new String[] {"row"}, row.node().classes);
        assertEquals(1, row.repeatIdx());
        // y 117 falls in the gap 115..120. y 145 would be instance 2, which does not exist while n
        // is 2.
        assertNull(tree.hitTestTarget(20, 117, h));  // between the strips
        assertNull(tree.hitTestTarget(20, 145, h));  // a third instance is not there
        h.numbers.put("n", 3);
        assertEquals(2, tree.hitTestTarget(20, 145, h).repeatIdx());

        // the collector walks the same tree: visible clickables with classes, repeat instances by index
        List<String> keys = ClickTargetCollector.collectClickTargets(tree, h).stream()
                .map(ClickTargetCollector.ClickTarget::key).toList();
        // The button is hidden and the root is not clickable, so the targets are the panel and
        // rows 0 to 2 (n is now 3).
        assertEquals(List.of("panel#-1", "row#0", "row#1", "row#2"), keys);
        h.bools.put("showBtn", true);
        var targets = ClickTargetCollector.collectClickTargets(tree, h);
        assertEquals("btn#-1", targets.get(1).key());
        // Moving forward from the last target wraps to the first. Moving backward from an unknown
        // key lands on the last.
        assertEquals("panel#-1", ClickTargetCollector.cycleFocus(targets, "row#2", true).key());
        assertEquals("row#2", ClickTargetCollector.cycleFocus(targets, "gone#0", false).key());
    }

    @Test
    void dragWheelAndScrollUseTheNodeUnderThePoint() {
        LayoutNode root = LayoutCache.getEntry(UI).eventGraph().root;
        Recorder h = new Recorder();
        LayoutNode.DragTarget drag = root.hitTestDrag(160, 110, h);
        // The drag target reports the knob's own box. x 140 is left of the knob, so there is no
        // drag.
        assertEquals(List.of(150, 100, 30, 30), List.of(drag.x(), drag.y(), drag.w(), drag.h()));
        assertNull(root.hitTestDrag(140, 110, h));
        assertTrue(root.hitTestWheel(160, 110, -1.0, h));
        // The panel has no wheelKey, so the wheel use is refused and not logged.
        assertFalse(root.hitTestWheel(15, 15, 1.0, h));
        assertEquals(List.of("drag d", "wheel wh -1.0"), h.events);

        // a scroll container maps the point into its content by its offset, clamped to areaH - h
        JsonObject scroll = json("""
                {"tag":"scroll","x":0,"y":0,"w":50,"h":20,"areaH":40,"children":[
                  {"classes":["a"],"x":0,"y":0,"w":50,"h":10,"clickable":true},
                  {"classes":["b"],"x":0,"y":30,"w":50,"h":10,"clickable":true}]}""");
        LayoutTree tree = LayoutCache.getEntry(scroll).eventGraph();
        assertArrayEquals(new String[] {"a"}, tree.hitTestTarget(5, 5, h).node().classes);
        // Before scrolling, y 15 lies between a (0..10) and b (30..40).
        assertNull(tree.hitTestTarget(5, 15, h));
        // The requested 50 is clamped to 40 - 20 = 20, and that new offset is returned. y 15 then
        // maps to 35, inside b, and y 5 maps to 25, which hits nothing.
        assertEquals(20, ScrollOffsets.scrollBy(tree.root.scrollRef, 50));
        assertArrayEquals(new String[] {"b"}, tree.hitTestTarget(5, 15, h).node().classes);
        assertNull(tree.hitTestTarget(5, 5, h));
        // drags and wheel uses in a scrolled container go to the content under the point too
        LayoutNode area = LayoutCache.getEntry(json("""
                {"tag":"scroll","x":0,"y":0,"w":50,"h":20,"areaH":40,"children":[
                  {"x":0,"y":30,"w":50,"h":10,"dragKey":"d2","wheelKey":"w2"}]}""")).eventGraph().root;
        // At offset 20 the point y 15 maps to 35, on the child at 30..40.
        ScrollOffsets.scrollBy(area.scrollRef, 50);
        assertNotNull(area.hitTestDrag(5, 15, h));
        assertTrue(area.hitTestWheel(5, 15, 1.0, h));

        // a container slot takes no clicks, not even for a clickable child
        LayoutTree slot = LayoutCache.getEntry(json("""
                {"x":0,"y":0,"w":20,"h":20,"isSlot":true,"children":[
                  {"classes":["inSlot"],"x":0,"y":0,"w":20,"h":20,"clickable":true}]}""")).eventGraph();
        assertFalse(slot.hitTest(5, 5, 0, h));
        assertNull(slot.hitTestTarget(5, 5, h));
    }

    /**
     * A node is named by its first binding key, or by its tag name when it has no bindings, as the
     * canvas does.
     */
    private static Set<String> names(List<BindingSet.NodeBinding> nodes) {
        return nodes.stream()
                .map(n -> n.bindings.isEmpty() ? n.irNode.tag.name() : n.bindings.get(0).key)
                .collect(Collectors.toSet());
    }

    @Test
    void dirtyTrackerTellsChangedNodesFromStableOnes() {
        BindingSet manifest = LayoutCache.getEntry(json("""
                {"x":0,"y":0,"w":100,"h":100,"children":[
                  {"x":0,"y":0,"w":10,"h":10,"bgKey":"c"},
                  {"x":0,"y":20,"w":10,"h":10,"dynamicX":"px"},
                  {"tag":"repeat","x":0,"y":40,"w":10,"h":50,"countKey":"n","stride":10,
                   "template":{"x":0,"y":40,"w":10,"h":8,"bgKey":"cell"}},
                  {"tag":"canvas","x":50,"y":0,"w":10,"h":10,"canvasKey":"cv"}]}""")).manifest();
        assertTrue(manifest.cacheUnsafe);
        Recorder h = new Recorder();
        h.numbers.put("n", 3);
        DirtyTracker tracker = new DirtyTracker();

        DirtyTracker.DirtyResult first = tracker.update(manifest, h);
        // On the first update every bound node is dirty. initialCount counts only the four newly
        // seen ones.
        assertEquals(Set.of("c", "px", "n", "cell", "CANVAS"), names(first.dirtyNodes()));
        assertEquals(4, first.initialCount());  // the canvas is dirty by nature, not new

        DirtyTracker.DirtyResult same = tracker.update(manifest, h);
        // The canvas stays dirty on every update, while unchanged bindings count as stable.
        assertEquals(Set.of("CANVAS"), names(same.dirtyNodes()));
        assertEquals(Set.of("c", "px", "n", "cell"), names(same.stableNodes()));

        h.colors.put("c", 0xFF123456);
        assertEquals(Set.of("c", "CANVAS"), names(tracker.update(manifest, h).dirtyNodes()));
        // a repeated node hashes every instance: one instance's value or the count changes it
        h.colors.put("cell@2", 0xFF00FF00);
        assertEquals(Set.of("cell", "CANVAS"), names(tracker.update(manifest, h).dirtyNodes()));
        h.numbers.put("n", 2);
        // A changed count dirties both the count node and the repeated node. The next unchanged
        // update leaves only the canvas dirty.
        assertEquals(Set.of("n", "cell", "CANVAS"), names(tracker.update(manifest, h).dirtyNodes()));
        assertEquals(Set.of("CANVAS"), names(tracker.update(manifest, h).dirtyNodes()));
    }

    @Test
    void bindingCacheServesResolvedValuesUntilTheDirtyNodeIsInvalidated() {
        JsonObject layout = json("""
                {"x":0,"y":0,"w":100,"h":100,"children":[
                  {"x":10,"y":10,"w":10,"h":10,"bg":"#ff0000","bgKey":"c"},
                  {"tag":"repeat","x":30,"y":10,"w":10,"h":50,"countKey":"n","stride":10,
                   "template":{"x":30,"y":10,"w":10,"h":8,"bgKey":"cell"}}]}""");
        LayoutCache.CacheEntry entry = LayoutCache.getEntry(layout);
        Recorder raw = new Recorder();
        raw.numbers.put("n", 3);
        raw.colors.put("c", 0xFF0000FF);
        raw.colors.put("cell", 0xFF00FF00);
        BindingCache cache = new BindingCache();
        RenderBindings cached = new RenderBindings(raw, cache);
        render(entry.renderGraph(), cached);
        BufferedImage image = render(entry.renderGraph(), cached);
        // one handler call per key and repeat slot, however many frames
        assertEquals(Map.of("c", 1, "cell", 3), raw.colorCalls);
        // Instance 1 starts at y 10 + 10 = 20, so (30, 20) shows the cell colour.
        assertEquals(0xFF00FF00, at(image, 30, 20));

        DirtyTracker tracker = new DirtyTracker();
        // This update sets the tracker's baseline before "c" changes.
        tracker.update(entry.manifest(), raw);
        raw.colors.put("c", 0xFFFFFF00);
        // The cache still returns the old blue, because nothing has been invalidated.
        assertEquals(0xFF0000FF, at(render(entry.renderGraph(), cached), 10, 10));  // still the cached value
        // Invalidating each dirty node drops its cached values, so the next render asks the
        // handler again and draws yellow.
        for (BindingSet.NodeBinding dirty : tracker.update(entry.manifest(), raw).dirtyNodes()) {
            cache.invalidate(dirty);
        }
        assertEquals(0xFFFFFF00, at(render(entry.renderGraph(), cached), 10, 10));
    }
}
