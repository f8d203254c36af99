/*
 * Boots the mod once through `init`, wiring payload, reload and command listeners onto the mod bus
 * and the game bus, with client-only services and listeners added only on the client dist. It also
 * builds the client command tree under "manta", with an alias "mcss", covering reload, validation,
 * inspection, golden screenshots, debug toggles and video diagnostics. Commands that must wait for
 * a screen do not act at once. They fill one of two volatile slots, a scene id or a ready-gated
 * task with a timeout, and `onClientTickPost` drains both slots on every client tick after the
 * tick has run.
 */
package com.ixleria;

import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.MotionGraph;
import ralraren.mcss3.anim.MotionPolicy;
import ralraren.mcss3.anim.MotionPolicyStore;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.ir.compiler.LayoutValidator;
import ralraren.mcss3.ir.compiler.ValidationContext;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;
import ralraren.mcss3.screen.JsonLayoutScreen;
import ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome;
import ralraren.mcss3.wiki.WikiInputEvents;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.api.text.MantaFont;
import com.ixleria.internal.AnimatedLayoutNode;
import com.ixleria.internal.BindingCache;
import com.ixleria.internal.ChromeBrowserSurface;
import com.ixleria.internal.ChromeWebVideoRuntime;
import com.ixleria.internal.CssParser;
import com.ixleria.internal.DataChannelRegistry;
import com.ixleria.internal.DebugFlags;
import com.ixleria.internal.DevInspector;
import com.ixleria.internal.DirtyTracker;
import com.ixleria.internal.EqualityStats;
import com.ixleria.internal.FontConfig;
import com.ixleria.internal.FrameProfiler;
import com.ixleria.internal.GenerationCounter;
import com.ixleria.internal.GoldenScreenshots;
import com.ixleria.internal.GraphDumper;
import com.ixleria.internal.GuiRenderHandler;
import com.ixleria.internal.HintBridge;
import com.ixleria.internal.HitMapExporter;
import com.ixleria.internal.IconRegistry;
import com.ixleria.internal.InputEventHandler;
import com.ixleria.internal.IntegrityCheck;
import com.ixleria.internal.JsonPatchFixer;
import com.ixleria.internal.KeyHandler;
import com.ixleria.internal.LayoutDispatcher;
import com.ixleria.internal.LayoutCache;
import com.ixleria.internal.LayoutEngine;
import com.ixleria.internal.MemoOverlay;
import com.ixleria.internal.MotionAnimations;
import com.ixleria.internal.PayloadRegistrar;
import com.ixleria.internal.PerfReportWriter;
import com.ixleria.internal.PerfSceneScreen;
import com.ixleria.internal.PerfSnapshot;
import com.ixleria.internal.RenderBridgeHolder;
import com.ixleria.internal.ScreenLauncher;
import com.ixleria.internal.Stylesheet;
import com.ixleria.internal.StylesheetLoader;
import com.ixleria.internal.StylesheetManifest;
import com.ixleria.internal.StylesheetRegistry;
import com.ixleria.internal.SystemFontPack;
import com.ixleria.internal.TextRaster;
import com.ixleria.internal.TooltipConfig;
import com.ixleria.internal.VideoCounters;
import com.ixleria.internal.VideoPlacement;
import com.ixleria.internal.VideoSession;
import com.ixleria.internal.WebVideoRuntime;
import com.ixleria.internal.WikiRegistry;
import com.ixleria.internal.YoutubeEmbed;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal bootstrap logic for Manta.
 *
 * <p>Event subscriptions are registered explicitly via {@link NeoForge#EVENT_BUS}.
 */
public final class MantaBootstrap {

    /**
     * Guard read by `isInitialized` and written only inside the synchronized `init`. The volatile
     * modifier lets unsynchronized readers see the flag once it is set.
     */
    private static volatile boolean initialized = false;
    /**
     * Created once at class load; `init` hands this same registry to the payload registration, and
     * `dataChannels` returns it to callers.
     */
    private static final DataChannelRegistry DATA_CHANNELS = new DataChannelRegistry();

    /** 次の tick 以降に開くよう予約されたシーンID（チャット画面中は消費しない）。 */
    private static volatile String pendingSceneOpen = null;

    /** 条件成立後に1回走らせる遅延クライアントタスク（毎 tick poll。有限 tick で timeout）。 */
    private static volatile BooleanSupplier pendingReady = null;
    /**
     * Single-slot storage for the deferred task; a non-null value means a task is waiting. A later
     * `requestDeferredClientTask` overwrites the task, its ready check and its timeout, so the
     * earlier task and its timeout never run.
     */
    private static volatile Runnable pendingClientTask = null;
    /** 準備タイムアウト時に走らせるタスク（null 可）。 */
    private static volatile Runnable pendingTimeout = null;
    /**
     * Countdown of remaining ticks for the waiting task. Each request resets it to
     * `DEFERRED_TIMEOUT_TICKS`, and it drops by one on each tick where the ready check fails.
     */
    private static volatile int pendingTicksLeft = 0;

    /** 条件が成立しないまま諦めるまでの tick 数（20 tick/s で約 30 秒）。 */
    private static final int DEFERRED_TIMEOUT_TICKS = 600;

    /**
     * Only static members, so instances are never created.
     */
    private MantaBootstrap() {}

    /**
     * Returns the registry object shared with payload registration, so channels added through it
     * belong to the same registry the payload handlers were registered with.
     */
    public static DataChannelRegistry dataChannels() { return DATA_CHANNELS; }

    /**
     * Synchronized together with the flag check, so concurrent or repeated calls register nothing
     * twice; every call after the first returns before touching either bus. The order is:
     * integrity check, then payload and common listeners, then the client-only block.
     */
    public static synchronized void init(IEventBus bus) {
        if (initialized) return;
        initialized = true;

        // 改竄検知。
        IntegrityCheck.verify();

        // The payload handler goes on the caller's mod bus and receives the shared
        // `DATA_CHANNELS`, so channels registered through `dataChannels()` are the ones passed to
        // `PayloadRegistrar`.
        bus.addListener((RegisterPayloadHandlersEvent evt) -> PayloadRegistrar.registerPayloads(evt, DATA_CHANNELS));
        // Registered on every dist: reload listener hook and commands.
        // Client-only registrations below stay gated by FMLEnvironment.dist.isClient().
        NeoForge.EVENT_BUS.addListener(MantaBootstrap::onAddReloadListener);
        // Added on every dist, but `onRegisterCommands` itself checks the dist, so a dedicated
        // server gets no command tree from it.
        NeoForge.EVENT_BUS.addListener(MantaBootstrap::onRegisterCommands);

        // Client-only initialization
        if (FMLEnvironment.dist.isClient()) {
            // configロード
            TooltipConfig.loadConfig();
            // Runs after the tooltip config load and before the video executor and runtime are
            // installed.
            YoutubeEmbed.register();

            // Run VideoSession's render-thread work on the Minecraft client
            // thread: execute directly when already there, otherwise hand it over.
            VideoSession.setRenderThreadExecutor((runnable) -> {
                // A null client instance or a call already on the client thread runs the work
                // inline. Any other thread queues it with `execute`, so the caller cannot assume
                // the work has finished when this returns.
                Minecraft client = Minecraft.getInstance();
                // The null check runs first, so `isSameThread` is only called on a client that
                // exists.
                if (client == null || client.isSameThread()) {
                    runnable.run();
                } else {
                    client.execute(runnable);
                }
            });

            // Register the chrome runtime with VideoSession.
            WebVideoRuntime runtime = new ChromeWebVideoRuntime();
            // Stored on `VideoSession`; the "video prewarm" command later asks
            // `getChromeRuntimeOrFallback` for the active runtime.
            VideoSession.setChromeRuntime(runtime);

            // Registering a `Class` on the NeoForge bus subscribes its static `@SubscribeEvent`
            // methods, so these six handlers hold no instance state owned here.
            NeoForge.EVENT_BUS.register(GuiRenderHandler.class);
            NeoForge.EVENT_BUS.register(InputEventHandler.class);
            NeoForge.EVENT_BUS.register(KeyHandler.class);
            NeoForge.EVENT_BUS.register(MemoOverlay.class);
            NeoForge.EVENT_BUS.register(WikiInputEvents.class);
            NeoForge.EVENT_BUS.register(DevInspector.class);

            // Install the Manta-backed layout render bridge.
            RenderBridgeHolder.replace(new HintBridge());

            // MotionPolicy のストアを設定し、永続化された値を読み込む。
            MotionPolicy.installStore(new MotionPolicyStore());
            // Runs only after `installStore`, so loading happens against the store that was just
            // installed.
            MotionPolicy.loadPersisted();

            // Reload listeners go on the mod bus passed in by the caller.
            bus.addListener(MantaBootstrap::onRegisterClientReload);
            // Pack finders are registered on the mod bus like the reload listeners; the work
            // itself is delegated to `SystemFontPack`.
            bus.addListener(MantaBootstrap::onAddPackFinders);
            // On the client, the reload tree is registered here into the client command dispatcher
            // and also through `onRegisterCommands`, so it appears in both dispatchers.
            NeoForge.EVENT_BUS.addListener(MantaBootstrap::onRegisterClientCommands);
            // 遅延シーン起動と遅延クライアントタスクを毎 tick 処理する。
            NeoForge.EVENT_BUS.addListener(MantaBootstrap::onClientTickPost);
        }
    }

    /**
     * perf scene を次のクライアントtick以降に開くよう予約する。{@code onClientTickPost} が
     * チャット画面以外のときに消費し {@link ScreenLauncher#openScenario(String)} で screen を開く。
     *
     * @param perfSceneId シーンID（{@link PerfSceneScreen#isValidSceneId} で検証済みを想定）
     */
    public static void requestDeferredSceneOpen(String perfSceneId) {
        // Plain overwrite with no validation here: only the latest id survives until a non-chat
        // tick consumes it. The scene command validates ids before it calls this.
        pendingSceneOpen = perfSceneId;
    }

    /** ローカルプレイヤーへクライアント側メッセージを表示する。 */
    private static void clientChat(String text) {
        // `player` is null outside a world, for example on the title screen; the message is then
        // dropped without any notice.
        LocalPlayer player = Minecraft.getInstance().player;
        // The `false` argument sends the text to the chat log rather than the action bar overlay.
        if (player != null) player.displayClientMessage(Component.literal(text), false);
    }

    /**
     * {@code ready} が成立した（または null の）クライアントtickで {@code task} を1回実行するよう予約する。
     *
     * <p>{@code ready} が {@link #DEFERRED_TIMEOUT_TICKS} tick 以内に true にならなければ
     * タスクを走らせずに打ち切り、{@code onTimeout}（null 可）を走らせる。
     * {@code ready}/{@code task}/{@code onTimeout} の例外は捕捉する。
     */
    public static void requestDeferredClientTask(
            BooleanSupplier ready, Runnable task, Runnable onTimeout) {
        // The three slots are set one after another, not as one atomic step. The tick handler
        // decides whether work is pending by reading the task slot.
        pendingReady = ready;
        pendingClientTask = task;
        pendingTimeout = onTimeout;
        // Each new request restarts the full timeout, even when it replaces a task that had
        // already waited part of it.
        pendingTicksLeft = DEFERRED_TIMEOUT_TICKS;
    }

    /**
     * 予約されたシーン起動と遅延クライアントタスクを処理する。
     */
    private static void onClientTickPost(ClientTickEvent.Post event) {
        // Runs on every post-tick, whether or not anything is pending, before either slot is
        // examined.
        TextRaster.flushRetired();
        // (A) 予約されたシーンを開く。
        String descriptor = pendingSceneOpen;
        // The slot is read once into a local, and that local value is the id that gets opened.
        if (descriptor != null) {
            // A tick where the chat screen is open leaves the slot untouched, so opening is simply
            // retried on later ticks with no limit on how long it waits.
            Minecraft minecraft = Minecraft.getInstance();
            // チャット画面中は消費せず、次の非チャット tick を待つ。
            if (!(minecraft.screen instanceof ChatScreen)) {
                // Cleared before opening, so a launch that throws is logged once and is not
                // retried on every following tick.
                pendingSceneOpen = null;
                try {
                    // Any `Throwable` from the launcher is caught, so a failing scene cannot stop
                    // later tick work such as the deferred task in part (B).
                    ScreenLauncher.openScenario(descriptor);
                } catch (Throwable error) {
                    Logger log = LoggerFactory.getLogger("Manta-Bootstrap");
                    // Only `toString()` of the error is logged, without its stack trace.
                    log.error("[Manta] perf scene open failed: {}", error.toString());
                }
            }
        }

        // (B) 遅延クライアントタスク。ready 成立で1回走らせ、
        // DEFERRED_TIMEOUT_TICKS 内に成立しなければ下の timeout 分岐で打ち切る。
        Runnable task = pendingClientTask;
        // With no waiting task, the ready check, the countdown and the timeout are all skipped, so
        // `pendingTicksLeft` only moves while a task exists.
        if (task != null) {
            BooleanSupplier ready = pendingReady;
            boolean isReady = false;
            try {
                // A null ready check counts as satisfied, so the task runs on the first post-tick
                // after the request.
                isReady = ready == null || ready.getAsBoolean();
            } catch (Throwable error) {
                // A throwing ready check still falls into the `else if` below, so it uses up a
                // tick of the countdown exactly as a false result would.
                isReady = false; // 例外＝この tick は未準備（次 tick で再評価）
            }
            // On success the task runs on this same tick; no further tick is needed.
            if (isReady) {
                // All three slots are cleared before `task.run()`. A task that calls
                // `requestDeferredClientTask` itself therefore schedules a new task that is not
                // wiped out by this clearing.
                pendingClientTask = null;
                pendingReady = null;
                pendingTimeout = null;
                try {
                    // Runs on the client thread that delivers `ClientTickEvent.Post`, so the task
                    // may touch `Minecraft.getInstance().screen` and the player directly.
                    task.run();
                } catch (Throwable error) {
                    // タスクの例外で以降の tick を止めない（ログのみ）
                    Logger log = LoggerFactory.getLogger("Manta-Bootstrap");
                    log.error("[Manta] deferred client task failed: {}", error.toString());
                }
            } else if (--pendingTicksLeft <= 0) {
                // Captured before the slots are cleared, so the callback still runs even though
                // the slot is already null.
                Runnable timeout = pendingTimeout;
                pendingClientTask = null;
                pendingReady = null;
                pendingTimeout = null;
                // A null timeout means the task is dropped with no callback at all.
                if (timeout != null) {
                    try {
                        // Exceptions from the timeout callback are swallowed without logging,
                        // unlike task failures, which are logged.
                        timeout.run();
                    } catch (Throwable ignored) {
                        // タイムアウト処理は best-effort
                    }
                }
            }
        }
    }

    /**
     * Registers a mod ID whose stylesheets Manta loads.
     */
    public static void registerMod(String modId) {
        // The stylesheet registration only happens if `requireAuthorizedCaller` returns normally;
        // if it throws, the exception propagates to the caller and nothing is registered.
        MantaAuth.requireAuthorizedCaller();
        StylesheetRegistry.registerMod(modId);
    }

    /**
     * Registers a mod id whose wiki documents the {@link WikiRegistry} loads on
     * resource reload. Separate from the stylesheet registry.
     */
    public static void registerWikiMod(String modId) {
        // Uses the same caller gate as `registerMod`, but writes to `WikiRegistry` instead of the
        // stylesheet registry.
        MantaAuth.requireAuthorizedCaller();
        WikiRegistry.registerMod(modId);
    }

    /**
     * Registers "manta" as a wiki mod each time the event fires, before any listener is added.
     * Listeners are registered in this order: stylesheets, wiki, icons, generation counter, text
     * raster, motion graphs.
     */
    private static void onRegisterClientReload(RegisterClientReloadListenersEvent event) {
        // Built-in wiki of the layout/event graph engine itself.
        WikiRegistry.registerMod("manta");
        // The cast turns each method reference or lambda into the single abstract reload method of
        // `ResourceManagerReloadListener`, which receives the `ResourceManager`.
        event.registerReloadListener((ResourceManagerReloadListener) StylesheetRegistry::reloadAll);
        event.registerReloadListener((ResourceManagerReloadListener) WikiRegistry::reload);
        // Icon resolver index — reloads with resources.
        event.registerReloadListener((ResourceManagerReloadListener) IconRegistry::loadAll);
        // Bump the reload generation.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> GenerationCounter.next());
        // The reload lambdas for the generation counter, raster and motion graphs ignore the
        // `ResourceManager`; they only reset or advance their own state on each reload.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> TextRaster.reset());
        // リソース再読込時に MotionGraph を破棄する。
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> MotionGraph.disposeAll());
    }

    /**
     * Subscribed on every dist from `init`; the handler does nothing with the event.
     */
    private static void onAddReloadListener(AddReloadListenerEvent event) {
        // Intentionally empty.
    }

    /**
     * On a dedicated server, `isClient` is false and no tree is added. On the client, the reload
     * tree goes into the dispatcher carried by this event.
     */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        if (FMLEnvironment.dist.isClient()) registerReloadCommand(event.getDispatcher());
    }

    /**
     * The client command event gets both the reload tree and the font subtree. Both register a
     * "manta" literal, and Brigadier merges those into one node.
     */
    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        registerReloadCommand(event.getDispatcher());
        registerFontCommand(event.getDispatcher());
    }

    /**
     * Pure delegation, so pack discovery for the system font stays in `SystemFontPack`.
     */
    private static void onAddPackFinders(AddPackFindersEvent event) {
        SystemFontPack.onAddPackFinders(event);
    }

    /**
     * Builds /manta font with the subcommands status, on, off, oversample <n> and raster on|off.
     */
    private static void registerFontCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This "font" literal is attached under its own "manta" root, whose children Brigadier
        // merges into the "manta" node the reload tree already created.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("font");

        root.then(Commands.literal("status").executes(ctx -> {
            // A null `uiFont` selects the "vanilla" wording. `FontConfig.isEnabled` then tells
            // apart "on, no face found" from "off".
            ResourceLocation f = MantaFont.uiFont();
            ResourceLocation bold = MantaFont.uiBoldFont();
            // Example: with a font and no bold face, the reply reads "[Manta] font: <id>, bold:
            // double-draw, oversample <n>, <raster description>".
            ctx.getSource().sendSuccess(() -> Component.literal(
                    f == null
                            ? "[Manta] font: vanilla (system font " + (FontConfig.isEnabled() ? "on, no face found" : "off") + ")"
                            : "[Manta] font: " + f + ", bold: " + (bold == null ? "double-draw" : bold.toString())
                            + ", oversample " + FontConfig.getOversample() + ", " + TextRaster.describe()), false);
            // Returning 1 reports one success to Brigadier; the font commands never return 0.
            return 1;
        }));

        // `on` and `off` share `setSystemFont`, which differs only in the flag value.
        root.then(Commands.literal("on").executes(ctx -> setSystemFont(ctx.getSource(), true)));
        root.then(Commands.literal("off").executes(ctx -> setSystemFont(ctx.getSource(), false)));

        // `floatArg(1.0f, 4.0f)` makes the parser reject values outside 1 to 4 before the executor
        // runs.
        root.then(Commands.literal("oversample")
                .then(Commands.argument("n", FloatArgumentType.floatArg(1.0f, 4.0f))
                        .executes(ctx -> {
                            float n = FloatArgumentType.getFloat(ctx, "n");
                            // The reply reads the value back through `getOversample` instead of
                            // echoing `n`.
                            FontConfig.setOversample(n);
                            Minecraft mc = Minecraft.getInstance();
                            // The reload is queued with `execute`, so the success message goes out
                            // before the resource reload has run.
                            mc.execute(mc::reloadResourcePacks);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "[Manta] font oversample " + FontConfig.getOversample() + " -- reloading resources"), false);
                            return 1;
                        })));

        // Two separate "raster" literals are added to the same parent; Brigadier merges them into
        // one node with both `on` and `off` children.
        root.then(Commands.literal("raster").then(Commands.literal("on").executes(ctx -> setRaster(ctx.getSource(), true))));
        root.then(Commands.literal("raster").then(Commands.literal("off").executes(ctx -> setRaster(ctx.getSource(), false))));

        // The font subtree is wrapped in its own "manta" literal, so the commands read as /manta
        // font ....
        dispatcher.register(Commands.literal("manta").then(root));
    }

    /**
     * Unlike the system-font toggle, this queues no resource reload; it only sets the flag and
     * resets `TextRaster`.
     */
    private static int setRaster(CommandSourceStack source, boolean on) {
        FontConfig.setRaster(on);
        TextRaster.reset();
        source.sendSuccess(() -> Component.literal("[Manta] text raster " + (on ? "on" : "off")), false);
        return 1;
    }

    private static int setSystemFont(CommandSourceStack source, boolean on) {
        // The flag is set before the reload is queued, so the queued reload runs after the new
        // value is in place.
        FontConfig.setEnabled(on);
        Minecraft mc = Minecraft.getInstance();
        // The reply is sent at once, before the queued reload runs.
        mc.execute(mc::reloadResourcePacks);
        source.sendSuccess(() -> Component.literal(
                "[Manta] system font " + (on ? "on" : "off") + " -- reloading resources"), false);
        return 1;
    }

    /**
     * Called only from the end of `registerReloadCommand`, and only on the client dist. The
     * command's children come entirely from `LayoutEngine.buildLabCommand()`.
     */
    private static void registerManta6(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("manta6")
                        .then(LayoutEngine.buildLabCommand())
        );
    }

    /**
     * Builds the main /manta tree: validate, info, dirty, studio, golden, inspect, debug, reload
     * and video. It registers that tree plus the "mcss" redirect into the given dispatcher.
     */
    private static void registerReloadCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> rootCommand = Commands.literal("manta");

        // Held in a variable and attached to the root only near the end, after its "resources"
        // child has been added.
        LiteralArgumentBuilder<CommandSourceStack> reloadCommand = Commands.literal("reload")
                .executes(ctx -> {
                    try {
                        // This is the manager remembered by `StylesheetRegistry`; it is null until
                        // a resource reload has gone through that registry, which is the failure
                        // case handled next.
                        ResourceManager rm = StylesheetRegistry.getLastResourceManager();
                        if (rm == null) {
                            ctx.getSource().sendFailure(Component.literal(
                                    "ResourceManager not yet initialized"));
                            return 0;
                        }
                        // Order matters: stylesheets and wikis reload first, then pending
                        // animations are completed, the layout cache is cleared and motion
                        // animations are disposed, so the next layout load compiles against the
                        // fresh styles.
                        StylesheetRegistry.onResourceReload(rm);
                        WikiRegistry.onResourcesReloaded(rm);
                        // Complete pending animations, then clear the V3 cache so the
                        // next layout load recompiles.
                        AnimatedLayoutNode.completeNewAnimationsFor(500);
                        LayoutCache.clearCache();
                        MotionAnimations.disposeAll();
                        ctx.getSource().sendSuccess(
                                () -> Component.literal("[Manta] Reloaded " +
                                        StylesheetRegistry.getLoadedMods().size() + " stylesheet(s), " +
                                        WikiRegistry.getPageIds().size() + " wiki(s), and cleared V3 cache"),
                                false);
                        // The reply counts loaded stylesheet mods and wiki page ids, both read
                        // after the reload has finished.
                        return 1;
                    } catch (Exception e) {
                        // Only `Exception` is caught, so an `Error` from any reload step
                        // propagates out of the command.
                        ctx.getSource().sendFailure(Component.literal("[Manta] Reload failed: " + e.getMessage()));
                        return 0;
                    }
                });

        // The bare "validate" form checks every registered mod's CSS. The "layout" child lints a
        // single layout JSON.
        rootCommand.then(
                Commands.literal("validate")
                        .executes(ctx -> {
                            // Without a captured resource manager, no manifest can be read, so the
                            // command fails before any mod is examined.
                            ResourceManager rm = StylesheetRegistry.getLastResourceManager();
                            if (rm == null) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "ResourceManager not yet initialized"));
                                return 0;
                            }
                            StringBuilder sb = new StringBuilder();
                            int totalRules = 0;
                            int errorCount = 0;
                            // Walks the registered mods, not only the loaded ones, so a registered
                            // mod with no manifest is counted as an error.
                            for (String modId : StylesheetRegistry.getRegisteredMods()) {
                                StylesheetManifest manifest = StylesheetLoader.loadManifest(rm, modId);
                                if (manifest == null) {
                                    sb.append("  [").append(modId).append("] no manifest\n");
                                    errorCount++;
                                    continue;
                                }
                                // Each manifest entry is loaded and parsed on its own; one bad
                                // file adds to the error count without stopping the rest.
                                for (String file : manifest.getEntries()) {
                                    String css = StylesheetLoader.loadCss(modId, file);
                                    // An empty result is reported as MISSING, so a file that
                                    // exists but has no content is counted the same as an absent
                                    // one.
                                    if (css.isEmpty()) {
                                        sb.append("  [").append(modId).append("] MISSING: ").append(file).append("\n");
                                        errorCount++;
                                        continue;
                                    }
                                    try {
                                        Stylesheet s = CssParser.parse(css);
                                        // The rule count adds plain, media and keyframes rules.
                                        // For example, 12 plain, 2 media and 1 keyframes give 15
                                        // for that file and add 15 to `totalRules`.
                                        int rc = s.getRules().size()
                                                + s.getMediaRules().size()
                                                + s.getKeyframesRules().size();
                                        totalRules += rc;
                                        sb.append("  [").append(modId).append("] OK ").append(file)
                                                .append(" (").append(rc).append(" rules)\n");
                                    } catch (Exception e) {
                                        sb.append("  [").append(modId).append("] PARSE ERROR ")
                                                .append(file).append(": ").append(e.getMessage()).append("\n");
                                        errorCount++;
                                    }
                                }
                            }
                            // Copied into final locals because the reply lambda cannot capture the
                            // mutated counters.
                            final int finalRules = totalRules;
                            final int finalErrors = errorCount;
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("[Manta] Validation: " + finalRules +
                                            " rules total, " + finalErrors + " errors"),
                                    false);
                            // Print detailed report lines individually.
                            for (String line : sb.toString().split("\n")) {
                                // Skips blank pieces so no empty chat lines are sent, for example
                                // when the report is empty because no mods are registered.
                                if (line.isEmpty()) continue;
                                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                            }
                            // The summary is always sent as success, but the command result is 0
                            // when any error was counted.
                            return errorCount == 0 ? 1 : 0;
                        })
                        // Lint: parse a layout JSON and report validation issues plus
                        // their autofix suggestions (not applied).
                        // Resource id form: "manta:layouts/foo" (namespace defaults to manta).
                        .then(Commands.literal("layout")
                                .then(Commands.argument("resource", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // Example: "foo:ui/main" gives mod id "foo" and path
                                            // "layouts/ui/main.json". Plain "bar" gives "manta"
                                            // and "layouts/bar.json".
                                            String arg = StringArgumentType.getString(ctx, "resource").trim();
                                            String modId = "manta";
                                            String path = arg;
                                            int colon = arg.indexOf(':');
                                            // `colon > 0` requires a non-empty namespace; an
                                            // argument such as ":x" keeps "manta" as the mod id
                                            // and ":x" as the path.
                                            if (colon > 0) {
                                                modId = arg.substring(0, colon);
                                                path = arg.substring(colon + 1);
                                            }
                                            // The suffix is added before the prefix, and each is
                                            // skipped when already present, so "layouts/a.json"
                                            // passes through unchanged.
                                            if (!path.endsWith(".json")) path = path + ".json";
                                            if (!path.startsWith("layouts/")) path = "layouts/" + path;
                                            String json = JsonLayoutPlainScreen.loadModResourceJson(modId, path);
                                            // Null and empty are treated alike as "resource not
                                            // found", so an empty file is never parsed.
                                            if (json == null || json.isEmpty()) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("[Manta] resource not found: " + modId + ":" + path));
                                                return 0;
                                            }
                                            JsonObject root;
                                            try {
                                                // `getAsJsonObject` throws when the top level is not
                                                // an object, for example an array, and that lands in
                                                // the same "JSON parse error" reply.
                                                root = JsonParser.parseString(json).getAsJsonObject();
                                            } catch (Throwable t) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("[Manta] JSON parse error: " + t.getMessage()));
                                                return 0;
                                            }
                                            // This string labels the reply lines and is also
                                            // passed as the validation context name.
                                            String who = modId + ":" + path;
                                            // lint は厳格モードで検証する。
                                            var vctx = ValidationContext.coreStrict(who);
                                            // The known icon ids are added only when the registry
                                            // has any; otherwise the strict context is used
                                            // without an icon list.
                                            if (IconRegistry.hasIcons()) {
                                                vctx = vctx.withIcons(IconRegistry.getIconIds());
                                            }
                                            List<LayoutValidator.Issue> issues =
                                                    LayoutValidator.validateAll(root, vctx);
                                            // The zero-issue case returns 1 at once, and no
                                            // autofix suggestions are computed.
                                            if (issues.isEmpty()) {
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal("[Manta] layout OK (strict, 0 issues): " + who),
                                                        false);
                                                return 1;
                                            }
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("[Manta] layout ").append(who)
                                              .append(" — ").append(issues.size()).append(" issue(s):");
                                            // At most 10 issues are printed. With 13 issues, the
                                            // 11th pass sees `printed` at 10 and writes "... +3
                                            // more".
                                            int printed = 0;
                                            for (var issue : issues) {
                                                if (printed++ >= 10) {
                                                    sb.append("\n  ... +").append(issues.size() - 10).append(" more");
                                                    break;
                                                }
                                                sb.append("\n  ").append(issue.format());
                                            }
                                            // Suggestions are built from the parsed root and the
                                            // issues, then only listed; the layout on disk is not
                                            // changed.
                                            var fixes = JsonPatchFixer.suggestFixes(root, issues);
                                            if (!fixes.isEmpty()) {
                                                sb.append("\n  --- autofix (適用しても描画は変わらない) ---");
                                                int fp = 0;
                                                for (var fix : fixes) {
                                                    // Fixes are capped at 5 the same way. With 8
                                                    // suggestions, the report lists 5 and then "... +3
                                                    // more".
                                                    if (fp++ >= 5) {
                                                        sb.append("\n  ... +").append(fixes.size() - 5).append(" more");
                                                        break;
                                                    }
                                                    sb.append("\n  ").append(fix.getOp()).append(' ').append(fix.path())
                                                      .append(" — ").append(fix.reason());
                                                }
                                            }
                                            // The whole report, fixes included, goes out as one
                                            // failure message, and the result is 0.
                                            ctx.getSource().sendFailure(Component.literal(sb.toString()));
                                            return 0;
                                        }))));

        // /manta info replies with the version, registered mods, counts of loaded stylesheets and
        // wikis, and per-file external CSS load counts.
        rootCommand.then(Commands.literal("info")
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("[Manta v" + Manta.VERSION + "] mods: "
                                    + String.join(", ", StylesheetRegistry.getRegisteredMods())),
                            false);
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("Loaded stylesheets: "
                                    + StylesheetRegistry.getLoadedMods().size()
                                    + ", wikis: " + WikiRegistry.getPageIds().size()),
                            false);
                    // Each entry is a file key with its load count, and each becomes its own chat
                    // line. An empty map gives the "(none yet)" line.
                    Map<String, Integer> stats = StylesheetLoader.getLoadStats();
                    if (stats.isEmpty()) {
                        ctx.getSource().sendSuccess(
                                () -> Component.literal("External CSS file loads: (none yet)"),
                                false);
                    } else {
                        ctx.getSource().sendSuccess(
                                () -> Component.literal("External CSS file loads (" + stats.size() + "):"),
                                false);
                        for (Map.Entry<String, Integer> e : stats.entrySet()) {
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("  " + e.getKey() + " x" + e.getValue()),
                                    false);
                        }
                    }
                    return 1;
                }));

        // ── Subtree dirty tracker observability ────────
        // Reports on the currently open JsonLayout screen's
        // SubtreeDirtyTracker and BindingCache.

        LiteralArgumentBuilder<CommandSourceStack> dirtyCommand = Commands.literal("dirty");
        // Reads the dirty tracker and binding cache of whichever JSON layout screen type is open.
        dirtyCommand.then(Commands.literal("status")
                .executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    Screen currentScreen = mc.screen;
                    DirtyTracker tracker = null;
                    BindingCache cache = null;
                    // Both screen types expose the same two accessors; any other screen leaves
                    // `tracker` null and falls through to the last-closed snapshot.
                    if (currentScreen instanceof JsonLayoutPlainScreen jps) {
                        tracker = jps.subtreeDirtyTracker();
                        cache = jps.bindingCache();
                    } else if (currentScreen instanceof JsonLayoutScreen jls) {
                        tracker = jls.subtreeDirtyTracker();
                        cache = jls.bindingCache();
                    }
                    if (tracker == null) {
                        // 画面が開いていなければ、最後に閉じた screen のスナップショットを表示する。
                        // まだ screen を開いたことが無ければ従来文言を出す。
                        LayoutDispatcher.FrameStats snap = LayoutDispatcher.getLastClosed();
                        // A null snapshot means no layout screen has been closed yet, so there is
                        // nothing to report from that path either.
                        if (snap == null) {
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("[Manta] dirty: no JsonLayout"
                                            + " screen open (yet) — open a Manta screen once, close"
                                            + " it, then re-run"),
                                    false);
                            return 1;
                        }
                        // The closed-screen report uses the same field layout as the live one, but
                        // every value comes from the stored `FrameStats`, with its label in place
                        // of the phase tag.
                        ctx.getSource().sendSuccess(
                                () -> Component.literal(String.format(
                                        "[Manta] dirty (closed %s): "
                                        + "frames=%d, nodes-tracked=%d, "
                                        + "node-stable=%d/%d (%.1f%%), "
                                        + "cache=%d, hits=%d/%d (%.1f%%)",
                                        snap.label(),
                                        snap.totalFrames(),
                                        snap.trackedNodes(),
                                        snap.stableNodeFrames(), snap.totalNodeFrames(),
                                        snap.stableRatioPct(),
                                        snap.cacheSize(),
                                        snap.cacheHits(), snap.cacheHits() + snap.cacheMisses(),
                                        snap.hitRatioPct())),
                                false);
                        return 1;
                    }
                    // Live path: the counters are read once, before formatting, so the reply
                    // reflects a single moment.
                    long totalFrames = tracker.getTotalFrames();
                    long totalNodeFrames = tracker.getTotalNodeFrames();
                    long stableNodeFrames = tracker.getStableNodeFrames();
                    int trackedNodes = tracker.getHashCount();
                    double stableRatioPct = tracker.getStableRatio() * 100.0;
                    // A screen can return a tracker with a null cache; every cache figure then
                    // reads 0.
                    long hits = cache == null ? 0 : cache.getHits();
                    long misses = cache == null ? 0 : cache.getMisses();
                    int cacheSize = cache == null ? 0 : cache.size();
                    double hitRatio = cache == null ? 0.0 : cache.getHitRate() * 100.0;
                    // The hit ratio comes from `getHitRate` rather than from these counts. For
                    // example, 30 hits and 10 misses print "30/40" beside whatever rate the cache
                    // reports.
                    ctx.getSource().sendSuccess(
                            () -> Component.literal(String.format(
                                    "[Manta] dirty (Phase 4-c): "
                                    + "frames=%d, nodes-tracked=%d, "
                                    + "node-stable=%d/%d (%.1f%%), "
                                    + "cache=%d, hits=%d/%d (%.1f%%)",
                                    totalFrames,
                                    trackedNodes,
                                    stableNodeFrames, totalNodeFrames,
                                    stableRatioPct,
                                    cacheSize,
                                    hits, hits + misses,
                                    hitRatio)),
                            false);
                    return 1;
                }));
        rootCommand.then(dirtyCommand);

        // ── Studio diagnostic ───────────────────
        // Bundles validation issues, motion state, and compiled-node
        // count into a single report.
        LiteralArgumentBuilder<CommandSourceStack> studioCommand = Commands.literal("studio");
        // /manta studio compiles, validates and samples motion state for the open layout screen in
        // one pass, and prints a single summary line.
        studioCommand.executes(ctx -> {
            Minecraft mc = Minecraft.getInstance();
            Screen currentScreen = mc.screen;
            // The simple class name, or "(none)", is used both in the replies and as the
            // validation context name.
            String screenName = currentScreen == null ? "(none)" : currentScreen.getClass().getSimpleName();
            JsonObject layoutRoot = null;
            if (currentScreen instanceof JsonLayoutPlainScreen jps) {
                layoutRoot = JsonLayoutPlainScreen.layoutOf(jps);
            } else if (currentScreen instanceof JsonLayoutScreen jls) {
                layoutRoot = JsonLayoutScreen.layoutOf(jls);
            }
            // A non-layout screen and a layout screen with no root both end here with success
            // status 1, not failure.
            if (layoutRoot == null) {
                ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta Studio] no JsonLayout screen open (" + screenName + ")"),
                    false);
                return 1;
            }
            // Compile pass
            LayoutCache.CacheEntry compiled = LayoutCache.getEntry(layoutRoot);
            // -1 stands for "no compiled entry or no render graph", to tell that case apart from a
            // real graph with zero nodes.
            int nodeCount = compiled != null && compiled.getRenderGraph() != null
                    ? compiled.getRenderGraph().nodeCount : -1;
            // Validation
            ValidationContext vctx = ValidationContext.coreStrict(screenName);
            // Icon ids are added under the same condition as in the "validate layout" lint.
            if (IconRegistry.hasIcons()) {
                vctx = vctx.withIcons(IconRegistry.getIconIds());
            }
            List<LayoutValidator.Issue> issues = LayoutValidator.validateAll(layoutRoot, vctx);
            int issueCount = issues.size();
            // Motion
            boolean settled = MotionState.isSettled();
            // These motion figures come from `MotionState` as global values, not from the screen
            // being inspected.
            int activeAnims = MotionState.lastActiveAnims();
            int activeTrans = MotionState.lastActiveTransitions();
            ctx.getSource().sendSuccess(
                () -> Component.literal(String.format(
                    "[Manta Studio] screen=%s nodes=%d validation=%d motion{settled=%b anims=%d trans=%d}",
                    screenName, nodeCount, issueCount, settled, activeAnims, activeTrans)),
                false);
            // Only the first three issues are listed; the header line already carries the full
            // count.
            for (int i = 0; i < Math.min(3, issues.size()); i++) {
                String line = "  - " + issues.get(i).format();
                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
            }
            return 1;
        });
        rootCommand.then(studioCommand);

        // ── Golden master harness ─────────────
        // Captures screenshots for visual regression comparison.
        LiteralArgumentBuilder<CommandSourceStack> goldenCommand = Commands.literal("golden");
        // /manta golden <tag> captures at once from whatever screen is open; unlike matrix,
        // approve and check, it does not wait.
        goldenCommand.then(Commands.argument("tag", StringArgumentType.word())
                .executes(ctx -> {
                    String tag = StringArgumentType.getString(ctx, "tag");
                    // A null path is reported as "(no screen)", still with success status 1.
                    Path out = GoldenScreenshots.captureScreenshot(tag);
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("[Manta] golden capture: "
                                    + (out == null ? "(no screen)" : out.toString())),
                            false);
                    return 1;
                }));
        // golden matrix <scene> — 対象シーンが開いたら scale=1..4 で連続 capture する。
        goldenCommand.then(Commands.literal("matrix")
                .then(Commands.argument("scene", StringArgumentType.word())
                .executes(ctx -> {
                    // Only scheduling happens now. The capture waits for `matchesScene` through
                    // the single deferred slot and replaces any task already waiting there.
                    String scene = StringArgumentType.getString(ctx, "scene");
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("[Manta] golden matrix scheduled — open '"
                                    + scene + "' within 30s (scale 1-4 を連続 capture)"),
                            false);
                    requestDeferredClientTask(
                            // 対象 screen が開くまで待つ。
                            () -> GoldenScreenshots.matchesScene(scene),
                            () -> {
                                // Captures at scales 1 to 4 in this one tick, then reports how
                                // many paths came back along with the list.
                                List<String> paths =
                                        GoldenScreenshots.captureMatrix(scene, 1, 2, 3, 4);
                                Minecraft mcMatrix = Minecraft.getInstance();
                                // Results and timeouts reach the player only through chat; with no
                                // player, they are dropped.
                                if (mcMatrix.player != null) {
                                    mcMatrix.player.displayClientMessage(Component.literal(
                                            "[Manta] golden matrix '" + scene + "': "
                                                    + paths.size() + " cell -> " + paths), false);
                                }
                            },
                            () -> {
                                Minecraft mcMatrix = Minecraft.getInstance();
                                if (mcMatrix.player != null) {
                                    mcMatrix.player.displayClientMessage(Component.literal(
                                            "[Manta] golden matrix '" + scene
                                                    + "' timed out (screen not opened)"), false);
                                }
                            });
                    return 1;
                })));
        goldenCommand.then(Commands.literal("approve")
                .then(Commands.argument("scene", StringArgumentType.word())
                .executes(ctx -> {
                    // Follows the same wait-and-capture pattern as matrix; only the action run on
                    // the matching tick differs.
                    String scene = StringArgumentType.getString(ctx, "scene");
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("[Manta] golden approve scheduled — open '"
                                    + scene + "' within 30s to capture"),
                            false);
                    // check/matrix と同じく matchesScene 待機→capture→chat報告。
                    requestDeferredClientTask(
                            () -> GoldenScreenshots.matchesScene(scene),
                            () -> {
                                // A null path from `approve` becomes the failure message that
                                // points to the log.
                                Path out = GoldenScreenshots.approve(scene);
                                clientChat(out != null
                                        ? "[Manta] golden approved '" + scene + "': " + out
                                        : "[Manta] golden approve failed (see latest.log)");
                            },
                            () -> clientChat("[Manta] golden approve '" + scene
                                    + "' timed out — target screen was not opened (nothing captured)"));
                    return 1;
                })));
        goldenCommand.then(Commands.literal("check")
                .then(Commands.argument("scene", StringArgumentType.word())
                .executes(ctx -> {
                    // The check result is reported through chat because it arrives on a later
                    // tick, after the command has returned.
                    String scene = StringArgumentType.getString(ctx, "scene");
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("[Manta] golden check scheduled — open '"
                                    + scene + "' within 30s to capture"),
                            false);
                    requestDeferredClientTask(
                            () -> GoldenScreenshots.matchesScene(scene),
                            () -> {
                                // A null result means the check itself failed; nothing more is
                                // reported.
                                GoldenScreenshots.CheckResult r = GoldenScreenshots.check(scene);
                                if (r == null) {
                                    clientChat("[Manta] golden check failed (see latest.log)");
                                    return;
                                }
                                // A negative similarity is the case this branch reports as having
                                // no approved baseline, and it suggests the approve command.
                                if (r.similarity() < 0) {
                                    clientChat("[Manta] no approved baseline for '" + scene
                                            + "' — run /manta golden approve " + scene);
                                    return;
                                }
                                // Example: "[Manta] golden check 'x': PASS (similarity=0.9987,
                                // threshold=<CHECK_PASS_SIMILARITY>)", plus ", DIMENSION MISMATCH"
                                // inside the parentheses when the sizes differ.
                                StringBuilder msg = new StringBuilder()
                                        .append("[Manta] golden check '").append(scene).append("': ")
                                        .append(r.pass() ? "PASS" : "FAIL")
                                        .append(String.format(" (similarity=%.4f, threshold=%.3f",
                                                r.similarity(), GoldenScreenshots.CHECK_PASS_SIMILARITY));
                                // The mismatch note is added before the closing parenthesis, so it
                                // appears inside the same parenthesised group.
                                if (!r.dimensionMatch()) msg.append(", DIMENSION MISMATCH");
                                msg.append(")");
                                clientChat(msg.toString());
                                // SSIM が算出できた場合のみ詳細を出す
                                if (r.ssim() >= 0) clientChat(String.format(
                                        "[Manta]   SSIM=%.4f (>=%.3f) / edge max=%.2fpx (<=%.2f) / AA delta=%.4f",
                                        r.ssim(), GoldenScreenshots.CHECK_PASS_SSIM,
                                        r.edgeMaxPx(), GoldenScreenshots.CHECK_MAX_EDGE_PX,
                                        r.edgeCoverageDelta()));
                                // A non-null `mismatch` adds a warning line after the verdict; the
                                // verdict line itself is not changed.
                                if (r.mismatch() != null) {
                                    clientChat("[Manta] WRONG TARGET — " + r.mismatch()
                                            + " (comparison is meaningless; re-approve if intended)");
                                }
                                // The diff line is sent only when the result carries a diff value.
                                if (r.diff() != null) {
                                    clientChat("[Manta] diff: " + r.diff());
                                }
                            },
                            () -> clientChat("[Manta] golden check '" + scene
                                    + "' timed out — target screen was not opened"));
                    return 1;
                })));
        // All golden subcommands hang off this one literal, which is attached under the root here.
        rootCommand.then(goldenCommand);

        // /manta inspect — JsonLayout screen の V3 graph (RenderGraph + EventGraph)
        // を manta-inspect/<screen>.txt にダンプする。
        rootCommand.then(Commands.literal("inspect")
                .executes(ctx -> {
                    // /manta inspect acts at once on the open screen; the hitmap command instead
                    // waits through the deferred slot.
                    Minecraft mc = Minecraft.getInstance();
                    Screen screen = mc.screen;
                    // 結果はローカルプレイヤーへのクライアント側表示で報告する。
                    Consumer<String> report = message -> {
                        // The reply goes through the local player rather than the command source,
                        // and is dropped when there is no player.
                        if (mc.player != null) {
                            mc.player.displayClientMessage(
                                    Component.literal(message), false);
                        }
                    };
                    // Each early exit returns 0, so every branch that dumps nothing reports
                    // failure to Brigadier.
                    if (screen == null) {
                        report.accept("[Manta] no screen open");
                        return 0;
                    }
                    JsonObject root = null;
                    String screenName = screen.getClass().getSimpleName();
                    // The two layout screen types each supply their root through their own static
                    // `layoutOf`; any other type stops here.
                    if (screen instanceof JsonLayoutPlainScreen jps) {
                        root = JsonLayoutPlainScreen.layoutOf(jps);
                    } else if (screen instanceof JsonLayoutScreen jls) {
                        root = JsonLayoutScreen.layoutOf(jls);
                    } else {
                        report.accept("[Manta] not a JsonLayout screen: " + screen.getClass().getSimpleName());
                        return 0;
                    }
                    // A layout screen whose root is still null has not been set up, so there is
                    // nothing to compile.
                    if (root == null) {
                        report.accept("[Manta] layout not initialized");
                        return 0;
                    }
                    // A null cache entry is reported as a compile failure, and no file is written.
                    LayoutCache.CacheEntry v3 = LayoutCache.getEntry(root);
                    if (v3 == null) {
                        report.accept("[Manta] compile failed");
                        return 0;
                    }
                    // The dump starts with a heading line, then the render graph, a blank line,
                    // and the event graph.
                    StringBuilder sb = new StringBuilder();
                    sb.append("# V3 graph dump for ").append(screenName).append("\n\n");
                    sb.append(GraphDumper.dumpRenderGraph(v3.getRenderGraph()));
                    sb.append('\n');
                    sb.append(GraphDumper.dumpEventGraph(v3.getEventGraph()));
                    // Example: for a screen class named `JsonLayoutScreen`, the file is <game
                    // dir>/manta-inspect/jsonlayoutscreen.txt, replaced on each run.
                    Path out = Paths.get(
                            mc.gameDirectory.getPath(),
                            "manta-inspect",
                            screenName.toLowerCase() + ".txt");
                    try {
                        // The directory is created first so the write does not fail on a fresh
                        // game folder. `Files.writeString` without options overwrites any earlier
                        // dump for that screen.
                        Files.createDirectories(out.getParent());
                        Files.writeString(out, sb.toString());
                        report.accept("[Manta] dumped to " + out);
                        return 1;
                    } catch (Throwable t) {
                        report.accept("[Manta] write failed: " + t.toString());
                        return 0;
                    }
                }));

        // /manta debug bounds|event|labels — Manta の global debug overlay を toggle。
        // すべての flag を off にする /manta debug off もある。
        LiteralArgumentBuilder<CommandSourceStack> debugCommand = Commands.literal("debug");
        // Each overlay flag flips on every call, and the reply shows the new value.
        debugCommand.then(Commands.literal("bounds").executes(ctx -> {
            DebugFlags.SHOW_BOUNDS = !DebugFlags.SHOW_BOUNDS;
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] debug bounds: " + DebugFlags.SHOW_BOUNDS),
                    false);
            return 1;
        }));
        debugCommand.then(Commands.literal("event").executes(ctx -> {
            DebugFlags.SHOW_EVENT_BOUNDS = !DebugFlags.SHOW_EVENT_BOUNDS;
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] debug event: " + DebugFlags.SHOW_EVENT_BOUNDS),
                    false);
            return 1;
        }));
        debugCommand.then(Commands.literal("labels").executes(ctx -> {
            DebugFlags.SHOW_CLASS_LABELS = !DebugFlags.SHOW_CLASS_LABELS;
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] debug labels: " + DebugFlags.SHOW_CLASS_LABELS),
                    false);
            return 1;
        }));
        // /manta debug perf — 計測のトグル。レポート出力は dump サブコマンドで行う。
        LiteralArgumentBuilder<CommandSourceStack> perfCommand = Commands.literal("perf");
        // Bare /manta debug perf toggles measurement; its "dump" child writes the report.
        perfCommand.executes(ctx -> {
            DebugFlags.SHOW_PERF_STATS = !DebugFlags.SHOW_PERF_STATS;
            // ON にした瞬間にバッファをリセットして現セッション分だけ計測する。
            if (DebugFlags.SHOW_PERF_STATS) {
                // The buffer is reset only when measurement is switched on. Switching it off keeps
                // the collected window, so it can still be dumped afterwards.
                FrameProfiler.reset();
            }
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] debug perf: " + DebugFlags.SHOW_PERF_STATS),
                    false);
            return 1;
        });
        // /manta debug perf dump — 直近の計測窓をレポートファイルに保存する。
        perfCommand.then(Commands.literal("dump").executes(ctx -> {
            // The snapshot is taken once, and that same object is both checked and written to the
            // report.
            PerfSnapshot s = FrameProfiler.snapshot();
            if (s.windowFrames() == 0) {
                ctx.getSource().sendFailure(
                        Component.literal("[Manta] no perf data — run /manta debug perf and render some frames first"));
                return 0;
            }
            try {
                // Any `Exception` from the writer becomes a failure reply; the path is shown only
                // on success.
                Path out = PerfReportWriter.writeReport(s);
                ctx.getSource().sendSuccess(
                        () -> Component.literal("[Manta] perf dump (" + s.windowFrames() + " frames): " + out),
                        false);
                return 1;
            } catch (Exception e) {
                ctx.getSource().sendFailure(Component.literal("[Manta] perf dump failed: " + e.getMessage()));
                return 0;
            }
        }));
        debugCommand.then(perfCommand);

        // /manta debug cef partial on|off・stats・reset — CEF の partial upload 切替と
        // 計数の表示・リセット。partial 切替時と reset 時は全 surface の計数を 0 に戻す。
        LiteralArgumentBuilder<CommandSourceStack> cefCommand = Commands.literal("cef");
        // /manta debug cef partial <true|false> sets the upload mode; the Brigadier bool argument
        // accepts only true or false.
        cefCommand.then(Commands.literal("partial").then(
                Commands.argument("on", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            // A static flag on `ChromeBrowserSurface`, so the change applies to
                            // every surface at once.
                            ChromeBrowserSurface.PARTIAL_UPLOAD = on;
                            // 切替時に計数を 0 に戻し、以降の値で切替後の挙動を判定できるようにする。
                            int reset = VideoCounters.resetStats();
                            // The videoNode skip counts are reset along with the surface counters,
                            // so both sets of numbers restart together.
                            VideoPlacement.resetSkipCounts();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "[Manta] cef partial upload: " + on
                                            + " (counters reset on " + reset + " surface(s))"),
                                    false);
                            return 1;
                        })));
        cefCommand.then(Commands.literal("stats").executes(ctx -> {
            // Indices as printed: 0 paint, 1 full-equivalent, 2 uploaded, 3 full uploads, 4 to 8
            // native counters.
            long[] st = VideoCounters.totalStats();
            // Uploaded divided by full-equivalent. For example, 250 uploaded against 1000
            // full-equivalent prints 0.250; a zero full-equivalent prints 0.0 instead of dividing
            // by zero.
            double ratio = st[1] > 0 ? (double) st[2] / st[1] : 0.0;
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    "[Manta] cef paint=%d uploaded=%d full-equiv=%d ratio=%.3f fullUploads=%d | native paint=%d copy=%d jni=%d dirty=%d rects=%d",
                    st[0], st[2], st[1], ratio, st[3], st[4], st[5], st[6], st[7], st[8])),
                    false);
            // videoNode のスキップ理由ごとの内訳。
            long[] skips = VideoPlacement.getSkipCounts();
            StringBuilder skipLine = new StringBuilder("[Manta] videoNode");
            // The labels are read by the same index as `skips`. The loop is bounded by the counts
            // array, so each count is printed with its label.
            for (int i = 0; i < skips.length; i++) {
                skipLine.append(' ').append(VideoPlacement.SKIP_LABELS[i])
                        .append('=').append(skips[i]);
            }
            // The native library state is appended to the same line as the skip counts.
            skipLine.append("  nativeLoaded=").append(MCSSChrome.isLibraryLoaded());
            String skipText = skipLine.toString();
            ctx.getSource().sendSuccess(() -> Component.literal(skipText), false);
            // An empty sessions string is shown as "(none)".
            String sessions = VideoCounters.describeSessions();
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] sessions=" + (sessions.isEmpty()
                            ? "(none)" : sessions)), false);
            // 動画単位の内訳。
            var perSession = VideoCounters.snapshotStats();
            // One line per video session, built from that session's counter array, which uses the
            // same index layout as the totals.
            for (var entry : perSession.entrySet()) {
                long[] v = entry.getValue();
                double r = v[1] > 0 ? (double) v[2] / v[1] : 0.0;
                // Integer division, so 4096 bytes over 10 paints prints 409. Zero paints print 0
                // instead of dividing by zero.
                long bytesPerPaint = v[0] > 0 ? v[2] / v[0] : 0L;
                String line = String.format(
                        "[Manta] video %s paint=%d upload=%d B/paint=%d ratio=%.3f full=%d",
                        entry.getKey(), v[0], v[2], bytesPerPaint, r, v[3]);
                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
            }
            return 1;
        }));
        // Resets the same two counter sets as the partial toggle, but leaves the upload mode as it
        // is.
        cefCommand.then(Commands.literal("reset").executes(ctx -> {
            int reset = VideoCounters.resetStats();
            VideoPlacement.resetSkipCounts();
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] cef counters reset ("
                            + reset + " surface(s), videoNode 内訳も 0)"), false);
            return 1;
        }));
        debugCommand.then(cefCommand);

        // /manta debug scene <id> — 性能シーン（PerfSceneScreen）を開く。
        LiteralArgumentBuilder<CommandSourceStack> sceneCommand = Commands.literal("scene");
        // /manta debug scene <id> validates against the known ids here; `requestDeferredSceneOpen`
        // itself does no checking.
        sceneCommand.then(Commands.argument("id", StringArgumentType.word()).executes(ctx -> {
            String sceneId = StringArgumentType.getString(ctx, "id");
            // An unknown id fails at once and lists the available ids; nothing is scheduled.
            if (!PerfSceneScreen.isValidSceneId(sceneId)) {
                ctx.getSource().sendFailure(Component.literal(
                    "[Manta] unknown scene: " + sceneId
                        + " (available: " + String.join(", ", PerfSceneScreen.SCENE_IDS) + ")"));
                return 0;
            }
            // 即時には切り替えず、次の tick で開くよう予約する。
            requestDeferredSceneOpen(sceneId);
            ctx.getSource().sendSuccess(
                () -> Component.literal("[Manta] opening perf scene: " + sceneId), false);
            return 1;
        }));
        debugCommand.then(sceneCommand);

        // /manta debug hitmap — 開いている JsonLayout screen の EventGraph をヒットマップとして
        // manta-inspect/hitmap-<screen>.json にダンプする。対象 screen が開いた tick で1回走る。
        debugCommand.then(Commands.literal("hitmap")
                .executes(ctx -> {
                    // The reply goes out before the wait starts. The dump happens on the first
                    // tick a layout screen is detected, within the 600-tick window.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "[Manta] hitmap scheduled — open the target screen within 30s to dump"),
                            false);
                    // Uses the same single deferred slot as the golden commands, so it replaces
                    // any golden task still waiting.
                    requestDeferredClientTask(
                            GoldenScreenshots::isLayoutScreen,
                            () -> {
                                // The screen is read again when the task runs, because the screen
                                // that satisfied the ready check is the one to dump.
                                Minecraft mc = Minecraft.getInstance();
                                Screen screen = mc.screen;
                                if (screen == null) {
                                    clientChat("[Manta] no screen open");
                                    return;
                                }
                                JsonObject root;
                                if (screen instanceof JsonLayoutPlainScreen jps) {
                                    root = JsonLayoutPlainScreen.layoutOf(jps);
                                } else if (screen instanceof JsonLayoutScreen jls) {
                                    root = JsonLayoutScreen.layoutOf(jls);
                                } else {
                                    clientChat("[Manta] not a JsonLayout screen: "
                                            + screen.getClass().getSimpleName());
                                    return;
                                }
                                if (root == null) { clientChat("[Manta] layout not initialized"); return; }
                                // A missing entry or a missing event graph is reported as a
                                // compile failure.
                                LayoutCache.CacheEntry compiled = LayoutCache.getEntry(root);
                                if (compiled == null || compiled.getEventGraph() == null) {
                                    clientChat("[Manta] compile failed");
                                    return;
                                }
                                // The screen's simple class name is added to the exported object
                                // before it is written.
                                JsonObject out = HitMapExporter.toJson(compiled.getEventGraph());
                                out.addProperty("screen", screen.getClass().getSimpleName());
                                // Example: a screen class named `JsonLayoutPlainScreen` gives
                                // manta-inspect/hitmap-jsonlayoutplainscreen.json under the game
                                // directory.
                                Path path = Paths.get(mc.gameDirectory.getPath(),
                                        "manta-inspect",
                                        "hitmap-" + screen.getClass().getSimpleName().toLowerCase() + ".json");
                                try {
                                    Files.createDirectories(path.getParent());
                                    // Written as pretty-printed UTF-8 JSON, overwriting any
                                    // earlier hitmap for the same screen class.
                                    Files.writeString(path,
                                            new GsonBuilder().setPrettyPrinting()
                                                    .create().toJson(out),
                                            StandardCharsets.UTF_8);
                                    // The clickable count is read back from the exported JSON; any
                                    // `Throwable` raised inside this try block, including from
                                    // that read, is reported as a write failure.
                                    clientChat("[Manta] hitmap (" + out.get("clickableCount").getAsInt()
                                            + " clickable) -> " + path);
                                } catch (Throwable t) {
                                    clientChat("[Manta] hitmap write failed: " + t);
                                }
                            },
                            () -> clientChat("[Manta] hitmap timed out — no Manta screen was opened"));
                    return 1;
                }));

        // /manta debug parity — binding cache と handler の結果を突き合わせる（デバッグ用）。
        // 結果は perf dump の client.dirty.parity に出る。ON にした瞬間に counter をリセットする。
        debugCommand.then(Commands.literal("parity").executes(ctx -> {
            // The new value is computed from the current flag, and the counters are reset only on
            // the off-to-on transition.
            boolean on = !DebugFlags.BINDING_PARITY_CHECK;
            DebugFlags.BINDING_PARITY_CHECK = on;
            // Resetting as the check turns on means the perf dump covers only comparisons made
            // since this call.
            if (on) EqualityStats.reset();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug parity (cache vs handler 突き合わせ): " + on
                            + (on ? " — perf dump の client.dirty.parity に出ます" : "")),
                    false);
            return 1;
        }));

        // /manta debug nocache — binding handler 結果キャッシュを bypass する。
        // 元に戻すには再度実行する。
        debugCommand.then(Commands.literal("nocache").executes(ctx -> {
            // A plain toggle; running it a second time restores normal caching.
            DebugFlags.BYPASS_BINDING_CACHE = !DebugFlags.BYPASS_BINDING_CACHE;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] debug nocache (bypass cache): " + DebugFlags.BYPASS_BINDING_CACHE),
                    false);
            return 1;
        }));

        // /manta debug verbose — 診断ログをまとめてトグルする（既定OFF）。
        debugCommand.then(Commands.literal("verbose").executes(ctx -> {
            // All four log flags take the new value derived from `AnimatedLayoutNode.DIAG_LOG`, so
            // flags that had drifted apart come back into line.
            boolean on = !AnimatedLayoutNode.DIAG_LOG;
            AnimatedLayoutNode.DIAG_LOG = on;
            LayoutCache.DIAG_LOG = on;
            JsonLayoutPlainScreen.DIAG_LOG_INIT = on;
            JsonLayoutScreen.DIAG_LOG_INIT = on;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[Manta] verbose logging: " + on
                            + " (check latest.log for Manta-* markers)"),
                    false);
            return 1;
        }));

        // /manta debug clock freeze|unfreeze — FrameClock を凍結/解除する。
        // 引数なしでは現在の状態を表示する。
        LiteralArgumentBuilder<CommandSourceStack> clockCommand = Commands.literal("clock");
        // Freezes at the current clock reading, so animations hold at the frame being shown.
        clockCommand.then(Commands.literal("freeze").executes(ctx -> {
            FrameClock.freeze(FrameClock.nanos());
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] clock FROZEN — animations hold still (/manta debug clock unfreeze で再開)"),
                    false);
            return 1;
        }));
        clockCommand.then(Commands.literal("unfreeze").executes(ctx -> {
            // Unfreezing is also part of /manta debug off.
            FrameClock.unfreeze();
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] clock unfrozen"),
                    false);
            return 1;
        }));
        // With no argument, the command only reports whether the clock is frozen or live.
        clockCommand.executes(ctx -> {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] clock: " + (FrameClock.isFrozen() ? "FROZEN" : "live")),
                    false);
            return 1;
        });
        debugCommand.then(clockCommand);

        // /manta debug motion full|reduced|off — 動き削減レベルを切り替える。
        // 引数なしでは現在のレベルを表示する。
        LiteralArgumentBuilder<CommandSourceStack> motionCommand = Commands.literal("motion");
        // One literal per enum constant, named with `Locale.ROOT` lowercasing. The loop variable
        // is captured separately on each pass, so each literal sets its own level.
        for (MotionPolicy.Level level : MotionPolicy.Level.values()) {
            motionCommand.then(Commands.literal(level.name().toLowerCase(Locale.ROOT)).executes(ctx -> {
                MotionPolicy.setLevel(level);
                ctx.getSource().sendSuccess(
                        () -> Component.literal("[Manta] reduced-motion: " + level),
                        false);
                return 1;
            }));
        }
        // With no argument, the command reports the current level and the three literal choices.
        motionCommand.executes(ctx -> {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] reduced-motion: " + MotionPolicy.level + " (full|reduced|off)"),
                    false);
            return 1;
        });
        debugCommand.then(motionCommand);

        // Resets every overlay, cache and log flag and unfreezes the clock. It leaves the motion
        // level, the CEF upload mode and the video counters as they are.
        debugCommand.then(Commands.literal("off").executes(ctx -> {
            DebugFlags.SHOW_BOUNDS = false;
            DebugFlags.SHOW_EVENT_BOUNDS = false;
            DebugFlags.SHOW_CLASS_LABELS = false;
            DebugFlags.SHOW_PERF_STATS = false;
            DebugFlags.BYPASS_BINDING_CACHE = false;
            DebugFlags.BINDING_PARITY_CHECK = false;
            AnimatedLayoutNode.DIAG_LOG = false;
            LayoutCache.DIAG_LOG = false;
            JsonLayoutPlainScreen.DIAG_LOG_INIT = false;
            JsonLayoutScreen.DIAG_LOG_INIT = false;
            FrameClock.unfreeze();
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] all debug overlays off"),
                    false);
            return 1;
        }));

        // The debug subtree is attached under /manta here, after all its children are built.
        rootCommand.then(debugCommand);

        // /manta reload resources — resource pack 全体 reload + V3 layout cache
        // の強制 invalidation。
        reloadCommand.then(Commands.literal("resources").executes(ctx -> {
            // /manta reload resources finishes animations and clears caches both before and after
            // a full resource pack reload.
            Minecraft mc = Minecraft.getInstance();
            // アニメを完了させ V3 cache を掃いてから resource pack を reload する。
            AnimatedLayoutNode.completeNewAnimationsFor(500L);
            // The first clear happens before the reload starts, so no stale compiled layout is
            // used while the reload is running.
            LayoutCache.clearCache();
            MotionAnimations.disposeAll();
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] reloading resource packs..."),
                    false);
            // Runs once the reload future completes and clears the cache again. Motion animations
            // are disposed only before the reload, not in this callback.
            mc.reloadResourcePacks().thenRun(() -> {
                // Resource pack reload 完了後にも V3 cache を掃く。
                AnimatedLayoutNode.completeNewAnimationsFor(500L);
                LayoutCache.clearCache();
                // The completion notice goes to the local player, because the command has already
                // returned by this point.
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                            Component.literal("[Manta] resource reload complete"),
                            false);
                }
            });
            // Returns at once; the reload is still running.
            return 1;
        }));

        // Attached last, so the "resources" child is already on the reload node.
        rootCommand.then(reloadCommand);

        // ── Web video runtime diagnostics ──────────────────────────────────
        LiteralArgumentBuilder<CommandSourceStack> videoCommand = Commands.literal("video");
        // /manta video prewarm calls `prewarm` on the runtime picked by `VideoSession`, then
        // reports that runtime's description and status.
        videoCommand.then(Commands.literal("prewarm").executes(ctx -> {
            // Ask the session layer for the active runtime, prewarm it (consent
            // to install and load it) and report its description and status.
            WebVideoRuntime runtime = VideoSession.getChromeRuntimeOrFallback();
            // The status in the reply is read right after `prewarm` returns.
            runtime.prewarm();
            ctx.getSource().sendSuccess(
                    () -> Component.literal("[Manta] video prewarm requested — runtime: "
                            + runtime.describe() + " status=" + runtime.getStatus()),
                    false);
            return 1;
        }));
        rootCommand.then(videoCommand);

        // Register under "manta" + alias "mcss".
        try {
            // The node returned by `register` becomes the redirect target, so /mcss reaches the
            // same children as /manta.
            var rootNode = dispatcher.register(rootCommand);
            // A redirect rather than a copy, so later changes to the /manta node are seen through
            // /mcss too.
            dispatcher.register(Commands.literal("mcss").redirect(rootNode));
            // The "manta6" lab command is registered only on the client dist, inside the same try
            // block as the main tree.
            if (FMLEnvironment.dist.isClient()) {
                registerManta6(dispatcher);
            }
        } catch (IllegalArgumentException ignored) {
            // Registration failure is ignored.
        }
    }

    /**
     * Becomes true as soon as `init` starts; it does not mean that every registration in `init`
     * has finished.
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
