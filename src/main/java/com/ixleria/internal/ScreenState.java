/*
 * Holds the memo screen's UI state in static fields, so every caller and screen instance shares
 * one copy for the life of the process. The tab lives in a TabController that starts at LIST. The
 * panel position is delegated to PanelOffset, and the remaining flags and ids are plain fields
 * whose setters store what they are given, except that a null overlay becomes NONE.
 */
package com.ixleria.internal;

import com.ixleria.api.controller.TabController;

import java.util.List;

/**
 * メモ画面の状態ホルダ(タブ・編集中のメモ・オーバーレイ・レイアウト調整モード)。
 */
public final class ScreenState {

    public enum Tab { LIST, EDITOR, SETTINGS }

    public enum Overlay { NONE, ITEM_PICKER, COLOR, CONFIRM_DELETE, TABLE }

    /** 現在のタブは TabController だけが保持する。 */
    private static final TabController<Tab> TABS = new TabController<>(
            List.of(Tab.LIST, Tab.EDITOR, Tab.SETTINGS), Tab.LIST);
    /**
     * Starts as null and is not reset when tabs change. The setter also accepts null.
     */
    private static String currentMemoId = null;
    private static boolean editing = false;
    private static Overlay overlay = Overlay.NONE;
    /**
     * Kept apart from overlay: setting or clearing CONFIRM_DELETE leaves this id as it is, so the
     * two are updated separately.
     */
    private static String pendingDeleteId = null;
    /** レイアウト調整モードかどうか。 */
    private static boolean layoutAdjustMode = false;

    public static boolean isLayoutAdjustMode() { return layoutAdjustMode; }
    public static void setLayoutAdjustMode(boolean value) { layoutAdjustMode = value; }

    public static boolean isTab(Tab t) { return TABS.is(t); }
    public static void switchTab(Tab t) { TABS.switchTo(t); }
    public static String getCurrentMemoId() { return currentMemoId; }
    public static void setCurrentMemoId(String id) { currentMemoId = id; }
    public static boolean isEditing() { return editing; }
    public static void setEditing(boolean v) { editing = v; }
    public static Overlay getOverlay() { return overlay; }
    /**
     * Null is stored as NONE, so getOverlay never returns null.
     */
    public static void setOverlay(Overlay o) { overlay = o == null ? Overlay.NONE : o; }
    public static String getPendingDeleteId() { return pendingDeleteId; }
    public static void setPendingDeleteId(String id) { pendingDeleteId = id; }

    // ─── パネル位置(PanelOffset に委譲) ───
    public static int getPanelOffsetX() { return PanelOffset.getPanelOffsetX(); }
    public static int getPanelOffsetY() { return PanelOffset.getPanelOffsetY(); }
    /**
     * Writes through to PanelOffset, the same state that MemoStore restores from and saves to the
     * ui object.
     */
    public static void setPanelOffset(int x, int y) { PanelOffset.setPanelOffset(x, y); }
    /** PanelOffset.resetPanelOffset に委譲する。 */
    public static void saveLayout() {PanelOffset.resetPanelOffset();}
}
