/*
 * Drives a memo dialog with list, editor and settings tabs: the body comes from JSON layout
 * resources, and this class answers the layout's dynamic bool, text, color and number queries,
 * draws the custom canvases, and routes clicks, keys, wheel and drag events. Tab, popup, editing
 * mode, current memo and panel offset live in ScreenState's static accessors, while memo data is
 * read and written through MemoManager; every edit marks it dirty, and tick, onClose, finishClose
 * and removed flush it. The editor buffer is loaded lazily from the current memo by
 * loadEditorContent, which the edit paths call before touching the buffer so it matches the
 * selected memo. Rendering shifts the dialog for the slide animation and scales it about its
 * origin, so the mouse handlers map screen coordinates back with toLocalX and toLocalY before
 * hit-testing. Closing happens in two steps: onClose starts the slide, and render calls
 * finishClose once the slide reaches 1.
 */
package com.ixleria.internal;

import ralraren.experience.controller.MarkdownToolbar;
import com.ixleria.api.controller.MultilineTextInputController;
import com.ixleria.api.controller.PixelScrollViewport;
import com.ixleria.api.controller.TableBuilderState;
import com.ixleria.api.controller.TextInputController;
import com.ixleria.api.controller.ToggleSwitchController;
import ralraren.experience.render.MarkdownToolbarHelp;
import ralraren.experience.render.MultilineTextEditor;
import ralraren.experience.render.TextCaretRenderer;
import ralraren.mcss3.anim.FrameClock;
import com.ixleria.api.draw.SmoothRenderer;
import ralraren.mcss3.markdown.MarkdownRenderer;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;
import com.ixleria.internal.WikiScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Memo dialog screen (List / Editor / Settings).
 *
 * <p>Built on {@link JsonLayoutPlainScreen}; the screen body lives in the
 * {@code layouts/*.json} resources. This Java class holds the behavior: tab
 * state, markdown preview/editor, the item picker, panel drag, and the dialog
 * slide / UI-scale handling.
 */
public final class MemoScreen extends JsonLayoutPlainScreen {

    // -- Dialog slide animation ---------------------------------------------
    private static final long SLIDE_NANOS = 220_000_000L;  // 0.22 s slide in/out
    /**
     * Passed to MemoManager.isDirtyOlderThan in tick, so the periodic save waits for pending edits
     * to be at least half a second old, and a burst of typing does not save on every change.
     */
    private static final long FLUSH_DEBOUNCE_NANOS = 500_000_000L;

    /**
     * Captured once per instance, and openSlideOffset measures the opening slide from here, so
     * init() after a resize does not replay the slide; only a new screen does.
     */
    private final long openedAtNano = FrameClock.nanos();
    /**
     * Set by onClose. While it is true, mouse clicks are swallowed and render checks whether the
     * close slide has finished.
     */
    private boolean closing = false;
    /**
     * Start time of the close slide, and the origin for closeProgress.
     */
    private long closingAtNano = 0L;

    // -- Floating overlay only ----------------------------------------------
    /**
     * {@code true} for the floating-overlay variant (closed through
     * {@link MemoOverlay}); {@code false} (the default) for the normal modal.
     */
    private final boolean floating;

    /**
     * Floating-overlay variant only:
     * user drag offset from the bottom-right baseline. The modal variant uses
     * {@link ScreenState}'s panel offset instead.
     */
    private int floatOffsetX = 0;
    /**
     * Applied by dialogAnchor only when floating is true; in the modal variant these stay 0.
     */
    private int floatOffsetY = 0;

    // -- Input state --------------------------------------------------------
    /**
     * Editor text input. Owns the buffer, caret, and key handling. Drawing
     * uses {@link MultilineTextEditor}.
     */
    private final MultilineTextInputController editor =
            new MultilineTextInputController(EDITOR_MAX);
    /**
     * Keys and characters reach the editor only while this is set and the editor tab is in editing
     * mode. It is also passed to MultilineTextEditor.draw to decide whether to show the caret.
     */
    private boolean editorFocused = false;
    /**
     * True only while loadEditorContent replaces the buffer, so onEditorChanged does not write the
     * loaded body back to a memo as if the user had typed it.
     */
    private boolean loadingEditor = false;
    /**
     * Id of the memo whose body is currently in the buffer. "\0" never equals a null current id,
     * so the first loadEditorContent call always loads, and resetting to it after a delete forces
     * a reload.
     */
    private String loadedEditorMemoId = "\0";

    /** Markdown table-builder form state. */
    private final TableBuilderState tableBuilder = new TableBuilderState();

    /**
     * Opaque ARGB colors that getDynamicColor returns for the active and inactive navigation
     * entries.
     */
    private static final int NAV_ACTIVE = 0xFF4FC3F7;
    private static final int NAV_INACTIVE = 0xFF80808F;


    /** Memo-list search box. Drawing uses {@link TextCaretRenderer}. */
    private final TextInputController listSearch =
            new TextInputController(48, Component.translatable("manta.memo.search_placeholder").getString());

    /** Memo-editor tags input (comma separated). */
    private final TextInputController tagsInput =
            new TextInputController(96, Component.translatable("manta.memo.tags_placeholder").getString());

    /**
     * Read by charTyped, keyPressed, isTextInputFocused and afterDialogRender to decide which box
     * gets input and a caret. The tab-switch and focus paths reset these through clearFocus.
     */
    private boolean searchFocused = false;
    private boolean tagsFocused = false;

    // -- Markdown help (F1 toggles) ----------------------------------------
    private final MarkdownToolbarHelp markdownHelp = new MarkdownToolbarHelp();

    // -- ToggleSwitch states (memo edit + layout adjust) ------------------
    /** Edit/Preview toggle (editor tab). */
    private final ToggleSwitchController editToggle = new ToggleSwitchController(
            "memo-edit-track", "memo-edit-knob", ScreenState::isEditing, this::setEditing);

    /** Layout-adjust toggle. */
    private final ToggleSwitchController layoutToggle = new ToggleSwitchController(
            "memo-layout-track", "memo-layout-knob",
            ScreenState::isLayoutAdjustMode, ScreenState::setLayoutAdjustMode);

    // -- Panel drag --------------------------------------------------
    private boolean draggingPanel = false;
    /**
     * Mouse position in local coordinates at the press, and the panel offset at that moment.
     * mouseDragged adds the total mouse movement since the anchor to the starting offset instead
     * of summing per-event deltas, so rounding does not drift.
     */
    private double dragAnchorX, dragAnchorY;
    private int dragStartOffX, dragStartOffY;

    // -- Caches ---------------------------------------------------------------
    /** Cache of the parsed markdown body. */
    private String cachedBody = null;
    /**
     * Null means the parse is stale. Body edits null it so parsedBlocks re-parses even if the
     * cached body string still matches.
     */
    private List<MarkdownRenderer.Block> cachedBlocks = null;
    /**
     * Rebuilt on every drawPreview after rendering. Clicks test against the previous frame's
     * boxes, and a box's list index is the checkbox index passed to
     * MarkdownCheckbox.toggleCheckbox.
     */
    private final List<MarkdownRenderer.CheckboxHit> checkboxHits = new ArrayList<>();

    // -- Item picker --------------------------------------------------
    /** Item-picker popup page logic. Drawing uses {@link ItemSearch#renderPage}. */
    private final ItemSearch picker = new ItemSearch();
    /**
     * Capped at 32 characters; the constructor wires its changes into picker.setQuery so the grid
     * filters as the user types.
     */
    private final TextInputController pickerSearch =
            new TextInputController(32, Component.translatable("manta.memo.itempicker_search").getString());

    /**
     * Each list row takes 28 px: 26 px drawn plus a 2 px gap. List content height is rows × 28, so
     * 12 memos give 336 px, which is more than the 284 px view and so needs a scrollbar.
     */
    private static final int ROW_H = 28;
    private static final int LIST_VIEW_H = 284;

    // -- Per-canvas pixel scroll -------------------------------
    /** Memo list. */
    private final PixelScrollViewport listScroll = new PixelScrollViewport(
            () -> filteredMemos().size() * ROW_H, LIST_VIEW_H)
            .activeWhen(() -> ScreenState.isTab(ScreenState.Tab.LIST));
    /** Read-only preview. */
    private final PixelScrollViewport previewScroll = new PixelScrollViewport(MemoScreen.this::measurePreview, PREVIEW_VIEW_H)
            .activeWhen(() -> ScreenState.isTab(ScreenState.Tab.EDITOR) && !ScreenState.isEditing());
    /** Editor. */
    private final PixelScrollViewport editorScroll = new PixelScrollViewport(MemoScreen.this::editorContentHeight, EDITOR_VIEW_H)
            .activeWhen(() -> ScreenState.isTab(ScreenState.Tab.EDITOR) && ScreenState.isEditing());
    // -- Layout -------------------------------------------------------------
    private static final int RIGHT_MARGIN = 12;
    private static final int BOTTOM_MARGIN = 12;
    /**
     * measurePreview lays markdown out at this fixed width, while drawPreview renders at the
     * canvas width it is given, so the scroll extent matches the drawn text only while the canvas
     * is this wide.
     */
    private static final int PREVIEW_W = 200;
    /**
     * Wrap width used only for measuring editor content height; caret placement in
     * handleEditorClick wraps at the canvas rect width instead.
     */
    private static final int EDITOR_CANVAS_W = 178;
    private static final int PREVIEW_VIEW_H = 286;
    private static final int EDITOR_VIEW_H  = 286;
    /**
     * Character cap handed to the editor controller.
     */
    private static final int EDITOR_MAX     = 64 * 1024;  // editor input cap
    /**
     * Dialog-local toolbar geometry used only for hover help: button i spans x 5–23 and y 44 +
     * 18·i for 16 px, so "bold" (index 1) covers y 62–78.
     */
    private static final int TOOLBAR_X = 5;
    private static final int TOOLBAR_W = 18;
    private static final int TOOLBAR_Y0 = 44;
    private static final int TOOLBAR_STEP = 18;
    private static final int TOOLBAR_BTN_H = 16;
    /**
     * Passed to MarkdownToolbar.hoveredAction together with the geometry above; the id it returns
     * selects the help shown by markdownHelp.renderHover.
     */
    private static final String[] TOOLBAR_BUTTONS = {
            "h", "bold", "italic", "strike", "list", "ordered", "checklist", "table",
            "quote", "code", "hr", "link", "image", "item"
    };

    /**
     * The no-argument form builds the modal variant.
     */
    public MemoScreen() {
        this(false);
    }

    /**
     * @param floating {@code true} for the floating overlay variant; the
     *                 default {@code false} is the normal modal dialog.
     */
    public MemoScreen(boolean floating) {
        // The title is resolved from a translation key; the layout itself comes from layoutJson.
        super(Component.translatable("manta.memo.title"));
        this.floating = floating;
        // Memos are loaded before any listener below can look one up.
        MemoManager.ensureLoaded();
        // Every editor change is written straight into the current memo by onEditorChanged, unless
        // a load is in progress.
        editor.onChange(this::onEditorChanged);
        // Keeps the picker's filter in step with its search box.
        pickerSearch.onChange(() -> picker.setQuery(pickerSearch.value()));
        // Tags are saved on every change to the tags box rather than on blur.
        tagsInput.onChange(this::saveTags);
    }

    @Override
    public boolean resetGlobalAnimStateOnInit() {
        // The floating overlay does not reset the shared animation state when it is initialised;
        // the modal does.
        return !floating;
    }

    @Override
    public String wikiPageId() {
        // Wiki page id for this screen.
        return "memo";
    }

    /** True while the user drags the panel bar. */
    public boolean isDragging() {
        return draggingPanel;
    }

    /** True while a popup (item picker / color / confirm delete / table) is open. */
    public boolean isOverlayOpen() {
        // Any popup kind other than NONE counts, including the table builder.
        return ScreenState.getOverlay() != ScreenState.Overlay.NONE;
    }

    /**
     * Whether native coordinate (x, y) falls inside the dialog rect. An open
     * popup counts as inside.
     */
    public boolean isPointInDialog(double x, double y) {
        // An open popup is centred over the panel but may extend past it, so the whole screen
        // counts as inside while it is open.
        if (isOverlayOpen()) return true; // the popup panel counts as inside
        int left = getDialogScreenX(), top = getDialogScreenY();
        int w = getDialogDisplayW(), h = getDialogDisplayH();
        // Half-open bounds: x equal to left + w is outside.
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    /** True while any text box is focused. */
    public boolean isTextInputFocused() {
        // While the item picker is open its search box always has input focus, matching charTyped,
        // which routes to pickerSearch first. The table builder popup is not counted here.
        if (ScreenState.getOverlay() == ScreenState.Overlay.ITEM_PICKER) return true;
        if (ScreenState.isTab(ScreenState.Tab.LIST) && searchFocused) return true;
        // On the editor tab, the tags box counts even in preview mode, but the editor counts only
        // in editing mode.
        if (ScreenState.isTab(ScreenState.Tab.EDITOR)) {
            if (tagsFocused) return true;
            if (ScreenState.isEditing() && editorFocused) return true;
        }
        return false;
    }

    /**
     * Null when no memo is selected or the selected id no longer resolves; callers check for this.
     */
    private Memo currentMemo() {
        return MemoManager.findById(ScreenState.getCurrentMemoId());
    }

    private List<Memo> filteredMemos() {
        // Re-run on every call, so the list scroll extent, thumb size, drawing and row hit-testing
        // each query the current search text afresh.
        return MemoManager.search(listSearch.value());
    }

    @Override
    public void init() {
        super.init();
        // A screen reopened or resized while in editing mode reloads the buffer. If the same memo
        // is already loaded this is a no-op, so an unsaved buffer is not overwritten.
        if (ScreenState.isTab(ScreenState.Tab.EDITOR) && ScreenState.isEditing())
            loadEditorContent();
    }

    // ---------------------------------------------
    // JsonLayoutScreen hooks
    // ---------------------------------------------

    @Override
    public String layoutJson() {
        return loadModResourceJson("manta", "layouts/memo.json");
    }

    @Override
    public int[] dialogAnchor(int w, int h) {
        // Bottom-right baseline (12px margin) plus the panel offset, clamped onto the screen.
        int baseX = width - w - RIGHT_MARGIN + ScreenState.getPanelOffsetX() + (floating ? floatOffsetX : 0);
        // Base position is the bottom-right corner, 12 px in from each edge, plus the stored panel
        // offset, plus the float offset for the floating variant.
        int baseY = height - h - BOTTOM_MARGIN + ScreenState.getPanelOffsetY() + (floating ? floatOffsetY : 0);
        // Clamped into [0, width − w]. With width 400 and w 200 the base x is 188; an offset of
        // +30 gives 218, which is clamped to 200.
        int x = Math.max(0, Math.min(baseX, width - w));
        int y = Math.max(0, Math.min(baseY, height - h));
        return new int[]{x, y};
    }

    /** Popups open centered over the panel. */
    @Override
    public int[] overlayDefaultPosition(int width, int height) {
        // Centres the popup on the panel. A 300×200 panel at (100, 50) with a 100×80 popup places
        // it at (200, 110).
        int panelX = getDialogScreenX(), panelY = getDialogScreenY();
        int panelW = getDialogDisplayW(), panelH = getDialogDisplayH();
        return new int[]{ panelX + (panelW - width) / 2, panelY + (panelH - height) / 2 };
    }

    /**
     * render scales the dialog itself with fittedUiScale, so the base class's automatic scaling
     * stays off to avoid scaling twice.
     */
    @Override
    public boolean autoScaleEnabled() {
        // Scaling is applied in render() instead.
        return false;
    }

    @Override
    public Boolean getDynamicBool(String[] keys, String id, boolean negate) {
        // Null tells the caller this screen has no value for the id.
        if (id == null) return null;
        Boolean result = switch (id) {
            case "memo-tab-list"      -> ScreenState.isTab(ScreenState.Tab.LIST);
            case "memo-tab-editor"    -> ScreenState.isTab(ScreenState.Tab.EDITOR);
            case "memo-tab-settings"  -> ScreenState.isTab(ScreenState.Tab.SETTINGS);
            case "memo-preview-visible" -> !ScreenState.isEditing();
            case "memo-editor-visible"  -> ScreenState.isEditing();
            case "memo-list-scrollbar-visible" -> listScroll.needsScrollbar();
            case "memo-preview-scrollbar-visible" -> previewScroll.needsScrollbar();
            case "memo-editor-scrollbar-visible" -> editorScroll.needsScrollbar();
            default -> null;
        };
        return result;
    }

    @Override
    public String getDynamicText(String[] keys, String id) {
        // Keys are tried in order, the table builder first for each key, and the first non-null
        // text wins.
        for (String key : keys) {
            String tableText = tableBuilder.resolveText(key);
            if (tableText != null) return tableText;
            String text = switch (key) {
                case "memo-search-text" -> listSearch.display();
                case "memo-tags-text" -> tagsText();
                case "memo-itempicker-search" -> pickerSearch.display();
                // Integer addition happens before string concatenation, so the zero-based page is
                // shown one-based: page 2 of 5 reads "3 / 5".
                case "memo-itempicker-page" -> picker.getPage() + 1 + " / " + picker.getPageCount();
                case "memo-confirm-name" -> {
                    // The confirm popup names the memo queued for deletion, not necessarily the
                    // current one. It falls back to an empty string if that memo has vanished.
                    Memo memo = MemoManager.findById(ScreenState.getPendingDeleteId());
                    yield memo == null ? "" : displayTitle(memo.displayTitle());
                }
                default -> null;
            };
            if (text != null) return text;
        }
        return null;
    }

    private String tagsText() {
        // While focused, the editable buffer is shown; otherwise the stored tags are shown joined
        // with ", ", or the placeholder when there are none.
        if (tagsFocused) return tagsInput.display();
        Memo memo = currentMemo();
        if (memo != null && !memo.getTags().isEmpty()) return String.join(", ", memo.getTags());
        return net.minecraft.network.chat.Component.translatable("manta.memo.tags_placeholder").getString();
    }

    @Override
    public Integer getDynamicColor(String[] keys, String id, int color) {
        if (id == null) return null;
        // "memo-color-bg-3" yields label 3 and Palette.colorOf(3). A non-numeric suffix parses to
        // −1 and returns null, and label 0 gets a fixed grey for "no color".
        if (id.startsWith("memo-color-bg-")) {
            int label = parseIntOr(id.substring("memo-color-bg-".length()), -1);
            if (label < 0) return null;
            return label == 0 ? 0xFF555555 : Palette.colorOf(label);
        }
        Integer result = switch (id) {
            // Each nav entry is lit only while its own tab is active.
            case "memo-nav-list-color" -> ScreenState.isTab(ScreenState.Tab.LIST) ? NAV_ACTIVE : NAV_INACTIVE;
            case "memo-nav-editor-color" -> ScreenState.isTab(ScreenState.Tab.EDITOR) ? NAV_ACTIVE : NAV_INACTIVE;
            case "memo-nav-settings-color" -> ScreenState.isTab(ScreenState.Tab.SETTINGS) ? NAV_ACTIVE : NAV_INACTIVE;
            // Pinned memos get a highlighted pin color; with no memo selected the unpinned color
            // is used.
            case "memo-pin-color" -> {
                Memo memo = currentMemo();
                yield memo != null && memo.isPinned() ? 0xFFFFD54F : 0xFF666677;
            }
            // Label 0, or no current memo, shows a neutral swatch instead of a palette color.
            case "memo-color-swatch" -> {
                Memo memo = currentMemo();
                int label = memo == null ? 0 : memo.getColorLabel();
                yield label == 0 ? 0xFF3A3A4E : Palette.colorOf(label);
            }
            // Toggle-switch track/knob fills are owned by their controllers.
            case "memo-layout-track-bg" -> layoutToggle.trackBg();
            // Track and knob fills come from the toggle controllers, which track their own on/off
            // state.
            case "memo-layout-knob-bg"  -> layoutToggle.knobBg();
            case "memo-edit-track-bg"   -> editToggle.trackBg();
            case "memo-edit-knob-bg"    -> editToggle.knobBg();
            default -> null;
        };
        return result;
    }

    @Override
    public Integer getDynamicNumber(String[] keys, String id, int fallback) {
        if (id == null) return null;
        Integer result = switch (id) {
            // Toggle-switch knob x is owned by its controller.
            case "memo-layout-knob-x" -> layoutToggle.knobX(fallback);
            // Knob x comes from the toggle controller, which receives the layout's fallback
            // position.
            case "memo-edit-knob-x"   -> editToggle.knobX(fallback);
            // ---- Per-canvas scrollbars: thumb length from content height (min 20) ----
            case "memo-list-thumb-y"      -> listScroll.thumbY(fallback,      LIST_VIEW_H,    listThumbHeight());
            // The thumb's y is computed from the current scroll offset, the view height and the
            // thumb length below, so both values stay consistent.
            case "memo-list-thumb-h"      -> listThumbHeight();
            case "memo-preview-thumb-y"   -> previewScroll.thumbY(fallback,   PREVIEW_VIEW_H, previewThumbHeight());
            case "memo-preview-thumb-h"   -> previewThumbHeight();
            case "memo-editor-thumb-y"    -> editorScroll.thumbY(fallback,    EDITOR_VIEW_H,  editorThumbHeight());
            case "memo-editor-thumb-h"    -> editorThumbHeight();
            default -> null;
        };
        return result;
    }

    // ---- Per-canvas scrollbar thumb sizes ----

    /**
     * Scroll-thumb length (px), proportional to view/content height with a
     * minimum of 20; the full track when the content fits.
     */
    private static int thumbLength(int contentH, int viewH) {
        // Content that fits gives a thumb as long as the track, meaning no scroll range.
        if (contentH <= viewH) return viewH;
        // Thumb length is view²/content, floored at 20 px. With a 284 px view and 568 px of
        // content: 284·284/568 = 142. With 5000 px: 16.1 rounds to 16, which is raised to 20.
        return Math.max(20, Math.round(viewH * (float) viewH / contentH));
    }

    private int listThumbHeight() {
        // List content height uses the filtered memo count, so a narrower search shrinks the
        // scroll range.
        return thumbLength(filteredMemos().size() * ROW_H, LIST_VIEW_H);
    }

    private int previewThumbHeight() {
        return thumbLength(measurePreview(), PREVIEW_VIEW_H);
    }

    private int editorThumbHeight() {
        return thumbLength(editorContentHeight(), EDITOR_VIEW_H);
    }

    private static int parseIntOr(String raw, int fallback) {
        // Surrounding whitespace is trimmed; any non-integer text yields the fallback instead of
        // throwing.
        try { return Integer.parseInt(raw.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    @Override
    public String overlayJson() {
        // Each popup kind has its own layout resource; NONE, and any other kind, yields null.
        return switch (ScreenState.getOverlay()) {
            case ITEM_PICKER   -> loadModResourceJson("manta", "layouts/memo-itempicker.json");
            case COLOR         -> loadModResourceJson("manta", "layouts/memo-color.json");
            case CONFIRM_DELETE -> loadModResourceJson("manta", "layouts/memo-confirm.json");
            case TABLE -> loadModResourceJson("manta", "layouts/md-table-builder.json");
            default -> null;
        };
    }

    /** Escape closes a popup first rather than the whole panel. */
    @Override
    public boolean closeOpenOverlay() {
        // Only the popup is dismissed, and true reports that the key was used, so the panel stays
        // open.
        if (ScreenState.getOverlay() != ScreenState.Overlay.NONE) {
            ScreenState.setOverlay(ScreenState.Overlay.NONE);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleOverlayClick(String[] keys, int mx, int my, int btn) {
        // Table-builder controls are handled before any other overlay id.
        if (tableBuilder.handleClick(keys)) return true;
        for (String id : keys) {
            // Palette buttons use ids "memo-color-<n>". The swatch button is excluded by name;
            // other non-numeric suffixes parse to −1 and are skipped.
            if (id.startsWith("memo-color-") && !"memo-color-swatch-btn".equals(id)) {
                int label = parseIntOr(id.substring("memo-color-".length()), -1);
                if (label >= 0) { setColor(label); return true; }
            }
            // The first key that matches a control acts and ends the search; unknown keys fall
            // through to the next key.
            switch (id) {
                case "memo-itempicker-prev" -> { picker.previousPage(); return true; }
                case "memo-itempicker-next" -> { picker.nextPage(); return true; }
                case "memo-confirm-yes"     -> { confirmDelete(); return true; }
                // Cancelling drops the pending id as well as closing the popup, so a later confirm
                // cannot delete the wrong memo.
                case "memo-confirm-no"      -> {
                    ScreenState.setPendingDeleteId(null);
                    ScreenState.setOverlay(ScreenState.Overlay.NONE);
                    return true;
                }
                // Insert writes the builder's markdown into the editor and closes the popup.
                case "md-table-insert"      -> { insertTable(); return true; }
                default -> { }
            }
        }
        return false;
    }

    private void confirmDelete() {
        // The pending id is read, then cleared together with the popup before deletion, so the
        // dialog closes even when no id was queued.
        String id = ScreenState.getPendingDeleteId();
        ScreenState.setPendingDeleteId(null);
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
        if (id == null) return;
        MemoManager.deleteById(id);
        // The current memo id is cleared before the buffer is emptied, so any change hook looks up
        // the cleared id instead of the deleted memo.
        if (id.equals(ScreenState.getCurrentMemoId())) {
            ScreenState.setCurrentMemoId(null);
            loadedEditorMemoId = "\0"; // force editor reload against MemoManager
            editor.setValue("");
            ScreenState.setEditing(false);
        }
    }

    /**
     * Null or blank titles show the translated "untitled" text.
     */
    private String displayTitle(String raw) {
        if (raw == null || raw.isBlank()) {
            return net.minecraft.network.chat.Component.translatable("manta.memo.untitled").getString();
        }
        // Trimmed to at most 150 px of rendered width, not a character count.
        return font.plainSubstrByWidth(raw, 150);
    }

    @Override
    public void handleMainClick(String[] keys, int mx, int my, int btn) {
        // Toggle switches get the click first and stop further handling if they consume it.
        if (layoutToggle.handleClick(keys)) return;
        if (editToggle.handleClick(keys)) return;
        for (String id : keys) {
            // Markdown toolbar (md-tool-*), plus the item picker and table builder
            if ("md-tool-item".equals(id)) { openItemPicker(); return; }
            if ("md-tool-table".equals(id)) { loadEditorContent(); editorFocused = true; openTableBuilder(); return; }
            // The prefix is stripped to get the action name: "md-tool-bold" becomes "bold". The
            // buffer is synced first so the edit lands in the current memo.
            if (id.startsWith("md-tool-")) {
                loadEditorContent(); // sync the buffer before edit
                editorFocused = true;
                MarkdownToolbar.apply(id.substring("md-tool-".length()), editor);
                return;
            }
            switch (id) {
                // The close button goes through onClose, so it saves and slides out rather than
                // disappearing at once.
                case "mc-popup-close"   -> { onClose(); return; }
                // The kebab button creates a new memo and opens it in the editor.
                case "memo-kebab"       -> { createMemo(); return; }
                case "memo-nav-list"    -> { ScreenState.switchTab(ScreenState.Tab.LIST); clearFocus(); return; }
                case "memo-nav-editor"  -> { ScreenState.switchTab(ScreenState.Tab.EDITOR); return; }
                case "memo-nav-settings"-> { ScreenState.switchTab(ScreenState.Tab.SETTINGS); clearFocus(); return; }
                case "memo-searchbox"   -> { focusSearch(); return; }
                case "memo-tags-box"    -> { focusTags(); return; }
                case "memo-pin"         -> { togglePin(); return; }
                case "memo-color-btn"   -> { ScreenState.setOverlay(ScreenState.Overlay.COLOR); return; }
                // Calls ScreenState.saveLayout, then marks memos dirty so the next flush writes
                // the result.
                case "memo-reset-layout"-> { ScreenState.saveLayout(); MemoManager.markDirty(); return; }
                // Deletes right away, without the confirm popup used for right-click on a list
                // row.
                case "memo-delete"      -> { deleteCurrentMemo(); return; }
                default -> {}
            }
        }
    }

    /**
     * Does nothing when no memo is selected.
     */
    private void deleteCurrentMemo() {
        String memoId = ScreenState.getCurrentMemoId();
        if (memoId == null) return;
        MemoManager.deleteById(memoId);
        ScreenState.setCurrentMemoId(null);
        // Resets the editor exactly as confirmDelete does, then clears focus and returns to the
        // list.
        loadedEditorMemoId = "\0";
        editor.setValue("");
        ScreenState.setEditing(false);
        clearFocus();
        ScreenState.switchTab(ScreenState.Tab.LIST);
    }

    /**
     * Drops every text focus; the focus helpers call this first so a newly focused box does not
     * leave another one active.
     */
    private void clearFocus() {
        editorFocused = false;
        searchFocused = false;
        tagsFocused = false;
    }

    private void focusSearch() { clearFocus(); searchFocused = true; }

    /**
     * Focusing the tags box fills it from the stored tags, so the user edits the saved list rather
     * than stale text.
     */
    private void focusTags() {
        clearFocus();
        tagsFocused = true;
        Memo memoInput = currentMemo();
        tagsInput.setValue(memoInput == null ? "" : String.join(", ", memoInput.getTags()));
    }

    private void togglePin() {
        Memo memoInput = currentMemo();
        if (memoInput == null) return;
        // The current time is passed with each change, as it is in every memo setter in this
        // class.
        memoInput.setPinned(!memoInput.isPinned(), System.currentTimeMillis());
        MemoManager.markDirty();
    }

    private void setColor(int label) {
        Memo memoInput = currentMemo();
        if (memoInput != null) {
            memoInput.setColorLabel(label, System.currentTimeMillis());
            MemoManager.markDirty();
        }
        // The color popup closes even when there is no memo to apply the color to.
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
    }

    /** Tags apply as typed. */
    private void saveTags() {
        // Tags only apply to an existing memo; with none selected, typing is not stored.
        Memo memoInput = currentMemo();
        if (memoInput == null) return;
        List<String> tags = new ArrayList<>();
        // The text is split on commas, and each piece is trimmed with empties dropped: " a, ,b ,"
        // gives [a, b], and empty text gives an empty list.
        for (String tag : tagsInput.value().split(",")) {
            String trimTag = tag.trim();
            if (!trimTag.isEmpty()) tags.add(trimTag);
        }
        memoInput.setTags(tags, System.currentTimeMillis());
        MemoManager.markDirty();
    }

    /**
     * The new memo becomes current and opens straight into editing mode.
     */
    private void createMemo() {
        Memo memoInput = MemoManager.create(System.currentTimeMillis());
        ScreenState.setCurrentMemoId(memoInput.getId());
        ScreenState.switchTab(ScreenState.Tab.EDITOR);
        enterEditor();
    }

    /**
     * Called by the edit/preview toggle. Turning editing on loads the buffer and focuses it;
     * turning it off only leaves editing mode and drops editor focus.
     */
    private void setEditing(boolean v) {
        if (v) {
            enterEditor();
        } else {
            ScreenState.setEditing(false);
            editorFocused = false;
        }
    }

    /**
     * Editing mode is set before the load, then the editor takes focus so typing goes there at
     * once.
     */
    private void enterEditor() {
        ScreenState.setEditing(true);
        loadEditorContent();
        editorFocused = true;
    }

    /**
     * The buffer is synced before the popup opens, so the chosen item is inserted into the right
     * memo.
     */
    private void openItemPicker() {
        loadEditorContent();
        // Each opening starts with an empty search and the unfiltered item list.
        pickerSearch.clear();
        picker.setQuery("");
        ScreenState.setOverlay(ScreenState.Overlay.ITEM_PICKER);
    }

    /**
     * Builder focus is reset on every opening; the rest of its form state is kept between
     * openings.
     */
    private void openTableBuilder() {
        tableBuilder.resetFocus();
        ScreenState.setOverlay(ScreenState.Overlay.TABLE);
    }

    /**
     * Syncs the buffer, inserts the generated table as a block, closes the popup and returns focus
     * to the editor.
     */
    private void insertTable() {
        loadEditorContent();
        MarkdownToolbar.insertBlock(editor, tableBuilder.markdown());
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
        editorFocused = true;
    }

    // ---- Editor buffer ↔ MemoManager sync ------------------------------------

    private void loadEditorContent() {
        String currentId = ScreenState.getCurrentMemoId();
        // Skipped when the buffer already holds this id. Switching from memo A to memo B finds "A"
        // ≠ "B" and replaces the buffer with B's body.
        if (Objects.equals(currentId, loadedEditorMemoId)) return;
        // Raised around setValue so onEditorChanged ignores this replacement.
        loadingEditor = true;
        Memo memoInput = MemoManager.findById(currentId);
        editor.setValue(memoInput != null ? memoInput.getBody() : "");
        loadingEditor = false;
        // A null current id is recorded too, so later calls do nothing until a memo is selected.
        loadedEditorMemoId = currentId;
    }

    private void onEditorChanged() {
        // Each real edit writes the whole buffer back into the current memo and invalidates the
        // parsed preview.
        if (loadingEditor) return; // a memo switch is not a user edit
        Memo memoInput = MemoManager.findById(ScreenState.getCurrentMemoId());
        if (memoInput != null) {
            memoInput.setBody(editor.value(), System.currentTimeMillis());
            MemoManager.markDirty();
            // Dropping the cache forces the next preview draw or measure to re-parse.
            cachedBlocks = null; // invalidate parse cache
        }
    }

    // ---- Measurement ---------------------------------------------------------

    /** Rendered height of the current memo's markdown preview. */
    private int measurePreview() {
        // With no current memo the preview height is 0, so no scrollbar appears.
        Memo memoInput = MemoManager.findById(ScreenState.getCurrentMemoId());
        if (memoInput == null) return 0;
        // Measures the cached parse at the fixed preview width.
        return MarkdownRenderer.measure(font, parsedBlocks(memoInput.getBody()), PREVIEW_W);
    }

    private int editorContentHeight() {
        // Wrapped text height at the editor canvas width plus 4 px of padding, so the last line is
        // not flush with the bottom.
        return MultilineTextEditor.contentHeight(font, editor.value(), EDITOR_CANVAS_W,
                editorLineHeight()) + 4;
    }

    private int editorLineHeight() {
        return MultilineTextEditor.lineHeight(font);
    }

    /**
     * Returns the result of parsing body as markdown. Re-parses only when body changes.
     */
    private List<MarkdownRenderer.Block> parsedBlocks(String body) {
        // The cache is keyed on the body string and also invalidated by nulling the blocks. A null
        // body is parsed as an empty string but cached as null.
        if (cachedBlocks == null || !Objects.equals(body, cachedBody)) {
            cachedBody = body;
            cachedBlocks = MarkdownRenderer.parse(body == null ? "" : body);
        }
        return cachedBlocks;
    }

    // ---- Manual-draw canvas --------------------------------

    @Override
    public void drawCanvas(GuiGraphics graphics, String[] keys, String canvasId,
                              int x, int y, int w, int h, int mx, int my) {
        // Canvases with unknown ids draw nothing.
        if (canvasId == null) return;
        switch (canvasId) {
            case "memo-list"      -> drawList(graphics, x, y, w, h, mx, my);
            case "memo-preview"   -> drawPreview(graphics, x, y, w, h);
            case "memo-editor"    -> drawEditor(graphics, x, y, w, h);
            case "memo-item-grid" -> picker.renderPage(graphics, x, y);
            default -> { }
        }
    }

    private void drawList(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // The filtered list is fetched once per frame and indexed from the top, matching
        // memoAtPoint's row arithmetic.
        List<Memo> rows = filteredMemos();
        // An empty result, whether from no memos or a search with no match, shows a centred
        // placeholder instead of rows.
        if (rows.isEmpty()) {
            drawCenteredText(g, net.minecraft.network.chat.Component.translatable("manta.memo.placeholder_list").getString(),
                    x, y, w, h, 0xFF888888);
            return;
        }
        // Rows are clipped to the canvas so partly scrolled rows are cut off at the edges.
        enableClip(g, x, y, w, h);
        // Row 0 sits at the canvas top minus the scroll offset; each later row is 28 px lower.
        int baseY = y - listScroll.offset();
        for (int i = 0; i < rows.size(); i++) {
            int rowY = baseY + i * ROW_H;
            // Rows wholly outside the view are skipped. With y = 50, h = 284 and no scroll, row 10
            // at y 330 is drawn and row 11 at 358 is skipped.
            if (rowY + ROW_H < y || rowY > y + h) continue; // cull off-view rows
            Memo memoInput = rows.get(i);
            // The hover band stops 2 px short of the next row, matching the drawn height and
            // leaving the gap unhighlighted.
            boolean hover = mx >= x && mx < x + w && my >= rowY && my < rowY + ROW_H - 2;
            SmoothRenderer.fillRoundedRect(g, x, rowY, w, ROW_H - 2, 4f,
                    hover ? 0x224FC3F7 : 0x11FFFFFF);
            int leftText = x + 6;
            // A colored stripe on the left edge pushes the text 2 px further right.
            if (memoInput.getColorLabel() > 0) {
                SmoothRenderer.fillRoundedRect(g, x + 1, rowY + 2, 3, ROW_H - 6, 1.5f,
                        Palette.colorOf(memoInput.getColorLabel()));
                leftText = x + 8;
            }
            // A pinned memo gets an 8 px pin icon, and its title starts 11 px further right.
            if (memoInput.isPinned()) {
                IconRegistry.render(g, "manta:pin", leftText, rowY + 4, 8, 8, 0xFFFFD54F);
                leftText += 11;
            }
            String title = memoInput.displayTitle().isBlank()
                    ? net.minecraft.network.chat.Component.translatable("manta.memo.untitled").getString() : memoInput.displayTitle();
            // The title is trimmed to fit between its start and 6 px before the row's right edge.
            g.drawString(font, font.plainSubstrByWidth(title, (x + w) - leftText - 6), leftText, rowY + 4, 0xFFFFFFFF, false);
            // The second line shows tags as "#a #b" when there are any, otherwise the first
            // meaningful body line.
            String preview = memoInput.getTags().isEmpty() ? previewLine(memoInput)
                    : "#" + String.join(" #", memoInput.getTags());
            // Nothing is drawn when the preview line is blank; tag lines get their own color.
            if (!preview.isBlank()) {
                int previewColor = memoInput.getTags().isEmpty() ? 0xFF888888 : 0xFF80DEEA;
                g.drawString(font, font.plainSubstrByWidth(preview, w - 12),
                        x + 6, rowY + 15, previewColor, false);
            }
        }
        disableClip(g);
    }

    private static String previewLine(Memo memoInput) {
        // The limit of -1 keeps trailing empty strings; blank lines are skipped anyway.
        for (String line : memoInput.getBody().split("\n", -1)) {
            // Leading markdown markers and spaces are stripped: "- [ ] buy milk" becomes "[ ] buy
            // milk" and "## Plan" becomes "Plan".
            String stripped = line.replaceFirst("^[#>*\\-\\s]+", "").trim();
            // Lines equal to the title are skipped so the second row does not repeat it. With no
            // other text the result is an empty string.
            if (!stripped.isBlank() && !stripped.equals(memoInput.displayTitle())) return stripped;
        }
        return "";
    }

    private void drawPreview(GuiGraphics g, int x, int y, int w, int h) {
        // A missing memo or a blank body shows the editor placeholder instead.
        Memo memoInput = MemoManager.findById(ScreenState.getCurrentMemoId());
        if (memoInput == null || memoInput.getBody().isBlank()) {
            drawCenteredText(g, net.minecraft.network.chat.Component.translatable("manta.memo.placeholder_editor").getString(),
                    x, y, w, h, 0xFF888888);
            return;
        }
        enableClip(g, x, y, w, h);
        // Uses the same cached parse that measurePreview used, so the layout and the scroll range
        // agree.
        List<MarkdownRenderer.Block> blocks = parsedBlocks(memoInput.getBody());
        MarkdownRenderer.render(g, font, blocks, x, y, w, previewScroll.offset(), h);
        // Hit boxes are rebuilt after each render, with the same scroll offset and bounds as the
        // drawn text.
        checkboxHits.clear();
        MarkdownRenderer.collectCheckboxHits(font, blocks, x, y, w, previewScroll.offset(), h, checkboxHits::add);
        disableClip(g);
    }

    private void drawEditor(GuiGraphics g, int x, int y, int w, int h) {
        // Loaded on every draw, so selecting another memo shows its body in the editor on the next
        // frame.
        loadEditorContent();
        enableClip(g, x, y, w, h);
        // The hint is drawn only for an empty buffer and moves with the scroll offset like the
        // text would.
        if (editor.value().isEmpty()) {
            g.drawString(font, net.minecraft.network.chat.Component.translatable("manta.memo.editor_hint").getString(),
                    x + 3, y - editorScroll.offset() + 1, 0xFF666677, false);
        }
        // The caret index and focus flag come from the controller and this screen; the text colors
        // are fixed.
        MultilineTextEditor.draw(g, font, editor.value(), x, y, w, h,
                editorScroll.offset(), editor.caret(), editorFocused, 0xFFE0E0E0, 0xFF4FC3F7);
        disableClip(g);
    }

    private void drawCenteredText(GuiGraphics g, String text, int x, int y, int w, int h, int color) {
        // The text is centred horizontally by its rendered width and shifted up 4 px from the
        // vertical middle.
        int tw = font.width(text);
        g.drawString(font, text, x + (w - tw) / 2, y + h / 2 - 4, color, false);
    }

    /** Canvas rects are in pose-local coordinates while the scissor is in screen space — transform them. */
    private void enableClip(GuiGraphics g, int x, int y, int w, int h) {
        // Only the scale and translation parts of the pose are read, so the scissor is right only
        // for unrotated poses.
        Matrix4f pose = g.pose().last().pose();
        // Screen rect = local × scale + translation: with scale 1.5 and an x translation of 10,
        // local x 100 maps to 160.
        float scaleX = pose.m00(), scaleY = pose.m11();
        int offsetX = (int) pose.m30(), offsetY = (int) pose.m31();
        // Pending draws are flushed first so content drawn before this call is not clipped by the
        // new scissor.
        g.flush();
        g.enableScissor(
                (int) (x * scaleX) + offsetX, (int) (y * scaleY) + offsetY,
                (int) ((x + w) * scaleX) + offsetX, (int) ((y + h) * scaleY) + offsetY);
    }

    private void disableClip(GuiGraphics g) {
        // Flushing before removing the scissor makes the draws batched inside the clip actually
        // get clipped.
        g.flush();
        g.disableScissor();
    }

    // ---- Text input: charTyped / keyPressed → focused target ----------------

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Characters go first to the item picker search, then to the table builder, and only with
        // no popup open to the focused box of the current tab.
        if (ScreenState.getOverlay() == ScreenState.Overlay.ITEM_PICKER
                && pickerSearch.charTyped(c)) return true;
        // The builder returns false for characters it does not take, which lets them fall through
        // to super.
        if (ScreenState.getOverlay() == ScreenState.Overlay.TABLE && tableBuilder.charTyped(c)) return true;
        if (ScreenState.getOverlay() == ScreenState.Overlay.NONE) {
            if (ScreenState.isTab(ScreenState.Tab.LIST) && searchFocused) {
                if (listSearch.charTyped(c)) return true;
            } else if (ScreenState.isTab(ScreenState.Tab.EDITOR)) {
                if (tagsFocused) {
                    if (tagsInput.charTyped(c)) return true;
                } else if (ScreenState.isEditing() && editorFocused) {
                    // The buffer is synced before typing so the character is applied to the
                    // current memo's text.
                    loadEditorContent();
                    if (editor.charTyped(c)) return true;
                }
            }
        }
        // Anything not consumed, including typing into an unfocused box, goes to the base screen.
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // F1 (without Ctrl) toggles the markdown helper while editing on the Editor tab.
        if (key == GLFW.GLFW_KEY_F1 && (modifiers & GLFW.GLFW_MOD_CONTROL) == 0
                && ScreenState.getOverlay() == ScreenState.Overlay.NONE
                && ScreenState.isTab(ScreenState.Tab.EDITOR) && ScreenState.isEditing()) {
            // F1 is swallowed whenever these conditions hold, whatever toggle() reports, because
            // this branch returns its result before any input box is tried.
            return markdownHelp.toggle();
        }
        // Escape is never offered to an input box, so it always reaches super.keyPressed.
        if (ScreenState.getOverlay() == ScreenState.Overlay.ITEM_PICKER && key != GLFW.GLFW_KEY_ESCAPE
                && pickerSearch.keyPressed(key)) return true;
        if (ScreenState.getOverlay() == ScreenState.Overlay.TABLE && key != GLFW.GLFW_KEY_ESCAPE
                && tableBuilder.keyPressed(key)) return true;
        // Same routing as charTyped, but the editor branch does not call loadEditorContent before
        // passing the key.
        if (ScreenState.getOverlay() == ScreenState.Overlay.NONE && key != GLFW.GLFW_KEY_ESCAPE) {
            if (ScreenState.isTab(ScreenState.Tab.LIST) && searchFocused) {
                if (listSearch.keyPressed(key)) return true;
            } else if (ScreenState.isTab(ScreenState.Tab.EDITOR)) {
                if (tagsFocused) {
                    if (tagsInput.keyPressed(key)) return true;
                } else if (ScreenState.isEditing() && editorFocused
                        && editor.keyPressed(key, modifiers)) return true;
            }
        }
        // Unconsumed keys go to the base screen.
        return super.keyPressed(key, scan, modifiers);
    }

    // ---- Mouse: scale-corrected coordinates, drag, tab interaction ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Close animation running — absorb the click.
        if (closing) return true;
        // Coordinates are unscaled first; every hit test below, and super, works in dialog-local
        // space.
        double lx = toLocalX(mx);
        double ly = toLocalY(my);

        // Panel drag (floating variant or layout-adjust mode), only without a popup.
        if (!isOverlayOpen()
                && (floating || ScreenState.isLayoutAdjustMode())
                && button == 0
                && startDrag(lx, ly)) return true;

        // A drag press on the top bar, in the floating variant or layout-adjust mode with no popup
        // open, returns true before this point. Otherwise an item-picker grid click is tried first
        // while that popup is open.
        if (ScreenState.getOverlay() == ScreenState.Overlay.ITEM_PICKER && button == 0
                && handleItemPickerClick(lx, ly)) return true;

        // Right-click a memo list row → confirm delete. Intercepted before super.
        if (button == 1 && ScreenState.getOverlay() == ScreenState.Overlay.NONE
                && ScreenState.isTab(ScreenState.Tab.LIST)) {
            // A right-click on a list row queues that memo for deletion and opens the confirm
            // popup, without ever reaching super.
            Memo memoInput = memoAtPoint(lx, ly);
            if (memoInput != null) {
                ScreenState.setPendingDeleteId(memoInput.getId());
                ScreenState.setOverlay(ScreenState.Overlay.CONFIRM_DELETE);
                return true;
            }
        }

        // Super gets the local coordinates, and its result is kept. The canvas handlers below
        // still run, and their true result takes precedence.
        boolean mouseConsumed = super.mouseClicked(lx, ly, button);

        // Canvas clicks: memo list row select, editor caret placement,
        // preview checkbox / link click.
        if (button == 0 && ScreenState.getOverlay() == ScreenState.Overlay.NONE) {
            // A left click with no popup open reaches the canvas for the current tab: list rows,
            // editor caret, or preview checkboxes and then links.
            if (ScreenState.isTab(ScreenState.Tab.LIST)) {
                if (selectMemoAt(lx, ly)) return true;
            } else if (ScreenState.isTab(ScreenState.Tab.EDITOR)) {
                if (ScreenState.isEditing()) {
                    if (handleEditorClick(lx, ly)) return true;
                } else {
                    if (handleCheckboxClick(lx, ly)) return true;
                    if (handlePreviewClick(lx, ly)) return true;
                }
            }
        }
        // Reached when no canvas handled the click; returns whatever super reported.
        return mouseConsumed;
    }

    /** Picks the item under the cursor in the picker grid → inserts it into the editor and closes the popup. */
    private boolean handleItemPickerClick(double mx, double my) {
        // The grid rect is in overlay-local coordinates, so the click is shifted by the overlay
        // origin before testing.
        int[] rect = findElementByClass("memo-item-grid");
        if (rect == null) return false;
        double lx = mx - overlayX(), ly = my - overlayY();
        if (lx < rect[0] || lx >= rect[0] + rect[2] || ly < rect[1] || ly >= rect[1] + rect[3]) return false;
        // Cell coordinates are relative to the grid's top-left corner; a gap or an empty cell
        // yields null, and the click is not consumed.
        Item item = picker.itemAt((int) (lx - rect[0]), (int) (ly - rect[1]));
        if (item == null) return false;
        // The buffer is synced, the item is inserted at the caret, the popup closes and focus
        // returns to the editor.
        loadEditorContent();
        MarkdownToolbar.insertItem(editor, ItemSearch.itemId(item));
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
        editorFocused = true;
        return true;
    }

    /** Toggles the preview checkbox under the cursor; true if one was hit. */
    private boolean handleCheckboxClick(double mx, double my) {
        // Hit boxes come from the last drawPreview, so a click after scrolling but before the next
        // frame uses the old positions.
        double mx2 = toLocalMx(mx), my2 = toLocalMy(my);
        for (int i = 0; i < checkboxHits.size(); i++) {
            MarkdownRenderer.CheckboxHit hit = checkboxHits.get(i);
            if (mx2 >= hit.x() && mx2 < hit.x() + hit.w()
                    && my2 >= hit.y() && my2 < hit.y() + hit.h()) {
                // The hit box's position in the list is the checkbox index in the markdown source.
                toggleCheckbox(i);
                return true;
            }
        }
        return false;
    }

    /** Saves only when the body actually changes. */
    private void toggleCheckbox(int index) {
        // The checkbox is rewritten in the stored body directly, not in the editor buffer.
        Memo memoInput = MemoManager.findById(ScreenState.getCurrentMemoId());
        if (memoInput == null) return;
        // The stored body is used only if the toggle changed it, so an index that matches no
        // checkbox leaves the memo clean.
        String updated = MarkdownCheckbox.toggleCheckbox(memoInput.getBody(), index);
        if (!updated.equals(memoInput.getBody())) {
            memoInput.setBody(updated, System.currentTimeMillis());
            MemoManager.markDirty();
            cachedBlocks = null;
        }
    }

    /**
     * The memo list row at the given point, or null. Shared by left-click
     * selection and right-click delete.
     */
    private Memo memoAtPoint(double mx, double my) {
        int[] rect = findElementByClass("memo-list");
        if (rect == null) return null;
        // Half-open bounds check against the list canvas rect in layout coordinates.
        double mx2 = toLocalMx(mx), my2 = toLocalMy(my);
        if (mx2 < rect[0] || mx2 >= rect[0] + rect[2]
                || my2 < rect[1] || my2 >= rect[1] + rect[3]) return null;
        // Row index = (y inside canvas + scroll offset) / 28. A click 60 px down with 30 px
        // scrolled gives 90 / 28 = 3, the fourth row.
        int index = ((int) (my2 - rect[1]) + listScroll.offset()) / ROW_H;
        List<Memo> rows = filteredMemos();
        // Clicks below the last row, in the empty part of the canvas, return null.
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** Clicking a memo list row selects it and opens the editor tab. */
    private boolean selectMemoAt(double mx, double my) {
        Memo hit = memoAtPoint(mx, my);
        if (hit == null) return false;

        // Selecting a row opens the memo in preview mode, not in editing mode.
        ScreenState.setCurrentMemoId(hit.getId());
        // The buffer is reloaded later by loadEditorContent, because the current id no longer
        // matches the loaded one.
        ScreenState.setEditing(false);
        clearFocus();
        ScreenState.switchTab(ScreenState.Tab.EDITOR);
        return true;
    }

    /** Opens the link under the cursor in the preview, if any. */
    private boolean handlePreviewClick(double mx, double my) {
        // Nothing is clickable in an empty preview.
        Memo memo = currentMemo();
        if (memo == null || memo.getBody().isBlank()) return false;
        int[] rect = findElementByClass("memo-preview");
        if (rect == null) return false;
        // Coordinates are truncated to ints for the link lookup.
        int lx = (int) toLocalMx(mx), ly = (int) toLocalMy(my);
        if (lx < rect[0] || lx >= rect[0] + rect[2] || ly < rect[1] || ly >= rect[1] + rect[3]) return false;
        // The lookup uses the cached parse, the canvas x, y and width, and the current scroll, the
        // same inputs the renderer used.
        MarkdownRenderer.LinkRef link = MarkdownRenderer.findLinkAt(font, parsedBlocks(memo.getBody()),
                rect[0], rect[1], rect[2], previewScroll.offset(), lx, ly);
        if (link == null) return false;
        openLink(link);
        return true;
    }

    /** Wiki links open in the wiki; http(s) links open in the platform browser. */
    private void openLink(MarkdownRenderer.LinkRef link) {
        // Empty targets are ignored; links that are neither wiki links nor http(s) do nothing.
        String target = link.target();
        if (target == null || target.isBlank()) return;
        if (link.isWikiLink()) {
            WikiScreen.open(target);
        } else if (target.startsWith("http://") || target.startsWith("https://")) {
            Util.getPlatform().openUri(target);
        }
    }

    /** Clicking in the editor focuses it and moves the caret to the clicked position. */
    private boolean handleEditorClick(double mx, double my) {
        // Clicks outside the editor canvas return false and leave focus as it was.
        int[] rect = findElementByClass("memo-editor");
        if (rect == null) return false;
        double lx = toLocalMx(mx), ly = toLocalMy(my);
        if (lx < rect[0] || lx >= rect[0] + rect[2] || ly < rect[1] || ly >= rect[1] + rect[3]) return false;
        loadEditorContent();
        clearFocus();
        editorFocused = true;
        // Click x relative to the canvas, and click y in document space: y within the view plus
        // the scroll offset.
        int local = (int) (lx - rect[0]);
        // A click 40 px into the view with 100 px scrolled targets document y 140.
        int document = (int) (ly - rect[1]) + editorScroll.offset();
        // Caret lookup wraps at the canvas rect width rather than at EDITOR_CANVAS_W.
        editor.setCaret(MultilineTextEditor.caretIndexAt(font, editor.value(), local, document,
                rect[2], editorLineHeight()));
        return true;
    }

    @Override
    public boolean onElementWheel(String[] keys, String containerId, int mx, int my, double delta) {
        // Only the table builder reacts to wheel events on elements.
        return tableBuilder.wheel(containerId, delta);
    }

    /**
     * Wheel over a canvas scrolls it by 16px; with a popup open the event goes
     * to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double amount, double deltaV) {
        // Converted first so the hover tests below use dialog-local coordinates.
        double lx = toLocalX(mx);
        double ly = toLocalY(my);
        // While a popup is open the canvases behind it do not scroll.
        if (ScreenState.getOverlay() != ScreenState.Overlay.NONE) {
            return super.mouseScrolled(lx, ly, amount, deltaV);
        }
        // Each notch moves 16 px; a positive vertical delta (wheel up) scrolls towards the top.
        int delta = deltaV > 0 ? -16 : 16;
        // Only the visible canvas of the current tab and mode can scroll.
        if (ScreenState.isTab(ScreenState.Tab.LIST) && isOverElement("memo-list", lx, ly)) {
            listScroll.scroll(delta);
            return true;
        }
        if (ScreenState.isTab(ScreenState.Tab.EDITOR)) {
            if (ScreenState.isEditing() && isOverElement("memo-editor", lx, ly)) {
                editorScroll.scroll(delta);
                return true;
            }
            if (!ScreenState.isEditing() && isOverElement("memo-preview", lx, ly)) {
                previewScroll.scroll(delta);
                return true;
            }
        }
        return super.mouseScrolled(lx, ly, amount, deltaV);
    }

    /** Starts a panel drag when the press lands on the top 24px bar of the dialog. */
    private boolean startDrag(double mx, double my) {
        // Takes local coordinates from mouseClicked; the grab area is the top 24 px across the
        // full dialog width.
        int dx = getDialogScreenX(), dy = getDialogScreenY();
        int cw = getDialogDisplayW();
        if (mx < dx || mx >= dx + cw || my < dy || my >= dy + 24) return false;
        draggingPanel = true;
        dragAnchorX = mx;
        dragAnchorY = my;
        // The starting offset is taken from the float offset or the shared panel offset, whichever
        // this variant moves.
        dragStartOffX = floating ? floatOffsetX : ScreenState.getPanelOffsetX();
        dragStartOffY = floating ? floatOffsetY : ScreenState.getPanelOffsetY();
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double sx, double sy) {
        // Local coordinates keep drag distances in the same space as the anchor recorded by
        // startDrag.
        double mx2 = toLocalX(mx);
        double my2 = toLocalY(my);
        if (draggingPanel && button == 0) {
            int cw = getDialogDisplayW();
            int ch = getDialogDisplayH();
            // New offset = start offset + total mouse movement since the press.
            int offX = dragStartOffX + (int) (mx2 - dragAnchorX);
            int offY = dragStartOffY + (int) (my2 - dragAnchorY);
            // Float offset is clamped so base + offset stays within [0, width − cw].
            if (floating) {
                // The anchor adds floatOffset on top of the panel offset, so the baseline includes it.
                int baseX = width - cw - RIGHT_MARGIN + ScreenState.getPanelOffsetX();
                // The baseline includes the shared panel offset, so clamping the float offset
                // alone keeps the sum on screen.
                int baseY = height - ch - BOTTOM_MARGIN + ScreenState.getPanelOffsetY();
                floatOffsetX = Math.max(-baseX, Math.min(offX, (width - cw) - baseX));
                floatOffsetY = Math.max(-baseY, Math.min(offY, (height - ch) - baseY));
            } else {
                // Modal: store the panel offset clamped so the dialog stays on screen.
                int baseX = width - cw - RIGHT_MARGIN;
                // With width 400 and cw 200, baseX is 188, and offX is clamped to [−188, 12],
                // keeping the dialog's x within [0, 200].
                int baseY = height - ch - BOTTOM_MARGIN;
                // The clamped offset goes into ScreenState, where dialogAnchor reads it on the
                // next layout.
                ScreenState.setPanelOffset(Math.max(-baseX, Math.min(offX, (width - cw) - baseX)),
                        Math.max(-baseY, Math.min(offY, (height - ch) - baseY)));
            }
            return true;
        }
        // Drags with other buttons, or without a panel grab, go to super in local coordinates.
        return super.mouseDragged(mx2, my2, button, sx, sy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        double lx = toLocalX(mx);
        double ly = toLocalY(my);
        // Releasing button 0 ends the drag and consumes the event.
        if (draggingPanel && button == 0) {
            draggingPanel = false;
            // Only the modal offset lives in ScreenState; the floating offset is a field of this
            // instance.
            if (!floating) MemoManager.markDirty(); // only the modal position persists
            return true;
        }
        // Other releases go to super in local coordinates.
        return super.mouseReleased(lx, ly, button);
    }

    /**
     * Same half-open rect test as the click handlers.
     */
    private boolean isOverElement(String id, double mx, double my) {
        int[] rect = findElementByClass(id);
        if (rect == null) return false;
        double lx = toLocalMx(mx), ly = toLocalMy(my);
        return lx >= rect[0] && lx < rect[0] + rect[2] && ly >= rect[1] && ly < rect[1] + rect[3];
    }

    // ---- Carets and tooltips ---------------

    @Override
    public void afterDialogRender(GuiGraphics g, int mx, int my, float partialTick) {
        // The picker search box and the table builder are in overlay coordinates;
        // their carets draw above the popup.
        if (ScreenState.getOverlay() == ScreenState.Overlay.ITEM_PICKER && overlayX() >= 0) {
            // The picker caret is drawn in overlay coordinates and lifted to z 700, so it appears
            // on top of the popup; nothing is drawn while overlayX() is negative.
            g.pose().pushPose();
            // Only z changes, so x and y stay in screen space.
            g.pose().translate(0f, 0f, 700f);
            TextCaretRenderer.draw(g, font, pickerSearch.value(),
                    overlayX() + 8, overlayY() + 26, 180, 10, 0xFF4FC3F7);
            g.pose().popPose();
        }
        // Table-builder carets are drawn the same way, with the overlay origin passed in.
        if (ScreenState.getOverlay() == ScreenState.Overlay.TABLE && overlayX() >= 0) {
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 700f);
            // The builder works out its own field positions from the overlay origin.
            tableBuilder.drawCarets(g, font, overlayX(), overlayY());
            g.pose().popPose();
        }
        // With any popup open, carets and tooltips behind it are not drawn.
        if (ScreenState.getOverlay() != ScreenState.Overlay.NONE) return;

        // Search / tags box carets, dialog-local coordinates converted to screen space.
        if (ScreenState.isTab(ScreenState.Tab.LIST) && searchFocused) {
            // Fixed dialog-local positions of the search box, mapped to screen space.
            TextCaretRenderer.draw(g, font, listSearch.value(),
                    dialogLocalToScreenX(20), dialogLocalToScreenY(30), 184, 10, 0xFF4FC3F7);
        }
        // The tags caret is drawn only while that box is focused on the editor tab.
        if (ScreenState.isTab(ScreenState.Tab.EDITOR) && tagsFocused) {
            TextCaretRenderer.draw(g, font, tagsInput.value(),
                    dialogLocalToScreenX(7), dialogLocalToScreenY(28), 72, 10, 0xFF4FC3F7);
        }

        // Icon tooltips: hit-test in local coordinates, draw at the real cursor.
        double lmx = toLocalMx(mx);
        // Tooltip hit boxes are tested in local coordinates, while the tooltip itself is drawn at
        // the real cursor.
        double lmy = toLocalMy(my);
        // A 14×14 local box at (6, 7) shows the "new" tooltip; returning stops any other hover
        // help in the same frame.
        if (lmx >= 6 && lmx < 20 && lmy >= 7 && lmy < 21) {
            drawTooltip(g, net.minecraft.network.chat.Component.translatable("manta.memo.tip_new").getString(), mx, my);
            return;
        }
        // A 14×14 box at (182, 7) shows the wiki tooltip.
        if (lmx >= 182 && lmx < 196 && lmy >= 7 && lmy < 21) {
            drawTooltip(g, net.minecraft.network.chat.Component.translatable("manta.memo.tip_wiki").getString(), mx, my);
            return;
        }

        // Markdown toolbar hover help while editing.
        if (ScreenState.isTab(ScreenState.Tab.EDITOR) && ScreenState.isEditing()) {
            // The toolbar id under the cursor is computed from the fixed geometry, and the hover
            // help renders for it within the screen bounds.
            String id = MarkdownToolbar.hoveredAction(TOOLBAR_X, TOOLBAR_Y0, TOOLBAR_W,
                    TOOLBAR_BTN_H, TOOLBAR_STEP, TOOLBAR_BUTTONS, lmx, lmy);
            markdownHelp.renderHover(g, font, this.width, this.height, id, mx, my);
        }
    }

    /**
     * Screen-space tooltip next to the cursor, kept inside the screen.
     */
    private void drawTooltip(GuiGraphics g, String label, int mx, int my) {
        // The box extends 3 px beyond the text on each side and 2 px above the text baseline.
        final int PAD = 3;
        int tw = font.width(label);
        // Placed 12 px right of and 4 px above the cursor.
        int x = mx + 12, y = my - 4;
        // Pulled left when it would overflow: width 400, text 60, cursor x 350 gives x 362, which
        // overflows, so x becomes 336.
        if (x + tw + 4 > this.width) x = this.width - tw - 4;
        if (y < 1) y = 1;
        // The fill and the outline share one rect, so the outline sits exactly on the fill edge.
        SmoothRenderer.fillRoundedRect(g, x - PAD, y - 2, tw + PAD * 2, 13f, 3f, 0xF01A1A2E);
        SmoothRenderer.strokeRoundedRect(g, x - PAD, y - 2, tw + PAD * 2, 13f, 3f, 1f, 0xFF4FC3F7);
        g.drawString(font, label, x, y, 0xFFFFFFFF, false);
    }

    // ---- Panel slide + UI scale ---------------------------------------------

    @Override
    public void tick() {
        // A flush happens only once the pending edits are older than the debounce window.
        super.tick();
        // Debounced flush of pending memo edits.
        if (MemoManager.isDirtyOlderThan(FLUSH_DEBOUNCE_NANOS)) MemoManager.saveIfDirty();
    }

    @Override
    public void removed() {
        // Last-chance flush for any path that drops the screen without the close slide.
        MemoManager.saveIfDirty();
        // Anything dirty is saved before the base class removes the screen.
        super.removed();
    }

    /**
     * Does not close immediately: saves, then starts the close slide.
     */
    @Override
    public void onClose() {
        // Repeated close requests during the slide are ignored.
        if (closing) return;
        // Saves immediately so edits persist even if the slide never finishes.
        MemoManager.saveIfDirty();
        // The screen stays up; render finishes the close once the slide completes.
        closing = true;
        closingAtNano = FrameClock.nanos();
    }

    /**
     * Runs once the close slide has finished.
     */
    private void finishClose() {
        // The flag is cleared first, so a later onClose on the same instance can start a fresh
        // close.
        closing = false;
        // Saves again to catch any edits made during the slide.
        MemoManager.saveIfDirty();
        // The floating variant resets its overlay holder instead of performing the base close.
        if (floating) {
            MemoOverlay.reset();
        } else {
            super.performClose();
        }
    }

    /**
     * Close slide progress from 0 to 1; 0 while not closing.
     */
    private float closeProgress() {
        // Outside a close the progress is 0, so the close slide adds no offset.
        if (!closing) return 0f;
        // Elapsed time since the close began, scaled over the slide length.
        return FrameClock.gatingProgress(closingAtNano, SLIDE_NANOS);
    }

    private float openSlideOffset() {
        // Horizontal offset that moves the dialog fully off the nearer screen edge,
        // eased to 0 while opening and back out while closing.
        int dir = slideDirection();
        // Computed from the dialog's current position and width.
        int sx = getDialogScreenX(), sw = getDialogDisplayW();
        // Distance needed to leave the screen on that side: sliding left needs x + width, sliding
        // right needs width − x.
        float far = dir < 0 ? sx + sw : (width - sx);
        // Closing eases out by the far distance: with width 400, x 188 and w 200, the direction is
        // right and far is 212, so halfway the offset is 212 × 0.75 = 159.
        if (closing) {
            return dir * far * easeOutQuad(closeProgress());
        }
        // Opening slides in from the same side; after 0.22 s the offset stays 0.
        long elapsed = FrameClock.nanos() - openedAtNano;
        // Once the slide is done this returns 0, and render skips the translation.
        if (elapsed >= SLIDE_NANOS) return 0f;
        float t = elapsed / (float) SLIDE_NANOS;
        // Halfway through opening, ease is 0.75, so the offset is 212 × 0.25 = 53.
        return dir * far * (1f - easeOutQuad(t));
    }

    /**
     * -1 when the dialog's center is on the left half of the screen, else 1.
     */
    private int slideDirection() {
        // Slides towards the nearer side: a dialog centred at x 288 on a 400 px screen is right of
        // 200, so it slides right.
        return (getDialogScreenX() + getDialogDisplayW() / 2) < (width / 2) ? -1 : 1;
    }

    /**
     * UI scale of the dialog, limited so the dialog fits on the screen.
     */
    private float fittedUiScale() {
        // The configured scale is used unless that would push the dialog past the screen, with 2
        // px left at each edge.
        float candidate = UiScaleConfig.getScale();
        // With height 300 and dialog height 300, fy = 296 / 300 ≈ 0.987, so a configured 2.0
        // becomes 0.987.
        float fx = (float)(width - 4) / getDialogDisplayW();
        float fy = (float)(height - 4) / getDialogDisplayH();
        // The smallest of the configured, horizontal and vertical limits wins.
        return Math.min(candidate, Math.min(fx, fy));
    }

    /** Screen coordinate → unscaled dialog coordinate (inverse of the scale about the dialog origin). */
    private double toLocalX(double nx) {
        // Inverse of the scale about the dialog origin: with scale 2 and origin x 100, screen x
        // 160 maps to 130.
        float scale = fittedUiScale(); int cx = getDialogScreenX();
        // Recomputed on every call, so it follows live changes to scale or position.
        return cx + (nx - cx) / scale;
    }

    private double toLocalY(double ny) {
        // Same mapping about the dialog's top y.
        float scale = fittedUiScale(); int cy = getDialogScreenY();
        return cy + (ny - cy) / scale;
    }

    /**
     * Nothing is drawn behind the dialog.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float deltaTicks) {
        // Intentionally draws no background.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float deltaTicks) {
        // Clamping first keeps an offset valid after content shrinks, for example after a delete
        // or a narrower search.
        listScroll.clamp();
        previewScroll.clamp();
        editorScroll.clamp();
        // The slide offset is read before scaling, so it shifts the dialog in screen pixels.
        float dx = openSlideOffset();
        // The scale is read once per frame and used both for the pose and for mapping the mouse.
        float scale = fittedUiScale();
        int cx = getDialogScreenX(), cy = getDialogScreenY();
        g.pose().pushPose();
        // The translate is applied only while the slide offset is non-zero.
        if (dx != 0f) g.pose().translate(dx, 0f, 0f);
        // Scale about the dialog origin; the mouse position is mapped back accordingly.
        if (scale != 1f) { g.pose().translate(cx, cy, 0f); g.pose().scale(scale, scale, 1f); g.pose().translate(-cx, -cy, 0f); }
        // The base render gets the mouse mapped into the same unscaled space as the scaled pose,
        // so hover states line up with what is drawn.
        super.render(g, (int) Math.round(toLocalX(mx)),
                (int) Math.round(toLocalY(my)), deltaTicks);
        // The pose is restored before anything else is drawn.
        g.pose().popPose();
        // Checked after the frame is drawn, so the last frame of the slide renders before the
        // screen goes away.
        if (closing && closeProgress() >= 1f) {
            finishClose();
        }
    }

    /**
     * Quadratic ease-out: fast at the start and slow at the end.
     */
    private static float easeOutQuad(float t) {
        // 1 − (1 − t)², so t = 0.5 gives 0.75.
        float inv = 1f - t;
        return 1f - inv * inv;
    }
}
