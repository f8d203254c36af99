package com.ixleria.api.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.MantaAuth;
import com.ixleria.api.anim.Animation;
import com.ixleria.api.anim.Transition;
import com.ixleria.api.wiki.Wiki;
import com.ixleria.internal.AnimatedNode;
import com.ixleria.internal.DefaultValues;
import com.ixleria.internal.DynamicTransitions;
import com.ixleria.internal.FocusState;
import com.ixleria.internal.FrameClock;
import com.ixleria.internal.PerfSource;
import com.ixleria.internal.ResizeHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class JsonLayoutScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T>
        implements JsonLayoutHandler {

    // Dialog dimensions and position (set during init from layout JSON)
    private JsonObject layout;
    private int dialogW, dialogH;
    private int dialogX, dialogY; // left/top position (matching leftPos/topPos)
    private float dialogScale = 1.0f; // auto-fit scale for large GUIs

    private int slotSyncCounter = 0;

    // Diagnostic: timestamp of the last render() per screen class. When
    // DIAG_LOG_INIT is set, init() logs the gap since that render.
    private static final java.util.Map<Class<?>, Long> LAST_RENDER_NANO_PER_CLASS =
            new java.util.concurrent.ConcurrentHashMap<>();
    public static volatile boolean DIAG_LOG_INIT = false;
    private static final org.slf4j.Logger DIAG_INIT =
            org.slf4j.LoggerFactory.getLogger("Manta-CntInit");
    // One-shot guard: the v3 entrance state is reset once per screen instance,
    // not on every init().
    private boolean v3EntranceStateCleared = false;

    // Overlay popup
    private JsonObject overlay;
    private String lastOverlayJson;
    private int overlayW, overlayH;
    private int overlayX, overlayY;
    private float overlayScale = 1.0f;
    /**
     * Opening animation timestamp for the overlay dialog. 0 means "no animation
     * pending". When a brand-new overlay JSON appears we stamp the current
     * render-frame nanotime here.
     */
    private long overlayOpenNano = 0L;
    /** Analogous opening animation timestamp for the overlay2 popup. */
    private long overlay2OpenNano = 0L;
    /** Closing animation state — set when overlayJson() starts returning null. */
    private boolean overlayClosing = false;
    private long overlayClosingNano = 0L;
    private boolean overlay2Closing = false;
    private long overlay2ClosingNano = 0L;

    /** Wiki capture mode. When true, the screen-level overlay entrance, dialog
     *  entrance and close animations are skipped and render at their final state. */
    public static volatile boolean WIKI_CAPTURE_MODE = false;

    private static float computeOverlayEntranceScale(long openNano) {
        // An open time of 0 means no entrance is pending, so the overlay renders at full size.
        if (WIKI_CAPTURE_MODE) return 1.0f;
        if (openNano == 0L) return 1.0f;
        return com.ixleria.internal.AnimationPresets.OVERLAY_ENTER.sample("scale",
                com.ixleria.internal.AnimationPresets.elapsedMillis(openNano), 1.0f);
    }

    private JsonObject overlay2;
    private String lastOverlayJson2;
    private int overlay2W, overlay2H;
    private int overlay2X, overlay2Y;
    private float overlay2Scale = 1.0f;
    private boolean popupDragging;
    private int popupDragMouseStartX, popupDragMouseStartY;
    private int popupDragStartX, popupDragStartY;
    // Saved offsets per overlay JSON string: persists popup position across open/close
    private static final Map<String, int[]> SAVED_OVERLAY_OFFSETS = new HashMap<>();

    // Drag state (active drag element, origin)
    private JsonLayoutEngine.DragHit activeDrag;
    private int dragOriginX, dragOriginY;
    /** Layer the active element drag started on: 0=main dialog, 1=overlay, 2=overlay2 */
    private int dragLayer = 0;

    /** Per-screen manual resize handle. Active only when {@link #resizeGripEnabled()}
     *  allows it. */
    private final com.ixleria.internal.ResizeHandle resizeGrip = new com.ixleria.internal.ResizeHandle();

    /** Per-screen render/input state of the v3 pipeline. One instance per
     *  JsonLayoutScreen. */
    private final com.ixleria.internal.LayoutRuntime session =
            new com.ixleria.internal.LayoutRuntime();

    /** v3 animation system: timestamp (nano) of the first frame this screen was
     *  rendered. Used as dialog-entrance and slot-open animation anchor.
     *  0 = not yet rendered. */
    protected long screenOpenNano = 0L;
    /** v3 slot-open / dialog-entrance animation duration (ns) and start scale. */
    protected static final long OPEN_ANIM_NS = 180_000_000L;
    /**
     * The close animation in renderFramed also ends at 0.85, so opening and closing share the same
     * small size.
     */
    protected static final float OPEN_ANIM_SCALE_FROM = 0.85f;

    /** v3 close-animation state: when true we are shrinking the current frame
     *  before letting super.onClose() tear the screen down. */
    private boolean closing = false;
    private long closeStartNano = 0L;

    /** Override to opt out of the shrink-out close animation. Subclasses whose
     *  close triggers a real screen transition should return false so the
     *  close animation doesn't visibly overwrite the landing screen. */
    protected boolean closeAnimEnabled() { return true; }

    /** 0.0 = fully open, 1.0 = fully closed. */
    private float closeProgress() {
        // Otherwise the value is CLOSE_PROGRESS sampled at the milliseconds elapsed since onClose.
        if (!closing) return 0f;
        return com.ixleria.internal.AnimationPresets.CLOSE_PROGRESS.valueAt(
                com.ixleria.internal.AnimationPresets.elapsedMillis(closeStartNano));
    }

    /** Currently dragging overlay: 0=none, 1=overlay, 2=overlay2 */
    private int draggingOverlayIdx = 0;

    protected JsonLayoutScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // This runs in the base constructor, so it comes before every subclass constructor body.
        MantaAuth.requireAuthorizedCaller();
    }

    /** Return the main layout JSON string. */
    protected abstract String layoutJson();

    @Override
    public String getDynamicText(String[] classes, String key) {
        return null;
    }

    @Override
    public Integer getDynamicNumber(String[] classes, String key, int fallback) {
        return null;
    }

    @Override
    public void onElementClick(String[] classes, int lx, int ly) {}

    @Override
    public Animation getDynamicAnimation(String[] classes, String key) {
        if (key == null) return null;
        // "dialog-open" uses 180 ms, the same as OPEN_ANIM_NS. Any key ending in "-popup-open"
        // gets the pop-in.
        if ("dialog-open".equals(key)) return Animation.scaleIn(180L);
        if (key.endsWith("-popup-open")) return Animation.popIn(220L);
        return null;
    }

    @Override
    public Transition getDynamicTransition(String[] classes, String key) {
        if (key == null) return null;
        if ("toggle-bg".equals(key)) return Transition.toggleBg();
        if ("toggle-knob".equals(key)) return Transition.toggleKnob();
        return null;
    }

    /** Return overlay JSON string, or null for no overlay */
    protected String overlayJson() { return null; }
    /** Return secondary overlay JSON string (layered on top of overlay), or null */
    protected String overlayJson2() { return null; }

    /** Override to render dialog widgets after core element rendering (e.g., slot highlights) */
    protected void afterDialogRender(GuiGraphics g, int mx, int my, float pt) {}

    /** Override to return overlay default position {x, y} */
    protected int[] overlayDefaultPosition(int popupW, int popupH) { return null; }
    /** Override to return overlay2 default position {x, y} */
    protected int[] overlayDefaultPosition2(int popupW, int popupH) { return null; }

    /** Override to return false to keep this screen's layout (and its overlays)
     *  at scale 1 instead of auto-fitting it to the window. */
    protected boolean autoScaleEnabled() { return true; }

    /** Auto-fit margin (portion of the window the dialog may occupy). */
    protected float autoScaleMargin() { return 0.95f; }

    @Override
    protected void init() {
        super.init();
        if (DIAG_LOG_INIT) {
            Long lastRender = LAST_RENDER_NANO_PER_CLASS.get(getClass());
            // -1 means no screen of this class has rendered yet.
            long gapMs = lastRender == null ? -1L : (System.nanoTime() - lastRender) / 1000000L;
            DIAG_INIT.info("[INIT-Cnt] screen={} this#{} width={}x{} gapMs(render)={}",
                    getClass().getSimpleName(), System.identityHashCode(this), width, height, gapMs);
        }
        String json = layoutJson();
        if (json != null && !json.isEmpty()) {
            // init runs again on every resize, so the layout is reparsed and its layout state
            // reset each time. "w" and "h" are required top-level numbers. When layoutJson() is
            // null or empty, the previous layout stays, and every layout-dependent path checks for
            // null.
            layout = JsonParser.parseString(json).getAsJsonObject();
            session.getLayoutState().reset();
            if (DIAG_LOG_INIT) {
                DIAG_INIT.info("[INIT-Cnt] parsed layout JsonObject#{} for {}",
                        System.identityHashCode(layout), getClass().getSimpleName());
            }
            if (!v3EntranceStateCleared) {
                AnimatedNode.clearForLayout(layout);
                DynamicTransitions.reset();
                v3EntranceStateCleared = true;
            }
            dialogW = layout.get("w").getAsInt();
            dialogH = layout.get("h").getAsInt();
            // imageWidth/imageHeight hold the unscaled size, which vanilla uses for its frame and
            // its slot area.
            imageWidth = dialogW;
            imageHeight = dialogH;
            layoutDialog();
        }
    }

    /** Recompute the auto-fit scale and centre the dialog on screen. */
    private void layoutDialog() {
        dialogScale = autoScaleEnabled()
                ? JsonLayoutPlainScreen.computeAutoScale(dialogW, dialogH, width, height, autoScaleMargin()) : 1.0f;
        int centerX = width / 2;
        int centerY = height / 2;
        // leftPos/topPos use the unscaled size, and the scale is applied around the screen centre
        // at render time. Vanilla slot hit testing works in this unscaled frame, which is why
        // mouse clicks are unscaled before they reach super. Example with integer division: width
        // 401 and dialogW 100 give leftPos 150.
        leftPos = centerX - dialogW / 2;
        topPos = centerY - dialogH / 2;
        dialogX = leftPos;
        dialogY = topPos;
    }

    protected boolean resizeGripEnabled() {
        // The grip follows the topmost open layer, and it also requires autoScaleEnabled.
        return autoScaleEnabled() && ResizeHandle.isResizable(overlay2 != null ? overlay2 : overlay);
    }

    private int gripVisualLeft() {
        // This is the visual (scaled) left edge. Width 400, dialogW 100 and scale 0.5 give 200 -
        // 25 = 175.
        return Math.round(width / 2.0f - dialogW * dialogScale / 2.0f);
    }

    private int gripVisualTop() {
        return Math.round(height / 2.0f - dialogH * dialogScale / 2.0f);
    }

    private int gripVisualW() {
        return Math.round(dialogW * dialogScale);
    }

    private int gripVisualH() {
        return Math.round(dialogH * dialogScale);
    }

    /** Screen rect {x, y, w, h} of the topmost layer the resize grip attaches to. */
    private int[] gripRect() {
        // The topmost layer wins: overlay2, then overlay, then the scaled dialog.
        if (overlay2 != null) {
            return new int[]{overlay2X, overlay2Y, Math.round(overlay2W * overlay2Scale),
                    Math.round(overlay2H * overlay2Scale)};
        }
        if (overlay != null) {
            return new int[]{overlayX, overlayY, Math.round(overlayW * overlayScale),
                    Math.round(overlayH * overlayScale)};
        }
        return new int[]{gripVisualLeft(), gripVisualTop(), gripVisualW(), gripVisualH()};
    }

    public final float dialogScale() {
        return dialogScale;
    }

    protected final int dialogLocalToScreenX(int localX) {
        // After init, imageWidth equals dialogW. With width 400, dialogW 100 and scale 0.5, local
        // 0 lands at 200 + round(-50 * 0.5) = 175.
        return width / 2 + Math.round((localX - imageWidth / 2.0f) * dialogScale);
    }

    protected final int dialogLocalToScreenY(int localY) {
        return height / 2 + Math.round((localY - imageHeight / 2.0f) * dialogScale);
    }

    protected final int dialogScaleAmount(int amount) {
        return Math.round(amount * dialogScale);
    }

    protected int dialogCenterX() {
        return width / 2;
    }

    protected int dialogCenterY() {
        return height / 2;
    }

    /** Screen mouse X → dialog-local X (undoing the dialog scale around its centre). */
    protected double toLocalMx(double mouseX) {
        // At scale 1 the general formula gives the same result. The shortcut skips the division.
        if (dialogScale == 1.0f) return mouseX - leftPos;
        double cx = dialogCenterX();
        // Example: width 400, dialogW 100 and scale 0.5 give leftPos 150, and the visual dialog
        // spans 175 to 225. MouseX 180 then maps to (180 - 200) / 0.5 + 200 - 150 = 10.
        return (mouseX - cx) / dialogScale + cx - leftPos;
    }

    /** Screen mouse Y → dialog-local Y (undoing the dialog scale around its centre). */
    protected double toLocalMy(double mouseY) {
        if (dialogScale == 1.0f) return mouseY - topPos;
        double cy = dialogCenterY();
        return (mouseY - cy) / dialogScale + cy - topPos;
    }

    /** Find an element by class, looking in the overlay first, then the main layout. */
    protected int[] findElementByClass(String className) {
        if (overlay != null) {
            int[] found = JsonLayoutEngine.findElementByClass(overlay, className);
            if (found != null) return found;
        }
        return JsonLayoutEngine.findElementByClass(layout, className);
    }

    /**
     * Optional wiki page id for this screen, opened by the "wiki-btn" class
     * and by F1. Return {@code null} (default) for screens without a wiki entry.
     */
    protected String wikiPageId() { return null; }


    /** Return true when the click was handled by an overlay; otherwise
     *  handleMainClick runs. */
    protected boolean handleOverlayClick(String[] classes, int lx, int ly, int btn) { return false; }
    protected void handleMainClick(String[] classes, int lx, int ly, int btn) {}

    /** Click dispatch. Owns the wiki button and the click-routing
     *  contract (overlay → main). Subclasses override the
     *  {@code handleOverlayClick} / {@code handleMainClick} hooks rather than this method. */
    @Override
    public void onElementClick(String[] classes, int lx, int ly, int button) {
        // DefaultValues can suppress a click before any routing.
        if (com.ixleria.internal.DefaultValues.get().suppresses(classes)) return;
        // Screen-level wiki button: open the page declared by wikiPageId()
        // when any clicked class matches "wiki-btn".
        for (String c : classes) {
            // "wiki-btn" consumes the click even without a page id, so no hook sees it.
            if ("wiki-btn".equals(c)) {
                String pageId = wikiPageId();
                if (pageId != null && !pageId.isEmpty()) Wiki.open(pageId);
                return;
            }
        }
        // The three-argument hook runs for every click that gets past the wiki button, before
        // popup-close and overlay/main routing.
        onElementClick(classes, lx, ly);
        // Framework-level reserved class: "mc-popup-close" closes the open
        // overlay; the click is consumed when a popup was closed.
        for (String c : classes) {
            if ("mc-popup-close".equals(c) && closeOpenOverlay()) return;
        }
        if (handleOverlayClick(classes, lx, ly, button)) return;
        handleMainClick(classes, lx, ly, button);
    }

    /** Close the currently open overlay. Return true if a close
     *  side-effect occurred; false to continue routing.
     *  Drives the framework-level {@code mc-popup-close} reserved class and Escape. */
    protected boolean closeOpenOverlay() { return false; }

    /** Click-away hook. Called when a click lands outside an open overlay's
     *  bounds. Return true if the host dismissed its own transient overlay;
     *  false to let the click continue routing. */
    protected boolean closeTransientOverlays() { return false; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key is swallowed while the screen or an overlay is animating closed, Escape
        // included.
        if (closing) return true;
        if (overlayClosing || overlay2Closing) return true;
        // Escape: close the open overlay first, otherwise the screen.
        if (keyCode == 256) {
            // Escape is handled here rather than in super, so it goes through onClose and its
            // close animation.
            if (closeOpenOverlay()) return true;
            onClose();
            return true;
        }
        // F1 without Ctrl opens the wiki page.
        if (keyCode == 290 && (modifiers & 2) == 0) {
            // 290 is the GLFW F1 key code and 2 is the GLFW Control modifier bit. A page id from
            // the hovered element wins over the screen's own. With no page id, the key falls
            // through to super.
            String hoveredPageId = DefaultValues.get().hoveredWikiPageId();
            String pageId = hoveredPageId != null ? hoveredPageId : wikiPageId();
            if (pageId != null && !pageId.isEmpty()) {
                Wiki.open(pageId);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (closing) return;
        FocusState.clearFocus();
        // With the animation, super.onClose is deferred until renderFramed sees the progress reach
        // 1. Repeated calls meanwhile return at the guard above. Wiki capture mode closes at once.
        if (closeAnimEnabled() && !WIKI_CAPTURE_MODE) {
            closing = true;
            closeStartNano = FrameClock.currentNanos();
            return;
        }
        performClose();
    }

    protected void performClose() {
        super.onClose();
    }

    // ---- Color parsing ----

    /** Parse a hex color string into ARGB int. Supports "RRGGBB" / "AARRGGBB",
     *  with or without a leading "#". Anything else returns the fallback. */
    public static int parseHexArgb(String val, int fallback) {
        if (val == null) return fallback;
        String hex = val.startsWith("#") ? val.substring(1) : val;
        try {
            // Parsed as a long because 8-digit values above 7FFFFFFF would make Integer.parseInt
            // throw. The int cast keeps the low 32 bits, so "#80FF0000" becomes 0x80FF0000 and
            // "FF0000" becomes 0xFFFF0000 through the OR below.
            long parsed = Long.parseLong(hex, 16);
            // RRGGBB without alpha → force A=FF
            if (hex.length() == 6) parsed |= 0xFF000000L;
            return (int) parsed;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- Raw resource loading ----

    /** Load a resource from any namespace as text; "" when missing or unreadable. */
    public static String loadModResourceJson(String namespace, String path) {
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(namespace, path);
        try {
            Optional<Resource> res = rm.getResource(loc);
            if (res.isEmpty()) return "";
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(res.get().open(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with '\n', including after the last line, so CRLF files
                    // come back with LF only.
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** Send button click to server (for button-driven GUIs like lectern, enchant) */
    protected final void sendButtonClick(int buttonId) {
        // This does nothing when the client has no game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /** Access server-side block entity in singleplayer (for reading/writing inventory) */
    protected final <BE extends BlockEntity> boolean withServerBE(Class<BE> beClass, BlockPos pos, Consumer<BE> action) {
        if (minecraft == null) return false;
        // Only the integrated server is reachable. On a multiplayer connection this returns false
        // without calling the action.
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) return false;
        ClientLevel clientLevel = minecraft.level;
        if (clientLevel == null) return false;
        ServerLevel serverLevel = server.getLevel(clientLevel.dimension());
        if (serverLevel == null) return false;
        BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
        // isInstance is false for null, so a missing block entity also returns false.
        if (beClass.isInstance(blockEntity)) {
            action.accept(beClass.cast(blockEntity));
            return true;
        }
        return false;
    }

    /** Server-side block entity read that returns a value, or the fallback. */
    protected final <BE extends BlockEntity, R> R readServerBE(Class<BE> beClass, BlockPos pos, Function<BE, R> action, R fallback) {
        if (minecraft == null) return fallback;
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) return fallback;
        ClientLevel clientLevel = minecraft.level;
        if (clientLevel == null) return fallback;
        ServerLevel serverLevel = server.getLevel(clientLevel.dimension());
        if (serverLevel == null) return fallback;
        BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
        // A missing or mismatched block entity yields the fallback, because isInstance is false
        // for null.
        if (beClass.isInstance(blockEntity)) {
            return action.apply(beClass.cast(blockEntity));
        }
        return fallback;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Track pointer-down state.
        if (button == 0) session.setPointerPressed(true);
        // During close animation the dialog is non-interactive.
        if (closing) return true;
        // Overlay close animation in progress → suppress clicks until it finishes.
        refreshOverlay();
        // refreshOverlay runs first so that an overlay close which began since the last frame is
        // already seen here. The pointer-pressed flag above is set even when the click is
        // swallowed, so mouseReleased can clear it.
        if (overlayClosing || overlay2Closing) return true;

        // Resize grip takes priority.
        if (layout != null && resizeGripEnabled()) {
            int[] grip = gripRect();
            if (resizeGrip.onMousePressed(mouseX, mouseY, button, grip[0], grip[1], grip[2], grip[3])) return true;
        }

        int relX = (int)Math.round(toLocalMx(mouseX));
        int relY = (int)Math.round(toLocalMy(mouseY));

        // Drag starts. Order (top-most → bottom-most):
        //   1. overlay2 popup
        //   2. overlay popup
        //   3. main dialog
        // A popup title-bar drag starts only when the press is not on a clickable element.
        if (button == 0) {
            if (overlay2 != null) {
                int ox = (int)Math.round((mouseX - overlay2X) / overlay2Scale);
                int oy = (int)Math.round((mouseY - overlay2Y) / overlay2Scale);
                if (ox >= 0 && ox < overlay2W && oy >= 0 && oy < overlay2H) {
                    // Element drag takes priority over popup drag.
                    JsonLayoutEngine.DragHit dragHit = tryDispatchV3DragPress(overlay2, ox, oy);
                    if (dragHit != null) {
                        activeDrag = dragHit; dragOriginX = overlay2X; dragOriginY = overlay2Y; dragLayer = 2;
                        return true;
                    }
                    // A title-bar drag needs a press in the top 22 local pixels, left of the
                    // right-most 32 pixels, and not on a clickable element.
                    if (oy < 22 && ox < overlay2W - 32 && !JsonLayoutEngine.hasClickableAt(overlay2, ox, oy, this)) {
                        popupDragging = true;
                        draggingOverlayIdx = 2;
                        popupDragMouseStartX = (int)mouseX; popupDragMouseStartY = (int)mouseY;
                        popupDragStartX = overlay2X; popupDragStartY = overlay2Y;
                        return true;
                    }
                }
            }
            if (overlay != null) {
                int ox = (int)Math.round((mouseX - overlayX) / overlayScale);
                int oy = (int)Math.round((mouseY - overlayY) / overlayScale);
                if (ox >= 0 && ox < overlayW && oy >= 0 && oy < overlayH) {
                    // Skip when the click lies on overlay2, which sits on top.
                    int w2 = Math.round(overlay2W * overlay2Scale);
                    int h2 = Math.round(overlay2H * overlay2Scale);
                    // w2/h2 may hold the stale size of a closed overlay2. The null check keeps
                    // them from mattering.
                    boolean onInnerPopup = overlay2 != null
                            && mouseX >= overlay2X && mouseX < overlay2X + w2
                            && mouseY >= overlay2Y && mouseY < overlay2Y + h2;
                    if (!onInnerPopup) {
                        JsonLayoutEngine.DragHit dragHit = tryDispatchV3DragPress(overlay, ox, oy);
                        if (dragHit != null) {
                            activeDrag = dragHit; dragOriginX = overlayX; dragOriginY = overlayY; dragLayer = 1;
                            return true;
                        }
                        if (oy < 22 && ox < overlayW - 32 && !JsonLayoutEngine.hasClickableAt(overlay, ox, oy, this)) {
                            popupDragging = true;
                            draggingOverlayIdx = 1;
                            popupDragMouseStartX = (int)mouseX; popupDragMouseStartY = (int)mouseY;
                            popupDragStartX = overlayX; popupDragStartY = overlayY;
                            return true;
                        }
                    }
                }
            }
            // Main dialog element drag, only when the press is not on the overlay.
            if (layout != null) {
                int w1 = Math.round(overlayW * overlayScale);
                int h1 = Math.round(overlayH * overlayScale);
                boolean onOverlay = overlay != null
                        && mouseX >= overlayX && mouseX < overlayX + w1
                        && mouseY >= overlayY && mouseY < overlayY + h1;
                if (!onOverlay && relX >= 0 && relX < dialogW && relY >= 0 && relY < dialogH) {
                    JsonLayoutEngine.DragHit dragHit = tryDispatchV3DragPress(layout, relX, relY);
                    if (dragHit != null) {
                        activeDrag = dragHit; dragOriginX = this.dialogX; dragOriginY = this.dialogY; dragLayer = 0;
                        return true;
                    }
                }
            }
        }

        // Click routing — topmost popup owns hits inside its bounds.
        if (overlay2 != null) {
            int ox = (int)Math.round((mouseX - overlay2X) / overlay2Scale);
            int oy = (int)Math.round((mouseY - overlay2Y) / overlay2Scale);
            if (ox >= 0 && ox < overlay2W && oy >= 0 && oy < overlay2H) {
                // Any press inside the topmost popup is consumed, whether or not an element
                // handled it, so it never reaches the layers or vanilla slots beneath.
                tryDispatchV3Click(overlay2, ox, oy, button);
                return true;
            }
            // Click-away: subclasses may swallow it to close a transient overlay.
            if (closeTransientOverlays()) return true;
        }
        if (overlay != null) {
            int ox = (int)Math.round((mouseX - overlayX) / overlayScale);
            int oy = (int)Math.round((mouseY - overlayY) / overlayScale);
            if (ox >= 0 && ox < overlayW && oy >= 0 && oy < overlayH) {
                tryDispatchV3Click(overlay, ox, oy, button);
                return true;
            }
            if (closeTransientOverlays()) return true;
        }
        // Main-dialog click area.
        if (layout != null && relX >= 0 && relX < dialogW && relY >= 0 && relY < dialogH) {
            // The dispatch result is ignored, so the same click is still forwarded to vanilla
            // below.
            tryDispatchV3Click(relX, relY, button);
        }
        // Forward to super so vanilla slot interaction works, with the mouse
        // unscaled around the dialog centre and truncated to whole pixels.
        double fwdX = (dialogScale != 1.0f)
                ? (int)Math.round(dialogCenterX() + (mouseX - dialogCenterX()) / dialogScale) : (int)mouseX;
        double fwdY = (dialogScale != 1.0f)
                ? (int)Math.round(dialogCenterY() + (mouseY - dialogCenterY()) / dialogScale) : (int)mouseY;
        return super.mouseClicked(fwdX, fwdY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Manual grip drag first: re-tune dialogScale, then re-centre the dialog.
        if (resizeGrip.onMouseDragged(mouseX, mouseY, dialogW, dialogH)) {
            // The dialog scale changed, so leftPos/topPos are recomputed. Overlay scales stay as
            // they were set when each overlay opened.
            layoutDialog();
            return true;
        }
        // Popup drag has priority
        if (popupDragging && button == 0) {
            // The new position is the popup position at press time plus the mouse travel since
            // then. It is clamped so the scaled popup stays on screen, and a popup wider than the
            // screen pins to x 0.
            int popX = popupDragStartX + ((int)mouseX - popupDragMouseStartX);
            int popY = popupDragStartY + ((int)mouseY - popupDragMouseStartY);
            if (draggingOverlayIdx == 2) {
                int w = Math.round(overlay2W * overlay2Scale);
                int h = Math.round(overlay2H * overlay2Scale);
                overlay2X = Math.max(0, Math.min(popX, width - w));
                overlay2Y = Math.max(0, Math.min(popY, height - h));
            } else {
                int w = Math.round(overlayW * overlayScale);
                int h = Math.round(overlayH * overlayScale);
                overlayX = Math.max(0, Math.min(popX, width - w));
                overlayY = Math.max(0, Math.min(popY, height - h));
            }
            return true;
        }
        // Element drag: the drag layer tells which layer (and scale) it started on.
        if (activeDrag != null && button == 0) {
            float dragScale;
            if (dragLayer == 1) dragScale = overlayScale;
            else if (dragLayer == 2) dragScale = overlay2Scale;
            else dragScale = dialogScale;
            // Dialog-layer drags are converted like clicks. Overlay drags use the popup origin
            // captured at press time. Either way the element gets coordinates in its own layer's
            // local frame, possibly outside its own rect.
            int relX = dragLayer == 0 ? (int)Math.round(toLocalMx(mouseX))
                    : (int)Math.round((mouseX - dragOriginX) / dragScale);
            int relY = dragLayer == 0 ? (int)Math.round(toLocalMy(mouseY))
                    : (int)Math.round((mouseY - dragOriginY) / dragScale);
            onElementDrag(activeDrag.classes(), activeDrag.key(), relX, relY,
                    activeDrag.x(), activeDrag.y(), activeDrag.w(), activeDrag.h(), false);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // This is cleared before any early return, so the pressed flag set in mouseClicked is
        // always paired.
        if (button == 0) session.setPointerPressed(false);
        if (resizeGrip.onMouseReleased(button)) return true;
        if (popupDragging && button == 0) {
            popupDragging = false;
            // Save popup position per overlay JSON (persists across open/close)
            if (draggingOverlayIdx == 2 && lastOverlayJson2 != null) {
                // Offsets are keyed by the exact JSON text in a static map. They outlive this
                // screen and are shared by every screen that shows the same text. Any change to
                // the text starts again from the default placement.
                SAVED_OVERLAY_OFFSETS.put(lastOverlayJson2, new int[]{overlay2X, overlay2Y});
            } else if (lastOverlayJson != null) {
                SAVED_OVERLAY_OFFSETS.put(lastOverlayJson, new int[]{overlayX, overlayY});
            }
            draggingOverlayIdx = 0;
            return true;
        }
        if (activeDrag != null && button == 0) {
            onElementDragEnd(activeDrag.classes(), activeDrag.key());
            activeDrag = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Swallow scroll during close animation so the dialog stays inert.
        if (closing) return true;
        // Overlay close animation in progress → mirror mouseClicked's suppression.
        refreshOverlay();
        if (overlayClosing || overlay2Closing) return true;

        // Overlay2 (topmost) has priority
        if (overlay2 != null) {
            int ox = (int)Math.round((mouseX - overlay2X) / overlay2Scale);
            int oy = (int)Math.round((mouseY - overlay2Y) / overlay2Scale);
            if (ox >= 0 && ox < overlay2W && oy >= 0 && oy < overlay2H) {
                if (tryDispatchV3Scroll(overlay2, ox, oy, scrollY)) return true;
                if (tryDispatchV3Wheel(overlay2, ox, oy, scrollY)) return true;
                // Inside a popup the scroll is consumed even when no handler took it, so it never
                // scrolls the layers underneath.
                return true;
            }
        }
        // Overlay under the cursor
        if (overlay != null) {
            int ox = (int)Math.round((mouseX - overlayX) / overlayScale);
            int oy = (int)Math.round((mouseY - overlayY) / overlayScale);
            if (ox >= 0 && ox < overlayW && oy >= 0 && oy < overlayH) {
                if (tryDispatchV3Scroll(overlay, ox, oy, scrollY)) return true;
                if (tryDispatchV3Wheel(overlay, ox, oy, scrollY)) return true;
                return true;
            }
        }
        // Main dialog
        if (layout != null) {
            int relX = (int)Math.round(toLocalMx(mouseX));
            int relY = (int)Math.round(toLocalMy(mouseY));
            if (relX >= 0 && relX < dialogW && relY >= 0 && relY < dialogH) {
                if (tryDispatchV3Scroll(relX, relY, scrollY)) return true;
                if (tryDispatchV3Wheel(layout, relX, relY, scrollY)) return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Dispatch a scroll event at dialog-local (x, y) via the v3 engine.
     * Return true if a scroll handler consumes it.
     */
    private boolean tryDispatchV3Scroll(int localX, int localY, double delta) {
        return tryDispatchV3Scroll(layout, localX, localY, delta);
    }

    /**
     * Layout-parameterised v3 scroll dispatch for the main or overlay layouts.
     */
    private boolean tryDispatchV3Scroll(JsonObject targetLayout, int localX, int localY, double delta) {
        return session.dispatchScroll(targetLayout, localX, localY, delta);
    }

    private boolean tryDispatchV3Click(int localX, int localY, int button) {
        return tryDispatchV3Click(layout, localX, localY, button);
    }

    // Structured v3 click dispatch for the target tree, in layout-local coordinates.
    private boolean tryDispatchV3Click(JsonObject targetLayout, int localX, int localY, int button) {
        return session.dispatchClick(targetLayout, this, localX, localY, button);
    }

    /**
     * Dispatch a potential drag press over {@code targetLayout}. Returns a
     * DragHit when an element takes the drag (so the caller can promote it
     * into activeDrag), else null.
     */
    private JsonLayoutEngine.DragHit tryDispatchV3DragPress(JsonObject targetLayout, int localX, int localY) {
        var hit = session.dispatchDragPress(targetLayout, this, localX, localY);
        if (hit == null) return null;
        return new JsonLayoutEngine.DragHit(hit.getClasses(), hit.getKey(), hit.getX(), hit.getY(), hit.getW(), hit.getH());
    }

    private boolean tryDispatchV3Wheel(JsonObject targetLayout, int localX, int localY, double delta) {
        return session.dispatchWheel(targetLayout, this, localX, localY, delta);
    }

    /**
     * v3 dialog-entrance scale, sampled from AnimationPresets.SLOT_OPEN since
     * the first rendered frame. 1 before the first frame and in wiki capture mode.
     */
    private float dialogEntranceScale() {
        if (screenOpenNano == 0L || WIKI_CAPTURE_MODE) return 1f;
        return com.ixleria.internal.AnimationPresets.SLOT_OPEN.valueAt(
                com.ixleria.internal.AnimationPresets.elapsedMillis(screenOpenNano));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        com.ixleria.internal.PerfCounters.begin(this);
        // One frame clock per render so every sampler agrees on the time.
        com.ixleria.internal.FrameClock.beginFrame();
        // Scope the per-frame caches to this render.
        try (var frameScope = com.ixleria.internal.FrameScope.begin()) {
            renderFramed(g, mouseX, mouseY, partialTick);
        } finally {
            com.ixleria.internal.FrameClock.endFrame();
            com.ixleria.internal.PerfCounters.end();
        }
    }

    private void renderFramed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Per-frame hooks; paired exit calls at the bottom of renderFramed.
        com.ixleria.internal.RenderFrameHooks.enter();
        com.ixleria.internal.AnimationStats.beginFrame();
        // TransformCache session tag keeps this screen's entries apart from other screens.
        com.ixleria.internal.TransformCache.setSession(System.identityHashCode(session));
        com.ixleria.internal.HoverState.reset();

        long nowNanos = com.ixleria.internal.FrameClock.currentNanos();
        // Stamp the open time on the first frame we render so the open animations have an anchor.
        if (screenOpenNano == 0L) {
            // This is stamped once, from the frame clock. renderSlot and dialogEntranceScale treat
            // 0 as not yet opened.
            screenOpenNano = nowNanos;
        }
        // Recorded for the init-gap diagnostic in init().
        LAST_RENDER_NANO_PER_CLASS.put(getClass(), nowNanos);
        // Reset on every frame so matching starts again from menu slot 0.
        slotSyncCounter = 0;
        if (layout != null) syncSlotPositions(layout);

        // Mouse unscaled around the dialog centre, in screen coordinates; this is
        // what vanilla rendering and the tooltip see while the dialog is scaled.
        int lx = (int)Math.round(toLocalMx(mouseX) + leftPos);
        int ly = (int)Math.round(toLocalMy(mouseY) + topPos);

        // Close-animation: push translate+scale so the whole dialog shrinks
        // toward its centre.
        boolean closingNow = closing;
        // closing is read once, so the push below and the pop near the end stay paired even if
        // onClose runs during this frame.
        float closeP = closingNow ? closeProgress() : 0f;
        if (closingNow) {
            float cx = dialogCenterX();
            float cy = dialogCenterY();
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0f);
            // At full progress the scale is 1 - 0.15 = 0.85, the same as OPEN_ANIM_SCALE_FROM.
            float s = 1.0f - 0.15f * closeP;
            g.pose().scale(s, s, 1f);
            g.pose().translate(-cx, -cy, 0f);
        }

        // Scale vanilla-drawn elements (slots, bg panel, labels) around the dialog
        // centre so they visually match the auto-scaled dialog. Time and samples
        // spent in vanilla rendering are accounted separately.
        long vanillaNanosBefore = com.ixleria.internal.PerfCounters.getNanos();
        long vanillaSamplesBefore = com.ixleria.internal.PerfCounters.getSamples();
        if (dialogScale != 1.0f) {
            int scaledCX = dialogCenterX();
            int scaledCY = dialogCenterY();
            g.pose().pushPose();
            g.pose().translate(scaledCX, scaledCY, 0);
            g.pose().scale(dialogScale, dialogScale, 1.0f);
            g.pose().translate(-scaledCX, -scaledCY, 0);
            // lx/ly is the mouse unscaled around the dialog centre, so vanilla hover and slot
            // highlights match what is drawn scaled.
            super.render(g, lx, ly, partialTick);
            g.pose().popPose();
        } else {
            super.render(g, mouseX, mouseY, partialTick);
        }
        com.ixleria.internal.PerfCounters.addNanos(PerfSource.VANILLA, com.ixleria.internal.PerfCounters.getNanos() - vanillaNanosBefore);
        com.ixleria.internal.PerfCounters.addSamples(PerfSource.VANILLA, com.ixleria.internal.PerfCounters.getSamples() - vanillaSamplesBefore);

        // This call is needed even without a layout, because renderBg returns before its own
        // refresh.
        refreshOverlay();

        // Overlay rendering. Opening: entrance scale ramp. Closing: scale + alpha
        // fade, then release (clearOverlayNow) once the exit animation finished.
        if (overlay != null) {
            long closeElapsed = overlayClosing
                    ? com.ixleria.internal.AnimationPresets.elapsedMillis(overlayClosingNano) : 0L;
            // Once the exit animation has finished, the overlay is dropped and not drawn this
            // frame. Until then it keeps rendering from the parsed tree, although overlayJson()
            // already returns null.
            boolean closeDone = overlayClosing
                    && com.ixleria.internal.AnimationPresets.OVERLAY_EXIT.isFinished(closeElapsed);
            if (closeDone) {
                clearOverlayNow();
            } else {
            g.pose().pushPose();
            // Centre-anchored transform: translate to the overlay's centre, apply
            // the scale, then translate back, so the animation pivots on the middle.
            float openScale = computeOverlayEntranceScale(overlayOpenNano);
            if (overlayClosing) openScale *= com.ixleria.internal.AnimationPresets.OVERLAY_EXIT.sample("scale", closeElapsed, OPEN_ANIM_SCALE_FROM);
            {
                float sw = overlayW * overlayScale, sh = overlayH * overlayScale;
                float cx = overlayX + sw / 2f;
                float cy = overlayY + sh / 2f;
                // A z of 600 lifts the overlay above the main layer. Overlay2 uses 650 so it sits
                // above this one.
                g.pose().translate(cx, cy, 600f);
                float eff = overlayScale * openScale;
                if (eff != 1.0f) g.pose().scale(eff, eff, 1.0f);
                // Together these transforms map local point p to overlayX + overlayScale * p when
                // openScale is 1. The back-translation is divided by overlayScale, not by eff, so
                // the entrance and exit scale pivot on the popup centre while the resting position
                // stays at overlayX/overlayY.
                g.pose().translate(-(cx - overlayX) / overlayScale, -(cy - overlayY) / overlayScale, 0f);
            }
            // Hover coordinates ignore the entrance and exit scale, so hit testing uses the
            // popup's resting geometry during the animation.
            int ols = Math.round((mouseX - overlayX) / overlayScale);
            int ole = Math.round((mouseY - overlayY) / overlayScale);
            tryRenderV3(overlay, g, ols, ole, overlayClosing
                    ? com.ixleria.internal.AnimationPresets.OVERLAY_EXIT.sample("alpha", closeElapsed, 0f) : 1f);
            g.pose().popPose();
            }
        }
        // Overlay2 (nested overlay) layers on top.
        if (overlay2 != null) {
            long closeElapsed2 = overlay2Closing
                    ? com.ixleria.internal.AnimationPresets.elapsedMillis(overlay2ClosingNano) : 0L;
            boolean closeDone2 = overlay2Closing
                    && com.ixleria.internal.AnimationPresets.OVERLAY_EXIT.isFinished(closeElapsed2);
            if (closeDone2) {
                clearOverlay2Now();
            } else {
            g.pose().pushPose();
            // Centre-anchored transform (matches overlay above).
            float openScale2 = computeOverlayEntranceScale(overlay2OpenNano);
            if (overlay2Closing) openScale2 *= com.ixleria.internal.AnimationPresets.OVERLAY_EXIT.sample("scale", closeElapsed2, OPEN_ANIM_SCALE_FROM);
            {
                float sw = overlay2W * overlay2Scale, sh = overlay2H * overlay2Scale;
                float cx = overlay2X + sw / 2f;
                float cy = overlay2Y + sh / 2f;
                g.pose().translate(cx, cy, 650f);
                float eff = overlay2Scale * openScale2;
                if (eff != 1.0f) g.pose().scale(eff, eff, 1.0f);
                g.pose().translate(-(cx - overlay2X) / overlay2Scale, -(cy - overlay2Y) / overlay2Scale, 0f);
            }
            int ol2s = Math.round((mouseX - overlay2X) / overlay2Scale);
            int ol2e = Math.round((mouseY - overlay2Y) / overlay2Scale);
            tryRenderV3(overlay2, g, ol2s, ol2e, overlay2Closing
                    ? com.ixleria.internal.AnimationPresets.OVERLAY_EXIT.sample("alpha", closeElapsed2, 0f) : 1f);
            g.pose().popPose();
            }
        }
        // Subclass hook, painted after the overlays.
        afterDialogRender(g, mouseX, mouseY, partialTick);
        // Manual-resize grip — painted after overlays, on the topmost layer.
        if (layout != null && resizeGripEnabled()) {
            int[] grip = gripRect();
            float gripScale = overlay2 != null ? overlay2Scale
                    : overlay != null ? overlayScale
                    : dialogScale;
            float gripAnimScale = overlay2 != null ? computeOverlayEntranceScale(overlay2OpenNano)
                    : overlay != null ? computeOverlayEntranceScale(overlayOpenNano)
                    : dialogEntranceScale();
            // The grip follows the entrance scale of the layer it sits on and pivots on that
            // layer's centre, so it grows together with the popup.
            boolean animated = gripAnimScale != 1.0f;
            if (animated) {
                float cx = grip[0] + grip[2] / 2f;
                float cy = grip[1] + grip[3] / 2f;
                g.pose().pushPose();
                g.pose().translate(cx, cy, 0f);
                g.pose().scale(gripAnimScale, gripAnimScale, 1f);
                g.pose().translate(-cx, -cy, 0f);
            }
            resizeGrip.render(g, grip[0], grip[1], grip[2], grip[3], gripScale, mouseX, mouseY, 1f);
            if (animated) g.pose().popPose();
        }
        com.ixleria.internal.DefaultValues.get().render(g, this.font);
        if (closingNow) g.pose().popPose();
        // Tooltip uses the same mouse frame as the vanilla render above.
        renderTooltip(g, dialogScale != 1.0f ? lx : mouseX, dialogScale != 1.0f ? ly : mouseY);
        com.ixleria.internal.RenderFrameHooks.exit();
        com.ixleria.internal.AnimationStats.endFrame();

        // Close-animation: once it completed in this frame, really close the screen.
        if (closing && closeP >= 1f) performClose();
    }

    // Labels come from the JSON layout; vanilla labels are not drawn.
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // Before the first frame, render slots without animation.
        if (screenOpenNano <= 0L) {
            super.renderSlot(g, slot);
            return;
        }
        // Slot positions are relative to leftPos/topPos, so half the image size is the dialog
        // centre here. This scale stacks on the dialog scale that renderFramed already pushed.
        float sc = com.ixleria.internal.AnimationPresets.SLOT_OPEN.valueAt(
                com.ixleria.internal.AnimationPresets.elapsedMillis(screenOpenNano));
        if (sc >= 1f) {
            super.renderSlot(g, slot);
            return;
        }
        // Scale around the dialog centre for the open animation.
        int cx = this.imageWidth / 2;
        int cy = this.imageHeight / 2;
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(sc, sc, 1);
        g.pose().translate(-cx, -cy, 0);
        super.renderSlot(g, slot);
        g.pose().popPose();
    }

    /** Discard current overlay immediately (cleans anim state). Safe to call multiple times. */
    private void clearOverlayNow() {
        if (overlay != null) {
            JsonLayoutEngine.clearAnimStateForTree(overlay);
            com.ixleria.internal.AnimatedNode.clearForLayout(overlay);
        }
        overlay = null;
        lastOverlayJson = null;
        overlayClosing = false;
    }

    /** Discard overlay2 immediately (cleans anim state). */
    private void clearOverlay2Now() {
        if (overlay2 != null) {
            JsonLayoutEngine.clearAnimStateForTree(overlay2);
            com.ixleria.internal.AnimatedNode.clearForLayout(overlay2);
        }
        overlay2 = null;
        lastOverlayJson2 = null;
        overlay2Closing = false;
    }

    // No background blur or dim; the layout paints its own background.
    protected void renderBlurredBackground(float f) {}

    public void renderTransparentBackground(GuiGraphics g) {}

    protected void renderBg(GuiGraphics g, float pt, int mouseX, int mouseY) {
        if (layout == null) return;
        // Ensure overlay state is current before deciding how to render the main layer.
        refreshOverlay();
        boolean hasOverlay = overlay != null;
        com.ixleria.internal.DefaultValues.get().reset();
        // Switch GuiGraphics to dialog-local coords (matching layout x/y).
        g.pose().pushPose();
        // Layout coordinates are dialog-local. The dialog scale is already on the pose from
        // renderFramed.
        g.pose().translate(leftPos, topPos, 0);
        // While an overlay is open the main layer gets a far off-screen mouse
        // position, so it shows no hover.
        tryRenderV3Primary(g, hasOverlay ? -1073741824 : mouseX - leftPos, hasOverlay ? -1073741824 : mouseY - topPos);
        g.pose().popPose();
    }

    /** v3 pipeline: render the main layout. Returns true when v3 handled the frame. */
    private boolean tryRenderV3Primary(GuiGraphics g, int localMouseX, int localMouseY) {
        return tryRenderV3(layout, g, localMouseX, localMouseY);
    }

    private boolean tryRenderV3(JsonObject targetLayout, GuiGraphics g, int localMouseX, int localMouseY) {
        return tryRenderV3(targetLayout, g, localMouseX, localMouseY, 1f);
    }

    /** Render path: drive the session pipeline against the given JSON tree. */
    private boolean tryRenderV3(JsonObject targetLayout, GuiGraphics g, int localMouseX, int localMouseY, float opacityScale) {
        if (targetLayout == null) return false;
        return session.render(targetLayout, g, localMouseX, localMouseY, opacityScale, this, this.font,
                getClass().getSimpleName() + ":" + getTitle().getString());
    }

    /** Read-only handle to the session's subtree dirty tracker. */
    public com.ixleria.internal.DirtyTracker2 subtreeDirtyTracker() {
        return session.getTracker();
    }

    /** Read-only accessor for the session's binding cache. */
    public com.ixleria.internal.BindingCache bindingCache() {
        return session.getBindingCache();
    }

    @Override
    public void removed() {
        // The TransformCache session is ended with identityHashCode(session), the same key
        // renderFramed sets on every frame.
        super.removed();
        // End this session's TransformCache entries.
        com.ixleria.internal.TransformCache.endSession(System.identityHashCode(session));
        com.ixleria.internal.TransitionState.reset();
        // Release all v3 runtime state of this screen.
        session.dispose();
        FocusState.clearFocus();
        com.ixleria.internal.CaretOwner.clear();
    }

    protected int dialogX() {
        return dialogX;
    }

    protected int dialogY() {
        return dialogY;
    }

    protected int dialogW() {
        return dialogW;
    }

    protected int dialogH() {
        return dialogH;
    }

    public final int getDialogW() {
        return dialogW;
    }

    public final int getDialogH() {
        return dialogH;
    }

    public final int getDialogScreenX() {
        return dialogLocalToScreenX(0);
    }

    public final int getDialogScreenY() {
        return dialogLocalToScreenY(0);
    }

    public final int getDialogDisplayW() {
        return Math.round(dialogW * dialogScale);
    }

    public final int getDialogDisplayH() {
        return Math.round(dialogH * dialogScale);
    }

    /** Screen rect {x, y, w, h} covering the dialog and any open overlays. In wiki
     *  capture mode the bottom is cut just above the topmost slot when there is room. */
    public final int[] visibleContentBounds() {
        int left = getDialogScreenX();
        int top = getDialogScreenY();
        int right = left + getDialogDisplayW();
        int bottom = top + getDialogDisplayH();
        if (overlay != null) {
            int w = Math.round(overlayW * overlayScale);
            int h = Math.round(overlayH * overlayScale);
            left = Math.min(left, overlayX);
            top = Math.min(top, overlayY);
            right = Math.max(right, overlayX + w);
            bottom = Math.max(bottom, overlayY + h);
        }
        if (overlay2 != null) {
            int w = Math.round(overlay2W * overlay2Scale);
            int h = Math.round(overlay2H * overlay2Scale);
            left = Math.min(left, overlay2X);
            top = Math.min(top, overlay2Y);
            right = Math.max(right, overlay2X + w);
            bottom = Math.max(bottom, overlay2Y + h);
        }
        if (WIKI_CAPTURE_MODE && layout != null) {
            int slotTop = minSlotTop(layout, Integer.MAX_VALUE);
            if (slotTop != Integer.MAX_VALUE) {
                // The cut lies 6 local pixels above the topmost slot. Example: slotTop 84, scale 1
                // and dialog top 50 give 128. The cut applies only when it is more than 20 pixels
                // below the top.
                int cutY = getDialogScreenY() + Math.round((slotTop - 6) * dialogScale);
                if (cutY > top + 20) {
                    bottom = Math.min(bottom, cutY);
                }
            }
        }
        // Width and height are at least 1, even when the cut leaves nothing.
        return new int[]{left, top, Math.max(1, right - left), Math.max(1, bottom - top)};
    }

    /** Smallest "y" of any slot element in the tree, or {@code current} if none is lower. */
    private static int minSlotTop(JsonObject node, int current) {
        if (node == null) return current;
        // Unlike syncSlotPositions, this skips slot nodes without "y" and children that are not
        // objects.
        if (node.has("isSlot") && node.get("isSlot").getAsBoolean() && node.has("y")) {
            current = Math.min(current, node.get("y").getAsInt());
        }
        if (node.has("children") && node.get("children").isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                if (child.isJsonObject()) {
                    current = minSlotTop(child.getAsJsonObject(), current);
                }
            }
        }
        return current;
    }

    public static JsonObject layoutOf(JsonLayoutScreen<?> screen) {
        return screen == null ? null : screen.layout;
    }

    /**
     * This is also true while an overlay is still playing its close animation.
     */
    public final boolean hasActiveOverlay() {
        return overlay != null || overlay2 != null;
    }

    /** Id of the topmost open overlay, or null when none is open. */
    public String currentOverlayId() {
        // The id is still reported during a close animation, because the tree and its source text
        // are kept until clearOverlayNow.
        if (overlay2 != null) return deriveOverlayIdFromPath(lastOverlayJson2);
        if (overlay != null) return deriveOverlayIdFromPath(lastOverlayJson);
        return null;
    }

    /** Inline JSON gets a hash-based id; a path yields its file name without ".json". */
    private static String deriveOverlayIdFromPath(String source) {
        if (source != null && !source.isEmpty()) {
            if (source.trim().startsWith("{")) {
                // Inline JSON keeps only the low 16 bits of hashCode, four hex digits at most, so
                // two different inline popups can share an id. A path such as
                // "ui/popups/confirm.json" yields "confirm".
                return "overlay-" + Integer.toHexString(source.hashCode() & 0xffff);
            }
            int lastSlash = source.lastIndexOf('/');
            String name = lastSlash >= 0 ? source.substring(lastSlash + 1) : source;
            if (name.endsWith(".json")) {
                name = name.substring(0, name.length() - 5);
            }
            return name;
        }
        return null;
    }

    public int overlayX() {
        return overlayX;
    }

    public int overlayY() {
        return overlayY;
    }

    public int overlayW() {
        return overlayW;
    }

    public int overlayH() {
        return overlayH;
    }

    public float overlayScale() {
        return overlayScale;
    }

    public boolean hasOverlay() {
        return overlay != null;
    }

    public int overlay2X() {
        return overlay2X;
    }

    public int overlay2Y() {
        return overlay2Y;
    }

    public int overlay2W() {
        return overlay2W;
    }

    public int overlay2H() {
        return overlay2H;
    }

    public boolean hasOverlay2() {
        return overlay2 != null;
    }

    public float overlay2Scale() {
        return overlay2Scale;
    }

    /** Extra occupied screen areas; none by default. */
    public List<int[]> extraOccupiedAreas() {
        return java.util.List.of();
    }

    // ---- Coordinate conversion ----

    /** Convert overlay1 local X → screen X */
    public final float overlayLocalToScreenX(float localX) { return com.ixleria.internal.LayoutMath.scaledOffset(overlayX, overlayScale, localX); }
    /** Convert overlay1 local Y → screen Y */
    public final float overlayLocalToScreenY(float localY) { return com.ixleria.internal.LayoutMath.scaledOffset(overlayY, overlayScale, localY); }
    /** Convert overlay2 local X → screen X */
    public final float overlay2LocalToScreenX(float localX) { return com.ixleria.internal.LayoutMath.scaledOffset(overlay2X, overlay2Scale, localX); }
    /** Convert overlay2 local Y → screen Y */
    public final float overlay2LocalToScreenY(float localY) { return com.ixleria.internal.LayoutMath.scaledOffset(overlay2Y, overlay2Scale, localY); }
    /** Convert screen X → overlay1 local X */
    public final float screenToOverlayLocalX(double screenX) { return com.ixleria.internal.LayoutMath.inverseScale(overlayX, overlayScale, screenX); }
    /** Convert screen Y → overlay1 local Y */
    public final float screenToOverlayLocalY(double screenY) { return com.ixleria.internal.LayoutMath.inverseScale(overlayY, overlayScale, screenY); }

    /** Convert screen X → overlay2 local X */
    public final float screenToOverlay2LocalX(double screenX) { return com.ixleria.internal.LayoutMath.inverseScale(overlay2X, overlay2Scale, screenX); }

    /** Convert screen Y → overlay2 local Y */
    public final float screenToOverlay2LocalY(double screenY) { return com.ixleria.internal.LayoutMath.inverseScale(overlay2Y, overlay2Scale, screenY); }

    /** Convert a local length (w/h) → screen size for overlay2 */
    public final float overlay2LocalToScreenLen(float localLen) { return com.ixleria.internal.LayoutMath.multiply(overlay2Scale, localLen); }

    /** Convert overlay2 local X → slot pixel X (leftPos-relative). */
    public final int overlay2LocalToSlotX(float localX) { return com.ixleria.internal.LayoutMath.scaledOffsetRounded(overlay2X, overlay2Scale, localX, leftPos); }
    /** Convert overlay2 local Y → slot pixel Y (topPos-relative). */
    public final int overlay2LocalToSlotY(float localY) { return com.ixleria.internal.LayoutMath.scaledOffsetRounded(overlay2Y, overlay2Scale, localY, topPos); }

    /** Clear animation state of all overlay1 elements. Call when switching
     *  overlay content on the same screen to prevent the new popup from
     *  inheriting the previous popup's transition targets. */
    public void clearOverlayAnim() {
        if (overlay != null) JsonLayoutEngine.clearAnimStateForTree(overlay);
    }

    /** Clear animation state of all overlay2 elements. */
    public void clearOverlay2Anim() {
        if (overlay2 != null) JsonLayoutEngine.clearAnimStateForTree(overlay2);
    }

    /** Clear cached animation state for overlay1 elements with a specific class name.
     *  Use when popup content changes but elements keep the same class (e.g. same popup, new tab). */
    public void clearOverlayAnimByClass(String className) {
        if (overlay != null) JsonLayoutEngine.clearAnimStateForClass(overlay, className);
    }

    /** Clear cached animation state for overlay2 elements with a specific class name. */
    public void clearOverlay2AnimByClass(String className) {
        if (overlay2 != null) JsonLayoutEngine.clearAnimStateForClass(overlay2, className);
    }

    /** Clear cached animation state for main-layer elements with a specific class name. */
    public void clearMainAnimByClass(String className) {
        if (layout != null) JsonLayoutEngine.clearAnimStateForClass(layout, className);
    }

    // ---- Cached slot field access (avoids per-frame reflection) ----
    private static Field SLOT_X_FIELD, SLOT_Y_FIELD;
    static {
        try {
            // Slot.x and Slot.y are final fields, so they are written through reflection, and the
            // lookups happen once here rather than per frame. If a lookup fails, its field stays
            // null and setSlotPos skips it, leaving the menu's own slot positions.
            SLOT_X_FIELD = Slot.class.getDeclaredField("x");
            SLOT_X_FIELD.setAccessible(true);
            SLOT_Y_FIELD = Slot.class.getDeclaredField("y");
            SLOT_Y_FIELD.setAccessible(true);
        } catch (Exception ignored) {}
    }

    private static void setSlotPos(Slot slot, int x, int y) {
        try {
            if (SLOT_X_FIELD != null) SLOT_X_FIELD.setInt(slot, x);
            if (SLOT_Y_FIELD != null) SLOT_Y_FIELD.setInt(slot, y);
        } catch (Exception ignored) {}
    }

    // ================================================================
    // Overlay lifecycle
    // ================================================================

    /** Sync overlay/overlay2 state from subclass. Position: saved drag > defaultPosition > centered. */
    private void refreshOverlay() {
        // Primary overlay — null triggers close animation instead of instant teardown
        String oj = overlayJson();
        if (oj != null && !oj.isEmpty()) {
            // Parsing happens only when the text changes, so returning the same string every frame
            // keeps the tree, position and open time.
            if (!oj.equals(lastOverlayJson)) {
                overlayClosing = false; // re-open cancels any in-flight close animation
                // Clear old anim state and AnimatedNode entries when overlay changes
                if (overlay != null) {
                    JsonLayoutEngine.clearAnimStateForTree(overlay);
                    com.ixleria.internal.AnimatedNode.clearForLayout(overlay);
                }
                overlay = JsonParser.parseString(oj).getAsJsonObject();
                // Stamp opening time for the entrance animation.
                overlayOpenNano = com.ixleria.internal.FrameClock.currentNanos();
                lastOverlayJson = oj;
                overlayW = overlay.get("w").getAsInt();
                overlayH = overlay.get("h").getAsInt();
                // Inherit the dialog's scale when auto-scale is enabled, so the
                // popup visually grows with the main panel.
                overlayScale = autoScaleEnabled() ? dialogScale : 1.0f;
                // Position: dragged/saved > defaultPosition > auto-center. All
                // computed against the post-scale size so the entire popup
                // stays on-screen.
                int w = Math.round(overlayW * overlayScale), h = Math.round(overlayH * overlayScale);
                int[] saved = SAVED_OVERLAY_OFFSETS.get(oj);
                if (saved != null) {
                    // Example: width 400 and a 500-wide scaled popup give width - w = -100, and
                    // max turns that into 0, so an oversized popup pins to the left edge.
                    overlayX = Math.max(0, Math.min(saved[0], width - w));
                    overlayY = Math.max(0, Math.min(saved[1], height - h));
                } else {
                    // The hook gets the unscaled size, but its result is clamped against the
                    // scaled size.
                    int[] defPos = overlayDefaultPosition(overlayW, overlayH);
                    if (defPos != null) {
                        overlayX = Math.max(0, Math.min(defPos[0], width - w));
                        overlayY = Math.max(0, Math.min(defPos[1], height - h));
                    } else {
                        // This centres the scaled popup; integer division rounds down.
                        overlayX = (width - w) / 2;
                        overlayY = (height - h) / 2;
                    }
                }
            }
            // Else same overlay: keep existing state (open time preserved).
        } else {
            // While the overlay is closing, this branch runs on every call until the exit
            // animation finishes.
            if (overlay != null) {
                com.ixleria.internal.AnimatedNode.clearForLayout(overlay);
            }
            // The close time is stamped once, and later null results keep the running animation.
            if (overlay != null && !overlayClosing) {
                // First frame of null → stamp close time, keep rendering
                overlayClosing = true;
                overlayClosingNano = com.ixleria.internal.FrameClock.currentNanos();
            }
        }
        // Secondary overlay (overlay2) — same close-animation treatment.
        String oj2 = overlayJson2();
        // Overlay2 follows the same rules: reparse on text change, position from saved offset,
        // then hook, then centre.
        if (oj2 != null && !oj2.isEmpty()) {
            if (!oj2.equals(lastOverlayJson2)) {
                overlay2Closing = false;
                // Clear old anim state and AnimatedNode entries when overlay2 changes
                if (overlay2 != null) {
                    JsonLayoutEngine.clearAnimStateForTree(overlay2);
                    com.ixleria.internal.AnimatedNode.clearForLayout(overlay2);
                }
                overlay2 = JsonParser.parseString(oj2).getAsJsonObject();
                overlay2OpenNano = com.ixleria.internal.FrameClock.currentNanos();
                lastOverlayJson2 = oj2;
                overlay2W = overlay2.get("w").getAsInt();
                overlay2H = overlay2.get("h").getAsInt();
                overlay2Scale = autoScaleEnabled() ? dialogScale : 1.0f;
                int w2 = Math.round(overlay2W * overlay2Scale), h2 = Math.round(overlay2H * overlay2Scale);
                int[] saved2 = SAVED_OVERLAY_OFFSETS.get(oj2);
                if (saved2 != null) {
                    overlay2X = Math.max(0, Math.min(saved2[0], width - w2));
                    overlay2Y = Math.max(0, Math.min(saved2[1], height - h2));
                } else {
                    int[] defPos2 = overlayDefaultPosition2(overlay2W, overlay2H);
                    if (defPos2 != null) {
                        overlay2X = Math.max(0, Math.min(defPos2[0], width - w2));
                        overlay2Y = Math.max(0, Math.min(defPos2[1], height - h2));
                    } else {
                        overlay2X = (width - w2) / 2;
                        overlay2Y = (height - h2) / 2;
                    }
                }
            }
        } else {
            if (overlay2 != null) {
                JsonLayoutEngine.clearAnimStateForTree(overlay2);
                com.ixleria.internal.AnimatedNode.clearForLayout(overlay2);
            }
            if (overlay2 != null && !overlay2Closing) {
                overlay2Closing = true;
                overlay2ClosingNano = com.ixleria.internal.FrameClock.currentNanos();
            }
        }
    }

    /** Place menu slots, in order, at the centre of each slot element of the JSON
     *  (x/y/w/h per slot element), for as many slots as the menu has. */
    private void syncSlotPositions(JsonObject node) {
        if (node == null) return;
        // Slot elements are matched to menu.slots in depth-first, pre-order tree order. Elements
        // past the last menu slot are ignored, and menu slots without an element keep their last
        // position. Every slot element must carry x, y, w and h, and every child must be a JSON
        // object.
        if (node.has("isSlot") && node.get("isSlot").getAsBoolean() && slotSyncCounter < menu.slots.size()) {
            int x = node.get("x").getAsInt();
            int y = node.get("y").getAsInt();
            int w = node.get("w").getAsInt();
            int h = node.get("h").getAsInt();
            // Slot items are 16x16, so this centres the slot in its element. An element at x=7
            // with w=18 puts the slot at x=8; odd leftovers round down through integer division.
            setSlotPos(menu.slots.get(slotSyncCounter), x + (w - 16) / 2, y + (h - 16) / 2);
            slotSyncCounter++;
        }
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                syncSlotPositions(child.getAsJsonObject());
            }
        }
    }
}
