/*
 * Shows an in-game wiki as a rounded popup over the screen it was opened from: a header with a
 * drawer toggle, the page title, back/forward buttons, a search box and a close button, then a
 * sidebar with a category tree or search results, and a markdown content pane. Pages are looked up
 * in PageRegistry, scoped by currentModId, parsed once into blocks by MarkdownRenderer, and drawn
 * each frame inside scissored regions. navigate either moves the anchor on the same page or starts
 * a timed slide; renderContent notices when the slide ends and calls applyLocation to swap the
 * page in. The back and forward stacks hold "page#anchor" keys. Open, close, drawer and fold
 * animations are all driven by start timestamps read from FrameClock, and the mouse, scroll and
 * key handlers recompute the same geometry the renderers use, so the two must change together.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.Easing;
import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.FrameClockScope;
import ralraren.mcss3.anim.MotionState;
import com.ixleria.api.draw.SmoothRenderer;
import ralraren.mcss3.markdown.MarkdownRenderer;
import ralraren.mcss3.screen.ScreenMotion;
import ralraren.mcss3.wiki.WikiEmbedRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * The popup is drawn entirely by this class, and the game keeps running behind it because
 * isPauseScreen returns false.
 */
public class WikiScreen extends Screen {

    /**
     * Layout sizes in GUI pixels, shared by rendering, hit-testing and scrolling; for example,
     * contentX works out to popupX + 2 + 180 + 12 = popupX + 194.
     */
    private static final int SIDEBAR_W = 180;
    private static final int HEADER_H = 24;
    private static final int CONTENT_PAD = 12;

    /**
     * These are upper bounds only; init shrinks the popup to the screen minus a 24 px margin on
     * each side, so a 400 px wide screen gets min(600, 352) = 352.
     */
    private static final int POPUP_MAX_W = 600;
    private static final int POPUP_MAX_H = 400;
    private static final int POPUP_MARGIN = 24;
    private static final float POPUP_RADIUS = 10.0f;
    private static final float POPUP_BORDER_W = 2.0f;
    /**
     * The inner radius is used both for the inner background and by fillRowsWithin, so the header
     * and sidebar fills follow the same rounded corners.
     */
    private static final int POPUP_INNER_RADIUS = 8;

    private static final int SEARCH_BOX_W = 110;
    private static final int SEARCH_BOX_H = 14;

    /**
     * About 420 ms, in nanoseconds, for the open fade and scale.
     */
    private static final long OPEN_ANIM_NANO = (long) (0.42e9f);

    /**
     * Restored by finishClose when the close animation ends; it can be null, in which case the
     * vanilla close path runs instead.
     */
    private final Screen parentScreen;
    /**
     * The location shown now; the anchor is kept without its leading '#' and is null when absent.
     */
    private String currentPageId;
    private String currentAnchorId;

    private WikiPage currentPage;
    /**
     * Blocks of the page on display; during a slide, nextBlocks holds the parsed target page, and
     * applyLocation later re-parses that page into currentBlocks.
     */
    private List<MarkdownRenderer.Block> currentBlocks = new ArrayList<>();
    private List<MarkdownRenderer.Block> nextBlocks = new ArrayList<>();

    /**
     * contentMaxY is the measured height of the current page, recomputed on every frame that is
     * not animating; scroll offsets are pixels from the top.
     */
    private int contentScrollY;
    private int contentMaxY;
    private int sidebarScrollY;

    /**
     * The query starts empty and is only ever appended to or shortened, so it is not null in
     * practice; searchResults is null whenever searchActive is false.
     */
    private String searchQuery = "";
    private boolean searchFocused;
    private long searchCaretBlinkStart;
    private List<WikiPage> searchResults;
    private boolean searchActive;

    /**
     * LinkedList.push and pop both work at the head, so each list behaves as a stack of location
     * keys built by joinLocation.
     */
    private final LinkedList<String> backStack = new LinkedList<>();
    private final LinkedList<String> forwardStack = new LinkedList<>();

    /**
     * Page-slide state: the target page and anchor wait here until transitionProgress reaches 1,
     * when applyLocation moves them into currentPageId and currentAnchorId.
     */
    private long animStartNano;
    private boolean animating;
    private String animTargetId;
    private String animTargetAnchorId;
    private long openAnimStartNano;
    /**
     * An anchor still to be scrolled to; it is consumed by the first non-animating render after
     * content has been measured.
     */
    private String pendingAnchorId;

    private boolean closing;
    private long closeStartNano;

    /**
     * Popup rectangle computed in init; every layout helper and hit test below is derived from
     * these four values.
     */
    private int popupX;
    private int popupY;
    private int popupW;
    private int popupH;

    /**
     * The mod whose pages are browsed; seededMods records the mods whose categories have already
     * been collapsed once, so revisiting a mod keeps the user's folds.
     */
    private String currentModId;
    private final java.util.Set<String> seededMods = new java.util.HashSet<>();

    private boolean drawerOpen;
    private long drawerAnimStartNano;
    private static final long DRAWER_ANIM_NANOS = 220_000_000L;
    private static final int DRAWER_W = 180;
    private static final int DRAWER_HEADER_H = 22;
    private static final int DRAWER_ROW_H = 18;
    private static final int KEBAB_W = 14;
    private static final int KEBAB_H = 14;
    private static final int KEBAB_ICON_PX = 10;
    private static final int CARET_PX = 8;
    private static final int CARET_GAP = 2;

    /**
     * Set in init and cleared in removed only while it still points at this instance.
     */
    private static volatile WikiScreen activeInstance;

    /**
     * f(t) = 1 + 1.45(t-1)^3 + 0.45(t-1)^2, so f(0) = 0 and f(1) = 1; at t = 0.8 it gives 1 -
     * 0.0116 + 0.018 = 1.0064, a small overshoot past 1 before settling.
     */
    private static final Easing GENTLE_BACK = Easing.custom(t -> {
        final double c3 = 0.45;
        return 1.0 + (c3 + 1) * (t - 1) * (t - 1) * (t - 1) + c3 * (t - 1) * (t - 1);
    });

    /**
     * Shared across instances and filled lazily by modDisplayName; entries are never evicted.
     */
    private static final Map<String, String> MOD_NAME_CACHE = new HashMap<>();
    /**
     * Keys come from categoryKey; categoryFoldStart holds the start time of a running fold
     * animation, and foldProgress drops the entry once the animation is over.
     */
    private final Set<String> collapsedCategories = new HashSet<>();
    private final Map<String, Long> categoryFoldStart = new HashMap<>();

    /**
     * Collapsing takes 180 ms and expanding takes 260 ms.
     */
    private static final long FOLD_ANIM_NANOS = 180_000_000L;
    private static final long FOLD_EXPAND_NANOS = 260_000_000L;

    private static final int CLOSE_BTN_W = 16;
    private static final int CLOSE_BTN_H = 14;

    private static final int NAV_BTN_W = 30;
    private static final int NAV_BTN_H = 16;
    private static final int NAV_BTN_Y = 4;
    private static final float NAV_BTN_R = 5.0f;
    private static final float NAV_BTN_R_INNER = 4.0f;
    /**
     * The minimum hit size; a 30x16 button therefore gets a 30x24 hit box reaching 4 px above and
     * below its drawn edges.
     */
    private static final int NAV_HIT_MIN = 24;

    /**
     * Passed to AnimatedLayoutNode.completeNewAnimationsFor just before the parent screen is
     * restored.
     */
    private static final long SETTLE_WINDOW_MS = 300L;

    /**
     * With no fallback, a blank location resolves to "index"; the page itself is not looked up
     * until init runs applyLocation.
     */
    public WikiScreen(String location, Screen parentScreen) {
        super(Component.literal("Manta Wiki"));
        Location loc = parseLocation(location, null);
        this.currentPageId = loc.pageId();
        this.currentAnchorId = loc.anchorId();
        this.pendingAnchorId = loc.anchorId();
        this.parentScreen = parentScreen;
    }

    /**
     * When a wiki screen is already showing, this navigates it in place with a history entry;
     * otherwise it opens a new one whose parent is whatever screen was current, possibly none.
     */
    public static void open(String location) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        Screen current = mc.screen;
        if (current instanceof WikiScreen wiki) {
            wiki.navigate(location, true);
        } else {
            mc.setScreen(new WikiScreen(location, current));
        }
    }

    @Override
    protected void init() {
        super.init();
        applyLocation(new Location(currentPageId, currentAnchorId));
        popupW = Math.min(POPUP_MAX_W, this.width - POPUP_MARGIN * 2);
        popupH = Math.min(POPUP_MAX_H, this.height - POPUP_MARGIN * 2);
        popupX = (this.width - popupW) / 2;
        popupY = (this.height - popupH) / 2;
        if (openAnimStartNano == 0L) {
            openAnimStartNano = FrameClock.nanos();
        }
        activeInstance = this;
    }

    @Override
    public void removed() {
        // The identity check stops this instance from clearing the registration of a newer
        // instance that has already run init.
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Any failure here is swallowed so that super.removed still runs.
        try { VideoCounters.closeAllSessions(); } catch (Throwable ignored) {}
        super.removed();
    }

    /**
     * Sets the location, looks up the page and parses it, then resets scrolling; the anchor scroll
     * is left to applyPendingAnchor on the next non-animating render. If the page is found, its
     * mod becomes currentModId, so later lookups and the sidebar tree are scoped to that mod; if
     * it is not found, the previous mod is kept.
     */
    private void applyLocation(Location loc) {
        this.currentPageId = loc.pageId();
        this.currentAnchorId = loc.anchorId();
        this.pendingAnchorId = loc.anchorId();
        this.currentPage = findPage(currentPageId);
        if (currentPage != null) {
            this.currentModId = currentPage.modId();
        }
        // This runs before parsing so that the category holding the new page is already unfolding
        // on the first frame.
        prepareFolds(currentPageId);
        this.currentBlocks = currentPage == null
                ? new ArrayList<>()
                : MarkdownRenderer.parse(currentPage.markdown());
        this.contentScrollY = 0;
        this.contentMaxY = 0;
    }

    /**
     * Looks first in the current mod, so the same id in two mods resolves to the one being
     * browsed, then falls back to a search of all pages by id.
     */
    private WikiPage findPage(String pageId) {
        if (pageId == null) return null;
        if (currentModId != null) {
            WikiPage p = PageRegistry.getPage(currentModId, pageId);
            if (p != null) return p;
        }
        return PageRegistry.findById(pageId);
    }

    /**
     * Without a current mod, the sidebar shows the tree of every page; with one, only that mod's
     * tree.
     */
    private PageRegistry.PageTree currentCategoryRoot() {
        return currentModId == null
                ? PageRegistry.buildTree()
                : PageRegistry.buildTreeForMod(currentModId);
    }

    /**
     * The first time a mod is seen (Set.add is true only once), every top-level category that has
     * children is collapsed. Then the category named by the page id's prefix is expanded:
     * "guide/start" expands "guide". Ids with no slash, or with a slash at index 0, expand
     * nothing.
     */
    private void prepareFolds(String pageId) {
        if (currentModId != null && seededMods.add(currentModId)) {
            for (PageRegistry.PageTree child : currentCategoryRoot().children().values()) {
                if (!child.children().isEmpty()) {
                    collapsedCategories.add(categoryKey(child));
                }
            }
        }
        if (pageId != null) {
            int slash = pageId.indexOf('/');
            if (slash > 0) {
                expandCategory(pageId.substring(0, slash));
            }
        }
    }

    /**
     * An animation starts only if the key was actually collapsed, so already open categories do
     * not replay it.
     */
    private void expandCategory(String key) {
        if (collapsedCategories.remove(key)) {
            categoryFoldStart.put(key, FrameClock.nanos());
        }
    }

    private int kebabX() { return popupX + 6; }
    private int kebabY() { return popupY + 5; }
    private int drawerTop() { return popupY + HEADER_H + 2; }
    private int drawerBodyHeight() { return popupH - HEADER_H - 4; }
    /**
     * At progress 0 the drawer sits a full 180 px left of popupX + 2, where the scissor hides it;
     * at 1 it is flush with the popup. A GENTLE_BACK overshoot above 1 makes peek negative and
     * pushes it slightly right.
     */
    private int drawerX() {
        int peek = Math.round((1 - drawerProgress()) * DRAWER_W);
        return popupX + 2 - peek;
    }

    /**
     * t runs from 0 to 1 over 220 ms. Opening follows GENTLE_BACK and closing follows 1 -
     * easeOutCubic; with the initial zero start time, t clamps to 1, so a never-opened drawer
     * reports 1 - ease(1).
     */
    private float drawerProgress() {
        float t = Math.min(1f, (float) (FrameClock.nanos() - drawerAnimStartNano)
                / (float) DRAWER_ANIM_NANOS);
        return drawerOpen ? GENTLE_BACK.apply(t) : 1 - Easing.EASE_OUT_CUBIC.apply(t);
    }

    private void toggleDrawer() { drawerOpen = !drawerOpen; drawerAnimStartNano = FrameClock.nanos(); }

    private void closeDrawer() {
        if (!drawerOpen) return;
        drawerOpen = false;
        drawerAnimStartNano = FrameClock.nanos();
    }

    /**
     * The order of this list decides the drawer rows for both renderDrawer and handleDrawerClick,
     * so both must iterate it the same way.
     */
    private List<String> modIds() { return new ArrayList<>(WikiRegistry.getPageIds()); }

    /**
     * Falls back to the id when the mod container is absent or the lookup throws; either way the
     * result is cached for later frames.
     */
    private static String modDisplayName(String modId) {
        return MOD_NAME_CACHE.computeIfAbsent(modId, id -> {
            try {
                return ModList.get().getModContainerById(id)
                        .map(mc -> mc.getModInfo().getDisplayName())
                        .orElse(id);
            } catch (Throwable t) {
                return id;
            }
        });
    }

    /**
     * Choosing the current mod only closes the drawer. Otherwise the landing page is the mod's
     * "index" page, or else its first page; a mod with no pages changes nothing. The switch
     * records history, cancels any running slide, and applies the page directly with no
     * transition.
     */
    private void navigateToMod(String modId) {
        if (modId == null || modId.equals(currentModId)) { closeDrawer(); return; }
        WikiPage landing = PageRegistry.getPage(modId, "index");
        if (landing == null) {
            List<WikiPage> pages = PageRegistry.getPagesByMod(modId);
            landing = pages.isEmpty() ? null : pages.get(0);
        }
        if (landing == null) {
            closeDrawer();
            return;
        }
        if (currentPageId != null) {
            backStack.push(currentLocationKey());
            forwardStack.clear();
        }
        animating = false;
        currentModId = modId;
        sidebarScrollY = 0;
        applyLocation(new Location(landing.id(), null));
        closeDrawer();
    }

    /**
     * Rows begin under the 22 px header and are 18 px tall; a click at drawerTop() + 22 + 40 falls
     * in the third row (index 2). Clicks on the header or below the last row do nothing.
     */
    private void handleDrawerClick(int mouseY) {
        int ry = drawerTop() + DRAWER_HEADER_H;
        for (String modId : modIds()) {
            if (mouseY >= ry && mouseY < ry + DRAWER_ROW_H) {
                navigateToMod(modId);
                return;
            }
            ry += DRAWER_ROW_H;
        }
    }

    /**
     * The outline is four 1 px fills that skip the corner pixels, giving clipped corners; it
     * lights up on hover or while the drawer is open.
     */
    private void renderKebab(GuiGraphics g, int mouseX, int mouseY) {
        int kx = kebabX();
        int ky = kebabY();
        boolean lit = contains(mouseX, mouseY, kx, ky, KEBAB_W, KEBAB_H) || drawerOpen;
        int fill = 0x0DFFFFFF;
        int stroke = lit ? ThemeColors.accent() : 0xFF555555;
        int blob = lit ? ThemeColors.accent() : 0xFFAAAAAA;
        g.fill(kx + 1, ky + 1, kx + KEBAB_W - 1, ky + KEBAB_H - 1, fill);
        g.fill(kx + 1, ky, kx + KEBAB_W - 1, ky + 1, stroke);
        g.fill(kx + 1, ky + KEBAB_H - 1, kx + KEBAB_W - 1, ky + KEBAB_H, stroke);
        g.fill(kx, ky + 1, kx + 1, ky + KEBAB_H - 1, stroke);
        g.fill(kx + KEBAB_W - 1, ky + 1, kx + KEBAB_W, ky + KEBAB_H - 1, stroke);
        IconRegistry.render(g, "manta:ellipsis-vertical",
                kx + (KEBAB_W - KEBAB_ICON_PX) / 2f, ky + (KEBAB_H - KEBAB_ICON_PX) / 2f,
                KEBAB_ICON_PX, KEBAB_ICON_PX, blob);
    }

    /**
     * Returns the x where the label should start, which is 10 px right of the caret.
     */
    private int drawCaret(GuiGraphics g, boolean collapsed, int x, int centerY, int color) {
        IconRegistry.render(g,
                collapsed ? "manta:chevron-right" : "manta:chevron-down",
                x, centerY, CARET_PX, CARET_PX, color);
        return x + CARET_PX + CARET_GAP;
    }

    /**
     * Skipped once the drawer is all but closed. The scissor limits drawing to the popup body, so
     * the part of the drawer slid out to the left stays hidden. The background starts at min(dx,
     * popupX + 2) so an overshoot leaves no gap at the left edge.
     */
    private void renderDrawer(GuiGraphics g, int mouseX, int mouseY) {
        if (drawerProgress() <= 0.001f) return;
        int dx = drawerX();
        int top = drawerTop();
        int h = drawerBodyHeight();
        g.enableScissor(popupX + 2, top, popupX + popupW - 2, top + h);
        g.fill(Math.min(dx, popupX + 2), top, dx + DRAWER_W, top + h, 0xFF14141F);
        g.fill(dx + DRAWER_W, top, dx + DRAWER_W + 1, top + h, ThemeColors.accent());
        g.drawString(font, Component.translatable("manta.wiki.mods"),
                dx + 8, top + 7, ThemeColors.accent(), false);
        g.fill(dx + 6, top + DRAWER_HEADER_H - 4,
                dx + DRAWER_W - 6, top + DRAWER_HEADER_H - 3, ThemeColors.lineSoft());
        int ry = top + DRAWER_HEADER_H;
        for (String modId : modIds()) {
            boolean active = modId.equals(currentModId);
            boolean hover = contains(mouseX, mouseY, dx, ry, DRAWER_W, DRAWER_ROW_H);
            if (active) g.fill(dx + 2, ry, dx + DRAWER_W - 2, ry + DRAWER_ROW_H - 2,
                    ThemeColors.selectedBg());
            else if (hover) g.fill(dx + 2, ry, dx + DRAWER_W - 2, ry + DRAWER_ROW_H - 2,
                    ThemeColors.lineSoft());
            g.drawString(font, Component.literal(modDisplayName(modId)),
                    dx + 10, ry + 5, active ? ThemeColors.highlightYellow() : ThemeColors.textPrimary(), false);
            ry += DRAWER_ROW_H;
        }
        g.disableScissor();
    }

    /**
     * Resolves the location relative to the current page, so "#setup" means the current page's
     * setup anchor. Moving to a different anchor on the same page only sets the anchor, with no
     * slide. Moving to another page starts a slide: the target is parsed now while currentPage
     * stays unchanged until renderContent sees the slide finish.
     */
    public void navigate(String location, boolean pushHistory) {
        Location loc = parseLocation(location, currentPageId);
        if (loc.pageId() == null || loc.pageId().isBlank()) return;

        if (loc.pageId().equals(currentPageId)) {
            String currentAnchor = normalizeAnchor(currentAnchorId);
            String targetAnchor = normalizeAnchor(loc.anchorId());
            // Same page and same anchor: nothing changes, and no history entry is added.
            if (currentAnchor.equals(targetAnchor)) {
                return;
            }
            if (pushHistory && currentPageId != null) {
                backStack.push(currentLocationKey());
                forwardStack.clear();
            }
            // An empty anchor is stored as null, so currentLocationKey yields the bare page id.
            currentAnchorId = targetAnchor.isEmpty() ? null : targetAnchor;
            pendingAnchorId = currentAnchorId;
            return;
        }

        if (pushHistory && currentPageId != null) {
            backStack.push(currentLocationKey());
            forwardStack.clear();
        }
        animStartNano = FrameClock.nanos();
        animating = true;
        animTargetId = loc.pageId();
        animTargetAnchorId = loc.anchorId();
        WikiPage target = findPage(loc.pageId());
        // findPage uses currentModId as it is at this moment, which is why callers that switch
        // mods set it first.
        nextBlocks = target == null ? new ArrayList<>() : MarkdownRenderer.parse(target.markdown());
    }

    protected void renderBlurredBackground(float partialTick) {
    }

    /**
     * Left empty so the background is painted only by the explicit super.renderBackground call in
     * renderContents, and not again by the later super.render call, which would cover the popup.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        FrameProfiler.beginFrame(this);
        FrameClock.beginFrame();
        try (FrameClockScope clk = FrameClockScope.open()) {
            renderFrame(graphics, mouseX, mouseY, partialTick);
        } finally {
            FrameClock.endFrame();
            FrameProfiler.endFrame();
        }
    }

    /**
     * The performance overlay is drawn in finally so it still appears when content drawing fails,
     * and its cost is charged to the HUD phase.
     */
    private void renderFrame(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        FrameCommitter.flush();
        MotionState.frameBegin();

        try {
            renderContents(graphics, mouseX, mouseY, partialTick);
        } finally {

            long _t2 = FrameProfiler.frameClockNanos();
            long _t2a = FrameProfiler.sampleAllocBytes();
            
            DebugOverlayRenderer.renderPerfStats(graphics, this.font, "WikiScreen", null, null);
            
            FrameProfiler.addPhaseNanos(Phase.HUD, (FrameProfiler.frameClockNanos() - _t2));
            FrameProfiler.addPhaseAllocBytes(Phase.HUD, (FrameProfiler.sampleAllocBytes() - _t2a));
        }
    }

    /**
     * The vanilla background is timed as its own phase, then the popup is drawn 400 units forward
     * in z. While closing, alpha runs from 1 down to 0; while opening, it follows openProgress.
     */
    private void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long _t0 = FrameProfiler.frameClockNanos();
        long _ta0 = FrameProfiler.sampleAllocBytes();
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        FrameProfiler.addPhaseNanos(Phase.VANILLA, (FrameProfiler.frameClockNanos() - _t0));
        FrameProfiler.addPhaseAllocBytes(Phase.VANILLA, (FrameProfiler.sampleAllocBytes() - _ta0));

        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 400);

        float alpha = openProgress();
        float close = closeProgress();
        if (closing) alpha = 1.0f - close;

        // This local shadows the page-slide field and only tracks the open/close fade; the scale
        // runs from 0.85 to 1 about the popup centre, so alpha 0.5 gives 0.925.
        boolean animating = alpha < 1.0f;
        float popupScale = animating ? (0.85f + 0.15f * alpha) : 1.0f;
        float cx = popupX + popupW / 2f;
        float cy = popupY + popupH / 2f;
        if (animating) {
            graphics.pose().pushPose();
            graphics.pose().translate(cx, cy, 0);
            graphics.pose().scale(popupScale, popupScale, 1f);
            graphics.pose().translate(-cx, -cy, 0);
        }
        // Alpha scales only the top byte; alpha 0.5 gives 0x78 for the background and 0x7F for the
        // border.
        int bgTop = (int) (0xF0 * alpha) << 24 | 0x1A1A2E;
        int borderTop = (int) (0xFF * alpha) << 24 | 0x4FC3F7;
        int shadowTop = Math.min(0x60, (int) (0x60 * alpha)) << 24;

        // Three layers: a shadow offset by (4, 8), the full-size border colour, then the
        // background inset by 2 px with the smaller radius.
        SmoothRenderer.fillRoundedRect(graphics, popupX + 4, popupY + 8,
                popupW, popupH, POPUP_RADIUS, shadowTop);
        SmoothRenderer.fillRoundedRect(graphics, popupX, popupY,
                popupW, popupH, POPUP_RADIUS, borderTop);
        SmoothRenderer.fillRoundedRect(graphics, popupX + 2, popupY + 2,
                popupW - 4, popupH - 4, POPUP_INNER_RADIUS, bgTop);

        // fillRowsWithin keeps the header fill inside the rounded inner corners.
        fillRowsWithin(graphics, popupX + 2, popupY + 2, popupX + popupW - 2,
                popupY + HEADER_H, ThemeColors.bgHeader());
        graphics.fill(popupX + 2, popupY + HEADER_H, popupX + popupW - 2,
                popupY + HEADER_H + 1, ThemeColors.accent());

        // Three 1 px vertical lines form the divider on the sidebar's right edge.
        int sidebarEdge = popupX + 2 + SIDEBAR_W;
        int bandTop = popupY + HEADER_H + 2;
        int bandBot = popupY + popupH - 2;
        graphics.fill(sidebarEdge - 1, bandTop, sidebarEdge, bandBot, ThemeColors.btnNavBgHover());
        graphics.fill(sidebarEdge, bandTop, sidebarEdge + 1, bandBot, 0xFF000000);
        graphics.fill(sidebarEdge + 1, bandTop, sidebarEdge + 2, bandBot, 0xFF222230);
        renderKebab(graphics, mouseX, mouseY);
        String title = currentPage != null ? currentPage.title() : "Manta Wiki";
        graphics.drawString(font, Component.literal(title),
                popupX + 24, popupY + 8, 0xFFFFFFFF, false);
        renderNavButtons(graphics, mouseX, mouseY);
        renderCloseButton(graphics, mouseX, mouseY);
        renderSearchBox(graphics, mouseX, mouseY);

        // The drawer is drawn after the content so it covers it, and the border is stroked last so
        // it sits over the edges of every fill.
        renderSidebar(graphics, mouseX, mouseY);
        renderContent(graphics, mouseX, mouseY, partialTick);
        renderDrawer(graphics, mouseX, mouseY);
        renderPopupBorder(graphics, borderTop);

        long _ts = FrameProfiler.frameClockNanos();
        long _tsa = FrameProfiler.sampleAllocBytes();
        super.render(graphics, mouseX, mouseY, partialTick);
        FrameProfiler.addPhaseNanos(Phase.VANILLA, (FrameProfiler.frameClockNanos() - _ts));
        FrameProfiler.addPhaseAllocBytes(Phase.VANILLA, (FrameProfiler.sampleAllocBytes() - _tsa));

        if (animating) {
            graphics.pose().popPose();
        }
        graphics.pose().popPose();

        graphics.flush();

        // The screen is switched only after a frame has been drawn at full close progress.
        if (closing && close >= 1.0f) {
            finishClose();
        }
    }

    /**
     * Right-aligned next to the close button: popupX + popupW - 16 - 12 - 110, which is 138 px in
     * from the right edge.
     */
    private int searchBoxX() {
        return popupX + popupW - CLOSE_BTN_W - 12 - SEARCH_BOX_W;
    }

    private int searchBoxY() {
        return popupY + 5;
    }

    /**
     * Content rectangle; with a 600 px popup, contentWidth is 600 - 4 - 180 - 24 = 392.
     */
    private int contentX() { return popupX + 2 + SIDEBAR_W + CONTENT_PAD; }
    private int contentY() { return popupY + HEADER_H + 2 + CONTENT_PAD; }
    private int contentWidth() { return popupW - 4 - SIDEBAR_W - CONTENT_PAD * 2; }
    private int contentHeight() { return popupH - HEADER_H - 2 - CONTENT_PAD - 2; }

    private int maxContentScroll() {
        return Math.max(0, contentMaxY - contentHeight());
    }

    /**
     * The viewport is the popup height minus the header and 8 px. Search results take 16 px plus
     * 12 per result, so 30 results need 376 px, and a 400 px popup (viewport 368) allows 8 px of
     * scroll. The tree uses measureTree plus 4 px of padding.
     */
    private int maxSidebarScroll() {
        int viewport = popupH - HEADER_H - 8;
        int total;
        if (searchActive && searchResults != null) {
            total = 16 + searchResults.size() * 12;
        } else {
            total = measureTree(currentCategoryRoot(), 0) + 4;
        }
        return Math.max(0, total - viewport);
    }

    private static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    /**
     * Top-level categories (depth 0 with children) are 13 px rows and all others are 11 px. A
     * category's subtree is scaled by its fold progress, so collapsed adds 0 and half-folded adds
     * half. renderCategoryTree and hitTestTreeRows must use the same heights.
     */
    private int measureTree(PageRegistry.PageTree node, int depth) {
        int h = 0;
        for (PageRegistry.PageTree child : node.children().values()) {
            boolean top = depth == 0 && !child.children().isEmpty();
            h += top ? 13 : 11;
            int sub = measureTree(child, depth + 1);
            if (top) sub = Math.round(sub * foldProgress(categoryKey(child)));
            h += sub;
        }
        return h;
    }

    /**
     * Fold keys share a namespace with page ids: a category backed by a page uses the page id,
     * otherwise its label.
     */
    private static String categoryKey(PageRegistry.PageTree node) {
        return node.page() != null ? node.page().id() : node.label();
    }

    /**
     * Returns 1 for expanded and 0 for collapsed. With no running animation, the settled state is
     * returned. A finished animation's entry is removed here, so measuring and drawing both clear
     * completed folds.
     */
    private float foldProgress(String key) {
        boolean collapsed = collapsedCategories.contains(key);
        Long start = categoryFoldStart.get(key);
        if (start == null) {
            return collapsed ? 0f : 1f;
        }
        long dur = collapsed ? FOLD_ANIM_NANOS : FOLD_EXPAND_NANOS;
        float t = Math.min(1f, (float) (FrameClock.nanos() - start) / (float) dur);
        if (t >= 1f) categoryFoldStart.remove(key);
        return collapsed ? 1f - Easing.EASE_OUT_CUBIC.apply(t) : Easing.EASE_OUT_BACK.apply(t);
    }

    /**
     * Set.remove is false when the key is absent, and then the key is added; the timer restarts,
     * so reversing mid-animation starts again from the opposite end.
     */
    private void toggleCategory(String key) {
        if (!collapsedCategories.remove(key)) collapsedCategories.add(key);
        categoryFoldStart.put(key, FrameClock.nanos());
    }

    /**
     * The focus-dependent colour fills the whole box, because the accent outline drawn next covers
     * the same edge pixels.
     */
    private void renderSearchBox(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = searchBoxX();
        int y = searchBoxY();
        int border = searchFocused ? 0xFF1F3640 : 0xFF101820;
        graphics.fill(x + 1, y, x + SEARCH_BOX_W - 1, y + SEARCH_BOX_H, border);
        graphics.fill(x, y + 1, x + 1, y + SEARCH_BOX_H - 1, border);
        graphics.fill(x + SEARCH_BOX_W - 1, y + 1, x + SEARCH_BOX_W, y + SEARCH_BOX_H - 1, border);
        int gold = ThemeColors.accent();
        graphics.fill(x + 1, y, x + SEARCH_BOX_W - 1, y + 1, gold);
        graphics.fill(x + 1, y + SEARCH_BOX_H - 1, x + SEARCH_BOX_W - 1, y + SEARCH_BOX_H, gold);
        graphics.fill(x, y + 1, x + 1, y + SEARCH_BOX_H - 1, gold);
        graphics.fill(x + SEARCH_BOX_W - 1, y + 1, x + SEARCH_BOX_W, y + SEARCH_BOX_H - 1, gold);
        IconRegistry.render(graphics, "manta:search", x + 3, y + 3, 9, 9, ThemeColors.accent());
        boolean showPlaceholder = searchQuery == null || searchQuery.isEmpty();
        String text = showPlaceholder ? Component.translatable("manta.wiki.search_placeholder").getString() : searchQuery;
        int textColor = showPlaceholder ? 0xFF666666 : ThemeColors.textPrimary();
        graphics.drawString(font, Component.literal(text), x + 14, y + 3, textColor, false);
        // The caret shows during even half-second periods counted from the last click; 0.7 s after
        // focusing falls in period 1, so it is hidden.
        if (searchFocused && ((FrameClock.nanos() - searchCaretBlinkStart) / 500_000_000L) % 2 == 0) {
            int caretX = x + 14 + (showPlaceholder ? 0 : font.width(searchQuery));
            graphics.fill(caretX, y + 3, caretX + 1, y + SEARCH_BOX_H - 3, ThemeColors.textPrimary());
        }
    }

    /**
     * A blank query returns the sidebar to the tree. Any change moves the sidebar back to the top,
     * since the list length has changed.
     */
    private void updateSearch(String query) {
        if (query == null || query.isBlank()) {
            searchActive = false;
            searchResults = null;
        } else {
            searchActive = true;
            searchResults = PageRegistry.search(query);
        }
        sidebarScrollY = 0;
    }

    private int closeButtonX() {
        return popupX + popupW - CLOSE_BTN_W - 6;
    }

    private int closeButtonY() {
        return searchBoxY();
    }

    private void renderCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = closeButtonX();
        int y = closeButtonY();
        boolean hover = contains(mouseX, mouseY, x, y, CLOSE_BTN_W, CLOSE_BTN_H);
        int bg = 0x0DFFFFFF;
        int border = hover ? 0xFFFF4444 : 0xFF555555;
        int iconColor = hover ? 0xFFFF4444 : 0xFFAAAAAA;
        graphics.fill(x + 1, y + 1, x + CLOSE_BTN_W - 1, y + CLOSE_BTN_H - 1, bg);
        graphics.fill(x + 1, y, x + CLOSE_BTN_W - 1, y + 1, border);
        graphics.fill(x + 1, y + CLOSE_BTN_H - 1, x + CLOSE_BTN_W - 1, y + CLOSE_BTN_H, border);
        graphics.fill(x, y + 1, x + 1, y + CLOSE_BTN_H - 1, border);
        graphics.fill(x + CLOSE_BTN_W - 1, y + 1, x + CLOSE_BTN_W, y + CLOSE_BTN_H - 1, border);
        int iconSize = 10;
        IconRegistry.render(graphics, "manta:x",
                x + (CLOSE_BTN_W - iconSize) / 2f,
                y + (CLOSE_BTN_H - iconSize) / 2f,
                iconSize, iconSize, iconColor);
    }

    /**
     * Ease-out quadratic 1 - (1 - t)^2; halfway through, at 210 ms, it gives 0.75. A zero start
     * time means no animation and returns 1.
     */
    private float openProgress() {
        if (openAnimStartNano == 0L) return 1.0f;
        long elapsed = FrameClock.nanos() - openAnimStartNano;
        if (elapsed >= OPEN_ANIM_NANO) return 1.0f;
        float t = elapsed / (float) OPEN_ANIM_NANO;
        return 1.0f - (1.0f - t) * (1.0f - t);
    }

    /**
     * Forward sits 38 px left of the search box and back another 34 px left, leaving a 4 px gap
     * between them.
     */
    private int backButtonX() {
        return searchBoxX() - 8 - NAV_BTN_W * 2 - 4;
    }

    private int forwardButtonX() {
        return searchBoxX() - 8 - NAV_BTN_W;
    }

    /**
     * Returns {x, y, width, height} centred on the drawn button; for 30x16 the box is 30x24
     * starting at popupY.
     */
    private int[] navButtonBounds(int x) {
        int hitW = Math.max(NAV_BTN_W, NAV_HIT_MIN);
        int hitH = Math.max(NAV_BTN_H, NAV_HIT_MIN);
        return new int[]{x + (NAV_BTN_W - hitW) / 2, popupY + NAV_BTN_Y + (NAV_BTN_H - hitH) / 2, hitW, hitH};
    }

    private boolean isNavHit(int x, int mouseX, int mouseY) {
        int[] b = navButtonBounds(x);
        return contains(mouseX, mouseY, b[0], b[1], b[2], b[3]);
    }

    private void renderNavButton(GuiGraphics graphics, int x, String icon, boolean enabled,
                                 int mouseX, int mouseY) {
        // Disabled buttons never show hover. mouseClicked checks the stacks separately, so a click
        // on an empty stack falls through to later handlers.
        boolean hover = enabled && isNavHit(x, mouseX, mouseY);
        int y = popupY + NAV_BTN_Y;
        int border = hover ? ThemeColors.accent() : ThemeColors.btnCloseBorder();
        int bg = hover ? ThemeColors.btnNavBgHover() : ThemeColors.btnCloseBg();
        SmoothRenderer.fillRoundedRect(graphics, x, y, NAV_BTN_W, NAV_BTN_H, NAV_BTN_R, border);
        SmoothRenderer.fillRoundedRect(graphics, x + 1, y + 1,
                NAV_BTN_W - 2, NAV_BTN_H - 2, NAV_BTN_R_INNER, bg);
        int iconSize = 10;
        IconRegistry.render(graphics, icon,
                x + (NAV_BTN_W - iconSize) / 2f,
                y + (NAV_BTN_H - iconSize) / 2f,
                iconSize, iconSize,
                enabled ? (hover ? ThemeColors.accent() : 0xFFFFFFFF) : ThemeColors.btnNavDisabled());
    }

    private void renderNavButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderNavButton(graphics, backButtonX(), "manta:chevron-left", !backStack.isEmpty(), mouseX, mouseY);
        renderNavButton(graphics, forwardButtonX(), "manta:chevron-right",
                !forwardStack.isEmpty(), mouseX, mouseY);
    }

    /**
     * The scroll is clamped every frame because folds, searches and mod switches change the
     * content height. The scrollbar thumb is track² / (track + max), at least 16 px: track 372
     * with max 100 gives 138384 / 472 = 293. The long cast keeps the thumb-position product from
     * overflowing.
     */
    private void renderSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        sidebarScrollY = clamp(sidebarScrollY, 0, maxSidebarScroll());
        int left = popupX + 2;
        int top = popupY + HEADER_H + 2;
        int bottom = popupY + popupH - 2;
        fillRowsWithin(graphics, left, top, left + SIDEBAR_W, bottom, ThemeColors.bgSidebar());
        graphics.fill(left + SIDEBAR_W, top, left + SIDEBAR_W + 1, bottom, ThemeColors.lineSoft());

        graphics.enableScissor(left, top, left + SIDEBAR_W, bottom);

        if (searchActive && searchResults != null) {
            graphics.drawString(font,
                    Component.translatable("manta.wiki.search_results_fmt", searchResults.size()),
                    left + 8, top + 4, ThemeColors.accent(), false);
            // Result rows are 12 px tall, starting 16 px below the top; handleSidebarClick walks
            // the same spacing.
            int y = top + 16 - sidebarScrollY;
            for (WikiPage result : searchResults) {
                boolean hover = contains(mouseX, mouseY, left + 4, y, SIDEBAR_W - 8, 11);
                if (hover) {
                    graphics.fill(left + 2, y - 1, left + SIDEBAR_W - 2, y + 10, ThemeColors.selectedBg());
                }
                graphics.drawString(font, Component.literal(result.title()),
                        left + 8, y, hover ? ThemeColors.highlightYellow() : ThemeColors.textPrimary(), false);
                y += 12;
            }
        } else {
            renderCategoryTree(graphics, currentCategoryRoot(), 0, top + 4 - sidebarScrollY, mouseX, mouseY, left);
        }
        graphics.disableScissor();

        int maxScroll = maxSidebarScroll();
        if (maxScroll > 0) {
            int track = bottom - top;
            int total = track + maxScroll;
            int tb1 = left + SIDEBAR_W - 3;
            int tb2 = left + SIDEBAR_W - 1;
            int thumbH = Math.max(16, (track * track) / total);
            int thumbY = top + (int) ((long) (track - thumbH) * sidebarScrollY / maxScroll);
            graphics.fill(tb1, top, tb2, bottom, 0x40000000);
            graphics.fill(tb1, thumbY, tb2, thumbY + thumbH, ThemeColors.accentSoft());
        }
    }

    /**
     * Draws the children of a node and returns the y below the last row, so the caller can stack
     * sibling subtrees. Indent is 8 px per depth. Page rows highlight the current page and hover;
     * top-level rows get a caret and an underline; page-less rows with children get a caret; other
     * page-less rows are muted and cannot be clicked.
     */
    private int renderCategoryTree(GuiGraphics graphics, PageRegistry.PageTree node, int depth,
                                   int startY, int mouseX, int mouseY, int left) {
        int y = startY;
        for (PageRegistry.PageTree child : node.children().values()) {
            int indent = 8 + depth * 8;
            int textX = left + indent;
            boolean hover = contains(mouseX, mouseY, textX - 2, y, SIDEBAR_W - (textX - left), 10);
            boolean topLevel = depth == 0 && !child.children().isEmpty();
            int topLevelH = topLevel ? 13 : 11;

            if (child.page() != null) {
                if (child.page().id().equals(currentPageId)) {
                    graphics.fill(left + 2, y - 1, left + SIDEBAR_W - 2, y + topLevelH - 1, ThemeColors.selectedBg());
                }
                if (hover) {
                    graphics.fill(left + 2, y - 1, left + SIDEBAR_W - 2, y + topLevelH - 1, ThemeColors.lineSoft());
                }
                if (topLevel) {
                    int color = hover ? ThemeColors.markYellow() : ThemeColors.accentSoft();
                    int cx = drawCaret(graphics, collapsedCategories.contains(categoryKey(child)), textX - 4, y, color);
                    graphics.drawString(font, Component.literal(child.page().title()), cx, y, color, false);
                    graphics.fill(left + 4, y + 10, left + SIDEBAR_W - 6, y + 11, ThemeColors.lineSoft());
                } else {
                    graphics.drawString(font, Component.literal(child.page().title()), textX,
                            y, hover ? ThemeColors.highlightYellow() : ThemeColors.textPrimary(), false);
                }
            } else if (topLevel || !child.children().isEmpty()) {
                int color = ThemeColors.accentSoft();
                int cx = drawCaret(graphics, topLevel && collapsedCategories.contains(categoryKey(child)), textX - 4, y, color);
                graphics.drawString(font, Component.literal(child.label()), cx, y, color, false);
                if (depth == 0) graphics.fill(left + 4, y + 10, left + SIDEBAR_W - 6, y + 11, ThemeColors.lineSoft());
            } else {
                int color = ThemeColors.textMuted();
                int cx = drawCaret(graphics, false, textX, y, color);
                graphics.drawString(font, Component.literal(child.label()), cx, y, color, false);
            }
            y += topLevelH;

            // A fully folded category skips its children. A partly folded one draws them under a
            // scissor cut to the scaled height and advances by that height. Otherwise the
            // recursion returns the true height.
            if (topLevel) {
                float progress = foldProgress(categoryKey(child));
                if (progress <= 0f) continue;
                if (progress < 1f) {
                    int h = Math.round(measureTree(child, depth + 1) * progress);
                    graphics.enableScissor(left, y - 1, left + SIDEBAR_W, y + h);
                    renderCategoryTree(graphics, child, depth + 1, y, mouseX, mouseY, left);
                    graphics.disableScissor();
                    y += h;
                    continue;
                }
            }
            y = renderCategoryTree(graphics, child, depth + 1, y, mouseX, mouseY, left);
        }
        return y;
    }

    /**
     * Content is clipped to the column starting 2 px right of the sidebar edge, and the same clip
     * is pushed for embeds; finally pops both, even on the early not-found return.
     */
    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int cx = contentX();
        int cy = contentY();
        int cw = contentWidth();
        int clipX1 = popupX + 2 + SIDEBAR_W + 2;
        int clipY1 = popupY + HEADER_H + 2;
        int clipX2 = popupX + popupW - 2;
        int clipY2 = popupY + popupH - 2;
        graphics.enableScissor(clipX1, clipY1, clipX2, clipY2);
        WikiEmbedRegistry.pushActiveClip(clipX1, clipY1, clipX2, clipY2);
        try {
            // The not-found message is shown only when no slide is pending; during a slide, the
            // slide is drawn instead.
            if (currentPage == null && !animating) {
                graphics.drawString(font,
                        Component.translatable("manta.wiki.page_not_found_fmt", currentPageId),
                        cx, cy, 0xFFFF5555, false);
                return;
            }

            float t = transitionProgress();
            // On the first frame with t >= 1, the target page is applied and then drawn in that
            // same frame with no blank frame in between.
            if (animating && t >= 1.0f) {
                animating = false;
                applyLocation(new Location(animTargetId, animTargetAnchorId));
            }

            if (animating) {
                renderTransition(graphics, cx, cy, cw, t);
            } else {
                // Measuring must come before applyPendingAnchor, because the anchor scroll is
                // clamped against maxContentScroll, which depends on contentMaxY.
                contentMaxY = MarkdownRenderer.measure(font, currentBlocks, cw);
                applyPendingAnchor(cw);
                contentScrollY = clamp(contentScrollY, 0, maxContentScroll());
                MarkdownRenderer.render(graphics, font, currentBlocks, cx, cy, cw,
                        contentScrollY, contentHeight());
            }
        } finally {
            WikiEmbedRegistry.popActiveClip();
            graphics.disableScissor();
        }
    }

    /**
     * The slide area runs to 8 px above the popup bottom, and its direction is decided by
     * PageTransition from the two page ids.
     */
    private void renderTransition(GuiGraphics graphics, int x, int y, int width, float progress) {
        int height = popupY + popupH - y - 8;
        boolean forward = PageTransition.isNotBackward(currentPageId, animTargetId);
        PageTransition.renderSlide(graphics, font, x, y, width, height,
                currentBlocks, nextBlocks, progress, forward);
    }

    /**
     * Fills one-pixel rows clipped to the inner rounded rectangle. Each row is inset by
     * roundedInset, plus one extra pixel when the inset is non-zero, then intersected with the
     * requested x range; rows outside the inner rectangle are skipped.
     */
    private void fillRowsWithin(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int px = popupX + 2;
        int py = popupY + 2;
        int pw = popupW - 4;
        int ph = popupH - 4;
        int r = POPUP_INNER_RADIUS;
        int yStart = Math.max(y1, py);
        int yEnd = Math.min(y2, py + ph);
        if (x2 <= x1 || yEnd <= yStart) return;
        for (int row = yStart; row < yEnd; row++) {
            int inset = roundedInset(row - py, ph, r);
            if (inset > 0) inset += 1;
            int l = Math.max(x1, px + inset);
            int ri = Math.min(x2, px + pw - inset);
            if (ri > l) {
                graphics.fill(l, row, ri, row + 1, color);
            }
        }
    }

    private void renderPopupBorder(GuiGraphics graphics, int color) {
        SmoothRenderer.strokeRoundedRect(graphics, popupX, popupY, popupW, popupH,
                POPUP_RADIUS, POPUP_BORDER_W, color);
    }

    /**
     * Horizontal inset of a row inside a rectangle with circular corners, sampled at the row's
     * centre. With radius 8, row 0 has dy = 7.5, and 8 - sqrt(64 - 56.25) = 5.22 rounds up to 6;
     * row 7 has dy = 0.5 and gives 1; middle rows give 0, and the bottom corners mirror the top.
     */
    private static int roundedInset(int row, int height, int radius) {
        if (radius <= 0 || row < 0 || row >= height) return 0;
        if (row < radius) {
            double dy = (radius - (row + 0.5));
            return (int) Math.ceil(radius - Math.sqrt(Math.max(0.0, radius * radius - dy * dy)));
        }
        if (row >= height - radius) {
            double dy = (row + 0.5 - (height - radius));
            return (int) Math.ceil(radius - Math.sqrt(Math.max(0.0, radius * radius - dy * dy)));
        }
        return 0;
    }

    /**
     * Duration depends on the pair of pages; FrameClock.gatingProgress turns the start time and
     * duration into a 0..1 progress.
     */
    private float transitionProgress() {
        if (!animating) return 0.0f;
        long duration = PageTransition.transitionDuration(currentPageId, animTargetId);
        return FrameClock.gatingProgress(animStartNano, duration);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (closing) return true;
        int x = (int) mouseX;
        int y = (int) mouseY;
        if (!contains(x, y, popupX, popupY, popupW, popupH)) {
            onClose();
            return true;
        }
        if (contains(x, y, closeButtonX(), closeButtonY(), CLOSE_BTN_W, CLOSE_BTN_H)) {
            onClose();
            return true;
        }
        if (contains(x, y, kebabX(), kebabY(), KEBAB_W, KEBAB_H)) {
            toggleDrawer();
            return true;
        }
        if (drawerOpen) {
            if (contains(x, y, drawerX(), drawerTop(), DRAWER_W, drawerBodyHeight())) {
                handleDrawerClick(y);
            } else {
                closeDrawer();
            }
            return true;
        }
        // Back moves the current location onto the forward stack and navigates without pushing
        // history, so the two stacks stay mirror images; forward below does the reverse.
        if (isNavHit(backButtonX(), x, y) && !backStack.isEmpty()) {
            String prev = backStack.pop();
            if (currentPageId != null) {
                forwardStack.push(currentLocationKey());
            }
            navigate(prev, false);
            return true;
        }
        if (isNavHit(forwardButtonX(), x, y) && !forwardStack.isEmpty()) {
            String next = forwardStack.pop();
            if (currentPageId != null) {
                backStack.push(currentLocationKey());
            }
            navigate(next, false);
            return true;
        }
        if (contains(x, y, searchBoxX(), searchBoxY(), SEARCH_BOX_W, SEARCH_BOX_H)) {
            searchFocused = true;
            searchCaretBlinkStart = FrameClock.nanos();
            return true;
        }
        // Any click that reaches this point unfocuses the search box, including clicks that then
        // select a page.
        searchFocused = false;
        if (contains(x, y, popupX + 1, popupY + HEADER_H, SIDEBAR_W, popupH - HEADER_H)) {
            handleSidebarClick(x, y);
            return true;
        }
        if (contains(x, y, contentX(), popupY + HEADER_H, contentWidth(), popupH - HEADER_H)) {
            if (handleContentClick(x, y)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Search rows use the 12 px spacing from the render, with a hit band from y - 1 to y + 10;
     * clicks between or after rows do nothing. Otherwise the tree is hit-tested from the same
     * starting offset as the render.
     */
    private void handleSidebarClick(int mouseX, int mouseY) {
        int top = popupY + HEADER_H;
        if (searchActive && searchResults != null) {
            int y = top + 16 - sidebarScrollY;
            for (WikiPage result : searchResults) {
                if (mouseY >= y - 1 && mouseY < y + 10) {
                    // 검색창으로 통하더라도 만약 다른 게시판의 문서긴 Id 로 처리
                    this.currentModId = result.modId();
                    // currentModId is set first so that findPage, inside navigate, resolves the
                    // result within its own mod.
                    navigate(result.id(), true);
                    return;
                }
                y += 12;
            }
            return;
        }
        hitTestTree(currentCategoryRoot(), top + 4 - sidebarScrollY, mouseX, mouseY);
    }

    private HitResult hitTestTree(PageRegistry.PageTree node, int y, int mouseX, int mouseY) {
        return hitTestTreeRows(node, 0, y, mouseX, mouseY);
    }

    /**
     * Walks the rows with the same heights as renderCategoryTree and returns the y after the
     * walked rows, plus whether a click was used. A top-level hit toggles the fold when the node
     * has no page or the click is within 12 px of the caret (left of popupX + 17 at depth 0);
     * otherwise it opens the page.
     */
    private HitResult hitTestTreeRows(PageRegistry.PageTree node, int depth, int y,
                                      int mouseX, int mouseY) {
        int yy = y;
        for (PageRegistry.PageTree child : node.children().values()) {
            boolean topLevel = depth == 0 && !child.children().isEmpty();
            int topLevelH = topLevel ? 13 : 11;
            if (mouseY >= yy - 1 && mouseY < yy + (topLevel ? 12 : 10)) {
                if (topLevel) {
                    int arrowX = popupX + 1 + 8 + depth * 8 - 4;
                    if (child.page() == null || mouseX < arrowX + 12) {
                        toggleCategory(categoryKey(child));
                        return new HitResult(yy, true);
                    }
                }
                if (child.page() != null) {
                    navigate(child.page().id(), true);
                    return new HitResult(yy, true);
                }
            }
            int yy2 = yy + topLevelH;
            // Folded or still-animating categories are stepped over by their scaled height without
            // testing their children, so those rows cannot be clicked until they are fully open.
            if (topLevel) {
                float progress = foldProgress(categoryKey(child));
                if (progress < 1f) {
                    yy = yy2 + Math.round(measureTree(child, depth + 1) * progress);
                    continue;
                }
            }
            HitResult result = hitTestTreeRows(child, depth + 1, yy2, mouseX, mouseY);
            if (result.handled()) {
                return result;
            }
            yy = result.y();
        }
        return new HitResult(yy, false);
    }

    /**
     * Nothing is clickable during a slide or without a page. Embeds are tried first and consume
     * the click only when their handler returns true; then links. External URLs go to the
     * platform's opener. Internal links navigate only when the page id exists; otherwise false
     * lets the click reach super.
     */
    private boolean handleContentClick(int mouseX, int mouseY) {
        if (animating || currentPage == null) {
            return false;
        }

        MarkdownRenderer.EmbedClickHit embedHit = MarkdownRenderer.findEmbedClickAt(
                font, currentBlocks, contentX(), contentY(), contentWidth(),
                contentScrollY, mouseX, mouseY);
        if (embedHit != null && embedHit.handler() != null
                && embedHit.handler().onClick(embedHit.relX(), embedHit.relY(),
                embedHit.width(), embedHit.height(), 0)) {
            return true;
        }

        MarkdownRenderer.LinkRef link = MarkdownRenderer.findLinkAt(
                font, currentBlocks, contentX(), contentY(), contentWidth(),
                contentScrollY, mouseX, mouseY);
        if (link == null) {
            return false;
        }

        String target = resolveLink(link);
        if (target == null || target.isBlank()) {
            return false;
        }

        if (isExternalUrl(target)) {
            Util.getPlatform().openUri(target);
            return true;
        }

        String pageId = stripAnchor(target);
        if (PageRegistry.containsId(pageId)) {
            navigate(target, true);
            return true;
        }

        return false;
    }

    /**
     * Returns null for missing or blank targets, returns external URLs untouched, and resolves
     * everything else against the current page.
     */
    private String resolveLink(MarkdownRenderer.LinkRef link) {
        String target = link.target();
        if (target == null) {
            return null;
        }
        target = target.trim();
        if (target.isEmpty()) {
            return null;
        }
        if (isExternalUrl(target)) {
            return target;
        }

        return resolvePath(currentPageId, target);
    }

    /**
     * Example: base "guide/start" with href "../items/sword.md#Use" gives anchor "Use" and path
     * "../items/sword", which is a sibling path, so it is joined to "guide" and normalized to
     * "items/sword". The result is then matched against the registry, first as is, then with
     * "/index" added, then with "/index" removed. If nothing matches, the path is still returned,
     * and handleContentClick checks it.
     */
    private String resolvePath(String basePage, String href) {
        String path = href.replace('\\', '/').trim();
        if (path.isEmpty()) {
            return path;
        }

        String anchor = null;
        int hash = path.indexOf('#');
        if (hash >= 0) {
            anchor = normalizeAnchor(path.substring(hash + 1));
            path = path.substring(0, hash).trim();
        }

        // A fragment-only link such as "#x" points into the base page.
        if (path.isEmpty()) {
            return joinLocation(basePage, anchor);
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("wiki/")) {
            path = path.substring("wiki/".length());
        }
        if (path.endsWith(".md")) {
            path = path.substring(0, path.length() - 3);
        }

        // A bare name counts as relative only from a page inside a folder and only when it is not
        // itself a registered id: "combat" from "guide/start" becomes "guide/combat" unless
        // "combat" exists.
        boolean simpleSibling = path.startsWith("./")
                || path.startsWith("../")
                || (!path.contains("/")
                && basePage != null
                && basePage.contains("/")
                && !PageRegistry.containsId(path));

        String resolved;
        if (simpleSibling) {
            String baseDir = "";
            if (basePage != null) {
                int slash = basePage.lastIndexOf('/');
                if (slash >= 0) {
                    baseDir = basePage.substring(0, slash);
                }
            }
            String combined = baseDir.isEmpty() ? path : baseDir + "/" + path;
            resolved = normalizePath(combined);
        } else {
            resolved = normalizePath(path);
        }

        if (PageRegistry.containsId(resolved)) {
            return joinLocation(resolved, anchor);
        }

        if (PageRegistry.containsId(resolved + "/index")) {
            return joinLocation(resolved + "/index", anchor);
        }

        if (resolved.endsWith("/index")) {
            String withoutIndex = resolved.substring(0, resolved.length() - "/index".length());
            if (PageRegistry.containsId(withoutIndex)) {
                return joinLocation(withoutIndex, anchor);
            }
        }

        return joinLocation(resolved, anchor);
    }

    /**
     * Drops empty and "." segments, and lets ".." remove the previous segment; a ".." past the
     * root is ignored, so "../../a" becomes "a" and "a//b/./c/../d" becomes "a/b/d".
     */
    private String normalizePath(String path) {
        String[] parts = path.split("/");
        LinkedList<String> out = new LinkedList<>();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (!out.isEmpty()) {
                    out.removeLast();
                }
                continue;
            }
            out.add(part);
        }
        return String.join("/", out);
    }

    private boolean isExternalUrl(String value) {
        String lower = value.toLowerCase();
        return lower.startsWith("http://")
                || lower.startsWith("https://")
                || lower.startsWith("mailto:");
    }

    /**
     * The anchor is cleared even when it is not found, so a missing heading is searched once
     * rather than every frame. A match scrolls to 6 px above the heading, clamped to the scroll
     * range.
     */
    private void applyPendingAnchor(int contentWidth) {
        if (pendingAnchorId == null || pendingAnchorId.isBlank()) {
            return;
        }
        int targetY = anchorOffset(pendingAnchorId, contentWidth);
        pendingAnchorId = null;
        if (targetY < 0) {
            return;
        }
        contentScrollY = clamp(Math.max(0, targetY - 6), 0, maxContentScroll());
    }

    /**
     * Adds each block's measured height plus a 4 px gap until a heading's normalized slug matches;
     * returns -1 when none does.
     */
    private int anchorOffset(String anchorId, int contentWidth) {
        String normalized = normalizeAnchor(anchorId);
        int yy = 0;
        for (MarkdownRenderer.Block block : currentBlocks) {
            if (block.type == MarkdownRenderer.BlockType.HEADING) {
                String slug = normalizeAnchor(MarkdownRenderer.anchorForHeading(block));
                if (slug.equals(normalized)) {
                    return yy;
                }
            }
            yy += MarkdownRenderer.measureBlock(font, block, contentWidth) + 4;
        }
        return -1;
    }

    private String currentLocationKey() {
        return joinLocation(currentPageId, currentAnchorId);
    }

    /**
     * Converts backslashes to slashes and splits at the first '#'. An empty page part falls back
     * to the given page, or to "index": "#setup" with fallback "guide/start" gives ("guide/start",
     * "setup").
     */
    private static Location parseLocation(String raw, String fallbackPageId) {
        if (raw == null || raw.isBlank()) {
            return new Location(fallbackPageId == null ? "index" : fallbackPageId, null);
        }
        String value = raw.replace('\\', '/').trim();
        String anchor = null;
        int hash = value.indexOf('#');
        if (hash >= 0) {
            anchor = normalizeAnchor(value.substring(hash + 1));
            value = value.substring(0, hash).trim();
        }
        if (value.isEmpty()) {
            value = fallbackPageId == null ? "index" : fallbackPageId;
        }
        return new Location(value, anchor);
    }

    private static String stripAnchor(String location) {
        if (location == null) {
            return null;
        }
        int hash = location.indexOf('#');
        return hash >= 0 ? location.substring(0, hash) : location;
    }

    /**
     * Null page with no anchor gives null, an anchor alone gives "#anchor", and ("guide/start",
     * "setup") gives "guide/start#setup".
     */
    private static String joinLocation(String pageId, String anchorId) {
        String anchor = normalizeAnchor(anchorId);
        if (pageId == null || pageId.isBlank()) {
            return anchor.isEmpty() ? null : "#" + anchor;
        }
        return anchor.isEmpty() ? pageId : pageId + "#" + anchor;
    }

    /**
     * Null becomes an empty string, and one leading '#' is removed after trimming, so "#a", " a "
     * and "a" all compare equal.
     */
    private static String normalizeAnchor(String anchorId) {
        if (anchorId == null) {
            return "";
        }
        String trimmed = anchorId.trim();
        return trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        int delta = (int) (scrollY * 12);
        if (drawerOpen && contains(x, y, drawerX(), drawerTop(), DRAWER_W, drawerBodyHeight())) {
            return true;
        }
        if (contains(x, y, popupX + 1, popupY + HEADER_H, SIDEBAR_W, popupH - HEADER_H)) {
            sidebarScrollY = clamp(sidebarScrollY - delta, 0, maxSidebarScroll());
            return true;
        }
        if (contains(x, y, contentX(), popupY + HEADER_H, contentWidth(), popupH - HEADER_H)) {
            contentScrollY = clamp(contentScrollY - delta, 0, maxContentScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (closing) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (drawerOpen) {
                closeDrawer();
                return true;
            }
            if (searchFocused) {
                searchFocused = false;
                return true;
            }
            if (animating) {
                // Applies the target just as renderContent does when the slide completes, so
                // skipping leaves the same state as waiting.
                animating = false;
                applyLocation(new Location(animTargetId, animTargetAnchorId));
                return true;
            }
            onClose();
            return true;
        }
        if (searchFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!searchQuery.isEmpty()) {
                    searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                    updateSearch(searchQuery);
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER && searchActive && searchResults != null && !searchResults.isEmpty()) {
                navigate(searchResults.get(0).id(), true);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchFocused) {
            if (searchQuery.length() < 64 && codePoint >= ' ' && codePoint != 127) {
                searchQuery = searchQuery + codePoint;
                updateSearch(searchQuery);
                return true;
            }
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        if (closing) return;
        closing = true;
        closeStartNano = FrameClock.nanos();
    }

    /**
     * Samples the shared close curve at the milliseconds elapsed since onClose.
     */
    private float closeProgress() {
        if (!closing) return 0f;
        return ScreenMotion.CLOSE_PROGRESS.sample(ScreenMotion.elapsedMs(closeStartNano));
    }

    /**
     * With a parent screen, pending layout animations are settled and the parent is restored;
     * otherwise the vanilla close path runs.
     */
    private void finishClose() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && parentScreen != null) {
            AnimatedLayoutNode.completeNewAnimationsFor(SETTLE_WINDOW_MS);
            mc.setScreen(parentScreen);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Half-open test: the left and top edges are inside, while x + width and y + height are
     * outside.
     */
    private boolean contains(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * The anchor is kept without '#', or null.
     */
    record Location(String pageId, String anchorId) {
    }

    /**
     * y is where the next row would start after the rows walked so far; handled stops the walk
     * once a click has been used.
     */
    record HitResult(int y, boolean handled) {
    }
}
