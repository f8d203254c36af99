/*
 * Registers named embed builders and turns text specs such as `embed:id key=value` into drawn
 * blocks inside wiki pages. A spec is split into an id and options, and the id selects a builder.
 * getOrCreateCachedEmbed runs that builder, derives layout size, scale and display size, and
 * stores the result in a bounded access-ordered cache keyed by id, sorted options and resolved
 * width. render, measure, resolveScaledWidth and resolveClickHandler all go through that same
 * lookup, so measuring before drawing reuses one build. Unparsable specs, unknown ids, null builds
 * and thrown errors fall back to a 28-pixel placeholder, while a per-thread stack of clip
 * rectangles lets embeds query the visible region.
 */
package ralraren.mcss3.wiki;

import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.FrameClockScope;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.screen.JsonLayoutHandler;
import ralraren.mcss3.util.concurrent.ClientCacheRegistry;
import ralraren.mcss3.util.concurrent.ManagedCache;
import ralraren.mcss3.util.concurrent.ScopedThreadLocal;
import ralraren.mcss3.util.concurrent.StaticCacheRegistry;

import com.ixleria.MantaAuth;
import com.ixleria.internal.Borders;
import com.ixleria.internal.RenderContext;
import com.ixleria.internal.BoundsTree;
import com.ixleria.internal.RenderTreeBuilder;
import com.ixleria.internal.IconRegistry;
import com.ixleria.internal.FrameCommitter;
import com.ixleria.internal.RenderCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Experimental
public final class WikiEmbedRegistry {

    /**
     * Per-thread stack of clip rectangles stored as {x1, y1, x2, y2}; each thread has its own
     * list, so pushes on one thread never affect another.
     */
    private static final ThreadLocal<List<int[]>> ACTIVE_CLIP_STACK = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Callers pair each push with popActiveClip; the rectangle is stored as given, with no check
     * that x1 < x2 or y1 < y2.
     */
    public static void pushActiveClip(int x1, int y1, int x2, int y2) {
        ACTIVE_CLIP_STACK.get().add(new int[]{x1, y1, x2, y2});
    }

    /**
     * Popping an empty stack does nothing instead of throwing.
     */
    public static void popActiveClip() {
        List<int[]> stack = ACTIVE_CLIP_STACK.get();
        if (!stack.isEmpty()) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Intersects every stacked rectangle by taking the largest left/top and the smallest
     * right/bottom, e.g. {0,0,100,100} and {50,20,200,80} give {50,20,100,80}. Returns null both
     * when nothing is pushed and when the intersection is empty.
     */
    static int[] currentActiveClip() {
        List<int[]> stack = ACTIVE_CLIP_STACK.get();
        if (stack.isEmpty()) return null;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        int x2 = Integer.MAX_VALUE, y2 = Integer.MAX_VALUE;
        for (int[] clip : stack) {
            x1 = Math.max(x1, clip[0]);
            y1 = Math.max(y1, clip[1]);
            x2 = Math.min(x2, clip[2]);
            y2 = Math.min(y2, clip[3]);
        }
        // Rectangles that only touch, such as {0,0,10,10} and {10,0,20,10}, give x2 == x1 and
        // count as empty.
        if (x2 <= x1 || y2 <= y1) {
            return null;
        }
        return new int[]{x1, y1, x2, y2};
    }

    /**
     * An embed type: build receives an EmbedContext and returns a custom-drawn block, an IR tree,
     * or a Result carrying both.
     */
    public interface EmbedBuilder {
        Result build(EmbedContext ctx);

        /**
         * Returning false makes getOrCreateCachedEmbed call build on every lookup, including each
         * measure and each render, and never store the result.
         */
        default boolean cacheable() {
            return true;
        }

        /**
         * When both are set, render draws the IR tree first and then the custom renderer on top,
         * in the same translated and scaled pose. A null preferredHeight lets options or the
         * default of 80 decide the height.
         */
        record Result(
            CustomRenderer customRenderer,
            ClickHandler clickHandler,
            Integer preferredHeight,
            IrNode irRoot,
            JsonLayoutHandler irHandler
        ) {
            public static Result custom(CustomRenderer renderer, int preferredHeight) {
                return new Result(renderer, null, preferredHeight, null, null);
            }

            public static Result custom(CustomRenderer renderer, ClickHandler clickHandler, int preferredHeight) {
                return new Result(renderer, clickHandler, preferredHeight, null, null);
            }

            /**
             * IR results carry no click handler, so resolveClickHandler returns null for them.
             */
            public static Result ir(IrNode irRoot, JsonLayoutHandler irHandler, Integer preferredHeight) {
                return new Result(null, null, preferredHeight, irRoot, irHandler);
            }
        }

        @FunctionalInterface
        interface CustomRenderer {
            void render(GuiGraphics g, Font f,
                        int x, int y, int w, int h,
                        EmbedContext ctx, float deltaSeconds);
        }

        @FunctionalInterface
        interface ClickHandler {
            boolean onClick(int mouseX, int mouseY,
                            int canvasX, int canvasY,
                            int button);
        }
    }

    /**
     * Immutable view handed to builders and renderers. Build-time instances have renderHeight and
     * layoutHeight 0, layoutWidth equal to renderWidth and scale 1, while render passes a runtime
     * copy with measured sizes and elapsed time.
     */
    public static final class EmbedContext {
        private final String id;
        private final String rawSpec;
        private final Map<String, String> options;
        private final int availableWidth;
        private final int renderWidth;
        private final int renderHeight;
        private final int layoutWidth;
        private final int layoutHeight;
        private final float renderScale;
        private final float elapsedSeconds;

        private EmbedContext(String id,
                             String rawSpec,
                             Map<String, String> options,
                             int availableWidth,
                             int renderWidth,
                             int renderHeight,
                             int layoutWidth,
                             int layoutHeight,
                             float renderScale,
                             float elapsedSeconds) {
            this.id = id;
            this.rawSpec = rawSpec;
            // Copying into a new LinkedHashMap before wrapping keeps option order and keeps later
            // changes to the parser's map out of the context.
            this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
            this.availableWidth = availableWidth;
            this.renderWidth = renderWidth;
            this.renderHeight = renderHeight;
            this.layoutWidth = layoutWidth;
            this.layoutHeight = layoutHeight;
            this.renderScale = renderScale;
            this.elapsedSeconds = elapsedSeconds;
        }

        /**
         * Sizes are not known yet here, so a builder cannot rely on renderHeight or layoutHeight
         * during build.
         */
        static EmbedContext forBuild(String id, String rawSpec, Map<String, String> options,
                                     int availableWidth, int renderWidth) {
            return new EmbedContext(id, rawSpec, options, availableWidth, renderWidth,
                0, renderWidth, 0, 1f, 0f);
        }

        /**
         * Keeps id, spec, options and availableWidth from the build and swaps only the per-frame
         * values; a new object is made each call, so the cached build context itself never
         * changes.
         */
        EmbedContext withRuntime(int renderWidth,
                                 int renderHeight,
                                 int layoutWidth,
                                 int layoutHeight,
                                 float renderScale,
                                 float elapsedSeconds) {
            return new EmbedContext(id, rawSpec, options, availableWidth,
                renderWidth, renderHeight, layoutWidth, layoutHeight, renderScale, elapsedSeconds);
        }

        public String id() {
            return id;
        }

        public String rawSpec() {
            return rawSpec;
        }

        public Map<String, String> options() {
            return options;
        }

        public int availableWidth() {
            return availableWidth;
        }

        public int renderWidth() {
            return renderWidth;
        }

        public int renderHeight() {
            return renderHeight;
        }

        public int layoutWidth() {
            return layoutWidth;
        }

        public int layoutHeight() {
            return layoutHeight;
        }

        public float renderScale() {
            return renderScale;
        }

        public float elapsedSeconds() {
            return elapsedSeconds;
        }

        /**
         * Unlike the two-argument form, blank values come back as they are; bare flag tokens read
         * as "true".
         */
        public String option(String name) {
            return options.get(name);
        }

        public String option(String name, String def) {
            String value = options.get(name);
            return value == null || value.isBlank() ? def : value;
        }

        /**
         * Missing, blank or non-integer values such as "12px" or "1.5" give def; surrounding
         * spaces are trimmed before parsing.
         */
        public int optionInt(String name, int def) {
            String value = options.get(name);
            if (value == null || value.isBlank()) {
                return def;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }

        /**
         * Same fallback rules as optionInt, but accepts any form Float.parseFloat takes, such as
         * "1e2".
         */
        public float optionFloat(String name, float def) {
            String value = options.get(name);
            if (value == null || value.isBlank()) {
                return def;
            }
            try {
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }

        /**
         * Reads the calling thread's clip stack at call time, so it reflects only the rectangles
         * pushed around the current draw.
         */
        public int[] activeClipOrNull() {
            return WikiEmbedRegistry.currentActiveClip();
        }
    }

    /**
     * Registered builders by id, shared by every lookup path.
     */
    private static final ManagedCache<String, EmbedBuilder> REGISTRY = new ManagedCache<>(256, "WikiEmbedRegistry");

    private WikiEmbedRegistry() {
    }

    /**
     * A null or blank id or a null builder is ignored. Registering an existing id replaces its
     * builder, and the whole embed cache is cleared so no entry built by the old builder is
     * reused.
     */
    public static void register(String id, EmbedBuilder builder) {
        try {
            // Only these two linkage errors are swallowed; any other exception from the check
            // propagates and registration does not happen.
            MantaAuth.requireAuthorizedCaller();
        } catch (NoClassDefFoundError | ExceptionInInitializerError ignored) {
        }
        if (id == null || id.isBlank() || builder == null) return;
        REGISTRY.put(id, builder);
        invalidateCache();
    }

    public static boolean has(String id) {
        return id != null && REGISTRY.containsKey(id);
    }

    /**
     * Returns the vertical space used: scaled height plus 4 on success, or 28 from the placeholder
     * on any failure. The block is centered with offset max(0, (availableWidth - displayW) / 2),
     * e.g. 300 available and 200 displayed give 50.
     */
    public static int render(GuiGraphics g, Font font, String spec,
                             int x, int y, int availableWidth) {
        ParsedSpec parsed = parseSpec(spec);
        if (parsed == null) {
            // An unparsable spec shows the raw spec text, while an unknown id shows only the id.
            return renderPlaceholder(g, font, spec, x, y, availableWidth);
        }

        EmbedBuilder builder = REGISTRY.get(parsed.id);
        if (builder == null) {
            return renderPlaceholder(g, font, parsed.id, x, y, availableWidth);
        }

        try {
            CachedEmbed cached = getOrCreateCachedEmbed(builder, parsed, font, availableWidth);
            if (cached == null) {
                return renderPlaceholder(g, font, parsed.id, x, y, availableWidth);
            }

            // The cached embed's clock advances before the runtime context is built, so
            // elapsedSeconds already includes this frame.
            float dt = updateFrameTiming(cached);
            int displayW = cached.scaledWidth;
            int displayH = cached.scaledHeight;
            int offsetX = Math.max(0, (availableWidth - displayW) / 2);

            // renderWidth here is the scaled display width, while the layout width and height are
            // the native unscaled sizes.
            EmbedContext runtimeContext = cached.buildContext.withRuntime(
                cached.scaledWidth,
                displayH,
                cached.nativeWidth,
                cached.nativeHeight,
                cached.renderScale,
                cached.elapsedSeconds
            );

            // Popping in finally keeps the pose balanced even if a renderer throws, so the catch
            // below draws the placeholder in the caller's coordinates.
            g.pose().pushPose();
            try {
                g.pose().translate(x + offsetX, y, 0f);
                if (cached.renderScale != 1f) {
                    g.pose().scale(cached.renderScale, cached.renderScale, 1f);
                }

                if (cached.renderGraph != null) {
                    // Off-screen mouse position so embeds never show hover state
                    RenderContext ctx = RenderContext.forGui(
                        g,
                        font,
                        -9999,
                        -9999,
                        cached.irHandler
                    );
                    // Both scopes are opened per draw, and the collected commands are committed
                    // while the collector scope is still open.
                    try (FrameClockScope scope = FrameClockScope.open()) {
                        RenderCollector log = new RenderCollector();
                        try (ScopedThreadLocal.Scope logScope = RenderCollector.SCOPE.enterScope(log)) {
                            cached.renderGraph.render(ctx);
                            FrameCommitter.commit(log.drain());
                        }
                    }
                }

                if (cached.result.customRenderer() != null) {
                    cached.result.customRenderer().render(
                        g,
                        font,
                        0,
                        0,
                        cached.nativeWidth,
                        cached.nativeHeight,
                        runtimeContext,
                        dt
                    );
                }

            } finally {
                g.pose().popPose();
            }

            // The extra 4 matches measure's scaledHeight + 4, so measure and render report the
            // same height for the same spec and width.
            return displayH + 4;

        } catch (Throwable e) {
            return renderPlaceholder(
                g,
                font,
                (parsed != null ? parsed.id : spec) + " (err: " + e.getClass().getSimpleName() + ")",
                x,
                y,
                availableWidth
            );
        }
    }

    private static final int MAX_CACHE_SIZE = 64;

    /**
     * Access-ordered map (third argument true): get moves an entry to the end, and
     * removeEldestEntry drops the least recently used entry once a put makes the size 65.
     * LinkedHashMap is not thread-safe, so every access synchronizes on CACHE.
     */
    private static final Map<String, CachedEmbed> CACHE =
        new LinkedHashMap<String, CachedEmbed>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedEmbed> eldest) {
                return size() > MAX_CACHE_SIZE;
            }
        };

    /**
     * Upper bound for any single layout or display side, applied by clampEmbedDim and
     * resolvePreferredHeight.
     */
    static final int MAX_EMBED_DIM = 4096;
    /**
     * Cap on display width times height; when exceeded, only the height is reduced.
     */
    static final long MAX_EMBED_AREA = 8294400L;

    static {
        // Hooks invalidateCache into both cache registries under the same name.
        StaticCacheRegistry.register(WikiEmbedRegistry::invalidateCache, "WikiEmbedRegistry");
        ClientCacheRegistry.register(WikiEmbedRegistry::invalidateCache, "WikiEmbedRegistry");
    }

    /**
     * Clears only built embeds; registered builders stay.
     */
    public static void invalidateCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * May run a builder when the entry is not cached yet; any failure gives null instead of an
     * exception.
     */
    public static EmbedBuilder.ClickHandler resolveClickHandler(Font font, String spec, int availableWidth) {
        ParsedSpec parsed = parseSpec(spec);
        if (parsed == null) return null;
        EmbedBuilder builder = REGISTRY.get(parsed.id);
        if (builder == null) return null;
        try {
            CachedEmbed cached = getOrCreateCachedEmbed(builder, parsed, font, availableWidth);
            return cached != null && cached.result != null ? cached.result.clickHandler() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back to availableWidth whenever the spec or builder cannot be resolved or building
     * fails.
     */
    public static int resolveScaledWidth(Font font, String spec, int availableWidth) {
        ParsedSpec parsed = parseSpec(spec);
        if (parsed == null) return availableWidth;
        EmbedBuilder builder = REGISTRY.get(parsed.id);
        if (builder == null) return availableWidth;
        try {
            CachedEmbed cached = getOrCreateCachedEmbed(builder, parsed, font, availableWidth);
            return cached != null ? cached.scaledWidth : availableWidth;
        } catch (Throwable ignored) {
            return availableWidth;
        }
    }

    /**
     * 28 is the same height renderPlaceholder draws in these failure cases, so measured and drawn
     * heights match.
     */
    public static int measure(Font font, String spec, int availableWidth) {
        ParsedSpec parsed = parseSpec(spec);
        if (parsed == null) {
            return 28;
        }

        EmbedBuilder builder = REGISTRY.get(parsed.id);
        if (builder == null) {
            return 28;
        }

        try {
            CachedEmbed cached = getOrCreateCachedEmbed(builder, parsed, font, availableWidth);
            return cached == null ? 28 : cached.scaledHeight + 4;
        } catch (Throwable ignored) {
            return 28;
        }
    }

    /**
     * Available widths that resolve to the same render width share one entry, and the cached
     * context keeps the availableWidth of whichever call built it.
     */
    private static CachedEmbed getOrCreateCachedEmbed(EmbedBuilder builder, ParsedSpec parsed, Font font, int availableWidth) {
        int renderWidth = resolveRenderWidth(parsed.options, availableWidth);
        String key = parsed.cacheKey() + "|" + renderWidth;

        // Lookup and store take the lock separately, so two threads missing at once may both
        // build; the later put replaces the earlier entry.
        if (builder.cacheable()) {
            CachedEmbed cached;
            synchronized (CACHE) {
                cached = CACHE.get(key);
            }
            if (cached != null) {
                return cached;
            }
        }

        EmbedContext buildContext = EmbedContext.forBuild(
            parsed.id,
            parsed.rawSpec,
            parsed.options,
            availableWidth,
            renderWidth
        );

        EmbedBuilder.Result result = builder.build(buildContext);
        // A null result is never cached, so the builder runs again on the next lookup.
        if (result == null) {
            return null;
        }

        // 0 means neither preferredHeight nor the ratio/height options gave a positive height.
        int targetRenderHeight = resolvePreferredHeight(parsed.options, result.preferredHeight(), renderWidth);

        IrNode irRoot = result.irRoot();
        BoundsTree renderGraph = null;
        JsonLayoutHandler irHandler = result.irHandler();

        int layoutW = renderWidth;
        // Uses the target height when positive; otherwise the target is 0 because preferredHeight
        // was null or not positive, and the result is 80, e.g. preferredHeight -5 gives max(80,
        // -5) = 80.
        int layoutH = targetRenderHeight > 0
            ? targetRenderHeight
            : Math.max(80, result.preferredHeight() != null ? result.preferredHeight() : 80);

        if (irRoot != null) {
            renderGraph = RenderTreeBuilder.build(irRoot);

            // Only pure IR embeds take their layout size from the root box
            if (result.customRenderer() == null) {
                // A root box side of 0 or less keeps the value from options; a missing root height
                // falls back to preferredHeight, overriding any ratio or height option.
                if (irRoot.box.width() > 0) {
                    layoutW = irRoot.box.width();
                }
                if (irRoot.box.height() > 0) {
                    layoutH = irRoot.box.height();
                } else if (result.preferredHeight() != null) {
                    layoutH = result.preferredHeight();
                }
            }
        }

        // Clamping to 1..4096 before scaling keeps a zero-sized root from dividing by zero in
        // resolveRenderScale.
        layoutW = clampEmbedDim(layoutW);
        layoutH = clampEmbedDim(layoutH);

        // Example: renderWidth 200, target height 0 and layout 400x300 give widthScale 0.5;
        // heightScale falls back to it, so scale is 0.5 and display is 200x150.
        float renderScale = resolveRenderScale(parsed.options, renderWidth, targetRenderHeight, layoutW, layoutH);
        int displayW = clampEmbedDim(Math.max(1, Math.round(layoutW * renderScale)));
        int displayH = clampEmbedDim(Math.max(1, Math.round(layoutH * renderScale)));
        // With displayW 4096 the height is cut to 8294400 / 4096 = 2025, and the width stays
        // unchanged.
        if ((long) displayW * displayH > MAX_EMBED_AREA) {
            int maxH = (int) (MAX_EMBED_AREA / displayW);
            displayH = Math.max(1, maxH);
        }

        CachedEmbed cached = new CachedEmbed(
            key,
            buildContext,
            result,
            irRoot,
            renderGraph,
            irHandler,
            layoutW,
            layoutH,
            displayW,
            displayH,
            renderScale
        );

        if (builder.cacheable()) {
            synchronized (CACHE) {
                CACHE.put(key, cached);
            }
        }
        return cached;
    }

    /**
     * dt is seconds since this entry's previous draw, clamped to 0..0.1, with 1/60 on the first
     * draw; a 250 ms gap counts as 0.1. The entry is shared, so two draws of one spec in a frame
     * both advance it, and non-cacheable builders get a fresh entry each call and always see 1/60.
     */
    private static float updateFrameTiming(CachedEmbed cached) {
        long now = FrameClock.nanos();
        float dt = cached.lastFrameNano == 0
            ? 1f / 60f
            : (now - cached.lastFrameNano) / 1_000_000_000f;
        cached.lastFrameNano = now;

        if (dt > 0.1f) {
            dt = 0.1f;
        }
        if (dt < 0f) {
            dt = 0f;
        }

        cached.elapsedSeconds += dt;
        return dt;
    }

    /**
     * Maps anything below 1, including negatives, to 1 and caps at 4096.
     */
    private static int clampEmbedDim(int value) {
        if (value < 1) {
            return 1;
        }
        return Math.min(value, MAX_EMBED_DIM);
    }

    /**
     * Example: available 300, width=50% and scale=2 give base 150 and request 300; min-width
     * defaults to 96 and max-width to 300, so the result is 300. Below 32 available, the outer max
     * still returns 32.
     */
    private static int resolveRenderWidth(Map<String, String> options, int availableWidth) {
        int baseWidth = parseDimension(options.get("width"), availableWidth, availableWidth);
        float scale = parseFloat(options.get("scale"), 1f);
        int requestedWidth = Math.round(baseWidth * scale);

        int minWidth = parseDimension(options.get("min-width"), availableWidth, 96);
        int maxWidth = parseDimension(options.get("max-width"), availableWidth, availableWidth);
        // A max-width below min-width is raised to min-width, then capped at availableWidth.
        maxWidth = Math.min(availableWidth, Math.max(minWidth, maxWidth));

        return Math.max(32, Math.min(availableWidth, Math.max(minWidth, Math.min(maxWidth, requestedWidth))));
    }

    /**
     * Exposes the same height rules to callers outside this class.
     */
    public static int resolveEmbedHeight(Map<String, String> options, Integer preferredHeight, int width) {
        return resolvePreferredHeight(options, preferredHeight, width);
    }

    /**
     * Precedence is preferredHeight, then ratio replaces it, then a height option replaces both; a
     * height that fails to parse keeps the earlier value. Example: width 320 with ratio=16:9 gives
     * 180, and adding height=50% gives 160.
     */
    private static int resolvePreferredHeight(Map<String, String> options, Integer preferredHeight, int width) {
        int height = preferredHeight == null ? 0 : preferredHeight;

        String ratioOption = options.get("ratio");
        if (ratioOption != null && !ratioOption.isBlank()) {
            float[] ratio = parseRatio(ratioOption);
            if (ratio != null && ratio[0] > 0f && ratio[1] > 0f) {
                height = Math.max(1, Math.round(width * (ratio[1] / ratio[0])));
            }
        }

        String heightOption = options.get("height");
        if (heightOption != null && !heightOption.isBlank()) {
            // Percent heights are taken of the width, since width is passed as relativeTo.
            height = parseDimension(heightOption, width, height > 0 ? height : 0);
        }

        if (height <= 0) {
            return 0;
        }
        return Math.min(height, MAX_EMBED_DIM);
    }

    /**
     * Takes the smaller of the width and height ratios so the layout fits both; layouts smaller
     * than the target grow unless upscale is off, and the scale never drops below 0.05.
     */
    private static float resolveRenderScale(Map<String, String> options, int renderWidth, int renderHeight, int layoutWidth, int layoutHeight) {
        float widthScale = layoutWidth > 0 ? (float) renderWidth / layoutWidth : 1f;
        float heightScale = (renderHeight > 0 && layoutHeight > 0) ? (float) renderHeight / layoutHeight : widthScale;
        float scale = Math.min(widthScale, heightScale);
        boolean upscale = parseBoolean(options.get("upscale"), true);
        if (!upscale) {
            scale = Math.min(1f, scale);
        }
        return Math.max(0.05f, scale);
    }

    /**
     * Accepts "N%", "Npx" or a bare integer, case-insensitive. Percent rounds and is at least 1,
     * e.g. "33%" of 300 gives 99, while plain numbers may be 0 or negative and "12.5px" fails
     * parseInt and gives fallback.
     */
    private static int parseDimension(String raw, int relativeTo, int fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String value = raw.trim().toLowerCase();
        try {
            if (value.endsWith("%")) {
                float percent = Float.parseFloat(value.substring(0, value.length() - 1).trim());
                return Math.max(1, Math.round(relativeTo * (percent / 100f)));
            }
            if (value.endsWith("px")) {
                value = value.substring(0, value.length() - 2).trim();
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String raw, float fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Float.parseFloat(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Unrecognized words such as "maybe" give fallback rather than false.
     */
    private static boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String value = raw.trim().toLowerCase();
        if ("true".equals(value) || "1".equals(value) || "yes".equals(value) || "on".equals(value)) {
            return true;
        }
        if ("false".equals(value) || "0".equals(value) || "no".equals(value) || "off".equals(value)) {
            return false;
        }
        return fallback;
    }

    /**
     * Colon wins over slash, so "16:9" and "4/3" parse while "16x9" gives null. The split limit of
     * 2 leaves "1:2:3" with a second part "2:3", which fails to parse and gives null.
     */
    private static float[] parseRatio(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        String separator = trimmed.contains(":") ? ":" : (trimmed.contains("/") ? "/" : null);
        if (separator == null) {
            return null;
        }
        String[] parts = trimmed.split(Pattern.quote(separator), 2);
        if (parts.length != 2) {
            return null;
        }
        try {
            float first = Float.parseFloat(parts[0].trim());
            float second = Float.parseFloat(parts[1].trim());
            if (first <= 0f || second <= 0f) {
                return null;
            }
            return new float[]{first, second};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The "embed:" prefix is optional and case-sensitive. Later duplicate keys overwrite earlier
     * ones, and a token starting with '=' becomes a flag, e.g. `embed:chart width=50% title="A B"
     * grid` gives id chart with width=50%, title=A B and grid=true.
     */
    private static ParsedSpec parseSpec(String spec) {
        if (spec == null) return null;
        String trimmed = spec.trim();
        if (trimmed.isEmpty()) return null;

        if (trimmed.startsWith("embed:")) {
            trimmed = trimmed.substring("embed:".length()).trim();
        }
        if (trimmed.isEmpty()) return null;

        List<String> tokens = tokenize(trimmed);
        if (tokens.isEmpty()) return null;

        String id = tokens.get(0).trim();
        if (id.isEmpty()) return null;

        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 1; i < tokens.size(); i++) {
            String token = tokens.get(i).trim();
            if (token.isEmpty()) continue;
            int eq = token.indexOf('=');
            if (eq > 0) {
                String key = token.substring(0, eq).trim();
                String value = token.substring(eq + 1).trim();
                // Only a value wrapped in quotes at both ends is unwrapped; quotes elsewhere stay.
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                if (!key.isEmpty()) {
                    options.put(key, value);
                }
            } else {
                options.put(token, "true");
            }
        }

        // rawSpec keeps the prefix, only trimmed.
        return new ParsedSpec(spec.trim(), id, options);
    }

    /**
     * Splits on whitespace outside double quotes and keeps the quote characters so parseSpec can
     * strip them. There is no escape, so an unclosed quote runs to the end of the text.
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                current.append(ch);
                continue;
            }
            if (!inQuotes && Character.isWhitespace(ch)) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }

        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * One build result plus mutable timing; the native sizes are layout sizes, and the scaled
     * sizes are display sizes.
     */
    static final class CachedEmbed {
        final String cacheKey;
        final EmbedContext buildContext;
        final EmbedBuilder.Result result;
        final IrNode irRoot;
        final BoundsTree renderGraph;
        final JsonLayoutHandler irHandler;
        final int nativeWidth;
        final int nativeHeight;
        final int scaledWidth;
        final int scaledHeight;
        final float renderScale;
        /**
         * Timing fields are updated on every render of this entry without synchronization.
         */
        long lastFrameNano;
        float elapsedSeconds;

        CachedEmbed(String cacheKey,
                    EmbedContext buildContext,
                    EmbedBuilder.Result result,
                    IrNode irRoot,
                    BoundsTree renderGraph,
                    JsonLayoutHandler irHandler,
                    int nativeWidth,
                    int nativeHeight,
                    int scaledWidth,
                    int scaledHeight,
                    float renderScale) {
            this.cacheKey = cacheKey;
            this.buildContext = buildContext;
            this.result = result;
            this.irRoot = irRoot;
            this.renderGraph = renderGraph;
            this.irHandler = irHandler;
            this.nativeWidth = nativeWidth;
            this.nativeHeight = nativeHeight;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
            this.renderScale = renderScale;
        }
    }

    static final class ParsedSpec {
        final String rawSpec;
        final String id;
        final Map<String, String> options;

        ParsedSpec(String rawSpec, String id, Map<String, String> options) {
            this.rawSpec = rawSpec;
            this.id = id;
            this.options = options;
        }

        /**
         * Sorting the keys makes the key independent of option order: "a=1 b=2" and "b=2 a=1" both
         * give "id|a=1|b=2".
         */
        String cacheKey() {
            if (options.isEmpty()) {
                return id;
            }
            StringBuilder sb = new StringBuilder(id);
            List<String> keys = new ArrayList<>(options.keySet());
            java.util.Collections.sort(keys);
            for (String key : keys) {
                sb.append('|').append(key).append('=').append(options.get(key));
            }
            return sb.toString();
        }
    }

    /**
     * Always 28 high, the same value measure returns on failure; draws a bordered box with an icon
     * and a label containing the given text.
     */
    private static int renderPlaceholder(GuiGraphics g, Font font, String id, int x, int y, int availableWidth) {
        int boxH = 28;
        int bg = 0xFF1A1A25;
        int border = 0xFFAA3333;
        int warn = 0xFFFF8888;

        Borders.drawSharpBorder(g, x, y, availableWidth, boxH, bg, border);
        IconRegistry.render(g, "manta:triangle-alert", x + 6, y + 9, 10f, 10f, warn);
        g.drawString(font, Component.literal("未登録/エラー: " + id), x + 19, y + 10, warn, false);
        return boxH;
    }
}
