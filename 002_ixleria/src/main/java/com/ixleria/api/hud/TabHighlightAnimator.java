package com.ixleria.api.hud;

import com.ixleria.internal.FrameClock;

/**
 * Sliding-highlight tab driver. Whenever the active tab changes the
 * highlight bar slides from the previous tab's column to the new
 * one's, easing in over {@code animNanos}.
 */
public final class TabHighlightAnimator {
    private final long animNanos;

    private int prevTab = -1;
    private int curTab = -1;
    private long changeNano = 0L;

    public TabHighlightAnimator(long animNanos) {
        this.animNanos = animNanos;
    }

    /**
     * Call every frame with the host's current active tab. Trips the
     * transition timer when the tab index changes.
     */
    public void update(int activeTab) {
        if (activeTab != curTab) {
            prevTab = curTab == -1 ? activeTab : curTab;
            curTab = activeTab;
            changeNano = FrameClock.currentNanos();
        }
    }

    /** Restore to the "no active tab" initial state. */
    public void reset() {
        prevTab = -1;
        curTab = -1;
    }

    public int prevTab() {
        return prevTab;
    }

    public int curTab() {
        return curTab;
    }

    /**
     * Cubic ease-out progress through the slide — 0 right after a tab
     * change, 1 once {@code animNanos} have elapsed.
     */
    public float easedProgress() {
        long now = FrameClock.currentNanos();
        float t = Math.min(1.0f, (float) (now - changeNano) / animNanos);
        return 1.0f - (float) Math.pow(1.0f - t, 3.0);
    }

    /**
     * Highlight bar's X position this frame. {@code tabsX} is the
     * left edge of the first tab; {@code tabW} is each tab's width;
     * the prev / cur lerp uses {@link #easedProgress()}.
     */
    public int highlightX(int tabsX, int tabW) {
        int xPrev = tabsX + tabW * Math.max(0, prevTab);
        int xCur = tabsX + tabW * Math.max(0, curTab);
        return (int) (xPrev + (xCur - xPrev) * easedProgress());
    }

    /**
     * Highlight width: {@code lastTabW} when the last tab is active,
     * otherwise {@code defaultW}.
     */
    public int highlightW(int defaultW, int lastTabW, int tabCount) {
        return curTab == tabCount - 1 ? lastTabW : defaultW;
    }
}
