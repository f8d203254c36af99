package com.ixleria.internal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import ralraren.mcss3.screen.JsonLayoutHandler;

/**
 * The Manta 6 lab: layout documents compiled to bundles and replayed as pages of draw calls. It holds the bench
 * page with its replay profile and stable counters, the capture and golden requests of {@link DevInspector}, the
 * page of the {@link ManualTestScreen}, and the {@code /manta6} command.
 */
public final class LayoutEngine {

    /**
     * Static members only; never instantiated.
     */
    private LayoutEngine() {}

    /** The flags word of every bundle the lab compiles. */
    private static final int APP_VERSION = 1;

    /** {@code 'M6CB'} as little-endian bytes: the magic of an exact capture. */
    static final int CAPTURE_MAGIC = 0x4243364D;
    static final int CAPTURE_VERSION = 1;

    /** The capture sizes by viewport id. */
    private static final Map<String, int[]> CAPTURE_SIZES = Map.of(
            "compact", new int[] {640, 360}, "medium", new int[] {854, 480}, "wide", new int[] {1280, 720});

    /** The cells a composite capture is drawn over. */
    private static final CheckerTexture CAPTURE_BACKGROUND =
            new CheckerTexture("manta:manta6/capture-background", 16, 0xFF1E1E1E, 0xFF2D2D2D);

    // The bench page, replayed on every render.
    private static DrawCallBatch page;
    /**
     * Read only when a page is compiled, so toggling it changes only pages built afterwards.
     */
    private static boolean reorder = true;
    private static boolean glyphMesh;
    /**
     * Null means profiling is off; replay then takes no timings.
     */
    private static DrawCallBatch.ReplayProfile profile;
    private static RebuildStats stable = new RebuildStats();
    private static boolean stableEnabled;

    /**
     * Zero marks a clock that has not been advanced yet.
     */
    private static long motionStart;
    private static long motionNanos;

    // The capture request.
    private static JsonObject pendingCapture;
    private static String pendingCaptureName;
    /**
     * These defaults must match the "medium" entry of the capture sizes.
     */
    private static String captureId = "medium";
    private static int captureWidth = 854;
    private static int captureHeight = 480;
    private static boolean captureComposite;
    private static int[] lastImageBox;

    private static JsonObject pendingGolden;

    // The manual test screen's page.
    private static LayoutPage screenPage;

    /** An island of the screen page: what its painter needs to draw the node's image. */
    public record LayoutNode(String[] classes, String name, int fit, String fitName) {}

    // ---------------------------------------------------------------------------------------------
    //  The /manta6 command
    // ---------------------------------------------------------------------------------------------

    /**
     * {@code /manta6 <resource>}: compiles the layout resource to a bundle, reports it or its refusal, and queues
     * the Manta 5 / Manta 6 comparison of it for the next HUD frame.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildLabCommand() {
        // A greedy string takes the rest of the command line as the resource.
        return Commands.argument("resource", StringArgumentType.greedyString()).executes(ctx -> {
            String resource = StringArgumentType.getString(ctx, "resource");
            CommandSourceStack source = ctx.getSource();
            int exit = compileFile(resource,
                    msg -> source.sendSuccess(() -> Component.literal(msg), false),
                    msg -> source.sendFailure(Component.literal(msg)));
            // Returning 0 reports the command as failed. Nothing is queued when the resource did
            // not compile.
            if (exit != 0) {
                return 0;
            }
            // The resource is loaded afresh here rather than reused from the compile step.
            pendingGolden = loadResourceJson(resource);
            source.sendSuccess(() -> Component.literal("[Manta6] comparison of " + resource
                    + " queued for the next HUD frame"), false);
            return 1;
        });
    }

    /**
     * Compiles a layout resource to a bundle and reports it: {@code ok} gets its size and SHA-256, {@code fail}
     * the refusal.
     *
     * @return 0 when it compiled, 1 when the lowering refused it, 2 when it could not be loaded
     */
    public static int compileFile(String resource, Consumer<String> ok, Consumer<String> fail) {
        JsonObject document = loadResourceJson(resource);
        if (document == null) {
            fail.accept("[Manta6] compile " + resource + ": cannot load");
            return 2;
        }
        try {
            byte[] bundle = UiLowering.bundleBytes(APP_VERSION, document);
            ok.accept("[Manta6] compile " + resource + ": " + bundle.length + " bytes, sha256 " + sha256Hex(bundle));
            return 0;
        } catch (RuntimeException e) {
            fail.accept("[Manta6] compile " + resource + ": " + refusal(e));
            return 1;
        }
    }

    /** A layout resource ({@code namespace:path}, namespace {@code manta} when absent) as JSON, or null. */
    public static JsonObject loadResourceJson(String resource) {
        Minecraft mc = Minecraft.getInstance();
        // A bare path gets the manta namespace, so "panel" becomes "manta:panel". tryParse returns
        // null for an id it cannot parse.
        ResourceLocation id = ResourceLocation.tryParse(resource.indexOf(':') < 0 ? "manta:" + resource : resource);
        if (mc == null || id == null) return null;
        Optional<Resource> found = mc.getResourceManager().getResource(id);
        if (found.isEmpty()) return null;
        // Any read or parse error, or a root that is not a JSON object, ends in null rather than
        // an exception.
        try (InputStream in = found.get().open()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Pages
    // ---------------------------------------------------------------------------------------------

    /**
     * Lowers, lays out and compiles a document into a page at the given size. A grid node replicates its template
     * {@code rows} times when that is positive, else as often as the exact-state snapshot of its count says.
     */
    static DrawCallBatch compilePage(JsonObject document, int width, int height, int rows) {
        StyleExpander.ExpandedDocument expanded = UiLowering.parseTree(document);
        TopologySectionEncoder.TopologyColumns topology = UiLowering.toNodeTable(expanded);
        LayoutSectionEncoder.Layout layout = UiLowering.layoutTable(expanded);
        BoundsTable.PackedRects placed = BoundsTable.solveLayout(topology, layout, width, height);
        int[] instances = GridMath.nodeSlotIds(topology, layout, UiLowering.stateDependencyTable(expanded),
                ExactStateSnapshots.getSnapshots(document));
        // Only a positive row count overrides, and only at grid nodes. With rows 0 or less, the
        // counts from the snapshot stand.
        for (int node = 0; node < instances.length && rows > 0; node++) {
            if (GridMath.isGridOpcode(layout.opcode()[node])) instances[node] = rows;
        }
        DrawCallBatch batch = DrawCallBatch.compileReorderable(topology, UiLowering.renderCommandTable(expanded),
                UiLowering.materialTable(expanded), UiLowering.stringPoolTable(expanded),
                UiLowering.vectorProgramTable(expanded), UiLowering.clipTable(expanded),
                UiLowering.sectionStrings(expanded), placed, layout, instances, null, reorder);
        // The glyph mesh setting is fixed into each batch when it is built.
        batch.setBatchedGlyphMesh(glyphMesh);
        // A rebuild is counted only while the stable counters are armed.
        if (stableEnabled) stable.recordRebuild(batch.getCallCount());
        return batch;
    }

    /**
     * Builds the bench page from a layout resource.
     *
     * @return null, or why it was refused
     */
    public static String buildPointerPage(String resource, int width, int height, int rows) {
        JsonObject document = loadResourceJson(resource);
        if (document == null) return "cannot load " + resource;
        try {
            page = compilePage(document, width, height, rows);
            return null;
        } catch (RuntimeException e) {
            // A refused build clears the page, so an older page is not replayed in its place.
            page = null;
            return refusal(e);
        }
    }

    /** Replaces the bench page by its calls regrouped by render type; false when there is no page. */
    public static boolean advancePage() {
        if (page == null) return false;
        // The page is replaced by the regrouped batch, so later replays and counts see the new
        // order.
        page = page.sortedByKind();
        return true;
    }

    public static int pageDrawCalls() {
        return page == null ? 0 : page.getCallCount();
    }

    /** Replays the bench page, timed when profiling, counted when the stable counters are armed. */
    public static void paintPage(CanvasSink drawer, Font font) {
        if (page == null) return;
        int painted = page.renderCounted(drawer, font, true, profile, null);
        if (stableEnabled) stable.recordReplay(painted);
    }

    /** {order switches, their floor: one less than the kinds} of the bench page's replay order. */
    public static int[] pageBounds(Font font) {
        // The zero result has the same length as a live one, so callers can index it either way.
        if (page == null) return new int[2];
        // The floor is kinds minus one. For example, four kinds give a floor of 3; no kinds give
        // 0, not -1.
        return new int[] {page.countRuns(font), Math.max(0, page.countKinds(font) - 1)};
    }

    /** {flushes, kinds, flushes by sink, flushes by clip} of the bench page's replay order. */
    public static int[] orderFlushCounts(Font font) {
        return page == null ? new int[4] : page.runStats(font);
    }

    public static void setReorder(boolean on) {
        reorder = on;
    }

    /** Whether pages built from now on draw their text as one glyph mesh. */
    public static void setGlyphMesh(boolean on) {
        glyphMesh = on;
    }

    /** The empty host screen the bench page is replayed over. */
    public static Screen benchScreen() {
        return new BenchHost(true);
    }

    /** The bench host without the vanilla background. */
    public static Screen benchScreenNoBackground() {
        return new BenchHost(false);
    }

    private static final class BenchHost extends Screen {
        private final boolean background;

        BenchHost(boolean background) {
            super(Component.literal("manta6-bench"));
            this.background = background;
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (background) super.renderBackground(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean isPauseScreen() {
            // Not a pause screen, so the game keeps running while the bench is shown.
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Profile and stable counters
    // ---------------------------------------------------------------------------------------------

    public static void setProfiling(boolean on) {
        // Turning profiling on always starts a fresh profile, dropping earlier frames.
        profile = on ? new DrawCallBatch.ReplayProfile() : null;
    }

    /** Closes the profiled frame. */
    public static void flushProfile() {
        if (profile != null) profile.recordFrame();
    }

    /** Nanoseconds per call kind, over the profiled frames. */
    public static long[] profileTimes() {
        // Zero arrays are sized by the kind names, so indices line up with the profile labels.
        return profile == null ? new long[DrawCallBatch.atlasNames().length] : profile.getNanos();
    }

    public static int[] profileCounts() {
        return profile == null ? new int[DrawCallBatch.atlasNames().length] : profile.getCalls();
    }

    /** The names of the call kinds, indexed like the profile. */
    public static String[] profileLabels() {
        return DrawCallBatch.atlasNames();
    }

    /** {p50, p95, samples, frames} of a call kind's frame totals. */
    public static long[] profileSnapshot(int kind) {
        return profile == null ? new long[4] : profile.percentiles(kind);
    }

    /** Percentiles of the whole batched replay. */
    public static long[] profileSlotSeven() {
        return profileSnapshot(DrawCallBatch.ReplayProfile.BATCH_SPAN);
    }

    /** Percentiles of the replay inside the batch. */
    public static long[] profileSlotEight() {
        return profileSnapshot(DrawCallBatch.ReplayProfile.INNER_SPAN);
    }

    /** Arming restarts the counters. */
    public static void setStableEnabled(boolean on) {
        // Disarming keeps the last counts, which stableCounters still reports.
        if (on) stable = new RebuildStats();
        stableEnabled = on;
    }

    public static void flushStable() {
        if (stableEnabled) stable.recordFrame();
    }

    /** {frames, pages rebuilt, commands rebuilt, commands replayed} since the counters were armed. */
    public static long[] stableCounters() {
        return stable.snapshot();
    }

    // ---------------------------------------------------------------------------------------------
    //  Motion clock
    // ---------------------------------------------------------------------------------------------

    /** Advances the lab's motion clock: the time since its first advance. */
    public static void advanceMotion() {
        long now = System.nanoTime();
        // The first advance fixes the origin, so it always yields 0.
        if (motionStart == 0L) motionStart = now;
        motionNanos = now - motionStart;
    }

    public static long motionNanos() {
        return motionNanos;
    }

    /** The motion clock's low 31 bits. */
    public static int motionNanosAsInt() {
        // The mask keeps the value non-negative and wraps about every 2.147 s. For example,
        // 3,000,000,000 ns gives 852,516,352.
        return (int) (motionNanos & 0x7fffffffL);
    }

    // ---------------------------------------------------------------------------------------------
    //  Capture and golden requests
    // ---------------------------------------------------------------------------------------------

    /** Selects the capture size of a viewport id (compact, medium, wide); false for an unknown id. */
    public static boolean selectCaptureSize(String id) {
        int[] size = CAPTURE_SIZES.get(id);
        // An unknown id leaves the previous selection in place.
        if (size == null) return false;
        captureId = id;
        captureWidth = size[0];
        captureHeight = size[1];
        return true;
    }

    public static String getCaptureId() {
        return captureId;
    }

    public static int getCaptureWidth() {
        return captureWidth;
    }

    public static int getCaptureHeight() {
        return captureHeight;
    }

    public static void setCaptureComposite(boolean on) {
        captureComposite = on;
    }

    public static boolean isCaptureComposite() {
        return captureComposite;
    }

    public static boolean hasPendingCapture() {
        return pendingCapture != null;
    }

    /**
     * Queues a capture of the document, once it compiles to a page at the capture size.
     *
     * @return null, or why it was refused
     */
    public static String queueCapture(String name, JsonObject document) {
        try {
            // The page is compiled only as a check at the current capture size and then discarded.
            // A refused document leaves any earlier queued capture as it was.
            compilePage(document, captureWidth, captureHeight, 0);
        } catch (RuntimeException e) {
            return refusal(e);
        }
        // A new capture replaces one still queued.
        pendingCapture = document;
        pendingCaptureName = name;
        return null;
    }

    /** The queued capture, or null; taking it clears it, its name stays. */
    public static JsonObject takePendingCapture() {
        JsonObject document = pendingCapture;
        pendingCapture = null;
        return document;
    }

    public static String getPendingCaptureName() {
        return pendingCaptureName;
    }

    /** The checker cells {x, y, w, h, argb} a composite capture is drawn over. */
    public static List<int[]> sampleBackgroundCells(int width, int height) {
        List<int[]> cells = new ArrayList<>();
        for (CheckerTexture.ColoredRect cell : CAPTURE_BACKGROUND.tiles(width, height)) {
            cells.add(new int[] {cell.x(), cell.y(), cell.w(), cell.h(), cell.argb()});
        }
        return cells;
    }

    /** The queued comparison, or null; taking it clears it. */
    public static JsonObject takePendingGolden() {
        JsonObject document = pendingGolden;
        pendingGolden = null;
        return document;
    }

    /** Draws a document as a page with the fringe on. */
    public static int renderPage(JsonObject document, CanvasSink sink, Font font, int width, int height) {
        // Equivalent to the flagged form with the fringe on.
        return renderPageFlagged(document, sink, font, width, height, true);
    }

    /** Draws a document as a page, its stroked vectors with or without their fringe. */
    public static int renderPageFlagged(JsonObject document, CanvasSink sink, Font font, int width, int height,
                                        boolean fringe) {
        // Every call compiles a fresh page with rows 0, so grid counts come from the exact-state
        // snapshot.
        return compilePage(document, width, height, 0).renderCounted(sink, font, fringe, null, null);
    }

    /**
     * Draws a document as a page reduced to exact pixels: atlas glyphs and per-pixel coverage for rounded
     * shapes and vectors. Records the box of its first image.
     */
    public static int renderPageReduced(JsonObject document, CanvasSink sink, Font font, int width, int height) {
        DrawCallBatch batch = compilePage(document, width, height, 0);
        batch.setExactGlyphs(true);
        // Overwritten on every reduced render.
        lastImageBox = batch.packedCalls();
        return batch.renderCounted(sink, font, true, null, null);
    }

    /** The box {x, y, w, h} of the first image of the last reduced page, or null. */
    public static int[] getLastImageBox() {
        return lastImageBox;
    }

    // ---------------------------------------------------------------------------------------------
    //  Digests, the exact capture and its attestation
    // ---------------------------------------------------------------------------------------------

    /**
     * The translations a document shows: a {@code key=} line and a {@code text=} line per
     * {@code translatableKey}, breadth-first; empty when it has none.
     */
    public static String digestOf(JsonObject document) {
        List<String> lines = new ArrayList<>();
        // A mutable copy, because the list grows as children are queued.
        List<JsonObject> nodes = new ArrayList<>(List.of(document));
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject node = nodes.get(i);
            // Only primitive keys are read; a number key is used in its text form.
            if (node.has("translatableKey") && node.get("translatableKey").isJsonPrimitive()) {
                String key = node.get("translatableKey").getAsString();
                lines.add("key=" + key);
                lines.add("text=" + Component.translatable(key).getString());
            }
            nodes.addAll(UiLowering.childrenOf(node, "/"));
        }
        // Lines are joined with no trailing newline.
        return String.join("\n", lines);
    }

    /** SHA-256 hex of the values, little-endian. */
    public static String digestInts(int[] values) {
        // Four bytes per value, low byte first. For example, {1} hashes the bytes 01 00 00 00.
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) bytes.putInt(value);
        return sha256Hex(bytes.array());
    }

    /** {@link #digestInts} of font advances, led by the font switches they were measured under. */
    public static String digestIntsWithFont(int[] advances) {
        int[] values = new int[advances.length + 2];
        // The switches lead the advances, so equal advances measured under different font settings
        // digest differently.
        values[0] = FontConfig.isEnabled() ? 1 : 0;
        // The raw float bits keep the oversample exact in the digest.
        values[1] = Float.floatToIntBits(FontConfig.getOversample());
        System.arraycopy(advances, 0, values, 2, advances.length);
        return digestInts(values);
    }

    /** The five parts of the environment, in one line. */
    public static String digestFive(String os, String vendor, String renderer, String glVersion, String mods) {
        return String.join(" | ", os, vendor, renderer, glVersion, mods);
    }

    /**
     * The exact capture: the {@link #CAPTURE_MAGIC} header, the size, scale and clocks, the locale, version,
     * environment, font and translation digests and the canonical document's SHA-256 (each a u32 byte count and
     * UTF-8), then the RGBA pixels (a u32 byte count and the rows). Little-endian.
     */
    public static byte[] composeExact(JsonObject document, byte[] rgba, int width, int height, int scale,
                                      String locale, String version, String environment, String fontDigest,
                                      String langDigest, int motion, int gameTime, long motionNanos) {
        List<byte[]> strings = new ArrayList<>();
        for (String s : new String[] {locale, version, environment, fontDigest, langDigest,
                sha256Hex(CanonicalJson.canonicalize(document))}) {
            strings.add(s.getBytes(StandardCharsets.UTF_8));
        }
        // Seven ints (magic, version, width, height, scale, motion, game time) are 28 bytes, plus
        // 8 for the long and 4 for the pixel count. Each string adds 4 bytes plus its length. An
        // 854 by 480 RGBA image is 1,639,680 bytes.
        int size = 7 * 4 + 8 + 4 + rgba.length;
        for (byte[] s : strings) size += 4 + s.length;
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // The write order below is the layout of the format, and the size above counts exactly
        // these fields.
        out.putInt(CAPTURE_MAGIC).putInt(CAPTURE_VERSION).putInt(width).putInt(height).putInt(scale);
        out.putInt(motion).putInt(gameTime).putLong(motionNanos);
        for (byte[] s : strings) out.putInt(s.length).put(s);
        out.putInt(rgba.length).put(rgba);
        return out.array();
    }

    /** The attestation of an exact capture, as JSON. */
    public static String buildDocumentReport(String name, byte[] capture, int width, int height, int scale,
                                             String locale, String version, String environment, int inkPixels,
                                             JsonObject document, int[] advances, String langDigest) {
        JsonObject report = new JsonObject();
        report.addProperty("capture", name);
        // Capture id and composite are read from the lab's current state, not from the arguments.
        report.addProperty("captureId", captureId);
        report.addProperty("composite", captureComposite);
        report.addProperty("sha256", sha256Hex(capture));
        report.addProperty("bytes", capture.length);
        report.addProperty("width", width);
        report.addProperty("height", height);
        report.addProperty("scale", scale);
        report.addProperty("locale", locale);
        report.addProperty("version", version);
        report.addProperty("environment", environment);
        report.addProperty("inkPixels", inkPixels);
        // The same canonical digest that composeExact writes into the capture.
        report.addProperty("document", sha256Hex(CanonicalJson.canonicalize(document)));
        report.addProperty("fontAdvances", digestIntsWithFont(advances));
        report.addProperty("translations", langDigest);
        return new GsonBuilder().setPrettyPrinting().create().toJson(report);
    }

    // ---------------------------------------------------------------------------------------------
    //  The manual test screen's page
    // ---------------------------------------------------------------------------------------------

    /**
     * Opens a layout resource as the screen page at the screen's size.
     *
     * @return null, or why it was refused
     */
    public static String openScreen(String resource, int width, int height) {
        JsonObject document = loadResourceJson(resource);
        if (document == null) return "cannot load " + resource;
        try {
            screenPage = LayoutPage.fromJson(document, width, height, ExactStateSnapshots.getSnapshots(document));
            return null;
        } catch (RuntimeException e) {
            // A refused document clears the screen page instead of keeping the previous one.
            screenPage = null;
            return refusal(e);
        }
    }

    public static void closeScreen() {
        screenPage = null;
    }

    public static int screenElementCount() {
        return screenPage == null ? 0 : screenPage.getNodeCount();
    }

    /** The islands of the screen page, in document order: the painter's slots. */
    public static LayoutNode[] listScreenElements() {
        // No page yields an empty array, not null.
        if (screenPage == null) return new LayoutNode[0];
        List<IslandExtractor.Island> islands = screenPage.getIslands();
        LayoutNode[] nodes = new LayoutNode[islands.size()];
        for (int i = 0; i < nodes.length; i++) {
            IslandExtractor.Island island = islands.get(i);
            nodes[i] = new LayoutNode(island.getClasses().toArray(new String[0]), island.getName(), island.getFit(),
                    island.getFitName());
        }
        return nodes;
    }

    /**
     * Replays the screen page, its islands through {@code painter}, and the hover fills at the pointer.
     *
     * @return {commands replayed, hover fills}
     */
    public static int[] paintScreen(CanvasSink canvas, Font font, int pointerX, int pointerY, PaintCallback painter) {
        if (screenPage == null) return new int[2];
        return screenPage.drawAndMeasure(canvas, font, pointerX, pointerY, painter);
    }

    /**
     * Hands a click on the screen page to the handler as a click on the node under it.
     *
     * @return {node, its classes joined by commas}, or null when nothing takes the click
     */
    public static String[] clickScreen(int x, int y, int button, JsonLayoutHandler handler) {
        // With no page, or no node under the point, the handler is not called.
        LayoutPage.HitResult hit = screenPage == null ? null : screenPage.hitTest(x, y);
        if (hit == null) return null;
        String[] classes = hit.getRoleClasses().toArray(new String[0]);
        handler.onElementClick(classes, x, y, button);
        return new String[] {String.valueOf(hit.getNode()), String.join(",", classes)};
    }

    // ---------------------------------------------------------------------------------------------

    /** A refusal as its code and message. */
    static String refusal(RuntimeException e) {
        // A known refusal type contributes its code; any other exception contributes its simple
        // class name. For example: "LOWER_UNKNOWN_FLOW_VALUE: <message>".
        String code = e instanceof UiLowering.LoweringException l ? l.code
                : e instanceof CanonicalJson.CanonicalException c ? c.code
                : e instanceof ContainerFormat.AbiException a ? a.code
                : e instanceof BoundsTable.LayoutException k ? k.code
                : e.getClass().getSimpleName();
        return code + ": " + e.getMessage();
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, high nibble first. The masks undo sign
                // extension, so byte -1 gives "ff". A 32-byte digest gives 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this is not expected to occur.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
