package com.ixleria.api.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.MantaAuth;
import com.ixleria.api.anim.Animation;
import com.ixleria.api.anim.Transition;
import com.ixleria.api.wiki.Wiki;
import com.ixleria.internal.AnimatedNode;
import com.ixleria.internal.AnimationPresets;
import com.ixleria.internal.AnimationStats;
import com.ixleria.internal.BindingCache;
import com.ixleria.internal.CaretOwner;
import com.ixleria.internal.ClickableIndex;
import com.ixleria.internal.DefaultValues;
import com.ixleria.internal.DirtyTracker2;
import com.ixleria.internal.DynamicTransitions;
import com.ixleria.internal.FocusState;
import com.ixleria.internal.FrameClock;
import com.ixleria.internal.FrameScope;
import com.ixleria.internal.HoverState;
import com.ixleria.internal.LayoutNode;
import com.ixleria.internal.LayoutRuntime;
import com.ixleria.internal.PerfCounters;
import com.ixleria.internal.PerfSource;
import com.ixleria.internal.RenderFrameHooks;
import com.ixleria.internal.ResizeHandle;
import com.ixleria.internal.TransformCache;
import com.ixleria.internal.TransitionState;
import com.ixleria.internal.UiScaleConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonLayoutPlainScreen extends Screen implements JsonLayoutHandler {
    private JsonObject layout;
    private int dialogW, dialogH;
    private int dialogX, dialogY;
    private float dialogScale = 1f;

    private JsonObject overlay;
    private String lastOverlayJson;
    private int overlayW, overlayH;
    private int overlayX, overlayY;
    private float overlayScale = 1f;

    // Overlay entrance timestamp.
    private long overlayOpenNano = 0L;

    // Overlay exit: fade+shrink once overlayJson() returns null.
    private boolean overlayClosing = false;
    private long overlayClosingNano = 0L;

    private JsonLayoutEngine.DragHit activeDrag;
    private int dragOriginX, dragOriginY;

    /**
     * True between {@link #onClose} and {@link #performClose}: plays the close animation on the
     * whole dialog + overlay, and swallows key, click and scroll input for its duration
     * ({@link #performClose} runs after).
     */
    private boolean closing = false;
    private long closeStartNano = 0L;

    /**
     * Entrance anchor for open animations. Set by the first {@link #render}.
     */
    protected long screenOpenNano = 0L;

    /**
     * Per-screen-class last-render timestamp, used by the {@link #DIAG_LOG_INIT} log to report
     * the gap between the last render and this {@link #init} call.
     */
    private static final Map<Class<?>, Long> LAST_RENDER_NANO_PER_CLASS = new ConcurrentHashMap<>();

    /**
     * Diagnostic flag. Logs every {@link #init} call with timing + class name + this#.
     * Default off.
     */
    public static volatile boolean DIAG_LOG_INIT = false;

    private static final Logger DIAG_INIT =
            LoggerFactory.getLogger("Manta-PlainInit");

    /**
     * Whether the global v3 animation state was already reset for this screen.
     */
    private boolean v3EntranceStateCleared = false;
    /** Resize grip — see {@link #resizeGripEnabled}. */
    private final ResizeHandle resizeGrip = new ResizeHandle();

    /**
     * The v3 layout runtime — every render/geometry/
     * progress map this screen owns is in here, not as fields.
     * Render body calls {@code session.render(...)}.
     */
    private final LayoutRuntime session = new LayoutRuntime();

    /**
     * Overlay entrance scale from the OVERLAY_ENTER preset; 1.0 when there is no
     * entrance timestamp or in wiki capture mode.
     */
    private static float computeOverlayEntranceScale(long openNano) {
        // Wiki capture mode and an unset timestamp both render the overlay at full size.
        if (JsonLayoutScreen.WIKI_CAPTURE_MODE) return 1f;
        if (openNano == 0L) return 1f;
        return AnimationPresets.OVERLAY_ENTER.value("scale", AnimationPresets.elapsedMillis(openNano), 1f);
    }

    /**
     * Generic dialog entrance scale. Overlays keep {@link #computeOverlayEntranceScale}.
     */
    private float dialogEntranceScale() {
        // Before the first render, or in wiki capture mode, the grip is drawn unscaled.
        if (screenOpenNano == 0L || JsonLayoutScreen.WIKI_CAPTURE_MODE) return 1f;
        return AnimationPresets.SLOT_OPEN.progress(AnimationPresets.elapsedMillis(screenOpenNano));
    }

    // ── Constructor ──

    public JsonLayoutPlainScreen(Component title) {
        super(title);
        // This runs before any field is used. If it throws, construction aborts.
        MantaAuth.requireAuthorizedCaller();
    }

    // ── Subclass API ──

    /**
     * Return the card layout JSON string. Called and parsed on every {@link #init()}.
     */
    protected abstract String layoutJson();

    /**
     * Default true: reset stale v3 animation/transition state once when this screen first
     * inits so JSON entrance animations replay after singleton caches survive across
     * opens. Override to false only if you want state to persist across re-opens.
     */
    protected boolean resetGlobalAnimStateOnInit() {
        return true;
    }

    /**
     * Default no-op: no dynamic text. Override to provide dynamic text.
     */
    @Override
    public String getDynamicText(final String[] classes, final String key) {
        return null;
    }

    /**
     * Default no-op. Override to let
     * {@code {handler:key,...}} drive sliders / progress fills on a Plain+Gson screen.
     */
    @Override
    public Integer getDynamicNumber(final String[] classes, final String key, final int defaultValue) {
        return null;
    }

    /**
     * Default no-op. Called for every element click (except wiki-btn) before the overlay /
     * main dispatch in {@link #onElementClick(String[], int, int, int)}.
     */
    @Override
    public void onElementClick(final String[] classes, final int mx, final int my) {
    }

    /**
     * Script-free presets for common animation names (dialog open, popups).
     * Override for custom names.
     */
    @Override
    public Animation getDynamicAnimation(final String[] classes, final String animationName) {
        if (animationName == null) {
            return null;
        }
        // The exact name is checked first. Any other name ending in "-popup-open" gets the 220 ms
        // pop-in.
        if ("dialog-open".equals(animationName)) {
            return Animation.scaleIn(180L);
        }
        if (animationName.endsWith("-popup-open")) {
            return Animation.popIn(220L);
        }
        return null;
    }

    /**
     * Script-free toggle presets ({@code "toggle-bg"} / {@code "toggle-knob"}); override for custom names.
     */
    @Override
    public Transition getDynamicTransition(final String[] classes, final String transitionName) {
        if (transitionName == null) {
            return null;
        }
        if ("toggle-bg".equals(transitionName)) {
            return Transition.toggleBg();
        }
        if ("toggle-knob".equals(transitionName)) {
            return Transition.toggleKnob();
        }
        return null;
    }

    // Overlay lifecycle is derived from the screen's own {@link #overlayJson()} return value
    // in {@link #refreshOverlay()} — no separate show flag: return non-null to open/keep it,
    // null to close. The close hooks below stay for the few cases that can't just return null.

    /**
     * Close the currently-open overlay (used on Esc and on a {@code mc-popup-close} click).
     * Return true if something closed. Default false.
     */
    protected boolean closeOpenOverlay() {
        return false;
    }

    /**
     * Called on a click <i>outside</i> the open overlay's rect, e.g. to dismiss transient popups.
     * The click is swallowed either way. Default false.
     */
    protected boolean closeTransientOverlays() {
        return false;
    }

    /**
     * Click on an element while an overlay may be active. Return true to consume it;
     * false passes it on to {@link #handleMainClick}. Default false.
     */
    protected boolean handleOverlayClick(final String[] classes, int mx, int my, int button) {
        return false;
    }

    /**
     * Clicks not consumed by the overlay hooks or the close/wiki buttons — the dialog's own content.
     * Default no-op.
     */
    protected void handleMainClick(final String[] classes, int mx, int my, int button) {
    }

    /**
     * Override to register a per-screen wiki page id. Left-clicking an element with class
     * {@code wiki-btn} opens the wiki at this page; pressing <b>F1</b> (without Ctrl) opens the
     * current wiki page if one is set, else this page. Default null: no wiki page.
     */
    protected String wikiPageId() {
        return null;
    }

    @Override
    public void onElementClick(final String[] classes, int mx, int my, int button) {
        // Consume gates: stop internal events from reaching the user override.
        if (DefaultValues.get().consumesClick(classes)) {
            return;
        }
        for (String c : classes) {
            if ("wiki-btn".equals(c)) {
                final String wp = wikiPageId();
                if (wp != null && !wp.isEmpty()) {
                    Wiki.open(wp);
                }
                return; // wiki-btn always swallowed
            }
        }
        // All clicks (outside a drag) land here: buttons, popup items, and overlay backgrounds.
        // Dispatch runs first so every element click reaches onElementClick —
        // screens use it to filter by index/key themselves.
        onElementClick(classes, mx, my);
        // Popup close: mc-popup-close closes the open overlay if the screen handles it.
        for (String c : classes) {
            if ("mc-popup-close".equals(c)) {
                // If closeOpenOverlay returns false, the mc-popup-close click continues on to the
                // overlay and main hooks.
                if (closeOpenOverlay()) return;
            }
        }
        // Then deliver to the overlay hook.
        if (handleOverlayClick(classes, mx, my, button)) return;
        // Not consumed: the click is the dialog's own content.
        handleMainClick(classes, mx, my, button);
    }

    // ── Public keyboard entry ──

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Input during a dialog close or an overlay fade-out is swallowed, Esc included, so
        // neither animation can be restarted or interrupted.
        if (closing) return true; // dialog close in flight: swallow all input
        if (overlayClosing) return true; // overlay fade-out in flight: swallow input too
        // Esc is handled before keyboard focus, so a focused element cannot intercept it. An open
        // overlay is closed first, and only if closeOpenOverlay reports nothing closed does the
        // dialog close.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            // Close the top dismissible layer (open overlay) before this dialog; onClose runs the anim.
            if (closeOpenOverlay()) return true;
            onClose();
            return true;
        }
        // Focus keys are handled before F1. Anything not consumed here or by F1 falls through to
        // vanilla handling.
        if (handleKeyboardFocus(keyCode, modifiers)) return true;
        // F1 without Ctrl: open the wiki at the current page if one is set, else this screen's page.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F1
                && (modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) == 0) {
            final String p = DefaultValues.get().currentWikiPage();
            final String wp = p != null ? p : wikiPageId();
            if (wp != null && !wp.isEmpty()) {
                Wiki.open(wp);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ── Overlay-lifecycle hooks (default no-op) ──

    /**
     * Start the dialog's close animation (rendered in {@link #render}) rather than tearing the
     * screen down at once — {@link #performClose} runs when it finishes. ESC funnels here too,
     * so overriding this captures both.
     */
    @Override
    public void onClose() {
        // The guard keeps a second close request from restarting the animation clock. Focus is
        // cleared before the branch, so the animated and immediate paths both drop it.
        if (closing) return;
        // Drop logical focus on every close path so a stale focused element can't swallow
        // the next screen's input.
        FocusState.clearFocus();
        // Wiki capture mode always closes at once, regardless of closeAnimEnabled.
        if (closeAnimEnabled() && !JsonLayoutScreen.WIKI_CAPTURE_MODE) {
            closing = true;
            closeStartNano = FrameClock.currentNanos();
        } else {
            performClose();
        }
    }

    /**
     * Actually shut the screen. Default calls {@code Screen.onClose()}. Override to <em>return</em>
     * to a parent / wiki screen — invoked after {@link #onClose}'s close animation finishes, or
     * right away when the animation is off.
     */
    public void performClose() {
        super.onClose();
    }

    /**
     * Play a close animation before {@link #performClose} runs. On by default; returning false
     * makes {@link #onClose} close at once.
     */
    protected boolean closeAnimEnabled() {
        return true;
    }

    /**
     * 0 when not closing; 0..1 while {@link #onClose} is fading/shrinking (set when shutdown begins, not when the dialog last showed).
     */
    private float closeProgress() {
        if (!closing) return 0f;
        final long e = AnimationPresets.elapsedMillis(closeStartNano);
        return AnimationPresets.CLOSE_PROGRESS.progress(e);
    }

    // ── Subclass overlay + dialog hooks ──

    /**
     * (Re)return the overlay layout when this screen wants one shown, <b>null when it wants it
     * gone</b>. The base drives the whole open/close lifecycle (scale-in, backdrop, fade+shrink
     * out) from this value, so no extra flag is needed: open with non-null, close out with null.
     * Default null (no overlay).
     */
    protected String overlayJson() {
        return null;
    }

    /**
     * Hook for work that must happen after the dialog body renders but inside the close
     * transform (e.g. drawing a dialog-hosted scrollbar).
     */
    protected void afterDialogRender(final GuiGraphics g, final int mx, final int my,
                                     final float partialTicks) {
    }

    // ── Screen lifecycle ──

    @Override
    public void init() {
        super.init();
        if (DIAG_LOG_INIT) {
            Long lastRenderNs = LAST_RENDER_NANO_PER_CLASS.get(getClass());
            // The gap is -1 until some screen of this class has rendered.
            long drawSinceLastMs = lastRenderNs == null ? -1L
                    : (System.nanoTime() - lastRenderNs) / 1_000_000L;
            DIAG_INIT.info("[INIT-Plain] screen={} this#{} width={}x{} gapMs(render)={}",
                    getClass().getSimpleName(),
                    System.identityHashCode(this), width, height, drawSinceLastMs);
        }
        final String json = layoutJson();
        // With no layout JSON, init returns before parsing. Any previous layout is kept, and
        // render skips the dialog body when layout is null.
        if (json == null || json.isEmpty()) return;
        // The layout JSON must be an object. Malformed JSON or a non-object root throws out of
        // init.
        layout = JsonParser.parseString(json).getAsJsonObject();

        // Fresh layout: drop the session's cached handles.
        session.getHandleCache().clear();
        if (JsonLayoutPlainScreen.DIAG_LOG_INIT) {
            DIAG_INIT.info("[INIT-Plain] parsed layout JsonObject#{} for {}",
                    System.identityHashCode(layout), getClass().getSimpleName());
        }
        // The reset runs at most once per screen instance. Later init calls, for example on window
        // resize, keep the running animations instead of replaying entrances.
        if (!v3EntranceStateCleared && resetGlobalAnimStateOnInit()) {
            AnimatedNode.clearForLayout(layout);
            DynamicTransitions.reset();
            v3EntranceStateCleared = true;
        }

        // Auto-fit the dialog to the viewport.
        dialogW = layout.get("w").getAsInt();
        dialogH = layout.get("h").getAsInt();
        layoutDialog();
        // Open overlays are re-fitted because the viewport and dialogScale may both have changed.
        if (overlay != null) {
            layoutOverlay(); // re-fit an open overlay against the new viewport too
        }
    }

    /**
     * Auto-fit + center the dialog (hook {@link #autoScaleEnabled} / {@link #dialogAnchor}).
     */
    private void layoutDialog() {
        dialogScale = autoScaleEnabled()
                ? computeAutoScale(dialogW, dialogH, width, height, autoScaleMargin()) : 1f;
        final int dw = Math.round(dialogW * dialogScale);
        final int dh = Math.round(dialogH * dialogScale);
        // The anchor receives the scaled size, so it can align the visible card.
        final int[] anchor = dialogAnchor(dw, dh);
        if (anchor != null) {
            dialogX = anchor[0];
            dialogY = anchor[1];
        } else {
            // Centering uses integer division, so an odd leftover pixel goes to the right and
            // bottom.
            dialogX = (width - dw) / 2;
            dialogY = (height - dh) / 2;
        }
    }

    /**
     * Resize grip shows only if autoscale is on and the overlay JSON (if any) allows it.
     */
    protected boolean resizeGripEnabled() {
        return autoScaleEnabled() && ResizeHandle.allowsResize(overlay);
    }

    /**
     * The scaled rect the grip hangs off: the overlay while one is open, else the dialog.
     *
     * @return {x, y, w, h} on screen
     */
    private int[] gripRect() {
        if (overlay != null) {
            return new int[]{
                    overlayX, overlayY, Math.round(overlayW * overlayScale), Math.round(overlayH * overlayScale)};
        }
        return new int[]{dialogX, dialogY, dialogDisplayW(), dialogDisplayH()};
    }

    /**
     * Override to peg the dialog to a custom anchor; it is re-applied before every render and hit test.
     *
     * @param dw scaled dialog width
     * @param dh scaled dialog height
     * @return {x, y} top-left in screen coords, or null to auto-center
     */
    protected int[] dialogAnchor(final int dw, final int dh) {
        return null;
    }

    /**
     * Refresh anchors before rendering/hit tests.
     */
    private void refreshAnchor() {
        final int[] anchor = dialogAnchor(dialogDisplayW(), dialogDisplayH());
        if (anchor != null) {
            dialogX = anchor[0];
            dialogY = anchor[1];
        }
    }

    /**
     * Whether the dialog auto-fits the viewport. Default true.
     */
    protected boolean autoScaleEnabled() {
        return true;
    }

    /**
     * Fraction of the viewport the scaled dialog may fill. Default 0.95.
     */
    protected float autoScaleMargin() {
        return 0.95f;
    }

    /**
     * Fit scale capped by the configured UI scale: min(scale, fit). 1 for non-positive sizes.
     */
    static float computeAutoScale(int w, int h, int screenW, int screenH, final float margin) {
        // The fit is capped by the configured UI scale. For example, a 400x300 dialog on a 320x240
        // screen with margin 0.95 gives min(0.8, 0.8) * 0.95 = 0.76, or less if UiScaleConfig is
        // lower. Any non-positive size yields 1.
        if (w <= 0 || h <= 0 || screenW <= 0 || screenH <= 0) return 1f;
        final float fit = Math.min((float) screenW / w, (float) screenH / h) * margin;
        return Math.min(UiScaleConfig.getScale(), fit);
    }

    /**
     * Dialog top-left in screen coordinates.
     */
    protected int dialogX() {
        return dialogX;
    }

    protected int dialogY() {
        return dialogY;
    }

    /**
     * Native (pre-scale) card size.
     */
    protected int dialogW() {
        return dialogW;
    }

    protected int dialogH() {
        return dialogH;
    }

    /**
     * Public re-export of {@link #dialogW()} for screens that live outside this package.
     */
    public final int getDialogW() {
        return dialogW;
    }

    public final int getDialogH() {
        return dialogH;
    }

    public final int getDialogScreenX() {
        return dialogX;
    }

    public final int getDialogScreenY() {
        return dialogY;
    }

    public final int getDialogDisplayW() {
        return dialogDisplayW();
    }

    public final int getDialogDisplayH() {
        return dialogDisplayH();
    }

    /**
     * Union bounds covering the base dialog plus any active overlay (the overlay can extend past the dialog).
     *
     * @return int[4]: {x, y, width, height} in screen coordinates
     */
    public final int[] visibleContentBounds() {
        // This is the union of the dialog and the scaled overlay. For example, a dialog at (40,
        // 30) sized 240x180 and an overlay at (100, 20) sized 200x100 give {40, 20, 260, 190}.
        // Width and height never drop below 1.
        int minX = dialogX;
        int minY = dialogY;
        int maxX = dialogX + dialogDisplayW();
        int maxY = dialogY + dialogDisplayH();
        if (overlay != null) {
            final int ow = Math.round(overlayW * overlayScale);
            final int oh = Math.round(overlayH * overlayScale);
            minX = Math.min(minX, overlayX);
            minY = Math.min(minY, overlayY);
            maxX = Math.max(maxX, overlayX + ow);
            maxY = Math.max(maxY, overlayY + oh);
        }
        return new int[]{minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY)};
    }

    public static JsonObject layoutOf(JsonLayoutPlainScreen screen) {
        return screen == null ? null : screen.layout;
    }

    /**
     * Whether an overlay is currently open. Use this to gate fire-and-forget polling
     * (ping ticks, status refreshes, etc.) so it doesn't churn underneath an
     * active modal popup.
     */
    public final boolean hasActiveOverlay() {
        return overlay != null;
    }

    /**
     * Id for the currently-open popup overlay, derived from the {@link #overlayJson} value
     * it was loaded from. Returns {@code null} when no overlay is currently open.
     */
    public String currentOverlayId() {
        if (overlay == null) return null;
        return deriveOverlayIdFromPath(lastOverlayJson);
    }

    /**
     * Id for {@link #currentOverlayId}: given the value {@link #refreshOverlay} cached when it
     * loaded the overlay, take the basename and strip the {@code .json} tail
     * ({@code "welcome-popup"}); inline JSON gets a hash-based id.
     *
     * <p>Detects inline JSON via the leading {@code '{'} char rather than
     * checking for {@code '/'}/{@code .json} substrings — those would also
     * appear in inline text that mentions a path.</p>
     */
    private static String deriveOverlayIdFromPath(String path) {
        if (path == null || path.isEmpty()) return null;
        final String trimmed = path.trim();
        // The hash is taken of the untrimmed string and masked to 16 bits, so the id has 1 to 4
        // hex digits and different inline specs can share one.
        if (trimmed.startsWith("{")) {
            return "overlay-" + Integer.toHexString(path.hashCode() & 0xFFFF);
        }
        // For example, "ui/popups/welcome-popup.json" gives "welcome-popup". A value with no slash
        // or no ".json" suffix is kept as is.
        int slash = path.lastIndexOf('/');
        String leaf = slash >= 0 ? path.substring(slash + 1) : path;
        if (leaf.endsWith(".json")) leaf = leaf.substring(0, leaf.length() - 5);
        return leaf;
    }

    // ── Dialog-space helpers (for subclasses that draw on the dialog canvas) ──

    /**
     * Current dialog scale (post-auto-fit). {@code 1.0f} when
     * {@link #autoScaleEnabled()} is false.
     */
    public final float dialogScale() {
        return dialogScale;
    }

    /**
     * Convert a dialog-local X (0..dialogW) into current screen X once transform is active.
     */
    protected final int dialogLocalToScreenX(int localX) {
        return dialogX + Math.round(localX * dialogScale);
    }

    /**
     * Convert a dialog-local Y (0..dialogH) into current screen Y once transform is active.
     */
    protected final int dialogLocalToScreenY(int localY) {
        return dialogY + Math.round(localY * dialogScale);
    }

    /**
     * Scale a logical-size amount (width / height / radius) into current screen pixels.
     */
    protected final int dialogScaleAmount(int logical) {
        return Math.round(logical * dialogScale);
    }

    /**
     * Visible (post-scale) dialog width in screen pixels.
     */
    protected int dialogDisplayW() {
        return Math.round(dialogW * dialogScale);
    }

    /**
     * Visible (post-scale) dialog height in screen pixels.
     */
    protected int dialogDisplayH() {
        return Math.round(dialogH * dialogScale);
    }

    /**
     * Convert a screen-space mouse X into dialog-local X — for hit testing / hover.
     */
    protected double toLocalMx(double screenX) {
        return (screenX - dialogX) / dialogScale;
    }

    /**
     * Convert a screen-space mouse Y into dialog-local Y — for hit testing / hover.
     */
    protected double toLocalMy(double screenY) {
        return (screenY - dialogY) / dialogScale;
    }

    // ── Overlay getters ──

    /**
     * X of the currently-open overlay, or -1 if none.
     */
    protected int overlayX() {
        // -1 marks "no overlay" for all four overlay getters.
        return overlay != null ? overlayX : -1;
    }

    /**
     * Y of the currently-open overlay, or -1 if none.
     */
    protected int overlayY() {
        return overlay != null ? overlayY : -1;
    }

    /**
     * Native (pre-scale) overlay width, or -1 if none.
     */
    protected int overlayW() {
        return overlay != null ? overlayW : -1;
    }

    /**
     * Native (pre-scale) overlay height, or -1 if none.
     */
    protected int overlayH() {
        return overlay != null ? overlayH : -1;
    }

    /**
     * True iff an overlay is currently open.
     */
    protected boolean isOverlayActive() {
        return overlay != null;
    }

    /**
     * Locate an element carrying {@code className} — overlay layout first (if one is open),
     * else the main layout. Returns null when absent.
     */
    protected int[] findElementByClass(final String className) {
        // An overlay match wins over an equal class name in the dialog.
        if (overlay != null) {
            final int[] r = JsonLayoutEngine.findElementByClass(overlay, className);
            if (r != null) return r;
        }
        return JsonLayoutEngine.findElementByClass(layout, className);
    }

    /**
     * Default position for a newly-shown overlay, given its native size.
     * Return {x, y} in screen coordinates (clamped into the viewport), or null to center it.
     */
    protected int[] overlayDefaultPosition(int overlayW, int overlayH) {
        return null;
    }

    /**
     * Re-derive the overlay from {@link #overlayJson()} and drive its open/close lifecycle:
     * a new non-null json (re)opens it with a fresh entrance; a null json starts the
     * fade+shrink (freeing it in {@link #render} once finished). Cached by string equality,
     * so repeated frames with the same JSON are free.
     */
    private void refreshOverlay() {
        final String json = overlayJson();
        // A null or empty spec only starts the close, and only once. Repeated null frames leave
        // overlayClosingNano untouched, so the fade keeps its timing.
        if (json == null || json.isEmpty()) {
            // Not wanted this frame → start the close (once). An in-flight fade plays out; the
            // frame it finishes clears the overlay in render.
            if (overlay != null && !overlayClosing) {
                overlayClosing = true;
                overlayClosingNano = FrameClock.currentNanos();
            }
            return;
        }
        // Cancel the fade before the equality test. If the same JSON comes back mid-fade, the
        // overlay stays with its original entrance timestamp and does not replay its pop. A
        // changed JSON falls through and reopens fresh.
        overlayClosing = false; // (re)wanted → cancel any fade-out in progress
        // lastOverlayJson is nulled in clearOverlayNow. Requesting the same spec after a completed
        // close therefore re-parses it and plays a new entrance.
        if (json.equals(lastOverlayJson)) return; // same spec → keep animating in place
        // Drop the old overlay's per-node animation state only on a real transition (old → new).
        if (overlay != null) {
            JsonLayoutEngine.clearAnimStateForTree(overlay);
            AnimatedNode.clearForLayout(overlay);
        }
        overlay = JsonParser.parseString(json).getAsJsonObject();
        overlayOpenNano = FrameClock.currentNanos();
        lastOverlayJson = json;
        // Overlay JSON must be an object with integer "w" and "h". A missing key fails here on a
        // null element.
        overlayW = overlay.get("w").getAsInt();
        overlayH = overlay.get("h").getAsInt();
        layoutOverlay();
    }

    /**
     * Scale + position the open overlay against the current dialog scale and viewport.
     */
    private void layoutOverlay() {
        // Keep the overlay card visually consistent with however the dialog itself
        // ended up being sized — copy its scale. The overlay JSON still declares native w/h.
        overlayScale = autoScaleEnabled() ? dialogScale : 1f;
        final int ow = Math.round(overlayW * overlayScale);
        final int oh = Math.round(overlayH * overlayScale);
        // Default-position hook (subclass override); else center in viewport.
        final int[] def = overlayDefaultPosition(overlayW, overlayH);
        if (def != null) {
            // The hook's position is clamped into the viewport. For example, width 320, scaled
            // width 200 and x 250 give 120, and x -10 gives 0. An overlay wider than the viewport
            // clamps to 0.
            overlayX = Math.max(0, Math.min(def[0], width - ow));
            overlayY = Math.max(0, Math.min(def[1], height - oh));
        } else {
            overlayX = (width - ow) / 2;
            overlayY = (height - oh) / 2;
        }
    }

    /**
     * Dispose the overlay immediately (drop anim state + clear the overlay fields). Used at the
     * end of the fade+shrink in {@link #render}.
     */
    private void clearOverlayNow() {
        if (overlay != null) {
            JsonLayoutEngine.clearAnimStateForTree(overlay);
            AnimatedNode.clearForLayout(overlay);
        }
        overlay = null;
        lastOverlayJson = null;
        overlayClosing = false;
    }

    /**
     * Hook for subclasses to apply their own blur chain under the dialog. The default
     * is a no-op.
     *
     * <p>{@code partialTick} is the tick-fraction expected by the shader pass.
     */
    protected void renderBlurredBackground(float partialTick) {
    }

    /**
     * Suppress vanilla's {@code renderTransparentBackground} dim wash; Manta screens draw their
     * own backdrop.
     */
    @Override
    public void renderTransparentBackground(final GuiGraphics guiGraphics) { /* intentionally blank */ }

    // ── Main render ──

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Perf counters and the frame clock bracket the whole frame.
        PerfCounters.begin(this);
        // The frame clock is started before the scope, and the finally block always ends the clock
        // and the perf counters, even if rendering throws.
        FrameClock.beginFrame();
        try (FrameScope frame = FrameScope.begin()) {
            renderFramed(g, mx, my, partialTick);
            return;
        } finally {
            FrameClock.endFrame();
            PerfCounters.end();
        }
    }

    private void renderFramed(GuiGraphics g, int mx, int my, float partialTick) {
        // Per-frame hooks and shared transition/hover state for this screen's session.
        RenderFrameHooks.begin();
        AnimationStats.beginFrame();
        TransformCache.setSession(System.identityHashCode(session));
        // The first flag means an overlay has opened and is not fading out. The second covers
        // either a dialog close or an overlay fade-out.
        TransitionState.set(overlayOpenNano != 0L && !this.overlayClosing,
                this.closing || this.overlayClosing);
        HoverState.reset();
        // The diagnostic gap uses System.nanoTime, not FrameClock, so it measures real elapsed
        // time regardless of how the frame clock is advanced.
        LAST_RENDER_NANO_PER_CLASS.put(getClass(), System.nanoTime());
        if (screenOpenNano == 0L) {
            screenOpenNano = FrameClock.currentNanos();
        }
        long vanillaWall = PerfCounters.wallNanos();
        long vanillaCpu = PerfCounters.cpuNanos();
        // Only the vanilla super.render call is charged to the VANILLA perf source. Everything
        // after it counts as this screen's own work.
        super.render(g, mx, my, partialTick);
        PerfCounters.addWall(PerfSource.VANILLA, PerfCounters.wallNanos() - vanillaWall);
        PerfCounters.addCpu(PerfSource.VANILLA, PerfCounters.cpuNanos() - vanillaCpu);
        // The anchor is refreshed before the overlay so this frame's dialog position is final
        // before anything paints or is measured.
        refreshAnchor(); // synchronously recenter the frame on its anchor before anything paints
        refreshOverlay(); // keep the overlay synced to overlayJson() each frame (open/close)
        final boolean hasOv = overlay != null;
        // Per-frame refresh of the shared default values.
        DefaultValues.get().refresh();
        // The close progress is read once per frame. The same closeT drives the shrink, the body
        // alpha, the grip alpha and the final performClose check.
        boolean closeA = this.closing;
        float closeT = closeA ? closeProgress() : 0f;
        if (closeA) {
            final int[] content = visibleContentBounds();
            final float cx = content[0] + content[2] / 2f;
            final float cy = content[1] + content[3] / 2f;
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0f);
            // The shrink goes from 1 to 0.85 over the close, pivoting on the union of dialog and
            // overlay. For example, closeT 0.5 gives 0.925.
            final float ds = 1f - 0.15f * closeT;
            g.pose().scale(ds, ds, 1f);
            g.pose().translate(-cx, -cy, 0f);
        }

        // Dialog body in dialog-local coordinates; the mouse is parked far off-canvas while an
        // overlay is open so the dialog shows no hover.
        if (layout != null) {
            g.pose().pushPose();
            g.pose().translate(dialogX, dialogY, 0);
            if (dialogScale != 1f) {
                g.pose().scale(dialogScale, dialogScale, 1f);
            }
            // While an overlay is open, the dialog gets a pointer far outside any card
            // (-0x40000000 local px), so nothing behind the modal shows hover. Hit tests for the
            // dialog are also skipped in that state.
            final int localMx = hasOv ? -0x40000000 : (int) Math.round(toLocalMx(mx));
            final int localMy = hasOv ? -0x40000000 : (int) Math.round(toLocalMy(my));
            tryRenderV3Primary(g, localMx, localMy, closeA ? 1f - closeT : 1f);
            g.pose().popPose();
        }

        // Overlay — the same shared v3 path; entrance uses the overlay scale for the pop feel.
        if (hasOv) {
            final long oElapsed = overlayClosing
                    ? AnimationPresets.elapsedMillis(overlayClosingNano) : 0L;
            // The overlay is freed only here, on the first frame past OVERLAY_EXIT. hasOv was
            // taken before this check, so the dialog keeps its parked pointer on that last frame
            // too.
            if (overlayClosing && AnimationPresets.OVERLAY_EXIT.isFinished(oElapsed)) {
                // Fade+shrink just finished → free the overlay.
                clearOverlayNow();
            } else {
                // The alpha runs 1 while open and follows OVERLAY_EXIT while closing. The backdrop
                // is black at 128 * alpha: 0x80000000 when fully shown, 64 << 24 at alpha 0.5.
                final float a = overlayClosing
                        ? AnimationPresets.OVERLAY_EXIT.value("alpha", oElapsed, 0f) : 1f;
                // Backdrop over whole screen for modal focus.
                g.fill(0, 0, width, height, ((int) (128 * a)) << 24);
                g.pose().pushPose();
                // Pivot on the overlay's center so the pop / fade+shrink scales it in place (the
                // pivot stays put and the scaled rect grows/shrinks around it). The exit
                // multiplies in its own scale curve.
                float ps = computeOverlayEntranceScale(overlayOpenNano);
                if (overlayClosing) {
                    ps *= AnimationPresets.OVERLAY_EXIT.value("scale", oElapsed, 0.85f);
                }
                final float sw = overlayW * overlayScale;
                final float sh = overlayH * overlayScale;
                final float pvx = overlayX + sw / 2f;
                final float pvy = overlayY + sh / 2f;
                // The 600 depth offset draws the overlay in front of the dialog body that was
                // drawn earlier this frame.
                g.pose().translate(pvx, pvy, 600f);
                final float ss = overlayScale * ps;
                if (ss != 1f) {
                    g.pose().scale(ss, ss, 1f);
                }
                // Undo the pivot shift in scaled space so the card's top-left sits at overlayX
                // when the entrance factor is 1. For example, overlayW 200, overlayScale 0.8 and
                // overlayX 60 give sw 160 and pivot 140; the shift of -100 local px times 0.8 is
                // -80, which lands at 60. As ps shrinks or grows, the card scales around the
                // pivot, not its corner.
                g.pose().translate(-(pvx - overlayX) / overlayScale, -(pvy - overlayY) / overlayScale, 0f);
                final int oMx = Math.round((mx - overlayX) / overlayScale);
                final int oMy = Math.round((my - overlayY) / overlayScale);
                // Shared v3 render lifecycle — the same sequence as the main body above.
                tryRenderV3(overlay, g, oMx, oMy, a);
                g.pose().popPose();
            }
        }

        // Resize grip above any overlay.
        if (layout != null && resizeGripEnabled()) {
            final int[] r = gripRect();
            // Drive the grip with the same entrance scale as the card it hangs off —
            // overlay while one is open, else the dialog — so it grows in with the card.
            final float gripIn = overlay != null ? computeOverlayEntranceScale(overlayOpenNano) : dialogEntranceScale();
            final boolean gripScaled = gripIn != 1f;
            // The grip scales about the centre of the card it hangs off, so it grows in step with
            // that card. The push is skipped when the factor is exactly 1.
            if (gripScaled) {
                final float gcx = r[0] + r[2] / 2f, gcy = r[1] + r[3] / 2f;
                g.pose().pushPose();
                g.pose().translate(gcx, gcy, 0f);
                g.pose().scale(gripIn, gripIn, 1f);
                g.pose().translate(-gcx, -gcy, 0f);
            }
            resizeGrip.render(g, r[0], r[1], r[2], r[3],
                    overlay != null ? overlayScale : dialogScale, mx, my, closeA ? 1f - closeT : 1f);
            if (gripScaled) g.pose().popPose();
        }
        afterDialogRender(g, mx, my, partialTick);
        if (closeA) {
            g.pose().popPose();
        }
        // Draw the shared default-values layer on top.
        DefaultValues.get().render(g, font);

        RenderFrameHooks.end();
        AnimationStats.endFrame();
        // Close driver — fire performClose once the shrink completes.
        if (closing && closeT >= 1f) {
            performClose();
        }
    }

    // ── Main input ──

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Press state is set before the closing check, and mouseReleased clears it with no such
        // check, so press and release stay paired even across a close.
        if (button == 0) {
            session.setPointerPressed(true);
        }
        if (closing) return true; // dialog close in flight: swallow clicks
        // Anchor and overlay are refreshed before hit testing because input can arrive between
        // renders. Without this, a click could test against a stale rect or an overlay that
        // overlayJson() already dropped.
        refreshAnchor();      // keep hit rects in sync with the anchor before testing clicks
        refreshOverlay();     // a click can arrive before the next render() updated the overlay
        if (overlayClosing) return true; // overlay fade-out in flight: swallow clicks until done
        // Resize grip first — it sits off the dialog corner, outside the body hit test.
        if (layout != null && resizeGripEnabled()) {
            final int[] r = gripRect();
            if (resizeGrip.onMousePressed(mx, my, button, r[0], r[1], r[2], r[3])) return true;
        }
        if (button == 0) {
            // Drags start only inside the overlay's native rect, or inside the dialog when no
            // overlay is open. The dialog is never draggable behind a modal.
            if (overlay != null) {
                final int ox = (int) Math.round((mx - overlayX) / overlayScale);
                final int oy = (int) Math.round((my - overlayY) / overlayScale);
                if (ox >= 0 && ox < overlayW && oy >= 0 && oy < overlayH) {
                    final JsonLayoutEngine.DragHit hit = tryDispatchV3DragPress(overlay, ox, oy);
                    if (hit != null) {
                        activeDrag = hit;
                        // The card origin is recorded so the drag can be mapped back to layout px
                        // later. It is also how mouseDragged tells an overlay drag from a dialog
                        // drag.
                        dragOriginX = overlayX;
                        dragOriginY = overlayY;
                        return true;
                    }
                }
            }
            if (layout != null && overlay == null) {
                final int lx = (int) Math.round(toLocalMx(mx));
                final int ly = (int) Math.round(toLocalMy(my));
                if (lx >= 0 && lx < dialogW && ly >= 0 && ly < dialogH) {
                    final JsonLayoutEngine.DragHit hit = tryDispatchV3DragPress(layout, lx, ly);
                    if (hit != null) {
                        activeDrag = hit;
                        dragOriginX = dialogX;
                        dragOriginY = dialogY;
                        return true;
                    }
                }
            }
        }
        // Overlay active: route the click INTO the overlay and consume it — hit-test the
        // overlay's own layout, then drop the click (a missed click swallows rather than fall
        // through to the dialog behind).
        if (overlay != null) {
            final int ox = (int) Math.round((mx - overlayX) / overlayScale);
            final int oy = (int) Math.round((my - overlayY) / overlayScale);
            if (ox >= 0 && ox < overlayW && oy >= 0 && oy < overlayH) {
                tryDispatchV3Click(overlay, ox, oy, button);
                return true;
            }
            // A click outside the overlay is swallowed whatever this hook returns.
            if (closeTransientOverlays()) {
                return true;
            }
            return true; // modal overlay: swallow clicks outside its rect
        }
        if (layout != null) {
            final int lx = (int) Math.round(toLocalMx(mx));
            final int ly = (int) Math.round(toLocalMy(my));
            if (lx >= 0 && lx < dialogW && ly >= 0 && ly < dialogH) {
                // The click is ignored outside the dialog's native rect, but it is still passed on
                // to vanilla below.
                tryDispatchV3Click(lx, ly, button);
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private boolean tryDispatchV3Click(final int lx, final int ly, int button) {
        return tryDispatchV3Click(layout, lx, ly, button);
    }

    private boolean handleKeyboardFocus(final int keyCode, final int modifiers) {
        // Focus cycles within the overlay while one is open, so Tab never reaches elements behind
        // the modal.
        final JsonObject root = overlay != null ? overlay : layout;
        if (root == null) return false;
        if (ClickableIndex.isTabKey(keyCode)) {
            final List<ClickableIndex.ClickableEntry> focusOrder = session.focusOrder(root, this);
            // Nothing focusable: let the key fall through.
            if (focusOrder.isEmpty()) return false;
            final boolean forward = (modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) == 0;
            final ClickableIndex.ClickableEntry next = ClickableIndex.findNeighbor(focusOrder, FocusState.getFocusKey(), forward);
            // A null neighbour leaves focus unchanged and lets the key fall through.
            if (next == null) return false;
            FocusState.setFocus(next.getClasses(), next.getRepeatIndex(), FocusState.InputSource.KEYBOARD);
            return true;
        }
        if (ClickableIndex.isActivateKey(keyCode)) {
            final String[] classes = FocusState.getFocusClasses();
            if (classes == null || classes.length == 0) return false;
            // Keyboard activation goes through the same dispatch as a click, with -1, -1 as the
            // pointer and button 0.
            onElementClick(classes, -1, -1, 0);
            return true;
        }
        return false;
    }

    private JsonLayoutEngine.DragHit tryDispatchV3DragPress(final JsonObject root, final int lx, final int ly) {
        final LayoutNode.DragHit hit = session.dispatchDragPress(root, this, lx, ly);
        return hit == null ? null : new JsonLayoutEngine.DragHit(
                hit.getClasses(), hit.getKey(), hit.getX(), hit.getY(), hit.getW(), hit.getH());
    }

    private boolean tryDispatchV3Click(final JsonObject root, final int lx, final int ly, int button) {
        return session.dispatchClick(root, this, lx, ly, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Grip owns the drag once the press landed on it (live preview, layout re-fit).
        if (resizeGrip.onMouseDragged(mx, my, dialogW, dialogH)) {
            layoutDialog(); // auto-fit + re-anchor against the new size/position mid-drag
            return true;
        }
        // tx and ty are the pointer's offset from the card's top-left in layout px, not from the
        // press point. For example, dialogX 40, scale 0.5 and mx 140 give tx 200.
        if (activeDrag != null && button == 0) {
            // Scale back to layout-local px: overlay drags by the overlay's scale, dialog drags
            // by the dialog's.
            final float ds = dragOriginX == overlayX && overlay != null
                    ? overlayScale : dialogScale;
            final int tx = (int) Math.round((mx - dragOriginX) / ds);
            final int ty = (int) Math.round((my - dragOriginY) / ds);
            onElementDrag(activeDrag.classes(), activeDrag.key(), tx, ty,
                    activeDrag.x(), activeDrag.y(), activeDrag.w(), activeDrag.h(), false);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0) {
            session.setPointerPressed(false);
        }
        // The grip release is checked before drag end, so a release that ends a grip drag never
        // reaches onElementDragEnd.
        if (resizeGrip.onMouseReleased(button)) return true; // grip end (live sizing is already on-screen)
        if (activeDrag != null && button == 0) {
            onElementDragEnd(activeDrag.classes(), activeDrag.key());
            activeDrag = null;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (closing) return true; // dialog close in flight: swallow scrolls
        refreshAnchor();                                   // re-anchor before the hit test
        refreshOverlay();  // same: no prior render this frame, so don't scroll a stale/empty rect
        if (overlayClosing) return true; // overlay fade-out in flight: swallow scrolls until done
        // Scroll the overlay when the pointer is over its rect (overlay swallows the wheel);
        // else scroll the dialog. Coords map through the overlay's own scale.
        if (overlay != null) {
            final int ox = (int) Math.round((mx - overlayX) / overlayScale);
            final int oy = (int) Math.round((my - overlayY) / overlayScale);
            if (ox >= 0 && ox < overlayW && oy >= 0 && oy < overlayH) {
                if (tryDispatchV3Scroll(overlay, ox, oy, dy)) return true;
                if (tryDispatchV3Wheel(overlay, ox, oy, dy)) return true;
            }
            return true;
        }
        if (layout != null) {
            final int lx = (int) Math.round(toLocalMx(mx));
            final int ly = (int) Math.round(toLocalMy(my));
            if (lx >= 0 && lx < dialogW && ly >= 0 && ly < dialogH) {
                if (tryDispatchV3Scroll(lx, ly, dy)) return true;
                if (tryDispatchV3Wheel(layout, lx, ly, dy)) return true;
            }
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    private boolean tryDispatchV3Scroll(final int lx, final int ly, double scrollY) {
        return tryDispatchV3Scroll(layout, lx, ly, scrollY);
    }

    private boolean tryDispatchV3Wheel(final JsonObject root, final int lx, final int ly, double scrollY) {
        return session.dispatchWheel(root, this, lx, ly, scrollY);
    }

    private boolean tryDispatchV3Scroll(final JsonObject root, final int lx, final int ly, double scrollY) {
        return session.dispatchScroll(root, lx, ly, scrollY);
    }

    // ── Pause + cleanup ──

    @Override
    public boolean isPauseScreen() {
        // The game keeps ticking while this screen is open.
        return false;
    }

    // ── V3 integration ──

    /**
     * Render the primary v3 layout root through the shared dispatcher.
     */
    private boolean tryRenderV3Primary(final GuiGraphics g, final int localMx, final int localMy,
                                       final float closeKeep) {
        return tryRenderV3(layout, g, localMx, localMy, closeKeep);
    }

    private boolean tryRenderV3(final JsonObject root, final GuiGraphics g, final int localMx, final int localMy) {
        return tryRenderV3(root, g, localMx, localMy, 1f);
    }

    private boolean tryRenderV3(final JsonObject root, final GuiGraphics g, final int localMx, final int localMy,
                                final float closeKeep) {
        if (root == null) return false;
        return session.render(root, g, localMx, localMy, closeKeep,
                this, font, getClass().getSimpleName() + ":" + getTitle().getString());
    }

    /**
     * Session-scoped subtree dirty tracker.
     */
    public DirtyTracker2 subtreeDirtyTracker() {
        return session.getTracker();
    }

    /**
     * Session-scoped explicit binding compute cache for animation-heavy screens.
     */
    public BindingCache bindingCache() {
        return session.getBindingCache();
    }

    @Override
    public void removed() {
        super.removed();
        // Screen transform state must die with the screen that opened it. Keeping old identity
        // entries alive lets identity-hash reuse revive a closed screen's transforms.
        TransformCache.endSession(System.identityHashCode(session));
        TransitionState.reset();
        session.dispose();
        // Drop the focus highlight too so it can't leak onto the next screen.
        FocusState.clearFocus();
        // Drop any input caret refs this screen still holds.
        CaretOwner.clear();
    }

    // ── Helpers for subclass resource loading ──

    public static String loadModResourceJson(final String namespace, final String resourcePath) {
        final ResourceManager rm = Minecraft.getInstance().getResourceManager();
        final ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(namespace, resourcePath);
        try {
            final Optional<Resource> resource = rm.getResource(loc);
            // A missing resource and any read failure both return "". Callers that treat empty as
            // "none" will then skip the layout or close the overlay.
            if (resource.isEmpty()) return "";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8))) {
                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                return sb.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
