/*
 * Hosts a JSON-described dialog, plus an optional popup overlay, on a Minecraft screen, driving
 * layout, rendering and input through one LayoutDispatcher session. init parses the host's
 * layoutJson into a JsonObject, scales the dialog to fit the window and places it, and each render
 * pulls a fresh overlayJson from the host, runs the open and close animations and draws the
 * dialog, the overlay and a resize grip. Mouse, scroll and key events are turned into dialog-local
 * or overlay-local coordinates and routed to the session and then to host hooks, with the overlay
 * taking input ahead of the dialog. Closing the screen or the overlay is deferred until its exit
 * animation settles, and frame-scoped global state is opened and closed around every render.
 */
package ralraren.mcss3.screen;

import ralraren.mcss3.anim.Animation;
import ralraren.mcss3.anim.FocusState;
import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.FrameClockScope;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.anim.PointerState;
import ralraren.mcss3.anim.ScreenLifecycleState;
import ralraren.mcss3.anim.Transition;
import com.ixleria.internal.WikiScreen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.MantaAuth;
import com.ixleria.internal.CaretOwner;
import com.ixleria.internal.UiScaleConfig;
import com.ixleria.internal.FrameProfiler;
import com.ixleria.internal.Phase;
import com.ixleria.internal.LayoutNode;
import com.ixleria.internal.ClickTargetCollector;
import com.ixleria.internal.AnimatedLayoutNode;
import com.ixleria.internal.RenderBridgeHolder;
import com.ixleria.internal.MotionAnimations;
import com.ixleria.internal.BindingCache;
import com.ixleria.internal.LayoutDispatcher;
import com.ixleria.internal.DirtyTracker;
import com.ixleria.internal.FrameCommitter;
import com.ixleria.internal.TransformCache;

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

/**
 * Minecraft 標準 {@link Screen} を継承する JSON Layout 用 base。
 * host 側からは {@link #layoutJson()} を overrideして JSON を返すだけで、
 * 画面サイズ positioning / click dispatch / popup 制御 / auto-scale 等の plumbing を base が担う。
 */
public abstract class JsonLayoutPlainScreen extends Screen implements JsonLayoutHandler {

    // ─── State ──────────────
    private JsonObject layout;
    /**
     * Unscaled dialog size read from the layout's "w" and "h"; all local hit tests compare against
     * these, not the displayed size.
     */
    private int dialogW, dialogH;
    /**
     * Screen-space top-left of the scaled dialog, set by layoutDialog and possibly moved each
     * frame by refreshAnchor.
     */
    private int dialogX, dialogY;
    /**
     * Uniform dialog scale, either the auto-fit result or 1 when auto-scale is off.
     */
    private float dialogScale = 1f;
    /**
     * Parsed overlay tree; non-null whenever a popup is shown, including during its exit
     * animation.
     */
    private JsonObject overlay;
    /**
     * Raw overlay string last parsed; used to skip re-parsing an unchanged string each frame and
     * to derive currentOverlayId.
     */
    private String lastOverlayJson;
    /**
     * Overlay size and position follow the same convention as the dialog fields: unscaled size,
     * screen-space top-left.
     */
    private int overlayW, overlayH;
    private int overlayX, overlayY;
    private float overlayScale = 1f;
    /**
     * FrameClock time the current overlay was parsed; 0 means no overlay has opened yet, which
     * disables the entrance scale.
     */
    private long overlayOpenNano = 0L;

    /** Overlay 退場アニメ中フラグ.
     *  host が {@link #overlayJson()} を null/空 に切替えても直ちに削除せず、
     *  退場アニメ ({@link ScreenMotion#OVERLAY_EXIT}) を再生しきってから削除する。 */
    private boolean overlayClosing = false;
    /**
     * FrameClock time the overlay exit began; only meaningful while overlayClosing is true.
     */
    private long overlayClosingNano = 0L;

    /**
     * Drag target captured on left-button press; while non-null, left-button drags and the release
     * go to this target instead of normal routing.
     */
    private JsonLayoutEngine.DragHit activeDrag;
    /**
     * Screen origin of the surface the drag started on; mouseDragged subtracts it and, if it
     * equals overlayX with an overlay open, divides by overlayScale rather than dialogScale.
     */
    private int dragOriginX, dragOriginY;
    /** 退場アニメ中フラグ.
     *  {@link #onClose()} が呼ばれても、退場アニメ ({@link ScreenMotion#CLOSE_PROGRESS}) を
     *  再生しきってから真に close する。アニメ中の重複 onClose 呼出は無視。 */
    private boolean closing = false;
    /** 退場アニメ開始時刻 (nanoTime). closing=true のとき valid. */
    private long closeStartNano = 0L;

    /**
     * Set on the first rendered frame, not at construction, so the dialog entrance timing starts
     * when drawing starts.
     */
    protected long screenOpenNano = 0L;

    /** 直近の render を呼んだ Screen class → 最終 nanoTime.
     *  INIT ログで前回 render からの経過を出すため。 */
    private static final Map<Class<?>, Long> LAST_RENDER_NANO_PER_CLASS =
            new ConcurrentHashMap<>();

    /** [INIT-Plain] 診断ログ ON/OFF. */
    public static volatile boolean DIAG_LOG_INIT = false;
    /**
     * Only used while DIAG_LOG_INIT is true, so init stays silent by default.
     */
    private static final Logger DIAG_INIT =
            LoggerFactory.getLogger("Manta-PlainInit");

    /** global な v3 entrance state を初回 init でリセット済みかのフラグ. */
    private boolean v3EntranceStateCleared = false;
    /**
     * Shared by render, mouseClicked, mouseDragged and mouseReleased; grip presses and drags are
     * checked before any element routing.
     */
    private final ResizeGrip resizeGrip = new ResizeGrip();

    /**
     * Owns per-screen layout state (handle memo, dirty tracker, binding cache, pointer state);
     * disposed in removed, and its identity hash keys the TransformCache session.
     */
    private final LayoutDispatcher session = new LayoutDispatcher();

    /** Overlay open 経過から entrance スケール乗数を算出. */
    private static float computeOverlayEntranceScale(long openNano) {
        // Capture mode pins every entrance scale to 1 so frames are drawn without animation.
        if (JsonLayoutScreen.WIKI_CAPTURE_MODE) return 1f;
        // With openNano 0 no overlay has opened, so there is nothing to animate.
        if (openNano == 0L) return 1f;
        // Elapsed milliseconds since opening index the OVERLAY_ENTER curve; the third argument is
        // passed as the scale sample's fallback value.
        long elapsed = ScreenMotion.elapsedMs(openNano);
        return ScreenMotion.OVERLAY_ENTER.sample("scale", elapsed, 1f);
    }

    /** Dialog 展開アニメ用 uniform scale. {@link ScreenMotion#SLOT_OPEN} を 1 回評価. */
    private float dialogEntranceScale() {
        // Same rules as the overlay version; this result is only used to animate the resize grip
        // around the dialog.
        if (screenOpenNano == 0L || JsonLayoutScreen.WIKI_CAPTURE_MODE) return 1f;
        return ScreenMotion.SLOT_OPEN.sample(ScreenMotion.elapsedMs(screenOpenNano));
    }

    public JsonLayoutPlainScreen(Component title) {
        // The authorization check runs right after the Screen constructor, before any state of
        // this class is used.
        super(title);
        MantaAuth.requireAuthorizedCaller();
    }

    /** host が layout JSON を返す。null or 空なら画面は背景のみ描画. */
    protected abstract String layoutJson();

    /** 初回 init 時に global な anim state をリセットするか. 既定 true. */
    protected boolean resetGlobalAnimStateOnInit() { return true; }

    // ─── JsonLayoutHandler default ──────────────────────────────────────────────
    @Override public String getDynamicText(String[] classes, String key) { return null; }
    /**
     * Keys with no host override resolve to null here.
     */
    @Override public Integer getDynamicNumber(String[] classes, String key, int defaultValue) { return null; }
    @Override public void onElementClick(String[] classes, int mouseX, int mouseY) {}

    /**
     * Keys are matched literally or by suffix: "dialog-open" gives scaleIn(180), any key ending in
     * "-popup-open", such as "settings-popup-open", gives popIn(220), and anything else gets no
     * animation.
     */
    @Override public Animation getDynamicAnimation(String[] classes, String key) {
        if (key == null) return null;
        if ("dialog-open".equals(key)) return Animation.scaleIn(180);
        if (key.endsWith("-popup-open")) return Animation.popIn(220);
        return null;
    }

    /**
     * Only the two toggle keys get a built-in transition; hosts override to add others.
     */
    @Override public Transition getDynamicTransition(String[] classes, String key) {
        if (key == null) return null;
        if ("toggle-bg".equals(key)) return Transition.toggleBg();
        if ("toggle-knob".equals(key)) return Transition.toggleKnob();
        return null;
    }

    /** Escape press 時に overlay を閉じる hook.
     *  true を返すと base は {@code onClose()} せずに event を consume。既定 false。 */
    protected boolean closeOpenOverlay() { return false; }
    /** overlay 外クリックで transient overlay を閉じる hook. */
    protected boolean closeTransientOverlays() {
        // Returning true makes an outside click on an open overlay get consumed after closing; the
        // base returns false.
        return false;
    }

    /** click に対する host program hook (overlay 向け).
     *  true を返すと {@link #handleMainClick} は呼ばれない。既定 false。 */
    protected boolean handleOverlayClick(String[] classes, int screenX, int screenY, int button) { return false; }

    /** overlay 外 (dialog 本体) 上の click に対する host program hook. */
    protected void handleMainClick(String[] classes, int screenX, int screenY, int button) {}

    /**
     * Page id used for the wiki button and for F1 when the render bridge has no key; null or empty
     * disables both.
     */
    protected String wikiPageId() {
        return null;
    }

    /**
     * Routes element clicks in a fixed order: a render-bridge class match ends routing first, then
     * a "wiki-btn" class, then the three-argument hook, then "mc-popup-close", then the overlay
     * hook, and finally the main hook.
     */
    @Override
    public void onElementClick(String[] classes, int mouseX, int mouseY, int button) {
        if (RenderBridgeHolder.get().matchesClasses(classes)) return;
        // The first "wiki-btn" class always ends routing, even when no page id is set, so wiki
        // buttons never reach host click hooks.
        for (String c : classes) if ("wiki-btn".equals(c)) {
            var pid = wikiPageId();
            if (pid != null && !pid.isEmpty()) WikiScreen.open(pid);
            return;
        }
        // The three-argument hook is called for every click that reaches this point, before any
        // popup or main handling.
        onElementClick(classes, mouseX, mouseY);
        // popup 共通 machinery: mc-popup-close
        for (String c : classes) if ("mc-popup-close".equals(c)) {
            // A close button only stops routing when the host reports it closed an overlay;
            // otherwise the click falls through to the overlay and main hooks.
            if (closeOpenOverlay()) return;
        }
        if (handleOverlayClick(classes, mouseX, mouseY, button)) return;
        handleMainClick(classes, mouseX, mouseY, button);
    }

    /**
     * Keys are ignored (but consumed) during either exit animation, so no input lands on a screen
     * or popup that is going away.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (closing) return true;
        if (overlayClosing) return true;
        // Escape first tries to close an overlay; only when none closes does it start the screen's
        // own close.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            if (closeOpenOverlay()) return true;
            onClose();    // closeAnim 経由で base が退場演出
            return true;
        }
        // Tab and confirm keys are handled before F1 and before vanilla handling.
        if (handleKeyboardFocus(keyCode, modifiers)) return true;
        // F1 without Ctrl prefers the render bridge's key over wikiPageId; if neither yields a
        // non-empty id, the key falls through to vanilla.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F1 && (modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) == 0) {
            String reqId = RenderBridgeHolder.get().getKey();
            String pid = reqId != null ? reqId : wikiPageId();
            if (pid != null && !pid.isEmpty()) { WikiScreen.open(pid); return true; }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Either arms the exit animation and returns, leaving render to call performClose once the
     * progress reaches 1, or closes at once when animation is off or capture mode is on.
     */
    @Override
    public void onClose() {
        // Repeated close requests during the exit animation do nothing, so the close start time is
        // not reset.
        if (closing) return;
        // Focus is cleared at once, even though the screen stays visible for the animation.
        FocusState.clear();
        if (closeAnimEnabled() && !JsonLayoutScreen.WIKI_CAPTURE_MODE) {
            closing = true;
            closeStartNano = FrameClock.nanos();
            return;
        }
        performClose();
    }

    /** 退場アニメ完了後の最終 close を発動する hook. 既定は super.onClose(). */
    public void performClose() {
        super.onClose();
    }

    /** 退場アニメ使用可否. 既定 true. 即時 close したい host は false. */
    protected boolean closeAnimEnabled() {
        return true;
    }

    /**
     * Returns 0 when not closing; otherwise samples CLOSE_PROGRESS at the elapsed milliseconds,
     * and render treats values of 1 or more as finished.
     */
    private float closeProgress() {
        if (!closing) return 0f;
        long elapsed = ScreenMotion.elapsedMs(closeStartNano);
        return ScreenMotion.CLOSE_PROGRESS.sample(elapsed);
    }

    /** Overlay popup JSON 供給. base が消失検知で overlay を閉じる. 既定 null (popup 無し). */
    protected String overlayJson() { return null; }
    /**
     * Called every frame after the dialog, overlay and grip are drawn, still inside the
     * close-animation transform when closing.
     */
    protected void afterDialogRender(GuiGraphics g, int mx, int my, float pt) {}

    // ─── Lifecycle ──────────────
    @Override
    public void init() {
        // Also runs again on window resize, so everything below must tolerate repeated calls on
        // the same instance.
        super.init();
        if (DIAG_LOG_INIT) {
            Long lastRender = LAST_RENDER_NANO_PER_CLASS.get(this.getClass());
            // gapMs is -1 when no instance of this class has rendered yet; otherwise nanoseconds
            // divided by 1,000,000 give milliseconds.
            long gapMs = lastRender == null ? -1 : (System.nanoTime() - lastRender) / 1_000_000L;
            DIAG_INIT.info("[INIT-Plain] screen={} this#{} width={}x{} gapMs(render)={}",
                this.getClass().getSimpleName(), System.identityHashCode(this),
                width, height, gapMs);
        }
        String json = layoutJson();
        // With no layout, layout stays as before (null on the first init) and render only draws
        // the vanilla background and overlay.
        if (json == null || json.isEmpty()) return;
        // The JSON must be an object; getAsJsonObject throws for arrays or primitives.
        layout = JsonParser.parseString(json).getAsJsonObject();
        // init() 時に handle memo を clear し、前回 init の handle を持ち越さない。
        session.getHandleMemo().clear();
        if (DIAG_LOG_INIT) {
            DIAG_INIT.info("[INIT-Plain] parsed layout JsonObject#{} for {}",
                System.identityHashCode(layout), this.getClass().getSimpleName());
        }
        // 初回 init 時に anim state を破棄して clean start させる。
        if (!v3EntranceStateCleared && resetGlobalAnimStateOnInit()) {
            // Guarded by a per-instance flag, so only the first init clears animation state; later
            // resize-driven inits keep running animations.
            AnimatedLayoutNode.clearForLayout(layout);
            MotionAnimations.disposeAll();
            v3EntranceStateCleared = true;
        }
        // The layout must carry numeric "w" and "h"; a missing key makes get return null and the
        // call throws.
        dialogW = layout.get("w").getAsInt();
        dialogH = layout.get("h").getAsInt();
        layoutDialog();
        // A new width and height also move an already open overlay.
        if (overlay != null) layoutOverlay();
    }

    /**
     * Computes scale, then the scaled size, then position. Example: a 400x300 dialog in a 320x240
     * window with margin 0.95 gets scale 0.76 (if the UI scale is not smaller), displays at
     * 304x228, and with no anchor is centred at (8, 6).
     */
    private void layoutDialog() {
        dialogScale = autoScaleEnabled()
            ? computeAutoScale(dialogW, dialogH, width, height, autoScaleMargin())
            : 1f;
        int w = Math.round(dialogW * dialogScale);
        int h = Math.round(dialogH * dialogScale);
        int[] anchor = dialogAnchor(w, h);
        if (anchor != null) {
            dialogX = anchor[0];
            dialogY = anchor[1];
        } else {
            dialogX = (width - w) / 2;
            dialogY = (height - h) / 2;
        }
    }

    protected boolean resizeGripEnabled() {
        // The grip requires auto-scale and ResizeGrip's approval for the current overlay, which
        // may be null.
        return autoScaleEnabled() && ResizeGrip.allowedOnOverlay(overlay);
    }

    /**
     * Returns {x, y, w, h} in screen space for the surface the grip belongs to: the overlay while
     * one is open, otherwise the dialog.
     */
    private int[] gripRect() {
        if (overlay != null) {
            return new int[]{overlayX, overlayY, Math.round(overlayW * overlayScale), Math.round(overlayH * overlayScale)};
        }
        return new int[]{dialogX, dialogY, dialogDisplayW(), dialogDisplayH()};
    }

    /** Host が特定辺に寄せたい時 override。 null なら base 中央配置. */
    protected int[] dialogAnchor(int dialogWidth, int dialogHeight) { return null; }

    /** 表示サイズで anchor を再計算. null なら現在位置のまま. */
    private void refreshAnchor() {
        // Runs every frame and before input, so an anchor that depends on screen size or host
        // state follows changes without re-init.
        int[] anchor = dialogAnchor(dialogDisplayW(), dialogDisplayH());
        if (anchor != null) {
            dialogX = anchor[0];
            dialogY = anchor[1];
        }
    }

    /** 画面に収まるよう auto-scale を有効化するか. */
    protected boolean autoScaleEnabled() { return true; }
    /** autoScale 時の画面余白率 (0.0 〜 1.0). 0.95 = 5%余白. */
    protected float autoScaleMargin() { return 0.95f; }

    /** 画面に収まる倍率 × margin と UI scale の小さい方を返す.
     *  いずれかのサイズが 0 以下なら 1. */
    static float computeAutoScale(int contentW, int contentH, int scaledW, int scaledH, float margin) {
        // Any non-positive size skips fitting, which also avoids division by zero.
        if (contentW <= 0 || contentH <= 0 || scaledW <= 0 || scaledH <= 0) return 1f;
        // The fit is the smaller of the two axis ratios, so the whole content fits; the margin
        // then shrinks it further, and the result never exceeds UiScaleConfig's scale.
        float fit = Math.min((float) scaledW / contentW, (float) scaledH / contentH) * margin;
        return Math.min(UiScaleConfig.getScale(), fit);
    }

    // ─── Dialog geometry accessors (host 用) ──────────────
    protected int dialogX() { return dialogX; }
    protected int dialogY() { return dialogY; }
    protected int dialogW() { return dialogW; }
    protected int dialogH() { return dialogH; }

    // ─── Dialog geometry accessors (host / mixin 用) ──────
    /** 内部 dialogW を return. */
    public final int getDialogW() { return dialogW; }
    /**
     * Unscaled dialog height, same value as dialogH().
     */
    public final int getDialogH() { return dialogH; }
    /** dialog left/top in screen coord. */
    public final int getDialogScreenX() { return dialogX; }
    /**
     * Same values as dialogX and dialogY, which are already in screen coordinates.
     */
    public final int getDialogScreenY() { return dialogY; }
    /** scale 適用後の dialog 表示サイズ. */
    public final int getDialogDisplayW() { return dialogDisplayW(); }
    /**
     * Delegate to the overridable display-size methods, so host overrides are seen here too.
     */
    public final int getDialogDisplayH() { return dialogDisplayH(); }
    /** main dialog と overlay を覆う union rect ({x, y, w, h}) を返す. */
    public final int[] visibleContentBounds() {
        // Starts from the dialog's displayed rectangle and widens it to include the scaled overlay
        // when one is open.
        int minX = dialogX;
        int minY = dialogY;
        int maxX = dialogX + dialogDisplayW();
        int maxY = dialogY + dialogDisplayH();
        if (overlay != null) {
            int ow = Math.round(overlayW * overlayScale);
            int oh = Math.round(overlayH * overlayScale);
            minX = Math.min(minX, overlayX);
            minY = Math.min(minY, overlayY);
            maxX = Math.max(maxX, overlayX + ow);
            maxY = Math.max(maxY, overlayY + oh);
        }
        // Width and height are clamped to at least 1, so callers that divide by them or centre on
        // them never see 0.
        return new int[] { minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY) };
    }

    /** screen の layout JsonObject を取得. null 安全 (screen が null なら null を返す). */
    @org.jetbrains.annotations.Nullable
    public static JsonObject layoutOf(@org.jetbrains.annotations.Nullable JsonLayoutPlainScreen screen) {
        // Returns the raw parsed tree, which stays null until an init has parsed a non-empty
        // layout.
        return screen == null ? null : screen.layout;
    }
    /** overlay (popup) が開いているか. */
    public final boolean hasActiveOverlay() { return overlay != null; }
    /** 開いている overlay の logical id 文字列. 無ければ null.
     *  overlayJson の path から basename を剥がした値を返す。 */
    @org.jetbrains.annotations.Nullable
    public String currentOverlayId() {
        // lastOverlayJson is still set while the overlay plays its exit animation, so the id stays
        // available until it is cleared.
        if (overlay == null) return null;
        // overlayJson の最後の値から basename 抽出.
        return deriveOverlayIdFromPath(lastOverlayJson);
    }

    private static @org.jetbrains.annotations.Nullable String deriveOverlayIdFromPath(@org.jetbrains.annotations.Nullable String path) {
        // Paths are reduced to the last segment without ".json", e.g. "layouts/popup.json" gives
        // "popup".
        if (path == null || path.isEmpty()) return null;
        // inline JSON ({ ...) の場合は hash から id を作る.
        if (path.trim().startsWith("{")) return "overlay-" + Integer.toHexString(path.hashCode() & 0xffff);
        int slash = path.lastIndexOf('/');
        String base = slash >= 0 ? path.substring(slash + 1) : path;
        // Five is the length of ".json".
        if (base.endsWith(".json")) base = base.substring(0, base.length() - 5);
        return base;
    }

    /** Dialog uniform scale (autoscale 反映). Host から local-x を screen-x に
     *  変換したい時に使う. */
    public final float dialogScale() { return dialogScale; }

    /** host local (dialog 内) x を screen-x に変換. */
    protected final int dialogLocalToScreenX(int localX) {
        // Local to screen is origin plus scaled offset; with dialogX 8 and scale 0.76, local 100
        // gives 8 + 76 = 84.
        return dialogX + Math.round(localX * dialogScale);
    }

    /** host local y を screen-y に変換. */
    protected final int dialogLocalToScreenY(int localY) {
        return dialogY + Math.round(localY * dialogScale);
    }

    /** dialog scale 乗数. local-width → screen-width 変換に使う. */
    protected final int dialogScaleAmount(int localAmount) {
        // Rounds to the nearest integer, so small amounts can round to 0 at low scales.
        return Math.round(localAmount * dialogScale);
    }

    /** dialog の表示サイズ (default size × scale). Host override 可能. */
    protected int dialogDisplayW() { return Math.round(dialogW * dialogScale); }
    /**
     * render, visibleContentBounds, gripRect and refreshAnchor all go through these overridable
     * methods.
     */
    protected int dialogDisplayH() { return Math.round(dialogH * dialogScale); }

    /** screen mouse-x を dialog local に変換. */
    protected double toLocalMx(double screenMx) { return (screenMx - dialogX) / dialogScale; }
    /**
     * Inverse of dialogLocalToScreenX/Y: screen 84 with origin 8 and scale 0.76 gives 100.
     */
    protected double toLocalMy(double screenMy) { return (screenMy - dialogY) / dialogScale; }

    // ─── Overlay accessors (host / 外部 caller 用) ──────────────
    protected int overlayX() { return overlay != null ? overlayX : -1; }
    /**
     * -1 signals that no overlay is open.
     */
    protected int overlayY() { return overlay != null ? overlayY : -1; }
    protected int overlayW() { return overlay != null ? overlayW : -1; }
    protected int overlayH() { return overlay != null ? overlayH : -1; }
    protected boolean isOverlayActive() { return overlay != null; }
    /**
     * Searches the overlay first, so a class present in both trees resolves to the overlay
     * element.
     */
    protected int[] findElementByClass(String needle) {
        if (overlay != null) {
            int[] r = JsonLayoutEngine.findElementByClass(overlay, needle);
            if (r != null) return r;
        }
        return JsonLayoutEngine.findElementByClass(layout, needle);
    }

    /** overlay 配置. screen 絶対座標を返す (画面内に clamp される).
     *  null なら画面中央に配置. */
    protected int[] overlayDefaultPosition(int overlayW, int overlayH) { return null; }

    /**
     * Called each frame and before mouse clicks and scrolls to sync the overlay with what the host
     * currently returns.
     */
    private void refreshOverlay() {
        String raw = overlayJson();
        // overlay 不在 (null / 空文字) の場合は overlay を保持したまま退場アニメを開始.
        // 退場完了の判定と解放は render 側で行う.
        if (raw == null || raw.isEmpty()) {
            // The first null or empty result starts the exit animation once; the overlay tree
            // stays for rendering until render sees OVERLAY_EXIT settled.
            if (overlay != null && !overlayClosing) {
                overlayClosing = true;
                overlayClosingNano = FrameClock.nanos();
            }
            return;
        }
        // 新規 popup JSON 受信: 保留中の退場を中断して再入場モードに戻す.
        overlayClosing = false;
        if (raw.equals(lastOverlayJson)) return;
        if (overlay != null) {
            // A different JSON replaces the overlay immediately, with no exit animation, after
            // discarding the old tree's animation state.
            JsonLayoutEngine.clearAnimStateForTree(overlay);
            AnimatedLayoutNode.clearForLayout(overlay);
        }
        overlay = JsonParser.parseString(raw).getAsJsonObject();
        overlayOpenNano = FrameClock.nanos();    // entrance 開始 nano を記録
        lastOverlayJson = raw;
        // Like the dialog, the overlay must be a JSON object with numeric "w" and "h".
        overlayW = overlay.get("w").getAsInt();
        overlayH = overlay.get("h").getAsInt();
        layoutOverlay();
    }

    /** 開いている overlay の scale と位置を現在の dialog scale / 画面に合わせる. */
    private void layoutOverlay() {
        // With auto-scale on, the overlay inherits the dialog's scale rather than fitting itself.
        overlayScale = autoScaleEnabled() ? dialogScale : 1f;
        int ow = Math.round(overlayW * overlayScale);
        int oh = Math.round(overlayH * overlayScale);
        // The host receives the unscaled size, while clamping below uses the scaled size.
        int[] pos = overlayDefaultPosition(overlayW, overlayH);
        if (pos != null) {
            // pos は screen 絶対. Screen 境界で clamp して overlay 全体を可視範囲に収める。
            overlayX = Math.max(0, Math.min(pos[0], width - ow));
            overlayY = Math.max(0, Math.min(pos[1], height - oh));
        } else {
            overlayX = (width - ow) / 2;
            overlayY = (height - oh) / 2;
        }
    }

    /** Overlay state を即時クリア (退場アニメ完了時に呼ぶ). */
    private void clearOverlayNow() {
        // Mirrors the teardown done when an overlay is replaced, then resets all overlay-tracking
        // fields so the next JSON is parsed as new.
        if (overlay != null) {
            JsonLayoutEngine.clearAnimStateForTree(overlay);
            AnimatedLayoutNode.clearForLayout(overlay);
        }
        overlay = null;
        lastOverlayJson = null;
        overlayClosing = false;
    }

    protected void renderBlurredBackground(float pt) {}
    /** Screen 固有の背景着色 hook.
     *  既定実装は NO-OP. override すると背景上に色 fill を被せるなど可能. */
    public void renderTransparentBackground(GuiGraphics g) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Frame profiler and FrameClock are begun before the scope opens and ended in finally, so
        // an exception during drawing still closes the frame.
        FrameProfiler.beginFrame(this);
        FrameClock.beginFrame();
        try (FrameClockScope frameClockScope = FrameClockScope.open()) {
            renderFramed(g, mx, my, pt);
        } finally {
            FrameClock.endFrame();
            FrameProfiler.endFrame();
        }
    }

    /**
     * Each frame syncs anchor and overlay, draws the dialog, then the overlay, grip and host
     * extras, then flushes bridged text, and only afterwards completes a pending close.
     */
    private void renderFramed(GuiGraphics g, int mx, int my, float pt) {
        FrameCommitter.begin();
        MotionState.frameBegin();
        // The session's identity hash keys the transform cache; removed ends the same key.
        TransformCache.setSession(System.identityHashCode(session));
        // The first argument reports a shown, non-exiting overlay; the second reports either exit
        // animation.
        ScreenLifecycleState.set(overlayOpenNano != 0L && !overlayClosing, this.closing || overlayClosing);
        PointerState.frameBegin();  // per-frame pressed snapshot seed
        // Written every frame so a later init of the same class can log how long ago this class
        // last rendered.
        LAST_RENDER_NANO_PER_CLASS.put(this.getClass(), System.nanoTime());
        if (screenOpenNano == 0L) {
            screenOpenNano = FrameClock.nanos();
        }

        // ── super.render: vanilla の描画. 所要時間と alloc を VANILLA phase として計測.
        long prFrom = FrameProfiler.frameClockNanos();
        long paFrom = FrameProfiler.sampleAllocBytes();
        // Vanilla rendering runs first, so the dialog and overlay draw on top; its time and
        // allocation are booked to the VANILLA phase.
        super.render(g, mx, my, pt);
        FrameProfiler.addPhaseNanos(Phase.VANILLA, FrameProfiler.frameClockNanos() - prFrom);
        FrameProfiler.addPhaseAllocBytes(Phase.VANILLA, FrameProfiler.sampleAllocBytes() - paFrom);

        refreshAnchor();              // host の dialogAnchor override を反映
        refreshOverlay();             // host の overlay JSON の変化を反映
        boolean hasPopup = overlay != null;

        // Cleared before the trees are drawn so this frame's bridged text starts empty and is
        // drawn once at the end.
        RenderBridgeHolder.get().reset();

        // ── main dialog: v3 fiber を描画 ──
        boolean concluded = closing;
        float cp = concluded ? closeProgress() : 0f;
        // The close animation shrinks everything around the centre of the union of dialog and
        // overlay: s = 1 - 0.15 * cp, so cp 0.5 gives 0.925 and cp 1 gives 0.85.
        if (concluded) {
            int[] cb = visibleContentBounds();
            float bcx = cb[0] + cb[2] / 2f;
            float bcy = cb[1] + cb[3] / 2f;
            g.pose().pushPose();
            g.pose().translate(bcx, bcy, 0);
            float s = 1f - 0.15f * cp;
            g.pose().scale(s, s, 1f);
            g.pose().translate(-bcx, -bcy, 0);
        }
        if (layout != null) {
            g.pose().pushPose();
            g.pose().translate(dialogX, dialogY, 0);
            if (dialogScale != 1f) g.pose().scale(dialogScale, dialogScale, 1f);
            // overlay (photo viewer 等) が被さる間は mouse hit を全 element から reject.
            int dmx = hasPopup ? -(1 << 30) : (int) Math.round(toLocalMx(mx));
            int dmy = hasPopup ? -(1 << 30) : (int) Math.round(toLocalMy(my));
            // Dialog opacity fades from 1 to 0 as close progress goes from 0 to 1.
            float displayAlpha = concluded ? 1f - cp : 1f;
            tryRenderV3Primary(g, dmx, dmy, displayAlpha);
            g.pose().popPose();
        }
        if (hasPopup) {
            // OVERLAY_EXIT で alpha/scale を評価. 非 closing 時は alpha=1/scale=1 でエントランス追従.
            long exitElapsed = overlayClosing ? ScreenMotion.elapsedMs(overlayClosingNano) : 0L;
            // The overlay keeps drawing while it is not exiting, or while OVERLAY_EXIT is not yet
            // settled for the elapsed time.
            boolean showOverlay = !overlayClosing || !ScreenMotion.OVERLAY_EXIT.isSettled(exitElapsed);
            if (!showOverlay) {
                // 退場完了: State を解放し overlay を null 復帰.
                clearOverlayNow();
            } else {
                float overlayAlpha = overlayClosing ? ScreenMotion.OVERLAY_EXIT.sample("alpha", exitElapsed, 0f) : 1f;
                // 全画面 dim overlay
                g.fill(0, 0, width, height, ((int) (overlayAlpha * 128)) << 24);
                g.pose().pushPose();
                float overlayEntrance = computeOverlayEntranceScale(overlayOpenNano);
                // During exit the entrance scale is multiplied by OVERLAY_EXIT's scale sample,
                // with 0.85 passed as its fallback.
                if (overlayClosing) overlayEntrance *= ScreenMotion.OVERLAY_EXIT.sample("scale", exitElapsed, 0.85f);
                float oScaledW = overlayW * overlayScale;
                float oScaledH = overlayH * overlayScale;
                float ocx = overlayX + oScaledW / 2f;
                float ocy = overlayY + oScaledH / 2f;
                // Z 600 lifts the overlay above the dialog; together with the next two steps it
                // scales around the overlay's centre.
                g.pose().translate(ocx, ocy, 600);
                float overlayFinal = overlayScale * overlayEntrance;
                if (overlayFinal != 1f) g.pose().scale(overlayFinal, overlayFinal, 1f);
                // The back-translation equals half the unscaled overlay size, so at entrance 1 the
                // tree's local (0, 0) lands exactly on (overlayX, overlayY).
                g.pose().translate(-(ocx - overlayX) / overlayScale, -(ocy - overlayY) / overlayScale, 0);
                // Mouse coordinates use only overlayScale, not the entrance scale, so hit testing
                // stays on the resting layout during the animation.
                int lx = Math.round((mx - overlayX) / overlayScale);
                int ly = Math.round((my - overlayY) / overlayScale);
                tryRenderV3(overlay, g, lx, ly, overlayAlpha);
                g.pose().popPose();
            }
        }
        // resize grip: main dialog / ResizeGrip.allowedOnOverlay が許す overlay に表示.
        if (layout != null && resizeGripEnabled()) {
            int[] gr = gripRect();
            // The grip follows the entrance scale of whichever surface it is attached to.
            float gripEntrance = overlay != null ? computeOverlayEntranceScale(overlayOpenNano) : dialogEntranceScale();
            boolean wrapGrip = gripEntrance != 1f;
            if (wrapGrip) {
                float gcx = gr[0] + gr[2] / 2f;
                float gcy = gr[1] + gr[3] / 2f;
                g.pose().pushPose();
                g.pose().translate(gcx, gcy, 0);
                g.pose().scale(gripEntrance, gripEntrance, 1f);
                g.pose().translate(-gcx, -gcy, 0);
            }
            resizeGrip.render(g, gr[0], gr[1], gr[2], gr[3],
                overlay != null ? overlayScale : dialogScale, mx, my,
                closing ? (1f - cp) : 1f);
            if (wrapGrip) g.pose().popPose();
        }
        afterDialogRender(g, mx, my, pt);
        // Pops the close-animation transform pushed before the dialog, after host extras, so they
        // shrink too.
        if (concluded) g.pose().popPose();
        RenderBridgeHolder.get().drawText(g, this.font);
        FrameCommitter.end();
        MotionState.frameEnd();
        // closing アニメ完了 → 実 close
        if (closing && cp >= 1f) {
            performClose();
        }
    }

    // ─── Mouse forwarding: dialog local / popup 自動ルーティング ──────────────
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Pressed state is recorded before the closing check, so mouseReleased can still balance
        // it during an exit.
        if (button == 0) session.setPointerPressed(true);
        if (closing) return true;    // 退場演出中は入力無効
        // Re-syncing first makes hit tests use the same anchor and overlay state the next frame
        // will draw.
        refreshAnchor();
        refreshOverlay();
        if (overlayClosing) return true;
        // A grip hit consumes the click before any element sees it.
        if (layout != null && resizeGripEnabled()) {
            int[] gr = gripRect();
            if (resizeGrip.mouseClicked(mx, my, button, gr[0], gr[1], gr[2], gr[3])) return true;
        }
        // 左クリックは先に drag 対象を判定し、あれば active drag として保持する。
        // mouseDragged で同一対象に値解決するため.
        if (button == 0) {
            // Drag targets are looked up in the overlay first; the dialog is only searched when no
            // overlay is open.
            if (overlay != null) {
                int lx = (int) Math.round((mx - overlayX) / overlayScale);
                int ly = (int) Math.round((my - overlayY) / overlayScale);
                // Bounds use the unscaled size because lx and ly are already in local units.
                if (lx >= 0 && lx < overlayW && ly >= 0 && ly < overlayH) {
                    JsonLayoutEngine.DragHit h = tryDispatchV3DragPress(overlay, lx, ly);
                    if (h != null) {
                        activeDrag = h;
                        // Remembering the overlay's origin lets mouseDragged pick overlayScale for
                        // this drag.
                        dragOriginX = overlayX; dragOriginY = overlayY;
                        return true;
                    }
                }
            }
            if (layout != null && overlay == null) {
                int lx = (int) Math.round(toLocalMx(mx));
                int ly = (int) Math.round(toLocalMy(my));
                if (lx >= 0 && lx < dialogW && ly >= 0 && ly < dialogH) {
                    JsonLayoutEngine.DragHit h = tryDispatchV3DragPress(layout, lx, ly);
                    if (h != null) {
                        activeDrag = h;
                        dragOriginX = dialogX; dragOriginY = dialogY;
                        return true;
                    }
                }
            }
        }
        // With an overlay open every click is consumed, inside or outside, so nothing reaches the
        // dialog or vanilla widgets beneath.
        if (overlay != null) {
            int lx = (int) Math.round((mx - overlayX) / overlayScale);
            int ly = (int) Math.round((my - overlayY) / overlayScale);
            if (lx >= 0 && lx < overlayW && ly >= 0 && ly < overlayH) {
                tryDispatchV3Click(overlay, lx, ly, button);
                return true;
            }
            if (closeTransientOverlays()) return true; // 外側クリックは transient pop を閉じるだけで貪り、opener へ貫通させない
            return true;
        }
        if (layout != null) {
            int lx = (int) Math.round(toLocalMx(mx));
            int ly = (int) Math.round(toLocalMy(my));
            if (lx >= 0 && lx < dialogW && ly >= 0 && ly < dialogH) {
                // Dialog clicks are dispatched but not consumed here, so vanilla widgets also get
                // the click through super.
                tryDispatchV3Click(lx, ly, button);
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /** v3 fiber tree に click dispatch. */
    private boolean tryDispatchV3Click(int localX, int localY, int button) {
        return tryDispatchV3Click(layout, localX, localY, button);
    }

    private boolean handleKeyboardFocus(int keyCode, int modifiers) {
        // Focus cycles within the overlay while one is open, otherwise within the dialog.
        JsonObject root = overlay != null ? overlay : layout;
        if (root == null) return false;
        if (ClickTargetCollector.isTabKey(keyCode)) {
            // An empty focus order returns false so Tab can fall through to vanilla handling.
            List<ClickTargetCollector.ClickTarget> order = session.collectFocusOrder(root, this);
            if (order.isEmpty()) return false;
            ClickTargetCollector.ClickTarget next =
                ClickTargetCollector.cycleFocus(order, FocusState.currentKey(), (modifiers & 1) == 0);
            if (next == null) return false;
            FocusState.focus(next.classes(), next.repeatIndex(), FocusState.Source.KEYBOARD);
            return true;
        }
        if (ClickTargetCollector.isConfirmKey(keyCode)) {
            String[] classes = FocusState.focusedClasses();
            if (classes == null || classes.length == 0) return false;
            // Confirm replays a click on the focused element through the same routing as the
            // mouse, with -1, -1 as coordinates and button 0.
            onElementClick(classes, -1, -1, 0);
            return true;
        }
        return false;
    }

    private JsonLayoutEngine.DragHit tryDispatchV3DragPress(JsonObject root, int localX, int localY) {
        // Copies the session's drag target into a DragHit so the class, key and element rectangle
        // stay fixed for the whole drag.
        LayoutNode.DragTarget t = session.findDragTarget(root, this, localX, localY);
        return t == null ? null : new JsonLayoutEngine.DragHit(
            t.classes(), t.key(), t.x(), t.y(), t.w(), t.h());
    }

    private boolean tryDispatchV3Click(JsonObject root, int localX, int localY, int button) {
        return session.dispatchClick(root, this, localX, localY, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The grip is given the unscaled dialog size; once it consumes the drag, layoutDialog
        // re-derives scale and position.
        if (resizeGrip.mouseDragged(mx, my, dialogW, dialogH)) {
            layoutDialog();
            return true;
        }
        if (activeDrag != null && button == 0) {
            // dragOriginX equals overlayX only for drags started on the overlay, so overlay drags
            // convert with overlayScale and dialog drags with dialogScale.
            float scale = (dragOriginX == overlayX && overlay != null) ? overlayScale : dialogScale;
            int sx = (int) Math.round((mx - dragOriginX) / scale);
            int sy = (int) Math.round((my - dragOriginY) / scale);
            // sx and sy are local to the surface where the drag started, with false as the final
            // argument for drag updates.
            onElementDrag(activeDrag.classes(), activeDrag.key(), sx, sy,
                activeDrag.x(), activeDrag.y(), activeDrag.w(), activeDrag.h(), false);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Released before any early return so the session's pressed state always clears.
        if (button == 0) session.setPointerPressed(false);
        if (resizeGrip.mouseReleased(button)) return true;
        if (activeDrag != null && button == 0) {
            onElementDragEnd(activeDrag.classes(), activeDrag.key());
            // Ends the drag after notifying the host, so later drags need a new press.
            activeDrag = null;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Same gating as clicks: no scrolling during either exit animation.
        if (closing) return true;
        refreshAnchor();
        refreshOverlay();
        if (overlayClosing) return true;
        if (overlay != null) {
            int lx = (int) Math.round((mx - overlayX) / overlayScale);
            int ly = (int) Math.round((my - overlayY) / overlayScale);
            if (lx >= 0 && lx < overlayW && ly >= 0 && ly < overlayH) {
                // Scroll containers get the wheel before the wheel handler; either returning true
                // consumes it.
                if (tryDispatchV3Scroll(overlay, lx, ly, sy)) return true;
                if (tryDispatchV3Wheel(overlay, lx, ly, sy)) return true;
            }
            // With an overlay open, scrolls are consumed even outside it, so the dialog never
            // scrolls underneath.
            return true;
        }
        if (layout != null) {
            int lx = (int) Math.round(toLocalMx(mx));
            int ly = (int) Math.round(toLocalMy(my));
            if (lx >= 0 && lx < dialogW && ly >= 0 && ly < dialogH) {
                if (tryDispatchV3Scroll(lx, ly, sy)) return true;
                if (tryDispatchV3Wheel(layout, lx, ly, sy)) return true;
            }
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** v3 fiber tree に scroll dispatch. 消費成功 true. */
    private boolean tryDispatchV3Scroll(int localX, int localY, double sy) {
        return tryDispatchV3Scroll(layout, localX, localY, sy);
    }

    private boolean tryDispatchV3Wheel(JsonObject root, int localX, int localY, double sy) {
        return session.dispatchWheel(root, this, localX, localY, sy);
    }

    private boolean tryDispatchV3Scroll(JsonObject root, int localX, int localY, double sy) {
        // Unlike click and wheel dispatch, scroll dispatch gets no handler reference.
        return session.dispatchScroll(root, localX, localY, sy);
    }

    /** pause メニュー扱いかどうか. false = world 継続. */
    public boolean isPauseScreen() { return false; }

    /** main layout を描画. */
    private boolean tryRenderV3Primary(GuiGraphics g, int mouseX, int mouseY, float opacity) {
        return tryRenderV3(layout, g, mouseX, mouseY, opacity);
    }

    private boolean tryRenderV3(JsonObject root, GuiGraphics g, int mouseX, int mouseY) {
        return tryRenderV3(root, g, mouseX, mouseY, 1f);
    }

    private boolean tryRenderV3(JsonObject root, GuiGraphics g, int mouseX, int mouseY, float opacity) {
        if (root == null) return false;
        // The label passed with each render is the class simple name and title joined by ':'.
        return session.render(
            root, g, mouseX, mouseY, opacity, this, this.font,
            this.getClass().getSimpleName() + ":" + this.getTitle().getString());
    }

    public DirtyTracker subtreeDirtyTracker() {
        return session.getTracker();
    }

    public BindingCache bindingCache() {
        return session.getBindingCache();
    }

    // ─── Close ──────────────
    @Override
    public void removed() {
        // Ends the transform-cache session under the same key set in renderFramed, then disposes
        // the session and clears global focus and caret state.
        super.removed();
        TransformCache.endSession(System.identityHashCode(session));
        ScreenLifecycleState.clear();
        session.dispose();
        FocusState.clear();
        CaretOwner.clear();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Java-mod resource JSON loader.
    // host が {@code layoutJson()} で {@code loadModResourceJson(ns, "layouts/foo.json")} を直接呼べるよう
    // static helper を提供。
    // ─────────────────────────────────────────────────────────────────────────

    /** Mod resource (assets/&lt;ns&gt;/path/X.json) を {@link ResourceManager} 経由で読み込んで raw JSON
     *  文字列で返す。ファイル不在 / 読み込みエラー時は空文字。 */
    public static String loadModResourceJson(String namespace, String resourcePath) {
        // Reads through the client resource manager, so it resolves whatever resource packs are
        // currently loaded.
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(namespace, resourcePath);
        try {
            Optional<Resource> opt = rm.getResource(loc);
            // A missing resource yields "", which layoutJson callers pass on and init treats as no
            // layout.
            if (opt.isEmpty()) return "";
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(opt.get().open(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
                return sb.toString();
            }
        } catch (Exception e) {
            // エラーはファイル不在と同じく空文字へ畳み込む.
            return "";
        }
    }
}
