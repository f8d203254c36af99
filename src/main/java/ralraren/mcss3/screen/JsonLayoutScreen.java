/*
 * Draws a container screen's dialog from a JSON layout tree, with up to two stacked JSON overlays
 * above it, and routes mouse and key input to whichever layer is under the pointer. init parses
 * layoutJson, centres the dialog and picks an auto scale. Each frame, render wraps the vanilla
 * container render in that scale, rewrites slot positions from the layout, then polls overlayJson
 * and overlayJson2 and draws each overlay with entrance and exit motion through one shared
 * LayoutDispatcher. Input handlers test overlay2, then overlay, then the dialog, converting screen
 * coordinates into each layer's local space before dispatching. Closing only sets a flag; render
 * calls performClose once the close animation completes.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixleria.MantaAuth;
import com.ixleria.internal.AnimatedLayoutNode;
import com.ixleria.internal.BindingCache;
import com.ixleria.internal.CaretOwner;
import com.ixleria.internal.FrameCommitter;
import com.ixleria.internal.TransformCache;
import com.ixleria.internal.FrameProfiler;
import com.ixleria.internal.LayoutDispatcher;
import com.ixleria.internal.LayoutMath;
import com.ixleria.internal.LayoutNode;
import com.ixleria.internal.MotionAnimations;
import com.ixleria.internal.Phase;
import com.ixleria.internal.RenderBridgeHolder;
import com.ixleria.internal.DirtyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The screen passes itself as the handler to the dispatcher, so the dynamic text, number,
 * animation, transition and click hooks below are called back while a layout is rendered or
 * clicked.
 */
public abstract class JsonLayoutScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> implements JsonLayoutHandler {
   /**
    * Parsed root of layoutJson. It stays null when that JSON is null or empty, and render,
    * renderBg and every input path then skip the layout.
    */
   private JsonObject layout;
   /**
    * Unscaled dialog size, read from the root's "w" and "h". It is also copied into imageWidth and
    * imageHeight.
    */
   private int dialogW;
   private int dialogH;
   /**
    * Unscaled top-left corner, equal to leftPos and topPos at layout time. It serves as the drag
    * origin for the main layer.
    */
   private int dialogX;
   private int dialogY;
   /**
    * Uniform scale applied around the screen centre. Several paths compare it exactly with 1.0F to
    * skip the scale transform and coordinate conversion.
    */
   private float dialogScale = 1.0F;
   /**
    * Index into menu.slots while syncSlotPositions walks the tree. It is reset to zero every
    * frame.
    */
   private int slotSyncCounter = 0;
   /**
    * Last render time per screen class, shared by all instances. It is read only to log the gap
    * since the last render when DIAG_LOG_INIT is on.
    */
   private static final Map<Class<?>, Long> LAST_RENDER_NANO_PER_CLASS = new ConcurrentHashMap<>();
   public static volatile boolean DIAG_LOG_INIT = false;
   private static final Logger DIAG_INIT = LoggerFactory.getLogger("Manta-CntInit");
   /**
    * Makes init clear entrance animation state only on its first run, so later init calls on the
    * same screen leave running animations alone.
    */
   private boolean v3EntranceStateCleared = false;
   /**
    * First overlay tree. lastOverlayJson keeps the JSON text it was parsed from, which serves both
    * as the change detector in refreshOverlay and as the key into SAVED_OVERLAY_OFFSETS.
    */
   private JsonObject overlay;
   private String lastOverlayJson;
   /**
    * Unscaled overlay size, plus the screen position of its scaled top-left corner.
    */
   private int overlayW;
   private int overlayH;
   private int overlayX;
   private int overlayY;
   private float overlayScale = 1.0F;
   /**
    * FrameClock times at which each overlay was opened. Zero means not opened, and
    * computeOverlayEntranceScale then returns 1.
    */
   private long overlayOpenNano = 0L;
   private long overlay2OpenNano = 0L;
   /**
    * Set when overlayJson starts returning null or empty. The overlay stays drawn until the
    * OVERLAY_EXIT motion settles, and input is blocked meanwhile.
    */
   private boolean overlayClosing = false;
   private long overlayClosingNano = 0L;
   private boolean overlay2Closing = false;
   private long overlay2ClosingNano = 0L;
   /**
    * When set, skips the close animation and all entrance scaling, and lets visibleContentBounds
    * trim the dialog above the slot area.
    */
   public static volatile boolean WIKI_CAPTURE_MODE = false;

   /**
    * Samples the "scale" track of OVERLAY_ENTER at the milliseconds since openNano, falling back
    * to 1. It returns 1 directly in capture mode or when openNano is zero.
    */
   private static float computeOverlayEntranceScale(long openNano) {
      if (WIKI_CAPTURE_MODE) return 1.0f;
      if (openNano == 0L) return 1.0f;
      return ScreenMotion.OVERLAY_ENTER.sample("scale",
         ScreenMotion.elapsedMs(openNano), 1.0f);
   }

   /**
    * Second overlay, drawn above the first at a higher z and tested first by every input handler.
    * Its fields mirror those of the first overlay.
    */
   private JsonObject overlay2;
   private String lastOverlayJson2;
   private int overlay2W;
   private int overlay2H;
   private int overlay2X;
   private int overlay2Y;
   private float overlay2Scale = 1.0F;
   /**
    * Header drag state: the pointer position and overlay position captured at press. Moves are
    * applied as offsets from those values.
    */
   private boolean popupDragging;
   private int popupDragMouseStartX;
   private int popupDragMouseStartY;
   private int popupDragStartX;
   private int popupDragStartY;
   /**
    * Positions that the user dragged overlays to, keyed by the exact overlay JSON text. The map is
    * static, so a position is reused whenever any screen opens an overlay with identical JSON.
    * Each stored value is clamped again on layout.
    */
   private static final Map<String, int[]> SAVED_OVERLAY_OFFSETS = new HashMap();
   /**
    * Element drag started on press. dragLayer records the layer it belongs to (0 for the dialog, 1
    * for overlay, 2 for overlay2), and dragOrigin holds that layer's corner at press time.
    */
   private JsonLayoutEngine.DragHit activeDrag;
   private int dragOriginX;
   private int dragOriginY;
   private int dragLayer;
   private final ResizeGrip resizeGrip = new ResizeGrip();
   /**
    * Owns render state, the dirty tracker, the binding cache and click, drag and scroll dispatch
    * for all three layers. Its identity hash keys TransformCache.
    */
   private final LayoutDispatcher session = new LayoutDispatcher();
   /**
    * Set on the first rendered frame, not at construction. It drives SLOT_OPEN for slot scaling
    * and the grip entrance.
    */
   protected long screenOpenNano = 0L;
   protected static final long OPEN_ANIM_NS = 180000000L;
   /**
    * Also used as the default when sampling the exit "scale" track of an overlay.
    */
   protected static final float OPEN_ANIM_SCALE_FROM = 0.85F;
   /**
    * Close animation in progress. While it is set, keys, clicks and scrolls are swallowed so the
    * screen cannot be closed twice.
    */
   private boolean closing = false;
   private long closeStartNano = 0L;
   /**
    * 1 or 2 while the user drags that overlay by its header, otherwise 0.
    */
   private int draggingOverlayIdx = 0;
   /**
    * Reflective handles for Slot.x and Slot.y, looked up once in the static initialiser. Each
    * stays null if its lookup fails, and setSlotPos then skips it.
    */
   private static Field SLOT_X_FIELD;
   private static Field SLOT_Y_FIELD;

   /**
    * MantaAuth.requireAuthorizedCaller runs on every construction, after the superclass
    * constructor.
    */
   protected JsonLayoutScreen(T menu, Inventory inv, Component title) {
      super(menu, inv, title);
      MantaAuth.requireAuthorizedCaller();
   }

   /**
    * Read on every init. Returning null or an empty string leaves the screen without a layout.
    * Otherwise the text must parse as a JSON object with integer "w" and "h".
    */
   protected abstract String layoutJson();

   /**
    * Default hooks return null and do nothing. Subclasses override them to feed values and react
    * to clicks.
    */
   public String getDynamicText(String[] classes, String role) {
      return null;
   }

   public Integer getDynamicNumber(String[] classes, String role, int minecraftNo) {
      return null;
   }

   public void onElementClick(String[] classes, int minecraftX, int minecraftY) {
   }

   /**
    * "dialog-open" gives a 180 ms scaleIn. Any key ending in "-popup-open", such as
    * "settings-popup-open", gives a 220 ms popIn. Every other key, and a null key, gives null.
    */
   public Animation getDynamicAnimation(String[] classes, String key) {
      if (key == null) return null;
      if ("dialog-open".equals(key)) {
         return Animation.scaleIn(180);
      }
      // -popup-open で終わるキーには popIn プリセットを適用する。
      if (key.endsWith("-popup-open")) {
         return Animation.popIn(220);
      }
      return null;
   }

   /**
    * Only the keys "toggle-bg" and "toggle-knob" get a transition; every other key gets null.
    */
   public Transition getDynamicTransition(String[] classes, String key) {
      if (key == null) return null;
      if ("toggle-bg".equals(key)) return Transition.toggleBg();
      if ("toggle-knob".equals(key)) return Transition.toggleKnob();
      return null;
   }

   /**
    * Returns true when it closed an overlay. The default false makes Escape fall through to
    * onClose and makes "mc-popup-close" clicks continue down the click chain.
    */
   protected boolean closeOpenOverlay() {
      return false;
   }

   /**
    * Called when a click lands outside an open overlay. Returning true consumes the click; false
    * lets it reach the layers below.
    */
   protected boolean closeTransientOverlays() {
      return false;
   }

   protected boolean handleOverlayClick(String[] classes, int mx, int my, int button) {
      return false;
   }

   protected void handleMainClick(String[] classes, int mx, int my, int button) {
   }

   protected String wikiPageId() {
      return null;
   }

   /**
    * Handles a click in a fixed order, stopping at the first step that consumes it. An element the
    * render bridge claims comes first; then "wiki-btn" (which opens wikiPageId when it is
    * non-empty and always stops); then the three-argument hook; then "mc-popup-close" if
    * closeOpenOverlay succeeds; then handleOverlayClick; then handleMainClick.
    */
   @Override
   public void onElementClick(String[] classes, int mx, int my, int button) {
      if (RenderBridgeHolder.get().matchesClasses(classes)) {
         return;
      }

      for(String cls : classes) {
         if ("wiki-btn".equals(cls)) {
            String pageId = this.wikiPageId();
            if (pageId != null && !pageId.isEmpty()) {
               WikiScreen.open(pageId);
            }

            return;
         }
      }

      this.onElementClick(classes, mx, my);

      for(String cls : classes) {
         if ("mc-popup-close".equals(cls) && this.closeOpenOverlay()) {
            return;
         }
      }

      if (this.handleOverlayClick(classes, mx, my, button)) {
         return;
      }

      this.handleMainClick(classes, mx, my, button);
   }

   /**
    * Every key is swallowed while the screen or either overlay is closing. Escape first tries to
    * close an overlay and only then closes the screen. F1 without Ctrl opens the render bridge's
    * key as a wiki page, or wikiPageId when that key is null. A non-empty page id consumes the
    * key; otherwise the key goes to the superclass.
    */
   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      if (this.closing) return true;
      if (this.overlayClosing || this.overlay2Closing) return true;
      if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
         if (this.closeOpenOverlay()) return true;
         this.onClose();
         return true;
      }
      if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F1 && (modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) == 0) {
         String key = RenderBridgeHolder.get().getKey();
         String pageId = key != null ? key : this.wikiPageId();
         if (pageId != null && !pageId.isEmpty()) {
            WikiScreen.open(pageId);
            return true;
         }
      }
      return super.keyPressed(keyCode, scanCode, modifiers);
   }

   /**
    * Repeat calls do nothing once closing. With the animation enabled and not in capture mode, it
    * only records the start time. renderFramed then scales the dialog down and calls performClose
    * when progress reaches 1.
    */
   public void onClose() {
      if (this.closing) return;
      FocusState.clear();
      if (this.closeAnimEnabled() && !WIKI_CAPTURE_MODE) {
         this.closing = true;
         this.closeStartNano = FrameClock.nanos();
      } else {
         this.performClose();
      }
   }

   /**
    * Subclasses can override this to run work at the moment the screen really closes, after the
    * animation.
    */
   protected void performClose() {
      super.onClose();
   }

   protected boolean closeAnimEnabled() {
      return true;
   }

   /**
    * Returns 0 when not closing, else CLOSE_PROGRESS sampled at the elapsed milliseconds.
    * renderFramed closes the screen once the value reaches 1.
    */
   private float closeProgress() {
      if (!this.closing) return 0.0F;
      return ScreenMotion.CLOSE_PROGRESS.sample(ScreenMotion.elapsedMs(this.closeStartNano));
   }

   /**
    * Polled on every frame, click and scroll. A changed non-empty string replaces the overlay;
    * null or empty starts its exit animation.
    */
   protected String overlayJson() {
      return null;
   }

   protected String overlayJson2() {
      return null;
   }

   protected void afterDialogRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
   }

   /**
    * Screen position for an overlay that has no saved offset. The result is still clamped to the
    * screen. Null centres the overlay.
    */
   protected int[] overlayDefaultPosition(int overlayW, int overlayH) {
      return null;
   }

   protected int[] overlayDefaultPosition2(int overlay2W, int overlay2H) {
      return null;
   }

   /**
    * When disabled, the dialog and overlays draw at scale 1 and the resize grip is hidden.
    */
   protected boolean autoScaleEnabled() {
      return true;
   }

   /**
    * Passed to computeAutoScale as the margin around the dialog.
    */
   protected float autoScaleMargin() {
      return 0.95F;
   }

   /**
    * Runs on the first open and again whenever the screen is re-initialised, so the dialog and any
    * open overlays are laid out again against the current width and height.
    */
   protected void init() {
      super.init();
      if (DIAG_LOG_INIT) {
         Long lastNano = LAST_RENDER_NANO_PER_CLASS.get(this.getClass());
         // Milliseconds since any instance of this class last rendered, or -1 if none has rendered
         // yet.
         long gapMs = lastNano == null ? -1L : (System.nanoTime() - lastNano) / 1000000L;
         DIAG_INIT.info("[INIT-Cnt] screen={} this#{} width={}x{} gapMs(render)={}", new Object[]{this.getClass().getSimpleName(), System.identityHashCode(this), this.width, this.height, gapMs});
      }

      String json = this.layoutJson();
      if (json != null && !json.isEmpty()) {
         // A malformed string, or one that is not a JSON object, throws here. A missing "w" or "h"
         // throws below.
         this.layout = JsonParser.parseString(json).getAsJsonObject();
         // The handle memo belongs to the previous tree, so it is cleared for the new one.
         this.session.getHandleMemo().clear();
         if (DIAG_LOG_INIT) {
            DIAG_INIT.info("[INIT-Cnt] parsed layout JsonObject#{} for {}", System.identityHashCode(this.layout), this.getClass().getSimpleName());
         }

         if (!this.v3EntranceStateCleared) {
            AnimatedLayoutNode.clearForLayout(this.layout);
            MotionAnimations.disposeAll();
            this.v3EntranceStateCleared = true;
         }

         this.dialogW = this.layout.get("w").getAsInt();
         this.dialogH = this.layout.get("h").getAsInt();
         // Vanilla slot code and renderSlot's centre both use imageWidth and imageHeight, so they
         // must match the layout size.
         this.imageWidth = this.dialogW;
         this.imageHeight = this.dialogH;
         this.layoutDialog();
         if (this.overlay != null) this.layoutOverlay();
         if (this.overlay2 != null) this.layoutOverlay2();
      }
   }

   /**
    * leftPos and topPos centre the unscaled dialog; the scale is applied later around the screen
    * centre. Example: width 400 and dialogW 176 give leftPos 200 - 88 = 112.
    */
   private void layoutDialog() {
      this.dialogScale = this.autoScaleEnabled() ? JsonLayoutPlainScreen.computeAutoScale(this.dialogW, this.dialogH, this.width, this.height, this.autoScaleMargin()) : 1.0F;

      int screenCX = this.width / 2;
      int screenCY = this.height / 2;
      this.leftPos = screenCX - this.dialogW / 2;
      this.topPos = screenCY - this.dialogH / 2;
      this.dialogX = this.leftPos;
      this.dialogY = this.topPos;
   }

   /**
    * The grip is shown when auto scale is on and ResizeGrip allows the topmost overlay, or the
    * dialog when no overlay is open.
    */
   protected boolean resizeGripEnabled() {
      return this.autoScaleEnabled() && ResizeGrip.allowedOnOverlay(this.overlay2 != null ? this.overlay2 : this.overlay);
   }

   /**
    * On-screen rectangle of the scaled, centred dialog. Example: width 400, dialogW 200 and scale
    * 0.8 give left round(200 - 80) = 120 and width 160.
    */
   private int gripVisualLeft() {
      return Math.round((float)this.width / 2.0F - (float)this.dialogW * this.dialogScale / 2.0F);
   }

   private int gripVisualTop() {
      return Math.round((float)this.height / 2.0F - (float)this.dialogH * this.dialogScale / 2.0F);
   }

   private int gripVisualW() {
      return Math.round((float)this.dialogW * this.dialogScale);
   }

   private int gripVisualH() {
      return Math.round((float)this.dialogH * this.dialogScale);
   }

   /**
    * Returns the rectangle of the topmost layer as {x, y, w, h} in screen pixels: overlay2, else
    * overlay, else the scaled dialog.
    */
   private int[] gripRect() {
      if (this.overlay2 != null) {
         return new int[]{this.overlay2X, this.overlay2Y, Math.round((float)this.overlay2W * this.overlay2Scale), Math.round((float)this.overlay2H * this.overlay2Scale)};
      } else if (this.overlay != null) {
         return new int[]{this.overlayX, this.overlayY, Math.round((float)this.overlayW * this.overlayScale), Math.round((float)this.overlayH * this.overlayScale)};
      } else {
         return new int[]{this.gripVisualLeft(), this.gripVisualTop(), this.gripVisualW(), this.gripVisualH()};
      }
   }

   public final float dialogScale() {
      return this.dialogScale;
   }

   /**
    * Maps a dialog-local x to the screen through the centre scale. Example: width 400, imageWidth
    * 200, scale 0.8 and localX 0 give 200 + round(-100 × 0.8) = 120.
    */
   protected final int dialogLocalToScreenX(int localX) {
      return this.width / 2 + Math.round(((float)localX - (float)this.imageWidth / 2.0F) * this.dialogScale);
   }

   protected final int dialogLocalToScreenY(int localY) {
      return this.height / 2 + Math.round(((float)localY - (float)this.imageHeight / 2.0F) * this.dialogScale);
   }

   protected final int dialogScaleAmount(int pixels) {
      return Math.round((float)pixels * this.dialogScale);
   }

   protected int dialogCenterX() {
      return this.width / 2;
   }

   protected int dialogCenterY() {
      return this.height / 2;
   }

   /**
    * Inverse of the centre scale, giving a dialog-local x. Example: scale 0.8, centre 200, leftPos
    * 100 and screenX 120 give (120 - 200) / 0.8 + 200 - 100 = 0. At scale 1 it reduces to
    * subtracting leftPos.
    */
   protected double toLocalMx(double screenX) {
      if (this.dialogScale == 1.0F) return screenX - (double)this.leftPos;
      double cx = (double)this.dialogCenterX();
      return (screenX - cx) / (double)this.dialogScale + cx - (double)this.leftPos;
   }

   protected double toLocalMy(double screenY) {
      if (this.dialogScale == 1.0F) return screenY - (double)this.topPos;
      double cy = (double)this.dialogCenterY();
      return (screenY - cy) / (double)this.dialogScale + cy - (double)this.topPos;
   }

   /**
    * Searches the first overlay, then the main layout. overlay2 is not searched.
    */
   protected int[] findElementByClass(String className) {
      if (this.overlay != null) {
         int[] hit = JsonLayoutEngine.findElementByClass(this.overlay, className);
         if (hit != null) {
            return hit;
         }
      }

      return JsonLayoutEngine.findElementByClass(this.layout, className);
   }

   /**
    * Compares the current JSON strings with the last ones by string equality, so returning the
    * same text each frame keeps the parsed tree and its animation state. New text re-parses,
    * restarts the entrance, cancels any pending close and re-lays out. Null or empty text only
    * flags the close; render removes the overlay once the exit motion settles.
    */
   private void refreshOverlay() {
      String json = this.overlayJson();
      if (json != null && !json.isEmpty()) {
         if (!json.equals(this.lastOverlayJson)) {
            this.overlayClosing = false;
            if (this.overlay != null) {
               JsonLayoutEngine.clearAnimStateForTree(this.overlay);
               AnimatedLayoutNode.clearForLayout(this.overlay);
            }

            this.overlay = JsonParser.parseString(json).getAsJsonObject();
            this.overlayOpenNano = FrameClock.nanos();
            this.lastOverlayJson = json;
            this.overlayW = this.overlay.get("w").getAsInt();
            this.overlayH = this.overlay.get("h").getAsInt();
            this.layoutOverlay();
         }
      } else {
         if (this.overlay != null) {
            AnimatedLayoutNode.clearForLayout(this.overlay);
         }
         if (this.overlay != null && !this.overlayClosing) {
            this.overlayClosing = true;
            this.overlayClosingNano = FrameClock.nanos();
         }
      }

      // Same handling for the second overlay, except that animation state for the whole tree is
      // also cleared when its close starts.
      json = this.overlayJson2();
      if (json != null && !json.isEmpty()) {
         if (!json.equals(this.lastOverlayJson2)) {
            this.overlay2Closing = false;
            if (this.overlay2 != null) {
               JsonLayoutEngine.clearAnimStateForTree(this.overlay2);
               AnimatedLayoutNode.clearForLayout(this.overlay2);
            }

            this.overlay2 = JsonParser.parseString(json).getAsJsonObject();
            this.overlay2OpenNano = FrameClock.nanos();
            this.lastOverlayJson2 = json;
            this.overlay2W = this.overlay2.get("w").getAsInt();
            this.overlay2H = this.overlay2.get("h").getAsInt();
            this.layoutOverlay2();
         }
      } else {
         if (this.overlay2 != null) {
            JsonLayoutEngine.clearAnimStateForTree(this.overlay2);
            AnimatedLayoutNode.clearForLayout(this.overlay2);
         }
         if (this.overlay2 != null && !this.overlay2Closing) {
            this.overlay2Closing = true;
            this.overlay2ClosingNano = FrameClock.nanos();
         }
      }

   }

   /** Scales and places the open overlay against the current dialog scale and screen size. */
   private void layoutOverlay() {
      // Overlays follow the dialog scale. A saved drag position wins, then overlayDefaultPosition,
      // then centring. Clamping applies max after min, so an overlay wider than the screen sits at
      // 0. Example: width 400, overlayW 200 and scale 0.8 give scaled width 160, centred x 120,
      // and a saved x of 300 clamped to 240.
      this.overlayScale = this.autoScaleEnabled() ? this.dialogScale : 1.0F;
      int scaledOW = Math.round((float)this.overlayW * this.overlayScale);
      int scaledOH = Math.round((float)this.overlayH * this.overlayScale);
      int[] saved = SAVED_OVERLAY_OFFSETS.get(this.lastOverlayJson);
      if (saved != null) {
         this.overlayX = Math.max(0, Math.min(saved[0], this.width - scaledOW));
         this.overlayY = Math.max(0, Math.min(saved[1], this.height - scaledOH));
      } else {
         int[] defaultPos = this.overlayDefaultPosition(this.overlayW, this.overlayH);
         if (defaultPos != null) {
            this.overlayX = Math.max(0, Math.min(defaultPos[0], this.width - scaledOW));
            this.overlayY = Math.max(0, Math.min(defaultPos[1], this.height - scaledOH));
         } else {
            this.overlayX = (this.width - scaledOW) / 2;
            this.overlayY = (this.height - scaledOH) / 2;
         }
      }
   }

   /** Scales and places the open second overlay the same way. */
   private void layoutOverlay2() {
      this.overlay2Scale = this.autoScaleEnabled() ? this.dialogScale : 1.0F;
      int scaledOW2 = Math.round((float)this.overlay2W * this.overlay2Scale);
      int scaledOH2 = Math.round((float)this.overlay2H * this.overlay2Scale);
      int[] saved2 = SAVED_OVERLAY_OFFSETS.get(this.lastOverlayJson2);
      if (saved2 != null) {
         this.overlay2X = Math.max(0, Math.min(saved2[0], this.width - scaledOW2));
         this.overlay2Y = Math.max(0, Math.min(saved2[1], this.height - scaledOH2));
      } else {
         int[] defaultPos2 = this.overlayDefaultPosition2(this.overlay2W, this.overlay2H);
         if (defaultPos2 != null) {
            this.overlay2X = Math.max(0, Math.min(defaultPos2[0], this.width - scaledOW2));
            this.overlay2Y = Math.max(0, Math.min(defaultPos2[1], this.height - scaledOH2));
         } else {
            this.overlay2X = (this.width - scaledOW2) / 2;
            this.overlay2Y = (this.height - scaledOH2) / 2;
         }
      }
   }

   /**
    * Removes the overlay at once. Clearing lastOverlayJson means that if the same JSON is returned
    * again it is treated as new and gets a fresh entrance.
    */
   private void clearOverlayNow() {
      if (this.overlay != null) {
         JsonLayoutEngine.clearAnimStateForTree(this.overlay);
         AnimatedLayoutNode.clearForLayout(this.overlay);
      }
      this.overlay = null;
      this.lastOverlayJson = null;
      this.overlayClosing = false;
   }

   private void clearOverlay2Now() {
      if (this.overlay2 != null) {
         JsonLayoutEngine.clearAnimStateForTree(this.overlay2);
         AnimatedLayoutNode.clearForLayout(this.overlay2);
      }
      this.overlay2 = null;
      this.lastOverlayJson2 = null;
      this.overlay2Closing = false;
   }

   /**
    * Empty overrides draw no blurred or darkened background behind the dialog.
    */
   protected void renderBlurredBackground(float partialTick) {
   }

   public void renderTransparentBackground(GuiGraphics graphics) {
   }

   /**
    * Called from inside super.render, so the dialog scale transform is already active. Translating
    * by leftPos and topPos lets the layout draw in local coordinates. When an overlay is open, a
    * fixed large negative coordinate replaces the pointer, so the main layout receives no pointer
    * position under the overlay.
    */
   protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      if (this.layout != null) {
         this.refreshOverlay();
         boolean hasOverlay = this.overlay != null;
         // The bridge is reset before the first layer draws. renderFramed calls drawText after
         // both overlays and the grip.
         RenderBridgeHolder.get().reset();
         graphics.pose().pushPose();
         graphics.pose().translate((float)this.leftPos, (float)this.topPos, 0.0F);
         this.tryRenderV3Primary(graphics, hasOverlay ? -1073741824 : mouseX - this.leftPos, hasOverlay ? -1073741824 : mouseY - this.topPos);
         graphics.pose().popPose();
      }
   }

   private boolean tryRenderV3Primary(GuiGraphics g, int mx, int my) {
      return tryRenderV3(this.layout, g, mx, my);
   }

   private boolean tryRenderV3(JsonObject root, GuiGraphics graphics, int mx, int my) {
      return tryRenderV3(root, graphics, mx, my, 1.0f);
   }

   /**
    * The tag built from the class name and title is passed to the dispatcher with every render of
    * any layer.
    */
   private boolean tryRenderV3(JsonObject root, GuiGraphics graphics, int mx, int my, float v3GlobalAlpha) {
      if (root == null) return false;
      String tag = this.getClass().getSimpleName() + ":" + this.getTitle().getString();
      return this.session.render(root, graphics, mx, my, v3GlobalAlpha, this, this.font, tag);
   }

   public DirtyTracker subtreeDirtyTracker() {
      return this.session.getTracker();
   }

   public BindingCache bindingCache() {
      return this.session.getBindingCache();
   }

   /**
    * Tears down the shared per-session state that renderFramed set up: the TransformCache session
    * keyed by the dispatcher's identity hash, lifecycle, focus and caret.
    */
   public void removed() {
      super.removed();
      TransformCache.endSession(System.identityHashCode(this.session));
      ScreenLifecycleState.clear();
      this.session.dispose();
      FocusState.clear();
      CaretOwner.clear();
   }

   private boolean tryDispatchV3Click(int mx, int my, int button) {
      JsonObject root = this.layout;
      return this.tryDispatchV3Click(root, mx, my, button);
   }

   private boolean tryDispatchV3Click(JsonObject root, int mx, int my, int button) {
      return session.dispatchClick(root, this, mx, my, button);
   }

   /**
    * Converts the dispatcher's drag target into a DragHit that keeps the element's classes, key
    * and box. Returns null when nothing draggable is under the point.
    */
   private JsonLayoutEngine.DragHit tryDispatchV3DragPress(JsonObject root, int mx, int my) {
      LayoutNode.DragTarget target = session.findDragTarget(root, this, mx, my);
      if (target == null) {
         return null;
      }
      return new JsonLayoutEngine.DragHit(target.classes(), target.key(), target.x(), target.y(), target.w(), target.h());
   }

   private boolean tryDispatchV3Wheel(JsonObject root, int mx, int my, double delta) {
      return session.dispatchWheel(root, this, mx, my, delta);
   }

   private boolean tryDispatchV3Scroll(JsonObject root, int mx, int my, double delta) {
      return session.dispatchScroll(root, mx, my, delta);
   }

   /**
    * Returns 1 before the first frame or in capture mode; otherwise it is the same SLOT_OPEN curve
    * that scales slots.
    */
   private float dialogEntranceScale() {
      if (this.screenOpenNano == 0L || JsonLayoutScreen.WIKI_CAPTURE_MODE) {
         return 1.0f;
      }
      return ScreenMotion.SLOT_OPEN.sample(ScreenMotion.elapsedMs(this.screenOpenNano));
   }

   /**
    * The try/finally pairs the frame begin and end calls, so the clock and profiler close the
    * frame even if rendering throws.
    */
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      FrameProfiler.beginFrame(this);
      FrameClock.beginFrame();
      try (FrameClockScope scope = FrameClockScope.open()) {
         this.renderFramed(graphics, mouseX, mouseY, partialTick);
      } finally {
         FrameClock.endFrame();
         FrameProfiler.endFrame();
      }
   }

   /**
    * One frame, in this order: per-frame state begins; slots are moved to their layout positions;
    * vanilla renders under the dialog scale; overlays are polled and drawn; the grip and bridge
    * text are drawn; the tooltip is drawn; frame state ends; and the screen closes if the close
    * animation has finished.
    */
   private void renderFramed(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      FrameCommitter.frameBegin();
      MotionState.frameBegin();
      TransformCache.setSession(System.identityHashCode(this.session));
      PointerState.frameBegin();
      long copyNowNanos = FrameClock.nanos();
      if (this.screenOpenNano == 0L) {
         this.screenOpenNano = copyNowNanos;
      }

      LAST_RENDER_NANO_PER_CLASS.put(this.getClass(), copyNowNanos);
      this.slotSyncCounter = 0;
      // Slots must be moved before super.render so that vanilla drawing and hover detection use
      // the layout's positions.
      if (this.layout != null) {
         this.syncSlotPositions(this.layout);
      }

      // Pointer in unscaled screen space, which is what vanilla slot code expects while the scale
      // transform is active. Example: scale 0.8, centre 200, leftPos 100 and mouseX 120 give 0 +
      // 100 = 100.
      int localSlotMx = (int)Math.round(this.toLocalMx((double)mouseX) + (double)this.leftPos);
      int localSlotMy = (int)Math.round(this.toLocalMy((double)mouseY) + (double)this.topPos);
      boolean closeLocal = this.closing;
      float closeP = closeLocal ? this.closeProgress() : 0.0F;
      // While closing, the whole frame shrinks about the dialog centre from 1 to 0.85. For
      // example, progress 0.5 gives scale 0.925. This pose is popped only after the bridge text is
      // drawn.
      if (closeLocal) {
         float cx = (float)this.dialogCenterX();
         float cy = (float)this.dialogCenterY();
         graphics.pose().pushPose();
         graphics.pose().translate(cx, cy, 0.0F);
         float s = 1.0F - 0.15F * closeP;
         graphics.pose().scale(s, s, 1.0F);
         graphics.pose().translate(-cx, -cy, 0.0F);
      }

      long vanillaStartClock = FrameProfiler.frameClockNanos();
      long vanillaStartAlloc = FrameProfiler.sampleAllocBytes();
      if (this.dialogScale != 1.0F) {
         int dcx = this.dialogCenterX();
         int dcy = this.dialogCenterY();
         graphics.pose().pushPose();
         graphics.pose().translate((float)dcx, (float)dcy, 0.0F);
         graphics.pose().scale(this.dialogScale, this.dialogScale, 1.0F);
         graphics.pose().translate(-((float)dcx), -((float)dcy), 0.0F);
         super.render(graphics, localSlotMx, localSlotMy, partialTick);
         graphics.pose().popPose();
      } else {
         super.render(graphics, mouseX, mouseY, partialTick);
      }
      FrameProfiler.addPhaseNanos(Phase.VANILLA, FrameProfiler.frameClockNanos() - vanillaStartClock);
      FrameProfiler.addPhaseAllocBytes(Phase.VANILLA, FrameProfiler.sampleAllocBytes() - vanillaStartAlloc);

      // Polled again after vanilla rendering so a change made during this frame appears before the
      // overlays are drawn.
      this.refreshOverlay();
      float ease;
      // overlay/overlay2 の入場スケールは computeOverlayEntranceScale で求める。
      if (this.overlay != null) {
         // close 完了判定は ScreenMotion 経由で行う。
         long elapsedMs = this.overlayClosing ? ScreenMotion.elapsedMs(this.overlayClosingNano) : 0L;
         // Once the exit motion has settled, the overlay is removed instead of drawn.
         boolean removed = this.overlayClosing && ScreenMotion.OVERLAY_EXIT.isSettled(elapsedMs);
         if (removed) {
            this.clearOverlayNow();
         } else {
            graphics.pose().pushPose();
            ease = computeOverlayEntranceScale(this.overlayOpenNano);
            if (this.overlayClosing) {
               float exitS = ScreenMotion.OVERLAY_EXIT.sample("scale", elapsedMs, OPEN_ANIM_SCALE_FROM);
               ease *= exitS;
            }
            // The pivot is the centre of the scaled overlay. After the back-translation, local
            // point p lands at overlayX + overlayScale × p when ease is 1. Smaller ease values
            // shrink the overlay about its centre. z 600 lifts the overlay above the dialog.
            float pivotX = (float)this.overlayX + (float)this.overlayW * this.overlayScale / 2.0F;
            float pivotY = (float)this.overlayY + (float)this.overlayH * this.overlayScale / 2.0F;
            graphics.pose().translate(pivotX, pivotY, 600.0F);
            float totalScale = this.overlayScale * ease;
            if (totalScale != 1.0F) {
               graphics.pose().scale(totalScale, totalScale, 1.0F);
            }
            graphics.pose().translate(-(pivotX - (float)this.overlayX) / this.overlayScale, -(pivotY - (float)this.overlayY) / this.overlayScale, 0.0F);
            // Local pointer coordinates ignore the entrance and exit ease; they use only the
            // position and the layout scale.
            int overlayLocalMx = Math.round(((float)mouseX - (float)this.overlayX) / this.overlayScale);
            int overlayLocalMy = Math.round(((float)mouseY - (float)this.overlayY) / this.overlayScale);
            // Alpha follows the exit track's "alpha" sample while closing; otherwise it is 1.
            this.tryRenderV3(this.overlay, graphics, overlayLocalMx, overlayLocalMy, this.overlayClosing ? ScreenMotion.OVERLAY_EXIT.sample("alpha", elapsedMs, 0.0F) : 1.0F);
            graphics.pose().popPose();
         }
      }

      if (this.overlay2 != null) {
         long elapsedMs2 = this.overlay2Closing ? ScreenMotion.elapsedMs(this.overlay2ClosingNano) : 0L;
         boolean removed2 = this.overlay2Closing && ScreenMotion.OVERLAY_EXIT.isSettled(elapsedMs2);
         if (removed2) {
            this.clearOverlay2Now();
         } else {
            graphics.pose().pushPose();
            ease = computeOverlayEntranceScale(this.overlay2OpenNano);
            if (this.overlay2Closing) {
               float exit2S = ScreenMotion.OVERLAY_EXIT.sample("scale", elapsedMs2, OPEN_ANIM_SCALE_FROM);
               ease *= exit2S;
            }
            float pivot2X = (float)this.overlay2X + (float)this.overlay2W * this.overlay2Scale / 2.0F;
            float pivot2Y = (float)this.overlay2Y + (float)this.overlay2H * this.overlay2Scale / 2.0F;
            // z 650 keeps the second overlay above the first.
            graphics.pose().translate(pivot2X, pivot2Y, 650.0F);
            float totalScale2 = this.overlay2Scale * ease;
            if (totalScale2 != 1.0F) {
               graphics.pose().scale(totalScale2, totalScale2, 1.0F);
            }
            graphics.pose().translate(-(pivot2X - (float)this.overlay2X) / this.overlay2Scale, -(pivot2Y - (float)this.overlay2Y) / this.overlay2Scale, 0.0F);
            int overlay2LocalMx = Math.round(((float)mouseX - (float)this.overlay2X) / this.overlay2Scale);
            int overlay2LocalMy = Math.round(((float)mouseY - (float)this.overlay2Y) / this.overlay2Scale);
            this.tryRenderV3(this.overlay2, graphics, overlay2LocalMx, overlay2LocalMy, this.overlay2Closing ? ScreenMotion.OVERLAY_EXIT.sample("alpha", elapsedMs2, 0.0F) : 1.0F);
            graphics.pose().popPose();
         }
      }

      this.afterDialogRender(graphics, mouseX, mouseY, partialTick);
      // The grip follows the topmost layer's rectangle, scale and entrance. While that entrance is
      // still running, the grip is scaled about the rectangle's centre so it grows with the layer.
      if (this.layout != null && this.resizeGripEnabled()) {
         int[] gr = this.gripRect();
         float scale = this.overlay2 != null ? this.overlay2Scale : (this.overlay != null ? this.overlayScale : this.dialogScale);
         float entrance = this.overlay2 != null ? computeOverlayEntranceScale(this.overlay2OpenNano) : (this.overlay != null ? computeOverlayEntranceScale(this.overlayOpenNano) : this.dialogEntranceScale());
         boolean enter = entrance != 1.0F;
         if (enter) {
            float cx = (float)gr[0] + (float)gr[2] / 2.0F;
            float cy = (float)gr[1] + (float)gr[3] / 2.0F;
            graphics.pose().pushPose();
            graphics.pose().translate(cx, cy, 0.0F);
            graphics.pose().scale(entrance, entrance, 1.0F);
            graphics.pose().translate(-cx, -cy, 0.0F);
         }

         this.resizeGrip.render(graphics, gr[0], gr[1], gr[2], gr[3], scale, mouseX, mouseY, 1.0F);
         if (enter) {
            graphics.pose().popPose();
         }
      }

      RenderBridgeHolder.get().drawText(graphics, this.font);
      if (closeLocal) {
         graphics.pose().popPose();
      }

      // When scaled, the tooltip gets the same unscaled coordinates as vanilla slot hover, so the
      // two agree.
      this.renderTooltip(graphics, this.dialogScale != 1.0F ? localSlotMx : mouseX, this.dialogScale != 1.0F ? localSlotMy : mouseY);
      FrameCommitter.frameEnd();
      MotionState.frameEnd();
      // Closing after frameEnd lets the last animated frame finish before the screen goes away.
      if (this.closing && closeP >= 1.0F) {
         this.performClose();
      }
   }

   /**
    * Empty override, so no vanilla title or inventory labels are drawn.
    */
   protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
   }

   /**
    * During SLOT_OPEN each slot is scaled by the sampled factor about (imageWidth/2,
    * imageHeight/2) in the current pose. At 1 or more, or before the first frame, slots draw
    * normally.
    */
   protected void renderSlot(GuiGraphics graphics, Slot slot) {
      if (this.screenOpenNano <= 0L) {
         super.renderSlot(graphics, slot);
      } else {
         float k = ScreenMotion.SLOT_OPEN.sample(ScreenMotion.elapsedMs(this.screenOpenNano));
         if (k >= 1.0F) {
            super.renderSlot(graphics, slot);
         } else {
            int cx = this.imageWidth / 2;
            int cy = this.imageHeight / 2;
            graphics.pose().pushPose();
            graphics.pose().translate(cx, cy, 0.0F);
            graphics.pose().scale(k, k, 1.0F);
            graphics.pose().translate(-cx, -cy, 0.0F);
            super.renderSlot(graphics, slot);
            graphics.pose().popPose();
         }
      }
   }

   /**
    * Parses "#RRGGBB" or "AARRGGBB" hex, with or without '#'. Six digits get a full alpha byte:
    * "#FF8800" becomes 0xFFFF8800. Eight digits keep their alpha: "80FF0000" stays 0x80FF0000.
    * Null, empty, non-hex and over-long strings return the fallback.
    */
   public static int parseHexArgb(String hex, int minecraftFallbackArgb) {
      if (hex == null) {
         return minecraftFallbackArgb;
      } else {
         String h = hex.startsWith("#") ? hex.substring(1) : hex;

         try {
            long v = Long.parseLong(h, 16);
            if (h.length() == 6) {
               v |= -16777216L;
            }

            return (int)v;
         } catch (NumberFormatException e) {
            return minecraftFallbackArgb;
         }
      }
   }

   /**
    * Reads a resource as UTF-8, joining lines with '\n' so the text always ends in a newline. A
    * missing resource or any read failure gives "", which init treats as having no layout.
    */
   public static String loadModResourceJson(String namespace, String path) {
      ResourceManager rm = Minecraft.getInstance().getResourceManager();
      ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, path);

      try {
         Optional<Resource> opt = rm.getResource(rl);
         if (opt.isEmpty()) {
            return "";
         } else {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(opt.get().open(), StandardCharsets.UTF_8))) {
               StringBuilder sb = new StringBuilder();

               String line;
               while((line = br.readLine()) != null) {
                  sb.append(line).append('\n');
               }

               return sb.toString();
            }
         }
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Sends the button id to the open menu through the game mode. It does nothing when the client
    * has no game mode.
    */
   protected final void sendButtonClick(int id) {
      if (this.minecraft != null && this.minecraft.gameMode != null) {
         this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
      }
   }

   /**
    * Runs the action on the block entity at pos in the integrated server's level for the client's
    * current dimension. It returns false with no singleplayer server, no level, or a block entity
    * of another type, including none at all.
    */
   protected final <BE extends BlockEntity> boolean withServerBE(Class<BE> beClass, BlockPos pos, Consumer<BE> action) {
      if (this.minecraft == null) return false;
      IntegratedServer server = this.minecraft.getSingleplayerServer();
      if (server == null) return false;
      ClientLevel cl = this.minecraft.level;
      if (cl == null) return false;
      ServerLevel sl = server.getLevel(cl.dimension());
      if (sl == null) return false;
      BlockEntity be = sl.getBlockEntity(pos);
      if (!beClass.isInstance(be)) return false;
      action.accept(beClass.cast(be));
      return true;
   }

   /**
    * Same lookup as withServerBE, returning the extractor's result or the given default at each
    * failed step.
    */
   protected final <BE extends BlockEntity, R> R readServerBE(Class<BE> beClass, BlockPos pos, Function<BE, R> extractor, R minecraftDefault) {
      if (this.minecraft == null) return minecraftDefault;
      IntegratedServer server = this.minecraft.getSingleplayerServer();
      if (server == null) return minecraftDefault;
      ClientLevel cl = this.minecraft.level;
      if (cl == null) return minecraftDefault;
      ServerLevel sl = server.getLevel(cl.dimension());
      if (sl == null) return minecraftDefault;
      BlockEntity be = sl.getBlockEntity(pos);
      if (!beClass.isInstance(be)) return minecraftDefault;
      return extractor.apply(beClass.cast(be));
   }

   /**
    * Button 0 marks the pointer as pressed before any early return, so the press is always paired
    * with mouseReleased. Clicks are swallowed while closing. The resize grip gets the first chance
    * to take the click.
    */
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      if (button == 0) this.session.setPointerPressed(true);
      if (this.closing) return true;
      this.refreshOverlay();
      if (this.overlayClosing || this.overlay2Closing) return true;
      if (this.layout != null && this.resizeGripEnabled()) {
         int[] gr = this.gripRect();
         if (this.resizeGrip.mouseClicked(mouseX, mouseY, button, gr[0], gr[1], gr[2], gr[3])) {
            return true;
         }
      }

      // Dialog-local pointer, used for main-layer drag and click hit tests.
      int lmx = (int)Math.round(this.toLocalMx(mouseX));
      int lmy = (int)Math.round(this.toLocalMy(mouseY));
      if (button == 0) {
         JsonLayoutEngine.DragHit hit;
         int lx;
         int ly;
         // Element drags are tested top-down and take priority over header drags. The header band
         // is the top 22 local pixels minus the rightmost 32, and only where nothing clickable
         // sits.
         if (this.overlay2 != null) {
            lx = (int)Math.round((mouseX - (double)this.overlay2X) / (double)this.overlay2Scale);
            ly = (int)Math.round((mouseY - (double)this.overlay2Y) / (double)this.overlay2Scale);
            if (lx >= 0 && lx < this.overlay2W && ly >= 0 && ly < this.overlay2H) {
               hit = this.tryDispatchV3DragPress(this.overlay2, lx, ly);
               if (hit != null) {
                  this.activeDrag = hit;
                  this.dragOriginX = this.overlay2X;
                  this.dragOriginY = this.overlay2Y;
                  this.dragLayer = 2;
                  return true;
               }

               if (ly < 22 && lx < this.overlay2W - 32 && !JsonLayoutEngine.hasClickableAt(this.overlay2, lx, ly, this)) {
                  this.popupDragging = true;
                  this.draggingOverlayIdx = 2;
                  this.popupDragMouseStartX = (int)mouseX;
                  this.popupDragMouseStartY = (int)mouseY;
                  this.popupDragStartX = this.overlay2X;
                  this.popupDragStartY = this.overlay2Y;
                  return true;
               }
            }
         }

         if (this.overlay != null) {
            lx = (int)Math.round((mouseX - (double)this.overlayX) / (double)this.overlayScale);
            ly = (int)Math.round((mouseY - (double)this.overlayY) / (double)this.overlayScale);
            if (lx >= 0 && lx < this.overlayW && ly >= 0 && ly < this.overlayH) {
               // The press goes to overlay only when it is outside overlay2's on-screen rectangle,
               // so overlapping areas belong to the upper overlay.
               int sMaxOW = Math.round((float)this.overlay2W * this.overlay2Scale);
               int sMaxOH = Math.round((float)this.overlay2H * this.overlay2Scale);
               boolean inOverlay2 = this.overlay2 != null && mouseX >= (double)this.overlay2X && mouseX < (double)(this.overlay2X + sMaxOW) && mouseY >= (double)this.overlay2Y && mouseY < (double)(this.overlay2Y + sMaxOH);
               if (!inOverlay2) {
                  hit = this.tryDispatchV3DragPress(this.overlay, lx, ly);
                  if (hit != null) {
                     this.activeDrag = hit;
                     this.dragOriginX = this.overlayX;
                     this.dragOriginY = this.overlayY;
                     this.dragLayer = 1;
                     return true;
                  }

                  if (ly < 22 && lx < this.overlayW - 32 && !JsonLayoutEngine.hasClickableAt(this.overlay, lx, ly, this)) {
                     this.popupDragging = true;
                     this.draggingOverlayIdx = 1;
                     this.popupDragMouseStartX = (int)mouseX;
                     this.popupDragMouseStartY = (int)mouseY;
                     this.popupDragStartX = this.overlayX;
                     this.popupDragStartY = this.overlayY;
                     return true;
                  }
               }
            }
         }

         if (this.layout != null) {
            int sMaxOW2 = Math.round((float)this.overlayW * this.overlayScale);
            int sMaxOH2 = Math.round((float)this.overlayH * this.overlayScale);
            // Main-layer drags are skipped when the pointer is over the first overlay's rectangle.
            boolean inOverlay1 = this.overlay != null && mouseX >= (double)this.overlayX && mouseX < (double)(this.overlayX + sMaxOW2) && mouseY >= (double)this.overlayY && mouseY < (double)(this.overlayY + sMaxOH2);
            if (!inOverlay1 && lmx >= 0 && lmx < this.dialogW && lmy >= 0 && lmy < this.dialogH) {
               hit = this.tryDispatchV3DragPress(this.layout, lmx, lmy);
               if (hit != null) {
                  this.activeDrag = hit;
                  this.dragOriginX = this.dialogX;
                  this.dragOriginY = this.dialogY;
                  this.dragLayer = 0;
                  return true;
               }
            }
         }
      }

      // A click inside an overlay is consumed whether or not any element handled it. A click
      // outside lets closeTransientOverlays consume it; otherwise it falls through to the next
      // layer.
      if (this.overlay2 != null) {
         int sMaxOW2 = (int)Math.round((mouseX - (double)this.overlay2X) / (double)this.overlay2Scale);
         int sMaxOH2 = (int)Math.round((mouseY - (double)this.overlay2Y) / (double)this.overlay2Scale);
         if (sMaxOW2 >= 0 && sMaxOW2 < this.overlay2W && sMaxOH2 >= 0 && sMaxOH2 < this.overlay2H) {
            this.tryDispatchV3Click(this.overlay2, sMaxOW2, sMaxOH2, button);
            return true;
         }
         if (this.closeTransientOverlays()) return true;
      }

      if (this.overlay != null) {
         int sMaxOW2 = (int)Math.round((mouseX - (double)this.overlayX) / (double)this.overlayScale);
         int sMaxOH2 = (int)Math.round((mouseY - (double)this.overlayY) / (double)this.overlayScale);
         if (sMaxOW2 >= 0 && sMaxOW2 < this.overlayW && sMaxOH2 >= 0 && sMaxOH2 < this.overlayH) {
            this.tryDispatchV3Click(this.overlay, sMaxOW2, sMaxOH2, button);
            return true;
         }
         if (this.closeTransientOverlays()) return true;
      }

      // The main layout's click does not consume the event; the vanilla handler below still runs
      // for slot interaction.
      if (this.layout != null && lmx >= 0 && lmx < this.dialogW && lmy >= 0 && lmy < this.dialogH) {
         this.tryDispatchV3Click(lmx, lmy, button);
      }

      // Vanilla gets the pointer unscaled about the dialog centre, truncated to whole pixels.
      // Example: scale 0.8, centre 200 and mouseX 120 give 200 + (-80) / 0.8 = 100.
      return super.mouseClicked(this.dialogScale != 1.0F ? (double)((int)Math.round((double)this.dialogCenterX() + (mouseX - (double)this.dialogCenterX()) / (double)this.dialogScale)) : (double)((int)mouseX), this.dialogScale != 1.0F ? (double)((int)Math.round((double)this.dialogCenterY() + (mouseY - (double)this.dialogCenterY()) / (double)this.dialogScale)) : (double)((int)mouseY), button);
   }

   /**
    * The grip comes first and re-centres the dialog after a resize. A header drag moves its
    * overlay by the pointer's offset from the press, clamped to the screen. An element drag
    * reports the pointer in its layer's local space, using the layer corner captured at press for
    * overlays.
    */
   public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
      if (this.resizeGrip.mouseDragged(mouseX, mouseY, this.dialogW, this.dialogH)) {
         this.layoutDialog();
         return true;
      }

      if (this.popupDragging && button == 0) {
         int newX = this.popupDragStartX + ((int)mouseX - this.popupDragMouseStartX);
         int newY = this.popupDragStartY + ((int)mouseY - this.popupDragMouseStartY);
         if (this.draggingOverlayIdx == 2) {
            int ow2 = Math.round((float)this.overlay2W * this.overlay2Scale);
            int oh2 = Math.round((float)this.overlay2H * this.overlay2Scale);
            this.overlay2X = Math.max(0, Math.min(newX, this.width - ow2));
            this.overlay2Y = Math.max(0, Math.min(newY, this.height - oh2));
         } else {
            int ow = Math.round((float)this.overlayW * this.overlayScale);
            int oh = Math.round((float)this.overlayH * this.overlayScale);
            this.overlayX = Math.max(0, Math.min(newX, this.width - ow));
            this.overlayY = Math.max(0, Math.min(newY, this.height - oh));
         }

         return true;
      } else if (this.activeDrag != null && button == 0) {
         float dragScale = 1.0F;
         boolean dragMain = false;
         if (this.dragLayer == 1) {
            dragScale = this.overlayScale;
         } else if (this.dragLayer == 2) {
            dragScale = this.overlay2Scale;
         } else {
            dragScale = this.dialogScale;
            dragMain = true;
         }
         int localMx = dragMain ? (int)Math.round(this.toLocalMx(mouseX)) : (int)Math.round((mouseX - (double)this.dragOriginX) / (double)dragScale);
         int localMy = dragMain ? (int)Math.round(this.toLocalMy(mouseY)) : (int)Math.round((mouseY - (double)this.dragOriginY) / (double)dragScale);
         this.onElementDrag(this.activeDrag.classes(), this.activeDrag.key(), localMx, localMy, this.activeDrag.x(), this.activeDrag.y(), this.activeDrag.w(), this.activeDrag.h(), false);
         return true;
      } else {
         return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
      }
   }

   /**
    * The pointer is released first on every button-0 release. A finished header drag saves the
    * overlay's position under its JSON text, so reopening identical JSON restores it. A finished
    * element drag notifies the handler and clears activeDrag.
    */
   public boolean mouseReleased(double mouseX, double mouseY, int button) {
      if (button == 0) this.session.setPointerPressed(false);
      if (this.resizeGrip.mouseReleased(button)) {
         return true;
      } else if (this.popupDragging && button == 0) {
         this.popupDragging = false;
         if (this.draggingOverlayIdx == 2 && this.lastOverlayJson2 != null) {
            SAVED_OVERLAY_OFFSETS.put(this.lastOverlayJson2, new int[]{this.overlay2X, this.overlay2Y});
         } else if (this.lastOverlayJson != null) {
            SAVED_OVERLAY_OFFSETS.put(this.lastOverlayJson, new int[]{this.overlayX, this.overlayY});
         }

         this.draggingOverlayIdx = 0;
         return true;
      } else if (this.activeDrag != null && button == 0) {
         this.onElementDragEnd(this.activeDrag.classes(), this.activeDrag.key());
         this.activeDrag = null;
         return true;
      } else {
         return super.mouseReleased(mouseX, mouseY, button);
      }
   }

   /**
    * Scroll is offered to scroll containers before wheel handlers, using only the vertical delta.
    * Scrolling inside an overlay is always consumed, so it never reaches the layers below.
    * Scrolling is blocked while closing.
    */
   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (this.closing) return true;
      this.refreshOverlay();
      if (this.overlayClosing || this.overlay2Closing) return true;
      int lx;
      int ly;
      if (this.overlay2 != null) {
         lx = (int)Math.round((mouseX - (double)this.overlay2X) / (double)this.overlay2Scale);
         ly = (int)Math.round((mouseY - (double)this.overlay2Y) / (double)this.overlay2Scale);
         if (lx >= 0 && lx < this.overlay2W && ly >= 0 && ly < this.overlay2H) {
            if (this.tryDispatchV3Scroll(this.overlay2, lx, ly, scrollY)) {
               return true;
            }

            if (this.tryDispatchV3Wheel(this.overlay2, lx, ly, scrollY)) {
               return true;
            }

            return true;
         }
      }

      if (this.overlay != null) {
         lx = (int)Math.round((mouseX - (double)this.overlayX) / (double)this.overlayScale);
         ly = (int)Math.round((mouseY - (double)this.overlayY) / (double)this.overlayScale);
         if (lx >= 0 && lx < this.overlayW && ly >= 0 && ly < this.overlayH) {
            if (this.tryDispatchV3Scroll(this.overlay, lx, ly, scrollY)) {
               return true;
            }

            if (this.tryDispatchV3Wheel(this.overlay, lx, ly, scrollY)) {
               return true;
            }

            return true;
         }
      }

      if (this.layout != null) {
         lx = (int)Math.round(this.toLocalMx(mouseX));
         ly = (int)Math.round(this.toLocalMy(mouseY));
         if (lx >= 0 && lx < this.dialogW && ly >= 0 && ly < this.dialogH) {
            if (this.tryDispatchV3Scroll(lx, ly, scrollY)) return true;
            if (this.tryDispatchV3Wheel(this.layout, lx, ly, scrollY)) return true;
         }
      }

      return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
   }

   private boolean tryDispatchV3Scroll(int lx, int ly, double delta) {
      JsonObject root = this.layout;
      return this.tryDispatchV3Scroll(root, lx, ly, delta);
   }

   /**
    * These return unscaled values; the dialog's on-screen rectangle comes from the getDialogScreen
    * and getDialogDisplay methods.
    */
   protected int dialogX() { return dialogX; }
   protected int dialogY() { return dialogY; }
   protected int dialogW() { return dialogW; }
   protected int dialogH() { return dialogH; }
   public final int getDialogW() {
      return dialogW;
   }

   public final int getDialogH() {
      return dialogH;
   }


   /**
    * Screen position of the scaled dialog's local origin.
    */
   public final int getDialogScreenX() {
      return dialogLocalToScreenX(0);
   }

   public final int getDialogScreenY() {
      return dialogLocalToScreenY(0);
   }

   public final int getDialogDisplayW() {
      return Math.round((float)dialogW * dialogScale);
   }

   public final int getDialogDisplayH() {
      return Math.round((float)dialogH * dialogScale);
   }

   /**
    * Returns {x, y, w, h} as the union of the scaled dialog and any open overlays, with w and h at
    * least 1. In capture mode the bottom is cut 6 local pixels above the topmost slot, but only
    * when that cut lies more than 20 pixels below the top.
    */
   public final int[] visibleContentBounds() {
      int l = getDialogScreenX();
      int t = getDialogScreenY();
      int r = l + getDialogDisplayW();
      int b = t + getDialogDisplayH();
      if (overlay != null) {
         int ow = Math.round((float)overlayW * overlayScale);
         int oh = Math.round((float)overlayH * overlayScale);
         l = Math.min(l, overlayX);
         t = Math.min(t, overlayY);
         r = Math.max(r, overlayX + ow);
         b = Math.max(b, overlayY + oh);
      }
      if (overlay2 != null) {
         int ow = Math.round((float)overlay2W * overlay2Scale);
         int oh = Math.round((float)overlay2H * overlay2Scale);
         l = Math.min(l, overlay2X);
         t = Math.min(t, overlay2Y);
         r = Math.max(r, overlay2X + ow);
         b = Math.max(b, overlay2Y + oh);
      }
      if (WIKI_CAPTURE_MODE && layout != null) {
         int sMinY = minSlotTop(layout, Integer.MAX_VALUE);
         if (sMinY != Integer.MAX_VALUE) {
            int slotTopScreen = getDialogScreenY() + Math.round((float)(sMinY - 6) * dialogScale);
            if (slotTopScreen > t + 20) b = Math.min(b, slotTopScreen);
         }
      }
      return new int[]{l, t, Math.max(1, r - l), Math.max(1, b - t)};
   }

   /**
    * Depth-first minimum "y" over nodes marked isSlot that have a "y". It returns currentMin
    * unchanged when there are none, which visibleContentBounds reads as having no slots.
    */
   private static int minSlotTop(JsonObject node, int currentMin) {
      if (node == null) return currentMin;
      int m = currentMin;
      if (node.has("isSlot") && node.get("isSlot").getAsBoolean() && node.has("y")) {
         m = Math.min(m, node.get("y").getAsInt());
      }
      if (node.has("children") && node.get("children").isJsonArray()) {
         for (JsonElement ce : node.getAsJsonArray("children")) {
            if (ce.isJsonObject()) m = minSlotTop(ce.getAsJsonObject(), m);
         }
      }
      return m;
   }

   /**
    * Gives access to the private layout; returns null for a null screen or before init parsed one.
    */
   public static JsonObject layoutOf(JsonLayoutScreen<?> screen) {
      return screen == null ? null : screen.layout;
   }

   public final boolean hasActiveOverlay() {
      return this.overlay != null || this.overlay2 != null;
   }

   /**
    * Describes the topmost overlay. JSON text starting with "{" becomes "overlay-" plus the low 16
    * bits of its hash in hex. Other text is reduced to its last path segment without ".json", so
    * "ui/settings.json" gives "settings".
    */
   public String currentOverlayId() {
      if (this.overlay2 != null) return deriveOverlayIdFromPath(this.lastOverlayJson2);
      if (this.overlay != null) return deriveOverlayIdFromPath(this.lastOverlayJson);
      return null;
   }

   // ─── overlay アクセサ ───
   public int overlayX() { return overlayX; }
   public int overlayY() { return overlayY; }
   public int overlayW() { return overlayW; }
   public int overlayH() { return overlayH; }
   public float overlayScale() { return overlayScale; }
   public boolean hasOverlay() { return overlay != null; }

   private static String deriveOverlayIdFromPath(String overlayPath) {
      if (overlayPath == null || overlayPath.isEmpty()) return null;
      if (overlayPath.trim().startsWith("{")) {
         return "overlay-" + Integer.toHexString(overlayPath.hashCode() & 0xFFFF);
      }
      int slash = overlayPath.lastIndexOf('/');
      String fn = slash >= 0 ? overlayPath.substring(slash + 1) : overlayPath;
      if (fn.endsWith(".json")) fn = fn.substring(0, fn.length() - 5);
      return fn;
   }

   public int overlay2X() { return overlay2X; }
   public int overlay2Y() { return overlay2Y; }
   public int overlay2W() { return overlay2W; }
   public int overlay2H() { return overlay2H; }
   public boolean hasOverlay2() { return overlay2 != null; }
   public float overlay2Scale() { return overlay2Scale; }

   /** Extra occupied screen areas; none by default. */
   public List<int[]> extraOccupiedAreas() {
      // Subclasses list further screen rectangles their content covers.
      return List.of();
   }

   /**
    * Each conversion between overlay-local and screen space goes through LayoutMath with that
    * overlay's origin and scale. The slot variants also pass leftPos or topPos.
    */
   public final float overlayLocalToScreenX(float lx) {
      return LayoutMath.scaledOffset(overlayX, overlayScale, lx);
   }

   public final float overlayLocalToScreenY(float ly) {
      return LayoutMath.scaledOffset(overlayY, overlayScale, ly);
   }

   public final float overlay2LocalToScreenX(float lx) {
      return LayoutMath.scaledOffset(overlay2X, overlay2Scale, lx);
   }

   public final float overlay2LocalToScreenY(float ly) {
      return LayoutMath.scaledOffset(overlay2Y, overlay2Scale, ly);
   }

   public final float screenToOverlayLocalX(double ax) {
      return LayoutMath.inverseScale(overlayX, overlayScale, ax);
   }

   public final float screenToOverlayLocalY(double ay) {
      return LayoutMath.inverseScale(overlayY, overlayScale, ay);
   }

   public final float screenToOverlay2LocalX(double ax) {
      return LayoutMath.inverseScale(overlay2X, overlay2Scale, ax);
   }

   public final float screenToOverlay2LocalY(double ay) {
      return LayoutMath.inverseScale(overlay2Y, overlay2Scale, ay);
   }

   public final float overlay2LocalToScreenLen(float local) {
      return LayoutMath.multiply(local, overlay2Scale);
   }

   public final int overlay2LocalToSlotX(float lx) {
      return LayoutMath.scaledOffsetRounded(overlay2X, overlay2Scale, lx, this.leftPos);
   }

   public final int overlay2LocalToSlotY(float ly) {
      return LayoutMath.scaledOffsetRounded(overlay2Y, overlay2Scale, ly, this.topPos);
   }

   /**
    * Reset animation state for a whole layer or for the elements of one class, leaving the tree
    * itself in place. Each is a no-op when that layer is absent.
    */
   public void clearOverlayAnim() {
      if (overlay != null) {
         JsonLayoutEngine.clearAnimStateForTree(overlay);
      }
   }

   public void clearOverlay2Anim() {
      if (overlay2 != null) {
         JsonLayoutEngine.clearAnimStateForTree(overlay2);
      }
   }

   public void clearOverlayAnimByClass(String className) {
      if (overlay != null) {
         JsonLayoutEngine.clearAnimStateForClass(overlay, className);
      }
   }

   public void clearOverlay2AnimByClass(String className) {
      if (overlay2 != null) {
         JsonLayoutEngine.clearAnimStateForClass(overlay2, className);
      }
   }

   public void clearMainAnimByClass(String className) {
      if (layout != null) {
         JsonLayoutEngine.clearAnimStateForClass(layout, className);
      }
   }

   /**
    * Silently leaves the slot where it was if either handle is missing or the write fails.
    */
   private static void setSlotPos(Slot slot, int x, int y) {
      try {
         if (SLOT_X_FIELD != null) SLOT_X_FIELD.setInt(slot, x);
         if (SLOT_Y_FIELD != null) SLOT_Y_FIELD.setInt(slot, y);
      } catch (Exception ignored) {
      }
   }

   /**
    * Pre-order walk in which the n-th isSlot node drives menu.slots[n]. Extra slot nodes are
    * ignored, and slots without a node keep their position. The 16-pixel item is centred in the
    * node's box: x 10, y 20, w 18, h 18 places the slot at 11, 21. Slot nodes need "x", "y", "w"
    * and "h", and every child must be a JSON object.
    */
   private void syncSlotPositions(JsonObject node) {
      if (node == null) return;
      if (node.has("isSlot") && node.get("isSlot").getAsBoolean() && this.slotSyncCounter < this.menu.slots.size()) {
         int absX = node.get("x").getAsInt();
         int absY = node.get("y").getAsInt();
         int w = node.get("w").getAsInt();
         int h = node.get("h").getAsInt();
         Slot slot = this.menu.slots.get(this.slotSyncCounter);
         setSlotPos(slot, absX + (w - 16) / 2, absY + (h - 16) / 2);
         ++this.slotSyncCounter;
      }

      if (node.has("children")) {
         JsonArray children = node.getAsJsonArray("children");

         for(JsonElement child : children) {
            this.syncSlotPositions(child.getAsJsonObject());
         }
      }

   }

   static {
      try {
         SLOT_X_FIELD = Slot.class.getDeclaredField("x");
         SLOT_X_FIELD.setAccessible(true);
         SLOT_Y_FIELD = Slot.class.getDeclaredField("y");
         SLOT_Y_FIELD.setAccessible(true);
      } catch (Exception ignored) {
      }
   }
}
