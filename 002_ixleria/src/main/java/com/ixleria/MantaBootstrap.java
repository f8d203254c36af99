/*
 * Wires the mod into NeoForge at startup and hosts its chat commands. init adds payload, reload
 * and command listeners once. On the client it also installs render and input handlers, a video
 * runtime with its thread scheduler, motion settings and a post-tick hook. That tick hook drains
 * two kinds of deferred work that commands set in static slots: a perf scene to open once chat is
 * closed, and one client task that waits for a readiness check or gives up after a tick budget.
 * The /manta command tree, also reachable as /mcss, reloads and validates stylesheets and layouts,
 * toggles debug flags, dumps graphs and hitmaps, and schedules golden screenshot captures through
 * that deferred-task slot.
 */
package com.ixleria;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.api.ir.compiler.LayoutValidator;
import com.ixleria.api.ir.compiler.ValidationContext;
import com.ixleria.api.screen.JsonLayoutPlainScreen;
import com.ixleria.api.screen.JsonLayoutScreen;
import com.ixleria.api.text.MantaFont;
import com.ixleria.internal.AnimatedNode;
import com.ixleria.internal.AnimationStats;
import com.ixleria.internal.BindingParityChecker;
import com.ixleria.internal.ChatShortcutHandler;
import com.ixleria.internal.CefSurfaceStats;
import com.ixleria.internal.CoreInit;
import com.ixleria.internal.DataChannelRegistry;
import com.ixleria.internal.DebugFlags;
import com.ixleria.internal.DefaultValues;
import com.ixleria.internal.DirtyTracker2;
import com.ixleria.internal.DynamicTransitions;
import com.ixleria.internal.ExternalCssLoader;
import com.ixleria.internal.FontConfig;
import com.ixleria.internal.FrameRendererFactory;
import com.ixleria.internal.GenerationCounter;
import com.ixleria.internal.GoldenCapture;
import com.ixleria.internal.HitmapExporter;
import com.ixleria.internal.IconCatalog;
import com.ixleria.internal.InstanceRegistry;
import com.ixleria.internal.JsonPatchFixer;
import com.ixleria.internal.LayoutCache;
import com.ixleria.internal.LayoutEngine;
import com.ixleria.internal.LayoutRuntime;
import com.ixleria.internal.MotionControl;
import com.ixleria.internal.MotionFileStore;
import com.ixleria.internal.PayloadRegistrar;
import com.ixleria.internal.PerfCounters;
import com.ixleria.internal.PerfDumpWriter;
import com.ixleria.internal.PerfSceneOpener;
import com.ixleria.internal.PerfSceneRegistry;
import com.ixleria.internal.PerfSnapshot;
import com.ixleria.internal.RenderSubsystem;
import com.ixleria.internal.ResourceAccess;
import com.ixleria.internal.ScreenLifecycleHandler;
import com.ixleria.internal.ScreenRenderHandler;
import com.ixleria.internal.StyleParser;
import com.ixleria.internal.StyleRuleSet;
import com.ixleria.internal.StylesheetManifest;
import com.ixleria.internal.SystemFontPack;
import com.ixleria.internal.TextRaster;
import com.ixleria.internal.TooltipConfig;
import com.ixleria.internal.VideoRuntime;
import com.ixleria.internal.VideoRuntimeRegistry;
import com.ixleria.internal.WidgetEventHandler;
import com.ixleria.internal.WikiKeyHandler;
import com.ixleria.internal.WikiRegistry;
import com.ixleria.internal.CaptureDiagnostics;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.LoggerFactory;

/**
 * Static-only holder: the private constructor stops instances, and all state sits in static fields
 * shared by init, the tick hook and the command lambdas.
 */
public final class MantaBootstrap {

    /**
     * Volatile so isInitialized sees a current value from any thread; it is only written inside
     * the synchronized init.
     */
    private static volatile boolean initialized = false;
    /**
     * One registry for the whole process; init hands this same instance to PayloadRegistrar when
     * the payload event fires.
     */
    private static final DataChannelRegistry DATA_CHANNELS = new DataChannelRegistry();

    private MantaBootstrap() {}

    /**
     * Returns the same registry object that payload registration receives in init, so channels
     * added through it and the registered payloads share one table.
     */
    public static DataChannelRegistry dataChannels() { return DATA_CHANNELS; }

    /**
     * Runs once: synchronized plus the flag mean a second or concurrent call returns without
     * adding any listener twice. The flag is set before any step runs, so if a step below throws,
     * a later call does not retry the remaining ones. Listeners outside the isClient block are
     * added on every side; everything inside it is skipped on a dedicated server.
     */
    public static synchronized void init(IEventBus modBus) {
        if (initialized) return;
        initialized = true;

        // Runs first, before any listener is added to either bus.
        CoreInit.start();

        // Payload handlers go on the mod bus; the shared DATA_CHANNELS registry is passed in when
        // the event fires, not at this point.
        modBus.addListener((RegisterPayloadHandlersEvent evt) -> PayloadRegistrar.registerPayloads(evt, DATA_CHANNELS));
        NeoForge.EVENT_BUS.addListener(MantaBootstrap::onAddReloadListener);
        NeoForge.EVENT_BUS.addListener(MantaBootstrap::onRegisterCommands);

        // FMLEnvironment.dist tells which physical side is running, so this block runs only in a
        // game client.
        if (FMLEnvironment.dist.isClient()) {
            TooltipConfig.loadConfig();
            RenderSubsystem.init();

            // The scheduler moves video work onto the client thread. Called from another thread,
            // the task is queued with mc.execute; called on the client thread, or before a
            // Minecraft instance exists (mc null), it runs at once inline.
            com.ixleria.internal.VideoRuntimeRegistry.setScheduler(task -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc != null && !mc.isSameThread()) mc.execute(task);
                else task.run();
            });
            // The video runtime is registered after its scheduler has been set.
            com.ixleria.internal.VideoRuntimeRegistry.register(
                    new com.ixleria.internal.ChromeWebVideoRuntime());

            // Registering classes rather than instances subscribes their static handler methods on
            // the game bus.
            NeoForge.EVENT_BUS.register(WidgetEventHandler.class);
            NeoForge.EVENT_BUS.register(ScreenRenderHandler.class);
            NeoForge.EVENT_BUS.register(ChatShortcutHandler.class);
            NeoForge.EVENT_BUS.register(ScreenLifecycleHandler.class);
            NeoForge.EVENT_BUS.register(WikiKeyHandler.class);

            // The frame renderer factory goes in first; motion settings then get their file-backed
            // store and are loaded from it.
            DefaultValues.install(new FrameRendererFactory());
            MotionControl.setStore(new MotionFileStore());
            MotionControl.load();

            // Reload listeners and pack finders are mod-bus events; client commands, the post-tick
            // hook and capture diagnostics go on the game bus.
            modBus.addListener(MantaBootstrap::onRegisterClientReload);
            modBus.addListener(MantaBootstrap::onAddPackFinders);
            NeoForge.EVENT_BUS.addListener(MantaBootstrap::onRegisterClientCommands);
            NeoForge.EVENT_BUS.addListener(MantaBootstrap::onClientTickPost);
            NeoForge.EVENT_BUS.register(CaptureDiagnostics.class);
        }
    }

    /**
     * Deferred-work slots. Command lambdas write them and onClientTickPost reads and clears them.
     * Each slot holds one request, so a new request replaces the old one.
     */
    private static volatile String pendingSceneOpen = null;
    private static volatile Runnable pendingClientTask = null;
    private static volatile BooleanSupplier pendingReady = null;
    private static volatile Runnable pendingTimeout = null;
    /**
     * Counts down only on ticks where the pending task is not ready yet.
     */
    private static volatile int pendingTicksLeft = 0;
    /**
     * 600 client ticks; at the standard 20 ticks per second this is the 30 seconds quoted in the
     * golden and hitmap chat messages.
     */
    private static final int DEFERRED_TIMEOUT_TICKS = 20 * 30;

    /**
     * Only stores the id; the tick hook opens the scene later. A second call before that tick
     * replaces the first id, and only the last one opens.
     */
    public static void requestDeferredSceneOpen(String id) { pendingSceneOpen = id; }

    /**
     * Fills the single task slot and restarts the budget at 600 ticks. A request made while
     * another is pending overwrites it, and the replaced task's timeout callback never runs. ready
     * may be null, which the tick hook treats as ready at once. ready is written before the task,
     * and the tick hook reads the task first, so once it sees a new task it also sees that task's
     * readiness check.
     */
    public static void requestDeferredClientTask(BooleanSupplier ready, Runnable action, Runnable timeout) {
        pendingReady = ready;
        pendingClientTask = action;
        pendingTimeout = timeout;
        pendingTicksLeft = DEFERRED_TIMEOUT_TICKS;
    }

    /**
     * Sends a chat line to the local player; with no player the message is dropped. Deferred
     * callbacks use it because they run from the tick hook and have no command source to reply
     * through.
     */
    private static void clientChat(String msg) {
        net.minecraft.client.player.LocalPlayer p = net.minecraft.client.Minecraft.getInstance().player;
        if (p != null) p.displayClientMessage(net.minecraft.network.chat.Component.literal(msg), false);
    }

    /**
     * Runs after every client tick. It advances TextRaster, then handles the pending scene, then
     * the pending task; the two slots are independent and both can fire in the same tick.
     */
    private static void onClientTickPost(net.neoforged.neoforge.client.event.ClientTickEvent.Post evt) {
        TextRaster.tick();
        // Read once into a local so the check and the open use the same id even if a command
        // writes a new one meanwhile.
        String sid = pendingSceneOpen;
        // The scene is opened only once the chat screen has been closed
        if (sid != null && !(net.minecraft.client.Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.ChatScreen)) {
            // Cleared before opening, so a scene whose open throws is logged once and not retried
            // on every following tick.
            pendingSceneOpen = null;
            try { PerfSceneOpener.open(sid); }
            catch (Throwable t) { LoggerFactory.getLogger("Manta-Bootstrap").error("[Manta] perf scene open failed: {}", t.toString()); }
        }
        // Snapshot of the slot; when it is null nothing is pending and neither the ready check nor
        // the budget is touched.
        Runnable task = pendingClientTask;
        if (task != null) {
            BooleanSupplier ready = pendingReady;
            boolean ok;
            // A null check counts as ready. A check that throws counts as not ready, so it uses up
            // budget instead of breaking the tick.
            try { ok = ready == null || ready.getAsBoolean(); } catch (Throwable t) { ok = false; }
            if (ok) {
                // All three slots are cleared before the task runs, so a task that itself calls
                // requestDeferredClientTask keeps that new request instead of having it wiped
                // afterwards. Exceptions from the task are logged and stay out of the tick loop.
                pendingClientTask = null; pendingReady = null; pendingTimeout = null;
                try { task.run(); } catch (Throwable t) {
                    LoggerFactory.getLogger("Manta-Bootstrap").error("[Manta] deferred client task failed: {}", t.toString());
                }
            } else if (--pendingTicksLeft <= 0) {
                // Not ready in time: drop the task and run its timeout callback
                Runnable to = pendingTimeout;
                // Slots are cleared before the timeout callback runs, for the same reason as
                // above; its exceptions are dropped. Traced from a fresh budget of 600: after 600
                // not-ready ticks the counter reaches 0 and this branch fires, while one ready
                // tick before that runs the task instead.
                pendingClientTask = null; pendingReady = null; pendingTimeout = null;
                if (to != null) { try { to.run(); } catch (Throwable t) { /* ignore */ } }
            }
        }
    }

    /**
     * MantaAuth.requireAuthorizedCaller runs before the id is recorded, so if it throws nothing is
     * added to ResourceAccess.
     */
    public static void registerMod(String id) {
        MantaAuth.requireAuthorizedCaller();
        ResourceAccess.register(id);
    }

    /**
     * Same guard as registerMod, but the id goes to WikiRegistry.
     */
    public static void registerWikiMod(String id) {
        MantaAuth.requireAuthorizedCaller();
        WikiRegistry.register(id);
    }

    private static void onAddReloadListener(AddReloadListenerEvent evt) {}

    /**
     * Client reload hook. The built-in "manta" wiki is registered each time this event fires,
     * ahead of the listeners. Each lambda and method reference is cast to
     * ResourceManagerReloadListener so that interface is the one registered. Besides reloading
     * resources, wikis and icons, each resource reload advances GenerationCounter and clears
     * TextRaster and InstanceRegistry.
     */
    private static void onRegisterClientReload(RegisterClientReloadListenersEvent evt) {
        WikiRegistry.register("manta");
        evt.registerReloadListener((ResourceManagerReloadListener) ResourceAccess::onReload);
        evt.registerReloadListener((ResourceManagerReloadListener) WikiRegistry::onReload);
        evt.registerReloadListener((ResourceManagerReloadListener) IconCatalog::onReload);
        evt.registerReloadListener((ResourceManagerReloadListener) rm -> GenerationCounter.next());
        evt.registerReloadListener((ResourceManagerReloadListener) rm -> TextRaster.reset());
        evt.registerReloadListener((ResourceManagerReloadListener) rm -> InstanceRegistry.clear());
    }

    private static void onRegisterCommands(RegisterCommandsEvent evt) {
        // Acted on only in a physical client, where the integrated server's dispatcher gets the
        // same /manta tree that client commands get.
        if (FMLEnvironment.dist.isClient()) registerReloadCommand(evt.getDispatcher());
    }

    /**
     * Client commands get the main tree and the font tree. Both register a "manta" literal, and
     * Brigadier merges literals of the same name, so /manta font sits beside the other
     * subcommands.
     */
    private static void onRegisterClientCommands(RegisterClientCommandsEvent evt) {
        registerReloadCommand(evt.getDispatcher());
        MantaBootstrap.registerFontCommand(evt.getDispatcher());
    }

    private static void onAddPackFinders(AddPackFindersEvent evt) {
        // Pack finding is handed to SystemFontPack unchanged.
        SystemFontPack.onAddPackFinders(evt);
    }

    /**
     * Builds /manta font with status, on, off, oversample and raster on|off.
     */
    private static void registerFontCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("font");

        // With no UI font it reports vanilla plus whether the system font setting is on; otherwise
        // it shows the face, the bold face (or double-draw when there is none), the oversample
        // factor and TextRaster's description.
        root.then(Commands.literal("status").executes(ctx -> {
            ResourceLocation f = MantaFont.uiFont();
            ResourceLocation bold = MantaFont.uiBoldFont();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    f == null
                            ? "[Manta] font: vanilla (system font " + (FontConfig.isEnabled() ? "on, no face found" : "off") + ")"
                            : "[Manta] font: " + f + ", bold: " + (bold == null ? "double-draw" : bold.toString())
                            + ", oversample " + FontConfig.getOversample() + ", " + TextRaster.describe()), false);
            return 1;
        }));

        root.then(Commands.literal("on").executes(ctx -> setSystemFont(ctx.getSource(), true)));
        root.then(Commands.literal("off").executes(ctx -> setSystemFont(ctx.getSource(), false)));

        // Brigadier rejects values outside 1.0 to 4.0 before the handler runs. The reply reads
        // getOversample after the set, so it shows the stored value.
        root.then(Commands.literal("oversample")
                .then(Commands.argument("n", FloatArgumentType.floatArg(1.0f, 4.0f))
                        .executes(ctx -> {
                            float n = FloatArgumentType.getFloat(ctx, "n");
                            FontConfig.setOversample(n);
                            Minecraft mc = Minecraft.getInstance();
                            // The resource reload is queued on the client thread with mc.execute
                            // instead of running inside the command handler; the reply goes out
                            // before it completes.
                            mc.execute(mc::reloadResourcePacks);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "[Manta] font oversample " + FontConfig.getOversample() + " -- reloading resources"), false);
                            return 1;
                        })));

        // raster is added twice with one child each; Brigadier merges them into one raster node
        // that has both on and off children.
        root.then(Commands.literal("raster").then(Commands.literal("on").executes(ctx -> setRaster(ctx.getSource(), true))));
        root.then(Commands.literal("raster").then(Commands.literal("off").executes(ctx -> setRaster(ctx.getSource(), false))));

        dispatcher.register(Commands.literal("manta").then(root));
    }

    /**
     * Flips the raster flag and resets TextRaster right away; unlike setSystemFont and oversample,
     * this path starts no resource reload.
     */
    private static int setRaster(CommandSourceStack source, boolean on) {
        FontConfig.setRaster(on);
        TextRaster.reset();
        source.sendSuccess(() -> Component.literal("[Manta] text raster " + (on ? "on" : "off")), false);
        return 1;
    }

    /**
     * Stores the system font flag, then queues a full resource pack reload on the client thread;
     * the reply is sent before that reload finishes.
     */
    private static int setSystemFont(CommandSourceStack source, boolean on) {
        FontConfig.setEnabled(on);
        Minecraft mc = Minecraft.getInstance();
        mc.execute(mc::reloadResourcePacks);
        source.sendSuccess(() -> Component.literal(
                "[Manta] system font " + (on ? "on" : "off") + " -- reloading resources"), false);
        return 1;
    }

    /**
     * Puts the lab command from LayoutEngine under /manta6; registerReloadCommand calls this only
     * in a physical client.
     */
    private static void registerManta6(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("manta6")
                        .then(LayoutEngine.buildLabCommand())
        );
    }

    /**
     * Builds the main /manta tree: reload and reload resources, validate and validate layout,
     * info, dirty, studio, golden, inspect, debug and video. It then registers that tree and the
     * /mcss alias. Handlers that answer with sendFailure return 0 as the Brigadier result.
     */
    private static void registerReloadCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> reload = Commands.literal("reload")
                        .executes(ctx -> {
                            try {
                                // A null manager means no resources are available yet, and the
                                // command stops before changing anything.
                                ResourceManager rm = ResourceAccess.manager();
                                if (rm == null) {
                                    ctx.getSource().sendFailure(Component.literal("ResourceManager not yet initialized"));
                                    return 0;
                                }
                                // Stylesheets and wikis reload from the manager. Then
                                // completeNewAnimationsFor2(500) runs, the layout cache is cleared
                                // and dynamic transitions are reset. The counts in the reply are
                                // read after the load, so they show the reloaded state.
                                ResourceAccess.load(rm);
                                WikiRegistry.load(rm);
                                AnimatedNode.completeNewAnimationsFor2(500);
                                LayoutCache.clearCache();
                                DynamicTransitions.reset();
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal(
                                                "[Manta] Reloaded " + ResourceAccess.stylesheets().size()
                                                        + " stylesheet(s), " + WikiRegistry.all().size()
                                                        + " wiki(s), and cleared V3 cache"
                                        ),
                                        false
                                );
                                return 1;
                            } catch (Exception ex) {
                                ctx.getSource().sendFailure(
                                        Component.literal("[Manta] Reload failed: " + ex.getMessage())
                                );
                                return 0;
                            }
                        });
        // validate walks the stylesheet manifest of every registered mod and counts an error for a
        // missing manifest, for an entry whose CSS resolves empty, and for a CSS parse exception.
        // Each entry adds one detail line.
        LiteralArgumentBuilder<CommandSourceStack> parent = Commands.literal("manta")
                .then(Commands.literal("validate")
                        .executes(ctx -> {
                            ResourceManager rm = ResourceAccess.manager();
                            if (rm == null) {
                                ctx.getSource().sendFailure(Component.literal("ResourceManager not yet initialized"));
                                return 0;
                            }

                            int totalRules = 0;
                            int errors = 0;
                            StringBuilder detail = new StringBuilder();
                            for (String mod : ResourceAccess.mods()) {
                                StylesheetManifest manifest = ExternalCssLoader.loadManifest(rm, mod);
                                if (manifest == null) {
                                    detail.append("  [").append(mod).append("] no manifest\n");
                                    errors++;
                                    continue;
                                }
                                for (String path : manifest.entries()) {
                                    String css = ExternalCssLoader.resolve(mod, path);
                                    // An empty string from resolve is treated as a missing file.
                                    if (css.isEmpty()) {
                                        detail.append("  [").append(mod).append("] MISSING: ").append(path).append("\n");
                                        errors++;
                                        continue;
                                    }
                                    try {
                                        StyleRuleSet rs = StyleParser.parse(css);
                                        // A stylesheet's rule count is the sum of its three rule
                                        // lists; for example, 3 primary, 1 secondary and 0
                                        // tertiary rules print as "OK path (4 rules)" and add 4 to
                                        // the total.
                                        int ruleCount = rs.primaryRules().size() + rs.secondaryRules().size() + rs.tertiaryRules().size();
                                        totalRules += ruleCount;
                                        detail.append("  [").append(mod).append("] OK ").append(path)
                                                .append(" (").append(ruleCount).append(" rules)\n");
                                    } catch (Exception ex) {
                                        detail.append("  [").append(mod).append("] PARSE ERROR ").append(path)
                                                .append(": ").append(ex.getMessage()).append("\n");
                                        errors++;
                                    }
                                }
                            }
                            // Copied into final locals because the reply lambdas can capture only
                            // effectively final values.
                            final int rules = totalRules;
                            final int errs = errors;
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("[Manta] Validation: " + rules + " rules total, " + errs + " errors"),
                                    false);
                            // Detail lines were joined with newlines; each is sent as its own chat
                            // line, and empty pieces are skipped.
                            for (String line : detail.toString().split("\n")) {
                                if (!line.isEmpty())
                                    ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                            }
                            // The result is 1 only when no error was counted, so scripts can tell
                            // a clean run from a failing one.
                            return errs == 0 ? 1 : 0;
                        })
                        .then(Commands.literal("layout")
                                .then(Commands.argument("resource", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // Accepts ns:path or a bare path. The namespace
                                            // defaults to manta, and the path gets a .json suffix
                                            // and a layouts/ prefix when either is missing. For
                                            // example, "shop" becomes manta:layouts/shop.json,
                                            // while "mymod:layouts/a.json" is kept as given. A
                                            // colon at index 0 is not a separator, because the
                                            // check needs colon > 0.
                                            String raw = StringArgumentType.getString(ctx, "resource").trim();
                                            String ns = "manta";
                                            String path = raw;
                                            int colon = raw.indexOf(':');
                                            if (colon > 0) {
                                                ns = raw.substring(0, colon);
                                                path = raw.substring(colon + 1);
                                            }
                                            if (!path.endsWith(".json")) path = path + ".json";
                                            if (!path.startsWith("layouts/")) path = "layouts/" + path;

                                            String json = JsonLayoutPlainScreen.loadModResourceJson(ns, path);
                                            // A null or empty load is reported as resource not
                                            // found.
                                            if (json == null || json.isEmpty()) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("[Manta] resource not found: " + ns + ":" + path));
                                                return 0;
                                            }
                                            JsonObject layout;
                                            try {
                                                // JSON that parses but is not an object, such as an
                                                // array, also fails here, because getAsJsonObject
                                                // throws; it is reported as a parse error.
                                                layout = JsonParser.parseString(json).getAsJsonObject();
                                            } catch (Throwable t) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("[Manta] JSON parse error: " + t.getMessage()));
                                                return 0;
                                            }
                                            String origin = ns + ":" + path;
                                            // Validates in strict core mode with the resource id
                                            // as origin; the icon set is added only when
                                            // IconCatalog is enabled.
                                            ValidationContext vctx = ValidationContext.coreStrict(origin);
                                            if (IconCatalog.isEnabled()) vctx = vctx.withIcons(IconCatalog.icons());
                                            java.util.List<LayoutValidator.Issue> issues =
                                                    LayoutValidator.validateAll(layout, vctx);
                                            if (issues.isEmpty()) {
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal("[Manta] layout OK (strict, 0 issues): " + origin),
                                                        false);
                                                return 1;
                                            }
                                            // At most 10 issues are listed. On the 11th, shown is
                                            // already 10, so the remainder is appended and the
                                            // loop stops; 13 issues print 10 lines and "... +3
                                            // more".
                                            StringBuilder sb = new StringBuilder();
                                            int shown = 0;
                                            sb.append("[Manta] layout ").append(origin)
                                                    .append(" — ").append(issues.size()).append(" issue(s):");
                                            for (LayoutValidator.Issue i : issues) {
                                                if (shown++ >= 10) {
                                                    sb.append("\n  ... +").append(issues.size() - 10).append(" more");
                                                    break;
                                                }
                                                sb.append("\n  ").append(i.format());
                                            }
                                            // Fixes are suggested from the same issues and listed
                                            // up to 5 in the same way. The whole report goes out
                                            // as one failure message, so any issue at all makes
                                            // the command return 0.
                                            java.util.List<JsonPatchFixer.Fix> fixes =
                                                    JsonPatchFixer.suggestFixes(layout, issues);
                                            if (!fixes.isEmpty()) {
                                                sb.append("\n  --- autofix (適用しても描画は変わらない) ---");
                                                int fshown = 0;
                                                for (JsonPatchFixer.Fix f : fixes) {
                                                    if (fshown++ >= 5) {
                                                        sb.append("\n  ... +").append(fixes.size() - 5).append(" more");
                                                        break;
                                                    }
                                                    sb.append("\n  ").append(f.getOp()).append(' ')
                                                            .append(f.getPath()).append(" — ").append(f.getReason());
                                                }
                                            }
                                            ctx.getSource().sendFailure(Component.literal(sb.toString()));
                                            return 0;
                                        }))))
                .then(Commands.literal("info")
                        .executes(ctx -> {
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("[Manta v" + Manta.VERSION + "] mods: " + String.join(", ", ResourceAccess.mods())),
                                    false
                            );
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Loaded stylesheets: " + ResourceAccess.stylesheets().size() + ", wikis: " + WikiRegistry.all().size()),
                                    false
                            );
                            Map<String, Integer> loads = ExternalCssLoader.loadCounts();
                            // An empty load map gets a single "(none yet)" line instead of a
                            // header with no entries.
                            if (loads.isEmpty()) {
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal("External CSS file loads: (none yet)"), false);
                            } else {
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal("External CSS file loads (" + loads.size() + "):"), false);
                                for (java.util.Map.Entry<String, Integer> e : loads.entrySet()) {
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("  " + e.getKey() + " x" + e.getValue()), false);
                                }
                            }
                            return 1;
                        }));

        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> dirty =
                Commands.literal("dirty");
        // Reports dirty-tracking and binding-cache figures for the open screen, which must be one
        // of the two JsonLayout screen types.
        dirty.then(Commands.literal("status").executes(ctx -> {
            net.minecraft.client.gui.screens.Screen scr = Minecraft.getInstance().screen;
            DirtyTracker2 tracker2 = null;
            com.ixleria.internal.BindingCache bcache = null;
            // Only the two JsonLayout screen types expose the tracker and cache; any other screen
            // leaves both null.
            if (scr instanceof JsonLayoutPlainScreen p) { tracker2 = p.subtreeDirtyTracker(); bcache = p.bindingCache(); }
            else if (scr instanceof JsonLayoutScreen s) { tracker2 = s.subtreeDirtyTracker(); bcache = s.bindingCache(); }
            // With no JsonLayout screen open, it falls back to the figures LayoutRuntime kept from
            // the last closed screen, and prints a hint only when there are none.
            if (tracker2 == null) {
                LayoutRuntime.ClosedScreenStats closed = LayoutRuntime.getLastClosed();
                if (closed != null) {
                    ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                            "[Manta] dirty (closed %s): frames=%d, nodes-tracked=%d, node-stable=%d/%d (%.1f%%), cache=%d, hits=%d/%d (%.1f%%)",
                            closed.label(), closed.totalFrames(), closed.trackedNodes(),
                            closed.stableNodeFrames(), closed.totalNodeFrames(), closed.stableRatioPct(),
                            closed.cacheSize(), closed.cacheHits(), closed.cacheHits() + closed.cacheMisses(),
                            closed.hitRatioPct())), false);
                    return 1;
                }
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "[Manta] dirty: no JsonLayout screen open (yet) — open a Manta screen once, close it, then re-run"), false);
                return 1;
            }
            // node-stable shows stable node-frames over all node-frames, and the percent is
            // getStableRatio times 100, so a ratio of 0.75 prints as 75.0%. hits=a/b is hits over
            // hits plus misses. With no binding cache, all cache figures print as zero.
            long total = tracker2.getTotalFrames();
            long nodeAll = tracker2.getTotalNodeFrames();
            long nodeHit = tracker2.getStableNodeFrames();
            int nodeSize = tracker2.getCachedNodeCount();
            double nodeHitPct = tracker2.getStableRatio() * 100.0;
            long bHits = bcache == null ? 0 : bcache.hits();
            long bMiss = bcache == null ? 0 : bcache.misses();
            int bSize = bcache == null ? 0 : bcache.size();
            double bRatio = bcache == null ? 0.0 : bcache.hitRatio() * 100.0;
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    "[Manta] dirty (Phase 4-c): frames=%d, nodes-tracked=%d, node-stable=%d/%d (%.1f%%), cache=%d, hits=%d/%d (%.1f%%)",
                    total, nodeSize, nodeHit, nodeAll, nodeHitPct, bSize, bHits, bHits + bMiss, bRatio)), false);
            return 1;
        }));
        parent.then(dirty);

        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> studio =
                Commands.literal("studio");
        // Prints a one-line summary of the open JsonLayout screen: compiled node count, strict
        // validation issue count and the latest animation stats.
        studio.executes(ctx -> {
            net.minecraft.client.gui.screens.Screen scr = Minecraft.getInstance().screen;
            String screenName = scr == null ? "(none)" : scr.getClass().getSimpleName();
            JsonObject layout = null;
            if (scr instanceof JsonLayoutPlainScreen p) layout = JsonLayoutPlainScreen.layoutOf(p);
            else if (scr instanceof JsonLayoutScreen s) layout = JsonLayoutScreen.layoutOf(s);
            if (layout == null) {
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "[Manta Studio] no JsonLayout screen open (" + screenName + ")"), false);
                return 1;
            }
            LayoutCache.CacheEntry ce = LayoutCache.getEntry(layout);
            // nodes prints -1 when the layout has no cache entry or its entry has no render graph.
            int irNodes = (ce != null && ce.getRenderGraph() != null) ? ce.getRenderGraph().nodeCount : -1;
            // Here the origin is the screen's class name, not a resource id, so issue text names
            // the screen.
            ValidationContext vctx = ValidationContext.coreStrict(screenName);
            if (IconCatalog.isEnabled()) vctx = vctx.withIcons(IconCatalog.icons());
            java.util.List<LayoutValidator.Issue> issues = LayoutValidator.validateAll(layout, vctx);
            int iss = issues.size();
            // Animation figures come from AnimationStats' last recorded values, not from this
            // screen alone.
            boolean settled = AnimationStats.isSettled();
            int anims = AnimationStats.getLastAnims();
            int trans = AnimationStats.getLastTransitions();
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    "[Manta Studio] screen=%s nodes=%d validation=%d motion{settled=%b anims=%d trans=%d}",
                    screenName, irNodes, iss, settled, anims, trans)), false);
            // Only the first three issues are echoed; the validation count above gives the total.
            for (int i = 0; i < Math.min(3, issues.size()); i++) {
                String line = "  - " + issues.get(i).format();
                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
            }
            return 1;
        });
        parent.then(studio);

        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> golden =
                Commands.literal("golden");
        // golden <tag> captures at once. matrix, approve and check wait for the named scene
        // through the single deferred-task slot, so starting one replaces any request still
        // pending, without its timeout message.
        golden.then(Commands.argument("tag", StringArgumentType.word()).executes(ctx -> {
            // A null path means there was no screen to capture.
            java.nio.file.Path out = GoldenCapture.capture(StringArgumentType.getString(ctx, "tag"));
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] golden capture: " + (out == null ? "(no screen)" : out.toString())), false);
            return 1;
        }));
        golden.then(Commands.literal("matrix")
                .then(Commands.argument("scene", StringArgumentType.word()).executes(ctx -> {
                    final String scene = StringArgumentType.getString(ctx, "scene");
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "[Manta] golden matrix scheduled — open '" + scene + "' within 30s (scale 1-4 を連続 capture)"), false);
                    // Ready once GoldenCapture reports the scene open; then the scene is captured
                    // at scales 1, 2, 3 and 4, and the player gets the list of written files.
                    // After 600 not-ready ticks the timeout message is sent instead.
                    requestDeferredClientTask(
                            () -> GoldenCapture.isSceneOpen(scene),
                            () -> {
                                java.util.List<java.nio.file.Path> out = GoldenCapture.captureMatrix(scene, 1, 2, 3, 4);
                                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                                if (mc.player != null) mc.player.displayClientMessage(
                                        net.minecraft.network.chat.Component.literal(
                                                "[Manta] golden matrix '" + scene + "': " + out.size() + " cell -> " + out), false);
                            },
                            () -> {
                                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                                if (mc.player != null) mc.player.displayClientMessage(
                                        net.minecraft.network.chat.Component.literal(
                                                "[Manta] golden matrix '" + scene + "' timed out (screen not opened)"), false);
                            });
                    return 1;
                })));
        golden.then(Commands.literal("approve")
                .then(Commands.argument("scene", StringArgumentType.word()).executes(ctx -> {
                    final String scene = StringArgumentType.getString(ctx, "scene");
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "[Manta] golden approve scheduled — open '" + scene + "' within 30s to capture"), false);
                    requestDeferredClientTask(
                            () -> GoldenCapture.isSceneOpen(scene),
                            () -> {
                                // A null path from approve means the capture failed; details are
                                // left to the log.
                                java.nio.file.Path p = GoldenCapture.approve(scene);
                                clientChat(p != null ? "[Manta] golden approved '" + scene + "': " + p
                                                     : "[Manta] golden approve failed (see latest.log)");
                            },
                            () -> clientChat("[Manta] golden approve '" + scene
                                    + "' timed out — target screen was not opened (nothing captured)"));
                    return 1;
                })));
        golden.then(Commands.literal("check")
                .then(Commands.argument("scene", StringArgumentType.word()).executes(ctx -> {
                    final String scene = StringArgumentType.getString(ctx, "scene");
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "[Manta] golden check scheduled — open '" + scene + "' within 30s to capture"), false);
                    requestDeferredClientTask(
                            () -> GoldenCapture.isSceneOpen(scene),
                            () -> {
                                // A null result means the capture failed. A negative similarity
                                // signals that no approved baseline exists, and the user is told
                                // how to create one.
                                GoldenCapture.Result r = GoldenCapture.check(scene);
                                if (r == null) { clientChat("[Manta] golden check failed (see latest.log)"); return; }
                                if (r.similarity() < 0.0) {
                                    clientChat("[Manta] no approved baseline for '" + scene + "' — run /manta golden approve " + scene);
                                    return;
                                }
                                StringBuilder msg = new StringBuilder();
                                // PASS or FAIL comes from r.passed. The threshold figures in these
                                // messages (0.999, 0.995, 1.0) are literals here, not read from r.
                                msg.append("[Manta] golden check '").append(scene).append("': ")
                                   .append(r.passed() ? "PASS" : "FAIL")
                                   .append(String.format(" (similarity=%.4f, threshold=%.3f",
                                            r.similarity(), 0.999));
                                if (!r.dimensionsMatch()) msg.append(", DIMENSION MISMATCH");
                                msg.append(")");
                                clientChat(msg.toString());
                                // The SSIM line appears only when ssim is non-negative; the
                                // wrong-target and diff lines appear only when those values are
                                // non-null.
                                if (r.ssim() >= 0.0) {
                                    clientChat(String.format("[Manta]   SSIM=%.4f (>=%.3f) / edge max=%.2fpx (<=%.2f) / AA delta=%.4f",
                                            r.ssim(), 0.995,
                                            r.edgeMaxPx(), 1.0, r.aaDelta()));
                                }
                                if (r.wrongTarget() != null) {
                                    clientChat("[Manta] WRONG TARGET — " + r.wrongTarget()
                                            + " (comparison is meaningless; re-approve if intended)");
                                }
                                if (r.diff() != null) {
                                    clientChat("[Manta] diff: " + r.diff());
                                }
                            },
                            () -> clientChat("[Manta] golden check '" + scene + "' timed out — target screen was not opened"));
                    return 1;
                })));
        parent.then(golden);

        // Dumps the cached render and event graphs of the open JsonLayout screen to a text file;
        // it compiles nothing itself. Messages go through say, which drops them when there is no
        // player.
        parent.then(Commands.literal("inspect").executes(ctx -> {
            var mc = Minecraft.getInstance();
            var scr = mc.screen;
            java.util.function.Consumer<String> say = m -> {
                if (mc.player != null) mc.player.displayClientMessage(Component.literal(m), false);
            };
            if (scr == null) { say.accept("[Manta] no screen open"); return 0; }

            JsonObject layout;
            String screenName;
            // Only the two JsonLayout screen types are accepted; anything else is named in the
            // reply and the command returns 0.
            if (scr instanceof JsonLayoutPlainScreen plain) {
                layout = JsonLayoutPlainScreen.layoutOf(plain);
                screenName = scr.getClass().getSimpleName();
            } else if (scr instanceof JsonLayoutScreen js) {
                layout = JsonLayoutScreen.layoutOf(js);
                screenName = scr.getClass().getSimpleName();
            } else {
                say.accept("[Manta] not a JsonLayout screen: " + scr.getClass().getSimpleName());
                return 0;
            }
            if (layout == null) { say.accept("[Manta] layout not initialized"); return 0; }

            // A null cache entry is reported as a failed compile.
            LayoutCache.CacheEntry entry = LayoutCache.getEntry(layout);
            if (entry == null) { say.accept("[Manta] compile failed"); return 0; }
            StringBuilder sb = new StringBuilder();
            sb.append("# V3 graph dump for ").append(screenName).append("\n\n");
            sb.append(com.ixleria.internal.GraphDumper.dump(entry.getRenderGraph()));
            sb.append('\n');
            sb.append(com.ixleria.internal.GraphDumper.dump(entry.getEventGraph()));

            // Output goes to gameDirectory/manta-inspect/<lowercased screen class>.txt.
            // Files.writeString with no options creates or truncates, so a second dump of the same
            // screen class replaces the first.
            java.nio.file.Path out = java.nio.file.Paths.get(
                mc.gameDirectory.getPath(), "manta-inspect", screenName.toLowerCase() + ".txt");
            try {
                java.nio.file.Files.createDirectories(out.getParent());
                java.nio.file.Files.writeString(out, sb.toString());
                say.accept("[Manta] dumped to " + out);
                return 1;
            } catch (Throwable t) {
                say.accept("[Manta] write failed: " + t.toString());
                return 0;
            }
        }));

        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> debug =
                Commands.literal("debug");
        // Each overlay subcommand flips one DebugFlags field and echoes its new value.
        debug.then(Commands.literal("bounds").executes(ctx -> {
            DebugFlags.SHOW_BOUNDS = !DebugFlags.SHOW_BOUNDS;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug bounds: " + DebugFlags.SHOW_BOUNDS), false);
            return 1;
        }));
        debug.then(Commands.literal("event").executes(ctx -> {
            DebugFlags.SHOW_EVENT_BOUNDS = !DebugFlags.SHOW_EVENT_BOUNDS;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug event: " + DebugFlags.SHOW_EVENT_BOUNDS), false);
            return 1;
        }));
        debug.then(Commands.literal("labels").executes(ctx -> {
            DebugFlags.SHOW_CLASS_LABELS = !DebugFlags.SHOW_CLASS_LABELS;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug labels: " + DebugFlags.SHOW_CLASS_LABELS), false);
            return 1;
        }));
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> perf =
                Commands.literal("perf");
        // Bare perf toggles the stats overlay. Turning it on also resets the counters, so a later
        // dump covers only frames since then; turning it off keeps the data.
        perf.executes(ctx -> {
            boolean next = !DebugFlags.SHOW_PERF_STATS;
            DebugFlags.SHOW_PERF_STATS = next;
            if (next) PerfCounters.reset();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug perf: " + next), false);
            return 1;
        });
        perf.then(Commands.literal("dump").executes(ctx -> {
            PerfSnapshot snap = PerfCounters.snapshot();
            // A snapshot with zero frames is refused, since there is nothing to write.
            if (snap.frameCount() == 0) {
                ctx.getSource().sendFailure(Component.literal(
                        "[Manta] no perf data — run /manta debug perf and render some frames first"));
                return 0;
            }
            try {
                // Any exception from writing the dump becomes a failure reply instead of escaping
                // the command.
                java.nio.file.Path out = PerfDumpWriter.write(snap);
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "[Manta] perf dump (" + snap.frameCount() + " frames): " + out), false);
                return 1;
            } catch (Exception e) {
                ctx.getSource().sendFailure(Component.literal(
                        "[Manta] perf dump failed: " + e.getMessage()));
                return 0;
            }
        }));
        debug.then(perf);
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> cef =
                Commands.literal("cef");
        cef.then(Commands.literal("partial")
                .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                    // Sets the partial-upload switch on ChromeBrowserSurface and resets
                    // VideoNodeStats; the surface count is read only for the message.
                    boolean on = BoolArgumentType.getBool(ctx, "on");
                    com.ixleria.internal.ChromeBrowserSurface.PARTIAL_UPLOAD = on;
                    int n = CefSurfaceStats.surfaceCount();
                    com.ixleria.internal.VideoNodeStats.reset();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "[Manta] cef partial upload: " + on + " (counters reset on " + n + " surface(s))"), false);
                    return 1;
                })));
        cef.then(Commands.literal("stats").executes(ctx -> {
            long[] c = CefSurfaceStats.snapshot();
            // ratio is uploaded bytes over full-equivalent bytes (c[2] / c[1]), and 0 when c[1] is
            // 0; 250 uploaded of 1000 full-equivalent prints 0.250. Indices 0 to 8 of the snapshot
            // map to the labels in the format string.
            double ratio = c[1] > 0 ? (double) c[2] / (double) c[1] : 0.0;
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    "[Manta] cef paint=%d uploaded=%d full-equiv=%d ratio=%.3f fullUploads=%d | native paint=%d copy=%d jni=%d dirty=%d rects=%d",
                    c[0], c[2], c[1], ratio, c[3], c[4], c[5], c[6], c[7], c[8])), false);
            // Each counter is printed beside the SKIP_LABELS entry with the same index, so
            // SKIP_LABELS needs at least as many entries as counters returns. The line ends with
            // whether the native library is loaded.
            long[] vn = com.ixleria.internal.VideoNodeStats.counters();
            StringBuilder sb = new StringBuilder("[Manta] videoNode");
            for (int i = 0; i < vn.length; i++) sb.append(' ').append(com.ixleria.internal.VideoNodeStats.SKIP_LABELS[i]).append('=').append(vn[i]);
            sb.append("  nativeLoaded=").append(ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.isNativeLoaded());
            String vline = sb.toString();
            ctx.getSource().sendSuccess(() -> Component.literal(vline), false);
            // An empty session list prints as "(none)".
            String sess = CefSurfaceStats.sessionNames();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] sessions=" + (sess.isEmpty() ? "(none)" : sess)), false);
            // Per video, the ratio is v[2] / v[1] (0 when v[1] is 0), and B/paint is the integer
            // quotient v[2] / v[0] (0 with no paints); 10000 bytes over 4 paints prints 2500.
            for (var e : CefSurfaceStats.videoStats().entrySet()) {
                long[] v = e.getValue();
                double vr = v[1] > 0 ? (double) v[2] / (double) v[1] : 0.0;
                long bpp = v[0] > 0 ? v[2] / v[0] : 0L;
                String line = String.format(
                        "[Manta] video %s paint=%d upload=%d B/paint=%d ratio=%.3f full=%d",
                        e.getKey(), v[0], v[2], bpp, vr, v[3]);
                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
            }
            return 1;
        }));
        // Resets VideoNodeStats and reports the current surface count.
        cef.then(Commands.literal("reset").executes(ctx -> {
            int n = CefSurfaceStats.surfaceCount();
            com.ixleria.internal.VideoNodeStats.reset();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] cef counters reset (" + n + " surface(s), videoNode 内訳も 0)"), false);
            return 1;
        }));
        debug.then(cef);
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> sceneCmd =
                Commands.literal("scene");
        // Unknown ids are rejected with the list from PerfSceneRegistry.SCENE_IDS. Known ids are
        // only queued, and the tick hook opens the scene once the chat screen is gone.
        sceneCmd.then(Commands.argument("id", StringArgumentType.word()).executes(ctx -> {
            String id = StringArgumentType.getString(ctx, "id");
            if (!PerfSceneRegistry.isKnown(id)) {
                ctx.getSource().sendFailure(Component.literal(
                        "[Manta] unknown scene: " + id + " (available: "
                                + String.join(", ", PerfSceneRegistry.SCENE_IDS) + ")"));
                return 0;
            }
            requestDeferredSceneOpen(id);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] opening perf scene: " + id), false);
            return 1;
        }));
        debug.then(sceneCmd);
        // Waits until any screen is open, then checks the current screen again when the task runs,
        // since readiness says nothing about its type. It must be a JsonLayout screen with a
        // compiled event graph.
        debug.then(Commands.literal("hitmap").executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] hitmap scheduled — open the target screen within 30s to dump"), false);
            requestDeferredClientTask(
                    GoldenCapture::isAnyScreenOpen,
                    () -> {
                        var mc = Minecraft.getInstance();
                        var scr = mc.screen;
                        // The screen is read fresh here, because it may have changed between the
                        // readiness check and this run.
                        if (scr == null) { clientChat("[Manta] no screen open"); return; }
                        JsonObject layout;
                        if (scr instanceof JsonLayoutPlainScreen plain) {
                            layout = JsonLayoutPlainScreen.layoutOf(plain);
                        } else if (scr instanceof JsonLayoutScreen js) {
                            layout = JsonLayoutScreen.layoutOf(js);
                        } else {
                            clientChat("[Manta] not a JsonLayout screen: " + scr.getClass().getSimpleName());
                            return;
                        }
                        if (layout == null) { clientChat("[Manta] layout not initialized"); return; }
                        LayoutCache.CacheEntry ce = LayoutCache.getEntry(layout);
                        // A missing cache entry or a missing event graph is treated the same way,
                        // as a failed compile.
                        if (ce == null || ce.getEventGraph() == null) { clientChat("[Manta] compile failed"); return; }
                        // The exported JSON gets a screen field and is written pretty-printed as
                        // UTF-8 to manta-inspect/hitmap-<lowercased class>.json, replacing any
                        // earlier dump. Its clickableCount is echoed.
                        JsonObject out = HitmapExporter.export(ce.getEventGraph());
                        out.addProperty("screen", scr.getClass().getSimpleName());
                        java.nio.file.Path file = java.nio.file.Paths.get(
                                mc.gameDirectory.getPath(), "manta-inspect",
                                "hitmap-" + scr.getClass().getSimpleName().toLowerCase() + ".json");
                        try {
                            java.nio.file.Files.createDirectories(file.getParent());
                            java.nio.file.Files.writeString(file,
                                    new GsonBuilder().setPrettyPrinting().create().toJson(out),
                                    StandardCharsets.UTF_8);
                            clientChat("[Manta] hitmap (" + out.get("clickableCount").getAsInt()
                                    + " clickable) -> " + file);
                        } catch (Throwable t) {
                            clientChat("[Manta] hitmap write failed: " + t);
                        }
                    },
                    () -> clientChat("[Manta] hitmap timed out — no Manta screen was opened"));
            return 1;
        }));
        debug.then(Commands.literal("parity").executes(ctx -> {
            boolean next = !DebugFlags.BINDING_PARITY_CHECK;
            DebugFlags.BINDING_PARITY_CHECK = next;
            // Enabling also calls BindingParityChecker.enable; disabling only clears the flag.
            if (next) BindingParityChecker.enable();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug parity (cache vs handler 突き合わせ): " + next
                    + (next ? " — perf dump の client.dirty.parity に出ます" : "")), false);
            return 1;
        }));
        debug.then(Commands.literal("nocache").executes(ctx -> {
            // Flips the binding-cache bypass flag and echoes its new value.
            DebugFlags.BYPASS_BINDING_CACHE = !DebugFlags.BYPASS_BINDING_CACHE;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug nocache (bypass cache): " + DebugFlags.BYPASS_BINDING_CACHE), false);
            return 1;
        }));
        debug.then(Commands.literal("verbose").executes(ctx -> {
            // The new value comes from AnimatedNode.DIAG_LOG alone and is written to all four
            // logging flags, so they match afterwards even if they differed before.
            boolean next = !AnimatedNode.DIAG_LOG;
            AnimatedNode.DIAG_LOG = next;
            LayoutCache.DIAG_LOG = next;
            JsonLayoutPlainScreen.DIAG_LOG_INIT = next;
            JsonLayoutScreen.DIAG_LOG_INIT = next;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] verbose logging: " + next + " (check latest.log for Manta-* markers)"), false);
            return 1;
        }));
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> clock =
                Commands.literal("clock");
        clock.then(Commands.literal("freeze").executes(ctx -> {
            // freezeAt is passed the clock's current reading, so the frozen time is the moment the
            // command ran.
            com.ixleria.internal.FrameClock.freezeAt(com.ixleria.internal.FrameClock.currentNanos());
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] clock FROZEN — animations hold still (/manta debug clock unfreeze で再開)"), false);
            return 1;
        }));
        clock.then(Commands.literal("unfreeze").executes(ctx -> {
            // Lifts the freeze set by freeze; bare clock below only reports which state is active.
            com.ixleria.internal.FrameClock.unfreeze();
            ctx.getSource().sendSuccess(() -> Component.literal("[Manta] clock unfrozen"), false);
            return 1;
        }));
        clock.executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] clock: " + (com.ixleria.internal.FrameClock.isFrozen() ? "FROZEN" : "live")), false);
            return 1;
        });
        debug.then(clock);
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> motion =
                Commands.literal("motion");
        // One subcommand per MotionLevel, named by the enum name lowercased with Locale.ROOT so
        // the names do not depend on the default locale. lvl is a new variable on each pass, so
        // each lambda sets its own level.
        for (com.ixleria.internal.MotionControl.MotionLevel lvl
                : com.ixleria.internal.MotionControl.MotionLevel.values()) {
            motion.then(Commands.literal(lvl.name().toLowerCase(java.util.Locale.ROOT)).executes(ctx -> {
                com.ixleria.internal.MotionControl.setLevel(lvl);
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "[Manta] reduced-motion: " + lvl), false);
                return 1;
            }));
        }
        // Bare motion prints the current level.
        motion.executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] reduced-motion: " + com.ixleria.internal.MotionControl.level + " (full|reduced|off)"), false);
            return 1;
        });
        debug.then(motion);
        // Clears every DebugFlags toggle the debug subcommands set, all four verbose-logging flags
        // and the clock freeze. It leaves the motion level and the cef partial-upload switch as
        // they are.
        debug.then(Commands.literal("off").executes(ctx -> {
            DebugFlags.SHOW_BOUNDS = false;
            DebugFlags.SHOW_EVENT_BOUNDS = false;
            DebugFlags.SHOW_CLASS_LABELS = false;
            DebugFlags.SHOW_PERF_STATS = false;
            DebugFlags.BYPASS_BINDING_CACHE = false;
            DebugFlags.BINDING_PARITY_CHECK = false;
            AnimatedNode.DIAG_LOG = false;
            LayoutCache.DIAG_LOG = false;
            JsonLayoutPlainScreen.DIAG_LOG_INIT = false;
            JsonLayoutScreen.DIAG_LOG_INIT = false;
            com.ixleria.internal.FrameClock.unfreeze();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] all debug overlays off"), false);
            return 1;
        }));
        parent.then(debug);
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> resources =
                Commands.literal("resources");
        // Completes animations, clears the layout cache and resets dynamic transitions before
        // starting the reload. When the returned future completes, it completes animations and
        // clears the cache again, then tells the player. The command returns 1 before the reload
        // finishes.
        resources.executes(ctx -> {
            Minecraft mc = Minecraft.getInstance();
            AnimatedNode.completeNewAnimationsFor2(500);
            LayoutCache.clearCache();
            DynamicTransitions.reset();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] reloading resource packs..."), false);
            mc.reloadResourcePacks().thenRun(() -> {
                AnimatedNode.completeNewAnimationsFor2(500);
                LayoutCache.clearCache();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal(
                            "[Manta] resource reload complete"), false);
                }
            });
            return 1;
        });
        // resources is attached under reload, giving /manta reload resources beside plain /manta
        // reload.
        reload.then(resources);
        parent.then(reload);
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> video =
                Commands.literal("video");
        video.then(Commands.literal("prewarm").executes(ctx -> {
            // Whatever runtime VideoRuntimeRegistry.current returns is asked to prewarm, and its
            // description and status are read right after the request.
            VideoRuntime rt = VideoRuntimeRegistry.current();
            rt.prewarm();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] video prewarm requested — runtime: " + rt.describe()
                            + " status=" + rt.status()), false);
            return 1;
        }));
        parent.then(video);

        // register returns the /manta node, which /mcss redirects to, so /mcss validate behaves
        // like /manta validate. An IllegalArgumentException from these registrations is swallowed,
        // so the rest of this block is skipped and the event handler still returns normally.
        try {
            com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> parentNode =
                    dispatcher.register(parent);
            dispatcher.register(
                    Commands.literal("mcss").redirect(parentNode)
            );
            // /manta6 is added only in a physical client.
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
                MantaBootstrap.registerManta6(dispatcher);
            }
        } catch (final IllegalArgumentException ignored) {
        }
    }

    /**
     * True once init has begun on any thread, even if a step inside it later threw.
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
